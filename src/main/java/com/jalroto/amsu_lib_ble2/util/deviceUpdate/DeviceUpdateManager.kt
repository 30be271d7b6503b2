/*
 * Checks a connected BLE device's firmware against the server and runs a Nordic DFU update over
 * Bluetooth. uploadHardWare asks the presenter for the server version, loadDeviceSuccess or
 * handleError receive the answer, and judgeIsUpdate shows a dialog whose positive button passes
 * version and path to OnDeviceUpdateListener. After a package download succeeds, sendUploadOrder
 * sends a command to the device, scans for it under a DFU name, and startUpload starts the
 * DfuBaseService set through setDfuService. mDfuProgressListener, registered in init, drives the
 * progress dialog and result hints, and onDestroy must be called to unregister it and detach the
 * presenter.
 */
package com.jalroto.amsu_lib_ble2.util.deviceUpdate

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Environment
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alberia.amsubaselib.data.remote.BaseAPI
import com.alberia.amsubaselib.utils.DialogHelper
import com.alberia.amsubaselib.utils.IStringUtils
import com.alberia.amsubaselib.utils.NetworkUtil
import com.alberia.amsubaselib.utils.Utils
import com.alberia.amsubaselib.utils.filedownload.FileDownloadUtil
import com.jalroto.amsu_lib_ble2.BleMainProxy
import com.jalroto.amsu_lib_ble2.BleServiceProxy
import com.jalroto.amsu_lib_ble2.R
import com.jalroto.amsu_lib_ble2.constants.BleConstants
import com.jalroto.amsu_lib_ble2.constants.StatusConstants
import com.jalroto.amsu_lib_ble2.entity.BleDevice
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

import org.json.JSONException
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Acts as the presenter's view (version answers) and as the download listener (package progress),
 * so results from both arrive here as callbacks rather than return values.
 */
