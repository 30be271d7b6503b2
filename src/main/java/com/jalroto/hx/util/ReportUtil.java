/*
 * Turns a reading into a localized tip by picking one of three string templates by range and
 * filling the value in with String.format. The readings are a step count, a value named PiLao, a
 * temperature and a breathing rate. The value is always passed through String.valueOf, so each
 * template receives text rather than a number.
 */
package com.jalroto.hx.util;

import android.content.Context;

import com.jalroto.hx.R;

public class ReportUtil {

    public static String getStepMsg(Context context, int count) {
        // Bands are below 3000, 3000 to 9999, and 10000 or more; e.g. 5000 selects step_top_tip2.
        if (count < 3000) {
            return String.format(context.getString(R.string.step_top_tip1), String.valueOf(count));
        } else if (count >= 3000 & count < 10000) {
            return String.format(context.getString(R.string.step_top_tip2), String.valueOf(count));
        } else {
            return String.format(context.getString(R.string.step_top_tip3), String.valueOf(count));
        }

    }


    public static String getPiLaoMsg(Context context, int msg) {

        // 0 to 49 selects tip1 and 50 to 64 tip2. Negative values and 65 or more both fall through
        // to tip3.
        if (msg >= 0 && msg < 50) {
            return String.format(context.getString(R.string.pl_top_tip1), String.valueOf(msg));
        } else if (msg >= 50 && msg < 65) {
            return String.format(context.getString(R.string.pl_top_tip2), String.valueOf(msg));
        } else {
            return String.format(context.getString(R.string.pl_top_tip3), String.valueOf(msg));
        }
    }


    public static String getTempMsg(Context context, float msg) {

        // Readings from 30 to 36 inclusive select temp_top_tip2. Anything else, such as 29.5 or
        // 36.5, goes to one of the outer branches.
        if (msg < 30) {//如果小于30度
            return String.format(context.getString(R.string.temp_top_tip1), String.valueOf(msg));
        } else if (msg >= 30 && msg <= 36) {
            return String.format(context.getString(R.string.temp_top_tip2), String.valueOf(msg));
        } else {
            return String.format(context.getString(R.string.temp_top_tip1), String.valueOf(msg));
        }
    }

    public static String getBreatheMsg(Context context, int msg) {

        // Below 12 selects tip1, 12 to 20 inclusive tip2, and above 20 tip3.
        if (msg < 12) {
            return String.format(context.getString(R.string.breathe_top_tip1), String.valueOf(msg));
        } else if (msg >= 12 && msg <= 20) {
            return String.format(context.getString(R.string.breathe_top_tip2), String.valueOf(msg));
        } else {
            return String.format(context.getString(R.string.breathe_top_tip3), String.valueOf(msg));
        }
    }
}
