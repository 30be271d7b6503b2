// Stand-in for MPAndroidChart 3.1.0's BarLineChartBase: the x axis, the left and right y axes, grid, limit lines
// and borders that bar and line charts share. It neither zooms nor scrolls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground;
    private boolean drawBorders;

    /** Where the data goes, worked out on each draw. */
    protected final RectF content = new RectF();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** This chart doesn't zoom: nothing to switch. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** This chart doesn't zoom: nothing to switch. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This chart doesn't scale: nothing to switch. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    /** Room to leave on both sides of the outermost x values, in x units. */
    protected float xSpace() {
        return 0f;
    }

    /** Whether the y range must reach 0 (bars grow from 0). */
    protected boolean yRangeIncludesZero() {
        return false;
    }

    /** Draws the sets into content. */
    protected abstract void drawData(Canvas canvas);

    protected float toPxX(float x) {
        XAxis xAxis = getXAxis();
        return content.left + (x - xAxis.getMin()) / (xAxis.getMax() - xAxis.getMin()) * content.width();
    }

    protected float toXValue(float px) {
        XAxis xAxis = getXAxis();
        return xAxis.getMin() + (px - content.left) / content.width() * (xAxis.getMax() - xAxis.getMin());
    }

    protected float toPxY(float y, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
        return content.bottom - (y - axis.getMin()) / (axis.getMax() - axis.getMin()) * content.height();
    }

    private void calculateAxes() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (set.getEntryCount() > 0) {
                xMin = Math.min(xMin, set.getXMin());
                xMax = Math.max(xMax, set.getXMax());
            }
        }
        getXAxis().calculate(xMin - xSpace(), xMax + xSpace());
        calculateY(axisLeft);
        calculateY(axisRight);
    }

    /** The range of the sets that hang on this axis (of all sets when none does), with 10% room at free ends. */
    private void calculateY(YAxis axis) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int pass = 0; pass < 2 && min > max; pass++) {
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                DataSet<? extends Entry> set = mData.getDataSetByIndex(i);
                if (set.getEntryCount() > 0 && (pass == 1 || set.getAxisDependency() == axis.getAxisDependency())) {
                    min = Math.min(min, set.getYMin());
                    max = Math.max(max, set.getYMax());
                }
            }
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        if (yRangeIncludesZero()) {
            min = Math.min(min, 0f);
            max = Math.max(max, 0f);
        }
        float room = (max - min) * 0.1f;
        // When a bar chart has no negative values, the bottom stays at exactly 0 so the bars rest
        // on the axis. By default the library gives both ends 10% room and leaves 0 out unless an
        // axis minimum is set. For example, values 5 to 10 give a range of 4.5 to 10.5 there but 0
        // to 11 here.
        axis.calculate(min < 0 || !yRangeIncludesZero() ? min - room : min, max + room);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        calculateAxes();
        XAxis xAxis = getXAxis();
        float[] leftLabels = axisLeft.labelValues();
        float[] rightLabels = axisRight.labelValues();
        float[] xLabels = xAxis.labelValues();

        float leftRoom = axisRoom(axisLeft, leftLabels);
        float rightRoom = axisRoom(axisRight, rightLabels);
        float yTextHalf = 0;
        if (showsLabels(axisLeft) || showsLabels(axisRight)) {
            textPaint.setTextSize(dp(Math.max(axisLeft.getTextSize(), axisRight.getTextSize())));
            yTextHalf = (textPaint.descent() - textPaint.ascent()) / 2f;
        }
        float xRoom = 0;
        if (showsLabels(xAxis)) {
            textPaint.setTextSize(dp(xAxis.getTextSize()));
            xRoom = textPaint.descent() - textPaint.ascent() + dp(xAxis.getYOffset());
        }
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        content.set(area.left + leftRoom, area.top + Math.max(yTextHalf, xAtBottom ? 0 : xRoom),
                area.right - rightRoom, area.bottom - Math.max(yTextHalf, xAtBottom ? xRoom : 0));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(dp(1));
        // Grid lines always take this light grey here and ignore any grid colour set on an axis.
        // In the library each axis draws its grid in its own colour, grey by default.
        paint.setColor(Color.rgb(220, 220, 220));
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : xLabels) {
                float px = toPxX(v);
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
        }
        drawYGrid(canvas, axisLeft, leftLabels);
        drawYGrid(canvas, axisRight, rightLabels);

        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();

        drawLimitLines(canvas, axisLeft);
        drawLimitLines(canvas, axisRight);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.GRAY);
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = xAtBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        if (drawBorders) {
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }

        drawYLabels(canvas, axisLeft, leftLabels);
        drawYLabels(canvas, axisRight, rightLabels);
        if (showsLabels(xAxis)) {
            textPaint.setTextSize(dp(xAxis.getTextSize()));
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = xAtBottom ? content.bottom + dp(xAxis.getYOffset()) - textPaint.ascent()
                    : content.top - dp(xAxis.getYOffset()) - textPaint.descent();
            for (float v : xLabels) {
                canvas.drawText(xAxis.format(v, xLabels), toPxX(v), baseline, textPaint);
            }
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private static boolean showsLabels(com.github.mikephil.charting.components.AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float axisRoom(YAxis axis, float[] labels) {
        if (!showsLabels(axis)) {
            return 0;
        }
        textPaint.setTextSize(dp(axis.getTextSize()));
        float widest = 0;
        for (float v : labels) {
            widest = Math.max(widest, textPaint.measureText(axis.format(v, labels)));
        }
        return Math.max(widest + dp(8), dp(axis.getMinWidth()));
    }

    private void drawYGrid(Canvas canvas, YAxis axis, float[] labels) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawGridLinesEnabled()) {
            for (float v : labels) {
                float py = toPxY(v, axis.getAxisDependency());
                canvas.drawLine(content.left, py, content.right, py, paint);
            }
        }
        if (axis.isDrawZeroLineEnabled() && axis.getMin() <= 0 && axis.getMax() >= 0) {
            int color = paint.getColor();
            paint.setColor(Color.GRAY);
            float py = toPxY(0, axis.getAxisDependency());
            canvas.drawLine(content.left, py, content.right, py, paint);
            paint.setColor(color);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] labels) {
        if (!showsLabels(axis)) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? content.left - dp(4) : content.right + dp(4);
        for (float v : labels) {
            float py = toPxY(v, axis.getAxisDependency());
            canvas.drawText(axis.format(v, labels), x, py - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        for (LimitLine line : axis.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            float py = toPxY(line.getLimit(), axis.getAxisDependency());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            float[] dash = line.getDash();
            paint.setPathEffect(dash == null ? null
                    : new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(dash[2])));
            Path path = new Path();
            path.moveTo(content.left, py);
            path.lineTo(content.right, py);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            String label = line.getLabel();
            if (label != null && label.length() > 0) {
                textPaint.setTextSize(dp(line.getTextSize()));
                textPaint.setColor(line.getTextColor());
                textPaint.setTextAlign(Paint.Align.RIGHT);
                float gap = dp(4) + dp(line.getLineWidth());
                float baseline = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                        ? py - gap - textPaint.descent() : py + gap - textPaint.ascent();
                canvas.drawText(label, content.right - dp(4), baseline, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}
