/*
 * Builds a centered CustomToast from the message and shows it, keeping only the latest toast in a
 * static field.
 */
package com.jalroto.hx.util;

import android.content.Context;

import com.jalroto.hx.view.CustomToast;

public class AppToastUtil {

    private static CustomToast toast;

    public static void showShortToast(Context context, String message) {
        toast = new CustomToast.Maker(context).makeCenterToast(message);
        toast.show();
    }
}
