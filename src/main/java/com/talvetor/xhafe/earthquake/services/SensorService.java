/*
 * Runs as a foreground service that watches the linear acceleration sensor and broadcasts a
 * start-alarm intent to ServiceReceiver when the device moves after the screen has been off for a
 * while. onCreate registers for screen on/off broadcasts, holds a partial wake lock, registers the
 * sensor listener and goes to the foreground; onDestroy undoes these steps. Screen events and
 * sensibility changes arrive through onStartCommand and set the isScreenOff and unlockAlarm flags
 * that onSensorChanged checks. Movement is detected by comparing each reading with the previous
 * one against a threshold derived from a level from 0 to 6.
 */
package com.talvetor.xhafe.earthquake.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.MonitoringActivity;
import com.talvetor.xhafe.earthquake.receivers.ServiceReceiver;

public class SensorService extends Service implements SensorEventListener {

    /**
     * Registered at runtime in onCreate and unregistered in onDestroy. Screen on/off broadcasts
     * are only delivered to receivers registered at runtime.
     */
    private ServiceReceiver mSensorReceiver;
    /**
     * Allowed change per axis between consecutive readings, in the sensor's m/s² units. It is
     * static, and startComponents overwrites it from preferences on each start.
     */
    private static double sensibility = .2;
    /**
     * unlockAlarm is set to true only by the delayed runnable. isScreenOff follows the last screen
     * broadcast received.
     */
    private boolean unlockAlarm = false, isScreenOff = false;
    private SensorManager sensorMan;
    private Sensor sensor;
    /**
     * Previous reading per axis, starting at 0 and replaced after every linear acceleration event.
     */
    private static float xAxis, yAxis, zAxis;
    /**
     * Public and static. It is reread from preferences in startComponents before the listener is
     * registered, so a changed value applies on the next start.
     */
    public static int SENSOR_DELAY = MonitoringActivity.CHOICE3;

