/*
 * Settings screen: four rows open the quick start, help, health tips and about screens, and the
 * logout row asks for confirmation before signing the user out. onClick routes each row by view
 * id, and ids it does not list do nothing.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.login.AccountLoginAct;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.CommonItemView;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

public class SettingAct extends BaseAct implements View.OnClickListener {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting);
        initView();
    }

    private void initView() {
        //快速入门
        findViewById(R.id.fast_item).setOnClickListener(this);
        //帮助手册
        findViewById(R.id.help_layer).setOnClickListener(this);
        //健康小贴士
        findViewById(R.id.tips22_layer).setOnClickListener(this);
        // about
        findViewById(R.id.about_item).setOnClickListener(this);
        // The logout row is a CommonItemView so its label colour can be set; it shares the same
        // onClick as the other rows.
        CommonItemView logoutView = (CommonItemView) findViewById(R.id.logout_layer);
        logoutView.setLeftTextColor(R.color.main_theme_color);
        logoutView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each info row just opens its screen with a plain intent.
        switch (view.getId()) {
            case R.id.fast_item://快速入门
                intent = new Intent(this, FastAct.class);
                startActivity(intent);
                break;
            case R.id.help_layer://帮助引导
                intent = new Intent(this, HelpMainAct.class);
                startActivity(intent);
                break;
            case R.id.tips22_layer://健康小贴士
                intent = new Intent(this, TipsAct.class);
                startActivity(intent);
                break;
            case R.id.about_item://关于我们
                intent = new Intent(this, AboutAct.class);
                startActivity(intent);
                break;
            case R.id.logout_layer://注销登录
                // The first callback performs the logout; null is passed as the second.
                DialogHelper.showHintDialog3(this, getString(R.string.me_logout), getString(R.string.logout_tips), getString(R.string.cancel),getString(R.string.confirm),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //登出操作
                                UserUtil.loginOut();
                                //断开蓝牙连接
                                if (StatusConstants.BLE_CONNECT&&!TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                                    // Disconnects only when a link is up and a device address is
                                    // known, because the address names the device to drop.
                                    BleMainProxy.getInstance().bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
                                }
                                // 清除极光别名
                                JPushInterface.deleteAlias(SettingAct.this, 1);
                                // Removes the stored HTTP cookies, so later requests carry none
                                // from this session.
                                new SharedPrefsCookiePersistor(SettingAct.this).clear();
                                //跳转登录界面
                                Intent logoutIntent = new Intent(SettingAct.this, AccountLoginAct.class);
                                // NEW_TASK together with CLEAR_TASK starts the login screen in a
                                // fresh task and removes every activity below it, so back cannot
                                // return to the signed-in screens.
                                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(logoutIntent);
                                finish();
                            }
                        }, null,R.color.main_theme_color);
                break;
        }
    }
}
