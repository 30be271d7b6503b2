/*
 * Draws the list around selectedIndex and moves through it with vertical drags. moveOffset holds
 * the drag distance not yet turned into an index change. onTouchEvent turns each half row of drag
 * into a step, onDraw shifts every row by the remaining offset, and release snaps back and reports
 * the choice to OnSelectListener. setData and setSelected reset the offset and keep the index
 * inside the list.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：竖直拖动切换选项，松手后停在最近的一项，中间一项为选中项。
 */
public class PickerView extends View {

    /** 中间项上下各显示的项数 */
    private static final int HALF_VISIBLE = 2;

    /**
     * setData copies the caller's items in, so later changes to the caller's list do not show
     * here.
     */
    private final List<String> data = new ArrayList<>();
    private int selectedIndex;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = 0xFF333333;
    private int normalColor = 0xFFAAAAAA;
    private float textSize;
    private float lastY;
    private float moveOffset;
    private OnSelectListener onSelectListener;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 18 sp in pixels, and a row is 2.2 times it: at scaledDensity 2, text is 36 px
        // and rows are 79.2 px.
        textSize = 18 * context.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        // The index is kept if it is still valid and moved to the last item otherwise; an empty
        // list leaves it at 0.
        if (selectedIndex >= data.size()) {
            selectedIndex = Math.max(0, data.size() - 1);
        }
        moveOffset = 0;
        invalidate();
    }

    /** 选中第 index 项（越界时取最近的一项） */
    public void setSelected(int index) {
        if (data.isEmpty()) {
            selectedIndex = 0;
        } else {
            selectedIndex = Math.max(0, Math.min(index, data.size() - 1));
        }
        moveOffset = 0;
        invalidate();
    }

    /** 当前选中的文字，没有数据时为 null */
    public String getCurrentSelected() {
        if (data.isEmpty()) {
            return null;
        }
        return data.get(selectedIndex);
    }

    public void setTextColor(int selectedColor, int normalColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    private float itemHeight() {
        return textSize * 2.2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows tall (the centre plus HALF_VISIBLE above and below), which is 5 × 79.2 = 396
        // px in the example above. resolveSize gives way to an exact or smaller parent spec.
        int height = (int) (itemHeight() * (HALF_VISIBLE * 2 + 1));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        float h = itemHeight();
        // One extra row beyond each visible edge is drawn, so an item slides in during a drag
        // instead of popping into view.
        for (int i = -HALF_VISIBLE - 1; i <= HALF_VISIBLE + 1; i++) {
            int index = selectedIndex + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float y = centerY + i * h + moveOffset;
            // distance is measured in rows. One row away gives scale 0.8 and alpha 0.7 × 255 =
            // 178; scale stops at 0.6 from two rows, and alpha stops at 0.3 from about 2.3 rows.
            float distance = Math.abs(y - centerY) / h;
            float scale = Math.max(0.6f, 1f - distance * 0.2f);
            paint.setTextSize(textSize * scale);
            // Only the row within half a row of the centre gets the selected colour.
            paint.setColor(distance < 0.5f ? selectedColor : normalColor);
            int alpha = (int) (255 * Math.max(0.3f, 1f - distance * 0.3f));
            paint.setAlpha(alpha);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs on y instead of resting
            // them on it.
            canvas.drawText(data.get(index), x, y - (fm.ascent + fm.descent) / 2f, paint);
        }
        paint.setAlpha(255);
        paint.setColor(Color.LTGRAY);
        // The two lines frame the selected row, half a row above and below the centre.
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, paint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float h = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking over once a drag starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // With 80 px rows, a 100 px drag down steps one item back and leaves 20 px of
                // offset. At the first or last item the loops stop, so the offset keeps following
                // the finger.
                moveOffset += event.getY() - lastY;
                lastY = event.getY();
                // 拖过半项就换一项
                while (moveOffset > h / 2f && selectedIndex > 0) {
                    selectedIndex--;
                    moveOffset -= h;
                }
                while (moveOffset < -h / 2f && selectedIndex < data.size() - 1) {
                    selectedIndex++;
                    moveOffset += h;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel both snap the offset to 0 and report the selection, even when
                // the index did not change.
                moveOffset = 0;
                invalidate();
                if (onSelectListener != null) {
                    onSelectListener.onSelect(selectedIndex, data.get(selectedIndex));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnSelectListener {
        void onSelect(int index, String text);
    }
}
