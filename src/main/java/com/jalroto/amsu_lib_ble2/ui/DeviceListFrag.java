/*
 * Shows Bluetooth LE devices in two lists: those whose bind type passes BleUtil.deviceSupport, and
 * the rest. It merges devices stored in the local database with devices reported by scans. Stored
 * devices are loaded once when the activity is created. After that, EventBus messages on the main
 * thread add scanned devices, put the connected device at the top of the first list, and drive a
 * BindDialog through its connect and bind steps. A refresh clears both lists, re-adds the current
 * connection, starts a scan and ends the refreshing state after a fixed delay. bindDatas and
 * noBindDatas back the two adapters, so every change to them is followed by notifyBleAdapter.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.ToastUtil;
import com.jalroto.amsu_lib_ble2.view.BindDialog;
import com.jalroto.amsu_lib_ble2.view.NonScrollableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceListFrag extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public final String TAG = DeviceListFrag.class.getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView tvRefresh;
    /**
     * Length of a scan in milliseconds. searchClick ends the refreshing state after this delay.
     */
    private final static long SCAN_DURATION = 3000;
    private BluetoothAdapter mBluetoothAdapter;
    private BleBindAdapter bindAdapter;
    private BleNoBindAdapter noBindAdapter;
    /**
     * Backing list of bindAdapter. The adapter holds this same instance, so the code clears and
     * fills it in place rather than replacing it. The current connection is kept at index 0 when
     * present.
     */
    private List<BleDevice> bindDatas = new ArrayList<>();
    private List<BleDevice> noBindDatas = new ArrayList<>();
    private NonScrollableListView lvBind;
    private NonScrollableListView lvNoBind;
    /**
     * The last set read from BleDeviceDataUtils. initData marks each entry isDB before listing it.
     */
    private Set<BleDevice> bleDevices;
    private OnDeviceDetailClickListener onDeviceDetailClickListener;
    /**
     * Created with the fragment and used only to post the end-of-scan runnable.
     */
    private final Handler mHandler = new Handler();
    /**
     * Every device the screen knows of, stored or scanned. addDevice matches new scan results
     * against these entries by LE name.
     */
    private ArrayList<BleDevice> mLeDevices = new ArrayList<BleDevice>();

    /**
     * Dialog for the current bind attempt, or null. Its onBindOver callback clears the field, so
     * every use in the event handler checks for null first.
     */
    private BindDialog bindDialog = null;

    public void setOnDeviceDetailClickListener(OnDeviceDetailClickListener onDeviceDetailClickListener) {
        this.onDeviceDetailClickListener = onDeviceDetailClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_device_list, null);
        // initView builds the adapters over bindDatas and noBindDatas, so later edits to those
        // lists show once notified.
        initView(view);
        return view;
    }

    /**
     * The adapter and lists are filled before registering for events, so events never act on empty
     * lists. Both happen once per instance: a view rebuilt on return from the back stack shows the
     * lists kept by the still registered fragment.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            initData();
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the register-once guard in onActivityCreated: the registration lasts as
        // long as the fragment instance, not its view.
        EventBus.getDefault().unregister(this);
    }

    private void initView(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_ff38ce8a));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        tvRefresh = view.findViewById(R.id.tv_refresh_ble);
        // Starts a search only when openBle returns true. Otherwise openBle has already shown a
        // toast or asked the system to enable Bluetooth.
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openBle()) {
                    searchClick();
                }
            }
        });
        lvBind = view.findViewById(R.id.lv_bind);
        bindAdapter = new BleBindAdapter(getActivity(), bindDatas);
        lvBind.setAdapter(bindAdapter);
        lvBind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the index into bindDatas to find the tapped device.
                onDeviceClick(bindDatas.get((int) id));
            }
        });
        lvNoBind = view.findViewById(R.id.lv_no_bind);
        noBindAdapter = new BleNoBindAdapter(getActivity(), noBindDatas);
        lvNoBind.setAdapter(noBindAdapter);
        lvNoBind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDeviceClick(noBindDatas.get((int) id));
            }
        });
    }

    private void initData() {
        // The adapter is looked up once. If the service or adapter is missing, the field stays
        // null and searchClick treats Bluetooth as off.
        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
                mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        BleDevice curBleConnect = null;
        bleDevices = BleDeviceDataUtils.getInstance(getContext()).getBleDeviceList();
        if (bleDevices != null && bleDevices.size() > 0) {
            // Each stored device is first marked isDB, which makes onDeviceClick ignore taps on
            // it. A supported device matching the current connection's MAC is held back and
            // inserted at index 0 after the loop. For example, stored A, B (connected) and C, all
            // supported, give bindDatas [B, A, C].
            for (BleDevice bleDevice : bleDevices) {
                bleDevice.setIsDB(true);
                mLeDevices.add(bleDevice);
                if (BleUtil.deviceSupport(BleUtil.getBindByType(bleDevice.getBindType()))) {
                    if (StatusConstants.BLE_CONNECT &&
                            BleMainProxy.BLE_CUR_CONNECT != null &&
                            TextUtils.equals(bleDevice.getMac(), BleMainProxy.BLE_CUR_CONNECT != null ? BleMainProxy.BLE_CUR_CONNECT.getMac() : "")) {
                        // The connected device is live, so its isDB flag is cleared and taps on it
                        // are handled at once.
                        bleDevice.setIsDB(false);
                        curBleConnect = bleDevice;
                    } else {
                        bindDatas.add(bleDevice);
                    }
                } else {
                    noBindDatas.add(bleDevice);
                }
            }
            if (curBleConnect != null) {
                bindDatas.add(0, curBleConnect);
            }
            notifyBleAdapter();
        }
    }

    /**
     * Taps are ignored for null and for devices still marked isDB: stored entries not yet
     * refreshed by a scan or a connection.
     */
    private void onDeviceClick(BleDevice bleDevice) {
        if (null == bleDevice) {
            return;
        }
        if (bleDevice.getIsDB()) {
            return;
        }
        DeviceBindType deviceBindType = BleUtil.getBindByType(bleDevice.getBindType());
        if (BleUtil.deviceSupport(deviceBindType)) {
            // Tapping the device whose MAC equals StatusConstants.CUR_DEVICE_MAC while connected
            // hands off to the listener instead of reconnecting. Any other supported device is
            // connected.
            if (StatusConstants.BLE_CONNECT && TextUtils.equals(StatusConstants.CUR_DEVICE_MAC, bleDevice.getMac())) {
                if (onDeviceDetailClickListener != null) {
                    onDeviceDetailClickListener.onDeviceClick();
                }
            } else {
                connectNewDevice(bleDevice);
            }
        } else if (deviceBindType == DeviceBindType.bindByOther) {
            ToastUtil.showToask(getActivity(), "被别人绑定");
        } else if (deviceBindType == DeviceBindType.bindByNO) {
            connectNewDevice(bleDevice);
        } else if (deviceBindType == DeviceBindType.devideNOSupport) {
            ToastUtil.showToask(getActivity(), "不支持");
        } else {
            ToastUtil.showToask(getActivity(), "错误");
        }
    }

    /**
     * 切换设备
     *
     * @param bleDevice
     */
    private void connectNewDevice(BleDevice bleDevice) {
        // When StatusConstants.IS_START_ECG is set, no connection starts and only a dialog is
        // shown. Otherwise the code records the connect start time, resets the update-dialog flag
        // and battery value, and sets isChangerDevice around the proxy's connectDevice call. A
        // bind type of 0 also creates a BindDialog, so later connect and bind events have a dialog
        // to update.
        if (!StatusConstants.IS_START_ECG) {
            StatusConstants.CONNECT_START_TIME = System.currentTimeMillis();
            StatusConstants.isShowUpdateDialog = false;
            BleMainProxy.getInstance().connectDevice(bleDevice);
            StatusConstants.isChangerDevice = true;
            StatusConstants.CUR_BATTERY_VALUE = 0;
            if (bleDevice.getBindType() == 0) {
                startBind(getActivity());
            }
        } else {
            showEndDialog();
        }
    }

    private void showEndDialog() {
        // The dialog has one confirm button, which only dismisses it; the connection is left as it
        // was.
        DialogHelper.showHintDialog4(getActivity(), getString(R.string.change_title), getString(R.string.change_content),
                getString(R.string.confirm), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }, R.color.main_color);
    }

    /**
     * Runs on the main thread, so the list edits and adapter notifications here stay on the UI
     * thread. singleValue carries the status. For connect messages, 1 means connected and 0 means
     * disconnected. The bind codes are listed beside the intData == 3 check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        int intData = messageEvent.singleValue;
        switch (messageEvent.messageType) {
            case msgType_Connect:
                if (intData == 1) {
                    LogUtil.i(TAG, "连接成功");
                    // On connect, the current device is moved into bindDatas before the dialog
                    // advances.
                    addConnectDevice();
                    if (null != bindDialog) {
                        bindDialog.connect();
                    }
                } else if (intData == 0) {
                    // On disconnect, the lists are only redrawn and the device keeps its place.
                    notifyBleAdapter();
                    LogUtil.i(TAG, "设备断开");
                    if (null != bindDialog) {
                        bindDialog.disconnect();
                    }
                }
                break;
            case msgType_Device:
                BleDevice bleDevice = messageEvent.bleDevice;
                addDevice(bleDevice);
                break;
            case msgType_Bind:
                String macBind = messageEvent.address;
                if (intData == 3) {//0-开始绑定 1-绑定成功 2-绑定失败 3-解绑 4-被绑定了
                    bindRelese(macBind);
                    LogUtil.i(TAG, "解除绑定");
                } else if (intData == 1) {
                    if (null != bindDialog) {
                        bindDialog.bindSuccess();
                    }
                } else if (intData == 2) {
                    if (null != bindDialog) {
                        bindDialog.bindFail();
                    }
                } else if (intData == 0) {
                    // A bind-start message while a dialog is already showing is skipped, so
                    // repeated start messages do not stack dialogs. Otherwise startBind assigns
                    // bindDialog, which the next two calls then move through the connected and
                    // started steps.
                    if (bindDialog != null && bindDialog.isShow()) {
                        break;
                    } else {
                        startBind(getActivity());
                        bindDialog.bindProgress(BindDialog.BindProgress.BIND_CONNECTED);
                        bindDialog.bindProgress(BindDialog.BindProgress.BIND_START);
                    }
                } else if (intData == 4) {
                    LogUtil.i(TAG, "已经被绑定");
                    if (null != bindDialog) {
                        bindDialog.dismiss();
                    }
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        searchClick();
    }

    /**
     * Replaces any earlier dialog reference with a new BindDialog for the given activity. Its
     * onBindOver callback resets the field, so later events skip the dialog.
     */
    private void startBind(Activity activity) {
        bindDialog = new BindDialog(activity);
        bindDialog.setOnBindListener(new BindDialog.OnBindOverListener() {
            @Override
            public void onBindOver() {
                bindDialog = null;
            }
        });
    }

    /**
     * Only scan results with a non-empty LE name accepted by BleUtil.isSupportBindByHardware are
     * handled. A name already in mLeDevices updates that entry instead of adding another: the
     * entry becomes clickable, takes the new bind type, saves a changed MAC to the database, and
     * notifyOneBle moves it into the right list. A new name is appended to mLeDevices and placed
     * in one list, at index 0 of bindDatas when it is the current connection.
     */
    private void addDevice(BleDevice bleDevice) {
        try {
            if (null != bleDevice && bleDevice.getLEName() != null
                    && !TextUtils.isEmpty(bleDevice.getLEName())
                    && BleUtil.isSupportBindByHardware(bleDevice.getLEName())) {
                boolean isContains = false;
                for (int i = 0, size = mLeDevices.size(); i < size; i++) {
                    BleDevice device = mLeDevices.get(i);
                    // Matching is by LE name, not MAC. For example, a stored device named X at
                    // mac1 that is scanned at mac2 keeps its entry, which is updated and saved
                    // with mac2.
                    if (device.getLEName().equals(bleDevice.getLEName())) {
                        mLeDevices.get(i).setIsDB(false);
                        if (device.getBindType() != bleDevice.getBindType()) {
                            mLeDevices.get(i).setBindType(bleDevice.getBindType());
                        }
                        if (!device.getMac().equals(bleDevice.getMac())) {
                            device.setMac(bleDevice.getMac());
                            BleDeviceDataUtils.getInstance(getContext()).updateBleDevice(device);
                        }
                        isContains = true;
                        notifyOneBle(device);
                        break;
                    }
                }
                if (!isContains) {
                    bleDevice.setIsDB(false);
                    mLeDevices.add(bleDevice);
                    if (BleUtil.deviceSupport(BleUtil.getBindByType(bleDevice.getBindType()))) {
                        bleDevice.setIsDB(false);
                        if (StatusConstants.BLE_CONNECT &&
                                BleMainProxy.BLE_CUR_CONNECT != null &&
                                TextUtils.equals(bleDevice.getMac(), BleMainProxy.BLE_CUR_CONNECT != null ? BleMainProxy.BLE_CUR_CONNECT.getMac() : "")) {
                            bindDatas.add(0, bleDevice);
                        } else {
                            bindDatas.add(bleDevice);
                        }
                    } else {
                        noBindDatas.add(bleDevice);
                    }
                    notifyBleAdapter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "disposeScanReceive error:" + e.toString());
        }
    }

    /**
     * Puts the proxy's current connection into bindDatas and takes it out of noBindDatas; the
     * contains checks keep it from appearing twice. Nothing happens unless
     * StatusConstants.BLE_CONNECT is set. With no current device, only a redraw happens.
     */
    private void addConnectDevice() {
        if (!StatusConstants.BLE_CONNECT) {
            return;
        }
        BleDevice bleDevice = BleMainProxy.BLE_CUR_CONNECT;
        if (bleDevice != null) {
            if (!mLeDevices.contains(bleDevice)) {
                mLeDevices.add(bleDevice);
            }
            if (noBindDatas.contains(bleDevice)) {
                noBindDatas.remove(bleDevice);
            }
            if (!bindDatas.contains(bleDevice)) {
                bleDevice.setIsDB(false);
                if (StatusConstants.BLE_CONNECT &&
                        BleMainProxy.BLE_CUR_CONNECT != null &&
                        TextUtils.equals(bleDevice.getMac(), BleMainProxy.BLE_CUR_CONNECT != null ? BleMainProxy.BLE_CUR_CONNECT.getMac() : "")) {
                    bindDatas.add(0, bleDevice);
                } else {
                    bindDatas.add(bleDevice);
                }
            }
        }
        notifyBleAdapter();
    }

    /**
     * Puts a device into the list that matches its bind type and removes it from the other, so a
     * device whose type changed between scans moves across. A supported device entering bindDatas
     * goes to index 0 when it is the current connection, otherwise to the end.
     */
    private void notifyOneBle(BleDevice bleDevice) {
        DeviceBindType bindType = BleUtil.getBindByType(bleDevice.getBindType());
        boolean isInNoBind = noBindDatas.contains(bleDevice);
        boolean isInBind = bindDatas.contains(bleDevice);
        if (BleUtil.deviceSupport(bindType)) {
            if (isInNoBind) {
                noBindDatas.remove(bleDevice);
            }
            if (!isInBind) {
                bleDevice.setIsDB(false);
                if (StatusConstants.BLE_CONNECT &&
                        BleMainProxy.BLE_CUR_CONNECT != null &&
                        TextUtils.equals(bleDevice.getMac(), BleMainProxy.BLE_CUR_CONNECT != null ? BleMainProxy.BLE_CUR_CONNECT.getMac() : "")) {
                    bindDatas.add(0, bleDevice);
                } else {
                    bindDatas.add(bleDevice);
                }
            }
        } else {
            if (!isInNoBind) {
                noBindDatas.add(bleDevice);
            }
            if (isInBind) {
                bindDatas.remove(bleDevice);
            }
        }
        notifyBleAdapter();
    }

    /**
     * Both list views redraw from bindDatas and noBindDatas. Each adapter is notified only if it
     * exists.
     */
    private void notifyBleAdapter() {
        if (noBindAdapter != null) {
            noBindAdapter.notifyDataSetChanged();
        }
        if (bindAdapter != null) {
            bindAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On unbind, the device in bindDatas with the given MAC gets the bindByNO type and is moved to
     * the end of noBindDatas. If several match, the last one wins; if none match, only a redraw
     * happens.
     */
    private void bindRelese(String mac) {
        BleDevice device = null;

        for (BleDevice bleDevice : this.bindDatas) {
            if (bleDevice.getMac().equals(mac)) {
                device = bleDevice;
            }
        }

        if (device != null) {
            device.setBindType(BleUtil.getTypeByBind(DeviceBindType.bindByNO));
            this.bindDatas.remove(device);
            this.noBindDatas.add(device);
        }

        this.notifyBleAdapter();
    }

    /**
     * Returns false after a toast when there is no context or the system lacks BLE. Returns false
     * after asking the system to enable Bluetooth when the adapter exists but is off. Otherwise
     * returns true, including when the adapter is null; searchClick then checks the adapter
     * itself.
     */
    private boolean openBle() {
        if (getContext() == null || !getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showToask(getContext(), getString(R.string.updated_tips7));
            return false;
        }
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && getActivity() != null) {
            final Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(enableBtIntent, 66);
            return false;
        }
        return true;
    }

    /**
     * Clears all three lists, then re-adds only the current connection so it stays at the top
     * during the scan. Stored devices go back into mLeDevices but into neither displayed list, so
     * they reappear only when a scan reports them and addDevice matches them by name.
     */
    private void searchClick() {
        refreshing(true);
        mLeDevices.clear();
        bindDatas.clear();
        noBindDatas.clear();
        if (bindAdapter != null) {
            if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
                BleDevice bleDevice = BleMainProxy.BLE_CUR_CONNECT;
                if (bleDevice != null) {
                    if (!mLeDevices.contains(bleDevice)) {
                        mLeDevices.add(bleDevice);
                    }
                    if (noBindDatas.contains(bleDevice)) {
                        noBindDatas.remove(bleDevice);
                    }
                    if (!bindDatas.contains(bleDevice)) {
                        bleDevice.setIsDB(false);
                        if (StatusConstants.BLE_CONNECT &&
                                BleMainProxy.BLE_CUR_CONNECT != null &&
                                TextUtils.equals(bleDevice.getMac(), BleMainProxy.BLE_CUR_CONNECT != null ? BleMainProxy.BLE_CUR_CONNECT.getMac() : "")) {
                            bindDatas.add(0, bleDevice);
                        } else {
                            bindDatas.add(bleDevice);
                        }
                    }
                }
            }
            bindAdapter.notifyDataSetChanged();
        }
        if (noBindAdapter != null) {
            noBindAdapter.notifyDataSetChanged();
        }
        if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled()) {
            bleDevices = BleDeviceDataUtils.getInstance(getContext()).getBleDeviceList();
            if (bleDevices != null && bleDevices.size() > 0) {
                for (BleDevice bleDevice : bleDevices) {
                    mLeDevices.add(bleDevice);
                }
            }
            BleMainProxy.getInstance().scanBle();
            // After SCAN_DURATION (3000 ms), refreshing(false) restores the controls. It also
            // stops the scan when a device is connected.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshing(false);
                }
            }, SCAN_DURATION);
        } else {
            // 没开蓝牙
            ToastUtil.showToask(getContext(), "蓝牙未连接");
            LogUtil.d(TAG, "蓝牙未连接");
        }
    }

    /**
     * Does nothing when the fragment is not added, for example when the delayed runnable fires
     * after the fragment left its activity. While refreshing, both the swipe gesture and the label
     * are disabled, so a second search cannot start. Ending the refresh re-enables both.
     */
    private void refreshing(boolean isRefreshing) {
        if (!isAdded()) return;
        try {
            mSwipeRefreshLayout.setRefreshing(isRefreshing);
            mSwipeRefreshLayout.setEnabled(!isRefreshing);
            if (isRefreshing) {
                tvRefresh.setEnabled(false);
                tvRefresh.setText(getString(R.string.device_search_label));
            } else {
                if (StatusConstants.BLE_CONNECT) {
                    BleMainProxy.getInstance().stopScanBle();
                }
                tvRefresh.setEnabled(true);
                tvRefresh.setText(getString(R.string.device_refresh_label));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by onDeviceClick, with no arguments, when the tapped device is the one already
     * connected.
     */
    public interface OnDeviceDetailClickListener {
        void onDeviceClick();
    }

    /**
     * Runs the full refresh through searchClick, rebuilding both lists from the current connection
     * and a new scan.
     */
    public void releaseDevice(String mac) {
        searchClick();
    }
}
