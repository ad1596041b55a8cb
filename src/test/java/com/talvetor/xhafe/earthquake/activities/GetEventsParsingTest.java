/*
 * Checks that MainActivity parses the served events into the same values for EMSC, USGS and INGV
 * in turn. The values covered are the provider label, id, place, depth, precision and time.
 * download saves the provider and distance unit and starts the main screen again. event finds a
 * parsed event in mList by exact latitude. Each providers row holds the preference value, the
 * expected provider constant, the expected id and the expected spelling of the place. All three
 * providers must give the same Honshu time, and switching to miles must convert the depth and
 * precision.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.preference.PreferenceManager;

import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.objects.Earthquake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GetEventsParsingTest {

    @Test
    public void eachProviderParsesPlaceDepthTimeAndPrecisionInKmAndMiles() throws Exception {
        String[][] providers = {
                {"EMSC", MainActivity.EMSC_PROVIDER, "us7000sx01", "Near The East Coast Of Honshu, Japan"},
                {"USGS", MainActivity.USGS_PROVIDER, null, "near the east coast of Honshu, Japan"},
                {"INGV", MainActivity.INGV_PROVIDER, "us7000sx01", "near the east coast of Honshu, Japan"}};
        // Null on the first pass. Afterwards it holds the earlier provider's Honshu time, so each
        // later provider must match it to the millisecond.
        Long honshuTime = null;

        for (String[] provider : providers) {
            download(provider[0], "km");
            Earthquake honshu = event(38.3217);
            assertEquals(provider[1], honshu.provider);
            assertEquals(provider[2], honshu.id);
            assertEquals(provider[3], honshu.place);
            assertEquals("35.2 km", honshu.ipo);
            // Four decimals: 111.32 km / 10^4.
            assertEquals("11.13 m", honshu.dmin);
            // 35.7, -117.55: the longitude's two decimals win.
            assertEquals("1,113.2 m", event(35.7).dmin);

            // Server times are minutes back from its start; the newest is 4 minutes old.
            assertEquals(51 * 60000, honshu.timeMills - event(-33.45).timeMills);
            // The age must be at least the 4 minutes the server subtracts, and under one hour.
            long age = System.currentTimeMillis() - honshu.timeMills;
            assertTrue(age >= 4 * 60000 && age < 3600000);
            // The shown time uses the device's default time zone and this exact pattern.
            assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(honshu.timeMills)), honshu.timeString);
            if (honshuTime != null)
                assertEquals((long) honshuTime, honshu.timeMills);
            honshuTime = honshu.timeMills;

            download(provider[0], "mi");
            // 35.2 km / 1.609344 is about 21.87 mi, and the 11.13 m precision is about 36.52 ft.
            assertEquals("21.87 mi", event(38.3217).ipo);
            assertEquals("36.52 ft", event(38.3217).dmin);
        }
    }

    private static void download(String provider, String units) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("provider_key", provider).putString("units_distance", units).commit();
        // Each call starts a fresh MainActivity, which downloads again with the new settings and
        // refills mList.
        Launch.main();
    }

    private static Earthquake event(double latitude) {
        // Exact == works when the parsed value and the literal come from the same decimal text.
        for (Earthquake event : MainActivity.mList)
            if (event.lat == latitude)
                return event;
        // A missing event fails the test with the latitude that was looked for.
        throw new AssertionError("No event at latitude " + latitude);
    }
}
