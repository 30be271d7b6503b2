// Stand-in for MPAndroidChart 3.1.0's Chart: a View that draws its data into itself, plainly and without
// animation, with a legend, a "no data" text and tap-to-select that tells an OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * onDraw first works out the legend's box and shrinks the drawing area by it. It then lets the
 * subclass's drawChart fill what is left and paints the legend on top. A lifted finger goes
 * through pick and select. Unlike MPAndroidChart's Chart, this stub shows no description text and
 * has no gestures beyond that tap.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private String noDataText = "No data";
    private int noDataTextColor = Color.GRAY;
    private boolean touchEnabled = true;
    private OnChartValueSelectedListener selectionListener;
    private Highlight[] highlighted;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        highlighted = null;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    /** Drops the data and any selection; the chart shows its "no data" text. */
    public void clear() {
        mData = null;
        highlighted = null;
        invalidate();
    }

    /** Redraws after the data has changed. */
    public void notifyDataSetChanged() {
        // This stub only redraws here. MPAndroidChart's charts recompute their axis ranges, legend
        // and offsets in this call and do not redraw by themselves, so callers there follow it
        // with invalidate().
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        // The description is kept but never drawn by this stub. MPAndroidChart paints an enabled
        // description's text in the chart's lower right corner.
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Selects these values (null: none) without telling the listener. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** false: taps select nothing. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected boolean isHighlighted(int dataSetIndex, float x) {
        if (highlighted == null) {
            return false;
        }
        for (Highlight h : highlighted) {
            if (h != null && h.getDataSetIndex() == dataSetIndex && h.getX() == x) {
                return true;
            }
        }
        return false;
    }

    /** A data value's label, small and black, centred on x. */
    protected void drawValue(Canvas canvas, float value, float x, float y) {
        textPaint.setTextSize(dp(9));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(formatValue(value), x, y, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    protected static String formatValue(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(java.util.Locale.US, "%.1f", value);
    }

    /** Draws the data into the area that the legend leaves. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** The value under a tap, or null. */
    protected Pick pick(float px, float py) {
        return null;
    }

    /** A value found under a tap. */
    protected static class Pick {
        final Entry entry;
        final Highlight highlight;

        Pick(Entry entry, Highlight highlight) {
            this.entry = entry;
            this.highlight = highlight;
        }
    }

    /** One mark of the legend. */
    protected static class LegendItem {
        final String label;
        final int color;
        final float formSize;
        final float formLineWidth;

        LegendItem(String label, int color, float formSize, float formLineWidth) {
            this.label = label;
            this.color = color;
            this.formSize = formSize;
            this.formLineWidth = formLineWidth;
        }
    }

    /** One mark per data set that has a label. */
    protected List<LegendItem> legendItems() {
        List<LegendItem> items = new ArrayList<>();
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (set.getLabel() != null && set.getLabel().length() > 0) {
                items.add(new LegendItem(set.getLabel(), set.getColor(0), set.getFormSize(), set.getFormLineWidth()));
            }
        }
        return items;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            textPaint.setColor(noDataTextColor);
            textPaint.setTextSize(dp(12));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f,
                    getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        RectF outer = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        RectF area = new RectF(outer);
        List<LegendItem> items = legend.isEnabled() ? legendItems() : new ArrayList<LegendItem>();
        float[] box = null;
        if (!items.isEmpty()) {
            box = placeLegend(items, outer, area);
        }
        drawChart(canvas, area);
        if (box != null) {
            drawLegend(canvas, items, box);
        }
    }

    private float legendTextHeight() {
        textPaint.setTextSize(dp(legend.getTextSize()));
        return textPaint.descent() - textPaint.ascent();
    }

    private float itemWidth(LegendItem item) {
        return formSize(item) + dp(4) + textPaint.measureText(item.label);
    }

    private float formSize(LegendItem item) {
        // A NaN form size falls back to a fixed 8 dp here. MPAndroidChart uses the legend's own
        // form size instead.
        return dp(Float.isNaN(item.formSize) ? 8f : item.formSize);
    }

    /** Works out the legend's box {left, top, width, height} and takes its room out of area when it sits outside. */
    private float[] placeLegend(List<LegendItem> items, RectF outer, RectF area) {
        float textHeight = legendTextHeight();
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float width = 0;
        float height = 0;
        for (int i = 0; i < items.size(); i++) {
            float w = itemWidth(items.get(i));
            float h = Math.max(textHeight, formSize(items.get(i)));
            if (vertical) {
                width = Math.max(width, w);
                height += h + (i > 0 ? dp(legend.getYEntrySpace()) : 0);
            } else {
                width += w + (i > 0 ? dp(legend.getXEntrySpace()) : 0);
                height = Math.max(height, h);
            }
        }
        float margin = dp(5);
        float left;
        switch (legend.getHorizontalAlignment()) {
            case RIGHT:
                left = outer.right - width - margin;
                break;
            case CENTER:
                left = outer.centerX() - width / 2f;
                break;
            default:
                left = outer.left + margin;
        }
        float top;
        switch (legend.getVerticalAlignment()) {
            case TOP:
                top = outer.top + dp(legend.getYOffset());
                break;
            case CENTER:
                top = outer.centerY() - height / 2f;
                break;
            default:
                top = outer.bottom - height - dp(legend.getYOffset());
        }
        if (!legend.isDrawInsideEnabled()) {
            if (vertical && legend.getHorizontalAlignment() != Legend.LegendHorizontalAlignment.CENTER) {
                if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                    area.left = left + width + margin;
                } else {
                    area.right = left - margin;
                }
            } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                area.top = top + height + margin;
            } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                area.bottom = top - margin;
            }
        }
        return new float[]{left, top, width, height};
    }

    private void drawLegend(Canvas canvas, List<LegendItem> items, float[] box) {
        float textHeight = legendTextHeight();
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        textPaint.setColor(legend.getTextColor());
        float x = box[0];
        float y = box[1];
        for (LegendItem item : items) {
            float form = formSize(item);
            float rowHeight = Math.max(textHeight, form);
            float centerY = y + rowHeight / 2f;
            paint.setColor(item.color);
            // Only LINE differs here: every other form, CIRCLE included, is a filled square.
            // MPAndroidChart draws a circle for CIRCLE and no form for NONE or EMPTY.
            if (legend.getForm() == Legend.LegendForm.LINE) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(Float.isNaN(item.formLineWidth) ? 3f : item.formLineWidth));
                canvas.drawLine(x, centerY, x + form, centerY, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, paint);
            }
            canvas.drawText(item.label, x + form + dp(4),
                    centerY - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            if (vertical) {
                y += rowHeight + dp(legend.getYEntrySpace());
            } else {
                x += itemWidth(item) + dp(legend.getXEntrySpace());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        // Only ACTION_UP is checked, so a finger lifted after a drag also selects. MPAndroidChart
        // selects only on a single tap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            select(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** A tap selects the value under it; a tap on nothing, or on the selected value, selects none. */
    private void select(float px, float py) {
        Pick found = pick(px, py);
        boolean again = found != null && highlighted != null && found.highlight.equalTo(highlighted[0]);
        if (found == null || again) {
            highlighted = null;
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            highlighted = new Highlight[]{found.highlight};
            if (selectionListener != null) {
                selectionListener.onValueSelected(found.entry, found.highlight);
            }
        }
        invalidate();
    }
}
