/*
 * Static access layer over the SQLite database that DatabaseHelper opens. It writes earthquake
 * rows and monitor rows, and it runs the search and statistics queries that feed lists and charts.
 * Every method goes through the one shared helper, so initializeInstance must run before anything
 * else. Query methods return open cursors, which the caller reads and closes.
 */
package com.talvetor.xhafe.earthquake.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DatabaseAdapter
{
    /**
     * Shared by every static method. It stays null until initializeInstance is called, and a query
     * made before that throws a NullPointerException.
     */
    private static DatabaseHelper instance;
    
    /**
     * Each call creates a new helper and replaces the one used by every later call.
     */
    public static void initializeInstance(Context context)
    {
        instance = new DatabaseHelper(context);
    }
    
    /**
     * Builds a monitor-table row with only time and intensity. The id column is left unset.
     */
    private static ContentValues createContentValues(float time, float intensity)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.KEY_TIME, time);
        initialValues.put(DatabaseHelper.KEY_INTENSITY, intensity);
        return initialValues;
    }
    
    /**
     * Maps each argument, in order, to its earthquake column. The order of the arguments must
     * match the order used by the callers of createEarthquake.
     */
    private static ContentValues createContentValues(String id, double mag, String ipo, double latitude, double longitude, String place, String time, String updated, String dmin, String url, String statsdate, String statstime, String provider, long timemills)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.KEY_ID, id);
        initialValues.put(DatabaseHelper.KEY_MAGNITUDE, mag);
        initialValues.put(DatabaseHelper.KEY_IPOCENTER, ipo);
        initialValues.put(DatabaseHelper.KEY_LATITUDE, latitude);
        initialValues.put(DatabaseHelper.KEY_LONGITUDE, longitude);
        initialValues.put(DatabaseHelper.KEY_PLACE, place);
        initialValues.put(DatabaseHelper.KEY_TIME, time);
        initialValues.put(DatabaseHelper.KEY_UPDATE, updated);
        initialValues.put(DatabaseHelper.KEY_DMIN, dmin);
        initialValues.put(DatabaseHelper.KEY_DETAIL, url);
        initialValues.put(DatabaseHelper.KEY_STATS_DATE, statsdate);
        initialValues.put(DatabaseHelper.KEY_STATS_TIME, statstime);
        initialValues.put(DatabaseHelper.KEY_PROVIDER, provider);
        initialValues.put(DatabaseHelper.KEY_TIME_MILLS, timemills);
        return initialValues;
    }

    public static void createMonitoringDetection(float time)
    {
        // Monitor rows are stored with intensity 0. Only the time is used later, by grouping in
        // getMonitoringDetections.
        ContentValues initialValues = createContentValues(time, 0);
        instance.getWritableDatabase().insert(DatabaseHelper.TABLE_MONITOR, null, initialValues);
    }

    public static boolean deleteAllMonitoringDetections()
    {
        // Returns true only if at least one row existed and was removed. An empty table gives
        // false.
        return instance.getWritableDatabase().delete(DatabaseHelper.TABLE_MONITOR, null, null)>0;
    }
    
    public static void createEarthquake(String id, double mag, String ipo, double latitude, double longitude, String place, String time, String updated, String dmin, String url, String statsdate, String statstime, String provider, long timemills)
    {
        ContentValues initialValues = createContentValues(id, mag, ipo, latitude, longitude, place, time, updated, dmin, url, statsdate, statstime, provider, timemills);
        // replace removes any existing row with the same id before inserting. A quake fetched
        // again is updated instead of duplicated.
        instance.getWritableDatabase().replace(DatabaseHelper.TABLE_EARTHQUAKE, null, initialValues);
    }

    public static Cursor getEarthquakesByFilter(String filter, String order, String limit)
    {

        // Two versions of the filter make decimals match in either notation. For the filter "4,5",
        // A is "4.5" and B is "4,5". For "4.5", A is "4.5" and B is "4,5" as well.
        String spacedFilterA = filter.replace(",", ".");
        String spacedFilterB = filter.replace(".", ",");

        // order is placed into the SQL as it stands, so it must be a column name with a direction
        // such as KEY_ASC or KEY_DESC. limit is written as a quoted literal.
        String query = "SELECT * FROM " + DatabaseHelper.TABLE_EARTHQUAKE + " WHERE "
                + DatabaseHelper.KEY_PLACE + " LIKE ? OR " + DatabaseHelper.KEY_PLACE + " LIKE ? OR "
                + DatabaseHelper.KEY_MAGNITUDE  + " LIKE ? OR " + DatabaseHelper.KEY_MAGNITUDE + " LIKE ? OR "
                + DatabaseHelper.KEY_TIME + " LIKE ? OR " + DatabaseHelper.KEY_TIME + " LIKE ? OR "
                + DatabaseHelper.KEY_IPOCENTER + " LIKE ? OR " + DatabaseHelper.KEY_IPOCENTER + " LIKE ?"
                + " ORDER BY " + order + " LIMIT '" + limit + "'";
        // Eight arguments fill the eight placeholders in order: an A,B pair for each of place,
        // magnitude, time and ipocenter. The % signs make each test a substring match.
        String[] queryArgs = {
                "%" + spacedFilterA + "%", "%" + spacedFilterB + "%",
                "%" + spacedFilterA + "%", "%" + spacedFilterB + "%",
                "%" + spacedFilterA + "%", "%" + spacedFilterB + "%",
                "%" + spacedFilterA + "%", "%" + spacedFilterB + "%"};

        // The caller owns the returned cursor and must close it.
        return instance.getWritableDatabase().rawQuery(query, queryArgs);

    }
    public static void deleteAllEarthquake()
    {
        instance.getWritableDatabase().delete(DatabaseHelper.TABLE_EARTHQUAKE, null, null);
    }

    public static Cursor getMonitoringDetections()
    {
        // Gives one row for each distinct time, with number set to how many detections share that
        // time. The other columns come from one row of each group.
        return instance.getWritableDatabase().rawQuery("SELECT *, COUNT(" + DatabaseHelper.KEY_TIME + ") AS " + DatabaseHelper.KEY_NUMBER + " FROM " + DatabaseHelper.TABLE_MONITOR + " GROUP BY " + DatabaseHelper.KEY_TIME,  null);
    }

    public static Cursor getMaxMagnitudeDay(String date)
    {
        // Only rows whose statsdate text equals date exactly are included. If nothing matches, the
        // single row's MAX is null.
        return instance.getWritableDatabase().rawQuery("SELECT MAX(" + DatabaseHelper.KEY_MAGNITUDE + ") FROM " + DatabaseHelper.TABLE_EARTHQUAKE + " WHERE " + DatabaseHelper.KEY_STATS_DATE + " = ?",  new String[]{String.valueOf(date)});
    }

    public static Cursor getMaxMagnitudeWeek(String date)
    {
        // The > comparison is on the stored text. It selects dates after date only when the
        // statsdate format sorts the same way as chronological order.
        return instance.getWritableDatabase().rawQuery("SELECT MAX(" + DatabaseHelper.KEY_MAGNITUDE + ") FROM " + DatabaseHelper.TABLE_EARTHQUAKE + " WHERE " + DatabaseHelper.KEY_STATS_DATE + " > ?",  new String[]{String.valueOf(date)});
    }

    public static Cursor getDayEarthquakes(String date)
    {
        // Groups the given day by statstime and counts the quakes in each slot as number. KEY_ASC
        // carries its own leading space, so plain concatenation is enough.
        return instance.getWritableDatabase().rawQuery("SELECT *, COUNT(" + DatabaseHelper.KEY_STATS_TIME + ") AS " + DatabaseHelper.KEY_NUMBER + " FROM " + DatabaseHelper.TABLE_EARTHQUAKE + " WHERE " + DatabaseHelper.KEY_STATS_DATE + " = ? GROUP BY " + DatabaseHelper.KEY_STATS_TIME + " ORDER BY " + DatabaseHelper.KEY_STATS_TIME + DatabaseHelper.KEY_ASC,  new String[]{String.valueOf(date)});
    }

    public static Cursor getWeekEarthquakes(String date)
    {
        // Groups each statsdate after date and counts its quakes as number, oldest date first.
        return instance.getWritableDatabase().rawQuery("SELECT *, COUNT(" + DatabaseHelper.KEY_STATS_DATE + ") AS " + DatabaseHelper.KEY_NUMBER + " FROM " + DatabaseHelper.TABLE_EARTHQUAKE + " WHERE " + DatabaseHelper.KEY_STATS_DATE + " > ? GROUP BY " + DatabaseHelper.KEY_STATS_DATE + " ORDER BY " + DatabaseHelper.KEY_STATS_DATE + DatabaseHelper.KEY_ASC,  new String[]{String.valueOf(date)});
    }

    public static Cursor getAverageDayMag(String date)
    {
        // Same grouping as getDayEarthquakes, but number holds the average magnitude for each
        // statstime slot.
        return instance.getWritableDatabase().rawQuery("SELECT *, AVG(" + DatabaseHelper.KEY_MAGNITUDE + ") AS " + DatabaseHelper.KEY_NUMBER + " FROM " + DatabaseHelper.TABLE_EARTHQUAKE + " WHERE " + DatabaseHelper.KEY_STATS_DATE + " = ? GROUP BY " + DatabaseHelper.KEY_STATS_TIME + " ORDER BY " + DatabaseHelper.KEY_STATS_TIME + DatabaseHelper.KEY_ASC,  new String[]{String.valueOf(date)});
    }

    public static Cursor getAverageWeekMag(String date)
    {
        // Same grouping as getWeekEarthquakes, but number holds the average magnitude for each
        // date.
        return instance.getWritableDatabase().rawQuery("SELECT *, AVG(" + DatabaseHelper.KEY_MAGNITUDE + ") AS " + DatabaseHelper.KEY_NUMBER + " FROM " + DatabaseHelper.TABLE_EARTHQUAKE + " WHERE " + DatabaseHelper.KEY_STATS_DATE + " > ? GROUP BY " + DatabaseHelper.KEY_STATS_DATE + " ORDER BY " + DatabaseHelper.KEY_STATS_DATE + DatabaseHelper.KEY_ASC,  new String[]{String.valueOf(date)});
    }
}
