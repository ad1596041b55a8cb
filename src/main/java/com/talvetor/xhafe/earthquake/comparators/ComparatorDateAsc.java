/*
 * Sorts earthquakes oldest first by parsing each time string with the date format held by the left
 * earthquake.
 */
package com.talvetor.xhafe.earthquake.comparators;

import com.talvetor.xhafe.earthquake.objects.Earthquake;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class ComparatorDateAsc implements Comparator<Earthquake>
{
    public int compare(Earthquake left, Earthquake right)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(left.dateFormat);
        
        try
        {
            // Returns -1 if left is earlier, 1 if it is later, and 0 if they are equal. If either
            // string fails to parse, the trace is printed and 0 is returned.
            return sdf.parse(left.timeString).before(sdf.parse(right.timeString))?-1:sdf.parse(left.timeString).after(sdf.parse(right.timeString))?1:0;
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        
        return 0;
    }
}
