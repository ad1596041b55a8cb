/*
 * Drives DetailActivity from a real row tap in MainActivity. tapFirstRow saves a provider, starts
 * the main screen against the ProviderServer, and captures the intent the tap sends. open builds
 * the detail screen from that intent and waits for any city download. One test checks the shown
 * fields and the first nearby city for a USGS event. The other opens an EMSC and a USGS event
 * while the server fails, and expects their fields with an empty list and a hidden cities title.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.stubs.ProviderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class DetailActivityTest {

    /**
     * Puts the server back to serving so that a failing test does not carry over into the next
     * one.
     */
    @After
    public void serveAgain() {
        ProviderServer.setFailing(false);
    }

    /** Starts the app with that provider and taps the first (newest) row. */
    private static Intent tapFirstRow(String provider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so MainActivity reads this provider when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.provider_key), provider).commit();
        MainActivity main = Launch.main().get();
        ((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The system hands the extras over in a Parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the intent out and reading it back runs the Earthquake extra through its
        // Parcelable code, as a real activity start would.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private static DetailActivity open(Intent intent) throws Exception {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Lets GetCitiesTask finish, so the city list is filled, or left empty, before the asserts
        // run.
        Launch.settle();
        return detail;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowShowsTheEventAndItsNearbyCities() throws Exception {
        DetailActivity detail = open(tapFirstRow("USGS"));
        View root = detail.getWindow().getDecorView();
        assertEquals("Magnitude 4.8", text(root, R.id.detail_magnitude));
        assertEquals("near the east coast of Honshu, Japan", text(root, R.id.detail_place));
        assertEquals("Depth: 35.2 km", text(root, R.id.detail_depth));
        assertEquals("Provider: " + MainActivity.USGS_PROVIDER, text(root, R.id.detail_provider));
        assertEquals(View.VISIBLE, root.findViewById(R.id.detail_cities_title).getVisibility());
        View first = ((RecyclerView) root.findViewById(R.id.detail_cities)).getChildAt(0);
        assertEquals("Ishinomaki", text(first, R.id.name));
        assertEquals("94", text(first, R.id.distance));
    }

    @Test
    public void noDetailUrlOrAFailedDownloadShowsTheEventWithoutCities() throws Exception {
        // Both intents are captured while the server still serves, so the rows exist; only the
        // later detail downloads fail.
        Intent emsc = tapFirstRow("EMSC");
        Intent usgs = tapFirstRow("USGS");
        ProviderServer.setFailing(true);
        for (Intent intent : new Intent[]{emsc, usgs}) {
            DetailActivity detail = open(intent);
            assertEquals("Magnitude 4.8", text(detail.getWindow().getDecorView(), R.id.detail_magnitude));
            // The empty adapter from onCreate is still in place, and showCities never ran.
            assertEquals(0, ((RecyclerView) detail.findViewById(R.id.detail_cities)).getAdapter().getItemCount());
            assertEquals(View.GONE, detail.findViewById(R.id.detail_cities_title).getVisibility());
        }
    }
}
