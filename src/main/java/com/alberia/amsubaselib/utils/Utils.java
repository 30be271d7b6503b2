package com.alberia.amsubaselib.utils;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 通用工具
 */
public class Utils {

    /** Shows a determinate (0-100) progress dialog with the given text. */
    public static MaterialDialog showProgressDialog(Activity activity, String content, boolean cancelable) {
        return new MaterialDialog.Builder(activity)
                .content(content)
                .progress(false, 100, true)
                .cancelable(cancelable)
                .show();
    }
}
