/*
 * Runs the app's main screen. It is a three-page pager of statistics, event list and map
 * fragments, fed by earthquake events from the USGS, EMSC or INGV event services, whichever is
 * chosen in preferences. GetEventsTask sends one query built from the stored date range, minimum
 * magnitude and provider. It writes every returned event into the local database through
 * DatabaseAdapter, fills the static mList up to the results limit, publishes progress so the
 * fragments redraw, and then rebuilds chart series from database aggregates. Searching runs
 * SearchEventsTask, which refills mList from the database filtered by SEARCH_QUERY, while sort
 * choices re-sort mList in memory and persist the order. State is shared through many public
 * static fields, so on a fresh start getConfigurationStatus runs before the first fetch: it
 * creates mList and sets the provider flags and FORMAT_DATE that the tasks read.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.comparators.ComparatorDateAsc;
import com.talvetor.xhafe.earthquake.comparators.ComparatorDateDesc;
import com.talvetor.xhafe.earthquake.comparators.ComparatorMagnitudeAsc;
import com.talvetor.xhafe.earthquake.comparators.ComparatorMagnitudeDesc;
import com.talvetor.xhafe.earthquake.database.DatabaseAdapter;
import com.talvetor.xhafe.earthquake.fragments.ListFragment;
import com.talvetor.xhafe.earthquake.fragments.MapFragment;
import com.talvetor.xhafe.earthquake.fragments.StatsFragment;
import com.talvetor.xhafe.earthquake.objects.Earthquake;
import com.talvetor.xhafe.earthquake.objects.Provider;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Every UI event ends up in this class: pager and tab changes, the search view and its
 * expand/collapse, menu items, date picks, clicks on the parameter panel, and callbacks from the
 * list, map and stats fragments.
 */
