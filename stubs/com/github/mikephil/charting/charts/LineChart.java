// Stand-in for MPAndroidChart 3.1.0's LineChart: one line per set (straight or smoothed), with dots at the points;
// a tap selects the nearest point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * drawData turns each set's entries into pixel points once and strokes them as one path. It then
 * adds dots, highlight lines and value labels point by point.
 */
public class LineChart extends BarLineChartBase<LineData> {

    /** How far the smoothed curve's control points reach towards the neighbours. */
    private static final float SMOOTHNESS = 0.2f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            int n = set.getEntryCount();
            if (n == 0) {
                continue;
            }
            float[] xs = new float[n];
            float[] ys = new float[n];
            for (int j = 0; j < n; j++) {
                Entry e = set.getEntryForIndex(j);
                xs[j] = toPxX(e.getX());
                ys[j] = toPxY(e.getY(), set.getAxisDependency());
            }
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            for (int j = 1; j < n; j++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    int before = Math.max(j - 2, 0);
                    int after = Math.min(j + 1, n - 1);
                    path.cubicTo(xs[j - 1] + (xs[j] - xs[before]) * SMOOTHNESS,
                            ys[j - 1] + (ys[j] - ys[before]) * SMOOTHNESS,
                            xs[j] - (xs[after] - xs[j - 1]) * SMOOTHNESS,
                            ys[j] - (ys[after] - ys[j - 1]) * SMOOTHNESS,
                            xs[j], ys[j]);
                } else {
                    path.lineTo(xs[j], ys[j]);
                }
            }
            int color = set.getColor(0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(color);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < n; j++) {
                Entry e = set.getEntryForIndex(j);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getColor(j));
                    // Dots take the set's colours and fixed radii of 4 and 2 dp. MPAndroidChart
                    // uses the set's circle colours and circle radii, 8 and 4 dp by default.
                    canvas.drawCircle(xs[j], ys[j], dp(4), paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(xs[j], ys[j], dp(2), paint);
                    }
                }
                if (isHighlighted(i, e.getX())) {
                    paint.setColor(color);
                    paint.setStrokeWidth(dp(1));
                    // This stub draws only a vertical line in the set's colour. MPAndroidChart
                    // draws both vertical and horizontal lines in the set's highlight colour.
                    canvas.drawLine(xs[j], content.top, xs[j], content.bottom, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, e.getY(), xs[j], ys[j] - dp(6));
                }
            }
        }
    }

    /** The point nearest to the tap, within 24 dp. */
    @Override
    protected Pick pick(float px, float py) {
        Pick best = null;
        float bestDistance = dp(24);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float d = (float) Math.hypot(toPxX(e.getX()) - px, toPxY(e.getY(), set.getAxisDependency()) - py);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = new Pick(e, new Highlight(e.getX(), e.getY(), i));
                }
            }
        }
        return best;
    }
}
