package com.talvetor.xhafe.earthquake.activities;

import android.database.Cursor;

import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.database.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startDownloadsStoresAndListsTheLastSevenDays() throws Exception {
        Launch.main();
        assertTrue(MainActivity.mList.size() > 0);
        Cursor stored = DatabaseAdapter.getEarthquakesByFilter("", "time_mills DESC", "100");
        assertEquals(MainActivity.mList.size(), stored.getCount());
    }
}
