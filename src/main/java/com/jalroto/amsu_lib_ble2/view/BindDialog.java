/*
 * Shows a non-cancelable list dialog that tracks the steps of binding the currently connected BLE
 * device, one row per step. Each BindProgress stage is appended at most once to bindList, which is
 * the same list the adapter renders, and appending a stage marks the row before it as done.
 * Callers drive it through connect(), bindSuccess(), disconnect() and bindFail(). The dialog
 * closes on failure, on the final stage or after a 60-second timeout, and any dismissal calls the
 * registered OnBindOverListener.
 */
package com.jalroto.amsu_lib_ble2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.entity.BleBind;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.ThreadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定设备dialog
 */

public class BindDialog {

    /**
     * 绑定状态
     */
    public enum BindProgress {
        BIND_CONNECT, // 正在连接设备
        BIND_CONNECTED, //连接设备成功
        BIND_START, // 开始获取绑定信息
        BIND_SUCCESS, // 绑定成功
        BIND_RESET,// 绑定失败
        BIND_OVER   //最终设备信息获取完毕
    }

    private BleBindDeviceAdapter bindAdapter;
    /**
     * Shared by reference with bindAdapter, so rows added here appear once notifyDataSetChanged is
     * called.
     */
    private List<BleBind> bindList = new ArrayList<>();
    private Context mContext;
    private MaterialDialog bindDialog;
    private OnBindOverListener onBindOverListener;

    /**
     * Builds and shows the dialog right away, adds the BIND_CONNECT row and starts the timeout, so
     * no separate show call is needed.
     */
    public BindDialog(Context mContext) {
        this.mContext = mContext;
        init();
    }

    private void init() {
        bindList.clear();
        bindAdapter = new BleBindDeviceAdapter(mContext, bindList);

        ListView listView = new ListView(mContext);
        listView.setDividerHeight(1);
        listView.setAdapter(bindAdapter);
        listView.setBackgroundColor(Color.WHITE);
        bindDialog = DialogHelper.showCustomViewDialog(mContext, mContext.getString(R.string.bind_device_dialog), "", mContext.getString(R.string.cancel),
                listView, null);
        // Keeps back press and outside taps from closing the dialog.
        bindDialog.setCancelable(false);
        // Runs for every way the dialog closes, including the timeout, bindFail() and the
        // BIND_OVER path in connect().
        bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onBindOverListener != null) {
                    onBindOverListener.onBindOver();
                }
            }
        });

        bindProgress(BindProgress.BIND_CONNECT);
        bindTimeout();
    }

    public boolean isShow() {
        return bindDialog != null && bindDialog.isShowing();
    }

    public void dismiss() {
        if (bindDialog != null && bindDialog.isShowing()) {
            bindDialog.dismiss();
        }
    }

    /**
     * Sleeps 60 seconds on a ThreadManager pool thread and then calls dismiss(), which does
     * nothing if the dialog is already closed; an interrupt skips the dismiss.
     */
    private void bindTimeout() {
        Runnable bindTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000 * 60);
                    dismiss();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        };
        ThreadManager.THREAD_POOL_EXECUTOR.execute(bindTimeoutRunnable);
    }

    public void bindSuccess() {
        if (bindDialog != null) {
            bindProgress(BindProgress.BIND_SUCCESS);
        }
    }

    public void bindFail() {
        dismiss();
    }

    /**
     * With fewer than 4 rows, binding is still under way, so it adds BIND_CONNECTED and then
     * BIND_START, and checkHas drops repeats. Once there are 4 rows, for example CONNECT,
     * CONNECTED, START and SUCCESS after bindSuccess(), a later call adds BIND_OVER and closes the
     * dialog.
     */
    public void connect() {
        if (bindDialog != null) {
            if(bindList.size()<4){
                bindProgress(BindProgress.BIND_CONNECTED);
                bindProgress(BindProgress.BIND_START);
            }else{
                bindProgress(BindProgress.BIND_OVER);
                dismiss();
            }
        }
    }

    /**
     * Adds a BIND_RESET row once and leaves the dialog open.
     */
    public void disconnect() {
        if (bindDialog != null) {
            bindProgress(BindProgress.BIND_RESET);
        }
    }

    /**
     * Does nothing while BleMainProxy.BLE_CUR_CONNECT is null. Row text comes from a string
     * resource and is formatted with the device's LE name for every stage except BIND_RESET and
     * BIND_OVER. The third BleBind argument is the row's initial done state, which is true only
     * for BIND_CONNECTED and BIND_OVER.
     */
    public void bindProgress(BindProgress progress) {
        BleDevice curConnectDevice = BleMainProxy.BLE_CUR_CONNECT;
        if (curConnectDevice == null) {
            return;
        }
        String leName = curConnectDevice.getLEName();

        BleBind bindInfo = null;
        switch (progress) {
            case BIND_CONNECT:
                bindInfo = new BleBind(progress, String.format(mContext.getString(R.string.bind_device_p_1), leName), false);
                break;
            case BIND_CONNECTED:
                bindInfo = new BleBind(progress, String.format(mContext.getString(R.string.bind_device_p_2), leName), true);
                break;
            case BIND_START:
                bindInfo = new BleBind(progress, String.format(mContext.getString(R.string.bind_device_p_3), leName), false);
                break;
            case BIND_SUCCESS:
                bindInfo = new BleBind(progress, String.format(mContext.getString(R.string.bind_device_p_4), leName), false);
                break;
            case BIND_RESET:
                bindInfo = new BleBind(progress, mContext.getString(R.string.bind_device_p_5), false);
                break;
            case BIND_OVER:
                bindInfo = new BleBind(progress,mContext.getString(R.string.bind_device_p_6), true);
                break;
        }

        if (checkHas(bindInfo)) {
            return;
        }
        bindList.add(bindInfo);
        bindAdapter.notifyDataSetChanged();

        // Marks the previous row as done so its spinner turns into the state icon; for example,
        // adding BIND_CONNECTED as the second row sets the BIND_CONNECT row's state to true.
        final int size = bindList.size();
        if (size >= 2) {
            BleBind previous = bindList.get(size - 2);
            if (previous != null) {
                previous.state = true;
                bindAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares stages only, so each stage can appear once whatever its text.
     */
    private boolean checkHas(BleBind bindInfo) {
        for (BleBind bind : bindList) {
            if (bind.bindProgress == bindInfo.bindProgress)
                return true;
        }
        return false;
    }

    public void setOnBindListener(OnBindOverListener onBindListener) {
        onBindOverListener = onBindListener;
    }

    public interface OnBindOverListener {

        void onBindOver();
    }
}
