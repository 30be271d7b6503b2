/*
 * A horizontal row built in code: an optional icon, a label, a right-hand value that takes the
 * remaining width, and a fixed arrow. The constructor adds the four children in that order, then
 * fills the label, value and icon from the XML attributes in ATTRS. setRightText and
 * setLeftTextColor change the two texts afterwards.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 设置/资料页的一行：左边图标和名称，右边当前值和箭头。
 * 名称取 android:text，图标取 android:drawableLeft，右边初始文字取 android:hint。
 */
public class CommonItemView extends LinearLayout {

    // obtainStyledAttributes needs the ids in ascending order
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.hint, android.R.attr.drawableLeft};

    private final ImageView ivLeft;
    private final TextView tvLeft;
    private final TextView tvRight;

    public CommonItemView(Context context) {
        this(context, null);
    }

    public CommonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        // The 15 dp side padding applies only when the layout gives neither left nor right
        // padding, so any padding set in XML wins.
        int pad = (int) (15 * density);
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            setPadding(pad, 0, pad, 0);
        }
        // The row is at least 50 dp tall, and CENTER_VERTICAL centres every child within that
        // height.
        setMinimumHeight((int) (50 * density));

        ivLeft = new ImageView(context);
        LayoutParams iconParams = new LayoutParams((int) (22 * density), (int) (22 * density));
        iconParams.rightMargin = (int) (10 * density);
        addView(ivLeft, iconParams);

        tvLeft = new TextView(context);
        tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvLeft.setTextColor(0xFF333333);
        addView(tvLeft, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvRight = new TextView(context);
        tvRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvRight.setTextColor(0xFF999999);
        tvRight.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tvRight.setSingleLine(true);
        // Width 0 with weight 1 makes the value fill all free space, which pushes the arrow to the
        // right edge; setSingleLine keeps a long value on one line.
        LayoutParams rightParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rightParams.leftMargin = (int) (10 * density);
        addView(tvRight, rightParams);

        TextView arrow = new TextView(context);
        arrow.setText("\u203A");
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        arrow.setTextColor(0xFFBBBBBB);
        LayoutParams arrowParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowParams.leftMargin = (int) (6 * density);
        addView(arrow, arrowParams);

        CharSequence label = null;
        Drawable icon = null;
        CharSequence right = null;
        if (attrs != null) {
            // Indexes 0, 1 and 2 follow the order of ATTRS. Without attrs, the label and value
            // stay null and show as empty.
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            label = a.getText(0);
            right = a.getText(1);
            icon = a.getDrawable(2);
            a.recycle();
        }
        tvLeft.setText(label);
        tvRight.setText(right);
        if (icon != null) {
            ivLeft.setImageDrawable(icon);
        } else {
            // A GONE icon takes no space, its right margin included, so the label starts right at
            // the padding.
            ivLeft.setVisibility(GONE);
        }
    }

    /** 右边的值，null 显示为空 */
    public void setRightText(String text) {
        tvRight.setText(text);
    }

    /** @param colorRes 颜色资源 id */
    public void setLeftTextColor(int colorRes) {
        tvLeft.setTextColor(getResources().getColor(colorRes));
    }
}
