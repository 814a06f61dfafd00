// Stand-in for achartengine's BarChart, drawing range bars (the only kind the app asks for): each
// series' points are read in pairs (x, low) (x, high), and each pair is drawn as one bar from low
// to high in the series renderer's colour. Margins, background and text labels follow the
// XYMultipleSeriesRenderer.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Maps the axis ranges onto the area inside the margins and fills one rectangle per point pair, so
 * every chart made here is a range chart. achartengine's BarChart instead draws each point as a
 * bar up from the axis and leaves low-high pairs to its RangeBarChart. It also draws axes, grid,
 * legend and title, which this one does not.
 */
public class BarChart {

    public enum Type {
        DEFAULT
    }

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;

    /**
     * The type is ignored here. achartengine keeps it to choose plain or stacked bars, and its
     * Type also has STACKED.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setStyle(Paint.Style.FILL);
        int[] margins = mRenderer.getMargins();
        int left = x + margins[1];
        int top = y + margins[0];
        int right = x + width - margins[3];
        int bottom = y + height - margins[2];

        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        if (Color.alpha(mRenderer.getMarginsColor()) != 0) {
            paint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, top, paint);
            canvas.drawRect(x, bottom, x + width, y + height, paint);
            canvas.drawRect(x, top, left, bottom, paint);
            canvas.drawRect(right, top, x + width, bottom, paint);
        }

        double[] range = range();
        double xMin = range[0], xMax = range[1], yMin = range[2], yMax = range[3];
        if (xMax <= xMin || yMax <= yMin || right <= left || bottom <= top) {
            return;
        }
        double xScale = (right - left) / (xMax - xMin);
        double yScale = (bottom - top) / (yMax - yMin);
        float halfBar = (float) (xScale / (2 * (1 + mRenderer.getBarSpacing())));

        int seriesCount = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < seriesCount; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
            for (int k = 0; k + 1 < series.getItemCount(); k += 2) {
                float cx = (float) (left + (series.getX(k) - xMin) * xScale);
                double low = Math.min(series.getY(k), series.getY(k + 1));
                double high = Math.max(series.getY(k), series.getY(k + 1));
                canvas.drawRect(cx - halfBar, (float) (bottom - (high - yMin) * yScale),
                        cx + halfBar, (float) (bottom - (low - yMin) * yScale), paint);
            }
        }

        if (mRenderer.isShowLabels()) {
            paint.setTextSize(mRenderer.getLabelsTextSize());
            paint.setColor(mRenderer.getXLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            float labelY = bottom + mRenderer.getLabelsTextSize() * 4 / 3;
            for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
                canvas.drawText(label.getValue(), (float) (left + (label.getKey() - xMin) * xScale), labelY, paint);
            }
            int steps = mRenderer.getYLabels();
            if (steps > 0) {
                DecimalFormat format = new DecimalFormat("#.##");
                paint.setColor(mRenderer.getYLabelsColor());
                paint.setTextAlign(mRenderer.getYLabelsAlign());
                for (int s = 0; s <= steps; s++) {
                    double value = yMin + (yMax - yMin) * s / steps;
                    canvas.drawText(format.format(value), left - 4,
                            (float) (bottom - (value - yMin) * yScale) + mRenderer.getLabelsTextSize() / 3, paint);
                }
            }
        }
    }

    /** The renderer's x and y ranges; an unset end comes from the data. */
    private double[] range() {
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            for (int k = 0; k < series.getItemCount(); k++) {
                xMin = Math.min(xMin, series.getX(k));
                xMax = Math.max(xMax, series.getX(k));
                yMin = Math.min(yMin, series.getY(k));
                yMax = Math.max(yMax, series.getY(k));
            }
        }
        return new double[]{
                Double.isNaN(mRenderer.getXAxisMin()) ? xMin - 0.5 : mRenderer.getXAxisMin(),
                Double.isNaN(mRenderer.getXAxisMax()) ? xMax + 0.5 : mRenderer.getXAxisMax(),
                Double.isNaN(mRenderer.getYAxisMin()) ? yMin : mRenderer.getYAxisMin(),
                Double.isNaN(mRenderer.getYAxisMax()) ? yMax : mRenderer.getYAxisMax()};
    }
}
