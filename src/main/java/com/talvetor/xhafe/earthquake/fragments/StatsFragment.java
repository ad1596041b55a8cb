/*
 * Shows earthquake statistics as a scrollable, reorderable list of line-chart cards plus a footer.
 * The chart data and counts come from static fields of MainActivity. The card order lives in
 * UI_ORDER, whose values serve as adapter view types and as item-view tags; it is loaded from
 * shared preferences as JSON in onCreate, reordered by drag in onMove, and saved again by a
 * SaveUITask when a drag ends. While scrolling, the tag of the top visible card picks a colour
 * pair that is reported to the hosting activity through OnColorChange. Each bind styles its chart
 * through setupChart and getLineDataFromDataSet, and several chart options are read from user
 * preferences.
 */
package com.talvetor.xhafe.earthquake.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.MainActivity;
import com.talvetor.xhafe.earthquake.objects.CustomMarker;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The host activity must implement OnColorChange, and onAttach enforces this. Because the instance
 * is retained, the state built in onCreate outlives view re-creation.
 */
public class StatsFragment extends Fragment {
    private static final int ANIMATION_DURATION = 2500;
    /**
     * Holds full dates for the last seven days, with index 6 for today and index 0 for six days
     * ago. Weekly chart markers receive this array.
     */
    private String[] days;
    /**
     * Holds short weekday names using the same indexing as days, and axisValueFormatterWeek reads
     * from it.
     */
    private String[] daysChart;

    private static final String dateFormat = "d MMM yyyy";
    private static final String dateFormatChart = "EEE";
    /**
     * Preference key under which UI_ORDER is stored as a JSON int array.
     */
    private static final String PREFS_UI_STATUS = "UI_STATUS_V2";
    /**
     * These numbers act as view types, as item-view tags and as the entries of the saved order.
     * Renumbering them changes the meaning of any order already saved in preferences.
     */
    private static final int TYPE_DAY = 1;
    private static final int TYPE_WEEK = 2;
    private static final int TYPE_AVG_MAG_DAY = 3;
    private static final int TYPE_AVG_MAG_WEEK = 4;
    private static final int TYPE_MONITORING = 5;
    private static final int TYPE_FOOTER = 6;
    public static final float HIGHTLIGHT_LINE_WIDTH = 2f;
    public static final float CIRCLE_RADIUS = 4.5f;
    public static final float CIRCLE_HOLE_RADIUS = 1.5f;
    public static final float GRID_WIDTH = 1f;
    public static final int BORDER_COLOR = 0xff;
    public static final float LINE_WIDTH = 5.5f;
    public static final float TEXT_SIZE = 12f;
    public static final int GRID_BACKGROUND_COLOR = 0x80;
    public static final int VARIABLE_COUNT = 6;
    public static final int FILL_ALPHA = 0x7f;
    public static final float AXIS_MIN = 0f;
    public static final boolean DRAG_ENABLED = false;
    public static final boolean AXIS_ENABLED = true;
    public static final boolean LEGEND_ENABLED = false;
    public static final boolean TAP_ENABLED = true;
    public static final boolean DRAW_LABELS = true;
    public static final boolean DRAW_AXIS_LINE = false;
    public static final boolean DRAW_GRID_BACKGROUND = true;
    public static final boolean DRAW_MARKERS = true;

    private IAxisValueFormatter axisValueFormatter;
    private IAxisValueFormatter axisValueFormatterWeek;
    private IValueFormatter valueFormatter;
    private IValueFormatter valueFormatterWeek;
    private IValueFormatter valueAvgFormatter;
    private IValueFormatter valueAvgFormatterWeek;
    /**
     * Created once in onCreate and reused by every SaveUITask.
     */
    private SharedPreferences.Editor editor;

    private SharedPreferences prefs;

