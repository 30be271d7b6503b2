/*
 * Runs a firmware update for the currently connected BLE device. It reads a version and a package
 * URL from its arguments, shows the package size, and on a button press downloads the zip into app
 * storage. When the download succeeds it writes a command to the connected device, waits, then
 * scans for an advertiser with one of two name prefixes and hands that address and the zip to a
 * Nordic DFU service. That service's progress listener drives the bar and the final success or
 * failure view. Fields carry shared state between these steps: the local zip path, the
 * isConnecting guard and isUpdateSuccess, alongside global flags in StatusConstants.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.alberia.amsubaselib.utils.IStringUtils;
import com.alberia.amsubaselib.utils.NetworkUtil;
import com.alberia.amsubaselib.utils.filedownload.FileDownloadUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.ToastUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * 固件升级界面
 */
public class DeviceUpdateFrag extends Fragment implements FileDownloadUtil.OnDownloadListener {

    /**
     * Log tag used by every DFU listener callback.
     */
    public final String TAG = DeviceUpdateFrag.class.getSimpleName();

    private TextView deviceUpdateContent;
    private Button deviceUpdateButton;
    private TextView deviceUpdateProgressTv;
    /**
     * Holds the progress bar and percentage text; shown while downloading or flashing, hidden
     * again on download failure or DFU completion.
     */
    private LinearLayout deviceUpdateLL;
    /**
     * Result line revealed after DFU; updateSuccess and updateFailure set its text, colour and
     * leading icon.
     */
    private TextView deviceUpdateSuccess;
    private ProgressBar deviceUpdateProgressPb;
    /**
     * Created in initData and used for the package download; its results come back to this
     * fragment's three download callbacks.
     */
    private FileDownloadUtil fileDownloadUtil;

    /**
     * Null until startScan runs, so onDestroy only stops a scan that was actually started.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Filled from the "version" and "path" arguments; path is both the URL probed for size and the
     * value converted by splitFilePath for the download.
     */
    private String version;
    private String path;
    /**
     * Given a new timestamped name on each download attempt and later read by the scan callback as
     * the zip to flash.
     */
    private String mLocalSavePath;  //本地软件包路径
    private String mFirmware;
    /**
     * Stops a second matching scan result from starting another upload; cleared when DFU
     * completes, aborts or errors.
     */
    private boolean isConnecting = false;
    /**
     * Decides the button's action: once true, a press just closes the activity. Only
     * onDfuCompleted sets it; updateFailure sets it back to false.
     */
    private boolean isUpdateSuccess = false;
    /**
     * Given through setDfuService; startUpload throws if it is still null when a device is found.
     */
    private Class<? extends DfuBaseService> service;
    private OnDeviceUpdateListener onDeviceUpdateListenerImp;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root means the container's layout parameters are not applied to
        // the layout's root view.
        View view = inflater.inflate(R.layout.fragment_device_update, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData needs both the views from onCreateView and the activity, so it runs here; the
        // DFU listener registered next is removed in onDestroy.
        initData();
        DfuServiceListenerHelper.registerProgressListener(getActivity(), mDfuProgressListener);
    }

    private void initView(View view){
        deviceUpdateContent = (TextView) view.findViewById(R.id.deviceUpdateContent);
        deviceUpdateSuccess = (TextView) view.findViewById(R.id.deviceUpdateSuccess);
        deviceUpdateProgressTv = (TextView) view.findViewById(R.id.deviceUpdateProgressTv);
        deviceUpdateButton = (Button) view.findViewById(R.id.deviceUpdateButton);
        deviceUpdateLL = (LinearLayout) view.findViewById(R.id.deviceUpdateLL);
        deviceUpdateProgressPb = (ProgressBar) view.findViewById(R.id.deviceUpdateProgressPb);
    }

