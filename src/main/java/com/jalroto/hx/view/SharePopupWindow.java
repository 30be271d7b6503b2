/*
 * A bottom share popup with two targets. A tap on either target reports position 0 or 1 to the
 * ShareItemClick given to the constructor, then closes the popup. Tapping main_layer, or releasing
 * a touch above pop_layout, also dismisses it. The window is focusable, fills the width, wraps its
 * height and has a translucent dark background.
 */
package com.jalroto.hx.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.jalroto.hx.R;

/**
 * 弹出框对象
 */
public class SharePopupWindow extends PopupWindow {

    private View mMenuView;
    private ShareItemClick onItemClickInteface;

    public interface ShareItemClick {
        void onitemClick(int position);
    }

    public SharePopupWindow(Activity context, ShareItemClick onItemClickInteface) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.v_share_bottom, null);
        // A tap on main_layer closes the popup without notifying the listener.
        mMenuView.findViewById(R.id.main_layer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        mMenuView.findViewById(R.id.view_hy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener runs before dismiss, so the popup is still showing while the
                // callback executes.
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(0);
                }
                dismiss();
            }
        });
        mMenuView.findViewById(R.id.view_pyq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same order as the first target: report position 1, then dismiss, even when no
                // listener was given.
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(1);
                }
                dismiss();
            }
        });

        this.setContentView(mMenuView);
        this.setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        this.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);

        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // The panel top and the touch y are measured in the same view's coordinates.
                // Releasing above the panel dismisses, and every touch reaching the root is
                // consumed by returning true.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }

}
