// Stand-in for MPAndroidChart 3.1.0's RadarChart: a web of spokes (one per entry) and rings at the y axis' label
// values, with one polygon per set. The callers name no spokes, so the x axis draws nothing here; no tap selects.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;

/**
 * drawChart takes the spoke count and y range over all sets and lets the y axis choose its ring
 * values. It then draws the web, the ring labels and each set's outline in that order.
 */
public class RadarChart extends Chart<RadarData> {

    private final YAxis yAxis = new YAxis(YAxis.AxisDependency.LEFT);

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The radial scale: from the centre (its minimum) to the outer ring (its maximum). */
    public YAxis getYAxis() {
        return yAxis;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        int spokes = 0;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            RadarDataSet set = mData.getDataSetByIndex(i);
            spokes = Math.max(spokes, set.getEntryCount());
            if (set.getEntryCount() > 0) {
                min = Math.min(min, set.getYMin());
                max = Math.max(max, set.getYMax());
            }
        }
        float radius = Math.min(area.width(), area.height()) / 2f - dp(8);
        if (spokes == 0 || radius <= 0) {
            return;
        }
        yAxis.calculate(min, max);
        float cx = area.centerX();
        float cy = area.centerY();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.rgb(200, 200, 200));
        for (int k = 0; k < spokes; k++) {
            canvas.drawLine(cx, cy, pointX(cx, radius, k, spokes), pointY(cy, radius, k, spokes), paint);
        }
        float[] rings = yAxis.labelValues();
        // Disabling the y axis hides the rings here. In MPAndroidChart the inner web is still
        // drawn and only the axis labels go.
        if (yAxis.isEnabled()) {
            for (float v : rings) {
                float r = fraction(v) * radius;
                if (r > 0) {
                    canvas.drawPath(polygon(cx, cy, spokes, r, null), paint);
                }
            }
            if (yAxis.isDrawLabelsEnabled()) {
                textPaint.setTextSize(dp(yAxis.getTextSize()));
                textPaint.setColor(yAxis.getTextColor());
                for (float v : rings) {
                    canvas.drawText(yAxis.format(v, rings), cx + dp(3), cy - fraction(v) * radius, textPaint);
                }
            }
        }

        for (int i = 0; i < mData.getDataSetCount(); i++) {
            RadarDataSet set = mData.getDataSetByIndex(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            float[] r = new float[spokes];
            for (int k = 0; k < spokes; k++) {
                r[k] = k < set.getEntryCount() ? fraction(set.getEntryForIndex(k).getY()) * radius : 0f;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor(0));
            canvas.drawPath(polygon(cx, cy, spokes, 0, r), paint);
            if (set.isDrawValuesEnabled()) {
                for (int k = 0; k < set.getEntryCount() && k < spokes; k++) {
                    drawValue(canvas, set.getEntryForIndex(k).getY(), pointX(cx, r[k], k, spokes),
                            pointY(cy, r[k], k, spokes) - dp(4));
                }
            }
        }
    }

    private float fraction(float value) {
        float f = (value - yAxis.getMin()) / (yAxis.getMax() - yAxis.getMin());
        return Math.max(0f, Math.min(1f, f));
    }

    /** A closed polygon through the spokes at radius r (or at radii[k] on spoke k). */
    private Path polygon(float cx, float cy, int spokes, float r, float[] radii) {
        Path path = new Path();
        for (int k = 0; k < spokes; k++) {
            float rk = radii == null ? r : radii[k];
            float x = pointX(cx, rk, k, spokes);
            float y = pointY(cy, rk, k, spokes);
            if (k == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    /** Spoke k of n points up for k = 0 and goes round clockwise. */
    private static float pointX(float cx, float r, int k, int n) {
        return cx + (float) Math.cos(Math.toRadians(-90 + 360.0 * k / n)) * r;
    }

    private static float pointY(float cy, float r, int k, int n) {
        return cy + (float) Math.sin(Math.toRadians(-90 + 360.0 * k / n)) * r;
    }
}
