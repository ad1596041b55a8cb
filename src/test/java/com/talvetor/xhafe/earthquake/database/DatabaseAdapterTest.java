/*
 * Stores five events through DatabaseAdapter, then checks the text filter and the per-hour and
 * per-day aggregates against them. storeEvents runs before each test and initialises the adapter
 * first, since every static call below depends on that. rows turns each cursor into a short string
 * and closes it.
 */
package com.talvetor.xhafe.earthquake.database;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    @Before
    public void storeEvents() {
        DatabaseAdapter.initializeInstance(RuntimeEnvironment.getApplication());
        store("a", 4.5, "10,5 km", "Central Italy", "2024-05-01", "10");
        store("b", 2.5, "4.5 km", "Norcia", "2024-05-01", "10");
        store("c", 2.0, "7 km", "Rhodes, Greece", "2024-05-01", "11");
        store("d", 5.5, "120 km", "Java", "2024-05-02", "03");
        store("e", 6.0, "8 km", "Crete", "2024-04-30", "12");
    }

    @Test
    public void filterMatchesBothDecimalSeparatorsInOrderUpToTheLimit() {
        // "4,5" finds a by its 4.5 magnitude and b by "4.5 km", and "0.5" finds a through "10,5
        // km", so comma and dot match either way. "greece" matches regardless of case, and an
        // empty filter with a limit of 2 keeps e and d.
        assertEquals("a b", rows(DatabaseAdapter.getEarthquakesByFilter("4,5", "id ASC", "10"), "id"));
        assertEquals("a", rows(DatabaseAdapter.getEarthquakesByFilter("0.5", "id ASC", "10"), "id"));
        assertEquals("c", rows(DatabaseAdapter.getEarthquakesByFilter("greece", "id ASC", "10"), "id"));
        assertEquals("e d", rows(DatabaseAdapter.getEarthquakesByFilter("", "magnitude DESC", "2"), "id"));
    }

    @Test
    public void dayAndWeekAggregatesGroupByHourAndByLaterDays() {
        // On 2024-05-01, hour 10 holds a and b, averaging (4.5 + 2.5) / 2 = 3.5. The week from
        // 2024-04-30 leaves out e, which is stored on that day, so 6.0 is not the maximum, and
        // 05-01 averages (4.5 + 2.5 + 2.0) / 3 = 3.
        assertEquals("10=2 11=1", rows(DatabaseAdapter.getDayEarthquakes("2024-05-01"), "statstime"));
        assertEquals("10=3.5 11=2", rows(DatabaseAdapter.getAverageDayMag("2024-05-01"), "statstime"));
        assertEquals("2024-05-01=3 2024-05-02=1", rows(DatabaseAdapter.getWeekEarthquakes("2024-04-30"), "statsdate"));
        assertEquals("2024-05-01=3 2024-05-02=5.5", rows(DatabaseAdapter.getAverageWeekMag("2024-04-30"), "statsdate"));
        assertEquals("4.5", rows(DatabaseAdapter.getMaxMagnitudeDay("2024-05-01"), null));
        assertEquals("5.5", rows(DatabaseAdapter.getMaxMagnitudeWeek("2024-04-30"), null));
    }

    private static void store(String id, double mag, String ipo, String place, String day, String hour) {
        DatabaseAdapter.createEarthquake(id, mag, ipo, 0, 0, place, "t", null, null, null, day, hour, "EMSC", 0);
    }

    /** Each row as its key column, followed by "=number" for the grouped queries. */
    private static String rows(Cursor cursor, String key) {
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            // Rows are separated by one space; with key null the first column is read, as the
            // maximum queries return.
            rows.append(rows.length() > 0 ? " " : "");
            if (key == null)
                rows.append(cursor.getString(0));
            else if (cursor.getColumnIndex("number") < 0)
                rows.append(cursor.getString(cursor.getColumnIndex(key)));
            else
                rows.append(cursor.getString(cursor.getColumnIndex(key))).append('=')
                        .append(cursor.getString(cursor.getColumnIndex("number")));
        }
        cursor.close();
        return rows.toString();
    }
}
