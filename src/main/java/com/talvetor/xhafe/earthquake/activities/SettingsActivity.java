package com.talvetor.xhafe.earthquake.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.services.AlertsService;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The settings screen, opened by MainActivity for a result. Any change returns RESULT_OK so that
 * MainActivity reloads its settings and downloads again.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // AlertsService reads the alert threshold as an int, so this list persists no String of
        // its own: it shows the stored int (4 when unset) and stores the chosen magnitude as one.
        ListPreference alertThreshold = (ListPreference) findPreference(getString(R.string.magthreshold_alert_key));
        alertThreshold.setValue(String.valueOf(alertThreshold.getSharedPreferences().getInt(alertThreshold.getKey(), 4)));
        alertThreshold.setOnPreferenceChangeListener((preference, value) -> {
            preference.getSharedPreferences().edit().putInt(preference.getKey(), Integer.parseInt((String) value)).apply();
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered after the defaults are written, so only the user's changes are seen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        setResult(RESULT_OK);

        // AlertsService subscribes only when a new token arrives, so the alert switches do it here.
        String topic = null;
        if (getString(R.string.ALERTSERVICE).equals(key))
            topic = AlertsService.TOPIC_EARTHQUAKES_EMSC;
        else if (getString(R.string.alert_usgs_key).equals(key))
            topic = AlertsService.TOPIC_EARTHQUAKES_USGS;
        else if (getString(R.string.alert_ingv_key).equals(key))
            topic = AlertsService.TOPIC_EARTHQUAKES_INGV;
        else if (getString(R.string.ALERTSERVICETSUNAMI).equals(key))
            topic = AlertsService.TOPIC_TSUNAMI;

        if (topic != null) {
            if (sharedPreferences.getBoolean(key, false))
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            else
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }
}
