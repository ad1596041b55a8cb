/*
 * Sorts earthquakes by magnitude, smallest first. For left 3.2 and right 4.0 the result is -1, and
 * equal magnitudes give 0.
 */
package com.talvetor.xhafe.earthquake.comparators;

import com.talvetor.xhafe.earthquake.objects.Earthquake;

import java.util.Comparator;

public class ComparatorMagnitudeAsc implements Comparator<Earthquake>
{
    public int compare(Earthquake left, Earthquake right)
    {
        return right.mag>left.mag?-1:right.mag<left.mag?1:0;
    }
}
