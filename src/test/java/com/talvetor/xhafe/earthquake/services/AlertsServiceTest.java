/*
 * Tests AlertsService, the Firebase messaging service. They check that a new token subscribes only
 * the topics whose preferences are on, and that each data message becomes a notification that
 * opens its click action. They also cover how the magnitude threshold, the "update" action setting
 * and a tsunami statement decide whether a message is shown. The last test changes the threshold
 * through the real settings screen.
 */
package com.talvetor.xhafe.earthquake.services;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.MainActivity;
import com.talvetor.xhafe.earthquake.activities.SettingsActivity;
import com.talvetor.xhafe.earthquake.activities.SettingsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new service is created for each test instance, and receive() calls it directly instead of
     * going through Firebase.
     */
    private final AlertsService service = Robolectric.buildService(AlertsService.class).create().get();

    /**
     * Builds a data message in the shape the service parses and hands it to onMessageReceived. It
     * then idles the main looper for a second and returns every notification posted so far. The
     * count therefore adds up over the calls in one test. A null statement is written as JSON
     * null: for example, ("new", 5.2, null) gives
     * {"action":"new","statement":null,"data":{"properties":{"mag":5.2}}}.
     */
    private List<Notification> receive(String action, double mag, String statement) {
        Map<String, String> data = new HashMap<>();
        data.put("message", "{\"action\":\"" + action + "\",\"statement\":" + (statement == null ? null : "\"" + statement + "\"")
                + ",\"data\":{\"properties\":{\"mag\":" + mag + "}}}");
        data.put("notification", "{\"title\":\"M " + mag + " Honshu\",\"body\":\"Near the coast\","
                + "\"click_action\":\"" + MainActivity.ACTION_MAP + "\",\"color\":\"#FF5722\"}");
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newTokenSubscribesTheTopicsWhoseAlertsAreOn() {
        // Clears any subscriptions first, so the assertion sees only the topics that onNewToken
        // subscribed.
        for (String topic : FirebaseMessaging.getInstance().getSubscribedTopics())
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        // Main alerts and tsunami alerts are on, the USGS alerts off, so EMSC and tsunami are the
        // expected topics. The comparison is set equality, so order does not matter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ALERTSERVICE", true)
                .putBoolean("alert_usgs_key", false).putBoolean("ALERTSERVICETSUNAMI", true).commit();
        service.onNewToken("token");
        assertEquals(new TreeSet<>(Arrays.asList(AlertsService.TOPIC_EARTHQUAKES_EMSC, AlertsService.TOPIC_TSUNAMI)),
                FirebaseMessaging.getInstance().getSubscribedTopics());
    }

    @Test
    public void messageBecomesANotificationThatOpensItsClickAction() throws Exception {
        Notification notification = receive("new", 5.2, null).get(0);
        assertEquals("M 5.2 Honshu", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Near the coast", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent must start an activity whose action is the click_action from
        // the notification payload.
        notification.contentIntent.send();
        assertEquals(MainActivity.ACTION_MAP, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void magnitudeThresholdUpdatesSettingAndStatement() {
        // Counts add up over the calls: 3.9 is dropped and 4.0 shown (1); an update is dropped
        // while updates are off (still 1); after key_updates is set the same update is shown (2).
        assertEquals(0, receive("new", 3.9, null).size());
        assertEquals(1, receive("new", 4.0, null).size());
        assertEquals(1, receive("update", 5.0, null).size());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_updates", true).commit();
        assertEquals(2, receive("update", 5.0, null).size());

        // A message of 3.0, below the threshold, is still shown because it carries a statement.
        // The statement reaches the notification's intent as the "message" extra.
        List<Notification> shown = receive("new", 3.0, "Tsunami threat");
        assertEquals(3, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "Tsunami threat".equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("message"))));
    }

    @Test
    public void alertThresholdChosenOnTheSettingsScreenIsHonoured() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(1, receive("new", 4.0, null).size());
        // Opens the threshold list preference the way a user taps it and picks item 3. Idling lets
        // the choice be saved before the next message arrives.
        ListPreference threshold = (ListPreference) SettingsActivityTest.tap(settings, R.string.magthreshold_alert_key);
        ((AlertDialog) threshold.getDialog()).getListView().performItemClick(null, 3, 3);
        shadowOf(getMainLooper()).idle();
        // With the new choice, 4.6 is dropped (count stays 1) and 5.2 is shown (2), so the chosen
        // threshold is above 4.6 and at most 5.2.
        assertEquals(1, receive("new", 4.6, null).size());
        assertEquals(2, receive("new", 5.2, null).size());
    }
}
