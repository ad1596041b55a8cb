/*
 * Holds one feed entry's coordinate numbers as a plain array.
 */
package com.talvetor.xhafe.earthquake.objects;

public class Geometry {
    public double[] coordinates;
}
