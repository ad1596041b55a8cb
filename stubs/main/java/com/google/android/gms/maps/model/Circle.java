// Stand-in for the Google Maps SDK (needs Google Play services, absent here): a circle kept by the
// stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mapCircles;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;

    public Circle(List<Circle> mapCircles, CircleOptions options) {
        this.mapCircles = mapCircles;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void remove() {
        mapCircles.remove(this);
    }
}
