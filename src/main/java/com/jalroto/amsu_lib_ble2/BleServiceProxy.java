/*
 * Manages the Bluetooth LE link to a wearable ECG device through the com.ble BleService: it binds
 * to the service, passes connection events to a BleCallbackImp, and routes read and notification
 * callbacks to parsers by characteristic UUID. After services are discovered, openDataChannel
 * enables the command-reply channel and then either sends a bind command or starts a setup
 * sequence on cmdHandler. In that sequence each step is re-sent every handlerCheckTime ms until
 * its reply sets a success flag and queues the next step: hardware, software, model, user info,
 * user ID, zone, time, light mode, battery. The first battery reply opens the ECG and
 * synthesized-data channels, queries Wi-Fi and sends the host IP. ECG packets are filtered for a
 * listener and written to file, synthesized packets become SynthesizeEntity bus events, and
 * disconnect() resets the flags and timers so setup can run again.
 */
package com.jalroto.amsu_lib_ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.LiveEcgFilterUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.TimerTaskUtil;
import com.ble.api.DataUtil;
import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.util.GattUtil;

import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙连接管理类,负责蓝牙的连接获取数据等操作
 *
 */
public class BleServiceProxy {
    private static final String TAG = "BleServiceProxy";
    /**
     * Created lazily by getInstance; the constructor is public as well, and any instance made with
     * it keeps its own separate state.
     */
    private static BleServiceProxy mInstance;
    /**
     * Null until setBleService runs; connect, send and read methods then return false or do
     * nothing.
     */
    private BleService mBleService;
    private BleCallbackImp bleCallbackImp;//连接状态回调
    /**
     * Created by timeToModifyBle once the extra channels are open; disconnect() cancels the task
     * stored here.
     */
    private TimerTaskUtil modifyBleTaskUtil;//修改BLE参数定时器
    private BleDataChangeListener beforeFilterbleDataChangeListener;//心电数据滤波前
    /**
     * Receives each ten-sample array after the low-pass and then high-pass filtering in
     * dealWithOnePackageEcgData.
     */
    private BleDataChangeListener afterFilterbleDataChangeListener;//心电数据滤波后

    private final String CLOTH_CONNECTED_DROP_RECEIVER_DATA = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";//Cloth and Device connect,but device Drop off,can receive the play data

    //BLE连接参数
    private boolean mBleDataEncrypt;
    private final int CMD_INTERVAL_TIME = 500;//指令集发送间隔
    /**
     * Held while enabling a notification and while decoding one ECG packet, so those two never
     * overlap across the callback and setup threads.
     */
    private final Object _lockObj = new Object();//数据包收发锁
    //心电传感器ID
    public static final int HEART_ID = 115;
    //加速度传感器ID
    public static final int ACC_ID = 51;
    //Flash芯片ID
    public static final int FLASH_ID = 24;

    private int mPreHeartRate = -2;
    //心电传感器是否脱落
    private boolean mIsDeviceDroped = true;

    //离线数据接收保存
    private long mReceiveEcgDataTimeStamp = 0;
    private boolean mIsAllowSupplyData = true;
    //合成数据
    public boolean hasSyntheticData = false;
    //是否首次读取电量
    private boolean isFirstLoadBattery = true;
    /**
     * Counts consecutive synthesized packets with heart rate at or above WARM_FAST_HEART; a
     * warning is posted at 15 and the count restarts.
     */
    private int warmFastIndex = 0;
    /**
     * Counts consecutive synthesized packets with heart rate at or below WARM_SLOW_HEART, with the
     * same limit of 15.
     */
    private int warmSlowIndex = 0;
    /**
     * Stamped when the setup sequence starts, so the first battery reply can log how long the
     * whole sequence took.
     */
    private long cmdSendStart = 0;//基础指令开始发送时间
    /**
     * Counts 15-byte synthesized packets; the battery timer sets it back to zero each time it
     * runs.
     */
    public int dataComeIndex = 0;

    private FileWriteHelper mFileWriteHelper;
    private LiveEcgFilterUtil mEcgFilterUtil;

    /**
     * 单例获取蓝牙操作类
     */
    public static BleServiceProxy getInstance() {
        // Creates the instance on the first call without locking; later calls return the same
        // object.
        if (mInstance == null) {
            mInstance = new BleServiceProxy();
        }
        return mInstance;
    }

    public BleServiceProxy() {
        mFileWriteHelper = FileWriteHelper.getFileWriteHelper();
        mEcgFilterUtil = LiveEcgFilterUtil.getInstance();
    }

    /**
     * 将BleService与相关业务拼接
     *
     * @param service
     */
    public void setBleService(IBinder service, boolean bleDataEncrypt, BleCallbackImp callbackImp) {
        // Call this once, with the binder from the service connection, before any other method;
        // the binder must be a BleService.LocalBinder or the cast fails.
        mBleDataEncrypt = bleDataEncrypt;
        bleCallbackImp = callbackImp;
        // Registers mBleCallBack, so every connection, read and notification event of the service
        // arrives in this class.
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setDecode(bleDataEncrypt);
        // Connect attempts that take longer than 5000 ms end in onConnectTimeout.
        mBleService.setConnectTimeout(5000);
        mBleService.initialize();
    }

    /**
     * 设置是否需要加密
     *
     * @param isNeed
     */
    public void setmBleDataEncrypt(boolean isNeed) {
        // Also stored here so the one-argument send uses the same setting as the service's
        // decoding.
        mBleDataEncrypt = isNeed;
        if (mBleService != null) {
            mBleService.setDecode(isNeed);
        }
    }

    /**
     * 蓝牙回调
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {
        /**
         * 建立蓝牙连接
         */
        @Override
        public void onConnected(String address) {
            LogUtil.i(TAG, "onConnected() - " + address);
            if (bleCallbackImp != null) {
                bleCallbackImp.connectSuccess(address);
            }
        }

        /**
         * 蓝牙连接超时
         */
        @Override
        public void onConnectTimeout(String address) {
            LogUtil.e(TAG, "onConnectTimeout() - " + address);
            // Reset so that the first battery reply after the next successful connection opens the
            // remaining channels again.
            isFirstLoadBattery = true;
            if (bleCallbackImp != null) {
                bleCallbackImp.connectTimeout(address);
            }
        }

