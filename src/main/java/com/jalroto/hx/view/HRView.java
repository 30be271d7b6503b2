/*
 * Draws a resting heart-rate summary: three stacked bands (good, normal, bad), each with an icon
 * on the left, a horizontal bar whose length is that category's share of the total, and its
 * duration text on the right. A line chart of the heart-rate samples is drawn on top, with start
 * and end times below it. setData stores all inputs and calls invalidate, and onDraw reads only
 * those fields. So nothing but the background and icons appears until setData is given nonzero
 * times, counts or samples.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DateUtil;

import java.util.ArrayList;

public class HRView extends View {
    /**
     * Side of one square row, in pixels: the icon column is this wide and each of the three bands
     * is this tall.
     */
    private int mBarHeight = 0; // 左侧条的高度

    private Paint mPaint, mPaintGreen, mPaintYellow, mPaintRed, mPaintLine, whitePaint;

    /**
     * chatWidth is the width of the bar and line area, which starts at x = mBarHeight; chatHeight
     * spans the three bands.
     */
    private int chatWidth, chatHeight;
    private ArrayList<Integer> datas;
    private Context context;

    /**
     * Sample counts per category; each bar's length is its count divided by their sum.
     */
    private int normal, bad, good;
    /**
     * Both must be above zero for the time labels under the chart to be drawn.
     */
    private long firstTime, endTime;

    public HRView(Context context) {
        super(context);
        init(context);
    }

    public HRView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HRView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Converts the 50dp and 220dp sizes to pixels and builds a paint for each role. Green, yellow
     * and red paints serve both as bar fills and as text colours for the matching row.
     */
    private void init(Context context){
        this.context = context;
        mBarHeight =CommonUtil.dip2px(context, 50);
        chatWidth =CommonUtil.dip2px(context, 220);
        chatHeight =mBarHeight*3;
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whitePaint.setColor(getResources().getColor(R.color.default_bg_color));
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(getResources().getColor(R.color.default_text_color_gray));
        mPaint.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaint.setTextAlign(Paint.Align.LEFT);

        mPaintGreen = new Paint(Paint.ANTI_ALIAS_FLAG);//设置画笔
        mPaintGreen.setColor(getResources().getColor(R.color.hr_color_1));
        mPaintGreen.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaintGreen.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintGreen.setTextAlign(Paint.Align.LEFT);
        mPaintGreen.setAntiAlias(true);

        mPaintYellow = new Paint(Paint.ANTI_ALIAS_FLAG);//设置画笔
        mPaintYellow.setColor(getResources().getColor(R.color.hr_color_2));
        mPaintYellow.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaintYellow.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintYellow.setTextAlign(Paint.Align.LEFT);
        mPaintYellow.setAntiAlias(true);

        mPaintRed = new Paint(Paint.ANTI_ALIAS_FLAG);//设置画笔
        mPaintRed.setColor(getResources().getColor(R.color.hr_color_3));
        mPaintRed.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaintRed.setTextAlign(Paint.Align.LEFT);
        mPaintRed.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintRed.setAntiAlias(true);

        mPaintLine =new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaintLine.setColor(getResources().getColor(R.color.hr_color_4));
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 图表背景色
        canvas.drawRect(mBarHeight,0
                ,mBarHeight+chatWidth,chatHeight,whitePaint);

        //绘制左侧静息心率（良好、一般、不好）
        //取出bitmap
        Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.home_lianghao)).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Centres the icon in the left square cell of the row; later rows add one or two
        // mBarHeight to the top.
        int goodLeft = (mBarHeight - width) /2;
        int goodTop = (mBarHeight - height) /2;
        canvas.drawBitmap(bitmap, goodLeft, goodTop, mPaint);
        bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.home_yiban)).getBitmap();
        int normalLeft = (mBarHeight - width) /2;
        int normalTop = (mBarHeight - height) /2;
        canvas.drawBitmap(bitmap, normalLeft, normalTop+mBarHeight, mPaint);
        bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.home_buhao)).getBitmap();
        int badLeft = (mBarHeight - width) /2;
        int badTop = (mBarHeight - height) /2;
        canvas.drawBitmap(bitmap, badLeft, badTop+mBarHeight*2, mPaint);

        //绘制默认时间
        if(firstTime>0&&endTime>0){
            int margin=20;// 值越大，时间与图表距离越远
            //"xx:xx"字符串获得宽、高
            int labelHeight = getTextHeight("12:00",mPaint);
            int labelWidth = getTextWidth("12:00",mPaint);
            // time1
            int x1=mBarHeight;
            // The baseline sits below the chart by the label height plus margin, so the text
            // clears the bottom edge.
            int y1=labelHeight+margin+chatHeight;
            canvas.drawText(DateUtil.timeFormartHHMM(firstTime),x1,y1,mPaint);
            // time2
            int x2=mBarHeight+chatWidth-labelWidth;
            int y2=labelHeight+margin+chatHeight;
            canvas.drawText(DateUtil.timeFormartHHMM(endTime),x2,y2,mPaint);
        }

        //绘制占比条形图
        float total=good+bad+normal;
        if(total>0){
            // A.
            int leftA = mBarHeight;
            int topA = 0;
            float rightA = mBarHeight+(chatWidth*good)/total;
            int bottomA = mBarHeight;
            canvas.drawRect(leftA,topA,rightA,bottomA,mPaintGreen);

            // B.
            int leftB = mBarHeight;
            int topB = mBarHeight;
            float rightB = mBarHeight+(chatWidth*normal)/total;
            int bottomB = mBarHeight*2;
            canvas.drawRect(leftB,topB,rightB,bottomB,mPaintYellow);

            // C.
            int leftC = mBarHeight;
            int topC = mBarHeight*2;
            float rightC = mBarHeight+(chatWidth*bad)/total;
            int bottomC = chatHeight;
            canvas.drawRect(leftC,topC,rightC,bottomC,mPaintRed);

            //绘制右侧静息时长（左对齐）
            int x=mBarHeight+chatWidth+20;
            int y=mBarHeight/2+getTextHeight(context.getString(R.string.hour_label),mPaintGreen)/2;

            // good * 4 / 60 is integer arithmetic before the call, so a count of 100 passes 6.
            float goodTime = (DateUtil.setUnitsFloatValue(good * 4 / 60, 1));
            float normalTime = (DateUtil.setUnitsFloatValue(normal * 4 / 60, 1));
            float badTime = (DateUtil.setUnitsFloatValue(bad * 4 / 60, 1));
            canvas.drawText(DateUtil.getHourByMin(goodTime)
                    ,x,y,mPaintGreen);
            canvas.drawText(DateUtil.getHourByMin(normalTime)
                    ,x,y+mBarHeight,mPaintYellow);
            canvas.drawText(DateUtil.getHourByMin(badTime)
                    ,x,y+mBarHeight*2,mPaintRed);
        }

        // 绘制心率折线图
        if(datas!=null&&datas.size()>0){
            float size = datas.size();

            try {
                // Horizontal step between samples, so n samples spread evenly from the left edge
                // of the chart; the last one sits one step short of the right edge.
                float offset = chatWidth/size;
                Path path = new Path();
                for(int i=0;i< size; i++){
                    float top = chatHeight;
                    int bpm = datas.get(i).intValue();

                    // Each band maps a bpm range linearly. 0–40 fills the bottom band, 40–60 the
                    // middle band, and 60–120 the top band; at 120 and above the line goes past
                    // the top edge. For example, with mBarHeight = 150 a bpm of 90 gives 150 −
                    // 150·30/60 = 75. A negative bpm matches no branch and stays at chatHeight,
                    // the bottom edge.
                    if(bpm>=0&&bpm<40){
                        top = mBarHeight*3 - mBarHeight * (bpm) /40;
                    }else if(bpm >=40&&bpm<60){
                        top = mBarHeight*2 - mBarHeight * (bpm-40) /20;
                    }else if(bpm >=60){
                        top = mBarHeight - mBarHeight * (bpm-60) /60;
                    }

                    // i * offset
                    float x = mBarHeight+offset*i;
                    float y = top;
                    // The first sample starts the path; each later one adds a segment from the
                    // previous point.
                    if(i==0){
                        path.moveTo(x,y);
                    }else{
                        path.lineTo(x,y);
                    }
                }
                canvas.drawPath(path,mPaintLine);
            }catch (Exception e){
                LogUtil.e("HRView",e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Measures the tight bounds of the glyphs, not the font's full line height. This is used to
     * place the time labels and to centre the duration text vertically.
     */
    private int getTextHeight(String text, Paint paint){
        Rect rect=new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    private int getTextWidth(String text, Paint paint){
        Rect rect=new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    /**
     * Keeps a reference to the given list rather than a copy, so later changes to it show up on
     * the next redraw. invalidate schedules onDraw to render the new values.
     */
    public void setData(ArrayList<Integer> datas, long firstTime, long endTime,
                        int good, int normal, int bad){
        this.datas = datas;
        this.firstTime = firstTime;
        this.endTime = endTime;
        this.good = good;
        this.bad = bad;
        this.normal = normal;
        invalidate();
    }
}
