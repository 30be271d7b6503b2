/*
 * Draws a four-band bar chart of statistics, as twelve monthly columns or thirty-one daily
 * columns, and reports presses on its bars. setData stores the entity list, the chart type and a
 * parse entity with per-band maxima and averages, then schedules a redraw. onDraw picks drawYear
 * or drawMonth by type; both draw the grid, call drawAvgView for the average lines, scale each
 * entity's four values into bars, and record each bar column's rectangle in touchEntities.
 * onTouchEvent hit-tests a press against that list, which is rebuilt on every draw, and calls the
 * registered BarClickListener.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.StatisticsEntity;
import com.jalroto.hx.entity.StatisticsParseEntity;
import com.jalroto.hx.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Four bands, each charHeight tall, are stacked from y=0 to 4*charHeight. The chart runs from
 * leftLabelWidth to leftLabelWidth+charWidth, the rightLabelWidth strip to its right holds the
 * average labels, and axis labels go below the grid.
 */
public class StatisticsView extends View {


    /**
     * mPaint (gray, smaller text, 1px stroke) draws grid lines and axis labels; each colored paint
     * draws the bars, average line and average label of one band: green the first, yellow the
     * second, blue the third, red the fourth.
     */
    private Paint mPaint,mPaintGreen,mPaintBlue,mPaintYellow,mPaintRed;
    private int charHeight, charWidth,leftLabelWidth, rightLabelWidth,commonMargin;  //分别为表格高度,表格宽度,对应标签宽度,以及横纵坐标中数字与线的间距
    private int charType = -1;//图表类型,月和年

    public static final int CHAR_TYPE_MONTH = 1;  //月
    public static final int CHAR_TYPE_YEAR = 2;   //年

    /**
     * In year mode each entity is matched to a column by its month (1 to 12), in month mode by its
     * day (1 to 31); any other value is never drawn.
     */
    private List<StatisticsEntity> data;

    private Context context;

    /**
     * Hit areas of the bars drawn in the last onDraw; empty until the first draw with data.
     */
    private List<TouchEntity> touchEntities = new ArrayList<>();
    /**
     * Supplies the per-band maxima that scale bars and average lines; a band whose maximum is not
     * above zero gets no bar and no line.
     */
    private StatisticsParseEntity parseEntity;

    public StatisticsView(Context context) {
        super(context);
        // Assigned before init(), which reads this field for its dp sizes.
        this.context = context;
        init();
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
    }

