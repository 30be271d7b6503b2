/*
 * Runs one app-wide 60-second countdown for a send-code button, kept entirely in static fields.
 * check either reports that a countdown is still running, setting CURR_COUNT to the seconds left,
 * or starts a new end time. startCountdown points the shared TextView at a button and starts a
 * Timer that posts the remaining seconds once a second to the Handler. The Handler shows "Ns" with
 * the button disabled, and at 0 it cancels the timer and restores the send label. Because the end
 * time is static, a countdown started earlier resumes from its remaining seconds, so check must
 * run before startCountdown to set CURR_COUNT.
 */
package com.jalroto.hx.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.jalroto.hx.MPApp;
import com.jalroto.hx.R;

import java.util.Timer;
import java.util.TimerTask;

public class SmsTimeUtils {

    public static final int SETTING_FINANCE_ACCOUNT_TIME = 1;

    /**
     * 倒计时结束时间
     */
    private static long COUNTDOWN_END_TIME = 0;

    /**
     * 当前倒计时数量
     */
    private static int CURR_COUNT = 0;


    /**
     * 默认倒计时60秒
     */
    private final static int COUNT = 60;

    /**
     * 滚动倒计时
     */
    private static Timer countdownTimer = null;

    private static TextView tvSendCode;

    /**
     * 判断是否可以重新计时
     *
     * @param noTiming 是否计时具体时间处理
     * @return 倒计时仍在进行时返回 true
     */
    public static boolean check(boolean noTiming) {
        boolean newTiming = false;
        // 现在的时间
        long currentTimeMillis = System.currentTimeMillis();
        // With noTiming true nothing is started; the call only reports whether the previous
        // countdown is still running.
        if (currentTimeMillis > COUNTDOWN_END_TIME) {
            // 没有记录，或记录时间已经过了
            if (!noTiming) {
                CURR_COUNT = COUNT;// 初始化倒计时
                COUNTDOWN_END_TIME = currentTimeMillis + COUNT * 1000;// 结束时间=当前时间+60秒
            }
        } else {
            // The millisecond difference is cast to int and then divided, truncating to whole
            // seconds, e.g. 44,600 ms left gives 44.
            CURR_COUNT = (int)(COUNTDOWN_END_TIME - currentTimeMillis) / 1000;
            newTiming = true;
        }
        return newTiming;
    }

    /**
     * Created at class initialization with the no-argument constructor, so it uses the Looper of
     * the thread that first loads this class.
     */
    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 此处可执行倒计时完成后的动作
            if (msg.what == 0) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                tvSendCode.setText(MPApp.getAppContext().getString(R.string.login_verify_send));
                tvSendCode.setEnabled(true);

            } else {
                tvSendCode.setText(msg.what + "s");
                tvSendCode.setEnabled(false);
            }
            super.handleMessage(msg);

        }
    };

    public static void startCountdown(final TextView tvSendCode) {
        SmsTimeUtils.tvSendCode = tvSendCode;

        // 开始计时
        if (countdownTimer == null) {
            countdownTimer = new Timer();
            countdownTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Message message = new Message();
                    // Post-decrement sends the current value and then lowers it, so the first tick
                    // at delay 0 shows the value check set, e.g. 60. This runs on the Timer
                    // thread, and the view is only touched in the Handler.
                    message.what = CURR_COUNT--;
                    handler.sendMessage(message);
                }
            }, 0, 1000);
        }
    }

    /** 重置点击发送验证状态 */
    public static void setSendEnabled() {
        // tvSendCode must already be set by startCountdown. COUNTDOWN_END_TIME is left as is, so
        // check keeps reporting a running countdown until that time passes.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        tvSendCode.setText(MPApp.getAppContext().getString(R.string.login_verify_send));
        tvSendCode.setEnabled(true);
    }
}
