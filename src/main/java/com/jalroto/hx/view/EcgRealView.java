/*
 * Plots live ECG sample groups as a left-to-right sweep over an ECG-paper grid on a SurfaceView.
 * Each drawRealEcg call locks only the strip its samples cover plus a blank gap. It repaints the
 * grid there to erase the previous sweep and joins the new line to the last point through mStartX
 * and startY0. Calls are serialized on lock, and the scale and X step are fixed in the
 * constructor.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.EcgAccDataUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;

public class EcgRealView extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "EcgRealView";
    private float mSGridWidth;
    private float mGridWidth;                // 网格宽
    private int viewWidth;                   //View宽
    private int viewHeight;                  //View高
    private Paint mLinePaint;  //画笔
    private Canvas mCanvas;                   // 画布
    private SurfaceHolder surfaceHolder;
    private Rect rect;
    private Paint mWavePaint;
    private float mStartX;                    // 曲线起始位置
    private float blankLineWidth;
    private float ecgXOffset;                    //计算心电点的X轴偏移量
    private int startY0;                         //oy上视图的线
    /**
     * Copied once at construction from EcgAccDataUtil; this view has no setter, so later changes
     * there do not reach it.
     */
    private double rateLineR;              //百分之100的scale
    /**
     * Span of sample values that mOneValuePX maps onto 14 small squares.
     */
    private int yRangeValue;                           //心电数值的总范围
    private float mOneValuePX;                           //1个数值占用多少像素
    /**
     * Guards drawRealEcg, which reads and writes mStartX, startY0, index and mCanvas.
     */
    private final Object lock;
    private int index;                    //数据index
    private long lastTime;                //上次时间
    private float gridLineWidth;

    public EcgRealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSGridWidth = getResources().getDimension(R.dimen.x14);
        mGridWidth = 5 * mSGridWidth;
        // One second of live samples spans five large squares, as in EcgNewView.setEcgType.
        ecgXOffset = (mGridWidth * 5) / BleConstants.LIVE_SECOND_FRAME;
        mLinePaint = new Paint();
         blankLineWidth = getResources().getDimension(R.dimen.x40);
        rateLineR = EcgAccDataUtil.ECGSCALE_MODE_CURRENT;
        yRangeValue=34;
        // A value of 34 rises 14 small squares from the centre; with 14 px squares, one unit is 14
        // * 14 / 34 ≈ 5.76 px.
        mOneValuePX=mSGridWidth*14/yRangeValue;
        lock = new Object();
        index = 0;
        lastTime = 0;
        LogUtil.i(TAG, "EcgDrawView");
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        rect = new Rect();
        mWavePaint = new Paint();
        mWavePaint.setColor(Color.parseColor("#ee3b3b"));
        mWavePaint.setAntiAlias(true);
        mWavePaint.setStrokeWidth(getResources().getDimension(R.dimen.x3));
        gridLineWidth = getResources().getDimension(R.dimen.x3);
        // Fine grid lines use half this width, so they stay at least 1 px wide.
        if (gridLineWidth < 2) {
            gridLineWidth = 2.0f;
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceCreated");
        Canvas canvas = holder.lockCanvas();
        initBackground(canvas);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
        // A new surface restarts the sweep at the left edge.
        mStartX = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The trace begins on the centre line; startY0 is an int here, so each Y is truncated to
        // whole pixels.
        startY0 = viewHeight / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }


    private void initBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Counts include both edges: a 700 px width with 14 px squares gives 50, and lines are
        // drawn at x = 0 to 700.
        int sSum = (int) (viewWidth / mSGridWidth);
        int sColulm = (int) (viewHeight / mSGridWidth);
        mLinePaint.setColor(Color.parseColor("#E8E8E8"));
        mLinePaint.setStrokeWidth(gridLineWidth / 2);
        for (int w = 0; w < sSum + 1; w++) {
            canvas.drawLine(mSGridWidth * w, 0, mSGridWidth * w, viewHeight, mLinePaint);
        }
        for (int h = 0; h < sColulm + 1; h++) {
            canvas.drawLine(0, mSGridWidth * h, viewWidth, mSGridWidth * h, mLinePaint);
        }

        sSum = (int) (viewWidth / mGridWidth);
        sColulm = (int) (viewHeight / mGridWidth);
        mLinePaint.setColor(Color.parseColor("#e0e0e0"));
        mLinePaint.setStrokeWidth(gridLineWidth);
        for (int w = 0; w < sSum + 1; w++) {
            canvas.drawLine(mGridWidth * w, 0, mGridWidth * w, viewHeight, mLinePaint);
        }
        for (int h = 0; h < sColulm + 1; h++) {
            canvas.drawLine(0, mGridWidth * h, viewWidth, mGridWidth * h, mLinePaint);
        }
    }


    /*********************************************************************************************************************
     * 画图
     *********************************************************************************************************************/
    /***画实时的心电图
     * 一次性将数据计算好后进行绘制
     * */
    public void drawRealEcg(int[] datas) {
        if (datas != null && datas.length > 0) {
                synchronized (lock) {
                    // Every 15th call logs the time since the previous 15th and resets the
                    // counter; the first log measures from lastTime 0.
                    index++;
                    if (index == 15) {
                        long currentTime = System.currentTimeMillis();
                        Log.e("zyz", "time=" + (currentTime - lastTime));
                        index = 0;
                        lastTime = currentTime;
                    }
                    float temp = mStartX;
                    int size=datas.length;
                    // Strip from the pen to the last new point plus blankLineWidth; repainting its
                    // grid clears the old trace ahead of the pen.
                    rect.set((int) mStartX, 0, (int) (mStartX + size * ecgXOffset + blankLineWidth), viewHeight);
                    mCanvas = surfaceHolder.lockCanvas(rect);
                    // If no canvas can be locked, the group is dropped and mStartX stays where it
                    // was.
                    if (mCanvas == null) return;
                    initBackground(mCanvas);
                    for (int data : datas) {
                        float stopX = temp + ecgXOffset;
                        // Positive values go above the centre; e.g. height 600, scale 1, data 17
                        // and 5.76 px per unit give 300 - 97.9, truncated to 202.
                        int stopY = (int) (viewHeight / 2 - rateLineR * mOneValuePX * data);
                        mCanvas.drawLine(temp, startY0, stopX, stopY, mWavePaint);
                        startY0 = stopY;
                        temp = stopX;
                    }
                    surfaceHolder.unlockCanvasAndPost(mCanvas);
                    mStartX = temp;
                    // Wraps to the left edge once the pen passes the right edge; drawing beyond it
                    // is clipped.
                    if (mStartX >= viewWidth) mStartX = 0;
                }

        }
    }

}
