/*
 * Launches MainActivity and checks the statistics cards: their titles and order, and the figures
 * each card shows against its own chart data and against MainActivity.mList. It also checks that a
 * dragged order survives a new launch and that the toolbar takes its colour from the card on top.
 * text, data and sum read a card's label, its chart's first data set, and that set's y values
 * summed as ints.
 */
package com.talvetor.xhafe.earthquake.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.MainActivity;
import com.talvetor.xhafe.earthquake.objects.Earthquake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static LineDataSet data(View card) {
        return ((LineChart) card.findViewById(R.id.chartWorldDay)).getData().getDataSets().get(0);
    }

    private static int sum(LineDataSet set) {
        int sum = 0;
        for (Entry entry : set.getEntries()) sum += (int) entry.getY();
        return sum;
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    public void statsTabShowsFiveChartCardsWithTheirFigures() throws Exception {
        MainActivity main = Launch.main().get();
        RecyclerView cards = main.findViewById(R.id.recycleView);
        int[] titles = {R.string.earthquakes_on_world_last_day_chart, R.string.earthquakes_on_world_last_week_chart,
                R.string.chart_avg_mag, R.string.chart_avg_mag_week, R.string.monitoring_statistics};
        for (int i = 0; i < titles.length; i++)
            assertEquals(main.getString(titles[i]), text(cards.getChildAt(i), R.id.titleView));

        View day = cards.getChildAt(0);
        // One entry per hour, and the count shown is the sum of those entries.
        assertEquals(24, data(day).getEntries().size());
        assertEquals(String.valueOf(sum(data(day))), text(day, R.id.countvalue2));

        // The week card counts the stored events since local midnight six days ago.
        Calendar since = Calendar.getInstance();
        since.set(Calendar.HOUR_OF_DAY, 0);
        since.set(Calendar.MINUTE, 0);
        since.set(Calendar.SECOND, 0);
        since.set(Calendar.MILLISECOND, 0);
        // Midnight today minus six days covers seven days, today included. With 15 such events the
        // average shown would be 15 / 7 = 2, by integer division.
        since.add(Calendar.DATE, -6);
        int week = 0;
        for (Earthquake earthquake : MainActivity.mList)
            if (earthquake.timeMills >= since.getTimeInMillis()) week++;
        View weekCard = cards.getChildAt(1);
        assertEquals(week, sum(data(weekCard)));
        assertEquals(String.valueOf(week), text(weekCard, R.id.countvalue2));
        assertEquals(String.valueOf(week / 7), text(weekCard, R.id.averagevalue2));
        assertEquals("5.4", text(weekCard, R.id.maxvalue2));
    }

    @Test
    public void draggedCardOrderIsKeptForTheNextStart() throws Exception {
        MainActivity main = Launch.main().get();
        RecyclerView cards = main.findViewById(R.id.recycleView);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // The recycler view's first item decoration is its ItemTouchHelper; its private callback
        // is read by reflection to drive a drag without touch events.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(cards.getItemDecorationAt(0));
        // A drag of the top card one place down, then the drop.
        RecyclerView.ViewHolder top = cards.findViewHolderForAdapterPosition(0);
        drag.onMove(cards, top, cards.findViewHolderForAdapterPosition(1));
        drag.clearView(cards, top);
        // Lets posted work finish before a fresh launch, which should show the week card first and
        // the day card second.
        Launch.settle();

        cards = Launch.main().get().findViewById(R.id.recycleView);
        assertEquals(main.getString(R.string.earthquakes_on_world_last_week_chart), text(cards.getChildAt(0), R.id.titleView));
        assertEquals(main.getString(R.string.earthquakes_on_world_last_day_chart), text(cards.getChildAt(1), R.id.titleView));
    }

    @Test
    public void barsTakeTheColourOfTheTopCard() throws Exception {
        MainActivity main = Launch.main().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        RecyclerView cards = main.findViewById(R.id.recycleView);
        View toolbar = main.findViewById(R.id.toolbar);
        int orange = ContextCompat.getColor(main, R.color.orangePrimary);

        // Scrolled until an average-magnitude card is on top.
        while (!text(cards.getChildAt(0), R.id.titleView).equals(main.getString(R.string.chart_avg_mag)))
            cards.scrollBy(0, 50);
        // A second of main-looper time lets the colour change that follows the scroll run before
        // the toolbar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(orange, ((ColorDrawable) toolbar.getBackground()).getColor());

        // With the setting off the bars keep their colour.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.charts_color_clone), false).commit();
        // commit above stores the setting at once. The list then goes back to the top and one
        // pixel further, and after a second the toolbar is still orange with the day card at
        // position 0.
        cards.scrollToPosition(0);
        cards.scrollBy(0, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(orange, ((ColorDrawable) toolbar.getBackground()).getColor());
    }
}