    private Context context;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener onScrollListener;
    private StatsAdapter mAdapter;
    /**
     * Stores the padding given to setPadding so that onCreateView can apply it again to a
     * re-created view.
     */
    private int bottomPadding = 0;
    private OnColorChange onColorChange;
    /**
     * Stays true until the last position has been bound, so charts animate only on the first pass
     * through the list.
     */
    private boolean animation = true;
    /**
     * Maps each adapter position to a card type. Its length sets the item count.
     */
    private int[] UI_ORDER;
    private View view;
    /**
     * Holds the most recent save, so onDetach can cancel it.
     */
    private AsyncTask<Void, Void, Void> saveTask;

    public interface OnColorChange {
        void onColorChanged(int color, int colorDark);
    }

    /**
     * Masks the size bits out of screenLayout and treats XLARGE or larger as a tablet, which gets
     * the two-column grid.
     */
    private static boolean isXLargeTablet(Context pContext) {
        return (pContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // With the instance retained, onCreate does not run again on a configuration change, so
        // days, formatters and UI_ORDER carry over.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();
        Calendar calendar = Calendar.getInstance();
        days = new String[7];
        daysChart = new String[7];
        // Default card order, used when no order has been saved.
        UI_ORDER = new int[]{TYPE_DAY, TYPE_WEEK, TYPE_AVG_MAG_DAY, TYPE_AVG_MAG_WEEK, TYPE_MONITORING, TYPE_FOOTER};
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // Walks backward from today while subtracting one day per step. For example, if today is
        // Wednesday, daysChart[6] is Wednesday, daysChart[5] is Tuesday, and daysChart[0] is the
        // Thursday before.
        for (int i = days.length - 1; i >= 0; i--) {
            // A single formatter is reused, so its pattern must be switched before each of the two
            // formats.
            sdf.applyPattern(dateFormat);
            days[i] = sdf.format(calendar.getTime());
            sdf.applyPattern(dateFormatChart);
            daysChart[i] = sdf.format(calendar.getTime());
            calendar.add(Calendar.DATE, -1);
        }

        // A saved order replaces the default completely, so the length of the JSON array decides
        // how many cards appear.
        String UI_STATUS_JSON = prefs.getString(PREFS_UI_STATUS, null);
        if (UI_STATUS_JSON != null) {
            Gson gson = new Gson();
            UI_ORDER = gson.fromJson(UI_STATUS_JSON, int[].class);
        }

        axisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Hourly x-axis label: the label string followed by the integer part of x, so 13.0
                // becomes the label plus "13".
                return getString(R.string.time_chart_axis) + (int) value;
            }
        };

