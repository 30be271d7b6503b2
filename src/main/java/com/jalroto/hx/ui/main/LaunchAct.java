/*
 * A splash screen that waits two seconds and then routes by whether any cookies were persisted.
 * With cookies, it opens either the user-info editor with an "isNew" extra for a new user, or the
 * main screen. Without cookies, it opens account login. It then finishes itself, so Back does not
 * return to the splash.
 */
package com.jalroto.hx.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.login.AccountLoginAct;
import com.jalroto.hx.ui.login.EditUserInfoAct;
import com.jalroto.hx.util.UserUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.List;

import okhttp3.Cookie;

public class LaunchAct extends BaseAct {
    private Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_launch);
        // The handler is bound to the main looper, so the delayed routing runs on the UI thread.
        // It is kept in a field so onDestroy can clear it.
        handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPrefsCookiePersistor sharedPrefsCookiePersistor = new SharedPrefsCookiePersistor(LaunchAct.this);
                List<Cookie> cookieList = sharedPrefsCookiePersistor.loadAll();
                // Stored cookies are the only logged-in test here; a null or empty list sends the
                // user to login.
                if (cookieList != null && cookieList.size() > 0) {
                    Intent intent;
                    if(UserUtil.isNewUser()){
                        // The global flag is set before the editor starts, so it already holds
                        // true when that screen opens.
                        Constants.IS_NEW_USER = true;
                        intent = new Intent(LaunchAct.this, EditUserInfoAct.class);
                        intent.putExtra("isNew",true);
                    }else{
                        intent = new Intent(LaunchAct.this, MainAct.class);
                    }
                    startActivity(intent);
                } else {
                    startActivity(new Intent(LaunchAct.this, AccountLoginAct.class));
                }
                // Finishing after starting the next screen removes the splash from the back stack
                // on every path.
                finish();
            }
        },2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left within the 2000 ms routes nowhere.
        handler.removeCallbacksAndMessages(null);
    }
}
