/*
 * Draws an ECG trace as a left-to-right sweep over an ECG-paper grid on a SurfaceView. Stored
 * recordings go through drawOfflineEcg, which copies the samples and starts a Handler loop that
 * plots the next ten samples every drawOneTime ms. Live groups go through addEcgOnGroupData, which
 * plots them at once on the caller's thread. Both paths share mStartX, the pen's X, and startY0,
 * the last plotted Y, so each segment joins the one before. Each draw locks only the strip it
 * covers and repaints the grid there, which wipes the old trace just ahead of the pen. setEcgType
 * must run before drawing, because it sets the per-sample X step, the gain and the tick delay.
 */
package com.jalroto.hx.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;

import java.util.ArrayList;
import java.util.List;

public class EcgNewView extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "EcgNewView";
    private float gridLineWidth;             //格子线宽
    private float mSGridWidth;
    private float mGridWidth;                // 网格宽
    private float twoGridHeight;
    private int viewWidth;                   //View宽
    private int viewHeight;                  //View高
    private Paint mLinePaint = new Paint();  //画笔
    private Canvas mCanvas;                   // 画布
    private SurfaceHolder surfaceHolder;
    private Rect rect;
    private Paint mWavePaint;
    private float mStartX;                    // 曲线起始位置
    /**
     * Width of the strip cleared ahead of the newest point, leaving a visible gap between the new
     * trace and the previous sweep.
     */
    private float blankLineWidth = getResources().getDimension(R.dimen.ecg_empty_size);   //预留空白线条度
    private float ecgXOffset;                    //计算心电点的X轴偏移量
    private float startY0;                       //oy上视图的线
    private float rateLineR = 1.0f;              //百分之100的scale
    /**
     * Divisor in ecgConver: at scale 1, a sample equal to gaink is drawn two large squares from
     * the centre line.
     */
    private int gaink;                           //心电增益
    private int drawOneTime;                     //多久执行一次画图，ms
    /**
     * Samples plotted per tick; setDrawIndex assumes the same chunk size of 10.
     */
    private int drawOneEcgCount = 10;           //让本地画图用画1秒钟的时间把1s钟的数据全部画完
    private int totalEcgSize = 0;                //离线数据全部大小
    /**
     * Chunk counter, not a sample index: the handler starts each tick at recordDrawIndex *
     * drawOneEcgCount.
     */
    private int recordDrawIndex = 0;
    private List<Integer> ecgDatas = new ArrayList<>();
    private final int HANDLER_MSG = 101;
    private final int HANDLER_REAL_MSG = 102;

    public EcgNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.i(TAG, "EcgDrawView");
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        rect = new Rect();
        mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWavePaint.setColor(Color.parseColor("#ee3b3b"));
        mWavePaint.setAntiAlias(true);
        mWavePaint.setDither(true);
        mWavePaint.setStrokeWidth(getResources().getDimension(R.dimen.ecg_line_size));
        mWavePaint.setStyle(Paint.Style.STROKE);
        gridLineWidth = getResources().getDimension(R.dimen.default_underline_height);
        // Grid lines are kept at least 2 px wide; the fine grid uses half of this, so it is at
        // least 1 px.
        if (gridLineWidth < 2.0) {
            gridLineWidth = 2.0f;
        }
        // A small grid square is 1 mm on screen, a large one 5 mm, and twoGridHeight 10 mm.
        mSGridWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        mGridWidth = 5 * mSGridWidth;
        twoGridHeight = mGridWidth * 2;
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
        // The trace starts on the horizontal centre line.
        startY0 = viewHeight / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setScale(float scale) {
        this.rateLineR = scale;
    }


    public void setEcgType(int sampleRatio, int ecgMode) {
        // Five large squares (25 mm) hold one second of samples; at 250 Hz each sample advances 25
        // / 250 = 0.1 mm.
        ecgXOffset = (mGridWidth * 5) / sampleRatio;
        this.gaink = ecgMode;
        // Ten samples per tick every 40 ms gives 250 samples per second, and every 67 ms about
        // 150, so playback keeps real time; other rates leave drawOneTime as it was.
        if (sampleRatio == 250) {
            drawOneTime = 40;
        } else if (sampleRatio == 150) {
            drawOneTime = 67;
        }
    }


    /***转换数据*/
    private float ecgConver(int data) {
        // Example: data = gaink / 2 at scale 1 gives one large square (5 mm); subtracting from the
        // centre puts positive values above it, since screen Y grows downward.
        float temp = (twoGridHeight * data / gaink);
        return viewHeight / 2 - rateLineR * temp;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getContext() == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_MSG:                   //离线图
                    // The next tick is queued before drawing, so the loop keeps running when
                    // lockCanvas returns null or the data is used up; only removeMessages stops
                    // it.
                    handler.sendEmptyMessageDelayed(HANDLER_MSG,drawOneTime);
                    float temp = mStartX;
                    int startIndex = recordDrawIndex * drawOneEcgCount;                //起始画图下标
                    // Past the end of the data nothing is drawn, but recordDrawIndex still
                    // advances on each tick.
                    if (startIndex < totalEcgSize) {                        //超限保护
                        // Dirty strip from the pen to the end of this chunk plus the blank gap,
                        // e.g. 10 × 0.1 mm plus blankLineWidth at 250 Hz.
                        rect.set((int) mStartX, 0, (int) (mStartX + drawOneEcgCount * ecgXOffset + blankLineWidth), viewHeight);
                        mCanvas = surfaceHolder.lockCanvas(rect);
                        if (mCanvas == null) return;
                        // Drawing the grid on the locked canvas repaints only the strip, erasing
                        // the old sweep there.
                        initBackground(mCanvas);
                        for (int i = startIndex; i < (drawOneEcgCount + startIndex); i++) {
                            // The last chunk can hold fewer than ten samples.
                            if (i < ecgDatas.size()) {
                                Integer data = ecgDatas.get(i);
                                float stopX = temp + ecgXOffset;
                                float stopY = ecgConver(data);
                                mCanvas.drawLine(temp, startY0, stopX, stopY, mWavePaint);
                                // Carried over so the next segment, in this tick or the next,
                                // starts where this one ended.
                                startY0 = stopY;
                                temp = stopX;
                            }
                        }
                        surfaceHolder.unlockCanvasAndPost(mCanvas);
                    }
                    mStartX = temp;
                    recordDrawIndex++;
                    // Wraps to the left edge once the pen passes the right edge; the part of the
                    // last strip beyond the edge is clipped.
                    if (mStartX >= viewWidth) mStartX = 0;
                    break;

            }

        }
    };

    private void initBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Line counts include both ends: with 1 mm = 10 px and a width of 1080 px, sSum is 108 and
        // lines are drawn at x = 0 to 1080.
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

        // The 5 mm lines are drawn after the 1 mm lines at full width, so they sit on top.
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
    /*****设置画图的进度*/
    public void setDrawIndex(int index){
       // Turns a sample position into a chunk number, e.g. index 255 gives chunk 25, so playback
       // resumes at sample 250.
       recordDrawIndex=index/10;
    }
    /*********************************************************************************************************************
     * 画图
     *********************************************************************************************************************/
    /***画离线的心电图*/
    public void drawOfflineEcg(List<Integer> list) {
        if(list!=null&&list.size()>0){
            // Null or empty input leaves the current data and loop untouched; recordDrawIndex and
            // mStartX are kept, so the new data plays from the current chunk.
            ecgDatas.clear();
            ecgDatas.addAll(list);
            totalEcgSize=ecgDatas.size();
            // A tick already queued is dropped first, so only one loop draws the new data.
            handler.removeMessages(HANDLER_MSG);
            handler.sendEmptyMessage(HANDLER_MSG);
        }
    }
    /****暂停心电的画图*/
    public void pauseDraw(){
        // Only the pending tick is removed; recordDrawIndex and mStartX stay, so startDraw resumes
        // from the same chunk and position.
        if(handler!=null&&handler.hasMessages(HANDLER_MSG)){
            handler.removeMessages(HANDLER_MSG);
        }
    }
    /****开始心电的画图*/
    public void startDraw(){
        if(handler!=null){
            // A tick already queued is dropped first, so a second start keeps one loop.
            handler.removeMessages(HANDLER_MSG);
            handler.sendEmptyMessage(HANDLER_MSG);

        }
    }

    /***实时心电：一组采样点直接画在调用线程上（EcgView），扫描与离线图相同*/
    public synchronized void addEcgOnGroupData(int[] datas) {
        if (datas == null || datas.length == 0) {
            return;
        }
        float temp = mStartX;
        rect.set((int) mStartX, 0, (int) (mStartX + datas.length * ecgXOffset + blankLineWidth), viewHeight);
        Canvas canvas = surfaceHolder.lockCanvas(rect);
        if (canvas == null) {
            return;
        }
        initBackground(canvas);
        for (int data : datas) {
            float stopX = temp + ecgXOffset;
            float stopY = ecgConver(data);
            canvas.drawLine(temp, startY0, stopX, stopY, mWavePaint);
            startY0 = stopY;
            temp = stopX;
        }
        surfaceHolder.unlockCanvasAndPost(canvas);
        // Wraps to the left edge once the pen passes the right edge.
        mStartX = temp >= viewWidth ? 0 : temp;
    }
}
