/*
 * Exercises MainActivity end to end in Robolectric against the ProviderServer. The tests cover the
 * start download and storage, failure handling with stored rows, row layout, search highlighting
 * and empty states, and the advanced search panels. They also cover the date-range and
 * result-limit dialogs, sorting, the bug report and pro link, and the launch actions that pick a
 * tab or open the seismograph. Each test starts through Launch.main, which resets MainActivity's
 * static state and waits for the tasks, then acts through menus, dialogs and views and settles
 * again. The helpers at the end find rows, menus, snackbar text and popup views, and compute local
 * midnights for the date checks.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.database.DatabaseAdapter;
import com.talvetor.xhafe.earthquake.fragments.ListFragment;
import com.talvetor.xhafe.earthquake.objects.Earthquake;
import com.talvetor.xhafe.earthquake.stubs.ProviderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns the server to serving after tests that switch it to failing.
     */
    @After
    public void serverUp() {
        ProviderServer.setFailing(false);
    }

    @Test
    public void startDownloadsStoresAndListsTheLastSevenDays() throws Exception {
        MainActivity a = Launch.main().get();
        // All 14 events served for the last seven days reach both the list and the database.
        assertEquals(14, MainActivity.mList.size());
        assertEquals(14, stored());
        assertEquals("Near The East Coast Of Honshu, Japan", text(row(a, 0), R.id.place));
    }

    @Test
    public void failedDownloadKeepsStoredRowsAndRetries() throws Exception {
        MainActivity a = Launch.main().get();
        ProviderServer.setFailing(true);
        // A pull-to-refresh while the server fails.
        refresh(a);
        assertEquals("Connection error", snack(a));
        // The failed download leaves the 14 listed events in place.
        assertEquals(14, MainActivity.mList.size());
        assertEquals("4.8", text(row(a, 0), R.id.mag));
        // The action dismisses this bar, so a bar after the retry comes from a new download.
        a.findViewById(R.id.snackbar_action).performClick();
        Launch.settle();
        assertEquals("Connection error", snack(a));
    }

    @Test
    public void afterAFailedDownloadTheStoredRowsSortAndSearch() throws Exception {
        MainActivity a = Launch.main().get();
        ProviderServer.setFailing(true);
        refresh(a);
        assertEquals("Connection error", snack(a));
        // Sorting works on the stored rows without a new download.
        menu(a).performIdentifierAction(R.id.magnitudeasc, 0);
        // Weakest first, so the smallest served magnitude, 2.6, is on top.
        assertEquals("2.6", text(row(a, 0), R.id.mag));
        menu(a).findItem(R.id.action_search).expandActionView();
        ((SearchView) menu(a).findItem(R.id.action_search).getActionView()).setQuery("chile", false);
        Launch.settle();
        // During a search, row 0 is the results header with the match count.
        assertEquals("Results: 2", ((TextView) row(a, 0)).getText().toString());
    }

    @Test
    public void listRowsShowMagnitudePlaceDepthTimeAndFooter() throws Exception {
        // With elapsed time off, the timestamp column shows the formatted date compared below.
        prefs().edit().putBoolean("elapsedtime_key", false).commit();
        MainActivity a = Launch.main().get();
        View first = row(a, 0);
        assertEquals("4.8", text(first, R.id.mag));
        assertEquals("35.2 km", text(first, R.id.ipocenter));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(MainActivity.mList.get(0).timeMills)),
                text(first, R.id.timestamp));
        // Row 0's magnitude is bold and row 1's is not.
        assertTrue(bold(first));
        assertFalse(bold(row(a, 1)));
        // Position 14 is the footer after the 14 event rows.
        assertTrue(((TextView) row(a, 14)).getText().toString().startsWith("Updated at "));

        // Empties the table, so the count after the refresh shows that the rows were stored again.
        DatabaseAdapter.deleteAllEarthquake();
        refresh(a);
        assertEquals(14, stored());
    }

    @Test
    public void searchHighlightsMatchesWithCountAndNoResultsRow() throws Exception {
        MainActivity a = Launch.main().get();
        menu(a).findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu(a).findItem(R.id.action_search).getActionView();
        search.setQuery("chile", false);
        Launch.settle();
        assertEquals("Results: 2", ((TextView) row(a, 0)).getText().toString());
        Spanned place = (Spanned) ((TextView) row(a, 1).findViewById(R.id.place)).getText();
        assertEquals("Offshore Valparaiso, Chile", place.toString());
        // The bold span covers exactly the matched word, in the place's own capitals, though the
        // query was lowercase.
        StyleSpan bold = place.getSpans(0, place.length(), StyleSpan.class)[0];
        assertEquals("Chile", place.subSequence(place.getSpanStart(bold), place.getSpanEnd(bold)).toString());
        // The second match follows as row 2.
        assertEquals("Santiago Metropolitan, Chile", text(row(a, 2), R.id.place));

        search.setQuery("zzz", false);
        Launch.settle();
        assertEquals("No results", ((TextView) row(a, 0)).getText().toString());
        // Neither the start's statistics nor the searches leave a cursor open.
        assertEquals(0, ShadowCloseGuard.getErrors().stream()
                .filter(e -> String.valueOf(e.getMessage()).contains("AbstractCursor.close")).count());
    }

    @Test
    public void emptyListAfterSearchShowsLoaderOnlineAndEnableInternetOffline() throws Exception {
        // Online, an empty search result shows a row holding a ProgressBar.
        assertTrue(((ViewGroup) emptySearchRow(true)).getChildAt(0) instanceof ProgressBar);
        View offline = emptySearchRow(false);
        assertTrue("loader row shown while offline", offline instanceof TextView);
        // Offline, the same state shows a text row asking for a connection.
        assertEquals("Turn on the internet connection", ((TextView) offline).getText().toString());
    }

    @Test
    public void advancedPanelsSetMinimumMagnitudeAndOrder() throws Exception {
        // Advanced search shows the parameter panel once search expands.
        prefs().edit().putBoolean("advancedsearch_key", true).commit();
        MainActivity a = Launch.main().get();
        menu(a).findItem(R.id.action_search).expandActionView();
        assertTrue(a.findViewById(R.id.paramspanel).isShown());

        a.findViewById(R.id.maglimittext).performClick();
        // Progress 45 sets a minimum of 4.5. The label shows it as 4.5+, and 6 of the 14 events
        // meet it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle();
        assertEquals(6, MainActivity.mList.size());
        assertEquals("4.5+", ((TextView) a.findViewById(R.id.maglimittext)).getText().toString());

        a.findViewById(R.id.orderbytext).performClick();
        ListView popup = null;
        // The order popup lives in its own window, so every root view the window manager holds is
        // searched for the first ListView.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews())
            popup = popup != null ? popup : find(root, ListView.class);
        // Item 3 of the order list is magnitude-asc, labelled Weakest first.
        popup.performItemClick(popup.getChildAt(3), 3, 3);
        assertEquals("magnitude-asc", prefs().getString("orderby_key", null));
        assertEquals("Weakest first", ((TextView) a.findViewById(R.id.orderbytext)).getText().toString());
        // With the 4.5 minimum still applied, the weakest remaining event, 4.5, appears in row 1.
        assertEquals("4.5", text(row(a, 1), R.id.mag));
    }

    @Test
    public void datePicksOutOfRangeAreRefusedAndGoodPicksDownloadTheRange() throws Exception {
        MainActivity a = Launch.main().get();
        // Tomorrow is refused as a first date.
        assertEquals("Choose another date", pick(a, R.id.firstdatetext, 1));
        // Two days back is accepted with no message and triggers a download for that range.
        assertNull(pick(a, R.id.firstdatetext, -2));
        // The range runs from that midnight up to tomorrow's midnight, which covers today.
        assertListedWithin(midnight(-2), midnight(1));
        // Fewer than 14, so the range really filtered the events.
        assertTrue(MainActivity.mList.size() < 14);

        assertEquals("Choose another date", pick(a, R.id.lastdatetext, 1));
        // Three days back is earlier than the first date chosen above.
        assertEquals("The last date can't be before the first date", pick(a, R.id.lastdatetext, -3));
        assertNull(pick(a, R.id.lastdatetext, -2));
        // With both dates two days back, only that one day is listed.
        assertListedWithin(midnight(-2), midnight(-1));
        // Yesterday is now after the last date, so it is refused as a first date.
        assertEquals("The first date can't be after the last date", pick(a, R.id.firstdatetext, -1));
    }

    @Test
    public void resultsLimitIsClampedTo10And200() throws Exception {
        MainActivity a = Launch.main().get();
        // A typed 5 is raised to the minimum of 10, which also caps the list at 10 rows.
        assertEquals(10, typeLimit(a, "5"));
        assertEquals(10, MainActivity.mList.size());
        // A typed 500 is lowered to 200, and all 14 served events fit under it.
        assertEquals(200, typeLimit(a, "500"));
        assertEquals(14, MainActivity.mList.size());
        // INGV's rows start at 1, after its header line.
        prefs().edit().putString("provider_key", "INGV").commit();
        // Ten INGV rows are still listed for a limit of 10.
        assertEquals(10, typeLimit(Launch.main().get(), "10"));
        assertEquals(10, MainActivity.mList.size());
    }

    @Test
    public void sortFromTheMenuIsSavedAndRefusedWhileLoading() throws Exception {
        MainActivity a = Launch.main().get();
        menu(a).performIdentifierAction(R.id.magnitudeasc, 0);
        assertEquals("2.6", text(row(a, 0), R.id.mag));
        assertEquals("magnitude-asc", prefs().getString("orderby_key", null));

        // The refusal bar is shown on the focused view; Robolectric keeps focus in the shadow.
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.list));
        ListFragment list = (ListFragment) a.getSupportFragmentManager().findFragmentByTag("fragment:1");
        // Starts a refresh without settling, so loading is still in progress when the sort is
        // chosen.
        list.onRefresh();
        menu(a).performIdentifierAction(R.id.time, 0);
        Launch.settle();
        assertEquals("Wait until loading ends", snack(a));
        // The refused sort leaves both the saved order and the list order as they were.
        assertEquals("magnitude-asc", prefs().getString("orderby_key", null));
        assertEquals("2.6", MainActivity.mList.get(0).mag_string);
    }

    @Test
    public void bugReportOpensAnEmailChooser() throws Exception {
        MainActivity a = Launch.main().get();
        menu(a).performIdentifierAction(R.id.action_bug, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The MIME type message/rfc822 asks the chooser for email apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(a.getString(R.string.app_name) + " bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void launchActionsOpenTheirTabOrTheSeismograph() throws Exception {
        // ACTION_MAP opens page 2 and ACTION_REPORT opens page 0.
        assertEquals(2, tab(MainActivity.ACTION_MAP));
        assertEquals(0, tab(MainActivity.ACTION_REPORT));
        prefs().edit().putString("defaulttab", "Map").commit();
        // ACTION_LIST opens page 1 even with Map saved as the default tab.
        assertEquals(1, tab(MainActivity.ACTION_LIST));
        // Declares an accelerometer before the monitoring action is delivered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        MainActivity a = Launch.main(new Intent(MainActivity.ACTION_MONITORING)).get();
        assertEquals(MonitoringActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchActionsReachARunningMainActivity() throws Exception {
        ActivityController<MainActivity> controller = Launch.main();
        // newIntent hands the action to the activity that is already running rather than starting
        // another.
        controller.newIntent(new Intent(MainActivity.ACTION_MAP));
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        controller.newIntent(new Intent(MainActivity.ACTION_MONITORING));
        assertEquals(MonitoringActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goProOpensTheProLink() throws Exception {
        MainActivity a = Launch.main().get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Looks for the toolbar child whose text is PRO and clicks it.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof TextView && ((TextView) toolbar.getChildAt(i)).getText().equals("PRO"))
                toolbar.getChildAt(i).performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opens as a view intent whose data is the link_pro string.
        assertEquals(a.getString(R.string.link_pro), link.getDataString());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Menu menu(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Calls the list fragment's refresh handler directly, as a pull-to-refresh would, then waits
     * for the download.
     */
    private static void refresh(MainActivity a) throws Exception {
        ((ListFragment) a.getSupportFragmentManager().findFragmentByTag("fragment:1")).onRefresh();
        Launch.settle();
    }

    private static int stored() {
        // Counts the stored rows with no filter, newest first, up to 100.
        return DatabaseAdapter.getEarthquakesByFilter("", "time_mills DESC", "100").getCount();
    }

    private static View row(MainActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.list);
        // Scrolling and then idling the main looper lays the row out, so its view holder exists.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String snack(MainActivity a) {
        TextView text = a.findViewById(R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    private static boolean bold(View row) {
        TextView mag = row.findViewById(R.id.mag);
        // True when the magnitude text's typeface carries the bold style bit.
        return mag.getTypeface() != null && (mag.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * Depth-first search for the first view of the given type, the root included. Returns null
     * when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Starts the app, optionally drops the network, then delivers a search that matches nothing.
     * Row 0 is whatever the empty list shows once MainActivity has left search mode.
     */
    private static View emptySearchRow(boolean online) throws Exception {
        ActivityController<MainActivity> controller = Launch.main();
        // A null active network makes the connectivity check report no connection.
        if (!online)
            shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz"));
        Launch.settle();
        assertFalse(MainActivity.IS_SEARCH_ACTIVE);
        return row(controller.get(), 0);
    }

    /**
     * Local midnight a number of days from today: 0 is the start of today and 1 the start of
     * tomorrow.
     */
    private static long midnight(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * The list must not be empty, so the range check below cannot pass vacuously. Every event must
     * fall in [from, to).
     */
    private static void assertListedWithin(long from, long to) {
        assertFalse(MainActivity.mList.isEmpty());
        for (Earthquake event : MainActivity.mList)
            assertTrue(event.timeMills >= from && event.timeMills < to);
    }

    /** Picks a date days from today in the field's picker; returns the snackbar shown, if any. */
    private static String pick(MainActivity a, int field, int days) throws Exception {
        // Lets the previous bar time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        a.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Builds the date in local time, the same way midnight does.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle();
        return snack(a);
    }

    /**
     * Enters the typed limit in the dialog and returns the value saved after clamping.
     */
    private static int typeLimit(MainActivity a, String typed) throws Exception {
        menu(a).performIdentifierAction(R.id.action_elements_limit, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.valueText)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle();
        return prefs().getInt("results_limit_key", 0);
    }

    /**
     * Launches with that action and returns the ViewPager page it selects.
     */
    private static int tab(String action) throws Exception {
        return ((ViewPager) Launch.main(new Intent(action)).get().findViewById(R.id.viewpager)).getCurrentItem();
    }
}
