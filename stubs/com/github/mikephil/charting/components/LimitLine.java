// Stand-in for MPAndroidChart 3.1.0's LimitLine: a horizontal line across a bar or line chart at a value of its
// axis, with a label.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {

    public enum LimitLabelPosition {
        RIGHT_TOP,
        RIGHT_BOTTOM
    }

    private final float limit;
    private final String label;
    private float lineWidth = 2f;
    private int lineColor = Color.RED;
    private float[] dash;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** Dashes lineLength long with spaceLength gaps, starting at phase (all in dp). */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[]{lineLength, spaceLength, phase};
    }

    /** {line, space, phase} in dp, or null for a solid line. */
    public float[] getDash() {
        return dash;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        labelPosition = position;
    }

    public LimitLabelPosition getLabelPosition() {
        return labelPosition;
    }
}
