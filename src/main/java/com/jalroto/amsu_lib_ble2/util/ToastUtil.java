package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具
 */
public class ToastUtil {

    public static void showToask(Context context, String msg) {
        if (context == null || msg == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToask(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToask(context, context.getString(resId));
    }
}
