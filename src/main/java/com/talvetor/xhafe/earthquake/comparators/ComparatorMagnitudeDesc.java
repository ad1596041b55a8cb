/*
 * Sorts earthquakes by magnitude, largest first. For left 4.0 and right 3.2 the result is -1, and
 * equal magnitudes give 0.
 */
package com.talvetor.xhafe.earthquake.comparators;

import com.talvetor.xhafe.earthquake.objects.Earthquake;

import java.util.Comparator;

public class ComparatorMagnitudeDesc implements Comparator<Earthquake>
{
    public int compare(Earthquake left, Earthquake right)
    {
        return left.mag>right.mag?-1:left.mag<right.mag?1:0;
    }
}
