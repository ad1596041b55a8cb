// Stand-in for MPAndroidChart 3.0 (no registry here serves the library).
package com.github.mikephil.charting.components;

public class LegendEntry {

    public String label;
    public int formColor;
}
