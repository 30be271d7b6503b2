/*
 * A RelativeLayout overlay that shows either a spinning progress bar or a centered message, and
 * hides itself when a load stops or runs too long. startLoading shows the spinner and posts a
 * LOADING_TIMEOUT message to its own UIHandler, delayed by LOADING_TIMEOUT_MAX. stopLoading,
 * showNoDataView and both showErrorView overloads remove that pending message. Only a load that
 * none of them ends reaches the handler, which hides the overlay and, if isShowMsg is true, shows
 * a network-error toast. The error views make the message text tappable and forward taps to the
 * RetryListener set through setRetryListener.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;

/**
 * 主要实现了,加载数据的时候的状态：
 * 1.加载失败
 * 2.加载成功
 * 3.正在加载
 * 4.数据没有内容
 * 处理页面的情况!
 */
public class LoadingPager extends RelativeLayout {
    /**
     * The spinner's drawable is swapped to common_loading_bg in startLoading and back to
     * icon_loading in stopLoading.
     */
    private ProgressBar loading;
    private TextView tvCenter;
    /**
     * Created with Handler's no-argument constructor while the view is being constructed, so it
     * runs on the Looper of the constructing thread.
     */
    private UIHandler uiHandler;
    private RetryListener retryListener;
    /**
     * Starts true and is read only by the timeout handler, to decide whether to show the toast.
     */
    private boolean isShowMsg = true;

    public LoadingPager(Context context) {
        super(context);
        initView(context);
    }


    public LoadingPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    /**
     * The layout is inflated straight into this view, so the progress bar and message text become
     * its children.
     */
    private void initView(Context context) {
        View view=LayoutInflater.from(context).inflate(R.layout.v_loading_pager,this);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        tvCenter = (TextView) view.findViewById(R.id.tv_msg);
        uiHandler= new UIHandler(getContext());
    }

    /**
     * Only controls the toast shown on timeout. The overlay is hidden on timeout either way.
     */
    public void iShowMsgByTimeOut(boolean success) {
        isShowMsg = success;
    }

    /**
     * Cancels a queued timeout and does nothing when none is queued.
     */
    public void removeTimtOutOrder() {
        if (uiHandler.hasMessages(LOADING_TIMEOUT)) {
            uiHandler.removeMessages(LOADING_TIMEOUT);
        }
    }

    /**
     * 开始加载
     */
    public void startLoading() {
        tvCenter.setVisibility(GONE);
        loading.setVisibility(VISIBLE);
        // Both drawables are set so the spinner looks the same whether the bar is drawn as
        // indeterminate or as a progress bar.
        loading.setIndeterminateDrawable(getResources().getDrawable(R.drawable.common_loading_bg));
        loading.setProgressDrawable(getResources().getDrawable(R.drawable.common_loading_bg));
        setVisibility(VISIBLE);
        //开始监听
        // A timeout left from an earlier start is dropped, so each load gets its full 30 s.
        removeTimtOutOrder();
        // Unless stopLoading or one of the show methods removes it first, this message reaches
        // UIHandler after 30,000 ms and hides the overlay.
        uiHandler.sendEmptyMessageDelayed(LOADING_TIMEOUT,LOADING_TIMEOUT_MAX);
    }

    /**
     * 加载完成
     */
    public void stopLoading() {
        loading.setVisibility(GONE);
        loading.setIndeterminateDrawable(getResources().getDrawable(R.drawable.icon_loading));
        loading.setProgressDrawable(getResources().getDrawable(R.drawable.icon_loading));
        // Hides the whole overlay, including any message shown earlier, not just the spinner.
        setVisibility(GONE);
        if (uiHandler.hasMessages(LOADING_TIMEOUT)) {
            uiHandler.removeMessages(LOADING_TIMEOUT);
        }
    }

    /**
     * 显示没有数据的控件
     */
    public void showNoDataView() {
        // Does not make the overlay visible. The load is over, so the timeout that startLoading
        // queued is cancelled and cannot hide this message.
        removeTimtOutOrder();
        loading.setVisibility(GONE);
        tvCenter.setText(R.string.no_data);
        tvCenter.setCompoundDrawablePadding(CommonUtil.dip2px(getContext(),10));
        tvCenter.setVisibility(VISIBLE);
    }

    /**
     * 显示失败的控件
     */
    public void showErrorView(String msg) {
        removeTimtOutOrder();
        loading.setVisibility(GONE);
        tvCenter.setText(msg);
        tvCenter.setCompoundDrawablePadding(CommonUtil.dip2px(getContext(),10));
        // A new listener replaces the previous one on each call. A tap does nothing when no
        // RetryListener has been set.
        tvCenter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(retryListener!=null){
                    retryListener.retry();
                }
            }
        });
        tvCenter.setVisibility(VISIBLE);
    }

    /**
     * 显示失败的控件（默认重试提示）
     */
    public void showErrorView() {
        // Same as the overload above, but shows the default retry text instead of a
        // caller-supplied message.
        removeTimtOutOrder();
        loading.setVisibility(GONE);
        tvCenter.setText(R.string.err_retry_msg);
        tvCenter.setCompoundDrawablePadding(CommonUtil.dip2px(getContext(),10));
        tvCenter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(retryListener!=null){
                    retryListener.retry();
                }
            }
        });
        tvCenter.setVisibility(VISIBLE);
    }


    public void setRetryListener(RetryListener l){
        // A null argument is ignored, so a listener once set cannot be cleared through this
        // method.
        if(l != null) {
            this.retryListener = l;
        }
    }

    public interface RetryListener{
        void retry();
    }
    //加载超时
    public static final int LOADING_TIMEOUT=1;

     /**
      * A non-static inner class, so it can call the outer view's setVisibility and getContext.
      */
     class UIHandler extends Handler {

        private Context activity;

        public UIHandler(Context activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // activity holds the context the view passed in at construction. If it is null, the
            // message is dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case LOADING_TIMEOUT:
                    if (isShowMsg) {
                        AppToastUtil.showShortToast(getContext(),getContext().getString(R.string.network_error));
                    }
                    // Runs whether or not the toast was shown, so a load that times out always
                    // ends with the overlay gone.
                    setVisibility(GONE);
                    break;
            }
        }
    }


    /**
     * The timeout delay in milliseconds, which is 30 seconds.
     */
    public static final int LOADING_TIMEOUT_MAX=30000;

}
