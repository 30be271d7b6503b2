package com.alberia.amsubaselib.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 对话框. The colour arguments are for the positive button; callers pass either a colour
 * resource id or a colour value, and both are accepted.
 */
public class DialogHelper {

    public static MaterialDialog showCustomViewDialog(Context context, String title, String content, String negativeText,
                                                      View view, MaterialDialog.SingleButtonCallback onNegative) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .customView(view, false)
                .negativeText(negativeText);
        if (onNegative != null) {
            builder.onNegative(onNegative);
        }
        return builder.show();
    }

    public static MaterialDialog showHintDialog2(Context context, String content, String negativeText, String positiveText,
                                                 MaterialDialog.SingleButtonCallback onPositive,
                                                 MaterialDialog.SingleButtonCallback onNegative, int color) {
        return show(context, null, content, negativeText, positiveText, onPositive, onNegative, color);
    }

    public static MaterialDialog showHintDialog3(Context context, String title, String content, String negativeText,
                                                 String positiveText, MaterialDialog.SingleButtonCallback onPositive,
                                                 MaterialDialog.SingleButtonCallback onNegative, int color) {
        return show(context, title, content, negativeText, positiveText, onPositive, onNegative, color);
    }

    public static MaterialDialog showHintDialog4(Context context, String title, String content, String positiveText,
                                                 MaterialDialog.SingleButtonCallback onPositive, int color) {
        return show(context, title, content, null, positiveText, onPositive, null, color);
    }

    public static MaterialDialog showHintDialogNoNegative(Context context, String content, String positiveText,
                                                          MaterialDialog.SingleButtonCallback onPositive, int color) {
        return show(context, null, content, null, positiveText, onPositive, null, color);
    }

    /** Like showHintDialog4, but it stays until its button is pressed. */
    public static MaterialDialog showCommonNoNegativeDialog(Context context, String title, String content, String positiveText,
                                                            MaterialDialog.SingleButtonCallback onPositive, int color) {
        MaterialDialog dialog = show(context, title, content, null, positiveText, onPositive, null, color);
        dialog.setCancelable(false);
        return dialog;
    }

    private static MaterialDialog show(Context context, String title, String content, String negativeText, String positiveText,
                                       MaterialDialog.SingleButtonCallback onPositive,
                                       MaterialDialog.SingleButtonCallback onNegative, int color) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).content(content);
        if (title != null) {
            builder.title(title);
        }
        if (positiveText != null) {
            builder.positiveText(positiveText).positiveColor(resolveColor(context, color));
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
        }
        if (negativeText != null) {
            builder.negativeText(negativeText);
            if (onNegative != null) {
                builder.onNegative(onNegative);
            }
        }
        return builder.show();
    }

    /** Application resource ids start with 0x7f; anything else is taken as a colour value. */
    private static int resolveColor(Context context, int color) {
        if ((color >>> 24) == 0x7f) {
            return ContextCompat.getColor(context, color);
        }
        return color;
    }
}
