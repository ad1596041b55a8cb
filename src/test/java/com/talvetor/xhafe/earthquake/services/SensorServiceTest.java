/*
 * Robolectric tests of SensorService's motion alarm. A fake linear-acceleration sensor is added,
 * ActivityManager reports the service as running, and readings are pushed to the service's sensor
 * listeners. Screen broadcasts go to the app's receivers, and the service intent they start is
 * handed to the service by hand. The tests count start-alarm broadcasts to check the one-minute
 * wait after screen off, each sensitivity level's threshold and the silence while the screen is
 * on.
 */
package com.talvetor.xhafe.earthquake.services;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.activities.AlarmActivity;
import com.talvetor.xhafe.earthquake.activities.MainActivity;
import com.talvetor.xhafe.earthquake.receivers.ServiceReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
    private ServiceController<SensorService> service;

    @Before
    public void startMonitoring() {
        // The sensor is registered before the service is built, so it already exists when
        // SensorService is created.
        shadowOf(sensorManager).addSensor(sensor);
        // Makes ActivityManager list SensorService among the running services.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SensorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        service = Robolectric.buildService(SensorService.class).create();
        // A resting reading is sent once right after the service is created.
        move(0f, 0f, 0f);
    }

    private void move(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    /**
     * Robolectric only records startService calls, so the intent the receiver started is taken
     * from the record and delivered to this service controller.
     */
    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    /**
     * Counts every start-alarm broadcast sent since the test began, so the numbers add up over
     * each test.
     */
    private long alarms() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ServiceReceiver.ACTION_START_ALARM.equals(i.getAction())).count();
    }

    @Test
    public void movementAMinuteAfterScreenOffShowsTheAlarmAndCountsADetection() throws Exception {
        screen(Intent.ACTION_SCREEN_OFF);
        // Android hands a broadcast aimed at ServiceReceiver to the manifest one only, Robolectric also to the screen one
        shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF))
                .forEach(w -> app.unregisterReceiver(w.broadcastReceiver));
        // 61 seconds passes the one-minute wait that follows screen off.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        move(0.5f, 0f, 0f);
        Launch.settle();

        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Launch.main() brings up MainActivity, whose counters must show the one detection in the
        // bar for the current hour.
        Launch.main();
        assertEquals(1, MainActivity.countMonitoring);
        assertEquals(1f, MainActivity.entriesMonitoring.get(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).getY(), 0);
    }

    @Test
    public void eachLevelAlarmsJustOverItsThresholdNotJustUnderAndOnlyWithTheScreenOff() {
        screen(Intent.ACTION_SCREEN_OFF);
        // The thresholds run from 0.40 at level 0 down to 0.10 at level 6. Before level L there
        // have been L alarms. A reading 0.01 under the threshold (0.39 at level 0) adds none, and
        // one 0.01 over it on z adds one.
        for (int level = 0; level <= 6; level++) {
            float threshold = 0.40f - 0.05f * level;
            // The new level reaches the service as an ACTION_SENSIBILITY_CHANGED start command
            // with the level in the "monitor_sensibility_key" extra.
            service.withIntent(new Intent(ServiceReceiver.ACTION_SENSIBILITY_CHANGED)
                    .putExtra("monitor_sensibility_key", level)).startCommand(0, 1);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
            move(threshold - 0.01f, 0f, 0f);
            move(0f, 0f, 0f);
            assertEquals("level " + level, level, alarms());
            move(0f, 0f, threshold + 0.01f);
            assertEquals("level " + level, level + 1, alarms());
            move(0f, 0f, 0f);
        }
        screen(Intent.ACTION_SCREEN_ON);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A reading of 1 on every axis is over each level's threshold, yet it raises no alarm
        // while the screen is on, so the count stays at 7.
        move(1f, 1f, 1f);
        assertEquals(7, alarms());
        // The wait posted before the screen came on is void: a new screen off waits a minute again.
        screen(Intent.ACTION_SCREEN_OFF);
        move(0f, 0f, 0f);
        assertEquals(7, alarms());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        move(1f, 1f, 1f);
        assertEquals(8, alarms());
    }
}
