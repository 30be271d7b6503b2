/*
 * Lets the user view and change the Wi-Fi name and password held by the connected Bluetooth
 * device. On open it fills the fields from SharedPreferences and sets
 * BleConstants.IS_CHECK_WIFI_INFO. Confirming checks the input, clears that flag and
 * IS_WIFI_SET_SUCCESS, sends the name with DeviceCmdUtil and starts a 10.5 second timeout. Device
 * replies arrive as EventBus events on the main thread and go to getWifiSetCallback, which saves a
 * "name,password" reply and sets the success flag that the timeout reads.
 */
package com.jalroto.hx.ui.me;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.amsu_lib_ble2.util.ThreadManager;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.view.LoadingPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WIFIAct extends BaseAct {

    private EditText etName;
    private LoadingPager loadingPager;
    private EditText etPwd;
    private final String TAG = WIFIAct.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_wifi);
        etName = (EditText) findViewById(R.id.et_wifi_name);
        etPwd = (EditText) findViewById(R.id.et_wifi_pwd);
        loadingPager = (LoadingPager) findViewById(R.id.loadingPager);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is checked here before the keyboard is hidden; setWifiInfo checks it
                // again together with the device address.
                if (!StatusConstants.BLE_CONNECT) {
                    AppToastUtil.showShortToast(WIFIAct.this, getString(R.string.ble_has_no_connect));
                    return;
                }
                //隐藏键盘
                CommonUtil.hideSoftKeyboard(WIFIAct.this);
                setWifiInfo();
            }
        });

        findViewById(R.id.iv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getConnectWifiSsid();
            }
        });

        // Until the user confirms a new network, a reply only reports the device's current one.
        BleConstants.IS_CHECK_WIFI_INFO = true;
        // Must be undone in onDestroy; while registered, onMessageEvent receives device replies on
        // the main thread.
        EventBus.getDefault().register(this);

        //加载wifi信息
        loadWifiInfo();


    }

    /**
     * 加载wifi信息
     */
    private void loadWifiInfo() {
        // These keys are written by getWifiSetCallback after a valid reply, so the fields show the
        // last values the device reported.
        String name = SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY);
        String pwd = SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY);
        etName.setText(name);
        etPwd.setText(pwd);

    }


    public void dismissLoading() {
        if (loadingPager != null) {
            loadingPager.stopLoading();
        }
    }

    /**
     * Checks both fields, then starts a set; nothing is sent if either trimmed field is empty or
     * the device link or address is missing.
     */
    private void setWifiInfo() {
        //规则1：wifi名称不能为空
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            AppToastUtil.showShortToast(this, getString(R.string.me_wifi_name_toast));
            return;
        }
        //规则2：wifi密码不为空
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.me_wifi_pwd_toast));
            return;
        }
        // The password is kept in this shared field, while setWifiName receives only the name and
        // the device address.
        BleConstants.TEMP_WIFI_PWD = pwd;

        if (!StatusConstants.BLE_CONNECT || TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            return;
        }

        //校验完成，开始向设备发送数据
        BleConstants.IS_WIFI_SET_SUCCESS = false;
        // Clearing the success flag lets the timeout notice a missing reply, and clearing check
        // mode makes the next reply count as the result of this set, so a good reply toasts
        // completion and closes the screen.
        BleConstants.IS_CHECK_WIFI_INFO = false;
        //1显示loadingPager
        loadingPager.startLoading();
        //1调用ble工具类中的方法去设置wifi信息
        DeviceCmdUtil.setWifiName(name, StatusConstants.CUR_DEVICE_MAC);
        //2在这里开启检验是否超时
        checkSetWifiTimeOut(this);
    }

    /**
     * Waits on a pool thread, not the UI thread, then posts the check back to the UI thread, since
     * views and toasts must be touched there.
     */
    private void checkSetWifiTimeOut(Activity activity) {
        //10.5秒没有成功就提示wifi设置失败
        ThreadManager.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A good reply sets IS_WIFI_SET_SUCCESS first, so once it has arrived
                            // the timeout shows nothing.
                            if (!BleConstants.IS_WIFI_SET_SUCCESS) {
                                dismissLoading();
                                AppToastUtil.showShortToast(WIFIAct.this, getString(R.string.me_wifi_timeout));
                            }
                        }
                    });

                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Only msgType_Offline_WIFI_Data events are handled; every other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {
            case msgType_Offline_WIFI_Data: //离线WIFI数据
                getWifiSetCallback(event.msg);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 设置wifi接口回调
     */
    private void getWifiSetCallback(String msg) {
        // Any reply first stops the loading view, valid or not; exceptions from parsing are logged
        // and the screen stays open.
        try {
            //        1关闭loadingPager控件
            dismissLoading();
            // No network ("" from the device, or "nodata") counts as a failure only while checking.
            // During a set it falls through to the comma branch and is ignored.
            if (BleConstants.IS_CHECK_WIFI_INFO && (TextUtils.isEmpty(msg) || TextUtils.equals("nodata", msg))) {//校验wifi的信息为空，提示用户修改一下
                AppToastUtil.showShortToast(this, getString(R.string.me_wifi_fail));
            } else if (msg.contains(",")) {
                //进行字符串的截取
                String[] split = msg.split(",");
                // split drops trailing empty strings, so a reply of "Home," gives one element and
                // is ignored.
                if (split.length < 2) return;
                String wifiName = split[0];
                //2保存密码到本地sp
                //防止判断为空
                if (wifiName == null || TextUtils.isEmpty(wifiName)) {
                    // A reply such as ",secret" splits into an empty name and ends here with this
                    // toast.
                    AppToastUtil.showShortToast(this, getString(R.string.me_wifi_fail));
                    return;
                }
                // Example: "Home,secret123" stores Home as the name and secret123 as the password;
                // text after a second comma is dropped.
                String wifiPwd = split[1];
                SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, wifiName);
                SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, wifiPwd);

                // Set in both modes; in check mode the reply is only stored and the screen stays
                // open.
                BleConstants.IS_WIFI_SET_SUCCESS = true;
                //判断是设置wifi还是校验wifi信息
                if (!BleConstants.IS_CHECK_WIFI_INFO) {
                    AppToastUtil.showShortToast(this, getString(R.string.me_wifi_complete));
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }

    }

    /**
     * 显示当前连接的wifi名称
     */
    private void showWifiDialog(final String wifiName) {
        // The first callback copies the detected network name into the name field; the password
        // field is left untouched.
        DialogHelper.showHintDialog3(this, getString(R.string.wifi_dialog_title), wifiName, getString(R.string.cancel), getString(R.string.wifi_input),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        etName.setText(wifiName);
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);
    }

    private void getConnectWifiSsid() {
        //1获取当前连接的wifi信息
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        //获取连线的WIFI名称
        String ssid = wifiInfo.getSSID();

        // getSSID returns a readable name wrapped in double quotes, so the first and last characters
        // are cut. For example, "Home" with its quotes gives Home. Length above 2 ensures something
        // is left. An unquoted value (no connection, a placeholder or a hex name) is not offered.
        if (!TextUtils.isEmpty(ssid) && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            try {
                showWifiDialog(ssid.substring(1, ssid.length() - 1));
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, e.toString());
            }

        }
    }
}
