/*
 * Holds shared values read across the app. Only the first two fields are final; every other field
 * is a non-final static, so any class can reassign it and all later readers see the new value.
 */
package com.jalroto.hx.constants;

public class Constants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String AppSecret = "YOUR_WECHAT_APP_SECRET";
    //是否新用户
    public static boolean IS_NEW_USER;
    public static int HAS_USER_NUM;
    public static int TOTAL_USER_NUM;
    public static float AVG_XINLI = 3.2f;
    public static float AVG_NAOCU = 9.3f;
    public static float AVG_GUANXINBING = 7.9f;
    public static float AVG_GAOXUEYA = 27.9f;
    public static float AVG_DONGMAI =14.3f;
    public static String USER_LOGIN_NAME = "user_login_name";
    public static String LOGIN_TIPS_DIALOG = "login_tips_dialog";
    public static String REAL_CACHE_KEY = "real_cache_key";
}
