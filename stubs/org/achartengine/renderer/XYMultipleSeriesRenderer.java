// Stand-in for achartengine's XYMultipleSeriesRenderer: the chart-wide drawing settings (ranges,
// margins, colours, labels) that the stand-in BarChart uses. Settings for features this stand-in
// does not have (zoom, pan, legend, grid, axes, titles) are accepted and ignored.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain getters and setters over a single y scale, unlike achartengine, which keeps per-scale
 * arrays of ranges and label colours for several y axes.
 */
public class XYMultipleSeriesRenderer {

    /** achartengine's "no colour": fully transparent. */
    public static final int NO_COLOR = Color.argb(0, 1, 1, 1);

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private final Map<Double, String> mXTextLabels = new LinkedHashMap<>();
    /**
     * An unset axis end is NaN here, which BarChart.range tests with Double.isNaN. achartengine
     * marks an unset end with MathHelper.NULL_VALUE (Double.MAX_VALUE), so a caller that compares
     * against that constant would take every end here as set.
     */
    private double mXMin = Double.NaN;
    private double mXMax = Double.NaN;
    private double mYMin = Double.NaN;
    private double mYMax = Double.NaN;
    private int mYLabels = 5;
    private double mBarSpacing = 0;
    private boolean mShowLabels = true;
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int mMarginsColor = NO_COLOR;
    private boolean mAntialiasing = true;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private int[] mMargins = new int[]{20, 30, 10, 20};
    private float mLabelsTextSize = 10;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public double getXAxisMin() {
        return mXMin;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public double getXAxisMax() {
        return mXMax;
    }

    public void setYAxisMin(double min) {
        mYMin = min;
    }

    public double getYAxisMin() {
        return mYMin;
    }

    public void setYAxisMax(double max) {
        mYMax = max;
    }

    public double getYAxisMax() {
        return mYMax;
    }

    /** Approximate number of numeric x labels; this stand-in draws only the x text labels. */
    public void setXLabels(int xLabels) {
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    /** Space between bars as a fraction of a bar's width. */
    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    /** Only scale 0 (the single y axis this stand-in draws) is kept. */
    public void setYLabelsColor(int scale, int color) {
        if (scale == 0) {
            mYLabelsColor = color;
        }
    }

    public int getYLabelsColor() {
        return mYLabelsColor;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    // Accepted for the caller; this stand-in has no zoom, pan, legend, grid, axes or titles.

    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setZoomRate(float rate) {
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setFitLegend(boolean fit) {
    }

    public void setInScroll(boolean inScroll) {
    }

    public void setShowGrid(boolean showGrid) {
    }

    public void setShowGridX(boolean showGrid) {
    }

    public void setShowGridY(boolean showGrid) {
    }

    public void setShowAxes(boolean showAxes) {
    }

    public void setAxisTitleTextSize(float textSize) {
    }

    public void setXTitle(String title) {
    }

    public void setChartTitle(String title) {
    }

    public void setChartTitleTextSize(float textSize) {
    }
}
