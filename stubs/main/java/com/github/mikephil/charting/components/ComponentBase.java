// Stand-in for MPAndroidChart 3.0 (no registry here serves the library): what the legend and
// the axes share.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // The stand-in draws no text for legends or axes.
    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }
}
