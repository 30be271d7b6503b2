/*
 * Shows the connected device's battery, name, hardware and software versions, read from
 * BleMainProxy.BLE_CUR_CONNECT and StatusConstants, and sends device commands through
 * DeviceCmdUtil. MessageEvents arrive through EventBus on the main thread and update the battery
 * text and storage usage, open an info dialog, or finish the screen after a release. On each
 * resume while connected, model and hardware are posted to a version endpoint, and parseVersionInf
 * keeps the newest firmware details in fields that the upgrade row hands to DeviceUpdateAct.
 * Release and clear start loadingPager, and the matching event stops it.
 */
package com.jalroto.hx.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.amsu_lib_ble2.util.deviceUpdate.DeviceUpdateManager;
import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.service.DfuService;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备信息
 */
public class DeviceInfoActivity extends BaseAct implements View.OnClickListener {
    private final String TAG = "DeviceInfoActivity";

    TextView tvDeviceElectric;
    TextView tvDeviceDevicename;
    TextView tvDeviceHardware;
    TextView tvDeviceSoftware;
    /**
     * tvNew marks that a newer firmware exists. tvCleanRight shows storage use as "used/total kb".
     */
    TextView tvNew, tvCleanRight;

    /**
     * 固件升级管理类
     */
    DeviceUpdateManager deviceUpdateManager;

    /**
     * Both flags are set only by parseVersionInf and passed unchanged to DeviceUpdateAct. qiangzhi
     * is the result of comparing against the forced firmware version.
     */
    private boolean isNeedUpdate = false;
    private boolean qiangzhi = false;
    private String newFirmware;
    private String newFirmwarePath;
    /**
     * MAC of the device shown, set in loadDeviceInfo and sent back as the result after a release.
     */
    private String address;
    private String remark;


    public static Intent createIntent(Context context) {
        return new Intent(context, DeviceInfoActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        loadingPager = findViewById(R.id.loadingPager);
        tvDeviceElectric = findViewById(R.id.tv_device_electric);
        tvDeviceDevicename = findViewById(R.id.tv_device_devicename);
        tvDeviceDevicename.setOnClickListener(this);
        tvDeviceHardware = findViewById(R.id.tv_device_hardware);
        tvDeviceSoftware = findViewById(R.id.tv_device_software);
        tvDeviceSoftware.setOnClickListener(this);
        tvNew = findViewById(R.id.tv_new);
        tvCleanRight = findViewById(R.id.tv_clean_right);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.upgrade_layer).setOnClickListener(this);
        findViewById(R.id.light_layer).setOnClickListener(this);
        findViewById(R.id.tv_unbind).setOnClickListener(this);
        findViewById(R.id.clear_layer).setOnClickListener(this);
        initData();
        // Registered only after the views are bound, because every event handler writes to them.
        // The unregister in onDestroy must stay paired with this.
        EventBus.getDefault().register(this);
    }

