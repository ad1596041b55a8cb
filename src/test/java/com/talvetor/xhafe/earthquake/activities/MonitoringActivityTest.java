/*
 * Drives the monitoring screen under Robolectric by sending fake linear-acceleration events and
 * tapping its toolbar menu. It then reads back the line chart, the shared preferences, the dynamic
 * shortcut, the started or stopped SensorService, and the dialogs and toasts. The fields give
 * every test one application, its sensor manager and one sensor. addSensor registers that sensor
 * before each test, and move only reaches listeners the activity has registered by then.
 * SensorService.SENSOR_DELAY is static, so tests set and read it across activity instances.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.services.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);

    @Before
    public void addSensor() {
        // Runs before each activity is built; without it the manager would list no sensor of this
        // type.
        shadowOf(sensorManager).addSensor(sensor);
    }

    private void move(float x, float y, float z) {
        // Delivers one event with the given x, y and z to every registered listener; with no
        // listener the values go nowhere.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    private static void tap(MonitoringActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * The chart's data sets in order; the tests index them, so both their order and their count
     * are checked.
     */
    private static List<LineDataSet> lines(MonitoringActivity activity) {
        return ((LineChart) activity.findViewById(R.id.chartWorldDay)).getData().getDataSets();
    }

    /**
     * Throws on an empty set, so callers send at least one event first.
     */
    private static Entry last(LineDataSet set) {
        return set.getEntries().get(set.getEntries().size() - 1);
    }

    @Test
    public void seismographFromTheMenuPlotsChangesAndThresholdWithItsMenu() throws Exception {
        // Switched on before MainActivity is launched; the intent its seismograph item starts is
        // then reused to build the activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        MainActivity main = Launch.main().get();
        shadowOf(main).clickMenuItem(R.id.action_seismograph);
        Intent started = shadowOf(main).getNextStartedActivity();
        MonitoringActivity activity = Robolectric.buildActivity(MonitoringActivity.class, started).setup().get();

        // One entry per event. The figures match the previous value minus the new one: x gives 0.3
        // - 0.1 = 0.2 in set 2, and y gives -0.6 - 0.2 = -0.8 in set 3. Sets 0 and 1 end at +0.15
        // and -0.15.
        move(0.3f, -0.6f, 0f);
        move(0.1f, 0.2f, 0.3f);
        List<LineDataSet> sets = lines(activity);
        assertEquals(5, sets.size());
        assertEquals(2, sets.get(2).getEntries().size());
        assertEquals(0.2f, last(sets.get(2)).getY(), 1e-5);
        assertEquals(-0.8f, last(sets.get(3)).getY(), 1e-5);
        assertEquals(0.15f, last(sets.get(0)).getY(), 1e-5);
        assertEquals(-0.15f, last(sets.get(1)).getY(), 1e-5);

        // The x-axis item leaves four data sets; the next two items set the static delay and make
        // the x axis maximum 240.
        tap(activity, R.id.action_xaxis);
        assertEquals(4, lines(activity).size());
        tap(activity, R.id.action_choice1);
        assertEquals(MonitoringActivity.CHOICE1, SensorService.SENSOR_DELAY);
        tap(activity, R.id.action_high);
        assertEquals(240f, ((LineChart) activity.findViewById(R.id.chartWorldDay)).getXAxis().getAxisMaximum(), 0);

        // Two taps on the speed item leave exactly one dialog recorded as shown.
        tap(activity, R.id.action_speed);
        tap(activity, R.id.action_speed);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void saveStartsBackgroundMonitoringAndStopsItWhenRunning() throws Exception {
        // Sensitivity 2 and delay choice 5 are picked before saving; settle lets the posted work
        // finish before the checks.
        MonitoringActivity activity = Robolectric.buildActivity(MonitoringActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(2);
        tap(activity, R.id.action_choice5);
        tap(activity, R.id.action_save);
        Launch.settle();

        assertTrue(activity.isFinishing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("monitor_sensibility_key", -1));
        assertEquals(MainActivity.ACTION_MONITORING,
                app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent().getAction());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SensorService.class.getName(), service.getComponent().getClassName());
        SensorService sensorService = Robolectric.buildService(SensorService.class, service).create().get();
        assertEquals(app.getString(R.string.not_monitor_active),
                shadowOf(sensorService).getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_SUB_TEXT));
        assertEquals(app.getString(R.string.toast_monitor_started), ShadowToast.getTextOfLatestToast());

        // Reports SensorService as running through the activity manager shadow. A new activity
        // then reads back the saved choice 5 over the CHOICE3 set here and checks its menu item,
        // and this time save stops the service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SensorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        SensorService.SENSOR_DELAY = MonitoringActivity.CHOICE3;
        activity = Robolectric.buildActivity(MonitoringActivity.class).setup().get();
        assertEquals(MonitoringActivity.CHOICE5, SensorService.SENSOR_DELAY);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_choice5).isChecked());
        tap(activity, R.id.action_save);
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void eachSensibilityLevelSetsTheThresholdLines() {
        MonitoringActivity activity = Robolectric.buildActivity(MonitoringActivity.class).setup().get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // For each level 0 to 6, an event of 0.6 is followed by one of zero. Set 0 ends at 0.6 -
        // (0.40 - 0.05 * level), which is 0.2 at level 0 and 0.5 at level 6.
        for (int level = 0; level <= 6; level++) {
            seekBar.setProgress(level);
            move(0.6f, -0.6f, 0.6f);
            move(0f, 0f, 0f);
            assertEquals("level " + level, 0.6f - (0.40f - 0.05f * level), last(lines(activity).get(0)).getY(), 1e-5);
        }
    }
}
