package com.jalroto.amsu_lib_ble2.constants;

import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;

import java.util.UUID;

/**
 * 蓝牙常量: the device's GATT layout, shared settings and preference keys.
 */
public class BleConstants {

    /** 用户配置, set by BleMainProxy.init */
    public static BleConfiguration bleConfiguration;

    /** 设备主服务 */
    public static final UUID DEVICE_CHAR_UUID_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /** 指令写入通道 */
    public static final UUID DEVICE_CHAR_UUID_2 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** 指令应答通道(notify) */
    public static final UUID DEVICE_CHAR_UUID_3 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** 心电数据通道(notify) */
    public static final UUID DEVICE_CHAR_UUID_4 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /** 合成数据通道(notify) */
    public static final UUID DEVICE_CHAR_UUID_6 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");

    /** Device Information */
    public static final UUID READ_INFO_SER_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_MODELINFO_CHAR_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_HARDINFO_CHAR_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_SOFTINFO_CHAR_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /** Battery */
    public static final UUID READ_BATTERY_SER_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_BATTERY_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /** 设置WiFi时的临时密码 */
    public static String TEMP_WIFI_PWD = "";
    public static boolean IS_WIFI_SET_SUCCESS = false;
    public static boolean IS_CHECK_WIFI_INFO = false;

    /** 基础心率: zone = base-10 .. base+20 */
    public static int USER_BASE_HEART = 70;

    /** 实时心电采样率: the live device sends 150 samples per second */
    public static final int LIVE_SECOND_FRAME = 150;

    /** 心电采样率(每秒点数) of the ECG file being read or replayed; the live path keeps LIVE_SECOND_FRAME */
    public static int oneSecondFrame = LIVE_SECOND_FRAME;

    /** 心电增益: sample value of 1 mV */
    public static final int EXCEPTION_XDT_GAINK = 3466;

    /** SharedPreferences keys */
    public static final String BLE_WIFI_NAME_KEY = "ble_wifi_name";
    public static final String BLE_WIFI_PWD_KEY = "ble_wifi_pwd";
    public static final String FORCED_FIRMWARE_KEY = "forcedFirmware";
    public static final String WARM_OPEN_KEY = "warm_open";
    public static final String WARM_FAST_KEY = "warm_fast";
    public static final String WARM_SLOW_KEY = "warm_slow";
}
