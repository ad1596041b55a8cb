/*
 * Creates and versions the local SQLite file that holds the fetched earthquakes and the monitor
 * detections. It also provides the table and column names that DatabaseAdapter builds its SQL
 * from. An upgrade removes both tables and rebuilds them.
 */
package com.talvetor.xhafe.earthquake.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Raising this number makes onUpgrade run on existing installs, and that discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "earthquake_database.db";

    /**
     * The columns have no declared types, so SQLite keeps each value with the type it was stored
     * with. The id column is the key that replace matches on.
     */
    private static final String TABLE_CREATE = "CREATE TABLE earthquake (id, magnitude, ipo, latitude, longitude, place, time, updated, dmin, url, statsdate, statstime, provider, time_mills, PRIMARY KEY (id)); CREATE INDEX index ON earthquake (magnitude COLLATE NOCASE, ipo COLLATE NOCASE, place COLLATE NOCASE, time COLLATE NOCASE, statsdate COLLATE NOCASE, statstime COLLATE NOCASE);";
    private static final String TABLE_CREATE2 = "CREATE TABLE earthquake_monitor (id, time, intensity, PRIMARY KEY (id));";

    public static final String KEY_ID = "id";
    public static final String KEY_MAGNITUDE = "magnitude";
    public static final String KEY_IPOCENTER = "ipo";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_PLACE = "place";
    public static final String KEY_TIME = "time";
    public static final String KEY_UPDATE = "updated";
    public static final String KEY_DMIN = "dmin";
    public static final String KEY_DETAIL = "url";
    static final String KEY_STATS_DATE = "statsdate";
    public static final String KEY_STATS_TIME = "statstime";
    public static final String KEY_PROVIDER = "provider";
    public static final String KEY_TIME_MILLS = "time_mills";
    private static final String KEY_INDEX = "index";
    public static final String KEY_NUMBER = "number";

    /**
     * The leading space lets the value be appended directly after a column name in ORDER BY.
     */
    public static final String KEY_ASC = " ASC";
    public static final String KEY_DESC = " DESC";

    static final String TABLE_EARTHQUAKE = "earthquake";
    static final String TABLE_MONITOR = "earthquake_monitor";
    static final String KEY_INTENSITY = "intensity";

    DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(TABLE_CREATE);
        db.execSQL(TABLE_CREATE2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// Drops both tables whatever oldVersion and newVersion are. Cached quakes and monitor rows
    	// must be fetched or recorded again afterwards.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_EARTHQUAKE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MONITOR);
    	onCreate(db);
    }

}
