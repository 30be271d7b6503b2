/*
 * Application subclass that keeps static handles to itself, its context and the current BaseAct.
 * On start it sets up SharedPreferencesUtil, JPush in debug mode and the WeChat API.
 */
package com.jalroto.hx;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.ui.base.BaseAct;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MPApp extends Application {
    private static Context applicationContext;
    private static MPApp myApplication;
    private static BaseAct mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;

        applicationContext = getApplicationContext();
        // Initialized first in onCreate so that later code using SharedPreferencesUtil finds it
        // ready.
        SharedPreferencesUtil.initSharedPreferences(applicationContext);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public static MPApp getInstance() {
        // Returns the instance stored by onCreate; before onCreate has run, it constructs a plain
        // new MPApp instead.
        if (myApplication == null) {
            myApplication = new MPApp();
        }
        return myApplication;
    }

    public static Context getAppContext() {
        return applicationContext;
    }

    public static BaseAct getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Stores the activity in the static field read by getCurrentActivity().
     */
    public synchronized void setCurrentActivity(BaseAct currentActivity) {
        MPApp.mCurrentActivity = currentActivity;
    }
}
