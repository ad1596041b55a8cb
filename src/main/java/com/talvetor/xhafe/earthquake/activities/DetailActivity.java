/*
 * Shows one event's fields from the Earthquake passed in the intent. For events that are not INGV
 * and carry a detail URL, it also fetches the nearby cities in the background. onCreate fills the
 * text views and installs an empty city list, then starts GetCitiesTask. The task downloads the
 * detail JSON, follows it to the nearby-cities JSON and parses both with Gson. Its onPostExecute
 * hands the array to showCities, which swaps in a new adapter and reveals the section title. The
 * running task is kept in getCities so that onDestroy can cancel it.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.adapters.CityRecyclerAdapter;
import com.talvetor.xhafe.earthquake.objects.City;
import com.talvetor.xhafe.earthquake.objects.Earthquake;
import com.talvetor.xhafe.earthquake.objects.Near;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.talvetor.xhafe.earthquake.activities.MainActivity.CACHE;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.CONTENT_TYPE;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.JSON_TYPE;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.METHOD_TYPE;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.TIMEOUT;

/**
 * Detail of one event, received as a Parcelable Earthquake. For an event with a detail URL (USGS)
 * it downloads the nearby cities and lists them.
 */
public class DetailActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private TextView citiesTitle;
    /**
     * Stays null when no download was started, which onDestroy checks before cancelling.
     */
    private AsyncTask getCities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);

        // Same keys as the senders: package name joined with the string resource
        Earthquake earthquake = getIntent().getParcelableExtra(getPackageName() + getString(R.string.intent_earthquake));
        // Defaults to false, so an intent without this extra is treated as not INGV.
        boolean isINGV = getIntent().getBooleanExtra(getPackageName() + getString(R.string.intent_ingv), false);

        ((TextView) findViewById(R.id.detail_magnitude)).setText(getString(R.string.detail_magnitude, earthquake.mag_string));
        ((TextView) findViewById(R.id.detail_place)).setText(earthquake.place);
        ((TextView) findViewById(R.id.detail_time)).setText(getString(R.string.detail_time, earthquake.timeString));
        ((TextView) findViewById(R.id.detail_depth)).setText(getString(R.string.detail_depth, earthquake.ipo));
        ((TextView) findViewById(R.id.detail_dmin)).setText(getString(R.string.detail_dmin, earthquake.dmin));
        ((TextView) findViewById(R.id.detail_latitude)).setText(getString(R.string.detail_latitude, String.valueOf(earthquake.lat)));
        ((TextView) findViewById(R.id.detail_longitude)).setText(getString(R.string.detail_longitude, String.valueOf(earthquake.lon)));
        ((TextView) findViewById(R.id.detail_provider)).setText(getString(R.string.detail_provider, earthquake.provider));

        // INGV and EMSC events have no update time
        TextView update = findViewById(R.id.detail_update);
        // View.GONE takes the row out of the layout instead of leaving an empty line.
        if (earthquake.updateTime != null)
            update.setText(getString(R.string.detail_update, earthquake.updateTime));
        else
            update.setVisibility(View.GONE);

        citiesTitle = findViewById(R.id.detail_cities_title);
        mRecyclerView = findViewById(R.id.detail_cities);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A null array gives an empty list until the cities arrive
        mRecyclerView.setAdapter(new CityRecyclerAdapter(null));

        // Both conditions must hold. INGV events, and events whose detailURL is null or empty,
        // never start a download, so showCities is never called and the title stays as the layout
        // set it.
        if (!isINGV && !TextUtils.isEmpty(earthquake.detailURL))
            getCities = new GetCitiesTask(this).execute(earthquake.detailURL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the download thread. A cancelled AsyncTask runs onCancelled
        // instead of onPostExecute, so no result reaches a destroyed activity.
        if (getCities != null)
            getCities.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCities(City[] cities) {
        // Replaces the empty adapter from onCreate with one built on the downloaded array, then
        // shows the title above it.
        mRecyclerView.setAdapter(new CityRecyclerAdapter(cities));
        citiesTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the task's background thread. It opens a connection with the method, content type,
     * connect timeout and cache flag shared from MainActivity. It reads the whole body as UTF-8
     * into one string and appends a newline after each line, so a two-line body "a", "b" comes
     * back as "a\nb\n". An HTTP error status makes getInputStream throw IOException, which
     * propagates to the caller.
     */
    private static String download(String url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestMethod(METHOD_TYPE);
        urlConnection.setRequestProperty(CONTENT_TYPE, JSON_TYPE);
        urlConnection.setConnectTimeout(TIMEOUT);
        urlConnection.setUseCaches(CACHE);
        urlConnection.connect();

        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null)
            stringBuilder.append(line).append("\n");

        reader.close();
        urlConnection.disconnect();
        return stringBuilder.toString();
    }

    private static class GetCitiesTask extends AsyncTask<String, Void, City[]> {
        /**
         * A weak reference, so a task that outlives its activity does not keep it in memory. get()
         * returns null once the activity is collected.
         */
        private WeakReference<DetailActivity> activityReference;

        GetCitiesTask(DetailActivity detailActivity) {
            activityReference = new WeakReference<>(detailActivity);
        }

        @Override
        protected City[] doInBackground(String... strings) {
            // The detail JSON leads to the nearby cities URL. A failed download or a missing key
            // on that path leaves the list empty.
            try {
                // Gson leaves absent JSON fields null. A missing key on the chain below therefore
                // throws NullPointerException, and an empty nearbyCities array throws
                // ArrayIndexOutOfBoundsException. Both are caught below.
                Near near = new Gson().fromJson(download(strings[0]), Near.class);
                String citiesURL = near.properties.products.nearbyCities[0].contents.nearbyJSON.url;
                // The second response is parsed as a JSON array, with one City per element.
                return new Gson().fromJson(download(citiesURL), City[].class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(City[] cities) {
            DetailActivity activity = activityReference.get();
            // A failed fetch (null), a collected activity or a finishing one each leave the screen
            // as it was.
            if (cities != null && activity != null && !activity.isFinishing())
                activity.showCities(cities);
        }
    }
}
