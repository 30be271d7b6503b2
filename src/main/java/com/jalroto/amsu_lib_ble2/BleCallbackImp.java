package com.jalroto.amsu_lib_ble2;

import com.jalroto.amsu_lib_ble2.entity.BleDevice;

/**
 * 连接状态回调: BleServiceProxy reports the link state and a successful bind through it;
 * BleMainProxy implements it.
 */
public interface BleCallbackImp {

    void connectSuccess(String mac);

    void disconnect(String mac);

    void connectError(String mac);

    void connectTimeout(String mac);

    /** 绑定成功后保存设备 */
    void saveBleDevice(BleDevice bleDevice);
}
