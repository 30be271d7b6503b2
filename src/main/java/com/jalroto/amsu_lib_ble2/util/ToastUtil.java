/*
 * Shows toast messages through IStringUtils, from a string or from a string resource id.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;

import com.alberia.amsubaselib.utils.IStringUtils;

/**
 * 提示工具
 */
public class ToastUtil {

    public static void showToask(Context context, String msg) {
        IStringUtils.INSTANCE.showToast(context, msg);
    }

    public static void showToask(Context context, int resId) {
        // A null context is skipped here because getString needs one.
        if (context == null) {
            return;
        }
        showToask(context, context.getString(resId));
    }
}
