/*
 * Holds the settings for one monitoring session: the user's age, sex, height, weight, id, name and
 * login way, which device and cloth type to connect to, and flags for writing a file head, going
 * offline after monitoring and a receive-data test. Three constructors fill overlapping subsets of
 * the public fields. Any field a constructor skips keeps its Java default, except
 * isNeedWriteFileHead, which starts true. getUserStr is a separate static helper that turns
 * strings into a JSON array.
 */
package com.jalroto.amsu_lib_ble2.entity;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class BleConfiguration {

    //年龄
    public int userAge;

    //是否需要写文件头
    public boolean isNeedWriteFileHead = true;

    //是否需要在监测结束后断开蓝牙连接
    public boolean isAutoOffline;

    //要连接的蓝牙类型
    public int deviceType;

    //要连接的服装类型
    public int clothDeviceType;

    public String userid, userName;
    public StatusConstants.LoginWay userLoginWay;
    public boolean isOpenReceiveDataTest;

    /**
     * 性别
     */
    public int sex;
    /**
     * 身高
     */
    public double height;
    /**
     * 体重
     */
    public double weight;


    /**
     * Leaves isAutoOffline false, userName null, and sex, height and weight at zero; no
     * constructor sets clothDeviceType, so it stays 0 until assigned directly.
     */
    public BleConfiguration(int age, boolean isNeedWriteFileHead, int deviceType, String userid,
                            StatusConstants.LoginWay userLoginWay) {
        this.userAge = age;
        this.isNeedWriteFileHead = isNeedWriteFileHead;
        this.deviceType = deviceType;
        this.userid = userid;
        this.userLoginWay = userLoginWay;
    }



    public BleConfiguration(int age, boolean isAutoOffline, int deviceType,
                            boolean isNeedWriteFileHead, String userid,
                            StatusConstants.LoginWay userLoginWay) {
        this.userAge = age;
        this.isAutoOffline = isAutoOffline;
        this.deviceType = deviceType;
        this.isNeedWriteFileHead = isNeedWriteFileHead;
        this.userid = userid;
        this.userLoginWay = userLoginWay;
    }



    /**
     * height and weight arrive as int and are widened into the double fields, so fractional values
     * cannot be passed through this constructor.
     */
    public BleConfiguration(int age, boolean isAutoOffline, int deviceType,
                            boolean isNeedWriteFileHead, String userid,
                            String userName,StatusConstants.LoginWay userLoginWay,boolean isOpenReceiveDataTest,int sex,int height,int weight) {
        this.userAge = age;
        this.isAutoOffline = isAutoOffline;
        this.deviceType = deviceType;
        this.isNeedWriteFileHead = isNeedWriteFileHead;
        this.userid = userid;
        this.userName = userName;
        this.userLoginWay = userLoginWay;
        this.isOpenReceiveDataTest = isOpenReceiveDataTest;
        this.sex = sex;
        this.height = height;
        this.weight = weight;
    }


    /**
     * 获取userStr
     */
    public static String getUserStr(String... strings) {
        // Arrays.asList wraps the varargs array, and a null array throws NullPointerException
        // here. Calling with no arguments gives an empty list and a null result, while
        // getUserStr("a", "b") returns the JSON text ["a","b"].
        List<String> ss = Arrays.asList(strings);
        if (!ss.isEmpty()) {
            return new Gson().toJson(ss);
        }
        return null;
    }

}
