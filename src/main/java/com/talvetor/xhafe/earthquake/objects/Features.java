/*
 * Pairs an earthquake's properties with its geometry for one feed entry.
 */
package com.talvetor.xhafe.earthquake.objects;

public class Features{

    public Earthquake properties;
    public Geometry geometry;

}