    /**
     * Without arguments, version stays null and is formatted as such, and path stays null, so a
     * press closes the activity with a toast.
     */
    private void initData(){

        fileDownloadUtil = new FileDownloadUtil(getActivity());

        Bundle arguments = getArguments();
        if(arguments != null){
            version = arguments.getString("version");
            path = arguments.getString("path");
        }

        deviceUpdateContent.setText(String.format(getString(R.string.updated_tips), version));
        // A value of 49 replaces the text and disables the button so no update can start; 50 or
        // more fetches the package size instead.
        if(StatusConstants.CUR_BATTERY_VALUE<50){
            deviceUpdateContent.setText(getString(R.string.ble_device_energy));
            deviceUpdateButton.setEnabled(false);
        }else{
            new LoadFileSizeAsync().execute();
        }


        // The button's job depends on state: it closes the activity when BLE is not connected or
        // after success, and otherwise starts the download.
        deviceUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StatusConstants.BLE_CONNECT){
                    if(getActivity()!=null) {
                        getActivity().finish();
                        ToastUtil.showToask(getActivity(), getString(R.string.updated_tips3));
                    }
                }else{
                    if(isUpdateSuccess){
                        if(getActivity()!=null) {
                            getActivity().finish();
                        }
                    }else{
                        // Swapping the button for the progress row keeps a second press from
                        // starting another download while this one runs.
                        if(path!=null) {
                            deviceUpdateLL.setVisibility(View.VISIBLE);
                            deviceUpdateButton.setVisibility(View.INVISIBLE);
                            downLoadAppAndShowProgressNotify(path);
                            // The listener hears true here, before anything is flashed; it hears
                            // false from onDfuCompleted or dialogHint.
                            if (onDeviceUpdateListenerImp != null)
                                onDeviceUpdateListenerImp.onUpdate(true);
                        }else {
                            if(getActivity()!=null) {
                                getActivity().finish();
                            ToastUtil.showToask(getActivity(), getString(R.string.updated_tips4));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadSuccess() {
        //表示软件包下载成功
        // The download reports on its own thread, also after the user has left the screen.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment can be detached between posting and running, so each posted block
                // checks again.
                if (!isAdded()) return;
                deviceUpdateContent.setText(getString(R.string.ble_device_updateing));
                deviceUpdateProgressTv.setText("0%");
                deviceUpdateProgressPb.setProgress(0);
                // This runs inside the UI-thread block, so the half-second sleep in
                // sendUploadOrder blocks the main thread.
                sendUploadOrder();
            }
        });

    }

    @Override
    public void onDownloadProgress(final long percent, final long current, final long total) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                // During download the bar counts bytes, with total and current cast to int;
                // onDfuProcessStarting later switches it to a 0–100 scale.
                deviceUpdateProgressPb.setMax((int) total);
                deviceUpdateProgressPb.setProgress((int) current);
                deviceUpdateProgressTv.setText(percent + "%");
                deviceUpdateContent.setText(getString(R.string.ble_device_download));

            }
        });
    }

    /**
     * Restores the button with retry text; pressing it takes the same download path again because
     * isUpdateSuccess is still false.
     */
    @Override
    public void onDownloadFailure() {
        //表示软件包下载失败
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                ToastUtil.showToask(getActivity(), getString(R.string.package_download_failure));
                deviceUpdateContent.setText(getString(R.string.ble_device_download_failure));
                deviceUpdateLL.setVisibility(View.GONE);
                deviceUpdateButton.setVisibility(View.VISIBLE);
                deviceUpdateButton.setText(getString(R.string.updated_tips5));
            }
        });
    }

    /**
     * 下载固件包和更新进度
     */
    private void downLoadAppAndShowProgressNotify(String path){
        deviceUpdateContent.setText(getString(R.string.ble_device_download));
        String saveDir = getActivity().getFilesDir().getAbsolutePath() + "/amsu/firmware_update/";
        // Each attempt saves to a fresh name, e.g. a clock of 12345 ms gives
        // .../amsu/firmware_update/12345.zip, so earlier files are not overwritten.
        String fileName = System.currentTimeMillis() + ".zip";

        mLocalSavePath = saveDir + fileName;

        // The download uses this converted path while LoadFileSizeAsync probes the raw one; a null
        // result downloads nothing and no download callback fires.
        String downloadPath = IStringUtils.INSTANCE.splitFilePath(path);

        if (downloadPath != null){

            if (getActivity()!=null)
            if (!NetworkUtil.INSTANCE.isNetworkConnected(getActivity())) {
                ToastUtil.showToask(getActivity(), getString(R.string.network_error));
                return;
            }

            // Passes this fragment as the listener, so results arrive in onDownloadSuccess,
            // onDownloadProgress or onDownloadFailure.
            fileDownloadUtil.fileDownloadFile(downloadPath, saveDir, fileName, this);
        }

    }


    /**
     * 发送升级命令
     */
    private void sendUploadOrder(){
        // Uses the globally held current device; the fixed command string goes to it through the
        // shared service proxy on the two DEVICE_CHAR_UUID characteristics.
        BleDevice device = BleMainProxy.BLE_CUR_CONNECT;
            BleServiceProxy.getInstance().send(device.getMac(), BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, "4231", false);
        // 等待0.5秒
        SystemClock.sleep(500);
        startScan();
    }



    /**
     * 开启扫描
     */
    private void startScan() {
        // Uses the legacy LeScanCallback scan API of the adapter.
        final BluetoothManager mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Kept so that onDestroy can stop the scan when the screen goes before the device is found.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = device.getName();
                // Only names starting with one of the two prefixes qualify, and isConnecting makes
                // the first match win, since more results can arrive before the scan stops.
                if(name!=null&&(name.startsWith("OTA_")||name.startsWith("AMSU_DFU_E"))&&!isConnecting) {
                    isConnecting = true;
                    // Here this is the same callback passed to startLeScan, so the scan stops
                    // before DFU begins.
                    mBluetoothAdapter.stopLeScan(this);
                    startUpload(device.getAddress(), mLocalSavePath);
                }
            }
        };
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }


    /**
     * Must be called before a matching device is found; it supplies the service class that
     * DfuServiceInitiator starts.
     */
    public void setDfuService(@NonNull final Class<? extends DfuBaseService> service) {
        this.service = service;
    }

    /**
     * DFU 升级过程监听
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

        // Sets the global update flag and rescales the bar from byte counts to percentages.
        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuProcessStarting");
            StatusConstants.BLE_IN_UPDATE = true;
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

        // The percent value drives both the bar, whose max is now 100, and the text.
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

        // Records AFTER_UPDATE_VERSION on the cached device and shows the success view.
        // isUpdateSuccess then makes a button press close the activity and makes a later onError
        // skip the failure view.
        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuCompleted");
            StatusConstants.BLE_IN_UPDATE = false;
            isUpdateSuccess = true;
            deviceUpdateButton.setText("");
            deviceUpdateButton.setVisibility(View.VISIBLE);
            deviceUpdateSuccess.setVisibility(View.VISIBLE);
            deviceUpdateLL.setVisibility(View.GONE);
            deviceUpdateContent.setVisibility(View.GONE);
            if (onDeviceUpdateListenerImp != null)
                onDeviceUpdateListenerImp.onUpdate(false);
            BleMainProxy.BLE_CUR_CONNECT.setSoftWareVersion(StatusConstants.AFTER_UPDATE_VERSION);
            isConnecting = false;
            updateSuccess();
        }

        // Shows the failure dialog and view, and clears isConnecting so a later scan result could
        // start another upload.
        @Override
        public void onDfuAborted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuAborted");
            dialogHint(getString(R.string.Firmware_update_failure),false);
            updateFailure();
            isConnecting = false;
        }

        // An error after completion leaves the UI alone because isUpdateSuccess is already true;
        // before that it shows the failure view and dialog.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogUtil.i(TAG, "升级onError errorType:"+errorType+"message:"+message);
            if(!isUpdateSuccess){
                updateFailure();
                dialogHint(getString(R.string.Firmware_update_failure),false);
            }
            isConnecting = false;
        }
    };

    /**
     * Called from the scan callback, so a missing DFU service class throws there. Otherwise it
     * starts DFU for address with the zip at zipPath and the service's notification turned off.
     */
    private void startUpload(String address, final String zipPath) {
        if (service == null)
            throw new NullPointerException("DfuBaseService 不能为空");
        // With an empty address or path it only shows a toast, and isConnecting stays true.
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(zipPath)) {
            try {
                new DfuServiceInitiator(address)
                        .setDisableNotification(true)
                        .setZip(zipPath)
                        .start(getActivity(), service);
            } catch (Exception e) {
                e.printStackTrace();
                updateFailure();
                dialogHint(getString(R.string.Firmware_update_failure),false);
            }
        } else {
            ToastUtil.showToask(getActivity(), getString(R.string.package_does_not_exist));
        }
    }

    /**
     * Puts the result line into its success state with the success colour and OK icon, and labels
     * the button with the confirm text.
     */
    private void updateSuccess(){
        deviceUpdateSuccess.setText(getString(R.string.ble_device_news));
        deviceUpdateSuccess.setTextColor(getResources().getColor(R.color.color_ff38ce8a));
        deviceUpdateButton.setText(getString(R.string.confirm_label));
        Drawable drawable = getResources().getDrawable(R.drawable.ok);
        deviceUpdateSuccess.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Tells the listener updating stopped before anything else, so it hears false even when the
     * activity is finishing and no dialog appears. The dialog's only button dismisses it; with
     * finish true the activity ends right after the dialog is shown, and every caller here passes
     * false.
     */
    private void dialogHint(String hint,final boolean finish){
        if (onDeviceUpdateListenerImp != null)
            onDeviceUpdateListenerImp.onUpdate(false);
        if (getActivity()!=null && getActivity().isFinishing()){
            return;
        }
        DialogHelper.showHintDialogNoNegative(getActivity(), hint, getString(R.string.confirm), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }, getResources().getColor(R.color.main_color));
        if(finish)
        getActivity().finish();
    }

    /**
     * Resets isUpdateSuccess so the button keeps its update action, and marks the result line with
     * red text and the failure icon, with a retry background on the button.
     */
    private void updateFailure(){
        isUpdateSuccess = false;
        deviceUpdateSuccess.setText(getString(R.string.Firmware_update_failure));
        deviceUpdateSuccess.setTextColor(Color.RED);
        deviceUpdateButton.setBackgroundResource(R.drawable.chongshi);
        Drawable drawable = getResources().getDrawable(R.drawable.shibai);
        deviceUpdateSuccess.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    //获取文件大小
    class LoadFileSizeAsync extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... unused) {
            int fileSize = 0;
            try {
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Requesting identity encoding keeps the server from compressing the body, so
                // Content-Length gives the stored package size.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                // getContentLength gives -1 when the header is missing; an exception, including
                // one from a null or malformed path, leaves the value at 0.
                fileSize = conn.getContentLength();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fileSize;
        }

        @Override
        protected void onPostExecute(Integer fileSize) {
            // The answer can come after the user has left the screen.
            if (fileSize != -1 && isAdded()) {
                // The size is shown as the raw byte count from the header, next to the version.
                String decription = String.format(getString(R.string.updated_tips2),version, String.valueOf(fileSize));
                deviceUpdateContent.setText(decription);
            }
        }
    }

    /**
     * Optional; when none is set, every onUpdate call is skipped.
     */
    public void setOnDeviceUpdateListener(OnDeviceUpdateListener onDeviceUpdateListenerImp){
        this.onDeviceUpdateListenerImp = onDeviceUpdateListenerImp;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated. Stopping the scan keeps the callback
        // from starting DFU after the fragment is gone.
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), mDfuProgressListener);
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * onUpdate(true) comes when the download starts; false comes when DFU completes or a failure
     * dialog is requested.
     */
    public interface OnDeviceUpdateListener{

        void onUpdate(boolean isUpdating);
    }
}
