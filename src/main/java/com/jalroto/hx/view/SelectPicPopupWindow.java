/*
 * A bottom popup with two optional choice buttons and a cancel button, built on PopupWindow. The
 * constructor inflates the layout and hides a choice button whose text is null or empty. Taps on
 * the first and second buttons go to the listener passed to the constructor, as positions 0 and 1.
 * A choice tap leaves the popup open. Cancel, or releasing a touch above the pop_layout panel,
 * dismisses it. The window is focusable, fills the width, wraps its height and has a translucent
 * dark background.
 */
package com.jalroto.hx.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.jalroto.hx.R;

/**
 * 弹出框对象
 */
public class SelectPicPopupWindow extends PopupWindow {

    private Button btn_take_photo, btn_pick_photo, btn_cancel;
    private View mMenuView;
    private OnItemClickInteface onItemClickInteface;

    public interface OnItemClickInteface {
        void onitemClick(int position);
    }

    /**
     * The onItemClickInteface parameter hides the field of the same name, so the click listeners
     * below use the constructor argument.
     */
    public SelectPicPopupWindow(Activity context, OnItemClickInteface onItemClickInteface, String text01, String text02) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the root's layout params from XML are not applied. The
        // window size is set explicitly further down.
        mMenuView = inflater.inflate(R.layout.v_camera_bottom, null);
        btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
        btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
            }
        });

        // A null or empty label removes the button from the layout with GONE, instead of showing
        // it blank.
        if (TextUtils.isEmpty(text01)) {
            btn_take_photo.setVisibility(View.GONE);
        } else {
            btn_take_photo.setText(text01);
        }
        if (TextUtils.isEmpty(text02)) {
            btn_pick_photo.setVisibility(View.GONE);
        } else {
            btn_pick_photo.setText(text02);
        }

        btn_take_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a listener a tap is ignored. The popup stays open, so the caller decides
                // when to dismiss it.
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(0);
                }
            }
        });
        btn_pick_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(1);
                }
            }
        });

        this.setContentView(mMenuView);
        this.setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        this.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // The ARGB value is black with partial alpha, which tints the window behind the content.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);

        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // getTop of pop_layout and event.getY are both in mMenuView's coordinates. So a
                // release with y above the panel's top, such as y = 250 with top = 400, counts as
                // a tap outside and dismisses.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returns true for every event that reaches the root view, so those touches are
                // consumed here.
                return true;
            }
        });

    }

}
