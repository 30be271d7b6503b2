// Stand-in for MPAndroidChart 3.1.0's AxisBase: range, labels, grid and limit lines of an axis.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an axis' settings and works out its range and label values; calculate must run before
 * getMin, getMax or labelValues give anything but 0.
 */
public abstract class AxisBase extends ComponentBase {

    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean customMin;
    private boolean customMax;
    private float axisMinimum;
    private float axisMaximum;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private boolean forceLabels;

    /** The range in use, worked out by calculate() when the chart draws. */
    private float mMin;
    private float mMax;

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    public void resetAxisMinimum() {
        customMin = false;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    public void resetAxisMaximum() {
        customMax = false;
    }

    public boolean isCustomMin() {
        return customMin;
    }

    public boolean isCustomMax() {
        return customMax;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** The smallest step between two labels; setting it switches it on. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    /** About count labels; exactly count, evenly spread from min to max, when force is true. */
    public void setLabelCount(int count, boolean force) {
        // Counts above 25 are kept here, while the library caps them at 25.
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    /** Works out the range from the data bounds, keeping a set minimum or maximum. */
    public void calculate(float dataMin, float dataMax) {
        float min = customMin ? axisMinimum : dataMin;
        float max = customMax ? axisMaximum : dataMax;
        // Inverted or non-finite bounds fall back to 0..1 here, a reset the library does not make.
        if (min > max || Float.isInfinite(min) || Float.isInfinite(max) || Float.isNaN(min) || Float.isNaN(max)) {
            min = customMin ? axisMinimum : 0f;
            max = customMax ? axisMaximum : min + 1f;
        }
        // An empty range grows by 1 at one end only, so data 5..5 gives 5..6, where the library
        // gives 4..6.
        if (max == min) {
            if (!customMax) {
                max = min + 1f;
            } else if (!customMin) {
                min = max - 1f;
            } else {
                max = min + 1f;
            }
        }
        mMin = min;
        mMax = max;
    }

    public float getMin() {
        return mMin;
    }

    public float getMax() {
        return mMax;
    }

    /** The label values in [min, max]. */
    public float[] labelValues() {
        float range = mMax - mMin;
        if (range <= 0) {
            return new float[]{mMin};
        }
        if (forceLabels) {
            float[] values = new float[labelCount];
            for (int i = 0; i < labelCount; i++) {
                values[i] = mMin + range * i / (labelCount - 1);
            }
            return values;
        }
        float step = niceStep(range / labelCount);
        if (granularityEnabled && step < granularity) {
            step = granularity;
        }
        List<Float> values = new ArrayList<>();
        double first = Math.ceil(mMin / step) * step;
        for (double v = first; v <= mMax + step * 1e-4; v += step) {
            values.add((float) v);
        }
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    /** The text of a label: as many decimals as the label step needs, at most two. */
    public String format(float value, float[] labels) {
        float step = labels.length > 1 ? Math.abs(labels[1] - labels[0]) : 1f;
        int decimals = step >= 1f || step == 0f ? 0 : Math.min(2, (int) Math.ceil(-Math.log10(step)));
        if (decimals == 0) {
            return String.valueOf(Math.round(value));
        }
        return String.format(java.util.Locale.US, "%." + decimals + "f", value);
    }

    private static float niceStep(float raw) {
        if (raw <= 0) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / magnitude;
        double nice = r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }
}
