/*
 * Holds one location alert's settings as public fields, plus the map Marker and Circle drawn for
 * it. The constructor fills the settings, and addMarker and addCircle attach the map objects
 * afterwards, so both stay null until those are called.
 */
package com.talvetor.xhafe.earthquake.objects;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

/**
 * Class to save location alerts.
 *
 */
public class Alert {
    public String name;
    public double latitude;
    public double longitude;
    public double distance;
    public double magnitude;
    public boolean updates;
    public boolean enabled;

    public Marker marker;
    public Circle circle;


    public Alert(String mName, double mLatitude, double mLongitude, double mDistance, double mMagnitude, boolean mUpdates, boolean mEnabled) {
        this.name = mName;
        this.latitude = mLatitude;
        this.longitude = mLongitude;
        this.distance = mDistance;
        this.magnitude = mMagnitude;
        this.updates = mUpdates;
        this.enabled = mEnabled;
    }

    public void addMarker(Marker marker) {
        this.marker = marker;
    }

    public void addCircle(Circle circle) {
        this.circle = circle;
    }
}
