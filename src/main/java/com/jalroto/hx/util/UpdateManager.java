/*
 * Asks the server whether newer device firmware exists for a given MAC address and firmware
 * version, then asks the current activity to show an update dialog. checkDeviceVersion posts
 * asynchronously, and onSuccess reads errDesc. Element 0 of errDesc gives the optional firmware,
 * its download path and a description, and element 1 the forced firmware, which is also stored in
 * SharedPreferences. parseVersionInf sets isNeedUpdate and qiangzhi by comparing these with the
 * connected device's software version, and shows the dialog at most once while
 * StatusConstants.isShowUpdateDialog stays true. hideUpdateDialog asks the current activity to
 * close it.
 */
package com.jalroto.hx.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.MPApp;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {

    private String newFirmwarePath;//path
    private String newFirmware;//非强制
    private final String TAG = "UpdateManager";
    private Activity activity;

    public UpdateManager(Activity activity) {

        this.activity = activity;
    }

    //获取版本号
    public void checkDeviceVersion(String mac, String firmwareVersion) {
        HashMap<String, Object> parm = new HashMap<>();
        parm.put("parent1", "心电贴");
        parm.put("parent2", mac);
        parm.put("parent3", firmwareVersion);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_DEVICE_VERSION, parm, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String str) {
                try {
                    LogUtil.d(TAG, "doRequestGetVersion:" + str);
                    JSONObject jsonObject = new JSONObject(str);
                    String newFirmware = "";
                    String newFirmwarePath = "";
                    String qiangzhi = "";
                    String upgradeVersion = "";
                    // Status 0 is the success case; any other status shows a failure toast. A
                    // reply without errDesc throws inside the try and is only logged.
                    if (jsonObject.optInt("status") == 0) {
                        JSONArray jsonArray = jsonObject.optJSONArray("errDesc");
                        JSONObject optionalUpdate = jsonArray.optJSONObject(0);
                        if (optionalUpdate != null) {
                            newFirmware = optionalUpdate.optString("firmware");//非强制更新
                            newFirmwarePath = optionalUpdate.optString("parth");
                            upgradeVersion = optionalUpdate.optString("remark");//版本信息描述
                        }
                        // The forced version is written to SharedPreferences before any
                        // comparison, even when no device is connected.
                        JSONObject forcedUpdate = jsonArray.optJSONObject(1);
                        if (forcedUpdate != null) {
                            qiangzhi = forcedUpdate.optString("forcedFirmware");//强制更新
                            SharedPreferencesUtil.putStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY,qiangzhi);
                        }
                        parseVersionInf(newFirmware, newFirmwarePath, qiangzhi, upgradeVersion);

                    } else {
                        AppToastUtil.showShortToast(activity,
                                "获取固件版本失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());

                }

            }

            @Override
            public void onFailure(IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        });
    }

    /**
     * These flags are instance state and keep their values between calls. isNeedUpdate is reset
     * only by the empty-field branch, and neither flag is recomputed when no device is connected.
     */
    private boolean isNeedUpdate = false;
    private boolean qiangzhi = false;


    /**
     * 解析后台版本
     */
    private void parseVersionInf(String newFirmware, String newFirmwarePath, String qiangcheng, String upgradeVersion) {
        this.newFirmwarePath = newFirmwarePath;
        this.newFirmware = newFirmware;
        // A missing firmware or path means no optional update, but qiangzhi keeps whatever value
        // it already had.
        if (TextUtils.isEmpty(newFirmware) || TextUtils.isEmpty(newFirmwarePath)) {
            isNeedUpdate = false;
        } else {
            if (BleMainProxy.BLE_CUR_CONNECT != null) {
                String softWareVersion = BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion();
                isNeedUpdate = CommonUtil.compareVersion(softWareVersion, newFirmware);
                qiangzhi = CommonUtil.compareVersion(softWareVersion, qiangcheng);

            }
        }


        BaseAct baseAct = MPApp.getCurrentActivity();
        // The flag is set before showing, so later calls skip the dialog until other code clears
        // it. The dialog is shown even when both flags are false, and the flags are passed through
        // for the activity to decide.
        if (baseAct != null && !StatusConstants.isShowUpdateDialog) {
            StatusConstants.isShowUpdateDialog = true;
            baseAct.showUpdateDialog(isNeedUpdate, qiangzhi, this.newFirmware, this.newFirmwarePath, upgradeVersion);
        }

    }


    public void hideUpdateDialog() {

        // Any exception from the current activity is caught and logged, so hiding never propagates
        // a failure.
        try {
            BaseAct baseAct = MPApp.getCurrentActivity();
            if (baseAct != null) {
                baseAct.hideUpdateDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "hideUpdateDialog error:" + e.toString());

        }

    }
}
