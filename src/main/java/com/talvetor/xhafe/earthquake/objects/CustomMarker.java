/*
 * A chart marker that shows the highlighted entry's x and y as two text lines and keeps itself
 * inside the chart canvas. The constructors differ only in whether a day-label array and an
 * average flag are set. refreshContent picks one of four text layouts from those two values, and
 * draw clamps the position before painting.
 */
package com.talvetor.xhafe.earthquake.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import com.talvetor.xhafe.earthquake.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

@SuppressLint("ViewConstructor")
public class CustomMarker extends MarkerView {

    /**
     * Labels indexed by the entry's x value; when null, x is shown as a plain number.
     */
    private String[] days;
    /**
     * When true, y is printed with its decimals under the average title; when false, y is cast to
     * int.
     */
    private boolean average = false;

    private TextView firstLineTitle;
    private TextView firstLine;
    private TextView secondLineTitle;
    private TextView secondLine;

    public CustomMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        firstLineTitle = findViewById(R.id.firstLineTitle);
        firstLine = findViewById(R.id.firstLine);
        secondLineTitle = findViewById(R.id.secondLineTitle);
        secondLine = findViewById(R.id.secondLine);
    }

    public CustomMarker(Context context, int layoutResource, String[] days) {
        super(context, layoutResource);
        this.days = days;
        firstLineTitle = findViewById(R.id.firstLineTitle);
        firstLine = findViewById(R.id.firstLine);
        secondLineTitle = findViewById(R.id.secondLineTitle);
        secondLine = findViewById(R.id.secondLine);
    }

    public CustomMarker(Context context, int layoutResource, boolean average) {
        super(context, layoutResource);
        this.average = average;
        firstLineTitle = findViewById(R.id.firstLineTitle);
        firstLine = findViewById(R.id.firstLine);
        secondLineTitle = findViewById(R.id.secondLineTitle);
        secondLine = findViewById(R.id.secondLine);
    }

    public CustomMarker(Context context, int layoutResource, String[] days, boolean average) {
        super(context, layoutResource);
        this.days = days;
        this.average = average;
        firstLineTitle = findViewById(R.id.firstLineTitle);
        firstLine = findViewById(R.id.firstLine);
        secondLineTitle = findViewById(R.id.secondLineTitle);
        secondLine = findViewById(R.id.secondLine);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // With days set, x is truncated to an int index, so an entry at x = 2.0 shows days[2], and
        // an x outside the array's range throws. The average branches print y unrounded, so 3.5
        // stays 3.5, while the other branches cast it, so 3.9 prints as 3.
        if (days != null && average) {
            // The day label takes the place of the first line's title, so that title is hidden.
            firstLineTitle.setVisibility(GONE);
            firstLine.setText(days[(int) e.getX()]);
            secondLineTitle.setText(R.string.marker_avg);
            secondLine.setText(String.valueOf(e.getY()));
        } else if(days != null) {
            firstLineTitle.setVisibility(GONE);
            firstLine.setText(days[(int) e.getX()]);
            secondLine.setText(String.valueOf((int)e.getY()));
        } else if (average) {
            firstLine.setText(String.valueOf((int)e.getX()));
            secondLineTitle.setText(R.string.marker_avg);
            secondLine.setText(String.valueOf(e.getY()));
        } else {
            firstLine.setText(String.valueOf((int)e.getX()));
            secondLine.setText(String.valueOf((int)e.getY()));
        }

        // Runs after the texts are set so that the base class lays out the view with the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        int height = canvas.getHeight();
        int width = canvas.getWidth();

        // keep the marker inside the canvas
        if(posX > width - getWidth()) posX = width - getWidth();
        if(posY > height - getHeight()) posY = height - getHeight();

        // translate to the correct position and draw
        canvas.translate(posX, posY);
        draw(canvas);
        // Undoing the translation hands the canvas back as the chart passed it, so whatever the
        // chart draws next is not shifted.
        canvas.translate(-posX, -posY);
    }
}
