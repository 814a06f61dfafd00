// Stand-in for achartengine's XYSeriesRenderer: how one series is drawn (its colour).
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {

    private int mColor = Color.BLUE;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /** Accepted for the caller; this stand-in draws no value labels on the bars. */
    public void setChartValuesTextSize(float textSize) {
    }

    /** Accepted for the caller; this stand-in draws no value labels on the bars. */
    public void setDisplayChartValues(boolean display) {
    }
}