public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        TabLayout.OnTabSelectedListener, ListFragment.OnRefreshListener, ListFragment.OnElementLongTapListener,
        DatePickerDialog.OnDateSetListener, MenuItem.OnMenuItemClickListener, SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener, View.OnClickListener, StatsFragment.OnColorChange, ListFragment.OnEventClick,
        MapFragment.OnEventClick {

    /**
     * Input box of the results-limit dialog. It is replaced each time setResultsLimit inflates a
     * new dialog view, so it always points at the most recently opened dialog.
     */
    private EditText limitValueText;
    /**
     * Editable text of limitValueText, kept only so the cursor can be moved to the end after the
     * seek bar rewrites the number.
     */
    private Editable etext;
    /**
     * Holds the three fragments in tab order: 0 stats, 1 list, 2 map. Every refresh helper below
     * casts getItem by these fixed positions.
     */
    private SectionsPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Supplied by the list fragment through onRefreshInteraction. It is null until the first
     * pull-to-refresh, which is why each place that stops the spinner checks it first.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Both menu items are assigned in onCreateOptionsMenu, so they are null while onCreate is
     * still running.
     */
    private MenuItem searchItem;
    private MenuItem moreOpt;
    private TabLayout mTabLayout;
    /**
     * The advanced-search panels (date range, and magnitude/limit/order). They are shown only
     * while search is expanded and the user has not switched to simple search.
     */
    private LinearLayout datesPanel;
    private LinearLayout paramsPanel;
    private TextView firstDateText;
    private TextView magnitudeValueView;
    private TextView magView;
    private TextView limitView;
    private TextView orderbyText;
    private TextView lastDateText;
    /**
     * Stays null until onCreateOptionsMenu runs, so setMapType, setMenuOptions and
     * setOrderOnActionBar skip their menu work before then.
     */
    private Menu mMenu;
    private Toolbar toolbar;
    /**
     * Default shared preferences, read by almost every method and by the background tasks through
     * the activity reference.
     */
    private SharedPreferences prefs;
    /**
     * A single editor created in onCreate and reused. Most writes call apply, while onDateSet uses
     * commit for the saved earliest date.
     */
    private SharedPreferences.Editor editor;
    private SearchView searchView;
    private SeekBar seekBar;
    /**
     * Uses PATTERN, so values show one or two decimals: 4.567 becomes "4.57" and 4 becomes "4.0".
     * Its symbols are switched by setNumberFormat, and it formats magnitudes, depths and dmin
     * values on both the UI and background threads.
     */
    private DecimalFormat mDecimalFormat;
    /**
     * The indefinite connection-error snackbar from setupErrorInfos. setConfirmInfos dismisses it
     * and sets it back to null when a later fetch succeeds.
     */
    private Snackbar snackbar;
    private AppBarLayout mAppBarLayout;
    /**
     * Scratch holders for the app-bar scroll flags. The two setScrollFlags methods reuse them with
     * different views in each slot.
     */
    private AppBarLayout.LayoutParams layoutParams;
    private AppBarLayout.LayoutParams layoutParams2;
    private AppBarLayout.LayoutParams layoutParams3;
    private AppBarLayout.LayoutParams layoutParams4;
    /**
     * Shared formatter whose pattern and time zone are changed by the date labels, the query dates
     * and the update timestamp. Each caller applies the pattern it needs just before formatting,
     * and getFirstDate and getLastDate use it from GetEventsTask's background thread.
     */
    private SimpleDateFormat format;
    /**
     * The last task of each kind is kept here so onDestroy can cancel it.
     */
    private AsyncTask getEvents;
    private AsyncTask searchEvents;
    private AsyncTask loadCharts;

    // Intent actions
    public static final String ACTION_LIST = "com.talvetor.xhafe.earthquake.ACTION_LIST";
    /**
     * Launch actions read by setSelectedSectionByIntent: ACTION_LIST opens tab 1, ACTION_MAP tab
     * 2, ACTION_REPORT tab 0, and ACTION_MONITORING starts MonitoringActivity.
     */
    public static final String ACTION_MAP = "com.talvetor.xhafe.earthquake.ACTION_MAP";
    public static final String ACTION_MONITORING = "com.talvetor.xhafe.earthquake.ACTION_MONITORING";
    public static final String ACTION_REPORT = "com.talvetor.xhafe.earthquake.ACTION_REPORT";

    // RequestCodes
    public static final int SETTINGS_REQUEST_CODE = 122;

    // Default values for text decimal formatting
    public static final String PATTERN = "###,###,##0.0#";
    /**
     * Stored values of the precision preference. setNumberFormat maps them to German, Canadian
     * French or English symbols, and the query-text handlers pick the decimal separator by
     * comparing against DEFAULT_DE.
     */
    public static final String DEFAULT_DE = "1.234,56";
    public static final String DEFAULT_US = "1,234.56";
    public static final String DEFAULT_FR = "1 234,56";

    // Other constants
    public static final String STRING_EMPTY = "";
    /**
     * Timestamp pattern used, in UTC, to parse INGV and EMSC event times.
     */
    public static final String FORMAT_DATE2 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";
    /**
     * Provider labels stored with each event row and each Earthquake object.
     */
    public static final String EMSC_PROVIDER = "European-Mediterranean Seismological Centre (EMSC)";
    public static final String USGS_PROVIDER = "United States Geological Survey (USGS)";
    public static final String INGV_PROVIDER = "Istituto nazionale di geofisica e vulcanologia (INGV)";
    public static final String UTC = "UTC";
    public static final String COMMA_STRING = ",";
    public static final String DOT_STRING = ".";
    /**
     * Unit suffixes appended after formatting: depth gets " km" or " mi", and dmin gets " m" or "
     * ft".
     */
    public static final String M = " m";
    public static final String FT = " ft";
    public static final String KM_VALUE = "km";
    public static final String KM = " km";
    public static final String MI = " mi";
    /**
     * Divisors for imperial units: depth in km / mi gives miles (10 km becomes "6.21 mi"), and
     * dmin in metres / ft gives feet (1113.2 m becomes "3,652.23 ft").
     */
    public static final double ft = 0.3048;
    public static final double mi = 1.60934;
    public static final String NEW_FORMAT_DATE = "yyyy-MM-dd";
    /**
     * Two-digit hour of day. It is stored per event as the hourly bucket key and is also used to
     * set hoursDay from the current time.
     */
    public static final String NEW_FORMAT_TIME = "HH";
    /**
     * instantiateItem tags the pages "fragment:0" to "fragment:2", and restoreFragments finds them
     * again by the same tags after recreation.
     */
    public static final String FRAGMENT = "fragment:";
    /**
     * Pattern for the date labels in the dates panel.
     */
    private static final String FORMAT_DATE_SELECTOR = "d MMM, yyyy";
    public static final String SPACE_VALUE = " ";
    private static final String MORE_SYMBOL_VALUE = "+";

    // Search by date query strings
    public static final String QUERY_USGS = "https://earthquake.usgs.gov/fdsnws/event/1/query?format=geojson&limit=3000";
    /**
     * Base queries for the three services, each capped at 3000 results by the server.
     * GetEventsTask appends the minimum magnitude, the time order and the start and end times.
     * INGV answers as pipe-separated text and the other two as JSON parsed with Gson.
     */
    public static final String QUERY_EMSC = "http://www.seismicportal.eu/fdsnws/event/1/query?format=json&limit=3000";
    public static final String QUERY_INGV = "http://webservices.rm.ingv.it/fdsnws/event/1/query?format=text&limit=3000";
    /**
     * Prefixes of the query fragments returned by getFirstDate and getLastDate, which also serve
     * as their empty-range fallback.
     */
    public static final String QUERY_START_TIME = "&starttime=";
    public static final String QUERY_END_TIME = "&endtime=";

    // Orderby query strings
    public static final String ORDERBY_TIME = "&orderby=time";
    /**
     * orderBySTR holds one of these four values. Switches on it pick comparators, SQL orderings,
     * checked menu items and panel labels, while the network query always sends TIME_DESC_ORDER.
     */
    public static final String TIME_DESC_ORDER = "&orderby=time";
    public static final String TIME_ASC_ORDER = "&orderby=time-asc";
    public static final String MAG_DESC_ORDER = "&orderby=magnitude";
    public static final String MAG_ASC_ORDER = "&orderby=magnitude-asc";

    // minmag query strings
    public static final String QUERY_MIN_MAG = "&minmag=";
    /**
     * INGV gets the short "minmag" parameter, and USGS and EMSC get "minmagnitude".
     */
    public static final String QUERY_MIN_MAGNITUDE = "&minmagnitude=";

    // Request information
    public static final String JSON_TYPE = "application/json";
    /**
     * Request settings used by GetEventsTask's HttpURLConnection.
     */
    public static final String METHOD_TYPE = "GET";
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * Passed to setConnectTimeout, so in milliseconds it limits only how long the connection may
     * take to open.
     */
    public static final int TIMEOUT = 3000;

    // Mail intent
    private static final String MESSAGE_SUBJECT = " bug report";
    private static final String MESSAGE_TYPE = "message/rfc822";
    private static final String EMAIL = "support@earthquake.example";

    // Date format
    public static String FORMAT_DATE;
    /**
     * Has a literal 'Z', so the formatter has to be switched to UTC before using it, as
     * getFirstDate and getLastDate do for non-INGV providers.
     */
    public static final String TIME_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Last formatted texts of the two date labels, reused when a later format call throws.
     */
    private static String firstDateString;
    private static String lastDateString;

    // Dates
    public static Calendar calendarFirstDate;
    /**
     * Search range. setupCalendars resets it to local midnight seven days ago through today's
     * midnight, onDateSet changes either end, and collapsing search resets it again.
     */
    public static Calendar calendarLastDate;
    /**
     * Shared scratch calendars. GetEventsTask overwrites them for each parsed event, and
     * getEntryWeek and getEntryAverageMagWeek reassign date to seven days ago.
     */
    public static Calendar date;
    public static Calendar dateUpdate;

    // Dialog
    private static int dialogValue = 0;
    /**
     * dialogValue holds the pending value of whichever dialog is open: tenths of magnitude in
     * setLowerMagnitude (45 means 4.5) and a result count in setResultsLimit.
     */
    private static String dialogValueS;

    /**
     * Cursor index used to put the caret at the end of the limit text. Both onPageSelected's
     * parameter and a local in setMenuOptions hide this field.
     */
    private static int position = 0;

    // Menu
    private static boolean isSimpleSearch = false;

    // Keys
    private static final String SAVED_INSTANCE = "isSavedInstance";

    // Boolean values
    public static final boolean CACHE = false;

    // Icons
    private static final int[] imageResId = new int[]{
            R.drawable.ic_timeline_white_24dp,
            R.drawable.ic_editor_format_list_bulleted_white,
            R.drawable.ic_maps_map_white
    };

    /**
     * Dark icons for unselected tabs, indexed like the tab positions. imageResId holds the white
     * ones for the selected tab and the page titles.
     */
    private static final int[] imageResIdU = new int[]{
            R.drawable.ic_timeline_black_24dp,
            R.drawable.ic_editor_format_list_bulleted_black,
            R.drawable.ic_maps_map_black,
    };

    // Public values
    public static ArrayList<Earthquake> mList;
    /**
     * Current search text after decimal-separator normalisation. SearchEventsTask and
     * getDataFromDB pass it to the database filter.
     */
    public static String SEARCH_QUERY = "";
    /**
     * Set by setConfirmInfos to the update message plus the time. Changing magnitude or limit, or
     * collapsing search after a date change, clears it.
     */
    public static String TIMESTAMP = "";
    /**
     * primaryColor is the stats-tab colour, updated by onColorChanged. lastColor is where the next
     * colour animation starts and is updated on every animation frame.
     */
    private static int primaryColor = -12409355;
    private static int lastColor = -12409355;
    /**
     * Magnitude threshold and on/off switch for highlighting, read from preferences in
     * getConfigurationStatus.
     */
    public static double HIGHTLIGHT_VALUE = 4.5;
    public static boolean HIGHTLIGHT_ENABLED = true;
    /**
     * Set from the provider preference in getConfigurationStatus. If none matches, all stay false
     * and GetEventsTask falls through to the EMSC branch.
     */
    public static boolean INGVPROVIDER = false;
    public static boolean USGSPROVIDER = false;
    public static boolean EMSCPROVIDER = false;
    public static boolean ELAPSEDTIME = true;
    /**
     * True while the search action view is expanded. It changes which menu items setMenuOptions
     * shows and how SearchEventsTask refreshes the map.
     */
    public static boolean IS_SEARCH_ACTIVE = false;
    /**
     * True only when the distance-units preference equals "km". Any other value switches depth to
     * miles and dmin to feet.
     */
    public static boolean IS_UNIT_KM = true;
    public static boolean EVIDENCE_MATCH = true;
    /**
     * SearchEventsTask sets this to false only when mList ended up empty and no active network
     * exists.
     */
    public static boolean IS_NETWORK_AVAILABLE = true;
    /**
     * True from the start of a fetch or search until its first result batch. While it is true,
     * sort choices and opening the search view are refused with a snackbar.
     */
    public static boolean IS_LOADING = true;
    /**
     * Starts as time-descending. getOrder reloads it from preferences, and the sort menus change
     * it.
     */
    public static String orderBySTR = TIME_DESC_ORDER;
    /**
     * Event totals summed by the chart builders: countMonitoring over 24 hourly buckets, countDay
     * over today's hours, countWeek over the weekly rows.
     */
    public static int countMonitoring = 0;
    public static int countDay = 0;
    public static int countWeek = 0;
    /**
     * Current hour of day (0 to 23) set by GetEventsTask and set to 1 when that fails.
     * getEntryAverageMagDay limits its min/max scan to this many hourly buckets.
     */
    public static int hoursDay = 24;
    /**
     * Formatted min and max of the hourly and daily average magnitudes. Their "0" defaults stay
     * until the chart builders run.
     */
    public static String avgMaxDay = "0";
    public static String avgMinDay = "0";
    public static String avgMaxWeek = "0";
    public static String avgMinWeek = "0";
    /**
     * Largest magnitude today and over the last week, formatted. They keep their previous value
     * when the database returns no maximum.
     */
    public static String maxMagDay = "0";
    public static String maxMagWeek = "0";
    /**
     * Chart series rebuilt from scratch by the getEntry* methods: 24 points for the hourly series
     * and 7 for the weekly ones.
     */
    public static List<Entry> entriesDay;
    public static List<Entry> entriesWeek;
    public static List<Entry> entriesMonitoring;
    public static List<Entry> entriesAvgDay;
    public static List<Entry> entriesAvgWeek;

    // Private values
    private static boolean isSaveEarliestDate = false;
    /**
     * Tells onDateSet which label opened the picker: true for the first date, false for the last.
     */
    private static boolean isFirstDateSelected = false;
    /**
     * Set by every date pick. Collapsing search then refetches the default week and clears it, and
     * while it is set GetEventsTask skips rebuilding the chart series.
     */
    private static boolean isDateChanged = false;
    /**
     * Stops setSelectedSectionByIntent from applying the same launch action again on later onStart
     * calls.
     */
    private static boolean isSectionSelected = false;
    /**
     * Map style flag, persisted under maptype_key and passed to MapFragment.setMapType.
     */
    private static boolean isMapHybrid = false;
    /**
     * Set when the map tab is selected during search. On collapse it makes SearchEventsTask run
     * once more so the map is redrawn.
     */
    private static boolean isMapRefreshed = false;

    // Other
    private boolean isSavedInstance = false;

    /**
     * Writes a marker so onCreate's restore path reads isSavedInstance as true. That flag makes
     * the pager adapter's finishUpdate return without committing.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(SAVED_INSTANCE, true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called for a new launch on the existing activity instead of a new instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so setSelectedSectionByIntent reads the new action rather
        // than the original launch intent.
        setIntent(intent);
        // Cleared so the new intent's action is applied even if an earlier one already chose a
        // tab.
        isSectionSelected = false;
        setSelectedSectionByIntent();

        // A search intent only fills the search view without submitting; the listener's
        // onQueryTextChange then runs the search. Before the menu exists, searchView is null and
        // the query is dropped.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            if (searchView != null) {
                SEARCH_QUERY = intent.getStringExtra(SearchManager.QUERY);
                searchView.setQuery(SEARCH_QUERY, false);
            }
    }

    /**
     * Sets up the toolbar, database, preferences and pager, then goes down one of two paths. A
     * fresh start builds new fragments, picks the default tab, loads settings and fetches; a
     * recreation re-finds fragments by tag and reuses the static state.
     */
    @SuppressLint({"CommitPrefEdits", "SimpleDateFormat"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity keeps its current tab instead of re-applying the launch action.
        isSectionSelected = savedInstanceState != null;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The database singleton has to exist before any task calls DatabaseAdapter.
        DatabaseAdapter.initializeInstance(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();

        format = new SimpleDateFormat(NEW_FORMAT_DATE);
        mDecimalFormat = new DecimalFormat(PATTERN);

        // Starts empty; setupFragments or restoreFragments below add the three pages before the
        // pager lays them out.
        mPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.viewpager);

        if (mViewPager != null) {
            // With three pages, a limit of 3 keeps every page instantiated, so swiping never
            // reaches destroyItem.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.addOnPageChangeListener(this);
            mViewPager.setAdapter(mPagerAdapter);
        }

        mTabLayout = findViewById(R.id.tabs);

        if (mTabLayout != null) {
            // Builds one tab per page from getPageTitle's icon spans.
            mTabLayout.setupWithViewPager(mViewPager);
            mTabLayout.addOnTabSelectedListener(this);
        }

        mAppBarLayout = findViewById(R.id.app_bar);
        datesPanel = findViewById(R.id.datespanel);
        paramsPanel = findViewById(R.id.paramspanel);

        // These views sit in the params panel and open the magnitude dialog, the limit dialog and
        // the order popup through onClick.
        magView = paramsPanel.findViewById(R.id.maglimittext);
        limitView = paramsPanel.findViewById(R.id.limittext);
        orderbyText = paramsPanel.findViewById(R.id.orderbytext);

        magView.setOnClickListener(this);
        limitView.setOnClickListener(this);
        orderbyText.setOnClickListener(this);

        // Restore path: no getConfigurationStatus, so provider flags, mList and FORMAT_DATE keep
        // their static values from before. A fetch that was still loading is started again;
        // otherwise only the charts are rebuilt in the background.
        if (savedInstanceState != null) {
            getElementsFromBundle(savedInstanceState);
            restoreFragments();
            setMapType();
            getOrder();
            setAdvancedSearchText();

            if (IS_LOADING) {
                getEvents = new GetEventsTask(MainActivity.this).execute();
            } else {
                loadCharts = new LoadChartsTask(MainActivity.this).execute();
            }

        } else {
            // Fresh path: new fragments, the default tab, then settings before the first fetch.
            setupFragments();

            if (mViewPager != null) {
                // Maps the default-tab preference to a page: the list value gives 1, the map value
                // gives 2, and any other value gives 0 (stats).
                int defaultTab = prefs.getString(getString(R.string.defaulttab), getString(R.string.list_value)).equals(
                        getString(R.string.list_value)) ? 1 : ((prefs.getString(getString(R.string.defaulttab), getString(R.string.list_value)).equals(
                        getString(R.string.map_value))) ? 2 : 0
                );
                mViewPager.setCurrentItem(defaultTab);
            }

            // Has to come before the fetch. It creates mList, resets the counters and calendars,
            // and sets FORMAT_DATE and the provider flags that GetEventsTask reads.
            getConfigurationStatus();
            setMapType();
            getOrder();
            setAdvancedSearchText();
            getEvents = new GetEventsTask(MainActivity.this).execute();
        }
    }

    /**
     * Runs after onCreate, so the menu-dependent work that found mMenu null earlier (map icon,
     * visible items) is redone here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenu = menu;
        searchItem = menu.findItem(R.id.action_search);
        moreOpt = menu.findItem(R.id.action_more_opt);
        moreOpt.setOnMenuItemClickListener(this);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search view is the action view of the search item, wired to the searchable
        // configuration of this activity.
        searchView = (SearchView) searchItem.getActionView();

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
        }

        searchItem.setOnActionExpandListener(MainActivity.this);

        // After recreation an active search is reopened. expandActionView goes through
        // onMenuItemActionExpand, which returns false while a fetch is loading.
        if (IS_SEARCH_ACTIVE) {
            searchItem.expandActionView();
            searchView.setQuery(SEARCH_QUERY, false);
        }

        searchView.setOnQueryTextListener(MainActivity.this);

        // Icon for a saved map type; setMapType keeps it in step later.
        if (prefs.getBoolean(getString(R.string.maptype_key), false)) {
            menu.findItem(R.id.action_map).setIcon(R.drawable.ic_google_maps_white_24dp);
        }

        // Shows the one contextual item that fits the current tab.
        setMenuOptions();
        return true;
    }

    /**
     * Applies the launch action (tab or monitoring screen) once per fresh activity or new intent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setSelectedSectionByIntent();
    }

    /**
     * Re-syncs tab icons, title and bar colour with the page shown on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mViewPager != null) {
            setTabsIcons(mViewPager.getCurrentItem());
        }
    }

    /**
     * Stops the map fragment's animation while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resetCircleAnimation();
    }

    /**
     * Cancels the stored tasks with interruption. The tasks hold the activity only weakly, and the
     * listeners are removed from the pager and tabs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (getEvents != null) {
            getEvents.cancel(true);
        }

        if (searchEvents != null) {
            searchEvents.cancel(true);
        }

        if (loadCharts != null) {
            loadCharts.cancel(true);
        }

        if (mTabLayout != null)
            mTabLayout.removeOnTabSelectedListener(this);

        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(this);
    }

    /**
     * Handles the overflow and action items. Sort choices re-sort mList in memory and persist the
     * order, while limit and magnitude open their dialogs.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Checks the current order first, so the sort submenu shows the active choice.
        setOrderOnActionBar();

        switch (id) {
            case R.id.action_elements_limit:
            case R.id.action_elements_limit_monitor:
                setResultsLimit();
                break;
            case R.id.action_low_magnitude:
            case R.id.action_low_magnitude_monitor:
                setLowerMagnitude();
                break;
            // Flips the map style, updates the icon and fragment, and saves it for the next start.
            case R.id.action_map:
                isMapHybrid = !isMapHybrid;
                setMapType();
                editor.putBoolean(getString(R.string.maptype_key), isMapHybrid);
                editor.apply();
                break;
            case R.id.action_seismograph:
                // The seismograph screen is opened only on devices with an accelerometer;
                // otherwise a toast explains why not.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
                    startActivity(new Intent(MainActivity.this, MonitoringActivity.class));
                else
                    Toast.makeText(this, R.string.toast_acc_error, Toast.LENGTH_LONG).show();
                break;
            case R.id.action_bug:
                // Opens a mail chooser with the support address and the app name plus " bug
                // report" as subject.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + MESSAGE_SUBJECT);
                intent.setType(MESSAGE_TYPE);
                startActivity(Intent.createChooser(intent, getString(R.string.choose_name)));
                break;
            case R.id.action_settings:
                // onActivityResult reloads everything when settings return RESULT_OK.
                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
                break;
            case R.id.action_info:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                break;
            // Each sort item is refused while IS_LOADING, because the tasks are still clearing and
            // filling mList. Otherwise it saves the order key, sets orderBySTR so later database
            // reads and reorderListByChoice match, re-sorts and redraws the list, and updates the
            // panel label.
            case R.id.timeasc:
                if (!IS_LOADING) {
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.time_asc_v));
                    editor.apply();
                    orderBySTR = TIME_ASC_ORDER;
                    Collections.sort(mList, new ComparatorDateAsc());
                    refreshList();
                    orderbyText.setText(R.string.timeasc);
                } else {
                    // The snackbar needs a focused view as anchor; with none in focus, nothing is
                    // shown.
                    View view = getCurrentFocus();
                    if (view != null) {
                        Snackbar.make(view, R.string.snack_search_alert, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.magnitudeasc:
                if (!IS_LOADING) {
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.magnitude_asc_v));
                    editor.apply();
                    orderBySTR = MAG_ASC_ORDER;
                    Collections.sort(mList, new ComparatorMagnitudeAsc());
                    refreshList();
                    orderbyText.setText(R.string.magasc);
                } else {
                    View view = getCurrentFocus();
                    if (view != null) {
                        Snackbar.make(view, R.string.snack_search_alert, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.magnitude:
                if (!IS_LOADING) {
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.magnitude_v));
                    editor.apply();
                    orderBySTR = MAG_DESC_ORDER;
                    Collections.sort(mList, new ComparatorMagnitudeDesc());
                    refreshList();
                    orderbyText.setText(R.string.magdesc);
                } else {
                    View view = getCurrentFocus();
                    if (view != null) {
                        Snackbar.make(view, R.string.snack_search_alert, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.time:
                if (!IS_LOADING) {
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.time_v));
                    editor.apply();
                    orderBySTR = TIME_DESC_ORDER;
                    Collections.sort(mList, new ComparatorDateDesc());
                    refreshList();
                    orderbyText.setText(R.string.timedesc);
                } else {
                    View view = getCurrentFocus();
                    if (view != null) {
                        Snackbar.make(view, R.string.snack_search_alert, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When precision is the German style "1.234,56", dots become commas; for any other setting
     * commas become dots. Under the default "1,234.56", "4,5" becomes "4.5". The database search
     * then runs with that text.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        SEARCH_QUERY = s;

        // The French setting also falls into the dot branch.
        if (!(prefs.getString(getString(R.string.precision_key), DEFAULT_US).equals(DEFAULT_DE)))
            SEARCH_QUERY = SEARCH_QUERY.replace(COMMA_STRING, DOT_STRING);
        else
            SEARCH_QUERY = SEARCH_QUERY.replace(DOT_STRING, COMMA_STRING);

        searchEvents = new SearchEventsTask(MainActivity.this).execute();
        return true;
    }

    /**
     * Runs a new database search on every keystroke with the same separator normalisation.
     * searchEvents keeps only the latest task.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        SEARCH_QUERY = s;

        if (!(prefs.getString(getString(R.string.precision_key), DEFAULT_US).equals(DEFAULT_DE)))
            SEARCH_QUERY = SEARCH_QUERY.replace(COMMA_STRING, DOT_STRING);
        else
            SEARCH_QUERY = SEARCH_QUERY.replace(DOT_STRING, COMMA_STRING);

        searchEvents = new SearchEventsTask(MainActivity.this).execute();
        return true;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * The parameter hides the static position field.
     */
    @Override
    public void onPageSelected(int position) {
        setTabsIcons(position);
        setMenuOptions();

        // During search the map is redrawn when its tab is opened, and isMapRefreshed makes
        // collapse run the search again.
        if (IS_SEARCH_ACTIVE && position == 2) {
            isMapRefreshed = true;
            refreshMap();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Tapping the current tab scrolls the stats or list page to its top; the map tab does nothing.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (mViewPager != null && mViewPager.getCurrentItem() == 0)
            scrollTopStats();
        else if (mViewPager != null && mViewPager.getCurrentItem() == 1)
            scrollTopList();
    }

    /**
     * Pull-to-refresh from the list fragment: the layout is kept so the spinner can be stopped
     * later.
     */
    @Override
    public void onRefreshInteraction(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;

        // Collapsing runs onMenuItemActionCollapse first, which resets the date range and may
        // start its own fetch.
        if (searchItem != null && IS_SEARCH_ACTIVE) {
            searchItem.collapseActionView();
        }

        getEvents = new GetEventsTask(MainActivity.this).execute();
        // Cleared after execute returns. execute runs onPreExecute right away but doInBackground
        // later.
        SEARCH_QUERY = "";
    }

    /**
     * id is an index into mList. The pager moves to the map, and the camera is centred only if the
     * map fragment is already visible.
     */
    @Override
    public void onElementLongTapInteraction(int id) {
        if (mViewPager != null && mList != null) {
            mViewPager.setCurrentItem(2);
            setCameraMap(mList.get(id).lat, mList.get(id).lon, id);
        }
    }

    /**
     * Opening search switches to the tab named by prefs_type_search (map if set, else list), hides
     * the tabs and the three contextual items, and shows the panel toggle.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // While a fetch is loading, the false return keeps the search view collapsed.
        if (!IS_LOADING) {
            IS_SEARCH_ACTIVE = true;

            if (prefs != null && mViewPager != null) {
                if (prefs.getBoolean(getString(R.string.prefs_type_search), false))
                    mViewPager.setCurrentItem(2);
                else
                    mViewPager.setCurrentItem(1);
            }

            hideTabsPanel();

            // Panels open on their own only when advanced search is enabled and the user has not
            // hidden them with the toggle.
            if (!isSimpleSearch) {
                if (prefs.getBoolean(getString(R.string.advancedsearch_key), false) && datesPanel != null && paramsPanel != null) {
                    showDatesPanel();
                    showParamsPanel();
                    moreOpt.setIcon(R.drawable.ic_keyboard_arrow_up);
                    setScrollFlagsExpanded();
                }
            }

            refreshList();
            moreOpt.setVisible(true);
            mMenu.findItem(R.id.action_monitor).setVisible(false);
            mMenu.findItem(R.id.action_list).setVisible(false);
            mMenu.findItem(R.id.action_map).setVisible(false);
            return true;
        } else {
            View view = getCurrentFocus();

            if (view != null) {
                Snackbar.make(view, R.string.snack_search_alert, Snackbar.LENGTH_LONG).show();
            }
        }
        // Reached only in the loading case.
        return false;
    }

    /**
     * Leaving search restores the default week, shows the tabs, hides the panels and puts back the
     * tab's menu item. It returns true so the collapse goes ahead.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        IS_SEARCH_ACTIVE = false;
        setupCalendars();

        // A custom range was used, so the default range is fetched again with the query and
        // timestamp cleared.
        if (isDateChanged) {
            isDateChanged = false;
            SEARCH_QUERY = "";
            TIMESTAMP = "";
            getEvents = new GetEventsTask(MainActivity.this).execute();
        }

        // The map showed search results, so the search runs once more to redraw it.
        if (isMapRefreshed) {
            isMapRefreshed = false;
            searchEvents = new SearchEventsTask(MainActivity.this).execute();
        }

        if (datesPanel != null && paramsPanel != null) {
            hideDatesPanel();
            hideParamsPanel();
            moreOpt.setIcon(R.drawable.ic_keyboard_arrow_down);
        }

        showTabsPanel();
        setScrollFlagsCollapsed();

        // An empty list is left as it is.
        if (mList != null && mList.size() > 0) {
            refreshList();
        }

        moreOpt.setVisible(false);
        setMenuOptions();
        return true;
    }

    /**
     * Shows or hides both panels together. isSimpleSearch records the choice so the next search
     * expansion respects it.
     */
    @Override
    public boolean onMenuItemClick(@NonNull MenuItem item) {

        if (datesPanel != null && paramsPanel != null) {
            if (!datesPanel.isShown() && !paramsPanel.isShown()) {
                isSimpleSearch = false;
                showDatesPanel();
                showParamsPanel();
                item.setIcon(R.drawable.ic_keyboard_arrow_up);
                setScrollFlagsExpanded();
            } else {
                isSimpleSearch = true;
                hideDatesPanel();
                hideParamsPanel();
                item.setIcon(R.drawable.ic_keyboard_arrow_down);
                setScrollFlagsCollapsed();
            }
        }

        return true;
    }

    /**
     * Opens the link from the link_pro resource in a viewer.
     */
    public void goPro(View v) {
        Intent ioLink = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_pro)));
        startActivity(ioLink);
    }

    /**
     * Checks a picked day and applies it to the range. The pick is set to local midnight and
     * compared with today's midnight (sampleLastDate), so future days are refused. A new first
     * date also has to be on or before the last date, and a new last date on or after the first.
     * With the range from day 1 to day 8, picking day 10 as the first date shows alert_err_last
     * and changes nothing; picking day 5 moves the start and refetches.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Set before validation, so collapsing search refetches the default week even after a
        // refused pick.
        isDateChanged = true;
        // Only year, month and day are copied into the range calendars; their time of day stays at
        // midnight from setupCalendars.
        Calendar lastDate = Calendar.getInstance();
        Calendar sampleLastDate = Calendar.getInstance();
        lastDate.set(Calendar.YEAR, year);
        lastDate.set(Calendar.MONTH, monthOfYear);
        lastDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        lastDate.set(Calendar.HOUR_OF_DAY, 0);
        lastDate.set(Calendar.MINUTE, 0);
        lastDate.set(Calendar.SECOND, 0);
        lastDate.set(Calendar.MILLISECOND, 0);

        sampleLastDate.set(Calendar.HOUR_OF_DAY, 0);
        sampleLastDate.set(Calendar.MINUTE, 0);
        sampleLastDate.set(Calendar.SECOND, 0);
        sampleLastDate.set(Calendar.MILLISECOND, 0);

        // isFirstDateSelected was set by the label that opened the picker.
        if (isFirstDateSelected) {

            if (calendarFirstDate != null && calendarLastDate != null) {

                // compareTo works on milliseconds, so a pick of today equals sampleLastDate and is
                // accepted.
                if (lastDate.compareTo(sampleLastDate) <= 0) {

                    if (lastDate.compareTo(calendarLastDate) <= 0) {
                        calendarFirstDate.set(Calendar.YEAR, year);
                        calendarFirstDate.set(Calendar.MONTH, monthOfYear);
                        calendarFirstDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The saved first date is written with commit, so getFirstDate can read it
                        // straight away in the fetch started below.
                        if (isSaveEarliestDate) {
                            editor.putInt(getString(R.string.lastdateyear), year);
                            editor.putInt(getString(R.string.lastdatemonth), monthOfYear);
                            editor.putInt(getString(R.string.lastdateday), dayOfMonth);
                            editor.commit();
                        }

                        if (firstDateText != null && format != null && calendarFirstDate != null) {
                            format.applyPattern(FORMAT_DATE_SELECTOR);
                            calendarFirstDate.setTimeZone(TimeZone.getDefault());
                            format.setTimeZone(TimeZone.getDefault());

                            try {
                                firstDateString = format.format(calendarFirstDate.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            firstDateText.setText(firstDateString);
                        }

                        // Fetches the new range. getFirstDate and getLastDate read the updated
                        // calendars.
                        getEvents = new GetEventsTask(MainActivity.this).execute();
                    } else {
                        if (mViewPager != null) {
                            Snackbar.make(mViewPager, R.string.alert_err_last, Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (mViewPager != null) {
                        Snackbar.make(mViewPager, R.string.alert_last_date, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else {

            // Last-date branch: no saving to preferences, and the lower bound is the current first
            // date.
            if (calendarFirstDate != null && calendarLastDate != null) {

                if (lastDate.compareTo(sampleLastDate) <= 0) {

                    if (lastDate.compareTo(calendarFirstDate) >= 0) {
                        calendarLastDate.set(Calendar.YEAR, year);
                        calendarLastDate.set(Calendar.MONTH, monthOfYear);
                        calendarLastDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        if (lastDateText != null && format != null && calendarLastDate != null) {
                            format.applyPattern(FORMAT_DATE_SELECTOR);
                            calendarLastDate.setTimeZone(TimeZone.getDefault());
                            format.setTimeZone(TimeZone.getDefault());

                            try {
                                lastDateString = format.format(calendarLastDate.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            lastDateText.setText(lastDateString);
                        }

                        getEvents = new GetEventsTask(MainActivity.this).execute();
                    } else {
                        if (mViewPager != null) {
                            Snackbar.make(mViewPager, R.string.alert_err_last2, Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (mViewPager != null) {
                        Snackbar.make(mViewPager, R.string.alert_last_date, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Clicks on the three entries in the params panel.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.maglimittext:
                setLowerMagnitude();
                break;
            case R.id.limittext:
                setResultsLimit();
                break;
            case R.id.orderbytext:
                setupPopupMenuOrderBy(v);
                break;
        }
    }

    /**
     * The list fragment's event-click callback has no action here.
     */
    @Override
    public void onClicked() {

    }

    /**
     * The stats fragment reports its colour. The app bar follows it only when charts_color_clone
     * is on and the colour is new; colorDark is not used.
     */
    @Override
    public void onColorChanged(int color, int colorDark) {
        if (prefs != null && prefs.getBoolean(getString(R.string.charts_color_clone), true)
                && primaryColor != color) {
            primaryColor = color;
            setColors(color);
        }
    }

    /**
     * After settings return OK, configuration, map type, order and panel texts are reloaded and a
     * new fetch starts. getConfigurationStatus replaces mList and resets the date range.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
            getConfigurationStatus();
            setMapType();
            getOrder();
            setAdvancedSearchText();
            getEvents = new GetEventsTask(MainActivity.this).execute();
        }
    }

    /**
     * Animates the app bar, toolbar and status bar from lastColor to colorTo over 500 ms. It runs
     * only when section colours are on and night mode is not active.
     */
    private void setColors(int colorTo) {
        if (prefs.getBoolean(getString(R.string.sections_colors), true)) {
            // UI_MODE_NIGHT_MASK isolates the night bits of uiMode.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), lastColor, colorTo);
                colorAnimation.setDuration(500);
                // lastColor follows every frame, so an animation cut short by the next call starts
                // from the shade currently shown.
                colorAnimation.addUpdateListener(animator -> {
                    int animatedColor = (int) animator.getAnimatedValue();
                    mAppBarLayout.setBackgroundColor(animatedColor);
                    toolbar.setBackgroundColor(animatedColor);
                    lastColor = animatedColor;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        getWindow().setStatusBarColor(animatedColor);
                });
                colorAnimation.start();
            }
        }
    }

    /**
     * Copies the saved-state marker into isSavedInstance for the pager adapter.
     */
    private void getElementsFromBundle(Bundle savedInstanceState) {
        isSavedInstance = savedInstanceState.getBoolean(SAVED_INSTANCE);
    }

    /**
     * Loads all display settings from preferences and resets the data state. It is called on a
     * fresh start and after settings change, never on the restore path.
     */
    private void getConfigurationStatus() {
        if (prefs != null) {
            primaryColor = ContextCompat.getColor(MainActivity.this, R.color.bluePrimary);
            // A new list replaces the old one, so objects holding the previous mList keep the old
            // list.
            mList = new ArrayList<>();
            countMonitoring = 0;
            countDay = 0;
            countWeek = 0;
            hoursDay = 24;

            setupCalendars();
            setupDateSearch();

            ELAPSEDTIME = prefs.getBoolean(
                    getString(R.string.elapsedtime_key), true
            );

            HIGHTLIGHT_ENABLED = prefs.getBoolean(
                    getString(R.string.magevidence_key), true
            );

            // Double.valueOf throws NumberFormatException when the stored threshold is not a
            // number.
            HIGHTLIGHT_VALUE = Double.valueOf(
                    prefs.getString(getString(R.string.magthreshold_key), getString(R.string._30))
            );

            // Default "km" gives metric units; any other stored value gives imperial.
            IS_UNIT_KM = (prefs.getString(getString(R.string.units_distance), KM_VALUE).equals(KM_VALUE));

            EVIDENCE_MATCH = prefs.getBoolean(
                    getString(R.string.evidence_match_key),
                    true
            );

            isMapHybrid = prefs.getBoolean(
                    getString(R.string.maptype_key),
                    false
            );

            isSaveEarliestDate = prefs.getBoolean(
                    getString(R.string.savelastdate_key),
                    false
            );

            if (toolbar != null) {
                if (!prefs.getBoolean(getString(R.string.showtablname_key), true))
                    toolbar.setTitle(R.string.app_name);
            }

            // Display pattern for event times: the date pattern, a space, then the time pattern;
            // "dd/MM/yyyy" and "HH:mm" would give "dd/MM/yyyy HH:mm". getDataFromDB parses stored
            // times back with it, so changing it changes which stored strings parse.
            FORMAT_DATE = prefs.getString(
                    getString(R.string.date_format_key),
                    getString(R.string.pref_date_format)
            ) + SPACE_VALUE + prefs.getString(
                    getString(R.string.time_format_key),
                    getString(R.string.pref_time_format)
            );

            setNumberFormat();

            // Each flag compares the provider preference with one service value, so at most one is
            // true.
            INGVPROVIDER = prefs.getString(getString(R.string.provider_key), getString(R.string.default_provider)).equals(
                    getString(R.string.ingv));
            USGSPROVIDER = prefs.getString(getString(R.string.provider_key), getString(R.string.default_provider)).equals(
                    getString(R.string.usgs));
            EMSCPROVIDER = prefs.getString(getString(R.string.provider_key), getString(R.string.default_provider)).equals(
                    getString(R.string.emsc));
        }
    }

    /**
     * Fills the params panel. Magnitude is stored in tenths, so the default 25 shows as "2.5+"
     * with English symbols or "2,5+" with German ones; the limit defaults to 100.
     */
    private void setAdvancedSearchText() {
        if (limitView != null && magView != null && prefs != null) {
            // Dividing by 10.0 keeps the decimal; an int division would drop it.
            String magText = mDecimalFormat.format(prefs.getInt(
                    getString(R.string.magnitude_key),
                    25) / 10.0) + MORE_SYMBOL_VALUE;
            magView.setText(magText);
            String limitText = String.valueOf(prefs.getInt(
                    getString(R.string.results_limit_key),
                    100));
            limitView.setText(limitText);
            setAdvancedOrderText();
        }
    }

    /**
     * Gives the selected tab the white icon and the others dark ones, and sets the toolbar title
     * and bar colour for that page. Stats uses primaryColor, list colorPrimary and map
     * greenPrimary.
     */
    private void setTabsIcons(int position) {
        if (mTabLayout != null) {
            TabLayout.Tab first = mTabLayout.getTabAt(0);
            TabLayout.Tab second = mTabLayout.getTabAt(1);
            TabLayout.Tab third = mTabLayout.getTabAt(2);

            if (position == 0 && toolbar != null && first != null && second != null && third != null) {
                first.setIcon(imageResId[0]);
                first.setText(STRING_EMPTY);
                second.setIcon(imageResIdU[1]);
                second.setText(STRING_EMPTY);
                third.setIcon(imageResIdU[2]);
                third.setText(STRING_EMPTY);
                // primaryColor may have been changed by the stats fragment through onColorChanged.
                setColors(primaryColor);

                if (prefs.getBoolean(getString(R.string.showtablname_key), true))
                    toolbar.setTitle(R.string.report);

                // Leaving the map for stats or list stops its animation.
                resetCircleAnimation();
            }

            if (position == 1 && toolbar != null && first != null && second != null && third != null) {
                first.setText(STRING_EMPTY);
                first.setIcon(imageResIdU[0]);
                second.setText(STRING_EMPTY);
                second.setIcon(imageResId[1]);
                third.setText(STRING_EMPTY);
                third.setIcon(imageResIdU[2]);
                setColors(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));

                if (prefs.getBoolean(getString(R.string.showtablname_key), true))
                    toolbar.setTitle(R.string.list);

                resetCircleAnimation();
            }

            if (position == 2 && toolbar != null && first != null && second != null && third != null) {
                first.setText(STRING_EMPTY);
                first.setIcon(imageResIdU[0]);
                second.setText(STRING_EMPTY);
                second.setIcon(imageResIdU[1]);
                third.setText(STRING_EMPTY);
                third.setIcon(imageResId[2]);
                setColors(ContextCompat.getColor(MainActivity.this, R.color.greenPrimary));

                if (prefs.getBoolean(getString(R.string.showtablname_key), true))
                    toolbar.setTitle(R.string.map);
            }
        }
    }

    /**
     * Shows the contextual action for the current tab: monitor on stats, list on the list tab, map
     * style on the map. During search it does nothing, because expanding search hides all three.
     */
    private void setMenuOptions() {
        if (mMenu != null && !IS_SEARCH_ACTIVE) {
            if (mTabLayout != null) {
                // Reads the pager, not the tab layout, although the check above tests mTabLayout.
                int position = mViewPager.getCurrentItem();

                if (position == 0) {
                    mMenu.findItem(R.id.action_monitor).setVisible(true);
                    mMenu.findItem(R.id.action_list).setVisible(false);
                    mMenu.findItem(R.id.action_map).setVisible(false);
                } else if (position == 1) {
                    mMenu.findItem(R.id.action_monitor).setVisible(false);
                    mMenu.findItem(R.id.action_list).setVisible(true);
                    mMenu.findItem(R.id.action_map).setVisible(false);
                } else if (position == 2) {
                    mMenu.findItem(R.id.action_monitor).setVisible(false);
                    mMenu.findItem(R.id.action_list).setVisible(false);
                    mMenu.findItem(R.id.action_map).setVisible(true);
                }
            }
        }
    }

    /**
     * Rebuilds the five chart series from the database in the background, then calls setupCharts
     * on the UI thread. It is used on the restore path when no fetch is pending.
     */
    private static class LoadChartsTask extends AsyncTask<String, String, String> {
        private WeakReference<MainActivity> activityReference;

        LoadChartsTask(MainActivity mainActivity) {
            activityReference = new WeakReference<>(mainActivity);
        }

        @Override
        protected String doInBackground(String... strings) {

            // A weak reference lets a destroyed activity be collected; if it is gone, nothing is
            // computed.
            if (activityReference.get() != null) {
                activityReference.get().getEntryMonitoring();
                activityReference.get().getEntryDay();
                activityReference.get().getEntryWeek();
                activityReference.get().getEntryAverageMagDay();
                activityReference.get().getEntryAverageMagWeek();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (activityReference.get() != null) {
                activityReference.get().setupCharts();
            }
        }
    }

    /**
     * Search pipeline. onPreExecute clears the list on the UI thread, doInBackground refills mList
     * from the database filtered by SEARCH_QUERY, and onPostExecute redraws list and map.
     */
    private static class SearchEventsTask extends AsyncTask<String, String, String> {
        private WeakReference<MainActivity> activityReference;

        SearchEventsTask(MainActivity mainActivity) {
            activityReference = new WeakReference<>(mainActivity);
        }

        /**
         * IS_LOADING stays true until onPostExecute, which blocks sort changes while the list is
         * refilled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (activityReference.get() != null) {
                IS_LOADING = true;
                activityReference.get().reportRemovedItemsList();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            // getDataFromDB leaves mList untouched when the filter matches no rows.
            if (activityReference.get() != null) {
                activityReference.get().getDataFromDB();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (activityReference.get() != null) {
                IS_LOADING = false;
                // False only when mList is non-null, empty and no network is active. A null list
                // or any result keeps it true.
                IS_NETWORK_AVAILABLE = mList == null || mList.size() != 0 || activityReference.get().isNetworkAvailable();
                activityReference.get().refreshList();

                // Outside search the map is redrawn. In search it is redrawn only when there are
                // results and the map tab is selected, and then the camera moves to the first
                // result.
                if (!IS_SEARCH_ACTIVE) {
                    activityReference.get().refreshMap();
                } else if (mList != null && mList.size() > 0 && activityReference.get().mTabLayout != null &&
                        activityReference.get().mTabLayout.getSelectedTabPosition() == 2) {
                    activityReference.get().refreshMap();
                    activityReference.get().setCameraMap(mList.get(0).lat, mList.get(0).lon, 0);
                }
            }
        }
    }

    /**
     * Network fetch pipeline. It builds the provider query, downloads it, replaces all stored
     * events, adds up to the results limit to mList, and publishes progress so the UI redraws
     * while the rest is still being stored. It then rebuilds chart data and sorts mList by the
     * chosen order. Any failure falls back to reading the stored rows.
     */
    private static class GetEventsTask extends AsyncTask<String, String, String> {
        private WeakReference<MainActivity> activityReference;

        GetEventsTask(MainActivity mainActivity) {
            activityReference = new WeakReference<>(mainActivity);
        }

        /**
         * Runs on the UI thread when execute is called: marks loading, assumes the network is up,
         * and clears the shown list.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            IS_LOADING = true;
            IS_NETWORK_AVAILABLE = true;
            activityReference.get().reportRemovedItemsList();
        }

        @Override
        protected String doInBackground(String... strings) {

            if (activityReference.get() != null) {
                // Each is a ready query fragment such as "&starttime=" plus the formatted date, or
                // an empty string when no range exists.
                String startTime = activityReference.get().getFirstDate();
                String endTime = activityReference.get().getLastDate();
                String JSONStringResponse = null;
                String queryURL;
                // Set to 1 before the request, so a failure before the time lookup below leaves
                // hoursDay at 1.
                hoursDay = 1;

                // The stored minimum magnitude is in tenths: 25 becomes 2.5. For USGS the query is
                // the base URL plus "&minmagnitude=2.5&orderby=time" and the start and end
                // fragments.
                if (INGVPROVIDER) {
                    double minMagnitude = activityReference.get().prefs.getInt(
                            activityReference.get().getString(R.string.magnitude_key),
                            25) / 10.0;
                    String minMag = QUERY_MIN_MAG + minMagnitude;
                    queryURL = QUERY_INGV + minMag + TIME_DESC_ORDER + startTime + endTime;
                } else if (USGSPROVIDER) {
                    double minMagnitude = activityReference.get().prefs.getInt(
                            activityReference.get().getString(R.string.magnitude_key),
                            25) / 10.0;
                    String minMag = QUERY_MIN_MAGNITUDE + minMagnitude;
                    queryURL = QUERY_USGS + minMag + TIME_DESC_ORDER + startTime + endTime;
                } else {
                    double minMagnitude = activityReference.get().prefs.getInt(
                            activityReference.get().getString(R.string.magnitude_key),
                            25) / 10.0;
                    String minMag = QUERY_MIN_MAGNITUDE + minMagnitude;
                    queryURL = QUERY_EMSC + minMag + TIME_DESC_ORDER + startTime + endTime;
                }

                HttpURLConnection urlConnection = null;
                try {
                    // Any exception from here to the end of the parsing goes to the outer catch,
                    // except per-event errors inside the USGS and EMSC loops.
                    URL requestURL = new URL(queryURL);
                    urlConnection = (HttpURLConnection) requestURL.openConnection();
                    urlConnection.setRequestMethod(METHOD_TYPE);
                    urlConnection.setRequestProperty(CONTENT_TYPE, JSON_TYPE);
                    // Only the connect phase is limited; reading the body has no timeout set here.
                    urlConnection.setConnectTimeout(TIMEOUT);
                    urlConnection.setUseCaches(CACHE);
                    urlConnection.connect();

                    // The whole body is buffered into one string before parsing, with a newline
                    // after each line.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    stringBuilder.append(reader.readLine()).append("\n");

                    while ((line = reader.readLine()) != null)
                        stringBuilder.append(line).append("\n");

                    reader.close();
                    urlConnection.disconnect();
                    // The stored events are deleted only after the download finished, so a failed
                    // request keeps the old rows for the getDataFromDB fallback.
                    JSONStringResponse = stringBuilder.toString();
                    // Every event parsed below is inserted again from this empty table.
                    DatabaseAdapter.deleteAllEarthquake();
                    // New calendars at the current time. date is then reused as the per-event time
                    // holder.
                    date = Calendar.getInstance();
                    dateUpdate = Calendar.getInstance();
                    SimpleDateFormat mFormat = new SimpleDateFormat();

                    try {
                        mFormat.applyPattern(NEW_FORMAT_TIME);
                        // The current hour from "HH": at 14:30 hoursDay becomes 14, so the day
                        // min/max scan covers buckets 0 to 13.
                        hoursDay = Integer.valueOf(mFormat.format(date.getTime()));
                    } catch (Exception e) {
                        hoursDay = 1;
                        e.printStackTrace();
                    }

                    // Results limit, default 100. Only mList is capped; every event is still
                    // stored.
                    int limit = activityReference.get().prefs.getInt(activityReference.get().getString(R.string.results_limit_key), 100);

                    if (INGVPROVIDER) {
                        // INGV text: the first line is a header, so parsing starts at index 1.
                        // Fields are split on '|' and read by position: 0 id, 1 time, 2 latitude,
                        // 3 longitude, 4 depth, 10 magnitude, 12 place.
                        String[] rlines = JSONStringResponse.split("\\n");
                        for (int i = 1; i < rlines.length; i++) {
                            String[] feature = rlines[i].split("\\|");
                            // The time is parsed in UTC and then formatted in the device zone. If
                            // parsing fails, date keeps the previous event's time, or the fetch
                            // time for the first row.
                            mFormat.setTimeZone(TimeZone.getTimeZone(UTC));

                            try {
                                mFormat.applyPattern(FORMAT_DATE2);
                                date.setTime(mFormat.parse(feature[1]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mFormat.setTimeZone(TimeZone.getDefault());
                            // A missing or non-numeric field throws here and ends the whole INGV
                            // loop through the outer catch.
                            double latitude = Double.valueOf(feature[2]);
                            double longitude = Double.valueOf(feature[3]);
                            double magnitude = Double.valueOf(feature[10]);
                            // Passing through Double normalises the depth text before it is
                            // formatted again below.
                            String ipo = String.valueOf(Double.valueOf(feature[4]));
                            String place = feature[12];
                            // The same instant is formatted three ways: the display time with
                            // FORMAT_DATE, the day key "yyyy-MM-dd", and the hour key "HH" used by
                            // the hourly charts.
                            mFormat.applyPattern(FORMAT_DATE);
                            String time = mFormat.format(date.getTime());
                            mFormat.applyPattern(NEW_FORMAT_DATE);
                            String day = mFormat.format(date.getTime());
                            mFormat.applyPattern(NEW_FORMAT_TIME);
                            String hourValue = mFormat.format(date.getTime());
                            String mag_string = activityReference.get().mDecimalFormat.format(magnitude);
                            String dmin;

                            // Imperial: a depth of 10 km becomes "6.21 mi" and a dmin of 1113.2 m
                            // becomes "3,652.23 ft". Metric keeps "10.0 km" and "1,113.2 m".
                            if (!IS_UNIT_KM) {
                                ipo = activityReference.get().mDecimalFormat.format(Double.valueOf(ipo) / mi) + MI;
                                dmin = activityReference.get().mDecimalFormat.format(getDmin(latitude, longitude) / ft) + FT;
                            } else {
                                ipo = activityReference.get().mDecimalFormat.format(Double.valueOf(ipo)) + KM;
                                dmin = activityReference.get().mDecimalFormat.format(getDmin(latitude, longitude)) + M;
                            }

                            if (activityReference.get().prefs.getBoolean(
                                    activityReference.get().getString(R.string.capital_key), false))
                                place = place.toUpperCase();

                            // INGV gives no update time or detail URL, so both are stored as null.
                            DatabaseAdapter.createEarthquake(
                                    feature[0],
                                    magnitude,
                                    ipo,
                                    latitude,
                                    longitude,
                                    place,
                                    time,
                                    null,
                                    dmin,
                                    null,
                                    day,
                                    hourValue,
                                    INGV_PROVIDER,
                                    date.getTimeInMillis()
                            );

                            // Every row is stored, but only rows with an index up to the limit
                            // reach mList. Because rows start at 1, a limit of 100 lists rows 1 to
                            // 100.
                            if (i <= limit) {
                                mList.add(new Earthquake(
                                        feature[0],
                                        magnitude,
                                        mag_string,
                                        place,
                                        time,
                                        latitude,
                                        longitude,
                                        ipo,
                                        dmin,
                                        INGV_PROVIDER,
                                        FORMAT_DATE,
                                        date.getTimeInMillis()
                                ));
                            }

                            // Progress is published once when the row at the limit has been
                            // handled, so the list appears while later rows are still stored, and
                            // again on the last row. With 300 rows and limit 100 that happens at
                            // rows 100 and 300; with 50 rows, only at row 50.
                            if (i == limit || i == rlines.length - 1)
                                publishProgress(JSONStringResponse);
                        }
                    } else if (USGSPROVIDER) {
                        // The JSON is mapped onto Provider. With no features array nothing is
                        // stored or listed, and no progress is published.
                        Provider usgsQuery = new Gson().fromJson(JSONStringResponse, Provider.class);

                        if (usgsQuery.features != null) {
                            for (int i = 0; i < usgsQuery.features.length; i++) {
                                // A malformed event is not stored, but the loop goes on
                                try {
                                    usgsQuery.features[i].properties.provider = USGS_PROVIDER;
                                    usgsQuery.features[i].properties.dateFormat = FORMAT_DATE;
                                    // The time fields hold epoch milliseconds as text. They are
                                    // parsed to longs and then replaced by formatted strings
                                    // below.
                                    usgsQuery.features[i].properties.timeMills = Long.parseLong(usgsQuery.features[i].properties.timeString);
                                    usgsQuery.features[i].properties.updateMills = Long.parseLong(usgsQuery.features[i].properties.updateTime);

                                    if (activityReference.get().prefs.getBoolean(activityReference.get().getString(R.string.capital_key), false))
                                        usgsQuery.features[i].properties.place = usgsQuery.features[i].properties.place.toUpperCase();

                                    // Formats time, update time, day key and hour key in the
                                    // device zone. The display strings are written twice with
                                    // identical settings.
                                    mFormat.setTimeZone(TimeZone.getDefault());
                                    date.setTimeInMillis(usgsQuery.features[i].properties.timeMills);
                                    dateUpdate.setTimeInMillis(usgsQuery.features[i].properties.updateMills);
                                    mFormat.applyPattern(FORMAT_DATE);
                                    usgsQuery.features[i].properties.timeString = mFormat.format(date.getTime());
                                    usgsQuery.features[i].properties.updateTime = mFormat.format(dateUpdate.getTime());
                                    mFormat.applyPattern(NEW_FORMAT_DATE);
                                    String day = mFormat.format(date.getTime());
                                    mFormat.applyPattern(NEW_FORMAT_TIME);
                                    String hourValue = mFormat.format(date.getTime());
                                    mFormat.applyPattern(FORMAT_DATE);
                                    mFormat.setTimeZone(TimeZone.getDefault());
                                    usgsQuery.features[i].properties.timeString = mFormat.format(date.getTime());
                                    usgsQuery.features[i].properties.updateTime = mFormat.format(dateUpdate.getTime());
                                    usgsQuery.features[i].properties.mag_string = activityReference.get().mDecimalFormat.format(usgsQuery.features[i].properties.mag);
                                    // GeoJSON positions are ordered longitude, latitude, depth, so
                                    // index 1 is latitude and 0 is longitude.
                                    usgsQuery.features[i].properties.lat = usgsQuery.features[i].geometry.coordinates[1];
                                    usgsQuery.features[i].properties.lon = usgsQuery.features[i].geometry.coordinates[0];

                                    // Same unit conversion as INGV, with the depth taken from
                                    // coordinates[2].
                                    if (!IS_UNIT_KM) {
                                        usgsQuery.features[i].properties.ipo = activityReference.get().mDecimalFormat.format(usgsQuery.features[i].geometry.coordinates[2] / mi) + MI;
                                        double result = getDmin(usgsQuery.features[i].properties.lat, usgsQuery.features[i].properties.lon) / ft;
                                        usgsQuery.features[i].properties.dmin = activityReference.get().mDecimalFormat.format(result) + FT;
                                    } else {
                                        usgsQuery.features[i].properties.ipo = activityReference.get().mDecimalFormat.format(usgsQuery.features[i].geometry.coordinates[2]) + KM;
                                        String dmin = activityReference.get().mDecimalFormat.format(
                                                getDmin(
                                                        usgsQuery.features[i].properties.lat,
                                                        usgsQuery.features[i].properties.lon)
                                        ) + M;
                                        usgsQuery.features[i].properties.dmin = dmin;
                                    }

                                    DatabaseAdapter.createEarthquake(
                                            usgsQuery.features[i].properties.id,
                                            usgsQuery.features[i].properties.mag,
                                            usgsQuery.features[i].properties.ipo,
                                            usgsQuery.features[i].geometry.coordinates[1],
                                            usgsQuery.features[i].geometry.coordinates[0],
                                            usgsQuery.features[i].properties.place,
                                            usgsQuery.features[i].properties.timeString,
                                            usgsQuery.features[i].properties.updateTime,
                                            usgsQuery.features[i].properties.dmin,
                                            usgsQuery.features[i].properties.detailURL,
                                            day,
                                            hourValue,
                                            USGS_PROVIDER,
                                            date.getTimeInMillis()
                                    );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Outside the try, so index 0 up to limit - 1 is added even when
                                // that event's processing threw. With limit 100 that means
                                // features 0 to 99.
                                if (i < limit)
                                    mList.add(usgsQuery.features[i].properties);

                                // With 300 features and limit 100, progress is published at index
                                // 100 and at index 299.
                                if (i == limit || i == usgsQuery.features.length - 1)
                                    publishProgress(JSONStringResponse);
                            }
                        }
                    } else {
                        // EMSC uses the same Provider structure, but its times are ISO strings
                        // instead of milliseconds.
                        Provider emscQuery = new Gson().fromJson(JSONStringResponse, Provider.class);

                        if (emscQuery.features != null) {
                            for (int i = 0; i < emscQuery.features.length; i++) {
                                // A malformed event is skipped, the rest of the list still loads
                                try {
                                    emscQuery.features[i].properties.provider = EMSC_PROVIDER;
                                    emscQuery.features[i].properties.dateFormat = FORMAT_DATE;
                                    // Without the capital-letters preference, places are
                                    // lower-cased and then word-capitalised: "CENTRAL ITALY"
                                    // becomes "Central Italy".
                                    if (!activityReference.get().prefs.getBoolean(activityReference.get().getString(R.string.capital_key), false)) {
                                        emscQuery.features[i].properties.place = emscQuery.features[i].properties.place.toLowerCase();
                                        emscQuery.features[i].properties.place = WordUtils.capitalize(emscQuery.features[i].properties.place);
                                    }

                                    // Event and update times are parsed in UTC with FORMAT_DATE2;
                                    // the milliseconds are taken from the parsed calendars.
                                    mFormat.setTimeZone(TimeZone.getTimeZone(UTC));
                                    mFormat.applyPattern(FORMAT_DATE2);
                                    date.setTime(mFormat.parse(emscQuery.features[i].properties.timeString));
                                    dateUpdate.setTime(mFormat.parse(emscQuery.features[i].properties.updateTime));
                                    emscQuery.features[i].properties.timeMills = date.getTimeInMillis();
                                    emscQuery.features[i].properties.updateMills = dateUpdate.getTimeInMillis();
                                    mFormat.setTimeZone(TimeZone.getDefault());
                                    mFormat.applyPattern(FORMAT_DATE);
                                    emscQuery.features[i].properties.timeString = mFormat.format(date.getTime());
                                    emscQuery.features[i].properties.updateTime = mFormat.format(dateUpdate.getTime());
                                    mFormat.applyPattern(NEW_FORMAT_DATE);
                                    String day = mFormat.format(date.getTime());
                                    mFormat.applyPattern(NEW_FORMAT_TIME);
                                    String hourValue = mFormat.format(date.getTime());
                                    emscQuery.features[i].properties.mag_string = activityReference.get().mDecimalFormat.format(emscQuery.features[i].properties.mag);
                                    emscQuery.features[i].properties.lat = emscQuery.features[i].geometry.coordinates[1];
                                    emscQuery.features[i].properties.lon = emscQuery.features[i].geometry.coordinates[0];

                                    if (!IS_UNIT_KM) {
                                        // Math.abs turns a negative depth value into a positive
                                        // one before conversion.
                                        emscQuery.features[i].properties.ipo = activityReference.get().mDecimalFormat.format(Math.abs(emscQuery.features[i].geometry.coordinates[2] / mi)) + MI;
                                        double result = getDmin(emscQuery.features[i].properties.lat, emscQuery.features[i].properties.lon) / ft;
                                        emscQuery.features[i].properties.dmin = activityReference.get().mDecimalFormat.format(result) + FT;
                                    } else {
                                        emscQuery.features[i].properties.ipo = activityReference.get().mDecimalFormat.format(Math.abs(emscQuery.features[i].geometry.coordinates[2])) + KM;
                                        String dmin = activityReference.get().mDecimalFormat.format(
                                                getDmin(
                                                        emscQuery.features[i].properties.lat,
                                                        emscQuery.features[i].properties.lon)
                                        ) + M;
                                        emscQuery.features[i].properties.dmin = dmin;
                                    }

                                    DatabaseAdapter.createEarthquake(
                                            emscQuery.features[i].properties.id,
                                            emscQuery.features[i].properties.mag,
                                            emscQuery.features[i].properties.ipo,
                                            emscQuery.features[i].geometry.coordinates[1],
                                            emscQuery.features[i].geometry.coordinates[0],
                                            emscQuery.features[i].properties.place,
                                            emscQuery.features[i].properties.timeString,
                                            emscQuery.features[i].properties.updateTime,
                                            emscQuery.features[i].properties.dmin,
                                            emscQuery.features[i].properties.detailURL,
                                            day,
                                            hourValue,
                                            EMSC_PROVIDER,
                                            date.getTimeInMillis()
                                    );

                                    // Inside the try here, so an event that throws is neither
                                    // stored nor listed, and it cannot trigger the progress
                                    // publish.
                                    if (i < limit)
                                        mList.add(emscQuery.features[i].properties);

                                    if (i == limit || i == emscQuery.features.length - 1)
                                        publishProgress(JSONStringResponse);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Network or parse failure: the connection is closed and mList is refilled
                    // from the rows still stored, filtered by SEARCH_QUERY.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                    activityReference.get().getDataFromDB();
                    e.printStackTrace();
                }

                // After a custom date range the chart series keep their previous values.
                if (!isDateChanged) {
                    activityReference.get().getEntryMonitoring();
                    activityReference.get().getEntryDay();
                    activityReference.get().getEntryWeek();
                    activityReference.get().getEntryAverageMagDay();
                    activityReference.get().getEntryAverageMagWeek();
                }

                // The query always returns time-descending, so mList is re-sorted here to the
                // user's order before onPostExecute.
                activityReference.get().reorderListByChoice();
                return JSONStringResponse;
            }

            return null;
        }

        /**
         * Runs on the UI thread for each publish. The first call ends IS_LOADING and the spinner,
         * so the user can sort and search while later events are still being stored.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            if (activityReference.get() != null) {
                IS_LOADING = false;

                if (activityReference.get().mSwipeRefreshLayout != null) {
                    activityReference.get().mSwipeRefreshLayout.setRefreshing(false);
                }

                // Nothing more is drawn for an empty list; onPostExecute then shows the error
                // snackbar.
                if ((mList != null && mList.size() == 0) || values[0] == null)
                    return;

                activityReference.get().setConfirmInfos();
                activityReference.get().updateFragments();

                // An active search with text is run again against the new rows.
                if (IS_SEARCH_ACTIVE && SEARCH_QUERY != null && !SEARCH_QUERY.equals(STRING_EMPTY)) {
                    activityReference.get().searchEvents = new SearchEventsTask(activityReference.get()).execute();
                }
            }
        }

        /**
         * Ends loading. An empty list or a null response shows the retry snackbar and redraws the
         * fragments, and the charts are refreshed in every case.
         */
        @Override
        protected void onPostExecute(String s) {
            if (activityReference.get() != null) {
                IS_LOADING = false;

                // s is null when the download failed before the body was read, for example an
                // unreachable host; the retry action starts a new GetEventsTask.
                if ((mList != null && mList.size() == 0) || s == null) {
                    activityReference.get().setupErrorInfos();
                    activityReference.get().updateFragments();
                }

                activityReference.get().setupCharts();
            }
        }

        /**
         * Estimates a precision distance from how many decimals the coordinates carry. It takes
         * the larger decimal count d of latitude and longitude and returns 111.320 / 10^d * 1000.
         * Latitude 42.35 and longitude 13.4 give d = 2 and 1113.2; d = 4 gives about 11.13.
         */
        private double getDmin(double latitude, double longitude) {
            double maxDecimalPlaces = 0;

            try {
                // Math.abs removes the sign, so the minus of a negative coordinate does not change
                // the digit count.
                String latitudeString = Double.toString(Math.abs(latitude));
                int integerPlaces = latitudeString.indexOf('.');
                int decimalPlaces = latitudeString.length() - integerPlaces - 1;
                maxDecimalPlaces = decimalPlaces;
                String longitudeString = Double.toString(Math.abs(longitude));
                int integerPlaces2 = longitudeString.indexOf('.');
                int decimalPlaces2 = longitudeString.length() - integerPlaces2 - 1;
                if (decimalPlaces2 > decimalPlaces)
                    maxDecimalPlaces = decimalPlaces2;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The result depends only on the digits of the coordinates, not on where they are.
            return (111.320 / Math.pow(10, maxDecimalPlaces) * 1000);
        }
    }

    /**
     * Resets the search range to local midnight seven days ago through today's midnight, and
     * rewrites both labels when they are bound.
     */
    private void setupCalendars() {
        calendarFirstDate = Calendar.getInstance();
        calendarFirstDate.set(Calendar.HOUR_OF_DAY, 0);
        calendarFirstDate.set(Calendar.MINUTE, 0);
        calendarFirstDate.set(Calendar.SECOND, 0);
        calendarFirstDate.set(Calendar.MILLISECOND, 0);
        // Subtracting after zeroing the time keeps the start at midnight.
        calendarFirstDate.add(Calendar.DAY_OF_MONTH, -7);

        calendarLastDate = Calendar.getInstance();
        calendarLastDate.set(Calendar.HOUR_OF_DAY, 0);
        calendarLastDate.set(Calendar.MINUTE, 0);
        calendarLastDate.set(Calendar.SECOND, 0);
        calendarLastDate.set(Calendar.MILLISECOND, 0);

        // On a fresh start this runs before setupDateSearch binds the labels, so only later calls
        // update the text.
        if (firstDateText != null && format != null && calendarFirstDate != null) {
            format.applyPattern(FORMAT_DATE_SELECTOR);

            calendarFirstDate.setTimeZone(TimeZone.getDefault());
            format.setTimeZone(TimeZone.getDefault());

            try {
                firstDateString = format.format(calendarFirstDate.getTime());
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            firstDateText.setText(firstDateString);
        }

        if (lastDateText != null && format != null && calendarLastDate != null) {
            format.applyPattern(FORMAT_DATE_SELECTOR);

            calendarLastDate.setTimeZone(TimeZone.getDefault());
            format.setTimeZone(TimeZone.getDefault());

            try {
                lastDateString = format.format(calendarLastDate.getTime());
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            lastDateText.setText(lastDateString);
        }
    }

    /**
     * The order fixes the tab positions: stats 0, list 1, map 2. All the casting helpers below
     * depend on it.
     */
    private void setupFragments() {
        if (mPagerAdapter != null) {
            mPagerAdapter.addFragment(new StatsFragment());
            mPagerAdapter.addFragment(new ListFragment());
            mPagerAdapter.addFragment(new MapFragment());
        }
    }

    /**
     * Finds the recreated fragments by the tags instantiateItem gave them. A missing tag adds
     * null, which the helpers' getItem != null checks then skip.
     */
    private void restoreFragments() {
        if (mPagerAdapter != null) {
            mPagerAdapter.addFragment(getSupportFragmentManager().findFragmentByTag(FRAGMENT + 0));
            mPagerAdapter.addFragment(getSupportFragmentManager().findFragmentByTag(FRAGMENT + 1));
            mPagerAdapter.addFragment(getSupportFragmentManager().findFragmentByTag(FRAGMENT + 2));
        }
    }

    /**
     * Fills mList from stored rows, in the SQL order from getOrderForDBQuery and capped at the
     * results limit. A missing or empty cursor leaves mList as it was; the cursor is then closed.
     */
    private void getDataFromDB() {
        // The limit and the SQL order from getOrderForDBQuery are applied by the database query
        // itself.
        int limit = prefs.getInt(getString(R.string.results_limit_key), 100);
        String resultsLimit = String.valueOf(limit);
        Cursor mCursor = DatabaseAdapter.getEarthquakesByFilter(MainActivity.SEARCH_QUERY, getOrderForDBQuery(), resultsLimit);
        Double magnitude;
        String magString;

        if (mList != null && mCursor != null && mCursor.getCount() != 0) {
            // FORMAT_DATE has to be set already; SimpleDateFormat throws NullPointerException for
            // a null pattern.
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(MainActivity.FORMAT_DATE);
            Date dateMills = new Date();
            mList.clear();

            while (mCursor.moveToNext()) {

                // Each row's time is parsed back from its display string. A failed parse keeps the
                // previous row's time, or the current time for the first row.
                try {
                    dateMills = mSimpleDateFormat.parse(mCursor.getString(mCursor.getColumnIndex("time")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                magnitude = mCursor.getDouble(mCursor.getColumnIndex("magnitude"));
                magString = mDecimalFormat.format(magnitude);

                if (dateMills != null) {
                    mList.add(new Earthquake(
                            mCursor.getString(mCursor.getColumnIndex("id")),
                            mCursor.getDouble(mCursor.getColumnIndex("magnitude")),
                            magString,
                            mCursor.getString(mCursor.getColumnIndex("place")),
                            mCursor.getString(mCursor.getColumnIndex("time")),
                            mCursor.getString(mCursor.getColumnIndex("updated")),
                            mCursor.getDouble(mCursor.getColumnIndex("latitude")),
                            mCursor.getDouble(mCursor.getColumnIndex("longitude")),
                            mCursor.getString(mCursor.getColumnIndex("ipo")),
                            mCursor.getString(mCursor.getColumnIndex("dmin")),
                            mCursor.getString(mCursor.getColumnIndex("url")),
                            mCursor.getString(mCursor.getColumnIndex("provider")),
                            FORMAT_DATE,
                            dateMills.getTime()
                    ));
                }
            }
        }
        // The cursor is closed whether or not rows were read.
        if (mCursor != null)
            mCursor.close();
    }

    /**
     * Failure feedback: stops the spinner and shows an indefinite snackbar whose retry action
     * starts a new fetch.
     */
    private void setupErrorInfos() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        if (mViewPager != null) {
            snackbar = Snackbar.make(mViewPager, R.string.conn_error, Snackbar.LENGTH_INDEFINITE);
            // The retry lambda stores the new task in getEvents so onDestroy can cancel it.
            snackbar.setAction(R.string.retry, view -> getEvents = new GetEventsTask(MainActivity.this).execute());
            snackbar.show();
        }
    }

    /**
     * Success feedback: dismisses any error snackbar and records the update time in TIMESTAMP
     * using the time-format preference.
     */
    private void setConfirmInfos() {

        if (mViewPager != null) {

            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            Calendar now = Calendar.getInstance();
            // The pattern and zone are set here because other methods leave format with other
            // patterns.
            format.setTimeZone(TimeZone.getDefault());
            format.applyPattern(
                    prefs.getString(
                            getString(R.string.time_format_key),
                            getString(R.string.pref_time_format)
                    ));

            try {
                TIMESTAMP = getString(R.string.correct_update) + format.format(now.getTime()) + DOT_STRING;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The formatter is left in UTC for the next user.
            format.setTimeZone(TimeZone.getTimeZone(UTC));
        }
    }

    /**
     * The stats fragment is redrawn only while visible.
     */
    private void setupCharts() {
        if (mPagerAdapter != null && mPagerAdapter.getItem(0) != null && mPagerAdapter.getItem(0).isVisible()) {
            // Just after midnight the current hour is 0, which would give an empty min/max scan,
            // so it is raised to 1.
            if (hoursDay == 0) hoursDay = 1;
            ((StatsFragment) mPagerAdapter.getItem(0)).refreshUI();
        }
    }

    /**
     * Binds the two date labels and their click handlers. Each click records which end is being
     * edited in isFirstDateSelected and opens a date picker that reports to onDateSet.
     */
    private void setupDateSearch() {

        if (datesPanel != null) {

            firstDateText = datesPanel.findViewById(R.id.firstdatetext);

            if (firstDateText != null && format != null && calendarFirstDate != null) {
                format.applyPattern(FORMAT_DATE_SELECTOR);

                try {
                    firstDateString = format.format(calendarFirstDate.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                firstDateText.setText(firstDateString);
            }

            if (firstDateText != null) {

                firstDateText.setOnClickListener(arg0 -> {

                    if (calendarFirstDate != null) {
                        isFirstDateSelected = true;
                        int year = calendarFirstDate.get(Calendar.YEAR);
                        int monthOfYear = calendarFirstDate.get(Calendar.MONTH);
                        int dayOfMonth = calendarFirstDate.get(Calendar.DAY_OF_MONTH);

                        // With the save option on, the picker opens at the saved first date
                        // instead of the current calendar value.
                        if (isSaveEarliestDate) {
                            year = prefs.getInt(getString(R.string.lastdateyear), year);
                            monthOfYear = prefs.getInt(getString(R.string.lastdatemonth), monthOfYear);
                            dayOfMonth = prefs.getInt(getString(R.string.lastdateday), dayOfMonth);
                        }

                        // The activity is both context and listener, so the picked date arrives in
                        // onDateSet.
                        Dialog dialog = new DatePickerDialog(this, this, year, monthOfYear, dayOfMonth);
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                });
            }

            lastDateText = datesPanel.findViewById(R.id.lastdatetext);

            if (lastDateText != null && format != null && calendarLastDate != null) {
                format.applyPattern(FORMAT_DATE_SELECTOR);

                try {
                    lastDateString = format.format(calendarLastDate.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                lastDateText.setText(lastDateString);
            }

            if (lastDateText != null) {

                lastDateText.setOnClickListener(arg0 -> {

                    if (calendarLastDate != null) {
                        isFirstDateSelected = false;
                        int year = calendarLastDate.get(Calendar.YEAR);
                        int monthOfYear = calendarLastDate.get(Calendar.MONTH);
                        int dayOfMonth = calendarLastDate.get(Calendar.DAY_OF_MONTH);

                        Dialog dialog = new DatePickerDialog(this, this, year, monthOfYear, dayOfMonth);
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                });
            }

        }
    }

    /**
     * Order popup from the params panel. It mirrors the action-bar sort items but does not check
     * IS_LOADING, and any unknown item falls back to time-descending.
     */
    private void setupPopupMenuOrderBy(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.orderby, popup.getMenu());
        // Marks the current order before the popup opens.
        setOrderOnPopup(popup);
        popup.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.timeasc:
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.time_asc_v));
                    orderBySTR = TIME_ASC_ORDER;
                    Collections.sort(mList, new ComparatorDateAsc());
                    break;
                case R.id.magnitudeasc:
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.magnitude_asc_v));
                    orderBySTR = MAG_ASC_ORDER;
                    Collections.sort(mList, new ComparatorMagnitudeAsc());
                    break;
                case R.id.magnitude:
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.magnitude_v));
                    orderBySTR = MAG_DESC_ORDER;
                    Collections.sort(mList, new ComparatorMagnitudeDesc());
                    break;
                default:
                    item.setChecked(true);
                    editor.putString(getString(R.string.orderby_key), getString(R.string.time_v));
                    orderBySTR = TIME_DESC_ORDER;
                    Collections.sort(mList, new ComparatorDateDesc());
                    break;
            }

            // One apply after the switch covers whichever key was written.
            editor.apply();
            refreshList();
            setAdvancedOrderText();
            // Returning false leaves the popup to its default handling.
            return false;
        });
        popup.show();
    }

    /**
     * Turns orderBySTR into an SQL ORDER BY clause: MAG_ASC_ORDER gives "magnitude ASC", and any
     * unknown value falls back to "time_mills DESC".
     */
    private String getOrderForDBQuery() {
        String order;

        switch (orderBySTR) {
            case TIME_ASC_ORDER:
                order = "time_mills ASC";
                break;
            case MAG_DESC_ORDER:
                order = "magnitude DESC";
                break;
            case MAG_ASC_ORDER:
                order = "magnitude ASC";
                break;
            default:
                order = "time_mills DESC";
                break;
        }

        return order;
    }

    /**
     * Each fragment helper acts only when that page exists in the adapter and Fragment.isVisible
     * is true (added, not hidden and with its view attached).
     */
    private void refreshMap() {
        if (mPagerAdapter != null && mPagerAdapter.getItem(2) != null && mPagerAdapter.getItem(2).isVisible()) {
            ((MapFragment) mPagerAdapter.getItem(2)).setupMap();
        }
    }

    /**
     * Redraws the list page from mList.
     */
    private void refreshList() {
        if (mPagerAdapter != null && mPagerAdapter.getItem(1) != null && mPagerAdapter.getItem(1).isVisible())
            ((ListFragment) mPagerAdapter.getItem(1)).refresh();
    }

    private void scrollTopStats() {
        if (mPagerAdapter != null && mPagerAdapter.getItem(0) != null && mPagerAdapter.getItem(0).isVisible())
            ((StatsFragment) mPagerAdapter.getItem(0)).scrollTop();
    }

    private void scrollTopList() {
        if (mPagerAdapter != null && mPagerAdapter.getItem(1) != null && mPagerAdapter.getItem(1).isVisible())
            ((ListFragment) mPagerAdapter.getItem(1)).scrollTop();
    }

    /**
     * mList is cleared only together with the list fragment's notice, and only when that page is
     * visible.
     */
    private void reportRemovedItemsList() {
        if (mPagerAdapter != null && mList != null && mPagerAdapter.getItem(1) != null && mPagerAdapter.getItem(1).isVisible()) {
            ((ListFragment) mPagerAdapter.getItem(1)).reportRemovedItem();
            mList.clear();
        }
    }

    /**
     * Refreshes charts, map and list, in that order.
     */
    private void updateFragments() {
        setupCharts();
        refreshMap();
        refreshList();
    }

    /**
     * Stops the map fragment's animation.
     */
    private void resetCircleAnimation() {
        if (mPagerAdapter != null && mPagerAdapter.getItem(2) != null && mPagerAdapter.getItem(2).isVisible())
            ((MapFragment) mPagerAdapter.getItem(2)).resetAnimation();
    }

    /**
     * position is the index in mList of the event to centre on.
     */
    private void setCameraMap(double lat, double lon, int position) {
        if (mPagerAdapter != null && mPagerAdapter.getItem(2) != null && mPagerAdapter.getItem(2).isVisible())
            ((MapFragment) mPagerAdapter.getItem(2)).setCamera(lat, lon, position);
    }

    /**
     * Minimum-magnitude dialog. The seek bar works in tenths, so progress 45 shows "4.5". OK
     * stores the tenths, clears TIMESTAMP, updates the panel and refetches; Cancel changes
     * nothing.
     */
    private void setLowerMagnitude() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View v = getLayoutInflater().inflate(R.layout.dialog_magnitude, null);

        magnitudeValueView = v.findViewById(R.id.valueKm);
        seekBar = v.findViewById(R.id.seekBar);
        // Default 25, which is 2.5.
        dialogValue = prefs.getInt(
                getString(R.string.magnitude_key),
                25);

        magnitudeValueView.setText(mDecimalFormat.format(dialogValue / 10.0));
        seekBar.setProgress(dialogValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dialogValue = seekBar.getProgress();

                if (dialogValue == 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        seekBar.setProgress(dialogValue, true);
                    else
                        seekBar.setProgress(dialogValue);
                }

                // String.valueOf always uses a dot (45 gives "4.5"), while the initial text used
                // mDecimalFormat and shows "4,5" with German symbols.
                dialogValueS = String.valueOf(dialogValue / 10.0);
                magnitudeValueView.setText(dialogValueS);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The positive button saves whatever dialogValue holds at that moment.
        builder.setView(v).setTitle(R.string.lower_magnitude)
                .setMessage(R.string.note_charts_limit)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    TIMESTAMP = "";
                    editor.putInt(getString(R.string.magnitude_key), dialogValue);
                    editor.apply();
                    setAdvancedSearchText();
                    getEvents = new GetEventsTask(MainActivity.this).execute();
                }).setNegativeButton(android.R.string.no, (dialog, id) -> {
        }).setCancelable(true).show();
    }

    /**
     * Results-limit dialog. The text box and the seek bar mirror each other, and the value is kept
     * between 10 and 200. OK saves it, clears TIMESTAMP and refetches.
     */
    private void setResultsLimit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View v = getLayoutInflater().inflate(R.layout.dialog_results_limit, null);

        limitValueText = v.findViewById(R.id.valueText);
        seekBar = v.findViewById(R.id.seekBar);
        dialogValue = prefs.getInt(
                getString(R.string.results_limit_key),
                100);

        limitValueText.setText(String.valueOf(dialogValue));
        seekBar.setProgress(dialogValue);

        // Typing updates dialogValue and moves the seek bar; the seek bar then rewrites the text
        // with the clamped value.
        limitValueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Empty text leaves dialogValue unchanged, so clearing the box keeps the last
                // number.
                if (!charSequence.toString().equals(STRING_EMPTY)) {
                    dialogValue = Integer.parseInt(charSequence.toString());

                    // Typing "5" gives 10 and "350" gives 200. afterTextChanged then sets the bar,
                    // and onProgressChanged writes "10" or "200" back into the box.
                    if (dialogValue < 10)
                        dialogValue = 10;
                    else if (dialogValue > 200)
                        dialogValue = 200;
                }
            }

            // Moving the bar to the value it already holds fires no change callback, so the text
            // and bar updates end after one round.
            @Override
            public void afterTextChanged(Editable editable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    seekBar.setProgress(dialogValue, true);
                else
                    seekBar.setProgress(dialogValue);
            }
        });

        // Dragging sets the value, raises anything under 10 to 10, and mirrors it into the text
        // box.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dialogValue = seekBar.getProgress();

                // The bar cannot stay below 10; progress 3 is pushed back to 10.
                if (dialogValue < 10) {
                    dialogValue = 10;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        seekBar.setProgress(dialogValue, true);
                    else
                        seekBar.setProgress(dialogValue);
                }

                dialogValueS = String.valueOf(dialogValue);
                limitValueText.setText(dialogValueS);

                // Puts the cursor after the last digit so further typing appends.
                position = dialogValueS.length();
                etext = limitValueText.getText();
                Selection.setSelection(etext, position);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Rewrites the text once more when the drag ends.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dialogValueS = String.valueOf(dialogValue);
                limitValueText.setText(dialogValueS);

                position = dialogValueS.length();
                etext = limitValueText.getText();
                Selection.setSelection(etext, position);
            }
        });

        builder.setView(v).setTitle(R.string.prefs_max_parkings)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    TIMESTAMP = "";
                    editor.putInt(getString(R.string.results_limit_key), dialogValue);
                    editor.apply();
                    setAdvancedSearchText();
                    getEvents = new GetEventsTask(MainActivity.this).execute();
                }).setNegativeButton(android.R.string.no, (dialog, id) -> {
        }).setCancelable(true).show();
    }

    /**
     * Checks the action-bar sort item that matches orderBySTR; time-descending is the fallback.
     */
    private void setOrderOnActionBar() {
        if (mMenu != null)
            switch (orderBySTR) {
                case TIME_ASC_ORDER:
                    mMenu.findItem(R.id.timeasc).setChecked(true);
                    break;
                case MAG_DESC_ORDER:
                    mMenu.findItem(R.id.magnitude).setChecked(true);
                    break;
                case MAG_ASC_ORDER:
                    mMenu.findItem(R.id.magnitudeasc).setChecked(true);
                    break;
                default:
                    mMenu.findItem(R.id.time).setChecked(true);
                    break;
            }
    }

    /**
     * Same mapping as setOrderOnActionBar, applied to the popup's menu.
     */
    private void setOrderOnPopup(PopupMenu popup) {
        if (popup != null)
            switch (orderBySTR) {
                case TIME_ASC_ORDER:
                    popup.getMenu().findItem(R.id.timeasc).setChecked(true);
                    break;
                case MAG_DESC_ORDER:
                    popup.getMenu().findItem(R.id.magnitude).setChecked(true);
                    break;
                case MAG_ASC_ORDER:
                    popup.getMenu().findItem(R.id.magnitudeasc).setChecked(true);
                    break;
                default:
                    popup.getMenu().findItem(R.id.time).setChecked(true);
                    break;
            }
    }

    /**
     * Reads the saved order key into orderBySTR; any unknown value gives time-descending.
     */
    private void getOrder() {
        if (prefs.getString(getString(R.string.orderby_key), getString(R.string.time_v)).equals(getString(R.string.time_asc_v)))
            orderBySTR = TIME_ASC_ORDER;
        else if (prefs.getString(getString(R.string.orderby_key), getString(R.string.time_v)).equals(getString(R.string.magnitude_v)))
            orderBySTR = MAG_DESC_ORDER;
        else if (prefs.getString(getString(R.string.orderby_key), getString(R.string.time_v)).equals(getString(R.string.magnitude_asc_v)))
            orderBySTR = MAG_ASC_ORDER;
        else
            orderBySTR = TIME_DESC_ORDER;
    }

    /**
     * Updates the map action icon and, when the map page is visible, the fragment's map type.
     */
    private void setMapType() {
        if (mMenu != null) {
            if (isMapHybrid)
                mMenu.findItem(R.id.action_map).setIcon(R.drawable.ic_google_maps_white_24dp);
            else
                mMenu.findItem(R.id.action_map).setIcon(R.drawable.ic_satellite_white_24dp);
        }

        // A map page that is not visible is left unchanged here.
        if (mPagerAdapter != null && mPagerAdapter.getItem(2) != null && mPagerAdapter.getItem(2).isVisible()) {
            ((MapFragment) mPagerAdapter.getItem(2)).setMapType(isMapHybrid);
        }
    }

    /**
     * Runs on GetEventsTask's background thread and sorts mList in place with the comparator for
     * orderBySTR.
     */
    private void reorderListByChoice() {
        if (mList != null) {
            switch (orderBySTR) {
                case TIME_ASC_ORDER:
                    Collections.sort(mList, new ComparatorDateAsc());
                    break;
                case MAG_ASC_ORDER:
                    Collections.sort(mList, new ComparatorMagnitudeAsc());
                    break;
                case MAG_DESC_ORDER:
                    Collections.sort(mList, new ComparatorMagnitudeDesc());
                    break;
                default:
                    Collections.sort(mList, new ComparatorDateDesc());
                    break;
            }
        }
    }

    /**
     * Shows the current order in the params panel.
     */
    private void setAdvancedOrderText() {
        if (orderbyText != null) {
            switch (orderBySTR) {
                case TIME_ASC_ORDER:
                    orderbyText.setText(getString(R.string.timeasc));
                    break;
                case MAG_DESC_ORDER:
                    orderbyText.setText(getString(R.string.magdesc));
                    break;
                case MAG_ASC_ORDER:
                    orderbyText.setText(getString(R.string.magasc));
                    break;
                default:
                    orderbyText.setText(getString(R.string.timedesc));
                    break;
            }
        }
    }

    /**
     * Builds the "&starttime=" fragment. With the save option on, the calendar is first
     * overwritten with the saved first date, so the stored value wins over the picked one.
     */
    private String getFirstDate() {
        String result = STRING_EMPTY;

        if (calendarFirstDate != null && format != null) {

            // The saved fields default to the calendar's own values, so with nothing saved the
            // date stays as it is.
            if (isSaveEarliestDate) {
                int yearEarliest = prefs.getInt(getString(R.string.lastdateyear), calendarFirstDate.get(Calendar.YEAR));
                int monthEarliest = prefs.getInt(getString(R.string.lastdatemonth), calendarFirstDate.get(Calendar.MONTH));
                int dayEarliest = prefs.getInt(getString(R.string.lastdateday), calendarFirstDate.get(Calendar.DAY_OF_MONTH));

                calendarFirstDate.set(Calendar.YEAR, yearEarliest);
                calendarFirstDate.set(Calendar.MONTH, monthEarliest);
                calendarFirstDate.set(Calendar.DAY_OF_MONTH, dayEarliest);
            }

            // Providers other than INGV get the ISO-8601 pattern, in UTC as its Z says. INGV gets
            // yyyy-MM-dd.
            if (!INGVPROVIDER) {
                format.applyPattern(TIME_ISO_8601);
            } else {
                format.applyPattern(NEW_FORMAT_DATE);
            }

            // Local midnight is formatted in UTC for non-INGV providers: at UTC+2 it becomes 22:00
            // of the previous day with a Z.
            calendarFirstDate.setTimeZone(TimeZone.getDefault());
            format.setTimeZone(INGVPROVIDER ? TimeZone.getDefault() : TimeZone.getTimeZone(UTC));

            try {
                result = format.format(calendarFirstDate.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return QUERY_START_TIME + result;

        } else {
            return result;
        }
    }

    /**
     * Builds the "&endtime=" fragment, or an empty string when the calendar or formatter is
     * missing.
     */
    private String getLastDate() {
        String result = STRING_EMPTY;

        if (calendarLastDate != null && format != null) {

            calendarLastDate.setTimeZone(TimeZone.getDefault());
            format.setTimeZone(INGVPROVIDER ? TimeZone.getDefault() : TimeZone.getTimeZone(UTC));

            // USGS and EMSC get the day after the last date at local midnight, in UTC, so the
            // whole last day is included. For a last date of day 8 the end becomes day 9 at 00:00
            // local.
            if (!INGVPROVIDER) {
                format.applyPattern(TIME_ISO_8601);
                calendarLastDate.add(Calendar.DAY_OF_MONTH, 1);

                try {
                    result = QUERY_END_TIME + format.format(calendarLastDate.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Undoes the extra day so calendarLastDate still holds the picked date.
                calendarLastDate.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                format.applyPattern(NEW_FORMAT_DATE);

                try {
                    result = QUERY_END_TIME + format.format(calendarLastDate.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Tab and panel visibility helpers; each ignores a missing view.
     */
    private void showTabsPanel() {
        if (mTabLayout != null) {
            mTabLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideTabsPanel() {
        if (mTabLayout != null) {
            mTabLayout.setVisibility(View.GONE);
        }
    }

    private void showDatesPanel() {
        if (datesPanel != null) {
            datesPanel.setVisibility(View.VISIBLE);
        }
    }

    private void hideDatesPanel() {
        if (datesPanel != null) {
            datesPanel.setVisibility(View.GONE);
        }
    }

    private void showParamsPanel() {
        if (paramsPanel != null) {
            paramsPanel.setVisibility(View.VISIBLE);
        }
    }

    private void hideParamsPanel() {
        if (paramsPanel != null) {
            paramsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever an active network exists; it does not check that the services can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return (activeNetwork != null);
    }

    /**
     * Normal mode: the toolbar scrolls away and snaps back on reverse scroll, while tabs and both
     * panels stay pinned.
     */
    private void setScrollFlagsCollapsed() {

        if (toolbar != null && mTabLayout != null && datesPanel != null && paramsPanel != null) {
            layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            );
            toolbar.setLayoutParams(layoutParams);

            layoutParams2 = (AppBarLayout.LayoutParams) mTabLayout.getLayoutParams();
            layoutParams2.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            mTabLayout.setLayoutParams(layoutParams2);

            layoutParams3 = (AppBarLayout.LayoutParams) datesPanel.getLayoutParams();
            layoutParams3.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            datesPanel.setLayoutParams(layoutParams3);

            layoutParams4 = (AppBarLayout.LayoutParams) paramsPanel.getLayoutParams();
            layoutParams4.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            paramsPanel.setLayoutParams(layoutParams4);
        }
    }

    /**
     * Expanded search: toolbar, tabs and the dates panel scroll away together, and only the params
     * panel stays pinned.
     */
    private void setScrollFlagsExpanded() {

        if (toolbar != null && mTabLayout != null && datesPanel != null && paramsPanel != null) {
            layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            );
            toolbar.setLayoutParams(layoutParams);

            layoutParams3 = (AppBarLayout.LayoutParams) mTabLayout.getLayoutParams();
            layoutParams3.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            mTabLayout.setLayoutParams(layoutParams3);

            layoutParams4 = (AppBarLayout.LayoutParams) datesPanel.getLayoutParams();
            layoutParams4.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            );
            datesPanel.setLayoutParams(layoutParams4);

            // This slot holds the params panel's layout parameters here, unlike in
            // setScrollFlagsCollapsed.
            layoutParams2 = (AppBarLayout.LayoutParams) paramsPanel.getLayoutParams();
            layoutParams2.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            paramsPanel.setLayoutParams(layoutParams2);

        }
    }

    /**
     * Turns a launch action into a tab selection or the monitoring screen. It marks
     * isSectionSelected so later onStart calls do not repeat it.
     */
    private void setSelectedSectionByIntent() {
        Intent actionIntent = getIntent();

        // The launch action is applied once per fresh activity and once per new intent rather than
        // on every onStart: onCreate and onNewIntent clear isSectionSelected, a restored activity
        // keeps its tab.
        if (actionIntent != null && actionIntent.getAction() != null && mViewPager != null && !isSectionSelected) {
            int action;
            switch (actionIntent.getAction()) {
                case ACTION_LIST:
                    action = 1;
                    break;
                case ACTION_MAP:
                    action = 2;
                    break;
                case ACTION_MONITORING:
                    action = 3;
                    break;
                case ACTION_REPORT:
                    action = 0;
                    break;
                default:
                    // Unknown actions, such as a plain launcher start or a search, change no tab
                    // and leave isSectionSelected false.
                    action = -1;
            }

            switch (action) {
                case 0:
                    mViewPager.setCurrentItem(0);
                    isSectionSelected = true;
                    break;
                case 1:
                    mViewPager.setCurrentItem(1);
                    isSectionSelected = true;
                    break;
                case 2:
                    mViewPager.setCurrentItem(2);
                    isSectionSelected = true;
                    break;
                // Monitoring needs an accelerometer; without one a toast explains, and the action
                // still counts as handled.
                case 3:

                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
                        startActivity(new Intent(MainActivity.this, MonitoringActivity.class));
                    else
                        Toast.makeText(this, R.string.toast_acc_error, Toast.LENGTH_LONG).show();

                    isSectionSelected = true;
                    break;
            }
        }
    }

    /**
     * Chooses the symbols for mDecimalFormat: German for "1.234,56", Canadian French for "1
     * 234,56", English otherwise. With German symbols, 1234.5 formats as "1.234,5".
     */
    private void setNumberFormat() {
        if (prefs.getString(getString(R.string.precision_key), DEFAULT_US).equals(DEFAULT_DE)) {
            mDecimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.GERMAN));
        } else if (prefs.getString(getString(R.string.precision_key), DEFAULT_US).equals(DEFAULT_FR)) {
            mDecimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.CANADA_FRENCH));
        } else {
            mDecimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        }
    }


    /**
     * Builds 24 hourly points from monitoring detections. The hour column indexes the bucket and
     * "number" is its count, and missing hours become zero points.
     */
    private void getEntryMonitoring() {
        countMonitoring = 0;
        // This local hides the static hoursDay, so the array always has 24 slots.
        int hoursDay = 24;
        int receivedValue;
        Entry[] valsComp1 = new Entry[hoursDay];
        entriesMonitoring = new ArrayList<>();

        Cursor mCursor = DatabaseAdapter.getMonitoringDetections();

        if (mCursor.getCount() != 0) {
            while (mCursor.moveToNext()) {
                // The hour has to be between 0 and 23; any other value goes past the array and
                // throws.
                int hour = Integer.valueOf(mCursor.getString(mCursor.getColumnIndex("time")));
                receivedValue = Integer.valueOf(mCursor.getString(mCursor.getColumnIndex("number")));
                valsComp1[hour] = new Entry(hour, receivedValue);
                countMonitoring += receivedValue;
            }
        }
        mCursor.close();

        for (int i = 0; i < valsComp1.length; i++) {
            try {
                if (valsComp1[i] == null)
                    valsComp1[i] = new Entry(i, 0f);

                entriesMonitoring.add(valsComp1[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Today's hourly event counts and maximum magnitude. The day key is today's date as
     * "yyyy-MM-dd" in the device zone, matching the day strings GetEventsTask stores.
     */
    private void getEntryDay() {
        countDay = 0;
        int hoursDay = 24;
        int receivedValue;
        Entry[] valsComp1 = new Entry[hoursDay];
        entriesDay = new ArrayList<>();

        // Stays empty only if formatting throws, in which case the queries below run with an empty
        // key.
        String date = "";
        SimpleDateFormat mFormat = new SimpleDateFormat(NEW_FORMAT_DATE);

        try {
            long now = System.currentTimeMillis();
            date = mFormat.format(now);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The maximum comes from column 0 of the first row; SQL MAX gives null when no events
        // match.
        Cursor mCursor = DatabaseAdapter.getMaxMagnitudeDay(date);
        mCursor.moveToNext();
        String maxStr = mCursor.getString(0);
        mCursor.close();

        // With no events today maxMagDay keeps its previous value.
        if (maxStr != null) {
            double maxMag = Double.valueOf(maxStr);
            maxMagDay = mDecimalFormat.format(maxMag);
        }

        Cursor mCursor2 = DatabaseAdapter.getDayEarthquakes(date);

        if (mCursor2.getCount() != 0) {
            while (mCursor2.moveToNext()) {
                int hour = Integer.valueOf(mCursor2.getString(mCursor2.getColumnIndex("statstime")));
                receivedValue = Integer.valueOf(mCursor2.getString(mCursor2.getColumnIndex("number")));
                valsComp1[hour] = new Entry(hour, receivedValue);
                countDay += receivedValue;
            }
        }
        mCursor2.close();

        for (int i = 0; i < valsComp1.length; i++) {

            try {
                if (valsComp1[i] == null)
                    valsComp1[i] = new Entry(i, 0f);

                entriesDay.add(valsComp1[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Seven daily counts and the weekly maximum, starting from the date seven days ago.
     */
    private void getEntryWeek() {
        countWeek = 0;
        int days = 7;
        Entry[] valsComp1 = new Entry[days];
        entriesWeek = new ArrayList<>();

        String date1 = "";
        String date2 = "";
        // Reassigns the shared static date calendar that GetEventsTask also uses.
        date = Calendar.getInstance();
        date.add(Calendar.DATE, -7);
        SimpleDateFormat mFormat = new SimpleDateFormat(NEW_FORMAT_DATE);

        try {
            date1 = mFormat.format(date.getTime());
            date2 = mFormat.format(date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor mCursor = DatabaseAdapter.getMaxMagnitudeWeek(date2);
        mCursor.moveToNext();
        String maxStr = mCursor.getString(0);
        mCursor.close();

        if (maxStr != null) {
            double maxMag = Double.valueOf(maxStr);
            maxMagWeek = mDecimalFormat.format(maxMag);
        }

        Cursor mCursor2 = DatabaseAdapter.getWeekEarthquakes(date1);

        // Rows fill slots 0 to 6 in cursor order, not by calendar day, so a week with empty days
        // puts its counts in the first slots. More than seven rows would go past the array and
        // throw.
        if (mCursor2.getCount() != 0) {
            int count = 0;
            while (mCursor2.moveToNext()) {
                int receivedValue = Integer.valueOf(mCursor2.getString(mCursor2.getColumnIndex("number")));
                valsComp1[count] = new Entry(count, receivedValue);
                countWeek += receivedValue;
                count++;
            }
        }
        mCursor2.close();

        for (int i = 0; i < valsComp1.length; i++) {

            try {
                if (valsComp1[i] == null)
                    valsComp1[i] = new Entry(i, 0f);

                entriesWeek.add(valsComp1[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hourly average magnitudes for today in 24 buckets, plus their min and max over the hours
     * elapsed so far.
     */
    private void getEntryAverageMagDay() {
        Entry[] valsComp1 = new Entry[24];
        entriesAvgDay = new ArrayList<>();

        String date = "";
        SimpleDateFormat mFormat = new SimpleDateFormat(NEW_FORMAT_DATE);

        try {
            long now = System.currentTimeMillis();
            date = mFormat.format(now);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor mCursor2 = DatabaseAdapter.getAverageDayMag(date);
        float value;

        if (mCursor2.getCount() != 0) {
            while (mCursor2.moveToNext()) {
                int hour = Integer.valueOf(mCursor2.getString(mCursor2.getColumnIndex("statstime")));
                value = Float.valueOf(mCursor2.getString(mCursor2.getColumnIndex("number")));
                valsComp1[hour] = new Entry(hour, value);
            }
        }
        mCursor2.close();

        for (int i = 0; i < valsComp1.length; i++) {

            try {
                if (valsComp1[i] == null)
                    valsComp1[i] = new Entry(i, 0f);

                entriesAvgDay.add(valsComp1[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the hours elapsed so far today count for min and max
        float maxAvgDay = 0f;
        float minAvgDay = 1000f;
        for (int i = 0; i < hoursDay; i++) {

            if (valsComp1[i] != null && maxAvgDay <= valsComp1[i].getY())
                maxAvgDay = valsComp1[i].getY();

            if (valsComp1[i] != null && minAvgDay >= valsComp1[i].getY())
                minAvgDay = valsComp1[i].getY();
        }

        // With hoursDay 3 and buckets 0 = 0, 1 = 3.2, 2 = 2.8, the max is "3.2" and the min "0.0",
        // because empty hours count as zero. With hoursDay 0 the loop does not run, and the min
        // stays at its start value of 1000.
        avgMaxDay = mDecimalFormat.format(maxAvgDay);
        avgMinDay = mDecimalFormat.format(minAvgDay);


    }

    /**
     * Daily average magnitudes over the last week in seven slots filled in cursor order, plus
     * their min and max.
     */
    private void getEntryAverageMagWeek() {
        int days = 7;
        Entry[] valsComp1 = new Entry[days];
        entriesAvgWeek = new ArrayList<>();

        String date2 = "";
        date = Calendar.getInstance();
        date.add(Calendar.DATE, -7);
        SimpleDateFormat mFormat = new SimpleDateFormat(NEW_FORMAT_DATE);

        try {
            date2 = mFormat.format(date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor mCursor2 = DatabaseAdapter.getAverageWeekMag(date2);
        float value;

        if (mCursor2.getCount() != 0) {
            int count = 0;
            while (mCursor2.moveToNext()) {
                value = Float.valueOf(mCursor2.getString(mCursor2.getColumnIndex("number")));
                valsComp1[count] = new Entry(count, value);
                count++;
            }
        }
        mCursor2.close();

        float maxAvgWeek = 0f;
        float minAvgWeek = 1000f;

        // The min and max include the zero-filled slots, so one empty day makes the weekly minimum
        // "0.0".
        for (int i = 0; i < valsComp1.length; i++) {

            try {
                if (valsComp1[i] == null)
                    valsComp1[i] = new Entry(i, 0f);

                if (maxAvgWeek <= valsComp1[i].getY())
                    maxAvgWeek = valsComp1[i].getY();

                if (minAvgWeek >= valsComp1[i].getY())
                    minAvgWeek = valsComp1[i].getY();

                entriesAvgWeek.add(valsComp1[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        avgMaxWeek = mDecimalFormat.format(maxAvgWeek);
        avgMinWeek = mDecimalFormat.format(minAvgWeek);
    }

    /**
     * Pager adapter over a plain fragment list. getCount reports 3 no matter how many fragments
     * were added, so all three have to be added in onCreate before the pager lays out pages. Adds
     * and detaches are batched into one transaction that finishUpdate commits.
     */
    private class SectionsPagerAdapter extends PagerAdapter {
        private final FragmentManager mFragmentManager;
        private FragmentTransaction mCurTransaction;
        private final List<Fragment> mFragments;

        private SectionsPagerAdapter(FragmentManager fm) {
            mFragmentManager = fm;
            mFragments = new ArrayList<>();
        }

        /**
         * Throws IndexOutOfBoundsException for a position not yet added.
         */
        Fragment getItem(int position) {
            return mFragments.get(position);
        }

        /**
         * notifyDataSetChanged makes the pager recheck the count after each add.
         */
        void addFragment(Fragment fragment) {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        /**
         * Fixed at the three sections.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @SuppressLint("CommitTransaction")
        @Override
        public @NonNull
        Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Adds the page's fragment with tag "fragment:N", the tag restoreFragments looks up
            // after recreation.
            Fragment fragment = getItem(position);
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            mCurTransaction.add(container.getId(), fragment, FRAGMENT + position);

            return fragment;
        }

        /**
         * Commits the batched changes and runs them at once.
         */
        @SuppressLint("CommitTransaction")
        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            if (mCurTransaction != null) {
                // On a recreated activity it returns before committing, so the batched adds are
                // left pending.
                if (isSavedInstance)
                    return;

                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }

        /**
         * Detaches the fragment and removes it from the list, which shifts later entries down one
         * index.
         */
        @SuppressLint("CommitTransaction")
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            mCurTransaction.detach(mFragments.get(position));
            mFragments.remove(position);
        }

        /**
         * A page matches when it is the fragment's root view.
         */
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return ((Fragment) object).getView() == view;
        }

        /**
         * Tab labels are icon-only: a single space covered by an ImageSpan of the white icon.
         * setTabsIcons later sets icons directly on the tabs.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Drawable image = ContextCompat.getDrawable(MainActivity.this, imageResId[position]);

            if (image != null) {
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            }

            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = image != null ? new ImageSpan(image) : null;
            // The span replaces the one-character space.
            sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }
    }
}
