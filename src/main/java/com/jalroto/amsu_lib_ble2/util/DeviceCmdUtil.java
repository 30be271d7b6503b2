/*
 * Builds byte commands for a BLE device and writes each one through BleServiceProxy to the same
 * characteristic pair, DEVICE_CHAR_UUID_1 and DEVICE_CHAR_UUID_2, with the final send flag set to
 * false. Most commands start from a fixed hex header converted by DataUtil.hexToByteArray. Payload
 * fields are appended in order by byteMergerAll and the result is sent as bytes; a few query and
 * Wi-Fi commands pass a hex string instead. Several methods read shared static state:
 * BleConstants.bleConfiguration for user data, BleConstants.USER_BASE_HEART for the heart zone,
 * and StatusConstants.CUR_DEVICE_MAC in place of an address argument. The Wi-Fi setters block the
 * calling thread with 200 ms sleeps and only log the send results.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.ble.api.DataUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DeviceCmdUtil {
    private static final String TAG = "DeviceCmdUtil";

    /**
     * 绑定设备
     */
    public static boolean bingDevice(String address) {
        // Returns false without sending when no configuration is set or the encrypted id is null
        // or shorter than 16 bytes; otherwise it returns whatever send reports.
        BleConfiguration bleConfiguration = BleConstants.bleConfiguration;
        if (bleConfiguration != null) {
            // Each of the four login types maps to a one-byte hex code; any other type leaves
            // loginWay empty.
            String loginWay = "";
            StatusConstants.LoginWay loginType = bleConfiguration.userLoginWay;
            String tempUserId = bleConfiguration.userid;
            if (loginType == StatusConstants.LoginWay.phone) {
                loginWay = "01";
            } else if (loginType == StatusConstants.LoginWay.WeiXin) {
                loginWay = "02";
            } else if (loginType == StatusConstants.LoginWay.Email) {
                loginWay = "03";
            } else if (loginType == StatusConstants.LoginWay.Facebook) {
                loginWay = "04";
            }

            byte[] bytes_41372b = DataUtil.hexToByteArray("41372B");
            // Only the first 16 bytes of the encrypted id are copied into the frame, so any longer
            // cipher output is cut off.
            byte[] bytes_message = AesEncodeUtil.encryptReturnBytes(tempUserId);
            byte[] bytes_loginWay = DataUtil.hexToByteArray(loginWay);
            LogUtil.e(TAG, "bingDevice:41372B" + tempUserId + loginWay);
            if (bytes_message == null || bytes_message.length < 16) {
                return false;
            }

            // 3 字节指令头 + 16 字节加密的用户 id + 登录方式
            byte[] bytes = new byte[20];
            System.arraycopy(bytes_41372b, 0, bytes, 0, bytes_41372b.length);
            System.arraycopy(bytes_message, 0, bytes, bytes_41372b.length, 16);
            System.arraycopy(bytes_loginWay, 0, bytes, bytes_41372b.length + 16, bytes_loginWay.length);

            LogUtil.e(TAG, "bingDevice:" + Arrays.toString(bytes));
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);

        }
        return false;
    }


    /**
     * 发送个人信息
     */
    public static boolean sendUserInfo(String address) {
        // Returns false when there is no configuration; otherwise the frame is header, sex, age,
        // height and weight in that order.
        BleConfiguration bleConfiguration = BleConstants.bleConfiguration;
        if (bleConfiguration != null) {
            byte[] bytes_43362b = DataUtil.hexToByteArray("43362B");
            String sex = "0";
            // Only sex == 2 encodes as "1"; every other value, including 0 for an unset field,
            // encodes as "0".
            if (bleConfiguration.sex == 2) {
                sex = "1";
            }

            byte[] bytes_sex = DataUtil.hexToByteArray(sex);
            byte[] bytes_age = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(bleConfiguration.userAge));
            // The int cast drops any fraction, so a height of 175.6 is sent as 175.
            byte[] bytes_height = DataUtil.hexToByteArray(BaseDataUtil.toHexInt((int) bleConfiguration.height));
            byte[] bytes_weight = DataUtil.hexToByteArray(BaseDataUtil.toHexInt((int) bleConfiguration.weight));

            byte[] bytes = byteMergerAll(bytes_43362b, bytes_sex, bytes_age, bytes_height, bytes_weight);

            LogUtil.d(TAG, "sednUserInfo111:sex=" + sex + "==age==" + bleConfiguration.userAge + "==height=="
                    + bleConfiguration.height + "==weight==" + bleConfiguration.weight);
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
        }
        return false;
    }

    /**
     * 获取个人信息
     */
    public static boolean sendGetUserInfo(String address) {
        // The configuration is only checked for null; none of its fields go into this header-only
        // command.
        if (BleConstants.bleConfiguration != null) {
            byte[] bytes_4337 = DataUtil.hexToByteArray("4337");
            byte[] bytes = byteMergerAll(bytes_4337);
            Log.d(TAG, "sendGetUserInfo:" + Arrays.toString(bytes));
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
        }
        return false;
    }

    /**
     * 获取心率区域指令
     */
    public static boolean sendGetHearDateZone(String address) {
        if (BleConstants.bleConfiguration != null) {
            byte[] bytes_4339 = DataUtil.hexToByteArray("4339");
            byte[] bytes = byteMergerAll(bytes_4339);
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
        }
        return false;
    }

    /**
     * 发送userid
     */
    public static boolean sendUserId(String address) {
        if (BleConstants.bleConfiguration != null) {
            byte[] bytes_43322b = DataUtil.hexToByteArray("43322B");
            // The userid must be decimal integer text; otherwise Integer.parseInt throws
            // NumberFormatException, which nothing here catches. Its int value is converted by
            // BaseDataUtil.intToBytesLittle.
            byte[] bytes = byteMergerAll(bytes_43322b, BaseDataUtil.intToBytesLittle(Integer.parseInt(BleConstants.bleConfiguration.userid)));
            Log.d(TAG, "sendUserId:" + Arrays.toString(bytes));
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
        }
        return false;
    }


    /**
     * 发送灯光指令
     */
    public static boolean sendLightModel(int lightModel, int lightFreq, int lightDir) {
        // Targets the globally stored current device MAC rather than an argument, and returns
        // false when that MAC is null or empty.
        if (TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) return false;

        byte[] bytes_433A2B = DataUtil.hexToByteArray("433A2B");
        byte[] bytes_lightModel = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(lightModel));
        byte[] bytes_lightFreq = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(lightFreq));
        byte[] bytes_lightDir = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(lightDir));
        // The payload order is mode, direction, frequency, which differs from the parameter order.
        byte[] bytes = byteMergerAll(bytes_433A2B, bytes_lightModel, bytes_lightDir, bytes_lightFreq);
        Log.d(TAG, "sendLightModel:" + Arrays.toString(bytes));

        return BleServiceProxy.getInstance().send(StatusConstants.CUR_DEVICE_MAC, BleConstants.DEVICE_CHAR_UUID_1,
                BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
    }

    /**
     * 获取灯光指令-返回 = 模式+频率+方向
     */
    public static boolean getLightModel(String address) {
        boolean ret = false;

        // Uses send's hex-string form with no configuration check; the result is logged and
        // returned.
        ret = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1,
                BleConstants.DEVICE_CHAR_UUID_2, "433B", false);
        Log.i(TAG, "指示灯设置-查询:" + ret);
        return ret;
    }

    /**
     * 发送心率区域指令
     */
    public static boolean sendHearDateZone(String address) {
        // 心率区边界
        if (BleConstants.bleConfiguration != null) {
            // Any exception while building or sending is printed, and control falls through to
            // return false.
            try {
                byte[] bytes_43382b = DataUtil.hexToByteArray("43382B");

                // Both zone bounds come from USER_BASE_HEART; for example, a base of 70 gives low
                // 60 and high 90.
                int low = BleConstants.USER_BASE_HEART - 10;
                int high = BleConstants.USER_BASE_HEART + 20;
                byte[] bytes_low = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(low));
                byte[] bytes_high = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(high));
                byte[] bytes = byteMergerAll(bytes_43382b, bytes_low, bytes_high);
                Log.d(TAG, "sendHearDateZone:" + Arrays.toString(bytes));

                return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 发送实时显示IP
     */
    public static boolean sendDeviceIP(String address) {
        // The four-byte header is the whole command, and it is sent without checking the
        // configuration.
        byte[] bytes_41402b00 = DataUtil.hexToByteArray("41402B00");
        byte[] bytes = byteMergerAll(bytes_41402b00);

        return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
    }


    /**
     * 发送时间
     */
    public static boolean sendTime(String address) {
        byte[] bytes_44362b = DataUtil.hexToByteArray("44362B");
        // The fields are read in the device's default time zone at the moment of the call.
        Calendar cal = Calendar.getInstance();//使用日历类
        Date date = new Date();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);//获取年份
        int month = cal.get(Calendar.MONTH) + 1;//获取月份,月份的描述是从0开始的，所以要加1
        int day = cal.get(Calendar.DAY_OF_MONTH);//获取日
        int hour = cal.get(Calendar.HOUR_OF_DAY);//小时
        int minute = cal.get(Calendar.MINUTE);//分
        int seconds = cal.get(Calendar.SECOND);//秒

        // The year uses intToBytesYear and the other five fields use intToBytesMonth. The frame is
        // header, year, month, day, hour, minute, second.
        byte[] year_bytes = BaseDataUtil.intToBytesYear(year);
        byte[] month_bytes = BaseDataUtil.intToBytesMonth(month);
        byte[] day_bytes = BaseDataUtil.intToBytesMonth(day);
        byte[] hour_bytes = BaseDataUtil.intToBytesMonth(hour);
        byte[] minute_bytes = BaseDataUtil.intToBytesMonth(minute);
        byte[] second_bytes = BaseDataUtil.intToBytesMonth(seconds);
        byte[] bytes = byteMergerAll(bytes_44362b, year_bytes, month_bytes, day_bytes, hour_bytes, minute_bytes, second_bytes);


        Log.d(TAG, "sendTime:" + DataUtil.byteArrayToHex(bytes));

        return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
    }


    public static void setWifiName(String wifiName, String mac) {
        // Two hex characters make one byte, so length is the name's byte count after conversion.
        String wifiName_hex = BaseDataUtil.convertStringToHex(wifiName);
        int length = wifiName_hex.length() / 2;
        String length_str = BaseDataUtil.lengthToInt(length);
        // Over 32 bytes the method returns without sending anything or telling the caller.
        if (length > 32) {// 蓝牙指令最多仅支持32位长度
            return;
        }

        boolean ret = false;
        // A name of 17–32 bytes goes in two packets. The first carries the header, the total
        // length and the first 16 bytes (32 hex chars); the second carries the header followed by
        // 00 and the remaining bytes. A 20-byte name is sent as 16 bytes, then 4.
        if (length > 16) {
            String name_header_str = "44322B" + length_str;
            String name1 = name_header_str + wifiName_hex.substring(0, 32);
            ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, name1, false);
            Log.i(TAG, "设置wifi名称2指令发送:" + ret);
            String name2 = "44322B00" + wifiName_hex.substring(32, length * 2);

            // These 200 ms sleeps block the calling thread between and after writes; send results
            // are only logged, so failures never reach the caller.
            SystemClock.sleep(200);
            ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, name2, false);
            Log.i(TAG, "设置wifi名称2指令发送:" + ret);
            SystemClock.sleep(200);
        } else {
            String name_str = "44322B" + length_str + wifiName_hex;


            ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, name_str, false);
            Log.i(TAG, "设置wifi名称指令发送:" + ret);
            SystemClock.sleep(200);

        }
    }

    public static void setWifiPassword(String mac, String password) {
        // Uses the same size limit and split scheme as setWifiName, with the password header. Note
        // the argument order here is (mac, password), the reverse of setWifiName.
        String wifiPassword_hex = BaseDataUtil.convertStringToHex(password);
        int length = wifiPassword_hex.length() / 2;
        String length_str = BaseDataUtil.lengthToInt(length);
        if (length > 32) {// 蓝牙指令最多仅支持32位长度
            return;
        }

        boolean ret = false;
        if (length > 16) {
            String pwd_header_str = "44342B" + length_str;
            String pwd1 = pwd_header_str + wifiPassword_hex.substring(0, 32);
            ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, pwd1, false);
            Log.i(TAG, "设置wifi密码1指令发送:" + ret);
            String pwd2 = "44342B00" + wifiPassword_hex.substring(32, length * 2);
            SystemClock.sleep(200);
            ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, pwd2, false);
            Log.i(TAG, "设置wifi密码2指令发送:" + ret);
            SystemClock.sleep(200);
        } else {
            String pwd_str = "44342B" + length_str + wifiPassword_hex;
            ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, pwd_str, false);
            Log.i(TAG, "设置wifi密码指令发送:" + ret);
            SystemClock.sleep(200);
        }
    }


    /**
     * 发送获取主机信息
     */
    public static boolean sendDeviceInfo(String mac) {
        // Sends the query as a hex string and returns the send result.
        boolean ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                BleConstants.DEVICE_CHAR_UUID_2, "4131", false);
        Log.i(TAG, "获取主机信息指令发送:" + ret);
        return ret;
    }

    public static void queryWifi(String mac) {
        // The send result is only logged; the method returns nothing.
        boolean ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                BleConstants.DEVICE_CHAR_UUID_2, "4433", false);
        Log.i(TAG, "查询wifi账号指令发送:" + ret);
    }

    public static void queryWifiPwd(String mac) {
        boolean ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                BleConstants.DEVICE_CHAR_UUID_2, "4435", false);
        Log.i(TAG, "查询wifi密码指令发送:" + ret);
    }

    public static void queryZone(String mac) {
        boolean ret = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                BleConstants.DEVICE_CHAR_UUID_2, "443B", false);
        Log.i(TAG, "查询wifi密码指令发送:" + ret);
    }

    /**
     * 释放设备
     */
    public static boolean sendReleaseBle(String address) {
        // This release command is the two-byte header alone, with no configuration check.
        byte[] bytes_413a = DataUtil.hexToByteArray("413A");
        byte[] bytes = byteMergerAll(bytes_413a);
        Log.d(TAG, "sendReleaseBle:" + Arrays.toString(bytes));
        return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
    }

    /**
     * 清空主机（包含重置，请注意慎重使用）
     */
    public static boolean sendClear(String address){
        byte[] bytes_443d = DataUtil.hexToByteArray("443D");
        byte[] bytes = byteMergerAll(bytes_443d);
        Log.d(TAG, "sendClear:" + Arrays.toString(bytes));
        return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, bytes, false);
    }


    /**
     * Works in two passes: it first sums the lengths, then copies each array in argument order at
     * a running offset. For example, a 3-byte header plus two 1-byte fields gives a 5-byte array;
     * a single argument yields a new copy of it.
     */
    private static byte[] byteMergerAll(byte[]... values) {
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }

}