    private PowerManager.WakeLock wakeLock;
    /**
     * Created on the main thread in the service constructor, so the delayed flag change runs on
     * that thread too.
     */
    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or action changes nothing.
        if (intent != null && intent.getAction() != null)
            switch (intent.getAction()) {
                // Screen off arms the alarm only after a one-minute wait. Screen on disarms it at
                // once and cancels a wait still pending.
                case Intent.ACTION_SCREEN_OFF:
                    isScreenOff = true;
                    setUnlockAlarmAfterWait();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    isScreenOff = false;
                    unlockAlarm = false;
                    handler.removeCallbacksAndMessages(null);
                    break;
                case ServiceReceiver.ACTION_SENSIBILITY_CHANGED:
                    // update the sensibility
                    setSensibility(intent.getIntExtra(getString(R.string.monitor_sensibility_key), 5));
                    break;
            }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        mSensorReceiver = new ServiceReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mSensorReceiver, filter);

        // Setup runs here rather than in onStartCommand, so it happens once per service instance
        // however many start commands arrive.
        startComponents();
    }

    @Override
    public void onDestroy() {
        if (mSensorReceiver != null) {
            unregisterReceiver(mSensorReceiver);
        }

        removeComponents();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only linear acceleration events are handled, and others are ignored.
        if (event != null && event.sensor != null && event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            if (analizeSensorEvent(event)) {
                if (unlockAlarm && isScreenOff) {

                    // The flag is cleared before the broadcast and a new 60-second wait is
                    // started, so steady movement with the screen off gives one alarm and then a
                    // full wait before the next one can fire.
                    unlockAlarm = false;

                    Intent intent = new Intent(this, ServiceReceiver.class);
                    intent.setAction(ServiceReceiver.ACTION_START_ALARM);
                    sendBroadcast(intent);

                    setUnlockAlarmAfterWait();
                }
            }

            // update axis
            xAxis = event.values[0];
            yAxis = event.values[1];
            zAxis = event.values[2];
        }
    }

    /**
     * Example: previous x 0.00, new x 0.20, sensibility 0.15 gives 0.20 > 0.15, so true. A change
     * of exactly 0.15 is not enough, because every comparison is strict.
     */
    private boolean analizeSensorEvent(SensorEvent event) {

        return (event.values[0] > xAxis + sensibility || event.values[0] < xAxis - sensibility) ||
                (event.values[1] > yAxis + sensibility || event.values[1] < yAxis - sensibility) ||
                (event.values[2] > zAxis + sensibility || event.values[2] < zAxis - sensibility);
    }


    @SuppressLint("WakelockTimeout")
    private void startComponents() {

        // keep CPU running
        PowerManager pmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pmgr != null) {
            // Held without a timeout until removeComponents releases it.
            wakeLock = pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + getString(R.string.service));
            wakeLock.acquire();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // set delay and sensibility
        SENSOR_DELAY = prefs.getInt(MonitoringActivity.SHARED_SENSOR_DELAY_KEY, MonitoringActivity.CHOICE3);
        // Set before the listener is registered, so the first comparisons already use the stored
        // level.
        setSensibility(prefs.getInt(getString(R.string.monitor_sensibility_key), 5));

        // Set up the sensor service
        sensorMan = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorMan != null) {
            // Gives null on a device without this sensor; registerListener then registers nothing
            // and no events arrive.
            sensor = sensorMan.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            sensorMan.registerListener(this, sensor, SENSOR_DELAY);
        }

        Toast.makeText(this, R.string.toast_monitor_started, Toast.LENGTH_SHORT).show();

        // put services on foreground mode
        startForeground(ServiceReceiver.NOTIFICATION_ID, getNotification());
    }

    private void removeComponents() {
        // Mirrors startComponents; the null checks skip unregistering when no sensor was found.
        if (sensorMan != null && sensor != null)
            sensorMan.unregisterListener(this, sensor);

        if (wakeLock != null)
            wakeLock.release();

        Toast.makeText(this, R.string.toast_monitor_stopped, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * @param level
     * set the sensor accelerometer reaction on movement.
     */
    private void setSensibility(int level) {
        // Levels 0 to 6 map from 0.40 down to 0.10 in steps of 0.05, so a higher level means a
        // smaller movement triggers. Any other value leaves the current threshold unchanged.
        if (level == 0)
            sensibility = .4;
        else if (level == 1)
            sensibility = .35;
        else if (level == 2)
            sensibility = .30;
        else if (level == 3)
            sensibility = .25;
        else if (level == 4)
            sensibility = .20;
        else if (level == 5)
            sensibility = .15;
        else if (level == 6)
            sensibility = .10;
    }

    private void setUnlockAlarmAfterWait() {
        // Each call posts another runnable; screen on cancels those still pending. The flag
        // becomes true 60000 ms after every call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runnable is the only place the flag becomes true.
                unlockAlarm = true;
            }
        }, 60000);
    }

    /**
     * Builds the foreground notification: tapping it opens MonitoringActivity, and its stop action
     * broadcasts ACTION_SERVICE_STOP to ServiceReceiver.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, ServiceReceiver.class);
        intent.setAction(ServiceReceiver.ACTION_SERVICE_STOP);
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        Notification.Builder builder;
        // On Oreo and later, the channel is created first and the stop action is built with an
        // Icon. Older versions set sound, vibration, light and priority on the builder itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlertsService.setupChannel(this);
            builder = new Notification.Builder(this, ServiceReceiver.CHANNEL_ID);
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                    R.drawable.ic_stop_white_24dp),
                    getString(R.string.intent_action_stop), stopIntent).build());
        } else {
            builder = new Notification.Builder(this);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // The LED stays on for 1000 ms with 0 ms off.
            builder.setLights(ContextCompat.getColor(this, R.color.colorPrimary), 1000, 0);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.addAction(R.drawable.ic_stop_white_24dp,
                    getString(R.string.intent_action_stop), stopIntent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            builder.setShowWhen(true);

        // Ongoing with no auto-cancel, so the notification cannot be swiped away or dismissed by a
        // tap while monitoring runs.
        builder.setSmallIcon(R.drawable.ic_device_multitrack_audio_white)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.not_bigtext))
                .setSubText(getString(R.string.not_monitor_active))

                .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.not_bigtext)))
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MonitoringActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true);
        return builder.build();
    }
}
