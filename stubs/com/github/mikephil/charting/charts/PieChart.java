// Stand-in for MPAndroidChart 3.1.0's PieChart (with PieRadarChartBase folded in): the slices of one set clockwise
// from 12 o'clock, with an optional hole, entry labels and values; a tap on a slice selects it and moves it out.
// It doesn't rotate.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * drawChart stores the centre and radius that pick later reads, so a tap is measured against the
 * pie as last drawn. The slices are painted first, then the hole, then the values and labels.
 */
public class PieChart extends Chart<PieData> {

    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private boolean drawEntryLabels = true;
    private boolean usePercentValues;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 12f;

    private float centerX;
    private float centerY;
    private float radius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
        invalidate();
    }

    /** No centre text is ever given, so there is nothing to show or hide. */
    public void setDrawCenterText(boolean enabled) {
    }

    /** Slices are drawn with straight ends only. */
    public void setDrawRoundedSlices(boolean enabled) {
    }

    /** The hole is always painted over the slices. */
    public void setDrawSlicesUnderHole(boolean enabled) {
    }

    /** The pie never turns. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    /** true: the values drawn on the slices are their percentages of the whole. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
        invalidate();
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
        invalidate();
    }

    private PieDataSet set() {
        return mData.getDataSetCount() > 0 ? mData.getDataSetByIndex(0) : null;
    }

    private float total(PieDataSet set) {
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        return total;
    }

    /** One mark per slice that has a label. */
    @Override
    protected List<LegendItem> legendItems() {
        List<LegendItem> items = new ArrayList<>();
        PieDataSet set = set();
        if (set != null) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                String label = set.getEntryForIndex(i).getLabel();
                if (label != null && label.length() > 0) {
                    items.add(new LegendItem(label, set.getColor(i), set.getFormSize(), set.getFormLineWidth()));
                }
            }
        }
        return items;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = set();
        if (set == null) {
            return;
        }
        float shift = dp(set.getSelectionShift());
        centerX = area.centerX();
        centerY = area.centerY();
        radius = Math.min(area.width(), area.height()) / 2f - shift;
        float total = total(set);
        if (radius <= 0 || total <= 0) {
            return;
        }
        float gap = set.getSliceSpace() > 0 && set.getEntryCount() > 1
                ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;
        float start = -90f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            if (sweep > 0) {
                float dx = 0, dy = 0;
                if (isHighlighted(0, i)) {
                    double middle = Math.toRadians(start + sweep / 2f);
                    dx = (float) Math.cos(middle) * shift;
                    dy = (float) Math.sin(middle) * shift;
                }
                paint.setColor(set.getColor(i));
                RectF oval = new RectF(centerX - radius + dx, centerY - radius + dy,
                        centerX + radius + dx, centerY + radius + dy);
                canvas.drawArc(oval, start + gap / 2f, Math.max(sweep - gap, 0.1f), true, paint);
            }
            start += sweep;
        }
        // No translucent ring is drawn around the hole. MPAndroidChart draws one by default,
        // reaching 55 percent of the radius.
        float hole = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        if (hole > 0) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, hole, paint);
        }

        float textRadius = hole > 0 ? (radius + hole) / 2f : radius * 0.65f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        start = -90f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.abs(e.getValue()) / total * 360f;
            double middle = Math.toRadians(start + sweep / 2f);
            float x = centerX + (float) Math.cos(middle) * textRadius;
            float y = centerY + (float) Math.sin(middle) * textRadius;
            start += sweep;
            if (sweep <= 0) {
                continue;
            }
            textPaint.setTextSize(dp(entryLabelTextSize));
            float lineHeight = textPaint.descent() - textPaint.ascent();
            boolean label = drawEntryLabels && e.getLabel() != null && e.getLabel().length() > 0;
            if (set.isDrawValuesEnabled()) {
                // The " %" sign is always added here, and a whole percentage loses its ".0".
                // MPAndroidChart hands the percentage to the set's value formatter, and only a
                // PercentFormatter adds the sign with one fixed decimal.
                String value = usePercentValues
                        ? formatValue(Math.round(Math.abs(e.getValue()) / total * 1000f) / 10f) + " %"
                        : formatValue(e.getValue());
                // Values are always white here. MPAndroidChart uses the set's value text colour,
                // black by default.
                textPaint.setColor(Color.WHITE);
                canvas.drawText(value, x, label ? y : y + lineHeight / 3f, textPaint);
                y += lineHeight;
            }
            if (label) {
                textPaint.setColor(entryLabelColor);
                canvas.drawText(e.getLabel(), x, y + lineHeight / 3f, textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** The slice under the tap; its highlight's x is the slice's index. */
    @Override
    protected Pick pick(float px, float py) {
        PieDataSet set = set();
        float distance = (float) Math.hypot(px - centerX, py - centerY);
        if (set == null || radius <= 0 || distance > radius) {
            return null;
        }
        float total = total(set);
        double angle = (Math.toDegrees(Math.atan2(py - centerY, px - centerX)) + 90 + 360) % 360;
        float start = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = total > 0 ? Math.abs(e.getValue()) / total * 360f : 0f;
            if (sweep > 0 && angle >= start && angle < start + sweep) {
                return new Pick(e, new Highlight(i, e.getValue(), 0));
            }
            start += sweep;
        }
        return null;
    }
}
