/*
 * Robolectric tests that drive ServiceReceiver through broadcasts and through the stop action on
 * SensorService's foreground notification. Each test then checks the service stop request, the
 * ringer mode, the midnight alarm and the monitoring detection count. Each broadcast is followed
 * by Launch.settle() before the test asserts on its effects.
 */
package com.talvetor.xhafe.earthquake.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.database.DatabaseAdapter;
import com.talvetor.xhafe.earthquake.services.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceReceiverTest {

    /**
     * JUnit builds a new instance for each test, so each test gets Robolectric's fresh application
     * and the system services that belong to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private void send(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        Launch.settle();
    }

    /**
     * Gives the start of the next day on the current clock. For example, at 14:30 on the 5th it
     * returns 00:00:00.000 on the 6th.
     */
    private static long nextMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    /**
     * Counts what getMonitoringDetections returns at the moment of the call, so each assertion
     * sees the state after the last settle.
     */
    private int detections() {
        return DatabaseAdapter.getMonitoringDetections().getCount();
    }

    @Test
    public void notificationStopActionStopsMonitoringAndRestoresTheRinger() throws Exception {
        // Do-not-disturb is switched on and the ringer silenced, so the test can check that this
        // stop path brings the ringer back to normal.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("donotdisturbe_key", true).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        // Creating the service posts its foreground notification; the test fires the PendingIntent
        // of that notification's first action.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        Launch.settle();

        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void startSchedulesTheMidnightResetThatClearsDetections() throws Exception {
        // The database is initialised before the detection row is inserted, and the start
        // broadcast is sent after that.
        DatabaseAdapter.initializeInstance(app);
        DatabaseAdapter.createMonitoringDetection(3);
        send(ServiceReceiver.ACTION_SERVICE_START);
        ShadowAlarmManager.ScheduledAlarm reset = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, reset.type);
        // RTC is a wall-clock alarm without a wakeup, set for the coming midnight.
        assertEquals(nextMidnight(), reset.triggerAtTime);

        // Firing the alarm's PendingIntent stands for midnight arriving. The test clock has not
        // moved, so the same nextMidnight() value proves that the reset armed itself again.
        reset.operation.send();
        Launch.settle();
        assertEquals(0, detections());
        assertEquals(nextMidnight(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootSchedulesTheResetStopKeepsTheRingerAndAlarmSettingsAreRead() throws Exception {
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(nextMidnight(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Unlike the notification's stop action, this broadcast stops the service but leaves the
        // silent ringer alone; only the next broadcast restores it.
        send(ServiceReceiver.ACTION_SERVICE_STOP);
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        send(ServiceReceiver.ACTION_ACCIDENTAL_ALARMS_ENABLE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // With this preference off, the start-alarm broadcast opens no activity, yet it still
        // counts one detection.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("monitorasnot_key", false).commit();
        send(ServiceReceiver.ACTION_START_ALARM);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, detections());
    }
}