class DeviceUpdateManager(context: Activity) : DeviceDetailMvpView,
    FileDownloadUtil.OnDownloadListener {

    private var TAG = "DeviceUpdateManager"
    /**
     * Held so checkServerDeviceUpdateInfo can skip a new check while a version dialog is still on
     * screen.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Written when a download starts and read by the scan callback, so it must be set before
     * startScan runs or startUpload gets an empty path.
     */
    private var mLocalSavePath = ""
    /**
     * Assigned only in startScan; onDestroy checks isInitialized before using it.
     */
    private lateinit var mBluetoothAdapter: BluetoothAdapter
    /**
     * True when the user started the check; it gates the checking progress dialog, the showToast
     * messages and which version rules loadDeviceSuccess applies.
     */
    private var initiative = false
    private lateinit var fileDownloadUtil: FileDownloadUtil
    private var deviceDetailPresenter: DeviceDetailPresenter
    private var bleUpdateDialog: DeviceUpdateDialog? = null
    private var dialog: MaterialDialog? = null
    private var service: Class<out DfuBaseService>? = null
    /**
     * Stops the scan callback from starting DFU twice; reset to false on completion, abort or
     * error so a later update can scan again.
     */
    private var isConnecting = false
    var context: Activity = context
        get() {
            return field
        }
    var onDeviceUpdateListenerImp: OnDeviceUpdateListener? = null
    /**
     * Set by onDfuCompleted so a later onError does not show a failure hint over a finished
     * update.
     */
    private var isUpdateSuccess = false

    interface OnDeviceUpdateListener {
        fun onDeviceToUpdate(version: String, path: String)
    }

    /**
     * Takes the first scanned device whose name starts with "OTA_" or "AMSU_DFU_E"
     * (case-sensitive) and hands it to startUpload with the downloaded package path.
     */
    private val mLeScanCallback = object : BluetoothAdapter.LeScanCallback {
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            val deviceName = device.name
            if (deviceName != null && (deviceName.startsWith("OTA_", false) || deviceName.startsWith(
                    "AMSU_DFU_E", false)) && !isConnecting
            ) {
                // Set before stopping the scan so callbacks already queued for the same or another
                // matching device are ignored.
                isConnecting = true
                mBluetoothAdapter.stopLeScan(this)
                startUpload(device.address, mLocalSavePath)
            }
        }
    }

    private val mDfuProgressListener = object : DfuProgressListener {
        override fun onDeviceConnecting(deviceAddress: String) {
            Log.i(TAG, "升级onDeviceConnecting")
        }

        override fun onDeviceConnected(deviceAddress: String) {
            Log.i(TAG, "升级onDeviceConnected")
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            // Marks a global update-in-progress flag; onDfuCompleted clears it.
            StatusConstants.BLE_IN_UPDATE = true
            Log.i(TAG, "升级onDfuProcessStarting")
        }

        override fun onDfuProcessStarted(deviceAddress: String) {
            Log.i(TAG, "升级onDfuProcessStarted")
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            Log.i(TAG, "升级onEnablingDfuMode")
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            Log.i(TAG, "升级onProgressChanged$percent")
            // Forwards the DFU percentage (0 to 100) to the update dialog.
            bleUpdateDialog?.bleUpdateProgress(percent)
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            Log.i(TAG, "升级onFirmwareValidating")
        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            Log.i(TAG, "升级onDeviceDisconnecting")
        }

        override fun onDeviceDisconnected(deviceAddress: String) {
            Log.i(TAG, "升级onDeviceDisconnected")
            dismissProgressDialog()
        }

        override fun onDfuCompleted(deviceAddress: String) {
            Log.i(TAG, "升级onDfuCompleted")
            StatusConstants.BLE_IN_UPDATE = false
            bleUpdateDialog?.bleUpdateOver()
            isUpdateSuccess = true
            dismissProgressDialog()
            // Passing true makes the confirm button in dialogHint close the activity.
            dialogHint(context.resources.getString(R.string.Firmware_update_completion), true)
            isConnecting = false
        }

        override fun onDfuAborted(deviceAddress: String) {
            Log.i(TAG, "升级onDfuAborted")
            dialogHint(context.resources.getString(R.string.Firmware_update_failure), false)
            bleUpdateDialog?.bleUpdateOver()
            dismissProgressDialog()
            isConnecting = false
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            Log.i(TAG, "升级onError errorType:$errorType" + "message:" + message)
            bleUpdateDialog?.bleUpdateOver()
            dismissProgressDialog()
            // A disconnect error can follow a successful completion; this check keeps the failure
            // hint from appearing in that case.
            if (!isUpdateSuccess) {
                dialogHint(context.resources.getString(R.string.Firmware_update_failure), false)
            }
            isConnecting = false
        }
    }


    init {

        val baseAPI = BaseAPI.Creator.newApiService(BaseAPI.BASE_URL)
        deviceDetailPresenter = DeviceDetailPresenter(baseAPI)
        fileDownloadUtil = FileDownloadUtil(context)

        // Registered here for the whole lifetime of the object; onDestroy unregisters it.
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener)
        deviceDetailPresenter.attachView(this)
    }

    /**
     * 固件升级
     */
    fun uploadHardWare(initiative: Boolean) {
        // Stored for the whole flow, so a later silent call changes how an earlier pending answer
        // is handled.
        this.initiative = initiative
        val connected = StatusConstants.BLE_CONNECT
        val bleDevice = BleMainProxy.BLE_CUR_CONNECT
        // Both the global connect flag and a current device are required; otherwise only a toast
        // (when initiative) results.
        if (bleDevice != null && connected) {
            // The server query needs model number and hardware version, which
            // checkServerDeviceUpdateInfo later dereferences with !!.
            if (!TextUtils.isEmpty(bleDevice.getModelNumber()) && !TextUtils.isEmpty(bleDevice.getHardWareVersion())) {
                checkServerDeviceUpdateInfo(bleDevice)
            } else {
                showToast(context.resources.getString(R.string.host_hardware_error))
            }
        } else {
            showToast(context.resources.getString(R.string.clothes_not_connected))
        }
    }

    /**
     * Silent background checks produce no toasts; only user-started ones do.
     */
    private fun showToast(msg: String) {
        if (initiative) {
            IStringUtils.showToast(context, msg)
        }
    }

    /**
     * 检测服务器版本
     *
     */
    private fun checkServerDeviceUpdateInfo(bleDevice: BleDevice) {
        // Avoids stacking a second check on top of a version dialog the user has not answered.
        if (alertDialog != null && alertDialog!!.isShowing) {
            return
        }
        if (initiative) {
            dialog = Utils.showProgressDialog(context,
                context.resources.getString(R.string.Checking_version_information), false)
        }
        // The answer arrives asynchronously through loadDeviceSuccess or handleError.
        deviceDetailPresenter.getHardwareVersion(
            bleDevice.modelNumber!!,
            bleDevice.hardWareVersion!!
        )

    }

    /**
     * Expects ret, and an errDesc array whose element 0 holds firmware and parth and whose element
     * 1 holds forcedFirmware; a missing key or element throws JSONException, which ends in the
     * abnormal toast with the raw JSON.
     */
    override fun loadDeviceSuccess(json: String) {
        dismissProgressDialog()
        try {

            // Any progress dialog is dismissed first so the outcome toast or version dialog is not
            // hidden behind it.
            val jsonObject = JSONObject(json)
            val ret = jsonObject.getInt("ret")
            if (ret == 0) {
                val errDesc = jsonObject.getJSONArray("errDesc")
                if (errDesc != null) {
                    val result = errDesc.getJSONObject(0)
                    val details = errDesc.getJSONObject(1)
                    val sftVersion = result.getString("firmware")
                    val path = result.getString("parth")
                    val forcedDetails = details.getString("forcedFirmware")
                    /*
                    目前可以进行蓝牙升级的版本
                     */
                    StatusConstants.AFTER_UPDATE_VERSION = sftVersion
                    val bleDevice = BleMainProxy.BLE_CUR_CONNECT

                    if (!IStringUtils.isNullOrEmpty(sftVersion) && !IStringUtils.isNullOrEmpty(path)
                    ) {
                        // The forced version is saved for other parts of the library before any
                        // dialog is shown.
                        SharedPreferencesUtil.putStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY, forcedDetails)
                        val curVersion = bleDevice.softWareVersion
                        // A user-started check always reaches judgeIsUpdate; silent checks apply
                        // the V0.4.0 threshold rules below.
                        if (initiative) {
                            judgeIsUpdate(curVersion, sftVersion, path, forcedDetails)
                        } else {
                            // sftVersion is non-empty here, so this tests whether the server
                            // version is at least V0.4.0 or unparsable; e.g. server V0.5.0 is not
                            // lower than V0.4.0, so the current-version rules apply.
                            if (IStringUtils.isNullOrEmpty(sftVersion)
                                || !compareVersion(sftVersion, "V0.4.0")
                            ) {
                                if (!IStringUtils.isNullOrEmpty(curVersion)) {
                                    // A device below V0.4.0, e.g. V0.3.2, is always offered the
                                    // update; one at or above it is offered only when below the
                                    // forced version.
                                    if (compareVersion(curVersion, "V0.4.0")) {
                                        judgeIsUpdate(curVersion, sftVersion, path, forcedDetails)
                                    } else {
                                        if (!IStringUtils.isNullOrEmpty(forcedDetails)) {
                                            if (compareVersion(curVersion, forcedDetails)) {
                                                judgeIsUpdate(curVersion,
                                                    sftVersion,
                                                    path,
                                                    forcedDetails)
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Server version below V0.4.0: the silent check offers the update
                                // without the threshold rules.
                                judgeIsUpdate(curVersion, sftVersion, path, forcedDetails)
                            }
                        }
                    } else {
                        IStringUtils.showToast(context, context.resources.getString(R.string.not_need_updated))
                    }
                }
            } else if (ret == -20001) {
                showToast(context.resources.getString(R.string.no_firmware_version))
            } else {
                showToast(context.resources.getString(R.string.Request_failure) + json)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            showToast(context.resources.getString(R.string.abnormal) + " " + json)
        }

    }


    /**
     * 判断固件是否是最新，如果不是则更新
     */
    private fun judgeIsUpdate(
        curVersion: String,
        newSftVersion: String,
        path: String,
        forcedDetails: String
    ) {
        // Versions are compared as plain strings here, so any difference opens a dialog;
        // compareVersion only picks the dialog's negative button.
        if (curVersion != newSftVersion) {
            // Below the forced version, the negative button disconnects the device instead of just
            // closing the dialog; both dialogs cannot be cancelled by back or outside taps.
            if (compareVersion(curVersion, forcedDetails)) {
                alertDialog = AlertDialog.Builder(context)
                    .setTitle(context.resources.getString(R.string.find_new_version))
                    .setMessage(context.resources.getString(R.string.new_firmware_version_updated))
                    .setPositiveButton(context.resources.getString(R.string.update_now)) { _, _ ->
                        onDeviceUpdateListenerImp?.onDeviceToUpdate(StatusConstants.AFTER_UPDATE_VERSION, path)
                    }
                    .setNegativeButton(context.resources.getString(R.string.update_disconnect)) { _, _ ->
                        BleServiceProxy.getInstance().deviceUpdateDisconnect()
                    }
                    .create()
                alertDialog?.setCanceledOnTouchOutside(false)
                alertDialog?.setCancelable(false)
                alertDialog?.show()
            } else {
                alertDialog = AlertDialog.Builder(context)
                    .setTitle(context.resources.getString(R.string.find_new_version))
                    .setMessage(context.resources.getString(R.string.new_firmware_version_updated))
                    .setPositiveButton(context.resources.getString(R.string.update_now)) { _, _ ->
                        onDeviceUpdateListenerImp?.onDeviceToUpdate(StatusConstants.AFTER_UPDATE_VERSION, path)
                    }
                    .setNegativeButton(context.resources.getString(R.string.update_later)) { _, _ -> alertDialog!!.dismiss() }
                    .create()
                alertDialog?.setCanceledOnTouchOutside(false)
                alertDialog?.setCancelable(false)
                alertDialog?.show()
            }
        } else {
            IStringUtils.showToast(context, context.resources.getString(R.string.not_need_updated))
        }
    }

    /**
     * Returns true only when lowVersion is strictly lower; empty highVersion, differing first
     * characters, equal versions or any parse error give false.
     */
    private fun compareVersion(lowVersion: String, highVersion: String?): Boolean {
        if (TextUtils.isEmpty(highVersion)) {
            return false
        }
        try {
            // The first character is a prefix such as "V" and must match in both strings.
            val low = lowVersion.substring(0, 1)
            val high = highVersion!!.substring(0, 1)
            if (!TextUtils.equals(low, high)) {
                return false
            }
            // Part by part, as numbers: V0.9.0 is lower than V0.10.0.
            val lowSub = lowVersion.substring(1, lowVersion.length).split(".")
            val highSub = highVersion.substring(1, highVersion.length).split(".")
            // Missing parts count as 0, so "V1.2" and "V1.2.0" are equal and the result is false.
            for (i in 0 until Math.max(lowSub.size, highSub.size)) {
                val lowPart = if (i < lowSub.size) Integer.parseInt(lowSub[i]) else 0
                val highPart = if (i < highSub.size) Integer.parseInt(highSub[i]) else 0
                if (lowPart != highPart) {
                    // First differing part decides: "V0.4.1" vs "V0.4.0" differs at index 2, 1 < 0
                    // is false.
                    return lowPart < highPart
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }


    /**
     * Any presenter error is reported to the user as no new version, and only when initiative.
     */
    override fun handleError(code: Int, msg: Any?) {
        dismissProgressDialog()
        showToast(context.getString(R.string.no_new_version))
    }

    private fun downLoadAppAndShowProgressNotify(path: String) {
        val file = Environment.getExternalStorageDirectory()
        val savePath = file.absolutePath + "/amsu/firmware_update/"
        val saveZipName = System.currentTimeMillis().toString() + ".zip"
        mLocalSavePath = savePath + saveZipName
        val fileLoadUrl = IStringUtils.splitFilePath(path)
        if (fileLoadUrl != null) {
            if (!NetworkUtil.isNetworkConnected(context)) {
                IStringUtils.showToast(context, context.resources.getString(R.string.network_error))
                return
            }
            fileDownloadUtil.fileDownloadFile(fileLoadUrl, savePath, saveZipName, this)
            bleUpdateDialog = DeviceUpdateDialog(context)
        }
    }

    override fun onDownloadSuccess() {
        dismissProgressDialog()
        // Marks the download bar complete before the Bluetooth phase starts and its bar is reset
        // to 0.
        bleUpdateDialog?.downloadProgress(0, 0, true)
        sendUploadOrder()
        bleUpdateDialog?.bleUpdateProgress(0)
    }

    /**
     * The checking dialog and the update dialog both mirror the download; percent is narrowed to
     * Int for the former.
     */
    override fun onDownloadProgress(percent: Long, current: Long, total: Long) {
        dialog?.setProgress(percent.toInt())
        bleUpdateDialog?.downloadProgress(current, total, false)
    }

    override fun onDownloadFailure() {
        dismissProgressDialog()
        IStringUtils.showToast(context, context.resources.getString(R.string.package_download_failure))
        bleUpdateDialog?.dismiss()
    }

    /**
     * 升级软件下发
     */
    private fun sendUploadOrder() {
        val bleDevice = BleMainProxy.BLE_CUR_CONNECT
        val bleService = BleServiceProxy.getInstance()
        //发送指令让设备进入到升级模式
        bleService.send(bleDevice.mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, "4231", false)
        // The 500 ms wait gives the device time to switch modes; it runs on its own thread so the
        // calling thread is not blocked.
        object : Thread() {
            override fun run() {
                SystemClock.sleep(500)
                startScan()
            }
        }.start()
    }

    /**
     * 开始蓝牙扫描
     */
    private fun startScan() {
        // The adapter is fetched at each scan and kept in the field so onDestroy can stop the
        // scan.
        mBluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        mBluetoothAdapter.startLeScan(mLeScanCallback)
    }

    /**
     * 设置dfuService ，扫描设备前需要设置
     */
    fun setDfuService(service: Class<out DfuBaseService>) {
        this.service = service
    }

    /**
     * Called from the scan callback; devMac and filePath must both be non-empty or only a toast is
     * shown.
     */
    private fun startUpload(devMac: String, filePath: String) {
        if (service == null) {
            throw NullPointerException("DfuBaseService 不能为空")
        }
        if (!TextUtils.isEmpty(devMac) && !TextUtils.isEmpty(filePath)) {
            // Progress comes back through mDfuProgressListener; the DFU library's own notification
            // is turned off by setDisableNotification.
            DfuServiceInitiator(devMac)
                .setDisableNotification(true)
                .setZip(filePath)
                .start(context, service!!)
        } else {
            IStringUtils.showToast(context, context.resources.getString(R.string.package_does_not_exist))
        }
    }

    /**
     * 固件升级结束后弹出提示对话框，升级成功时确认后关闭当前页面
     */
    private fun dialogHint(msg: String, isBack: Boolean) {
        // A dialog cannot be shown for an activity that is already finishing, so the hint is
        // dropped.
        if (context.isFinishing) {
            return
        }
        DialogHelper.showHintDialogNoNegative(context,
            msg,
            context.getString(R.string.confirm),
            object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    dialog.dismiss()
                    if (isBack) {
                        context.finish()
                    }
                }
            }, context.resources.getColor(R.color.main_color))
    }

    /**
     * Only the checking progress dialog is closed here; the update dialog is handled by its own
     * calls.
     */
    private fun dismissProgressDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * 注销升级监听，presenter 解除
     * 所有退出，销毁点调用此方法
     */
    fun onDestroy() {
        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener)
        // The adapter exists only if a scan was ever started, so this avoids touching an
        // uninitialized lateinit field.
        if (this::mBluetoothAdapter.isInitialized) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback)
        }
        deviceDetailPresenter.detachView()
    }

    /**
     * 升级进行监听
     */
    fun setOnDeviceUpdateListener(onDeviceUpdateListener: OnDeviceUpdateListener) {
        this.onDeviceUpdateListenerImp = onDeviceUpdateListener
    }

    /**
     * 查询升级包大小
     */
    fun loadFileLength(path :String): Observable<Int> {
        // Emits the Content-Length once per subscription; the connection runs on whatever
        // scheduler the caller subscribes on.
        return Observable.create { emitter: ObservableEmitter<Int> ->
            val url = URL(path)
            val connection: URLConnection = url.openConnection()
            // Asking for identity encoding keeps the server from compressing, so the length
            // matches the file size; an unknown length comes back as -1.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // A non-HTTP URL fails this cast, and RxJava passes the exception to onError.
            val httpURLConnection = connection as HttpURLConnection
            httpURLConnection.connect()
            emitter.onNext(httpURLConnection.contentLength)
        }
    }
}
