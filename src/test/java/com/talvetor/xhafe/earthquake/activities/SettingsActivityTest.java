/*
 * Checks the settings screen by clicking its preference rows under Robolectric. A provider change
 * returns RESULT_OK to MainActivity, which then reloads its list from the other provider, and each
 * alert switch adds or removes its messaging topic. tap is public and static, so other tests can
 * reuse it.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.services.AlertsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the preference's row in the settings list. */
    public static Preference tap(SettingsActivity settings, int key) {
        Preference preference = settings.findPreference(settings.getString(key));
        ListView list = settings.getListView();
        // Rows are matched by identity against the adapter's items. If no row holds the
        // preference, nothing is clicked but the preference is still returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference) shadowOf(list).performItemClick(i);
        // Runs what the click posted to the main looper, such as a dialog or a stored change,
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    @Test
    public void changedSettingsReloadAndDownloadAgain() throws Exception {
        MainActivity main = Launch.main().get();
        assertEquals(MainActivity.EMSC_PROVIDER, MainActivity.mList.get(0).provider);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        AlertDialog dialog = (AlertDialog) ((ListPreference) tap(settings, R.string.provider_key)).getDialog();
        // Picks the second provider entry; the first list item comes from EMSC before the change
        // and from USGS after it.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Hands the settings result back for the same intent; settle waits for the reload to
        // finish.
        shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
        Launch.settle();
        assertEquals(MainActivity.USGS_PROVIDER, MainActivity.mList.get(0).provider);
    }

    @Test
    public void alertSwitchesSubscribeAndUnsubscribeTheirTopics() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] keys = {R.string.ALERTSERVICE, R.string.alert_usgs_key, R.string.alert_ingv_key, R.string.ALERTSERVICETSUNAMI};
        String[] topics = {AlertsService.TOPIC_EARTHQUAKES_EMSC, AlertsService.TOPIC_EARTHQUAKES_USGS,
                AlertsService.TOPIC_EARTHQUAKES_INGV, AlertsService.TOPIC_TSUNAMI};
        // Keys and topics are paired by index. The first pass turns each switch on and the second
        // turns it off; after the changes the screen's result is RESULT_OK.
        for (int i = 0; i < keys.length; i++) {
            tap(settings, keys[i]);
            assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topics[i]));
        }
        for (int i = 0; i < keys.length; i++) {
            tap(settings, keys[i]);
            assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topics[i]));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}
