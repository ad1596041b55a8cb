/*
 * Receives Firebase Cloud Messaging pushes for earthquake and tsunami alerts and turns the ones
 * that qualify into system notifications. On a token refresh it subscribes to each topic whose
 * preference switch is on. Each incoming payload is parsed with Gson into a Message, filtered by
 * its action and by a magnitude threshold from preferences, and handed to setupNotification.
 * setupNotification builds a high-priority notification on the channel created by setupChannel,
 * which is static so that the sensor service can reuse it.
 */
package com.talvetor.xhafe.earthquake.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.objects.Message;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AlertsService extends FirebaseMessagingService {

    /**
     * Topic names must match the ones the sender publishes to. onNewToken subscribes to each only
     * when its preference is true, and the default is false.
     */
    public final static String TOPIC_EARTHQUAKES_INGV = "earthquake-alerts-ingv-v2";
    public final static String TOPIC_EARTHQUAKES_USGS = "earthquake-alerts-usgs-v2";
    public final static String TOPIC_EARTHQUAKES_EMSC = "earthquake-alerts-emsc-v2";
    public final static String TOPIC_TSUNAMI = "tsunami-ioc";

    /**
     * Channel id shared by setupChannel and the Oreo-and-later builder in setupNotification, so
     * the two must stay equal.
     */
    private static final String ID = "importance_01";
    private static final String UTC = "UTC";
    private static final String ACTION_UPDATE = "update";
    private static final String SPACE_VALUE = " ";
    private static final String DRAWABLE = "drawable";
    /**
     * Input pattern for getFormattedDate: timestamps in UTC with six fractional digits after the
     * seconds.
     */
    private static final String FORMAT_DATE2 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";

    private SharedPreferences prefs;
    /**
     * Default small-icon resource name. A message carrying its own icon overwrites this field, and
     * that icon stays in use for later notifications from the same service instance.
     */
    private String icon = "ic_device_multitrack_audio_white";

    /**
     * Runs on every new token and subscribes once per enabled preference. Topics whose preference
     * is off are left as they are, not unsubscribed.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (sharedPrefs.getBoolean(getString(R.string.ALERTSERVICE), false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_EARTHQUAKES_EMSC);
        }

        if (sharedPrefs.getBoolean(getString(R.string.alert_usgs_key), false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_EARTHQUAKES_USGS);
        }

        if (sharedPrefs.getBoolean(getString(R.string.alert_ingv_key), false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_EARTHQUAKES_INGV);
        }

        if (sharedPrefs.getBoolean(getString(R.string.ALERTSERVICETSUNAMI), false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_TSUNAMI);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Stored in the field so that getFormattedDate can read the date and time format
        // preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String data = remoteMessage.getData().toString();
        // Example of the check below: an "update" action, or a null action, with the updates
        // preference off is dropped. Any other action with magnitude 4.5 and the default threshold
        // 4 is shown, while magnitude 3.9 is not.
        Message message = new Gson().fromJson(data, Message.class);

        // attend non-update messages, or any message when updates are enabled
        if ((message.message.action != null && !message.message.action.equals(ACTION_UPDATE) ||
                prefs.getBoolean(getString(R.string.key_updates), false))
                &&
                // check magnitude threshold
                message.message.data.properties.mag >=
                        prefs.getInt(getString(R.string.magthreshold_alert_key), 4))
            setupNotification(message, data);

        // messages carrying a statement are notified with it
        if (message.message.statement != null) {
            // A statement triggers a second, separate notification whose "message" extra is the
            // statement text instead of the raw payload. It bypasses the action and magnitude
            // filter above.
            setupNotification(message, message.message.statement);
        }
    }


    /**
     * Builds and sets up the notification.
     */
    private void setupNotification(Message message, String data) {

        // setup notification
        Intent intent = new Intent();
        // The click action becomes the intent action, so the activity that opens is chosen by
        // intent filter, and the payload travels as the "message" extra.
        intent.setAction(message.notification.click_action);
        intent.putExtra("message", data);
        // Starting an activity from a context that is not an activity requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (message.notification.icon != null)
            icon = message.notification.icon;

        Notification.Builder builder;
        // On Oreo and later, sound and priority come from the channel, so the channel is created
        // before the builder; older versions set them on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannel(this);
            builder = new Notification.Builder(this, ID);
        } else {
            builder = new Notification.Builder(this);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Color.parseColor throws on a malformed color string, and that stops this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(Color.parseColor(message.notification.color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            builder.setShowWhen(true);

            // The icon is resolved by name at runtime, and an unknown name gives id 0. The
            // PendingIntent request code comes from the current time, so FLAG_UPDATE_CURRENT does
            // not replace the extras of an earlier alert that is still shown.
            builder.setSmallIcon(getResources().getIdentifier(
                    icon, DRAWABLE, getPackageName()))
                    .setContentIntent(PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(message.notification.title)
                    .setContentText(message.notification.body)
                    .setAutoCancel(true).setOngoing(false);

        // The notification id is also the truncated current time, so each alert adds a new entry
        // instead of replacing the last one.
        NotificationManager notM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notM != null)
            notM.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Formats the date depending of the user settings.
     *
     * @param date - The date in a String to be parsed.
     * @return The formatted date.
     */
    private String getFormattedDate(String date) {
        // One SimpleDateFormat parses the input in UTC and is then reused to format it in the
        // device time zone with the user's pattern. Example: "2020-01-01T12:00:00.000000" on a
        // device at UTC+1 comes out as 13:00 in the chosen format. If parsing fails, the calendar
        // keeps the current moment, which is what gets formatted. Any other exception returns the
        // input unchanged.
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat();
            inputFormat.setTimeZone(TimeZone.getTimeZone(UTC));
            inputFormat.applyPattern(FORMAT_DATE2);

            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(inputFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The output pattern is the date-format and time-format preferences joined by one
            // space, each falling back to its default string resource.
            String pattern = prefs.getString(getString(R.string.date_format_key),
                    getString(R.string.pref_date_format)) + SPACE_VALUE +
                    prefs.getString(getString(R.string.time_format_key),
                            getString(R.string.pref_time_format));

            // use always the default tiemzone
            inputFormat.setTimeZone(TimeZone.getDefault());
            inputFormat.applyPattern(pattern);

            date = inputFormat.format(cal.getTime());

        } catch (Exception e) {
            // ignore this.
        }
        return date;
    }

    /**
     * Creating a channel whose id already exists keeps the user's settings for it, so calling this
     * before every notification only refreshes its name and description.
     */
    public static void setupChannel(Context ctx) {
        NotificationManager notM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = ctx.getString(R.string.channel_name);
            String description = ctx.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            // Timings are in milliseconds and alternate between off and on, starting with an off
            // period.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            if (notM != null)
                notM.createNotificationChannel(mChannel);
        }
    }
}
