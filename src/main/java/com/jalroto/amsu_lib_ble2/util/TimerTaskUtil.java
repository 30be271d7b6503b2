/*
 * Wraps a single java.util.Timer that runs one repeating task; starting again replaces the
 * previous timer.
 */
package com.jalroto.amsu_lib_ble2.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器: runs a task repeatedly, first after one period.
 */
public class TimerTaskUtil {

    private Timer mTimer;

    public void startTimeRiseTimerTask(int periodMs, TimerTask task) {
        // Cancelling first leaves at most one timer per instance.
        cancelTimerTask();
        // A daemon timer thread doesn't keep the process alive.
        mTimer = new Timer(true);
        mTimer.schedule(task, periodMs, periodMs);
    }

    public void cancelTimerTask() {
        if (mTimer != null) {
            mTimer.cancel();
            // Nulling the field makes a repeated cancel do nothing.
            mTimer = null;
        }
    }
}
