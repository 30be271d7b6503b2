/*
 * Wraps one static SharedPreferences file, named by spName, for typed reads and writes and for
 * Gson-based object storage. initSharedPreferences must run first; until then puts are dropped
 * silently and gets return 0, false or "". Writes use apply(), which updates the in-memory values
 * at once and writes to disk asynchronously. Objects are stored as JSON strings under ordinary
 * string keys.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alberia.amsubaselib.utils.IStringUtils;
import com.google.gson.Gson;

/**
 * 简易 一点的SharedPreferences
 */
public class SharedPreferencesUtil {

    /**
     * A single instance shared by all callers, replaced on each initSharedPreferences call.
     */
    private static SharedPreferences mPreferences;
    public final static String spName = "bleConfig";
    public static void initSharedPreferences(Context context) {
        mPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }


    public static void putIntValueFromSP(String key, int value) {
        if (mPreferences != null) {
            mPreferences.edit().putInt(key, value).apply();
        }
    }

    public static int getIntValueFromSP(String key) {
        if (mPreferences != null) {
            return mPreferences.getInt(key, 0);
        }
        return 0;

    }

    public static void putBooleanValueToSP(String key, boolean value) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBooleanValueFromSP(String key) {
        if (mPreferences != null) {
            return mPreferences.getBoolean(key, false);
        }
        return false;
    }


    public static void putStringValueFromSP(String key, String value) {
        if (mPreferences != null) {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    public static String getStringValueFromSP(String key) {
        if (mPreferences != null) {
            return mPreferences.getString(key, "");
        }
        return "";

    }

    private static boolean check(String key) {
        boolean flag = false;
        if (IStringUtils.INSTANCE.isNullOrEmpty(key)) {
            flag = true;
        } else {
            if (key.contains("bindByPhone") || key.contains("bindByWeiXin") || key.contains("bindByOther") || key.contains("bindByNO") || key.contains("devideNOSupport") || key.contains("bindByLocalSave")) {
                flag = false;
            } else {
                flag = true;
            }
        }

        return flag;

    }

    /**
     * Returns null when the key is missing or empty, or when preferences are not initialized,
     * since the string getter then yields "". Otherwise Gson parses the JSON into the given class,
     * and the caller casts the result.
     */
    public static Object getObjectFromSP(String key, Class clazz) {
        Gson gson = new Gson();
        String json = SharedPreferencesUtil.getStringValueFromSP(key);
        if (!TextUtils.isEmpty(json)) {
            return gson.fromJson(json, clazz);
        }
        return null;
    }

    /**
     * A null object is stored as "", so a later getObjectFromSP on the same key returns null.
     */
    public static void putObjectToSP(String key, Object object) {
        if (object != null) {
            String json = new Gson().toJson(object);
            SharedPreferencesUtil.putStringValueFromSP(key, json);
        } else {
            SharedPreferencesUtil.putStringValueFromSP(key, "");
        }
    }
}
