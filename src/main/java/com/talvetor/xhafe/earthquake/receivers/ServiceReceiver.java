/*
 * Dispatches broadcast actions that start or stop the sensor service, forward screen on and off
 * events to it, show an alarm, restore the ringer mode and keep a daily reset of detection counts.
 * onReceive stores the context and preferences in fields before any helper runs, and every private
 * method depends on that order. Detections are written and cleared through DatabaseAdapter on
 * AsyncTasks. The midnight reset sets itself again each time it fires.
 */
package com.talvetor.xhafe.earthquake.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.AlarmActivity;
import com.talvetor.xhafe.earthquake.database.DatabaseAdapter;
import com.talvetor.xhafe.earthquake.services.SensorService;

import java.util.Calendar;

/**
 * Receiver for retrieving events
 *
 */
public class ServiceReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "importance_01";
    /**
     * Set at the start of each onReceive and read by every helper method.
     */
    private Context context;
    /**
     * Id of the ongoing notification that stopService and buildAlarm cancel; cancel only removes a
     * notification posted with this same id.
     */
    public static final int NOTIFICATION_ID = 1209484840;
    /**
     * These action strings must match the ones senders use, including the PendingIntent built in
     * setupReset.
     */
    public static final String ACTION_SERVICE_START = "com.talvetor.xhafe.earthquake.ACTION_SERVICE_START";
    public static final String ACTION_SERVICE_STOP = "com.talvetor.xhafe.earthquake.ACTION_SERVICE_STOP";
    public static final String ACTION_START_ALARM = "com.talvetor.xhafe.earthquake.ACTION_START_ALARM";
    public static final String ACTION_ACCIDENTAL_ALARMS_ENABLE = "com.talvetor.xhafe.earthquake.ACTION_ACCIDENTAL_ALARMS_ENABLE";
    public static final String ACTION_RESET_MONITOR = "com.talvetor.xhafe.earthquake.ACTION_RESET_MONITOR";
    public static final String ACTION_SENSIBILITY_CHANGED = "com.talvetor.xhafe.earthquake.ACTION_SENSIBILITY_CHANGED";

    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent mIntent) {
        this.context = context;
        // Intents without an action are ignored before any database or preference work.
        if (mIntent == null || mIntent.getAction() == null)
            return;
        // The database adapter is initialized on every broadcast, before any task that uses it can
        // run.
        DatabaseAdapter.initializeInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Screen events are passed on only while SensorService is already running, so they never
        // start it from a stopped state. The forwarded intent carries the same action for the
        // service to handle. When the service is not running, these actions match no later branch
        // and nothing happens.
        if ((isSensorServiceRunning()) && mIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Intent serviceIntent = new Intent(context, SensorService.class);
            serviceIntent.setAction(mIntent.getAction());
            // From Android O a start from the background must use startForegroundService, and the
            // service must then call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else if ((isSensorServiceRunning()) && mIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Intent serviceIntent = new Intent(context, SensorService.class);
            serviceIntent.setAction(mIntent.getAction());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else if (mIntent.getAction().equals(ACTION_SERVICE_START)) {
            startService();
        } else if (mIntent.getAction().equals(ACTION_SERVICE_STOP)) {
            stopService();
        } else if (mIntent.getAction().equals(ACTION_START_ALARM)) {
            buildAlarm();
        } else if (mIntent.getAction().equals(ACTION_ACCIDENTAL_ALARMS_ENABLE)) {
            // Forces the ringer back to normal mode; a null manager skips this silently.
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null)
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } else if (mIntent.getAction().equals(ACTION_RESET_MONITOR)) {
            // The detection table is cleared off the main thread, and the next midnight's reset
            // is set.
            new ResetDayTask().execute();
            setupReset();
        } else if (mIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Alarms are cleared on reboot, so the midnight reset is scheduled again after boot.
            setupReset();
        }
    }

    private void stopService() {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null)
            mNotifyMgr.cancel(NOTIFICATION_ID);

        // The ringer is restored only when the do-not-disturb preference is on. It defaults to
        // off, so with no stored value the ringer mode is left as it is.
        if (prefs.getBoolean(context.getString(R.string.donotdisturbe_key), false)) {
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null)
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        Intent intent = new Intent(context, SensorService.class);
        // The notification cancel and ringer restore run even if the service was not running.
        context.stopService(intent);
    }

    private void setupReset() {
        // Example: at 22:15 on the 10th, the calendar moves to the 11th and then to 00:00:00.000,
        // the coming midnight. At 00:00:05 it also targets the next midnight, almost 24 hours
        // away. On 31 January adding a day rolls over to 1 February.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        Intent mIntent = new Intent(context, ServiceReceiver.class);
        mIntent.setAction(ACTION_RESET_MONITOR);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call, so
        // a new schedule replaces the previous alarm instead of adding another.
        PendingIntent resetEventsIntent = PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager != null) {
            // RTC does not wake the device, so the reset fires at the next wake. It fires once and
            // is set again by the reset itself, on boot and on ACTION_SERVICE_START.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mAlarmManager.setExact(AlarmManager.RTC, mCalendar.getTimeInMillis(), resetEventsIntent);
            else
                mAlarmManager.set(AlarmManager.RTC, mCalendar.getTimeInMillis(), resetEventsIntent);
        }
    }

    private void buildAlarm() {
        // Both preferences default to true, so with nothing stored the alarm screen is shown. With
        // the screen option off, only the notification with NOTIFICATION_ID is cancelled.
        if (prefs.getBoolean(context.getString(R.string.monitoralert_key), true)) {
            if (prefs.getBoolean(context.getString(R.string.monitorasnot_key), true)) {
                // Show the alarm screen
                Intent mIntent = new Intent(context, AlarmActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            } else {
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotifyMgr != null)
                    mNotifyMgr.cancel(NOTIFICATION_ID);
            }
        }
        // The detection is recorded whether or not anything is shown, even when the monitor alert
        // preference is off.
        new SaveEventTask().execute();
    }

    private void startService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, SensorService.class));
        } else {
            context.startService(new Intent(context, SensorService.class));
        }
        // Starting the service also schedules the next midnight reset.
        setupReset();
    }

    /**
     * Matches by class name among the running services the system reports; from Android O that
     * list holds only this app's own services, which still covers SensorService.
     */
    private boolean isSensorServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SensorService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static nested, so the task holds no reference to the receiver; it needs none because
     * DatabaseAdapter is called statically.
     */
    private static class ResetDayTask extends AsyncTask<Void, Void, Void> {
        ResetDayTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //reset day clic counts
            DatabaseAdapter.deleteAllMonitoringDetections();
            return null;
        }
    }

    private static class SaveEventTask extends AsyncTask<Void, Void, Void> {
        SaveEventTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // store a detection for the current hour
            DatabaseAdapter.createMonitoringDetection(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            return null;
        }
    }
}
