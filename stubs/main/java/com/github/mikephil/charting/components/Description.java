// Stand-in for MPAndroidChart 3.0 (no registry here serves the library). Kept, not drawn.
package com.github.mikephil.charting.components;

public class Description {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