        /**
         * 建立蓝牙连接出错
         */
        @Override
        public void onConnectionError(String address, int errorCode, int newState) {
            LogUtil.e(TAG, "onConnectionError() - " + address + " error code: " + errorCode + ", new state: " + newState);
            isFirstLoadBattery = true;
            if (bleCallbackImp != null) {
                bleCallbackImp.connectError(address);
            }
        }

        /**
         * 建立蓝牙连接断开
         */
        @Override
        public void onDisconnected(String address) {
            LogUtil.e(TAG, "onDisconnected() - " + address);
            // Resets the setup flags and cancels both timers, then closes the GATT for this
            // address before the caller is told.
            disconnect();
            mBleService.closeBluetoothGatt(address);//关闭连接，清掉CACHE
            if (bleCallbackImp != null) {
                bleCallbackImp.disconnect(address);
            }
        }

        /**
         * 搜索Service成功
         */
        @Override
        public void onServicesDiscovered(final String address) {
            // openDataChannel sleeps for 500 ms, so it runs on its own thread instead of the
            // callback thread.
            Log.d(TAG, "连接成功，可数据交互");
            //在独立线程中开放传输通道
            new Thread(new Runnable() {
                @Override
                public void run() {
                    openDataChannel(address);
                }
            }).start();
        }

        @Override
        public void onServicesUndiscovered(String address, int status) {
            LogUtil.e(TAG, "onServicesUndiscovered() - " + address + ", status = " + status);
        }

