// Stand-in for MPAndroidChart 3.1.0's YAxis: a vertical axis (left or right) of bar and line charts, or the
// radial scale of a radar chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private final AxisDependency side;
    private boolean drawZeroLine;
    private float minWidth;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    /** Least width of the axis' label column, in dp. */
    public void setMinWidth(float width) {
        minWidth = width;
    }

    public float getMinWidth() {
        return minWidth;
    }

    /** true: the axis starts at 0; false: at the data's minimum. */
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) {
            setAxisMinimum(0f);
        } else {
            resetAxisMinimum();
        }
    }
}
