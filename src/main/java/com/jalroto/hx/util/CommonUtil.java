/*
 * Static helpers that each read what they need from the given Context or Activity and keep no
 * state: dp-to-pixel conversion, screen width, hiding the soft keyboard, the app's version name,
 * and a part-by-part comparison of two version strings.
 */
package com.jalroto.hx.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 通用工具：尺寸换算、屏幕宽度、软键盘、版本号
 */
public class CommonUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds a positive result to the nearest pixel: 15 dp at
        // density 1.5 gives 22.5 + 0.5 = 23.
        return (int) (dpValue * scale + 0.5f);
    }

    /** 屏幕宽度（像素） */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies a window token, so the keyboard
            // can still be hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** 应用版本名，取不到时返回 "" */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 比较版本号（如 "V0.4.0"），serverVersion 比 curVersion 新时返回 true；
     * 任一为空或无法解析时返回 false。
     */
    public static boolean compareVersion(String curVersion, String serverVersion) {
        if (TextUtils.isEmpty(curVersion) || TextUtils.isEmpty(serverVersion)) {
            return false;
        }
        // Everything except digits and dots is stripped first, so "V0.4.0" against "V0.5.2"
        // becomes 0,4,0 against 0,5,2, and the second part decides: 5 > 4, so the result is true.
        String[] cur = curVersion.replaceAll("[^0-9.]", "").split("\\.");
        String[] server = serverVersion.replaceAll("[^0-9.]", "").split("\\.");
        try {
            int n = Math.max(cur.length, server.length);
            for (int i = 0; i < n; i++) {
                // A missing or empty part counts as 0, so "1.0" and "1.0.0" compare equal and give
                // false; a part too large for int throws and ends in false.
                int c = i < cur.length && cur[i].length() > 0 ? Integer.parseInt(cur[i]) : 0;
                int s = i < server.length && server[i].length() > 0 ? Integer.parseInt(server[i]) : 0;
                if (c != s) {
                    return s > c;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
}
