/*
 * Sorts three earthquakes with four comparators and checks that times compare as parsed dates, not
 * as text, and that magnitudes compare as numbers.
 */
package com.talvetor.xhafe.earthquake.comparators;

import com.talvetor.xhafe.earthquake.objects.Earthquake;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ComparatorsTest {

    @Test
    public void comparatorsOrderByParsedTimeAndByMagnitude() {
        // As text the times would sort b, a, c.
        Earthquake a = quake(3.1, "02/01/2024 09:00");
        Earthquake b = quake(4.2, "01/02/2024 08:00");
        // Parsed, a is 2 January, c is 15 January and b is 1 February, so ascending order is a, c,
        // b.
        Earthquake c = quake(3.1, "15/01/2024 23:30");
        List<Earthquake> list = Arrays.asList(a, b, c);

        list.sort(new ComparatorDateAsc());
        assertEquals(Arrays.asList(a, c, b), list);
        list.sort(new ComparatorDateDesc());
        assertEquals(Arrays.asList(b, c, a), list);
        // Equal magnitudes compare as 0, so the stable sort keeps c before a.
        list.sort(new ComparatorMagnitudeAsc());
        assertEquals(Arrays.asList(c, a, b), list);
        list.sort(new ComparatorMagnitudeDesc());
        assertEquals(Arrays.asList(b, c, a), list);
    }

    private static Earthquake quake(double mag, String time) {
        // Only the magnitude, the time text and its pattern are set; the other arguments are null
        // or zero.
        return new Earthquake(null, mag, null, null, time, 0, 0, null, null, null, "dd/MM/yyyy HH:mm", 0);
    }
}
