package com.jalroto.amsu_lib_ble2.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import java.util.Arrays;

/**
 * 绑定类型与设备判断.
 * <p>
 * The device advertises its bind state as manufacturer specific data (AD type 0xFF) with company
 * id {@link #ADV_COMPANY_ID}: one flag byte (0 unbound, 1 bound) followed by the first
 * {@link #ADV_TOKEN_LENGTH} bytes of the encrypted user id it was bound with (the 16 bytes of the
 * bind command). A bound device whose token matches this user's is bound to us.
 */
public class BleUtil {

    public static final int ADV_COMPANY_ID = 0xFFFF;
    public static final int ADV_TOKEN_LENGTH = 4;

    /** 本产品设备的广播名前缀: 心电衣/贴 and 鞋垫 */
    private static final String[] SUPPORT_NAMES = {"AMSU_E", "AMSU_P"};

    /** 存储值 -> 绑定类型 */
    public static DeviceBindType getBindByType(int type) {
        DeviceBindType[] values = DeviceBindType.values();
        if (type >= 0 && type < values.length) {
            return values[type];
        }
        return DeviceBindType.devideNOSupport;
    }

    /** 绑定类型 -> 存储值 (bindByNO is 0) */
    public static int getTypeByBind(DeviceBindType bindType) {
        if (bindType == null) {
            return getTypeByBind(DeviceBindType.devideNOSupport);
        }
        return bindType.ordinal();
    }

    /** 已绑定到当前用户, 可以直接连接 */
    public static boolean deviceSupport(DeviceBindType bindType) {
        return bindType == DeviceBindType.bindByPhone || bindType == DeviceBindType.bindByWeiXin
                || bindType == DeviceBindType.bindByLocalSave;
    }

    public static boolean isSupportBindByHardware(String leName) {
        if (leName == null) {
            return false;
        }
        for (String prefix : SUPPORT_NAMES) {
            if (leName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** 从广播数据解析绑定状态 */
    public static DeviceBindType getBindType(byte[] scanRecord) {
        byte[] data = getManufacturerData(scanRecord);
        if (data == null || data.length < 1 + ADV_TOKEN_LENGTH) {
            return DeviceBindType.devideNOSupport;
        }
        if (data[0] == 0) {
            return DeviceBindType.bindByNO;
        }
        byte[] mine = getUserToken();
        if (mine != null && Arrays.equals(mine, Arrays.copyOfRange(data, 1, 1 + ADV_TOKEN_LENGTH))) {
            return DeviceBindType.bindByPhone;
        }
        return DeviceBindType.bindByOther;
    }

    /** 当前目标设备是否已经绑定到当前用户(则不需要再发送绑定指令) */
    public static boolean isBindingsByHardware() {
        BleDevice device = BleMainProxy.BLE_CUR_CONNECT;
        return device != null && deviceSupport(getBindByType(device.getBindType()));
    }

    public static boolean checkBluetoothiSOpen(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private static String tokenUserId;
    private static byte[] userToken;

    /** The token of this user: the first bytes of the encrypted user id, encrypted once per user. */
    private static synchronized byte[] getUserToken() {
        if (BleConstants.bleConfiguration == null) {
            return null;
        }
        String userId = BleConstants.bleConfiguration.userid;
        if (tokenUserId == null || !tokenUserId.equals(userId)) {
            byte[] encrypted = AesEncodeUtil.encryptReturnBytes(userId);
            userToken = encrypted == null || encrypted.length < ADV_TOKEN_LENGTH ? null : Arrays.copyOf(encrypted, ADV_TOKEN_LENGTH);
            tokenUserId = userId;
        }
        return userToken;
    }

    /** AD structures are [length][type][data...]; returns the payload after the company id. */
    private static byte[] getManufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0xFF && len >= 3) {
                int company = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                if (company == ADV_COMPANY_ID) {
                    return Arrays.copyOfRange(scanRecord, i + 4, i + 1 + len);
                }
            }
            i += len + 1;
        }
        return null;
    }
}
