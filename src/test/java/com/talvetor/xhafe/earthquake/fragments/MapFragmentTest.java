/*
 * Launches MainActivity and checks the map page's GoogleMap. Its markers follow
 * MainActivity.mList, and a long press on a list row switches to the map and centres it on that
 * event. An info window click opens DetailActivity with that event, and the chosen map type is
 * still in effect after a new launch.
 */
package com.talvetor.xhafe.earthquake.fragments;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.DetailActivity;
import com.talvetor.xhafe.earthquake.activities.MainActivity;
import com.talvetor.xhafe.earthquake.objects.Earthquake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.talvetor.xhafe.earthquake.activities.MainActivity.mList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private static GoogleMap map(MainActivity main) {
        // The one-element array lets the lambda store the map. map[0] is set only if getMapAsync
        // calls back before returning; otherwise null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("fragment:2")
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void mapMarksTheEventsAndALongTapCentresOnOne() throws Exception {
        MainActivity main = Launch.main().get();
        GoogleMap map = map(main);
        List<Marker> markers = map.getMarkers();
        // Markers are checked by position, so their order has to follow mList.
        assertEquals(mList.size(), markers.size());
        Earthquake third = mList.get(2);
        assertEquals(third.place, markers.get(2).getTitle());
        assertEquals("M " + third.mag_string + " - " + third.timeString, markers.get(2).getSnippet());

        ((RecyclerView) main.findViewById(R.id.list)).getChildAt(2).performLongClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(third.lat, map.getCameraPosition().target.latitude, 0);
        assertEquals(third.lon, map.getCameraPosition().target.longitude, 0);
        assertEquals(third.lat, map.getCircles().get(0).getCenter().latitude, 0);

        map.performInfoWindowClick(markers.get(2));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The event arrives as a parcelable extra keyed by the package name followed by the
        // intent_earthquake string.
        Earthquake shown = intent.getParcelableExtra(main.getPackageName() + main.getString(R.string.intent_earthquake));
        assertEquals(third.place, shown.place);
    }

    @Test
    public void mapTypeItemTogglesHybridAndTheChoiceIsKept() throws Exception {
        MainActivity main = Launch.main().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(main).clickMenuItem(R.id.action_map);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(main).getMapType());
        // A freshly launched MainActivity's map is also hybrid, so the choice outlives the first
        // map.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(Launch.main().get()).getMapType());
        shadowOf(main).clickMenuItem(R.id.action_map);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(main).getMapType());
    }
}
