package com.jalroto.amsu_lib_ble2.util.deviceUpdate;

/**
 * 固件版本查询的结果
 */
public interface DeviceDetailMvpView {

    /** The server's reply body. */
    void loadDeviceSuccess(String json);

    /** code: HTTP status, or -1 when the request failed. */
    void handleError(int code, Object msg);
}
