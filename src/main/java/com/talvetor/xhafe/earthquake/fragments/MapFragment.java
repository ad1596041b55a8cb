/*
 * Draws the events of MainActivity's static mList as markers on a Google map, and opens
 * DetailActivity when a marker's info window is tapped. The map arrives asynchronously through
 * onMapReady, which applies the saved map type and calls setupMap. Until then setupMap, setCamera
 * and setMapType return early on a null mMap. setupMap rebuilds the markers in list order, so a
 * marker's index in markers equals its event's index in mList. Both setCamera and
 * onInfoWindowClick rely on that. setCamera and resetAnimation keep at most one highlight circle
 * on the map.
 */
package com.talvetor.xhafe.earthquake.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.DetailActivity;
import com.talvetor.xhafe.earthquake.objects.Earthquake;

import java.util.ArrayList;

import static com.talvetor.xhafe.earthquake.activities.MainActivity.INGVPROVIDER;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.mList;

/**
 * Map screen with one marker per event in mList. The host activity is told about info window
 * clicks.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener
{
    /**
     * Zoom level used when setCamera centres on an event.
     */
    private static final float CAMERA_ZOOM = 5f;
    /**
     * Radius in metres, the unit CircleOptions.radius takes, so 100000 draws a 100 km ring.
     */
    private static final double CIRCLE_RADIUS = 100000;

    private GoogleMap mMap;
    /**
     * Set in onAttach and cleared in onDetach, so it holds a listener only while the fragment is
     * attached.
     */
    private OnEventClick onEventClick;
    /**
     * The host context, kept for strings, colours and starting DetailActivity.
     */
    private Context context;
    // Marker i belongs to mList item i as of the last setupMap.
    private final ArrayList<Marker> markers = new ArrayList<>();
    /**
     * The single circle drawn by the last setCamera, or null when none is shown.
     */
    private Circle circle;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        // Fails at attach time when the host cannot receive the click callback.
        if (context instanceof OnEventClick)
        {
            onEventClick = (OnEventClick) context;
        }
        else {throw new RuntimeException(context.toString()+ " must implement OnEventClick");}
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        onEventClick = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // The map is a child fragment inside fragment_map, so it is found through the child
        // manager. If it is absent, onMapReady never runs and mMap stays null.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        mMap.setOnInfoWindowClickListener(this);
        // An unset maptype_key reads as false, which gives a normal map. True selects hybrid.
        setMapType(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(getString(R.string.maptype_key), false));
        setupMap();
    }

    public void setupMap()
    {
        // Does nothing before the map is ready or the list exists.
        if (mMap == null || mList == null) return;
        // clear() also removes the circle from the map, so the circle reference is dropped too
        // rather than left pointing at a removed shape.
        mMap.clear();
        markers.clear();
        circle = null;
        // By index, as the list adapter reads it: a download may still be sorting mList.
        for (int i = 0; i < mList.size(); i++)
        {
            Earthquake earthquake = mList.get(i);
            markers.add(mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(earthquake.lat, earthquake.lon))
                    .title(earthquake.place)
                    .snippet(context.getString(R.string.map_snippet, earthquake.mag_string, earthquake.timeString))));
        }
    }

    /**
     * Animates to the point, opens the info window of the marker at position, and draws a fresh
     * circle after removing the old one. A position of -1, or one at or past markers.size(), only
     * skips the info window.
     */
    public void setCamera(double lat, double lon, int position)
    {
        if (mMap == null) return;
        resetAnimation();
        LatLng latLng = new LatLng(lat, lon);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, CAMERA_ZOOM));
        if (position >= 0 && position < markers.size()) markers.get(position).showInfoWindow();
        circle = mMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(CIRCLE_RADIUS)
                .strokeColor(ContextCompat.getColor(context, R.color.colorAccent)));
    }

    public void resetAnimation()
    {
        if (circle != null)
        {
            circle.remove();
            circle = null;
        }
    }

    public void setMapType(boolean hybrid)
    {
        if (mMap != null) mMap.setMapType(hybrid ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Same extras as a row click in ListRecyclerAdapter.
        onEventClick.onClicked();
        // indexOf gives -1 for a marker that is not in the list, and the bounds check below then
        // skips the launch.
        int position = markers.indexOf(marker);
        // Also covers mList having changed size since the markers were built.
        if (mList != null && position >= 0 && position < mList.size())
        {
            Bundle data = new Bundle();
            Intent intent = new Intent(context, DetailActivity.class);
            data.putParcelable(context.getPackageName() + context.getString(R.string.intent_earthquake), mList.get(position));
            // Tells DetailActivity whether the current provider is INGV, in which case it skips
            // the nearby-cities download.
            data.putBoolean(context.getPackageName() + context.getString(R.string.intent_ingv), INGVPROVIDER);
            intent.putExtras(data);
            context.startActivity(intent);
        }
    }

    /**
     * Callback the host activity must implement; onAttach checks for it.
     */
    public interface OnEventClick{void onClicked();}
}
