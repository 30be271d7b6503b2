/*
 * Shows a full-width, centred loading dialog with a message and closes it either when closeDialog
 * is called or after a 120-second timeout. The timeout arrives as a LOADING_TIMEOUT message on the
 * inner UIHandler, which also shows a network-timeout toast. startLoading and closeDialog share
 * the loadingDialog field and that pending message. closeDialog removes the message, so a dialog
 * closed in time does not bring up the toast later.
 */
package com.jalroto.hx.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroto.hx.R;

public class LoadDialogUtils {

    private Context context;

    public LoadDialogUtils(Context context) {
        this.context = context;
        // Handler's no-argument constructor binds to the calling thread's Looper, so this object
        // must be built on a thread that has one, such as the UI thread.
        uiHandler = new UIHandler(context);
    }

    private Dialog loadingDialog;
    private UIHandler uiHandler;

    public void startLoading(String showMsg) {
        View loadingView = LayoutInflater.from(context).inflate(R.layout.v_loading_pager, null);
        LinearLayout rootView = (LinearLayout) loadingView.findViewById(R.id.dialog_loading_view);
        TextView tvMsg = (TextView) loadingView.findViewById(R.id.tv_msg);
        tvMsg.setText(showMsg);
        // Each call builds a new Dialog and replaces loadingDialog, so closeDialog only reaches
        // the most recent one.
        loadingDialog = new Dialog(context, R.style.MyDialogStyle);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window
                .getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        loadingDialog.show();
        // Every startLoading queues another timeout message. closeDialog removes all pending
        // messages with this what value at once.
        uiHandler.sendEmptyMessageDelayed(LOADING_TIMEOUT, LOADING_TIMEOUT_MAX);

    }
    /**
     * When true, the timeout path shows the toast before closing the dialog.
     */
    private boolean isShowMsg = true;
    /**
     * 关闭dialog
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (uiHandler.hasMessages(LOADING_TIMEOUT)) {
            uiHandler.removeMessages(LOADING_TIMEOUT);
        }
    }
    public final static  int LOADING_TIMEOUT=1;
    /**
     * 1000 * 120 ms = 120 seconds before the timeout fires.
     */
    public final static  int LOADING_TIMEOUT_MAX=1000*120;
    class UIHandler extends Handler {
        private Context activity;

        public UIHandler(Context activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity field only gates on null. The toast below uses the outer class's
            // context.
            if (activity == null) {
                return;
            }
            switch (msg.what) {

                case LOADING_TIMEOUT:
                    if (isShowMsg){
                        AppToastUtil.showShortToast(context,context.getString(R.string.network_timeout));
                    }
                    closeDialog();

                    break;

            }
        }
    }
}