    protected void initData() {
        deviceUpdateManager = new DeviceUpdateManager(this);
        deviceUpdateManager.setDfuService(DfuService.class);
        // When DeviceUpdateManager reports an update, DeviceUpdateActivity opens with the reported
        // firmware name and download path.
        deviceUpdateManager.setOnDeviceUpdateListener(new DeviceUpdateManager.OnDeviceUpdateListener() {
            @Override
            public void onDeviceToUpdate(@NotNull String newFirmware, @NotNull String newFirmwareDownLoadPath) {
                startActivity(DeviceUpdateActivity.createIntent(DeviceInfoActivity.this, newFirmware, newFirmwareDownLoadPath));
            }
        });
        loadDeviceInfo();
        // HAS_USER_NUM and TOTAL_USER_NUM are static, so this shows the last values any event
        // stored. For example, 12 and 64 display as "12/64kb".
        String clean = Constants.HAS_USER_NUM + "/" + Constants.TOTAL_USER_NUM + "kb";
        tvCleanRight.setText(clean);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks are needed, because the device object is read right away. The check runs on
        // every resume, including the return from DeviceUpdateAct, so the update marker is
        // refreshed.
        if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
            doRequestGetVersion(BleMainProxy.BLE_CUR_CONNECT.getModelNumber(), BleMainProxy.BLE_CUR_CONNECT.getHardWareVersion());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {
            case msgType_BatteryPercent:
                tvDeviceElectric.setText(event.singleValue + "%");
                break;
            case device_info:
                showDeviceInfo(event.msg);
                break;
            case msgType_DEVICE_INFO:
                // Re-reads every field from the current device object rather than from the event.
                loadDeviceInfo();
                break;
            // A confirmed release clears the stored Wi-Fi name and password and returns the MAC
            // with result code 1. BleDeviceActivity reads only the data, not the code. The flag
            // set after finish() still runs, because finish() does not end this method.
            case msgType_RELEASE:
                if (loadingPager != null)
                    loadingPager.stopLoading();
                SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "");
                SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, "");
                AppToastUtil.showShortToast(this, getString(R.string.forget_device));
                Intent intent = new Intent();
                intent.putExtra("address", address);
                setResult(1, intent);
                finish();
                MainAct.isShowWifiDialog = false;
                break;
            case msgType_Clear:
                if (loadingPager != null)
                    loadingPager.stopLoading();
                // Clearing resets only the used amount and keeps the last known total.
                Constants.HAS_USER_NUM = 0;
                String clean = Constants.HAS_USER_NUM + "/" + Constants.TOTAL_USER_NUM + "kb";
                tvCleanRight.setText(clean);
                AppToastUtil.showShortToast(this, getString(R.string.remove_label3));
                break;
            case msgType_Zone:
                // This event carries the used amount in singleValue and the total in testIndex.
                Constants.HAS_USER_NUM = event.singleValue;
                Constants.TOTAL_USER_NUM = event.testIndex;
                String clean1 = Constants.HAS_USER_NUM + "/" + Constants.TOTAL_USER_NUM + "kb";
                tvCleanRight.setText(clean1);
                break;
            default:
                break;
        }
    }

    /**
     * 加载设备信息
     */
    private void loadDeviceInfo() {
        // With no connected device, nothing is written, so the views keep their previous text.
        BleDevice current = BleMainProxy.BLE_CUR_CONNECT;
        if (current != null) {
            String electric = "";
            int value = StatusConstants.CUR_BATTERY_VALUE;
            // A negative battery value is shown as zero: for example, -1 displays as "0%".
            if (value < 0) {
                value = 0;
            }
            electric = value + "%";
            tvDeviceElectric.setText(electric);
            address = current.getMac();
            tvDeviceDevicename.setText(current.getLEName());
            tvDeviceHardware.setText(current.getHardWareVersion());
            tvDeviceSoftware.setText(current.getSoftWareVersion());
        }
    }

    /**
     * 显示设备信息对话框
     *
     * @param msg 要显示的设备信息
     */
    private void showDeviceInfo(String msg) {
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle(getString(R.string.device_info));
        normalDialog.setMessage(msg);
        normalDialog.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        normalDialog.show();
    }

    private void checkDeviceUpdate() {
        // Hands the check to DeviceUpdateManager, whose listener set in initData opens
        // DeviceUpdateActivity when it reports an update.
        deviceUpdateManager.uploadHardWare(true);
    }

    public void unBindDevice() {
        // The release command is sent only while connected with a known MAC. The spinner started
        // here is stopped by the msgType_RELEASE event.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            loadingPager.startLoading();
            DeviceCmdUtil.sendReleaseBle(StatusConstants.CUR_DEVICE_MAC);
        } else {
            AppToastUtil.showShortToast(this, getString(R.string.ble_has_no_connect));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // deviceUpdateManager is created in onCreate, so it is set by the time this runs.
        deviceUpdateManager.onDestroy();
    }

    public void doRequestGetVersion(String modelNumber, String hardware) {
        // The body holds a fixed device category string plus the device's model number and
        // hardware version.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("parent1", "心电贴");
        param.put("parent2", modelNumber);
        param.put("parent3", hardware);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_DEVICE_VERSION, param, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, "doRequestGetVersion:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    // Status 0 means a usable answer. errDesc index 0 holds firmware, parth (the
                    // download path) and remark, and index 1 holds forcedFirmware. A missing
                    // errDesc array makes optJSONObject throw, and the catch below only logs it.
                    if (status == 0) {
                        String firmware = "", parth = "", forcedFirmware = "", remark = "";
                        JSONArray jsonArray = jsonObject.optJSONArray("errDesc");
                        JSONObject firstObject = jsonArray.optJSONObject(0);
                        if (firstObject != null) {
                            firmware = firstObject.optString("firmware");
                            parth = firstObject.optString("parth");
                            remark = firstObject.optString("remark");
                        }
                        JSONObject object = jsonArray.optJSONObject(1);
                        if (object != null) {
                            forcedFirmware = object.optString("forcedFirmware");
                            // The forced version is also saved to SharedPreferences, but only when
                            // index 1 exists.
                            SharedPreferencesUtil.putStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY, forcedFirmware);
                        }
                        // Missing entries reach here as empty strings, which parseVersionInf
                        // treats as "no update".
                        parseVersionInf(firmware, parth, forcedFirmware, remark);
                    } else {
                        AppToastUtil.showShortToast(DeviceInfoActivity.this, "获取固件版本失败");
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
     * Stores the response in fields for the upgrade row. An empty version or path clears
     * isNeedUpdate but leaves qiangzhi as it was. With no connected device, both flags keep their
     * earlier values. Otherwise both come from CommonUtil.compareVersion, with the current
     * software version as the first argument.
     */
    private void parseVersionInf(String newFirmware, String newFirmwarePath, String forcedFirmware, String remark) {
        this.newFirmwarePath = newFirmwarePath;
        this.newFirmware = newFirmware;
        this.remark = remark;
        if (TextUtils.isEmpty(newFirmware) || TextUtils.isEmpty(newFirmwarePath)) {
            isNeedUpdate = false;
        } else {
            if (BleMainProxy.BLE_CUR_CONNECT != null) {
                String curFirmware = BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion();
                isNeedUpdate = CommonUtil.compareVersion(curFirmware, newFirmware);
                qiangzhi = CommonUtil.compareVersion(curFirmware, forcedFirmware);
            }
        }
        // The marker follows isNeedUpdate after every parse, including the cases that leave the
        // flag unchanged.
        tvNew.setVisibility(isNeedUpdate ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_device_devicename:
                // Asks the device for its info; the reply comes back as a device_info event, which
                // opens the dialog.
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                    DeviceCmdUtil.sendDeviceInfo(StatusConstants.CUR_DEVICE_MAC);
                }
                break;
            case R.id.tv_unbind:
                unBindDevice();
                break;
            case R.id.tv_device_software:
                checkDeviceUpdate();
                break;
            case R.id.upgrade_layer:
                // Passes whatever the last version response left. Before any response, the flags
                // are false and the strings null.
                Intent intent = new Intent(this, DeviceUpdateAct.class);
                intent.putExtra("isNeedUpdate", isNeedUpdate);
                intent.putExtra("newFirmware", newFirmware);
                intent.putExtra("newFirmwarePath", newFirmwarePath);
                intent.putExtra("qiangzhi", qiangzhi);
                intent.putExtra("remark", remark);
                // Request code 1001, matched in onActivityResult.
                startActivityForResult(intent, 1001);
                break;
            case R.id.light_layer:
                startActivity(new Intent(this, LightSettingAct.class));
                break;
            case R.id.clear_layer:
                showClearDialog();
                break;
            default:
                break;
        }
    }

    private void showClearDialog() {
        DialogHelper.showHintDialog3(this,
                getString(R.string.remove_label),
                getString(R.string.remove_label2),
                getString(R.string.cancel),
                getString(R.string.confirm),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The clear command is sent only while connected. Otherwise the dialog
                        // stays open and a toast says there is no connection. The spinner is
                        // stopped by the msgType_Clear event.
                        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                            loadingPager.startLoading();
                            DeviceCmdUtil.sendClear(StatusConstants.CUR_DEVICE_MAC);
                            dialog.dismiss();
                        } else {
                            AppToastUtil.showShortToast(DeviceInfoActivity.this, getString(R.string.ble_has_no_connect));
                        }
                    }
                }, null, R.color.main_theme_color);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                // Any non-null result from DeviceUpdateAct hides the marker, whatever its content,
                // until the next version check on resume.
                if (data != null) {
                    tvNew.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
}