    public StatisticsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        setWillNotDraw(false);
    }

    public StatisticsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        setWillNotDraw(false);
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(getResources().getColor(R.color.default_text_color_gray));
        mPaint.setTextSize(getResources().getDimension(R.dimen.default_f4_size));
        mPaint.setStrokeWidth(1f);
        mPaint.setTextAlign(Paint.Align.LEFT);
        //初始化各颜色画笔
        mPaintGreen = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintGreen.setColor(getResources().getColor(R.color.common_green_color));
        mPaintGreen.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaintGreen.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintGreen.setTextAlign(Paint.Align.LEFT);
        mPaintGreen.setStrokeWidth(2f);
        mPaintGreen.setAntiAlias(true);
        mPaintYellow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintYellow.setColor(getResources().getColor(R.color.common_yellow_color));
        mPaintYellow.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaintYellow.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintYellow.setTextAlign(Paint.Align.LEFT);
        mPaintYellow.setStrokeWidth(2f);
        mPaintYellow.setAntiAlias(true);
        mPaintBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBlue.setColor(getResources().getColor(R.color.common_blue_color));
        mPaintBlue.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaintBlue.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBlue.setTextAlign(Paint.Align.LEFT);
        mPaintBlue.setStrokeWidth(2f);
        mPaintBlue.setAntiAlias(true);
        mPaintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintRed.setColor(getResources().getColor(R.color.common_red_color));
        mPaintRed.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mPaintRed.setTextAlign(Paint.Align.LEFT);
        mPaintRed.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintRed.setStrokeWidth(2f);
        mPaintRed.setAntiAlias(true);

        // Every band is this tall, so the grid is 4*charHeight high and the axis labels sit below
        // that.
        charHeight = CommonUtil.dip2px(context, 70);  //单个表格高度

        rightLabelWidth = CommonUtil.dip2px(context, 40);  //表格右侧标签宽度
        leftLabelWidth = 0;    //左侧标签宽度
        // getWidth() is still 0 while the constructor runs, so this value is only a placeholder
        // until onDraw recomputes it.
        charWidth = getWidth()-rightLabelWidth;    //表格宽度
        commonMargin = CommonUtil.dip2px(context, 2);   //横纵坐标中数字与线的间距
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared before drawing so hit areas from an earlier frame, data set or width never
        // linger; drawYear and drawMonth add the current ones.
        touchEntities.clear();
        // The chart fills the view's width as laid out now, also after a resize or rotation.
        charWidth = getWidth() - rightLabelWidth;
        // charType stays -1 until setData, and any value other than the two constants draws
        // nothing, leaving the view blank and touchEntities empty.
        if(charType == CHAR_TYPE_YEAR){
            //年图
            drawYear(canvas);
        }else if (charType == CHAR_TYPE_MONTH){
            drawMonth(canvas);
        }

    }
    //绘制年图表
    private void drawYear(Canvas canvas){
        //月表格的宽度
        int monthWidth = charWidth/12;
        //线起始点Y的位置
        int lineY = charHeight*4;
        //表格右侧起始点X的位置
        int lineX = leftLabelWidth+ charWidth;
        //四个大的表格
        canvas.drawLine(leftLabelWidth,0,lineX,0,mPaint);
        canvas.drawLine(leftLabelWidth,lineY,charWidth,lineY,mPaint);
        canvas.drawLine(leftLabelWidth,0,leftLabelWidth,lineY,mPaint);
        canvas.drawLine(lineX,0,lineX,lineY,mPaint);
        canvas.drawLine(leftLabelWidth,charHeight,lineX,charHeight,mPaint);
        canvas.drawLine(leftLabelWidth,charHeight*2,lineX,charHeight*2,mPaint);
        canvas.drawLine(leftLabelWidth,charHeight*3,lineX,charHeight*3,mPaint);
        //绘制平均线
        drawAvgView(canvas);
        int startY;
        // Column i spans tempEndX-monthWidth to tempEndX; every entity whose month equals i is
        // drawn there, so duplicates overlap and each adds its own hit area.
        for(int i=1;i<=12;i++){
            int tempEndX = leftLabelWidth + i*monthWidth;
            if(data != null && data.size() >0){
                for (StatisticsEntity statisticeEntity : data) {
                    if (statisticeEntity.month == i){
                        // Bars are inset 4 px from each column edge; with monthWidth 100, month 3
                        // spans x 204 to 296.
                        int left = tempEndX-monthWidth + 4;
                        int right = tempEndX - 4;
                        // The guard avoids dividing by zero. A bar rises from the band bottom by
                        // value*charHeight/max: charHeight 140, xlm_AVG 30 and maxXlm 60 give
                        // startY 140-70=70, half the band.
                        if(parseEntity.maxXlm > 0){
                            startY = (charHeight-(statisticeEntity.xlm_AVG*charHeight/parseEntity.maxXlm));
                            Rect rectGreen = new Rect(left,startY,right,charHeight);
                            canvas.drawRect(rectGreen,mPaintGreen);
                        }
                        if(parseEntity.maxHR > 0){
                            startY = (charHeight*2-(statisticeEntity.HR_AVG*charHeight/parseEntity.maxHR));
                            Rect rectYellow = new Rect(left,startY,right,charHeight*2);
                            canvas.drawRect(rectYellow,mPaintYellow);
                        }
                        if(parseEntity.maxXin > 0){
                            startY = (charHeight*3-(statisticeEntity.arhythmia_times_AVG*charHeight/parseEntity.maxXin));
                            Rect rectBlue = new Rect(left,startY,right,charHeight*3);
                            canvas.drawRect(rectBlue,mPaintBlue);
                        }
                        if(parseEntity.maxPL > 0){
                            // Same scaling for the fourth band, whose bottom is charHeight*4; the
                            // top is cast to int for the Rect.
                            float startY_Red = (charHeight*4-(statisticeEntity.fatigue_index_AVG*charHeight/parseEntity.maxPL));
                            Rect rectRed = new Rect(left,(int)startY_Red,right,charHeight*4);
                            canvas.drawRect(rectRed,mPaintRed);
                        }
                        // The hit area covers all four bands over the bar's width, so a press
                        // anywhere in the column selects the entity, not only on a bar.
                        Rect rectEmpty = new Rect(left,0,right,charHeight*4);
                        TouchEntity touchEntity = new TouchEntity();
                        touchEntity.entity = statisticeEntity;
                        touchEntity.rect = rectEmpty;
                        touchEntities.add(touchEntity);
                    }
                }
            }
            canvas.drawLine(tempEndX,0,tempEndX,lineY,mPaint);
        }
        // The label baseline sits one text height of "30" plus commonMargin below the grid bottom.
        int textHeight = getTextHeight("30",mPaintGreen);
        int textWidth = getTextWidth("一",mPaint)/2;
        int bottomY = lineY + textHeight + commonMargin;
        // Centers a one-character label in the first column by taking half the column width minus
        // half the width of "一"; later labels shift by whole column widths.
        int startX = monthWidth /2 - textWidth;
        canvas.drawText(context.getString(R.string.num_1),startX,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_2),startX+monthWidth,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_3),startX+monthWidth*2,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_4),startX+monthWidth*3,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_5),startX+monthWidth*4,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_6),startX+monthWidth*5,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_7),startX+monthWidth*6,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_8),startX+monthWidth*7,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_9),startX+monthWidth*8,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_10),startX+monthWidth*9,bottomY,mPaint);
        // Labels 11 and 12 are wider, so both are centered using half the width of the num_11
        // string.
        textWidth = getTextWidth(context.getString(R.string.num_11),mPaint)/2;
        canvas.drawText(context.getString(R.string.num_11),monthWidth*10 + monthWidth/2 - textWidth,bottomY,mPaint);
        canvas.drawText(context.getString(R.string.num_12),monthWidth*11 + monthWidth/2 - textWidth,bottomY,mPaint);

    }
    //绘制月图表
    private void drawMonth(Canvas canvas){
        // Always 31 columns whatever the month's length; with charWidth 1000 each is 32 px,
        // leaving 8 px unused at the right.
        int dayWidth = charWidth/31;
        int lineY = charHeight*4;
        int lineX = leftLabelWidth+charWidth;
        canvas.drawLine(leftLabelWidth,0,lineX,0,mPaint);
        canvas.drawLine(leftLabelWidth,lineY,charWidth,lineY,mPaint);
        canvas.drawLine(leftLabelWidth,0,leftLabelWidth,lineY,mPaint);
        canvas.drawLine(lineX,0,lineX,lineY,mPaint);
        canvas.drawLine(leftLabelWidth,charHeight,lineX,charHeight,mPaint);
        canvas.drawLine(leftLabelWidth,charHeight*2,lineX,charHeight*2,mPaint);
        canvas.drawLine(leftLabelWidth,charHeight*3,lineX,charHeight*3,mPaint);
        drawAvgView(canvas);
        int startY;
        for(int i=1;i<=31;i++){
            int tempEndX = leftLabelWidth + i*dayWidth;
            canvas.drawLine(tempEndX,0,tempEndX,lineY,mPaint);
            // Only days 5, 10, 15, 20, 25 and 30 get a number, placed so a two-digit label ends at
            // the column's right edge; day 5 starts there too and so ends one digit short.
            if(i % 5 ==0){
                int textHeight = getTextHeight("30  ",mPaintGreen);
                int textWidth = getTextWidth("30",mPaint);
                int bottomY = lineY + textHeight + commonMargin;
                canvas.drawText(String.valueOf(i),i*dayWidth-textWidth,bottomY,mPaint);

            }
            if(data != null && data.size() >0){
                for (StatisticsEntity statisticeEntity : data) {
                    // Null entries are skipped; otherwise the drawing matches year mode, keyed on
                    // day instead of month.
                    if(statisticeEntity!= null && statisticeEntity.day == i){
                        // Same 4 px inset as year mode; with dayWidth 32 the bar is 24 px wide.
                        int left = tempEndX-dayWidth +4;
                        int right = tempEndX - 4;
                        if(parseEntity.maxXlm > 0){
                            startY = (charHeight-(statisticeEntity.xlm_AVG*charHeight/parseEntity.maxXlm));
                            Rect rectGreen = new Rect(left,startY,right,charHeight);
                            canvas.drawRect(rectGreen,mPaintGreen);
                        }
                        if(parseEntity.maxHR > 0){
                            startY = (charHeight*2-(statisticeEntity.HR_AVG*charHeight/parseEntity.maxHR));
                            Rect rectYellow = new Rect(left,startY,right,charHeight*2);
                            canvas.drawRect(rectYellow,mPaintYellow);
                        }
                        if(parseEntity.maxXin > 0){
                            startY = (charHeight*3-(statisticeEntity.arhythmia_times_AVG*charHeight/parseEntity.maxXin));
                            Rect rectBlue = new Rect(left,startY,right,charHeight*3);
                            canvas.drawRect(rectBlue,mPaintBlue);
                        }
                        if(parseEntity.maxPL > 0){
                            startY = (charHeight*4-(statisticeEntity.fatigue_index_AVG*charHeight/parseEntity.maxPL));
                            Rect rectRed = new Rect(left,startY,right,charHeight*4);
                            canvas.drawRect(rectRed,mPaintRed);
                        }
                        Rect rectEmpty = new Rect(left,0,right,charHeight*4);
                        TouchEntity touchEntity = new TouchEntity();
                        touchEntity.entity = statisticeEntity;
                        touchEntity.rect = rectEmpty;
                        touchEntities.add(touchEntity);
                    }
                }

            }
        }
    }

    /**
     * barClick receives the entity of the pressed column, emptyClick a press outside every hit
     * area.
     */
    public interface BarClickListener{
        void barClick(StatisticsEntity statisticsEntity);
        void emptyClick();
    }
    /**
     * Pairs a drawn column's hit rectangle with the entity it shows.
     */
    class TouchEntity{
        public Rect rect;
        public StatisticsEntity entity;
    }

    private BarClickListener barClickListener;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press is handled; move and release events go to the default View handling.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            float x = event.getX();
            float y = event.getY();
            // Checked in drawing order with inclusive edges, so when entities share a column the
            // one earlier in the list wins.
            for (TouchEntity touchEntity : touchEntities) {
                Rect rect = touchEntity.rect;
                int left = rect.left;
                int right = rect.right;
                int top = rect.top;
                int bottom = rect.bottom;
                if(x>=left && x<=right && y>=top && y<=bottom && barClickListener != null){
                    barClickListener.barClick(touchEntity.entity);
                    return true;
                }
            }
            // Reached when no hit area contains the press; without a listener neither callback
            // fires and the event goes to super.
            if(barClickListener != null){
                barClickListener.emptyClick();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    //绘制平均值线
    private void drawAvgView(Canvas canvas){

        int lineX = leftLabelWidth+ charWidth;
        // Average labels start commonMargin to the right of the chart, inside the rightLabelWidth
        // strip.
        int mAvgX = leftLabelWidth + charWidth + commonMargin;
        if(parseEntity != null){
            int textHeight = getTextHeight("30",mPaintGreen);
            if(parseEntity.maxXlm > 0){
                int mAvgXlm = parseEntity.avgXlm;
                // Same scaling as the bars: charHeight 140, avgXlm 20 and maxXlm 80 put the line
                // at 140-35=105.
                int y = charHeight - (charHeight*mAvgXlm/parseEntity.maxXlm );
                // The first band's label baseline is a full text height below its line, placing
                // the text just under it; the other bands use half a height, roughly centering the
                // text on the line.
                canvas.drawText(String.valueOf(mAvgXlm),mAvgX,y+textHeight,mPaintGreen);
                canvas.drawLine(leftLabelWidth,y,lineX,y,mPaintGreen);
            }
            if(parseEntity.maxHR > 0){
                int mAvgHR = parseEntity.avgHR;
                int y = charHeight*2 - (charHeight*mAvgHR/parseEntity.maxHR);
                canvas.drawText(String.valueOf(mAvgHR),mAvgX,y+textHeight/2,mPaintYellow);
                canvas.drawLine(leftLabelWidth,y,lineX,y,mPaintYellow);
            }
            if(parseEntity.maxXin > 0){
                int mAvgXin = parseEntity.avgXin;
                int y = charHeight*3 - (charHeight*mAvgXin/parseEntity.maxXin);
                canvas.drawText(String.valueOf(mAvgXin),mAvgX,y+textHeight/2,mPaintBlue);
                canvas.drawLine(leftLabelWidth,y,lineX,y,mPaintBlue);
            }
            if(parseEntity.maxPL > 0){
                int mAvgPL = parseEntity.avgPL;
                int y = charHeight*4 - (charHeight*mAvgPL/parseEntity.maxPL);
                canvas.drawText(String.valueOf(mAvgPL),mAvgX,y+textHeight/2,mPaintRed);
                canvas.drawLine(leftLabelWidth,y,lineX,y,mPaintRed);
            }
        }
    }
    /**
     * Height of the tight glyph bounds for this paint, not the font's line height.
     */
    private int getTextHeight(String test,Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(test,0,test.length(),rect);
        return rect.height();
    }
    /**
     * Width of the tight glyph bounds, which can differ slightly from the advance width used when
     * drawing.
     */
    private int getTextWidth(String test,Paint paint){
        Rect rect = new Rect();
        paint.getTextBounds(test,0,test.length(),rect);
        return rect.width();
    }
    /**
     * Keeps the list and parse entity by reference and requests a redraw with postInvalidate,
     * which works from any thread; hit areas change only when that draw runs.
     */
    public void setData(List<StatisticsEntity> data, int charType, StatisticsParseEntity parseEntity) {
        this.data = data;
        this.charType = charType;
        this.parseEntity = parseEntity;
        postInvalidate();
    }
    /**
     * With null, presses fall through to the default View handling.
     */
    public void setBarClickListener(BarClickListener listener){
        barClickListener = listener;
    }
}
