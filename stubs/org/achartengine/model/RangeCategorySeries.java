// Stand-in for achartengine's RangeCategorySeries: one (minimum, maximum) range per category.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class RangeCategorySeries {

    private final String mTitle;
    private final List<Double> mMinValues = new ArrayList<>();
    private final List<Double> mMaxValues = new ArrayList<>();

    public RangeCategorySeries(String title) {
        mTitle = title;
    }

    public void add(double minValue, double maxValue) {
        mMinValues.add(minValue);
        mMaxValues.add(maxValue);
    }

    public void clear() {
        mMinValues.clear();
        mMaxValues.clear();
    }

    /**
     * Category k becomes two points at x = k + 1: (k + 1, min) then (k + 1, max). The range bar
     * chart reads the points in pairs.
     */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(mTitle);
        for (int k = 0; k < mMinValues.size(); k++) {
            series.add(k + 1, mMinValues.get(k));
            series.add(k + 1, mMaxValues.get(k));
        }
        return series;
    }
}
