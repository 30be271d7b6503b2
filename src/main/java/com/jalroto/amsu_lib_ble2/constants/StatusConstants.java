package com.jalroto.amsu_lib_ble2.constants;

/**
 * 全局状态: connection, binding, light and warning state shared by the library and the app.
 */
public class StatusConstants {

    /** 蓝牙是否已连接 */
    public static boolean BLE_CONNECT = false;
    /** 是否正在连接 */
    public static boolean BLE_CONNECT_ING = false;
    /** 当前连接设备的MAC, "" 表示没有 */
    public static String CUR_DEVICE_MAC = "";
    /** 当前电量(%) */
    public static int CUR_BATTERY_VALUE = 0;

    /** 是否正在绑定 */
    public static boolean IN_BIND = false;
    /** 绑定开始时间(ms) */
    public static long BIND_START_TIME = 0;

    /** 是否正在固件升级 */
    public static boolean BLE_IN_UPDATE = false;
    /** 升级后的固件版本 */
    public static String AFTER_UPDATE_VERSION = "";

    public static long CONNECT_START_TIME = 0;
    public static boolean isShowUpdateDialog = false;
    /** 是否切换了设备 */
    public static boolean isChangerDevice = false;

    /** 是否正在测量心电 */
    public static boolean IS_START_ECG = false;
    /** 心率预警 */
    public static boolean IS_START_WARM = false;
    public static int WARM_FAST_HEART = 0;
    public static int WARM_SLOW_HEART = 0;

    /** 设备灯控: 模式, 开始时间, 结束时间(小时) */
    public static int SER_LIGHT_SETTING = 0;
    public static int SER_LIGHT_START = 0;
    public static int SER_LIGHT_END = 0;

    /** 总线消息类型 */
    public enum MsgEventType {
        msgType_Connect,
        msgType_Device,
        msgType_Bind,
        msgType_RELEASE,
        msgType_BatteryPercent,
        msgType_DEVICE_INFO,
        msgType_Synthesize,
        msgType_Warm,
        msgType_Offline_WIFI_Data,
        msgType_Zone,
        msgType_Clear,
        msgType_Light,
        device_info
    }

    /** 设备绑定类型 */
    public enum DeviceBindType {
        bindByNO,        // 未绑定
        bindByPhone,     // 已绑定到当前用户
        bindByWeiXin,    // 已绑定到当前用户(微信登录)
        bindByOther,     // 被别人绑定
        devideNOSupport, // 设备不支持绑定
        bindByLocalSave  // 本地保存的设备
    }

    /** 登录方式 */
    public enum LoginWay {
        phone,
        WeiXin,
        Email,
        Facebook
    }
}
