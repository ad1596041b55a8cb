// Stand-in for MPAndroidChart 3.0 (no registry here serves the library). The chart scales y to
// its left axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
