package com.jalroto.hx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 实时心电图（SurfaceView）：蓝牙线程每次送来一组滤波后的采样点，直接在该线程上画出，
 * 从左向右扫描，到右边后回到左边继续，前方留一段空白擦掉上一轮的线。
 */
public class EcgView extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder surfaceHolder;
    private final Paint linePaint = new Paint();
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect rect = new Rect();
    private final float sGridWidth;     // 小格 1mm
    private final float gridWidth;      // 大格 5mm
    private final float twoGridHeight;
    private final float blankLineWidth;
    private float ecgXOffset;
    private int gaink = 1;
    private int viewWidth;
    private int viewHeight;
    private float startX;
    private float startY;
    private boolean surfaceReady;

    public EcgView(Context context) {
        this(context, null);
    }

    public EcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        float density = getResources().getDisplayMetrics().density;
        wavePaint.setColor(Color.parseColor("#ee3b3b"));
        wavePaint.setStrokeWidth(1.5f * density);
        wavePaint.setStyle(Paint.Style.STROKE);
        sGridWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        gridWidth = 5 * sGridWidth;
        twoGridHeight = gridWidth * 2;
        blankLineWidth = 10 * density;
        ecgXOffset = gridWidth * 5 / 150;
    }

    /**
     * @param sampleRate 采样率，一秒的点占 25mm
     * @param gain       增益：等于 gain 的采样值画在中线上方两大格
     */
    public synchronized void setEcgType(int sampleRate, int gain) {
        if (sampleRate > 0) {
            ecgXOffset = gridWidth * 5 / sampleRate;
        }
        if (gain != 0) {
            gaink = gain;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (this) {
            viewWidth = w;
            viewHeight = h;
            startY = h / 2f;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            surfaceReady = true;
            startX = 0;
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                drawBackground(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            surfaceReady = false;
            startX = 0;
        }
    }

    private float convert(int data) {
        return viewHeight / 2f - twoGridHeight * data / gaink;
    }

    /** 送入一组采样点，可在任意线程调用 */
    public synchronized void addEcgOnGroupData(int[] datas) {
        if (datas == null || datas.length == 0 || !surfaceReady || viewWidth == 0) {
            return;
        }
        if (startX >= viewWidth) {
            startX = 0;
        }
        float endX = startX + datas.length * ecgXOffset;
        rect.set((int) startX, 0, (int) (endX + blankLineWidth) + 1, viewHeight);
        Canvas canvas = surfaceHolder.lockCanvas(rect);
        if (canvas == null) {
            return;
        }
        drawBackground(canvas);
        float x = startX;
        for (int data : datas) {
            float stopX = x + ecgXOffset;
            float stopY = convert(data);
            canvas.drawLine(x, startY, stopX, stopY, wavePaint);
            startY = stopY;
            x = stopX;
        }
        surfaceHolder.unlockCanvasAndPost(canvas);
        startX = x;
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        linePaint.setColor(Color.parseColor("#E8E8E8"));
        linePaint.setStrokeWidth(1);
        for (float w = 0; w <= viewWidth; w += sGridWidth) {
            canvas.drawLine(w, 0, w, viewHeight, linePaint);
        }
        for (float h = 0; h <= viewHeight; h += sGridWidth) {
            canvas.drawLine(0, h, viewWidth, h, linePaint);
        }
        linePaint.setColor(Color.parseColor("#e0e0e0"));
        linePaint.setStrokeWidth(2);
        for (float w = 0; w <= viewWidth; w += gridWidth) {
            canvas.drawLine(w, 0, w, viewHeight, linePaint);
        }
        for (float h = 0; h <= viewHeight; h += gridWidth) {
            canvas.drawLine(0, h, viewWidth, h, linePaint);
        }
    }
}
