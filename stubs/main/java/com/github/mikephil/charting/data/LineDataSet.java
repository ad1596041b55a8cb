// Stand-in for MPAndroidChart 3.0 (no registry here serves the library): one line of a chart.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public class LineDataSet {

    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    // The caller's list itself is kept, so entries it adds later are drawn on the next invalidate.
    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private Mode mode = Mode.LINEAR;
    private IValueFormatter valueFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public Mode getMode() {
        return mode;
    }

    /** Kept only; every mode is drawn as straight segments. */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** Kept only; the stand-in draws no value labels. */
    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    // Appearance the stand-in does not draw (circles, fill, value text, highlight lines).
    public void setCircleColor(int color) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setCircleHoleRadius(float radius) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setDrawFilled(boolean enabled) {
    }

    public void setFillColor(int color) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setValueTextSize(float size) {
    }

    public void setHighLightColor(int color) {
    }

    public void setHighlightLineWidth(float width) {
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }
}
