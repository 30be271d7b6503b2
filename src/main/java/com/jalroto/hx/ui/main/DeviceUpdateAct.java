/*
 * Runs a firmware update for the connected Bluetooth device and shows its progress on one screen.
 * Intent extras decide at start whether the release button is live. A click checks the connection,
 * battery and package path, then downloads the zip. A finished download sends a command over the
 * current connection and scans for a device whose name has one of two prefixes. The first match
 * gets the zip through the Nordic DFU service, whose listener drives the progress bar and finally
 * swaps in a result layout. isConnecting, mLocalSavePath and mBluetoothAdapter carry state between
 * these asynchronous steps.
 */
package com.jalroto.hx.ui.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberia.amsubaselib.utils.IStringUtils;
import com.alberia.amsubaselib.utils.NetworkUtil;
import com.alberia.amsubaselib.utils.filedownload.FileDownloadUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.service.DfuService;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceUpdateAct extends BaseAct implements View.OnClickListener, FileDownloadUtil.OnDownloadListener {

    private final String TAG = "DeviceUpdateAct";

    /**
     * layout1 is shown before and after an update; layout2 is shown while the download and DFU
     * run, and update, updateFail and updateSuccess swap the two.
     */
    private View layout1;
    private View layout2;
    private View backBtn;
    private TextView tvUpdate;
    private ProgressBar deviceUpdateProgressPb;
    private TextView deviceUpdateProgressTv;

    private FileDownloadUtil fileDownloadUtil;
    /**
     * Read from the intent, default false; when false the release button starts disabled and gray.
     */
    private boolean isNeedUpdate = false;
    /**
     * When true the back button is hidden both at start and again when an update begins.
     */
    private boolean qiangzhi;
    /**
     * newFirmware is shown in the label and written to the connected device on success;
     * newFirmwarePath is the remote package path; remark replaces the tips text only when
     * non-empty.
     */
    private String newFirmware, newFirmwarePath, remark;
    /**
     * Kept in fields so onDestroy can stop a scan that is still running.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Set before the download starts and read later by the scan callback, which passes it to the
     * DFU service.
     */
    private String mLocalSavePath;
    /**
     * Lets only the first matching scan result start DFU; it is cleared on completion, abort or
     * error.
     */
    private boolean isConnecting = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_device_update);

        // initView must run first because initData writes into the views it looks up.
        initView();
        initData();
    }

    private TextView tvMsg1, tvMsg2, tvTips1, tvTips2;

    private void initView() {
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        tvMsg1 = findViewById(R.id.tv_msg_1);
        tvMsg2 = findViewById(R.id.tv_msg_2);
        deviceUpdateProgressPb = findViewById(R.id.pb_record);
        deviceUpdateProgressTv = findViewById(R.id.pb_text);
        tvTips1 = findViewById(R.id.tv_tips_title);
        tvTips2 = findViewById(R.id.tv_tips_content);
        backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        tvUpdate = findViewById(R.id.tv_release);
        tvUpdate.setOnClickListener(this);
    }

    private void initData() {
        // Both registrations here are undone in onDestroy.
        EventBus.getDefault().register(this);
        // Must run before startUpload, which throws when no service class is set.
        setDfuService(DfuService.class);
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        fileDownloadUtil = new FileDownloadUtil(this);
        isNeedUpdate = getIntent().getBooleanExtra("isNeedUpdate", false);
        qiangzhi = getIntent().getBooleanExtra("qiangzhi", false);
        newFirmware = getIntent().getStringExtra("newFirmware");
        newFirmwarePath = getIntent().getStringExtra("newFirmwarePath");
        remark = getIntent().getStringExtra("remark");
        if (!TextUtils.isEmpty(remark)) {
            tvTips2.setText(remark);
        }
        tvUpdate.setEnabled(isNeedUpdate);
        if (!isNeedUpdate) {
            tvUpdate.setBackgroundResource(R.drawable.main_btn_gray);
            tvMsg1.setText(getString(R.string.update_label_3));
            tvMsg2.setVisibility(View.GONE);
        } else {
            tvMsg1.setText(String.format(getString(R.string.update_label_7), newFirmware));
        }

        if (qiangzhi) {
            backBtn.setVisibility(View.GONE);
        }
    }

    /**
     * After updateFail or updateSuccess replaces tvUpdate's listener, clicks on it no longer reach
     * this method.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_release:
                // 判断蓝牙连接状态，进入升级
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                    update();
                } else {
                    AppToastUtil.showShortToast(DeviceUpdateAct.this, getString(R.string.ble_has_no_connect));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delivered on the main thread; only a connect event with singleValue 1 shows a toast, and
     * every other event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {
            case msgType_Connect:
                if (event.singleValue == 1) {
                    //连接成功
                    IStringUtils.INSTANCE.showToast(DeviceUpdateAct.this, getString(R.string.connection_successful));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Checks run in order: a battery value below 20 or an empty path shows a toast and returns
     * with the button still enabled. Only after both pass does the screen switch to the progress
     * layout.
     */
    private void update() {
        if (StatusConstants.CUR_BATTERY_VALUE < 20) {
            AppToastUtil.showShortToast(this, getString(R.string.ble_device_energy));
        } else {
            if (TextUtils.isEmpty(newFirmwarePath)) {
                AppToastUtil.showShortToast(this, getString(R.string.updated_tips4));
                return;
            }

            if (qiangzhi) {
                backBtn.setVisibility(View.GONE);
            }
            tvUpdate.setText(getString(R.string.update_label_10));
            // Disabling the button stops a second click from starting a second download.
            tvUpdate.setEnabled(false);
            tvUpdate.setBackgroundResource(R.drawable.main_btn_gray);

            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);

            downLoadAppAndShowProgressNotify(newFirmwarePath);
        }
    }

    /***download the firmware package for update*/
    private void downLoadAppAndShowProgressNotify(final String path) {
        String saveDir = getFilesDir().getAbsolutePath() + "/amsu/firmware_update/";
        String saveFileName = System.currentTimeMillis() + ".zip";

        mLocalSavePath = saveDir + saveFileName;

        String realpath = IStringUtils.INSTANCE.splitFilePath(path);
        // A null path from splitFilePath ends the attempt as a failure without downloading.
        if (null != realpath) {

            if (!NetworkUtil.INSTANCE.isNetworkConnected(DeviceUpdateAct.this)) {
                AppToastUtil.showShortToast(DeviceUpdateAct.this, getString(R.string.network_error));
                // The progress layout is already shown: the download ends as a failed one.
                updateFail();
                return;
            }
            // The three download callbacks below each hop to the UI thread before touching views.
            fileDownloadUtil.fileDownloadFile(realpath, saveDir, saveFileName, this);
        } else {
            updateFail();
        }
    }

    @Override
    public void onDownloadSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //下载成功
                sendUploadOrder();
            }
        });
    }

    /**
     * The bar uses raw byte counts, cast to int. For example, total 2,000,000 and current 500,000
     * with process 25 give a quarter-full bar and "25%".
     */
    @Override
    public void onDownloadProgress(final long process, final long current, final long total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceUpdateProgressPb.setMax((int) total);
                    deviceUpdateProgressPb.setProgress((int) current);
                    deviceUpdateProgressTv.setText(process + "%");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDownloadFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //下载失败
                updateFail();
            }
        });
    }

    /**
     * Sends the fixed command string to the current device over the two characteristic UUIDs and
     * waits 500 ms before scanning. Because it is reached through onDownloadSuccess, the pause
     * blocks the UI thread.
     */
    private void sendUploadOrder() {
        BleServiceProxy.getInstance().send(BleMainProxy.BLE_CUR_CONNECT.getMac(), BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, "4231", false);
        SystemClock.sleep(500);
        startScan();
    }


    /**
     * A fresh callback is built on each call. Devices with a null name or neither prefix are
     * skipped, and the first match stops the scan itself and starts DFU with the saved zip.
     */
    private void startScan() {
        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String deviceName = device.getName();
                if (deviceName != null && (deviceName.startsWith("OTA_") || deviceName.startsWith("AMSU_DFU_E"))) {
                    if (!isConnecting) {
                        isConnecting = true;
                        mBluetoothAdapter.stopLeScan(this);
                        startUpload(device.getAddress(), mLocalSavePath);
                    }
                }
            }
        };
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Restores layout1 with failure texts and rebinds the button so a click only finishes the
     * screen, with no result set.
     */
    private void updateFail() {
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);

        tvMsg1.setText(getString(R.string.updated_tips6));
        tvMsg2.setVisibility(View.GONE);
        tvTips1.setText(getString(R.string.update_label_6));
        tvTips2.setText(getString(R.string.update_label_5));

        tvUpdate.setText(getString(R.string.confirm));
        tvUpdate.setEnabled(true);
        tvUpdate.setBackgroundResource(R.drawable.main_btn_blue);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Records the new version on the current connection object when one exists. The rebound button
     * sets result code 1 before finishing.
     */
    private void updateSuccess() {
        if (BleMainProxy.BLE_CUR_CONNECT != null) {
            BleMainProxy.BLE_CUR_CONNECT.setSoftWareVersion(newFirmware);
        }

        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);

        tvMsg1.setText(getString(R.string.update_label_3));
        tvMsg2.setVisibility(View.GONE);
        tvTips1.setText(getString(R.string.update_label_2));
        tvTips2.setText(getString(R.string.update_label_9));

        tvUpdate.setText(getString(R.string.confirm));
        tvUpdate.setEnabled(true);
        tvUpdate.setBackgroundResource(R.drawable.main_btn_blue);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1, new Intent());
                finish();
            }
        });
    }

    /**
     * Registered in initData for this activity; its progress callbacks write straight to the same
     * bar and text that the download used.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceConnected");

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuProcessStarting");

            //标记开始升级
            StatusConstants.BLE_IN_UPDATE = true;

            // DFU reports whole percentages, so the bar's byte-sized maximum from the download is
            // reset to 100.
            deviceUpdateProgressPb.setMax(100);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuProcessStarted");

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtil.i(TAG, "升级onEnablingDfuMode");

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtil.i(TAG, "升级onProgressChanged" + percent);
            deviceUpdateProgressPb.setProgress(percent);
            deviceUpdateProgressTv.setText(percent + "%");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtil.i(TAG, "升级onFirmwareValidating");

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceDisconnecting");

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceDisconnected");

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuCompleted");

            //标记升级完成
            StatusConstants.BLE_IN_UPDATE = false;
            // Clearing the guard lets a later scan start DFU again.
            isConnecting = false;

            updateSuccess();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuAborted");
            updateFail();
            isConnecting = false;
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogUtil.i(TAG, "升级onError errorType:" + errorType + "message:" + message);
            updateFail();
            isConnecting = false;
        }
    };


    /**
     * Set through setDfuService from initData and passed to DfuServiceInitiator.start.
     */
    private Class<? extends DfuBaseService> service;

    public void setDfuService(Class<? extends DfuBaseService> service) {
        this.service = service;
    }

    /***
     * start the service of OAD
     * @param mac  mac addr of the device
     * @param path path where stored the file
     */
    private void startUpload(String mac, String path) {
        if (service == null) {
            throw new NullPointerException("DfuBaseService 不能为空");
        }
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(path)) {
            AppToastUtil.showShortToast(this, getString(R.string.package_does_not_exist));
            return;
        }
        try {
            new DfuServiceInitiator(mac)
                    .setDisableNotification(true)
                    .setZip(path)
                    .start(this, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        EventBus.getDefault().unregister(this);
        // The update scan, still running when no device in update mode was found, ends with the screen.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
