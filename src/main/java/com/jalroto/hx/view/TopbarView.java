/*
 * Builds a reusable title bar by inflating v_topbar into this RelativeLayout and keeping
 * references to its title, left, right and tips views. Every constructor goes through initView,
 * which sets the default click actions and applies any XML attributes through the same setters
 * that callers use later. The right side shows either text or an icon, because each right-side
 * setter hides the other view, so the last call wins.
 */
package com.jalroto.hx.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;

public class TopbarView extends RelativeLayout {

    private TextView tvTitle, tvRight, tvTopTips;
    private ImageView ivLeft, ivRight;
    private View tipsLayer, rightLayer, leftLayer;

    public TopbarView(Context context) {
        super(context);
        initView(context, null);
    }

    public TopbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public TopbarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to the bar, so each
     * findViewById below searches that tree. attrs is null only from the one-argument constructor,
     * which skips styling.
     */
    private void initView(Context context, AttributeSet attrs) {
        View v = LayoutInflater.from(context).inflate(R.layout.v_topbar, this);
        ivLeft = v.findViewById(R.id.iv_top_left);
        rightLayer = v.findViewById(R.id.right_layer);
        leftLayer = v.findViewById(R.id.left_layer);
        // Default back action: it finishes the host when the context is an Activity, and with any
        // other context the click does nothing. Passing a listener to setBackListener or
        // setLeftIcon replaces it.
        leftLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext() != null && getContext() instanceof Activity) {
                    ((Activity)getContext()).finish();
                }
            }
        });
        tvTitle = v.findViewById(R.id.tv_title);
        tvRight = v.findViewById(R.id.tv_right);
        ivRight = v.findViewById(R.id.iv_right);
        tipsLayer = v.findViewById(R.id.tips_layer);
        tvTopTips = v.findViewById(R.id.tv_top_tips);
        // The close icon only hides the tips layer; a later setTopTips call shows it again.
        v.findViewById(R.id.iv_top_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsLayer.setVisibility(GONE);
            }
        });
        if(attrs != null) {
            TypedArray tArry = context.obtainStyledAttributes(attrs, R.styleable.TopbarView);
            if(tArry != null && tArry.length() > 0) {
                // indices into the TopbarView styleable: 3 title, 2 right title, 1 right icon
                setTitle(tArry.getString(3));
                // The title is applied before the icon, so when XML sets both, the icon ends up
                // visible because setRightIcon hides tvRight. A missing icon attribute yields -1,
                // which setRightIcon skips, leaving the text shown.
                setRightTitle(tArry.getString(2), null);
                setRightIcon(tArry.getResourceId(1, -1), null);
            }
            tArry.recycle();
        }
    }

    public void setBackListener(View.OnClickListener l) {
        // A null listener keeps the current one, so this method cannot remove the finish-Activity
        // default.
        if(l != null) {
            leftLayer.setOnClickListener(l);
        }
    }

    public void setTitle(String title) {
        // Null or empty text is ignored and the previous title stays, so the title cannot be
        // blanked through this method.
        if(!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    public void setRightTitle(String rightTitle, View.OnClickListener listener) {
        // Empty text changes nothing, not even the listener, even when a listener is passed.
        if(!TextUtils.isEmpty(rightTitle)) {
            ivRight.setVisibility(GONE);
            tvRight.setText(rightTitle);
            tvRight.setVisibility(VISIBLE);
            if(listener != null) {
                rightLayer.setOnClickListener(listener);
            }
        }
    }

    public void setRightIcon(int resId, View.OnClickListener l) {
        // -1 is the skip marker, the same value initView uses as the default for a missing icon
        // attribute.
        if(resId != -1) {
            tvRight.setVisibility(GONE);
            ivRight.setImageResource(resId);
            ivRight.setVisibility(VISIBLE);
            if(l != null) {
                rightLayer.setOnClickListener(l);
            }
        }
    }

    public void setLeftIcon(int resId, View.OnClickListener l) {
        if(resId != -1) {
            ivLeft.setImageResource(resId);
            ivLeft.setVisibility(VISIBLE);
            if(l != null) {
                leftLayer.setOnClickListener(l);
            }
        }
    }

    public void isShowBack(boolean isShowBack) {
        // Hides the whole left area, so the icon and its click target disappear together.
        leftLayer.setVisibility(isShowBack ? VISIBLE : GONE);
    }

    public void setTopTips(String tips) {
        // Empty tips leave the layer as it is; this method only ever shows the layer, and only the
        // close icon hides it.
        if(!TextUtils.isEmpty(tips) && getContext() != null) {
            try {
                tipsLayer.setVisibility(VISIBLE);
                tvTopTips.setText(tips);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("TopbarView", "setTopTips error:" +e.toString());
            }
        }
    }
}