        axisValueFormatterWeek = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The weekly axis casts x to an index into daysChart, so weekly entries need x
                // values from 0 to 6. For instance, x = 6 shows today's weekday.
                return daysChart[(int) value];
            }
        };

        valueFormatter = new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // The point label shows the hour and the event count, each truncated to an int.
                return getString(R.string.hour) + String.valueOf((int) entry.getX()) + getString(R.string._n) + String.valueOf((int) entry.getY());
            }
        };

        valueFormatterWeek = new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Same as the hourly label, but with the day string in front of the x value.
                return getString(R.string.day) + String.valueOf((int) entry.getX()) + getString(R.string._n) + String.valueOf((int) entry.getY());
            }
        };

        valueAvgFormatter = new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Prints the y value unrounded, as the weekly average does, unlike the count
                // formatters, which cast it to int.
                return getString(R.string.hour) + String.valueOf((int) entry.getX()) + getString(R.string.avg) + String.valueOf(entry.getY());
            }
        };

        valueAvgFormatterWeek = new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return getString(R.string.day) + String.valueOf((int) entry.getX()) + getString(R.string.avg) + String.valueOf(entry.getY());
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive colour changes, because the scroll listener
        // calls onColorChange without a null check.
        if (!(context instanceof OnColorChange)) {
            throw new RuntimeException(context.toString() + " must implement OnColorChange");
        }
        onColorChange = (OnColorChange) context;
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending save. The task itself holds only a weak reference to this fragment.
        if (saveTask != null) saveTask.cancel(true);
        onColorChange = null;
        context = null;
        // Removing the listener stops scroll callbacks from reaching onColorChange after it has
        // been cleared above.
        if (recyclerView != null && onScrollListener != null)
            recyclerView.removeOnScrollListener(onScrollListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View root = pInflater.inflate(R.layout.fragment_stats, pContainer, false);
        view = root;
        // Sets context again from the inflated view, because the bind and chart-setup code resolve
        // colours through this field.
        context = root.getContext();
        mAdapter = new StatsAdapter();
        recyclerView = root.findViewById(R.id.recycleView);
        RecyclerView.LayoutManager layout;
        if (isXLargeTablet(context)) {
            layout = new GridLayoutManager(context, 2);
            ((GridLayoutManager) layout).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // On the grid, the footer spans both columns and every other card takes one. If
                // UI_ORDER were null, every item would span the full width.
                @Override
                public int getSpanSize(int position) {
                    if (UI_ORDER != null) {
                        if (UI_ORDER[position] == TYPE_FOOTER) {
                            return 2;
                        } else {
                            return 1;
                        }
                    } else {
                        return 2;
                    }
                }
            });
        } else {
            layout = new LinearLayoutManager(context);
        }
        recyclerView.setLayoutManager(layout);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (getActivity() != null) {
                    // The top visible card's tag chooses the colours: blue is the default,
                    // covering day and week. Average-magnitude cards switch to orange, and
                    // monitoring or the footer switch to cyan. The host is notified on every
                    // scroll event, even when the colour has not changed.
                    Object tag = recyclerView.getChildAt(0).getTag();
                    int color = ContextCompat.getColor(getActivity(), R.color.bluePrimary), colorDark = ContextCompat.getColor(getActivity(), R.color.bluePrimaryDark);
                    if (tag != null && (tag.equals(TYPE_AVG_MAG_DAY) || tag.equals(TYPE_AVG_MAG_WEEK))) {
                        color = ContextCompat.getColor(getActivity(), R.color.orangePrimary);
                        colorDark = ContextCompat.getColor(getActivity(), R.color.orangePrimaryDark);
                    } else if (tag != null && (tag.equals(TYPE_MONITORING) || tag.equals(TYPE_FOOTER))) {
                        color = ContextCompat.getColor(getActivity(), R.color.cyanPrimary);
                        colorDark = ContextCompat.getColor(getActivity(), R.color.cyanPrimaryDark);
                    }
                    onColorChange.onColorChanged(color, colorDark);
                }
            }
        };

        recyclerView.addOnScrollListener(onScrollListener);
        // The constructor lists left and right as swipe directions, but setDefaultSwipeDirs(0)
        // below turns swiping off, which is why onSwiped is empty.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                if (mAdapter != null) {
                    // Moves the dragged entry by swapping neighbours one step at a time. For
                    // example, {1,2,3,...} dragged from 0 to 2 becomes {2,1,3} after the first
                    // swap and {2,3,1} after the second.
                    if (fromPos < toPos) {
                        for (int i = fromPos; i < toPos; i++) {
                            int tab1 = UI_ORDER[i];
                            UI_ORDER[i] = UI_ORDER[i + 1];
                            UI_ORDER[i + 1] = tab1;
                        }
                    } else {
                        // Moving upward runs the same swaps in reverse. For example, {1,2,3}
                        // dragged from 2 to 0 becomes {1,3,2}, then {3,1,2}.
                        for (int i = fromPos; i > toPos; i--) {
                            int tab2 = UI_ORDER[i];
                            UI_ORDER[i] = UI_ORDER[i - 1];
                            UI_ORDER[i - 1] = tab2;
                        }
                    }
                    // The adapter must hear about each move so that its positions stay in step
                    // with UI_ORDER. Otherwise getItemViewType would report the wrong type for the
                    // views on screen.
                    mAdapter.notifyItemMoved(fromPos, toPos);
                }
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Saving happens once, when the drag is released, rather than on each intermediate
                // onMove call.
                saveTask = new SaveUITask(StatsFragment.this).execute();
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
        // Adding left and right lets cards move sideways between the two grid columns on tablets.
        simpleCallback.setDefaultDragDirs(ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        simpleCallback.setDefaultSwipeDirs(0);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Reapplies any padding that setPadding stored before this view existed.
        root.setPadding(0, 0, 0, bottomPadding);
        return root;
    }

    /**
     * Writes UI_ORDER to preferences off the main thread. The weak reference lets a finished
     * fragment be collected while a save is still queued.
     */
    private static class SaveUITask extends AsyncTask<Void, Void, Void> {
        private WeakReference<StatsFragment> fragmentReference;

        SaveUITask(StatsFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Saving is skipped if the fragment has already been collected. apply() then hands the
            // write to the preferences framework, which persists it asynchronously.
            if (fragmentReference.get() != null) {
                Gson gson = new Gson();
                fragmentReference.get().editor.putString(PREFS_UI_STATUS, gson.toJson(fragmentReference.get().UI_ORDER));
                fragmentReference.get().editor.apply();
            }
            return null;
        }
    }

    public void scrollTop() {
        // Does nothing before the view is created or if it is never created.
        if (recyclerView != null) recyclerView.smoothScrollToPosition(0);
    }

    public void refreshUI() {
        // Rebinds every card after the static data in MainActivity has changed. Once animation has
        // been turned off, these rebinds no longer animate.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private class StatsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holder for the footer card, which needs no bound data.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder {
            EmptyViewHolder(View rootView) {
                super(rootView);
            }
        }

        /**
         * All five chart card types share one layout. Its text views are relabelled per type: on
         * the average-magnitude cards, countView shows the minimum average and averageView shows
         * the maximum. RecyclerView pools holders by view type, so that relabelling stays confined
         * to cards of the same type.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {
            final View view;
            final LineChart chart;
            final TextView titleView;
            final TextView countView;
            final TextView titleAvgView;
            final TextView titleEventsView;
            final TextView averageView;
            final TextView maxMagView;
            final LinearLayout layoutHeader;

            ChartViewHolder(View pItemView) {
                super(pItemView);
                this.view = pItemView;
                this.chart = pItemView.findViewById(R.id.chartWorldDay);
                this.titleView = pItemView.findViewById(R.id.titleView);
                this.countView = pItemView.findViewById(R.id.countvalue2);
                this.titleAvgView = pItemView.findViewById(R.id.titleAverage);
                this.titleEventsView = pItemView.findViewById(R.id.titleEvents);
                this.averageView = pItemView.findViewById(R.id.averagevalue2);
                this.maxMagView = pItemView.findViewById(R.id.maxvalue2);
                this.layoutHeader = pItemView.findViewById(R.id.layoutHeader);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup pParent, int pViewType) {
            View root;
            // The footer uses its own layout. Its tag is what makes the scroll listener switch to
            // cyan.
            if (pViewType == TYPE_FOOTER) {
                root = LayoutInflater.from(pParent.getContext()).inflate(R.layout.layout_row_stats_footer, pParent, false);
                root.setTag(TYPE_FOOTER);
                return new EmptyViewHolder(root);
            }
            root = LayoutInflater.from(pParent.getContext()).inflate(R.layout.layout_row_chart, pParent, false);
            // The view type is stored as an Integer tag. onBindViewHolder and the scroll listener
            // compare against it with equals, which boxes the int constants.
            switch (pViewType) {
                case TYPE_MONITORING:
                    root.setTag(TYPE_MONITORING);
                    break;
                case TYPE_DAY:
                    root.setTag(TYPE_DAY);
                    break;
                case TYPE_AVG_MAG_WEEK:
                    root.setTag(TYPE_AVG_MAG_WEEK);
                    break;
                case TYPE_WEEK:
                    root.setTag(TYPE_WEEK);
                    break;
                case TYPE_AVG_MAG_DAY:
                    root.setTag(TYPE_AVG_MAG_DAY);
                    break;
            }
            return new ChartViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder pHolder, int pPosition) {

            int color;
            CustomMarker markerView;
            // Dispatch is by the view tag rather than by position. The footer's EmptyViewHolder
            // matches no branch, so only the animation check at the end applies to it.
            if (pHolder instanceof ChartViewHolder && pHolder.itemView.getTag().equals(TYPE_MONITORING)) {
                ChartViewHolder holder = (ChartViewHolder) pHolder;
                color = ContextCompat.getColor(context, R.color.cyanPrimary);
                // A new marker is created on every bind, so the marker shows the current days
                // array and flags.
                markerView = new CustomMarker(context, R.layout.layout_custom_marker);
                setupChart(holder.chart, color, axisValueFormatter, markerView);
                // If MainActivity has no entries yet, the chart gets no data and shows the loading
                // text set in setupChart.
                if (holder.chart != null && MainActivity.entriesMonitoring != null) {
                    holder.chart.setData(getLineDataFromDataSet(MainActivity.entriesMonitoring, color, valueFormatter));
                    holder.titleView.setText(R.string.monitoring_statistics);
                    holder.countView.setText(String.valueOf(MainActivity.countMonitoring));
                    // Average per hour is the count divided by hoursDay and rounded. For example,
                    // 50 events over 24 hours gives 2.08, shown as 2.
                    holder.averageView.setText(String.valueOf((int) Math.round(MainActivity.countMonitoring / (double) MainActivity.hoursDay)));
                    if (animation) holder.chart.animateY(ANIMATION_DURATION);
                }
            } else if (pHolder instanceof ChartViewHolder && pHolder.itemView.getTag().equals(TYPE_DAY)) {
                ChartViewHolder holder = (ChartViewHolder) pHolder;
                color = ContextCompat.getColor(context, R.color.bluePrimary);
                markerView = new CustomMarker(context, R.layout.layout_custom_marker);
                setupChart(holder.chart, color, axisValueFormatter, markerView);
                if (holder.chart != null && MainActivity.entriesDay != null) {
                    holder.chart.setData(getLineDataFromDataSet(MainActivity.entriesDay, color, valueFormatter));
                    holder.titleView.setText(R.string.earthquakes_on_world_last_day_chart);
                    holder.countView.setText(String.valueOf(MainActivity.countDay));
                    holder.averageView.setText(String.valueOf((int) Math.round(MainActivity.countDay / (double) MainActivity.hoursDay)));
                    holder.maxMagView.setText(MainActivity.maxMagDay);
                    if (animation) holder.chart.animateY(ANIMATION_DURATION);
                }
            } else if (pHolder instanceof ChartViewHolder && pHolder.itemView.getTag().equals(TYPE_WEEK)) {
                ChartViewHolder holder = (ChartViewHolder) pHolder;
                color = ContextCompat.getColor(context, R.color.bluePrimary);
                // Weekly markers receive the days array so that they can show full dates instead
                // of weekday names.
                markerView = new CustomMarker(context, R.layout.layout_custom_marker, days);
                setupChart(holder.chart, color, axisValueFormatterWeek, markerView);
                if (holder.chart != null && MainActivity.entriesWeek != null) {
                    holder.chart.setData(getLineDataFromDataSet(MainActivity.entriesWeek, color, valueFormatterWeek));
                    holder.titleView.setText(R.string.earthquakes_on_world_last_week_chart);
                    holder.titleAvgView.setText(R.string.average_day);
                    holder.countView.setText(String.valueOf(MainActivity.countWeek));
                    // Integer division gives the daily average, so 45 events in a week shows 6.
                    holder.averageView.setText(String.valueOf(MainActivity.countWeek / 7));
                    holder.maxMagView.setText(MainActivity.maxMagWeek);
                    if (animation) holder.chart.animateY(ANIMATION_DURATION);
                }
            } else if (pHolder instanceof ChartViewHolder && pHolder.itemView.getTag().equals(TYPE_AVG_MAG_DAY)) {
                ChartViewHolder holder = (ChartViewHolder) pHolder;
                color = ContextCompat.getColor(context, R.color.orangePrimary);
                markerView = new CustomMarker(context, R.layout.layout_custom_marker, true);
                setupChart(holder.chart, color, axisValueFormatter, markerView);
                if (holder.chart != null && MainActivity.entriesAvgDay != null) {
                    holder.chart.setData(getLineDataFromDataSet(MainActivity.entriesAvgDay, color, valueAvgFormatter));
                    holder.titleView.setText(R.string.chart_avg_mag);
                    // This card reuses the count card's labels: titleAvgView now names the maximum
                    // average and titleEventsView the minimum, with the values taken as
                    // preformatted strings from MainActivity.
                    holder.titleAvgView.setText(R.string.avg_max);
                    holder.averageView.setText(MainActivity.avgMaxDay);
                    holder.titleEventsView.setText(R.string.avg_min);
                    holder.countView.setText(MainActivity.avgMinDay);
                    if (animation) holder.chart.animateY(ANIMATION_DURATION);
                }
            } else if (pHolder instanceof ChartViewHolder && pHolder.itemView.getTag().equals(TYPE_AVG_MAG_WEEK)) {
                ChartViewHolder holder = (ChartViewHolder) pHolder;
                color = ContextCompat.getColor(context, R.color.orangePrimary);
                markerView = new CustomMarker(context, R.layout.layout_custom_marker, days, true);
                setupChart(holder.chart, color, axisValueFormatterWeek, markerView);
                if (holder.chart != null && MainActivity.entriesAvgWeek != null) {
                    holder.chart.setData(getLineDataFromDataSet(MainActivity.entriesAvgWeek, color, valueAvgFormatterWeek));
                    holder.titleView.setText(R.string.chart_avg_mag_week);
                    holder.titleAvgView.setText(R.string.avg_max);
                    holder.averageView.setText(MainActivity.avgMaxWeek);
                    holder.titleEventsView.setText(R.string.avg_min);
                    holder.countView.setText(MainActivity.avgMinWeek);
                    if (animation) holder.chart.animateY(ANIMATION_DURATION);
                }
            }
            // Turns animation off once the final position has been bound. On a screen that cannot
            // show every card, that happens only after scrolling to the end, so earlier cards
            // scrolled back into view may animate again until then.
            if (pPosition == UI_ORDER.length - 1) {
                animation = false;
            }
        }

        @Override
        public int getItemViewType(int pos) {
            // The saved card type doubles as the view type, which keeps each type in its own
            // holder pool.
            return UI_ORDER[pos];
        }

        @Override
        public int getItemCount() {
            return UI_ORDER.length;
        }
    }

    public void setPadding(int bottom) {
        // A call made before onCreateView is ignored and is not stored, so the padding must be set
        // again after the view exists.
        if (view != null) {
            view.setPadding(0, 0, 0, bottom);
            bottomPadding = bottom;
        }
    }


    /*MPChart methods*/
    private void setupChart(LineChart chart, int color, IAxisValueFormatter formatter, CustomMarker markerview) {
        if (chart != null) {
            Description description = new Description();
            // An empty description hides the library's default description label.
            description.setText("");
            chart.invalidate();
            chart.setMarker(markerview);
            chart.setDrawMarkers(DRAW_MARKERS);
            // Shown in the card's colour until setData supplies entries.
            chart.setNoDataText(getString(R.string.loading_chart));
            chart.setNoDataTextColor(color);
            // The library draws value labels only while the number of visible entries stays under
            // this limit.
            chart.setMaxVisibleValueCount(VARIABLE_COUNT);
            chart.setGridBackgroundColor(GRID_BACKGROUND_COLOR);
            chart.setBorderColor(BORDER_COLOR);
            chart.setDescription(description);
            chart.setHighlightPerDragEnabled(DRAG_ENABLED);
            chart.setHighlightPerTapEnabled(TAP_ENABLED);
            // These interaction and axis options come from user preferences. The defaults are
            // pinch zoom and touch on, double-tap zoom off, the right axis hidden, and grid lines
            // off.
            chart.setPinchZoom(prefs.getBoolean(getString(R.string.chartzoom_key), true));
            chart.setTouchEnabled(prefs.getBoolean(getString(R.string.charttouch_key), true));
            chart.getLegend().setEnabled(LEGEND_ENABLED);
            chart.setDoubleTapToZoomEnabled(prefs.getBoolean(getString(R.string.chartdoubletap_key), false));
            chart.setDrawGridBackground(DRAW_GRID_BACKGROUND);
            chart.getAxisRight().setEnabled(prefs.getBoolean(getString(R.string.charthbothaxis_key), false));
            chart.getAxisRight().setDrawLabels(DRAW_LABELS);
            chart.getAxisRight().setDrawGridLines(prefs.getBoolean(getString(R.string.charthoriz_key), false));
            // Both y axes start at zero, so lines show absolute counts and magnitudes rather than
            // a zoomed range.
            chart.getAxisRight().setAxisMinimum(AXIS_MIN);
            chart.getAxisRight().setTextSize(TEXT_SIZE);
            chart.getAxisRight().setGridLineWidth(GRID_WIDTH);
            chart.getAxisRight().setDrawAxisLine(DRAW_AXIS_LINE);
            chart.getAxisRight().setGridColor(ContextCompat.getColor(context, R.color.chartAxisColor));
            chart.getAxisRight().setTextColor(ContextCompat.getColor(context, R.color.chartTextColor));
            chart.getAxisLeft().setEnabled(AXIS_ENABLED);
            chart.getAxisLeft().setDrawLabels(DRAW_LABELS);
            chart.getAxisLeft().setDrawGridLines(prefs.getBoolean(getString(R.string.charthoriz_key), false));
            chart.getAxisLeft().setAxisMinimum(AXIS_MIN);
            chart.getAxisLeft().setTextSize(TEXT_SIZE);
            chart.getAxisLeft().setGridLineWidth(GRID_WIDTH);
            chart.getAxisLeft().setDrawAxisLine(DRAW_AXIS_LINE);
            chart.getAxisLeft().setGridColor(ContextCompat.getColor(context, R.color.chartAxisColor));
            chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.chartTextColor));
            // The caller's formatter decides whether the x axis shows hour numbers or weekday
            // names.
            chart.getXAxis().setValueFormatter(formatter);
            chart.getXAxis().setEnabled(AXIS_ENABLED);
            chart.getXAxis().setDrawLabels(DRAW_LABELS);
            chart.getXAxis().setDrawGridLines(prefs.getBoolean(getString(R.string.chartvertical_key), false));
            chart.getXAxis().setAxisMinimum(AXIS_MIN);
            chart.getXAxis().setTextSize(TEXT_SIZE);
            chart.getXAxis().setGridLineWidth(GRID_WIDTH);
            chart.getXAxis().setDrawAxisLine(DRAW_AXIS_LINE);
            chart.getXAxis().setGridColor(ContextCompat.getColor(context, R.color.chartAxisColor));
            chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.chartTextColor));
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        }
    }

    private LineData getLineDataFromDataSet(List<Entry> entries, int color, IValueFormatter valueFormat) {
        // Builds one data set from the entries with no label, since the legend is disabled in
        // setupChart. The same colour is used for the line, points, fill and highlight.
        LineDataSet set = new LineDataSet(entries, null);
        set.setLineWidth(LINE_WIDTH);
        set.setCircleColor(color);
        // Point circles and area fill appear only when their preferences are on, and both default
        // to off.
        set.setDrawCircles(prefs.getBoolean(getString(R.string.chartpoints_key), false));
        set.setCircleHoleRadius(CIRCLE_HOLE_RADIUS);
        set.setDrawCircleHole(false);
        set.setCircleRadius(CIRCLE_RADIUS);
        set.setValueTextSize(TEXT_SIZE);
        set.setHighlightEnabled(true);
        set.setDrawVerticalHighlightIndicator(true);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setHighlightLineWidth(HIGHTLIGHT_LINE_WIDTH);
        set.setHighLightColor(color);
        set.setDrawFilled(prefs.getBoolean(getString(R.string.chartfilled_key), false));
        set.setFillAlpha(FILL_ALPHA);
        set.setFillColor(color);
        set.setColor(color);
        set.setValueFormatter(valueFormat);
        // Smoothed horizontal Bézier lines are the default. Turning the preference off leaves the
        // library's straight-segment mode.
        if (prefs.getBoolean(getString(R.string.chartroundline_key), true)) {
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        }
        LineData data = new LineData();
        data.addDataSet(set);
        return data;
    }
}
