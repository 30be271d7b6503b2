/*
 * Keeps the logged-in user's profile in SharedPreferences, keyed by phone number. USER_LOGIN_NAME
 * holds the current phone, the profile object is stored under the phone itself, and an edit draft
 * is stored as Gson JSON under phone + EDIT_KEY. Every getter and saver except saveUser(u, phone)
 * first reads the current phone, so that overload, which sets it, must run first. loginOut blanks
 * the phone, after which getUser returns null while the stored profile stays in place.
 */
package com.jalroto.hx.util;

import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.UserInfoEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserUtil {

    public static final String EDIT_KEY = "_edit_save";

    public static void saveEdit (UserInfoEntity u){
        if (u != null) {
            String phone = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
            String save = new Gson().toJson(u);
            SharedPreferencesUtil.putStringValueFromSP(phone+EDIT_KEY,save);
        }
    }
    public static UserInfoEntity getEdit (){
        String phone = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
        String json = SharedPreferencesUtil.getStringValueFromSP(phone+EDIT_KEY);
        if (json != null && !json.isEmpty()) {
            // The draft is rebuilt from JSON; no stored draft, or an empty one, gives null.
            return new Gson().fromJson(json, new TypeToken<UserInfoEntity>(){}.getType());
        }
        return null;
    }
    public static void saveUser(UserInfoEntity u,String  phone) {
        if (u != null) {
            // Age is derived from birthday here, but unlike the one-argument overload the BMI is
            // not set. The phone is stored even when u is null.
            u.setAge(u.birthday);
        }
        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_LOGIN_NAME, phone);
        SharedPreferencesUtil.putObjectToSP(phone, u);

    }
    public static String getUserPhone(){
        return SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
    }

    public static void saveUser(UserInfoEntity u) {
        if (u != null) {
            u.setAge(u.birthday);
            u.setBMI();
        }

        // The profile is written under whatever phone is current, and a null u is still handed to
        // putObjectToSP.
        SharedPreferencesUtil.putObjectToSP(SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME), u);


    }

    public static UserInfoEntity getUser() {
        String mobile = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
        if (TextUtils.isEmpty(mobile)) {
            return null;
        } else {
            UserInfoEntity userInfoEntity = (UserInfoEntity) SharedPreferencesUtil.getObjectFromSP(mobile, UserInfoEntity.class);
            // BMI is recomputed on every read instead of trusting the stored value. No profile
            // saved yet under this phone gives null.
            if (userInfoEntity != null) {
                userInfoEntity.setBMI();
            }
            return userInfoEntity;
        }
    }

    public static void loginOut() {
        // Only the current-phone key is blanked; a later login with the same phone finds the old
        // profile again.
        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_LOGIN_NAME, "");
    }

    public static boolean isNewUser() {
        UserInfoEntity user = UserUtil.getUser();
        // && binds tighter than ||, so a user counts as new when no profile exists or both weight
        // and height are 0; weight 60 with height 0 is not new.
        return user == null || user.weight == 0 && user.height == 0;

    }

    public static String formatBirthday(long birthday) {
        try {
            // Formats epoch milliseconds as yyyy-MM-dd in the device's default time zone. Any
            // exception gives "".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

            return dateFormat.format(birthday);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