        /**
         * 接收通知数据
         */
        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            //蓝牙数据处理
            parseDeviceData(address, characteristic);
        }

        /**
         * 读取数据
         */
        @Override
        public void onCharacteristicRead(final String address, final BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped; the matching cmdHandler step keeps re-sending every 2000
            // ms until a successful read sets its flag. Parsing runs on a new thread because the
            // battery branch sleeps.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 读取数据
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseCharacteristicRead(address, characteristic);
                    }
                }).start();
            }
        }

        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReadRemoteRssi(String address, int rssi, int status) {
        }

        @Override
        public void onRegRead(String address, String name, int status, int value) {
        }

    };

    /**
     * Set only by bindDeviceSuccess; openDataChannel decides with its own local value from
     * BleUtil.isBindingsByHardware.
     */
    private boolean isBind = false;
    //初始化蓝牙各项参数
    //读软件信息,硬件信息,Model Number,写UserID,写UserData,写Zone
    private boolean isReadHardwareSucc = false;
    /**
     * Each CMD_*_TYPE is a Message.what for cmdHandler and pairs with the success flag above it;
     * the values 0 to 8 follow the order in which replies advance the sequence.
     */
    private final int CMD_HARD_TYPE = 0;
    private boolean isReadSoftSucc = false;
    private final int CMD_SOFT_TYPE = 1;
    private boolean isReadModelwareSucc = false;
    private final int CMD_MODEL_TYPE = 2;
    private boolean isSendUserInfoSucc = false;
    private final int CMD_INFO_TYPE = 3;
    private boolean isSendUserIdSucc = false;
    private final int CMD_ID_TYPE = 4;
    private boolean isSendUserZoneSucc = false;
    private final int CMD_ZONE_TYPE = 5;
    private boolean isSendTime = false;
    private final int CMD_TIME_TYPE = 6;
    private boolean isGetLightModel = false;
    private final int CMD_LIGHT_TYPE = 7;
    private boolean isReadBattery = false;
    private final int CMD_BATTERY_TYPE = 8;
    private TimerTaskUtil mReadDeviceBatteryTaskUtil;
    /**
     * Delay in ms before a step is re-sent while its flag is still false.
     */
    private int handlerCheckTime = 2000;//指令集数据包间隔时间
    /**
     * Time of the previous counted step packet, 0 before the first one; used as the start of the
     * cadence interval.
     */
    private long strideTime;
    /**
     * Running total from the last packet whose count changed; used to turn the device's total into
     * a per-packet difference.
     */
    private int steps;
    //通信指令处理
    private Handler cmdHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main thread. Nothing is sent unless a device address is known and
            // BLE_CONNECT is set; a message that arrives otherwise is dropped without being
            // rescheduled, which ends that step's retries.
            String address = StatusConstants.CUR_DEVICE_MAC;
            int cmdType = msg.what;
            if (!TextUtils.isEmpty(address) && StatusConstants.BLE_CONNECT) {
                //首先读取设备信息
                if (cmdType == CMD_HARD_TYPE) {// 读硬件信息
                    // The read is re-sent every handlerCheckTime ms until parseCharacteristicRead
                    // sets isReadHardwareSucc and queues CMD_SOFT_TYPE; every branch below uses
                    // the same retry pattern.
                    if (!isReadHardwareSucc) {
                        LogUtil.d(TAG, "cmdHandler硬件版本指令:" + readCharacteristic(address, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_HARDINFO_CHAR_UUID));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_SOFT_TYPE) { // 读软件信息
                    if (!isReadSoftSucc) {
                        LogUtil.d(TAG, "cmdHandler软件版本指令发送:" + readCharacteristic(address, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_SOFTINFO_CHAR_UUID));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_MODEL_TYPE) { // 读取model Number
                    if (!isReadModelwareSucc) {
                        LogUtil.d(TAG, "cmdHandler_Model_Number指令发送:" + readCharacteristic(address, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_MODELINFO_CHAR_UUID));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_INFO_TYPE) { // 写User信息
                    // The write steps get their replies as channel 3 notifications, handled in
                    // parseChannel3Data, not through onCharacteristicRead.
                    if (!isSendUserInfoSucc) {
                        LogUtil.d(TAG, "cmdHandler设置用户体征指令发送:" + DeviceCmdUtil.sendUserInfo(address));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_ID_TYPE) { // 写UserID
                    if (!isSendUserIdSucc) {
                        LogUtil.d(TAG, "cmdHandler设置UserId发送:" + DeviceCmdUtil.sendUserId(address));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_ZONE_TYPE) { // 写Zone
                    if (!isSendUserZoneSucc) {
                        LogUtil.d(TAG, "cmdHandler设置心率区间:" + DeviceCmdUtil.sendHearDateZone(address));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_TIME_TYPE) { // 写主机时间
                    if (!isSendTime) {
                        LogUtil.d(TAG, "cmdHandler设置主机时间:" + DeviceCmdUtil.sendTime(address));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_LIGHT_TYPE) { // 获取灯控设置模式以及开启时间
                    if (!isGetLightModel) {
                        LogUtil.d(TAG, "cmdHandler获取灯控设置模式:" + DeviceCmdUtil.getLightModel(address));
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                } else if (cmdType == CMD_BATTERY_TYPE) { // 读取设备电量
                    // Battery is the last step; its reply in parseCharacteristicRead sets
                    // isReadBattery.
                    if (!isReadBattery) {
                        LogUtil.d(TAG, "cmdHandler定时器读取电量指令发送:" + readCharacteristic(address, BleConstants.READ_BATTERY_SER_UUID, BleConstants.READ_BATTERY_CHAR_UUID)
                                + "----time=" + System.currentTimeMillis());
                        cmdHandler.sendEmptyMessageDelayed(cmdType, handlerCheckTime);
                    }
                }
            }
        }
    };
    /**
     * Filled from the Wi-Fi name query reply and joined with the password in disposeWifi.
     */
    public String wifiName;

    /**
     * 断开连接处理一些连接初始化数据
     */
    private void disconnect() {
        // Makes the first battery reply of the next connection open the extra channels again.
        isFirstLoadBattery = true;
        // Stops the battery timer and the connection-priority task started for this link.
        if (mReadDeviceBatteryTaskUtil != null) {
            mReadDeviceBatteryTaskUtil.cancelTimerTask();
        }
        if (modifyBleTaskUtil != null) {
            modifyBleTaskUtil.cancelTimerTask();
        }
        // Clearing every step flag lets the full setup sequence run again on the next connection.
        isReadHardwareSucc = false;
        isReadSoftSucc = false;
        isReadModelwareSucc = false;
        isSendUserInfoSucc = false;
        isSendUserIdSucc = false;
        isSendUserZoneSucc = false;
        isSendTime = false;
        isGetLightModel = false;
        isReadBattery = false;
    }

    /**
     * 建立连接，初始化操作
     * 打开通道3通知，未绑定则发送绑定指令，已绑定则读取设备信息
     */
    private void openDataChannel(String address) {
        try {
            // Channel 3 carries the replies to every command, so it is enabled before any command
            // is sent; if this fails nothing further happens for this connection.
            boolean notifyOpened = enableNotification(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_3);
            LogUtil.d(TAG, "绑定前notify通道是否打开：" + notifyOpened);
            if (notifyOpened) {
                // Gives the notification setup time to take effect before the bind check and the
                // first command.
                Thread.sleep(500);
                boolean isBind = BleUtil.isBindingsByHardware();
                LogUtil.d(TAG, "是否已绑定：" + isBind);
                //设备未绑定,发送绑定指令
                if (!isBind) {
                    // IN_BIND stays true until parseChannel3Data sees a bind success or failure
                    // reply.
                    StatusConstants.IN_BIND = true;
                    BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind, 0, address);
                    boolean bindSent = DeviceCmdUtil.bingDevice(address);
                    if (bindSent) {
                        // The start time is recorded only if the bind command was written.
                        StatusConstants.BIND_START_TIME = System.currentTimeMillis();
                    }
                    LogUtil.d(TAG, "绑定指令发送：" + bindSent);
                } else {
                    //已经绑定,读取设备信息
                    cmdSendStart = System.currentTimeMillis();
                    // Starts the setup sequence with the hardware version read; each later step is
                    // queued by the reply to the step before it.
                    cmdHandler.sendEmptyMessage(CMD_HARD_TYPE);
                }
            }
        } catch (Exception e) {
            // Covers an interrupted sleep as well as failures in the bind check or command
            // helpers; in either case the sequence does not start.
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * 打开其他响应通道
     * 1.合成数据 06
     * 2.心电通道 04
     * 并请求高优先级连接
     *
     * @param gatt
     * @return
     */
    public boolean openOtherChannel(BluetoothGatt gatt) {
        // Called on the first battery reply. Only notify-capable characteristics that match
        // channel 4 or 6 are opened, with a 500 ms pause after each so their descriptor writes do
        // not overlap.
        BluetoothGattService gattService = gatt.getService(BleConstants.DEVICE_CHAR_UUID_1);
        if (gattService != null) {
            List<BluetoothGattCharacteristic> list = gattService.getCharacteristics();
            if (list != null && list.size() > 0) {
                for (BluetoothGattCharacteristic gc : list) {
                    if ((gc.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        UUID chuuid = gc.getUuid();// 06是合成数据通道，04是心电数据通道
                        if (BleConstants.DEVICE_CHAR_UUID_4.equals(chuuid) || BleConstants.DEVICE_CHAR_UUID_6.equals(chuuid)) {
                            openChannel(gatt, gc);
                            SystemClock.sleep(500);
                        }
                    }
                }
                // The request needs the GATT for the current MAC and is made only on Android 8.0
                // (API 26) and later, while connected.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && StatusConstants.BLE_CONNECT) {
                    requestConnectionPriority(mBleService.getBluetoothGatt(StatusConstants.CUR_DEVICE_MAC), BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                // Hands the same priority request to TimerTaskUtil with a 7000 ms value.
                timeToModifyBle();
            }
        }
        // Returns false on every path, whether or not any channel was opened.
        return false;
    }

    /**
     * 修改蓝牙参数
     */
    private void timeToModifyBle() {
        modifyBleTaskUtil = new TimerTaskUtil();
        modifyBleTaskUtil.startTimeRiseTimerTask(7000, new TimerTask() {
            @Override
            public void run() {
                // The API level and the connection are checked again when the task runs, because
                // the link may have dropped by then.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && StatusConstants.BLE_CONNECT) {
                    BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(StatusConstants.CUR_DEVICE_MAC);
                    requestConnectionPriority(bluetoothGatt, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            }
        });
    }

    /**
     * 设置通知与带传输通道
     *
     * @param gatt
     * @param gc
     */
    private void openChannel(BluetoothGatt gatt, BluetoothGattCharacteristic gc) {
        // Enables local delivery of notifications; the device sends them only after the client
        // configuration descriptor is written below.
        boolean result = gatt.setCharacteristicNotification(gc, true);
        Log.e(TAG, "uuid=" + gc.getUuid() + "====success=" + result);
        if (result) {
            List<BluetoothGattDescriptor> list = gc.getDescriptors();
            for (BluetoothGattDescriptor descri : list) {
                if (descri != null) {
                    // The value depends on the characteristic's properties, not on the kind of
                    // descriptor. Notify wins when both flags are set, and with neither flag the
                    // descriptor is written with the value it already holds.
                    if ((gc.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        descri.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else if ((gc.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        descri.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    }
                    gatt.writeDescriptor(descri);
                }
            }
        }
        // Android's BluetoothGatt carries out one operation at a time and refuses another while
        // one is pending, so the descriptor writes that enable the channel go first. This read may
        // then be refused in turn; nothing uses its reply.
        gatt.readCharacteristic(gc);
    }

    /**
     * 读取回来的数据统一放置到此处处理
     *
     * @param address
     * @param characteristic
     */
    private void parseCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
        //相关数据统一进行处理
        String readMessage = DataUtil.byteArrayToHex(characteristic.getValue());
        // Each read reply sets its step's flag, which stops the retry in cmdHandler, and queues
        // the next step: hardware leads to software, software to model, model to user info.
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(BleConstants.READ_SOFTINFO_CHAR_UUID)) {
            isReadSoftSucc = true;
            setDeviceInfo(readMessage, 1);// 软件版本号
            cmdHandler.sendEmptyMessage(CMD_MODEL_TYPE);
        } else if (uuid.equals(BleConstants.READ_HARDINFO_CHAR_UUID)) {// 心电主机版本号
            isReadHardwareSucc = true;
            setDeviceInfo(readMessage, 0);// 硬件版本号
            cmdHandler.sendEmptyMessage(CMD_SOFT_TYPE);
        } else if (uuid.equals(BleConstants.READ_MODELINFO_CHAR_UUID)) {// 心电主机型号
            isReadModelwareSucc = true;
            setDeviceInfo(readMessage, 2);//Model Number
            cmdHandler.sendEmptyMessage(CMD_INFO_TYPE);
        } else if (uuid.equals(BleConstants.READ_BATTERY_CHAR_UUID)) {// 心电主机电量
            // Only the first battery reply after connecting finishes setup; later replies from the
            // timer just update and post the level.
            if (isFirstLoadBattery) {
                isFirstLoadBattery = false;
                this.isReadBattery = true;
                //初次读取电量后打开其他通道
                BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(address);
                // Opens channels 4 and 6. The Wi-Fi query after it starts the name, password and
                // zone reply chain handled in parseChannel3Data.
                if (bluetoothGatt != null) {
                    openOtherChannel(bluetoothGatt);
                }
                // Spaces out GATT operations; this runs on the thread started in
                // onCharacteristicRead, so the callback thread is not blocked.
                SystemClock.sleep(500);
                //读取WiFi信息
                DeviceCmdUtil.queryWifi(address);
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_DEVICE_INFO, 1);
                LogUtil.d(TAG, "基础指令读取结束时间:" + (System.currentTimeMillis() - cmdSendStart));
                //设置上位机地址
                SystemClock.sleep(500);
                LogUtil.d(TAG, "设置IP指令=" + DeviceCmdUtil.sendDeviceIP(address));
            }
            // The level is parsed as hex text; for example a single byte 0x5A arrives as "5A" and
            // gives 90.
            int battery = Integer.parseInt(readMessage, 16);
            StatusConstants.CUR_BATTERY_VALUE = battery;
            LogUtil.d(TAG, "最后指令:读取电量:接收成功=" + battery);
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_BatteryPercent, battery);
        }
    }

    /**
     * 通知数据
     *
     * @param address
     * @param characteristic
     */
    private void parseDeviceData(final String address, BluetoothGattCharacteristic characteristic) {
        //相关数据统一进行处理
        String readMessage = DataUtil.byteArrayToHex(characteristic.getValue());
        // Routes by characteristic: channel 4 carries ECG samples, channel 6 synthesized values,
        // channel 3 command replies; other characteristics are ignored.
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_4)) { // 心电数据通道
            dealWithOnePackageEcgData(address, readMessage);
        } else if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_6)) {//合成数据
            dealSynthesizeData(characteristic.getValue());
        } else if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_3)) {// 指令应答通道
            parseChannel3Data(readMessage, address);
        }
    }

    /**
     * 处理通道3传送的数据
     *
     * @param readMessage
     * @param address
     */
    private void parseChannel3Data(String readMessage, String address) {
        //设置用户体征
        if (readMessage.startsWith("43 36 2B")) {
            // Replies are matched on their leading bytes as space-separated hex text. Each setup
            // reply sets its flag, ending that step's retries, and queues the next step: user
            // info, user ID, zone, time, light mode.
            isSendUserInfoSucc = true;
            LogUtil.d(TAG, "设置用户体征成功");
            cmdHandler.sendEmptyMessage(CMD_ID_TYPE);
        } else if (readMessage.startsWith("43 32 2B")) {//写入UserID,并自动发送心率区间
            isSendUserIdSucc = true;
            LogUtil.d(TAG, "设置UserId成功");
            cmdHandler.sendEmptyMessage(CMD_ZONE_TYPE);
        } else if (readMessage.startsWith("43 38 2B")) {//设置心率区间
            LogUtil.d(TAG, "设置心率区间成功");
            isSendUserZoneSucc = true;
            cmdHandler.sendEmptyMessage(CMD_TIME_TYPE);
        } else if (readMessage.startsWith("44 36 2B")) {//写入时间
            LogUtil.d(TAG, "设置主机时间成功");
            isSendTime = true;
            cmdHandler.sendEmptyMessage(CMD_LIGHT_TYPE);
        } else if (readMessage.startsWith("41 40 2B 4F 4B")) {
            LogUtil.d(TAG, "设置服务器IP成功");
        } else if (readMessage.startsWith("43 3B")) {
            // Light-mode reply: with exactly six tokens, token 3 is the setting, token 5 the start
            // and token 4 the end, each parsed from hex. Other lengths leave the stored values
            // unchanged but still advance the sequence.
            LogUtil.d(TAG, "获取灯控设置模式成功:" + readMessage);
            if (!TextUtils.isEmpty(readMessage)) {
                String[] strs = readMessage.split(" ");
                if (strs.length == 6) {
                    StatusConstants.SER_LIGHT_SETTING = Integer.parseInt(strs[3], 16);
                    StatusConstants.SER_LIGHT_START = Integer.parseInt(strs[5], 16);
                    StatusConstants.SER_LIGHT_END = Integer.parseInt(strs[4], 16);
                }
            }
            isGetLightModel = true;
            // Queues the final battery read and starts the periodic battery timer; both read the
            // same characteristic.
            cmdHandler.sendEmptyMessage(CMD_BATTERY_TYPE);
            checkDeviceBatteryTimerTask();
        } else if (readMessage.startsWith("44 32 2B")) {//设置WiFi名称
            // Once the name is accepted, the password is written next, with
            // BleConstants.TEMP_WIFI_PWD.
            DeviceCmdUtil.setWifiPassword(address, BleConstants.TEMP_WIFI_PWD);
            LogUtil.d(TAG, "设置WiFi名称成功");
        } else if (readMessage.startsWith("44 34 2B")) {//设置WiFi密码
            //设置成功后重新查询WiFi
            DeviceCmdUtil.queryWifi(address);
            // The queryWifi call above makes the device report its name and password again through
            // the query replies below.
            LogUtil.d(TAG, "设置WiFi密码成功");
        } else if (readMessage.startsWith("44 33 2B")) {//查询WiFi名称成功
            // The name must be stored before the password reply arrives, because disposeWifi
            // combines the two.
            wifiName = analysis(readMessage);
            DeviceCmdUtil.queryWifiPwd(address);
            LogUtil.d(TAG, "查询WiFi名称成功:wifiName=" + wifiName);
        } else if (readMessage.startsWith("44 35 2B")) {//查询WiFi密码成功
            // Ends the Wi-Fi part of the chain and asks for the zone, whose reply is handled in
            // the zone branch below.
            disposeWifi(readMessage);
            LogUtil.d(TAG, "查询WiFi密码成功");
            DeviceCmdUtil.queryZone(address);
        } else if (readMessage.startsWith("41 37 2B 45 52 52")) {//绑定失败
            bindDeviceFail(address);
        } else if (readMessage.startsWith("41 37 2B 4F 4B") || readMessage.startsWith("41 37 2B 6F 6B")) {//绑定成功
            bindDeviceSuccess(address);
        } else if (readMessage.startsWith("41 3A")) {//设备解绑定
            Log.e(TAG, "设备解除绑定：" + address);
            // The device reported that it is no longer bound, so its stored record is removed.
            BleMainProxy.getInstance().delDeviceInDB(address);
        } else if (readMessage.startsWith("44 3D")) {//清除内存
            Log.e(TAG, "清除内存：" + address);
            // Clearing is followed by a zone query, so the zone values are posted again.
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Clear, address);
            //清除完成后重新查询区间
            DeviceCmdUtil.queryZone(address);
        } else if (readMessage.startsWith("43 3A")) {//设置灯控模式
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Light, address);
            LogUtil.d(TAG, "设置灯控模式成功");
        } else if (readMessage.startsWith("44 3B 2B")) {//查询区间
            // Two reply sizes: 8 tokens hold two 16-bit values, low byte first; 12 tokens hold two
            // 4-byte groups.
            String[] str = readMessage.split(" ");
            if (str.length == 8) {
                // For example, tokens 3-4 "78 00" give 120 and tokens 5-6 "1E 00" give 30, so the
                // event carries 30 and 150.
                int lowHeart = parseIntData(str[3], str[4]);
                int waitHeart = parseIntData(str[5], str[6]);
                int fastHeart = lowHeart + waitHeart;
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Zone, waitHeart, fastHeart);
            } else if (str.length == 12) {
                // Each value is summed from the first three bytes of its group, low byte first;
                // for example "10 27 00" gives 16 + 256 × 39 = 10000.
                int highValue = 0;
                int highByte0 = Integer.parseInt(str[3], 16);
                int highByte1 = Integer.parseInt(str[4], 16);
                int highByte2 = Integer.parseInt(str[5], 16);
                int highByte3 = Integer.parseInt(str[6], 16);
                if (highByte2 > 0) {
                    highValue = 256 * 256 * highByte2;
                }
                if (highByte1 > 0) {
                    highValue = 256 * highByte1 + highValue;
                }
                highValue = highValue + highByte0;
                int lowValue = Integer.parseInt(str[7], 16);
                int lowByte1 = Integer.parseInt(str[8], 16);
                int lowByte2 = Integer.parseInt(str[9], 16);
                int lowByte3 = Integer.parseInt(str[10], 16);
                int lowUpperBytes = 0;
                if (lowByte2 > 0) {
                    lowUpperBytes = 256 * 256 * lowByte2;
                }
                if (lowByte1 > 0) {
                    lowUpperBytes = lowUpperBytes + 256 * lowByte1;
                }
                lowValue = lowValue + lowUpperBytes;
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Zone, highValue, lowValue);
            }
        } else if (readMessage.startsWith("41 31")) {//自检
            // Self-check reply: tokens 12, 13 and 14 hold the heart sensor, accelerometer and
            // flash results; 0 means the check failed, any other value that it passed. Shorter
            // replies post nothing, and parse errors are only printed.
            LogUtil.d(TAG, "获取主机状态成功");
            try {
                String[] data = readMessage.split(" ");
                if (data.length >= 15) {
                    int heartCheck = Integer.parseInt(data[12], 16);
                    int sportCheck = Integer.parseInt(data[13], 16);
                    int ramCheck = Integer.parseInt(data[14], 16);
                    String messageText = ((heartCheck == 0) ? ("心率传感器ID检查结果:" + "错误") : ("心率传感器ID检查结果:" + "正确")) + ";" + ((sportCheck == 0) ? ("加速度传感器ID检查结果:" + "错误") : ("加速度传感器ID检查结果:" + "正确"))
                            + ";" + (ramCheck == 0 ? ("Flash芯片ID检查结果:" + "错误") : ("Flash芯片ID检查结果:" + "正确"));
                    BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.device_info, messageText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存读取到的设备信息
     *
     * @param readMessage 十六进制数据
     * @param type        0:硬件版本 1:软件版本 2:Model Number
     */
    private void setDeviceInfo(String readMessage, int type) {
        // Decodes the hex text into a string and stores it on the device being connected; with no
        // current device the value is dropped. Storing the model number also runs the database
        // check, after the hardware and software versions are already set.
        String info = BaseDataUtil.convertHexToString2(readMessage);
        BleDevice cur_ble = BleMainProxy.BLE_CUR_CONNECT;
        if (cur_ble != null) {
            switch (type) {
                case 0:
                    cur_ble.setHardWareVersion(info);
                    break;
                case 1:
                    cur_ble.setSoftWareVersion(info);
                    break;
                case 2:
                    cur_ble.setModelNumber(info);
                    BleMainProxy.getInstance().checkDeviceInDB();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 请求绑定反馈成功
     */
    private void bindDeviceSuccess(String address) {
        LogUtil.d(TAG, "绑定成功！");
        // Clears the IN_BIND flag set by openDataChannel.
        StatusConstants.IN_BIND = false;
        //绑定成功,保存数据库记录绑定类型
        BleDevice cur_ble = BleMainProxy.BLE_CUR_CONNECT;
        // The device is saved with phone binding only when both a current device and a
        // configuration exist; the bind event is posted either way.
        if (cur_ble != null && BleConstants.bleConfiguration != null) {
            cur_ble.setBindType(BleUtil.getTypeByBind(StatusConstants.DeviceBindType.bindByPhone));
            if (bleCallbackImp != null) {
                bleCallbackImp.saveBleDevice(cur_ble);
            }
        }
        // Bind event codes: 0 when the bind command is sent, 1 on success, 2 on failure.
        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind, 1, address);
        isBind = true;
    }

    /**
     * 请求反馈绑定失败
     */
    private void bindDeviceFail(String address) {
        StatusConstants.IN_BIND = false;
        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind, 2, address);
        LogUtil.d(TAG, "绑定失败！");
    }

    /**
     * 处理合成数据(心率、步数、呼吸、HRV、信号质量、温度)
     *
     * @param bytes
     */
    private void dealSynthesizeData(byte[] bytes) {
        // Packets of any other length are ignored and do not count toward dataComeIndex.
        if (bytes != null && bytes.length == 15) {
            dataComeIndex++;
            String readMessage = DataUtil.byteArrayToHex(bytes);
            hasSyntheticData = true;
            // Packet layout by offset: 0 heart rate, 1-4 steps, 5 breathing, 6-7 SDNN, 8-9 pNN50,
            // 10-11 RMSSD, 12 signal quality, 13-14 temperature; each two-byte field is read low
            // byte first through parseIntData.
            String[] readMes = readMessage.split(" ");
            SynthesizeEntity entity = new SynthesizeEntity();
            entity.hr = Integer.parseInt(readMes[0], 16);
            //步数
            byte[] stepByte = new byte[4];
            System.arraycopy(bytes, 1, stepByte, 0, 4);
            // Bytes 1-4 are the step count, an int with the low byte first. A count equal to the
            // last one is skipped, so a repeated packet adds no steps and leaves stride unset.
            int step = BaseDataUtil.bytesToIntLittle(stepByte);
            //防止步数重复收到
            if (step != steps) {
                //步频
                //若当前步数小于上次步数,换设备了
                if (strideTime == 0 || StatusConstants.isChangerDevice) {
                    // On the first counted packet, or after a device change, the baseline becomes
                    // the current count, so the difference comes out as 0 and not as the whole
                    // running total.
                    steps = step;
                    StatusConstants.isChangerDevice = false;
                }
                // A count below the baseline means the device total restarted, so the whole new
                // count becomes the difference; a baseline of 500 and a count of 20 give 20.
                if (step < steps) {
                    steps = 0;
                }
                int diff = step - steps;
                LogUtil.e(TAG, "05通道数据==本次：" + step + "==上次：" + steps + "==结余：" + diff);
                steps = step;
                // The first packet sets the interval start to now, which gives an elapsed time of
                // 0 and no cadence.
                if (strideTime == 0) {
                    strideTime = System.currentTimeMillis();
                }
                long newTime = System.currentTimeMillis();
                // Whole seconds since the previous counted packet; an interval under one second
                // gives 0.
                long time = (newTime - strideTime) / 1000;
                entity.step = diff;
                entity.time = (int) time;
                strideTime = newTime;
                // Cadence in steps per minute with integer division: 30 steps over 20 s give 30 ×
                // 60 / 20 = 90, and 10 steps over 7 s give 85. When time is 0, stride keeps its
                // default.
                if (time != 0) {
                    entity.stride = Math.round(diff * 60 / time);
                }
            }
            // The warnings run only while ECG and warning mode are both on and both heart
            // thresholds are set.
            if (StatusConstants.IS_START_ECG && StatusConstants.IS_START_WARM && StatusConstants.WARM_FAST_HEART != 0 && StatusConstants.WARM_SLOW_HEART != 0) {
                // The difference is 0 for a repeated step count, so such packets count as not
                // walking.
                if (entity.step < 45) {//表示没在走路
                    if (entity.hr < StatusConstants.WARM_FAST_HEART) {
                        warmFastIndex = 0;
                    } else {
                        warmFastIndex++;
                    }
                    if (entity.hr > StatusConstants.WARM_SLOW_HEART) {
                        warmSlowIndex = 0;
                    } else {
                        warmSlowIndex++;
                    }
                    // Fifteen packets in a row at or above the fast threshold post a warning with
                    // 1; fifteen at or below the slow threshold post 0.
                    if (warmFastIndex >= 15) {
                        warmFastIndex = 0;
                        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Warm, 1);
                    }
                    if (warmSlowIndex >= 15) {
                        warmSlowIndex = 0;
                        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Warm, 0);
                    }
                } else {
                    // Walking clears both runs, so a warning needs fifteen consecutive packets
                    // taken while not walking.
                    warmSlowIndex = 0;
                    warmFastIndex = 0;
                }
            }
            //呼吸
            entity.breathe = Integer.parseInt(readMes[5], 16);
            //sdnn
            entity.sdnn = parseIntData(readMes[6], readMes[7]);
            //pnn50
            entity.pnn50 = parseIntData(readMes[8], readMes[9]);
            //rmssd
            entity.rmssd = parseIntData(readMes[10], readMes[11]);
            //信号质量
            entity.singal = Integer.parseInt(readMes[12], 16);
            //温度
            entity.temp = parseIntData(readMes[13], readMes[14]);
            // Posted for every 15-byte packet, including those whose step count did not change,
            // where step, time and stride stay at their defaults.
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Synthesize, entity);
        }
    }

    /**
     * 计算16进制数值
     *
     * @param one
     * @param two
     * @return
     */
    private int parseIntData(String one, String two) {
        // Joins two hex tokens, low byte first: "2C" and "01" give 44 + 256 = 300. If either token
        // fails to parse, 0 is returned.
        int data = 0;
        try {
            int low = Integer.parseInt(one, 16);
            int high = Integer.parseInt(two, 16);
            if (high > 0) {
                data = 256 * high;
            }
            data = data + low;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 定时获取BLE电量
     */
    private void checkDeviceBatteryTimerTask() {
        // Hands a 300000 ms (five-minute) value to TimerTaskUtil for the battery read; each run
        // also resets dataComeIndex, so that field counts synthesized packets since the last run.
        mReadDeviceBatteryTaskUtil = new TimerTaskUtil();
        mReadDeviceBatteryTaskUtil.startTimeRiseTimerTask(300000, new TimerTask() {
            @Override
            public void run() {
                // Skipped while disconnected; after the first reply, later replies only update the
                // level, because isFirstLoadBattery is already false.
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                    LogUtil.d(TAG, "定时器读取电量指令发送:" + readCharacteristic(StatusConstants.CUR_DEVICE_MAC, BleConstants.READ_BATTERY_SER_UUID, BleConstants.READ_BATTERY_CHAR_UUID)
                            + "----time=" + System.currentTimeMillis());
                }
                dataComeIndex = 0;
            }
        });
    }

    /**********************************************************************************************/
    /**
     * 对外提供开放的协议operation
     */

    /**
     * Connect to GATT Server hosted by this device Caller acts as GATT client.
     *
     * @param autoConnect Whether to directly connect to the remote device (false) or
     *                    to automatically connect as soon as the remote device becomes available
     *                    (true).
     * @return true: success, false: fail
     */
    public boolean connect(String address, boolean autoConnect) {
        // False when setBleService has not run yet; the result of the connection arrives later
        // through mBleCallBack.
        return mBleService != null && mBleService.connect(address, autoConnect);
    }

    /**
     * Disconnect an existing connection or cancel a pending connection.
     */
    public void disconnect(String address) {
        if (mBleService != null) {
            // Only asks the service to disconnect; the state reset in the private disconnect()
            // happens when onDisconnected arrives.
            mBleService.disconnect(address);
        }
    }

    /**
     * Disconnects the device, same as {@link #disconnect(String)}.
     */
    public void refresh(String address) {
        if (mBleService != null) {
            mBleService.disconnect(address);
        }
    }

    /**
     * Write the hex.
     *
     * @param hex if it is a encryption connection, it must be pure hex.
     * @return true: success, false: fail
     */
    public boolean send(String address, byte[] hex) {
        // Writes through the service's address-based send, encrypting according to
        // mBleDataEncrypt.
        return mBleService != null && mBleService.send(address, hex, mBleDataEncrypt);
    }

    /**
     * Write the hex.
     *
     * @param service        service UUID
     * @param characteristic characteristic UUID
     * @param hex            HEX string
     * @param encrypt        whether to encrypt for output
     *                       if it is a encryption connection, it must be pure hex.
     * @return true: success, false: fail
     */
    public boolean send(String address, UUID service, UUID characteristic, byte[] hex, boolean encrypt) {
        // Looks up the GATT and the characteristic by UUID, then writes with the encrypt flag
        // given here, not the stored one.
        if (mBleService != null) {
            BluetoothGatt g = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic c = GattUtil.getGattCharacteristic(g, service, characteristic);
            return mBleService.send(g, c, hex, encrypt);
        }
        return false;
    }

    /**
     * Write the hex.
     *
     * @param service        service UUID
     * @param characteristic characteristic UUID
     * @param hex            HEX string
     * @param encrypt        whether to encrypt for output
     *                       if it is a encryption connection, it must be pure hex.
     * @return true: success, false: fail
     */
    public boolean send(String address, UUID service, UUID characteristic, String hex, boolean encrypt) {
        if (mBleService != null) {
            // Converts the hex text to bytes first, then writes the same way as the byte-array
            // overload.
            byte[] b = DataUtil.hexToByteArray(hex);
            BluetoothGatt g = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic c = GattUtil.getGattCharacteristic(g, service, characteristic);
            return mBleService.send(g, c, b, encrypt);
        }
        return false;
    }

    /**
     * Request a read the BluetoothGattCharacteristic.
     * The read result is reported asynchronously through the onCharacteristicRead callback.
     *
     * @param service        service UUID
     * @param characteristic characteristic UUID
     * @return true: success, false: fail
     */
    public boolean readCharacteristic(String address, UUID service, UUID characteristic) {
        // The reply reaches parseCharacteristicRead on a new thread, where it is matched by
        // characteristic UUID.
        if (mBleService != null) {
            BluetoothGatt g = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic c = GattUtil.getGattCharacteristic(g, service, characteristic);
            return mBleService.read(g, c);
        }
        return false;
    }


    /**
     * Sets a characteristic notification.
     *
     * @param enable If true, enable notification. False otherwise.
     * @return true: success, false: fail
     */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (mBleService != null) {
            return mBleService.setCharacteristicNotification(gatt, characteristic, enable);
        }
        return false;
    }

    /**
     * Enables notification on a given characteristic.
     *
     * @param service     service UUID
     * @param charactUUID characteristic UUID
     * @return true: working, false: fail
     */
    public boolean enableNotification(String address, UUID service, UUID charactUUID) {
        // Holds _lockObj so it does not run while an ECG packet is being decoded; it finds the
        // characteristic in the given service and enables notification on it.
        synchronized (_lockObj) {
            BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(address);
            return setCharacteristicNotification(bluetoothGatt, GattUtil.getGattCharacteristic(bluetoothGatt, service, charactUUID), true);
        }
    }

    /**
     * 解析设备返回随机数据,处理名称、密码
     *
     * @param rule 解析规则
     * @return
     */
    private String analysis(String rule) {
        // Token 3 is a code and the tokens from 4 on are joined and converted from hex to text; a
        // code above 16, or a reply with fewer than four tokens, gives an empty string.
        String str[] = rule.split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        if (str.length >= 4) {
            int code = Integer.parseInt(str[3], 16);
            for (int i = 4; i < str.length; i++) {
                stringBuilder.append(str[i]);
            }
            if (code <= 16) {
                return BaseDataUtil.convertHexToString(stringBuilder.toString());
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * 处理WiFi数据
     *
     * @param rule
     */
    private void disposeWifi(String rule) {
        // An empty event is posted only when both name and password are empty; otherwise the two
        // are joined with a comma.
        String wifiPwd = analysis(rule);
        if (TextUtils.isEmpty(wifiPwd) && TextUtils.isEmpty(wifiName)) {
            LogUtil.d(TAG, "wifi empty");
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Offline_WIFI_Data, "");
        } else {
            String wifi = wifiName + "," + wifiPwd;
            LogUtil.d(TAG, "wifi=====" + wifiName);
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Offline_WIFI_Data, wifi);
        }
    }

    /**
     * 实时心电数据接收
     * --数据解析
     * --滤波算法
     * --业务处理[滤波后数据回调、文件写入]
     *
     * @param readMessage
     */
    private void dealWithOnePackageEcgData(String address, String readMessage) {
        // Runs on the notification callback, under the _lockObj shared with enableNotification.
        if (!TextUtils.isEmpty(readMessage)) {
            synchronized (_lockObj) {
                hasSyntheticData = true;
                String[] data = readMessage.split(" ");
                // Each sample takes two bytes and at most ten samples are kept; a shorter packet
                // leaves the remaining entries at 0.
                int dataLength = data.length / 2;
                int[] dataArray = new int[10];
                for (int i = 0; i < dataLength && i < dataArray.length; i++) {
                    int j = 2 * i;
                    // The cast to short makes the value signed: tokens "F0 FF" join to FFF0, which
                    // is 65520 and becomes -16.
                    dataArray[i] = (short) Integer.parseInt(data[j + 1] + data[j], 16);// Concatenation of low byte + high byte is the int representation. Look at received data, LSB is sent first.
                }
                int[] filterData = new int[dataArray.length];
                for (int i = 0; i < dataArray.length; i++) {
                    // Each sample passes through the low-pass filter and then the high-pass
                    // filter, both with BleConstants.LIVE_SECOND_FRAME.
                    filterData[i] = mEcgFilterUtil.miniEcgFilterHp(BleConstants.LIVE_SECOND_FRAME, mEcgFilterUtil.miniEcgFilterLp(BleConstants.LIVE_SECOND_FRAME, dataArray[i]));
                }
                if (afterFilterbleDataChangeListener != null) {
                    afterFilterbleDataChangeListener.onBleDataChange(filterData);
                }
                // The raw samples, not the filtered ones, go to the file writer.
                mFileWriteHelper.writeEcgDataToFile(dataArray);
            }
        }
    }

    private void postEcgDataOnBus(StatusConstants.MsgEventType msgEventType, int[] dataArray) {
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.messageType = msgEventType;
        messageEvent.dataArray = dataArray;
    }

    public void setBeforeFilterbleDataChangeListener(BleDataChangeListener beforeFilterbleDataChangeListener) {
        this.beforeFilterbleDataChangeListener = beforeFilterbleDataChangeListener;
    }

    public void setAfterFilterbleDataChangeListener(BleDataChangeListener afterFilterbleDataChangeListener) {
        this.afterFilterbleDataChangeListener = afterFilterbleDataChangeListener;
    }

    /**
     * 修改传输通道
     *
     * @param connectionPriority
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void requestConnectionPriority(BluetoothGatt bluetoothGatt, int connectionPriority) {
        // A null GATT is ignored, and the result is only logged.
        if (bluetoothGatt != null) {
            boolean result = bluetoothGatt.requestConnectionPriority(connectionPriority);
            Log.e(TAG, " requestConnectionPriority : " + result);
        }
    }

    /**
     * 自定义监听器
     */
    public interface BleDataChangeListener {
        /**
         * Called with ten-sample ECG arrays.
         */
        public void onBleDataChange(int[] dataArray);
    }

    public interface OnOfflineDeviceRAMListener {
        public void onRAMListener(int areaId, int dataSize, int entityCount);
    }

    /**
     * 开启录制
     *
     * @param ecgFilePath
     * @param accFilePath
     */
    public String[] startRecording(String ecgFilePath, String accFilePath) {
        // Empty paths are replaced by generated file names, type 1 for ECG and type 2 for
        // accelerometer data; the returned array holds the paths actually used.
        if (TextUtils.isEmpty(ecgFilePath)) {
            ecgFilePath = FileWriteHelper.getClolthDeviceLocalFileName(1);
        }
        if (TextUtils.isEmpty(accFilePath)) {
            accFilePath = FileWriteHelper.getClolthDeviceLocalFileName(2);
        }
        FileWriteHelper.getFileWriteHelper().startRecordingToFile(ecgFilePath, accFilePath, true);
        return new String[]{ecgFilePath, accFilePath};
    }

    /**
     * Generates both paths and returns only the ECG one.
     */
    public String startRecording() {
        String ecgFilePath = FileWriteHelper.getClolthDeviceLocalFileName(1);
        String accFilePath = FileWriteHelper.getClolthDeviceLocalFileName(2);
        startRecording(ecgFilePath, accFilePath);
        return ecgFilePath;
    }

    /**
     * 结束录制并返回文件路径
     *
     * @return
     */
    public String[] stopRecording() {
        // Ends recording through the shared FileWriteHelper and returns the names it reports.
        return FileWriteHelper.getFileWriteHelper().stopRecordingToFileAndGetEcgFileName();
    }

    /**
     * 供设备固件更新时断开连接使用，防止重连
     */
    public void deviceUpdateDisconnect() {
        // Uses the public disconnect, so flags and timers are reset only when the stack reports
        // onDisconnected.
        disconnect(StatusConstants.CUR_DEVICE_MAC);
    }


}
