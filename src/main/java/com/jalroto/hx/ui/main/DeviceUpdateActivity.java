/*
 * Hosts the library's DeviceUpdateFragment and passes it the DfuService class and the version and
 * path extras as arguments. While the fragment reports an update in progress, the topbar back
 * button is hidden and the back key is swallowed. On destroy, the current device is disconnected
 * if a version was given. It is also disconnected if a stored forcedFirmware value is non-empty
 * and CommonUtil.compareVersion returns true for the device's software version.
 */
package com.jalroto.hx.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.ui.DeviceUpdateFrag;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.service.DfuService;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.view.TopbarView;

public class DeviceUpdateActivity extends BaseAct {
    /**
     * Updated only by the fragment's onUpdate callback.
     */
    private boolean inUpdate = false;
    private String version = "";

    /**
     * Builds the launch intent; onCreate reads the same "version" and "path" keys.
     */
    public static Intent createIntent(Context context, String version, String path) {
        Intent intent = new Intent(context, DeviceUpdateActivity.class);
        intent.putExtra("version", version);
        intent.putExtra("path", path);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DeviceUpdateFrag deviceUpdateFrag = new DeviceUpdateFrag();
        deviceUpdateFrag.setDfuService(DfuService.class);
        // Keeps the back key handling and the topbar back button in step with the fragment's
        // update state.
        deviceUpdateFrag.setOnDeviceUpdateListener(new DeviceUpdateFrag.OnDeviceUpdateListener() {
            @Override
            public void onUpdate(boolean inUpdate) {
                DeviceUpdateActivity.this.inUpdate = inUpdate;
                topbarView.isShowBack(!inUpdate);
            }
        });
        Bundle bundle = new Bundle();
        version = getIntent().getStringExtra("version");
        bundle.putString("version", version);
        bundle.putString("path", getIntent().getStringExtra("path"));
        deviceUpdateFrag.setArguments(bundle);
        ft.add(R.id.contentFl, deviceUpdateFrag);
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the screen cannot be left by back during an
        // update; other keys fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK && inUpdate) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from the checks below is printed so that destroy still completes.
        try {
            BleDevice BLE_CUR_CONNECT = BleMainProxy.BLE_CUR_CONNECT;
            if (BLE_CUR_CONNECT != null) {
                String softWareVersion = BLE_CUR_CONNECT.getSoftWareVersion();//当前绑定设备的软件版本
                String forcedFirmware = SharedPreferencesUtil.getStringValueFromSP("forcedFirmware");//强制升级的最低版本号

                // A non-empty version means an update was offered, so the device is disconnected
                // whatever its version.
                if (!TextUtils.isEmpty(version)) {
                    BleServiceProxy.getInstance().deviceUpdateDisconnect();
                }
                //当前版本号小于最低版本号，强制断开蓝牙
                if (!TextUtils.isEmpty(forcedFirmware)) {
                    if (!TextUtils.isEmpty(softWareVersion)) {
                        if (CommonUtil.compareVersion(softWareVersion, forcedFirmware)) {
                            BleServiceProxy.getInstance().deviceUpdateDisconnect();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
