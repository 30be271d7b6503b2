// Stand-in for MPAndroidChart 3.1.0's BarChart: one bar per entry, growing from 0; a tap on a bar selects it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class BarChart extends BarLineChartBase<BarData> {

    /** Width of a bar in x units. */
    private static final float BAR_WIDTH = 0.85f;

    private boolean drawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** true: a grey shadow fills each bar's column behind it. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    /** Bars here are never stacked, so selecting a bar always selects the whole bar. */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    @Override
    protected float xSpace() {
        // Half a bar of room is always added at each end here. The library widens the x range this
        // way only after setFitBars(true), and otherwise cuts the outer bars in half.
        return BAR_WIDTH / 2f;
    }

    @Override
    protected boolean yRangeIncludesZero() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float left = toPxX(e.getX() - BAR_WIDTH / 2f);
                float right = toPxX(e.getX() + BAR_WIDTH / 2f);
                paint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, right, content.bottom, paint);
                }
                float top = toPxY(Math.max(e.getY(), 0f), set.getAxisDependency());
                float bottom = toPxY(Math.min(e.getY(), 0f), set.getAxisDependency());
                paint.setColor(set.getColor(j));
                canvas.drawRect(left, top, right, bottom, paint);
                if (isHighlighted(i, e.getX())) {
                    // A selected bar is always darkened with black here, and the data set's
                    // highlight colour is ignored. The library draws that colour at alpha 120.
                    paint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(left, top, right, bottom, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, e.getY(), (left + right) / 2f, top - dp(3));
                }
            }
        }
    }

    /** The bar whose column holds the tap. */
    @Override
    protected Pick pick(float px, float py) {
        if (!content.contains(px, py)) {
            return null;
        }
        float x = toXValue(px);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (Math.abs(e.getX() - x) <= BAR_WIDTH / 2f) {
                    return new Pick(e, new Highlight(e.getX(), e.getY(), i));
                }
            }
        }
        return null;
    }
}
