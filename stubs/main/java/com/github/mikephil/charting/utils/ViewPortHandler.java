// Stand-in for MPAndroidChart 3.0 (no registry here serves the library). It only appears as a
// parameter of IValueFormatter; the stand-in draws no value labels, so it holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
