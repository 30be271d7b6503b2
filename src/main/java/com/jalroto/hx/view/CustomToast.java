/*
 * Builds a centred, short Toast around a rounded, translucent black TextView. Maker creates the
 * view and the Toast, and CustomToast only holds the result so it can be shown. Each
 * makeCenterToast call makes a new Toast.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 屏幕中间显示的圆角黑底白字提示
 */
public class CustomToast {

    private final Toast toast;

    private CustomToast(Toast toast) {
        this.toast = toast;
    }

    public void show() {
        toast.show();
    }

    public static class Maker {
        private final Context context;

        public Maker(Context context) {
            // The application context keeps the Toast and its view from holding on to an Activity;
            // the given context is used only when it has none.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public CustomToast makeCenterToast(String message) {
            float density = context.getResources().getDisplayMetrics().density;
            TextView tv = new TextView(context);
            tv.setText(message);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setGravity(Gravity.CENTER);
            // The 16 dp side padding, the 10 dp top and bottom padding and the 6 dp corner radius
            // are all scaled by density.
            int padH = (int) (16 * density);
            int padV = (int) (10 * density);
            tv.setPadding(padH, padV, padH, padV);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC000000);
            bg.setCornerRadius(6 * density);
            tv.setBackground(bg);
            Toast toast = new Toast(context);
            toast.setView(tv);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            return new CustomToast(toast);
        }
    }
}
