// Stand-in for MPAndroidChart 3.0 (no registry here serves the library): a highlighted point,
// handed to MarkerView.refreshContent. The stand-in chart highlights nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
