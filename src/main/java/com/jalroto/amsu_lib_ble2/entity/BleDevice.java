package com.jalroto.amsu_lib_ble2.entity;

/**
 * 蓝牙设备: a scanned or saved device. Two devices are equal when their MAC is equal.
 */
public class BleDevice {

    private String name;          // 显示名称
    private String description;
    private String mac;
    private String LEName;        // 广播名称
    private int deviceType;       // 1 运动衣, 2 鞋垫
    private int rssi;
    private int bindType;         // see BleUtil.getTypeByBind
    private int clothDeviceType;
    private boolean isDB;         // 只来自数据库, 还没有被扫描到
    private String hardWareVersion;
    private String softWareVersion;
    private String modelNumber;

    public BleDevice() {
    }

    public BleDevice(String name, String description, String mac, String LEName, int deviceType, int rssi) {
        this.name = name;
        this.description = description;
        this.mac = mac;
        this.LEName = LEName;
        this.deviceType = deviceType;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLEName() {
        return LEName;
    }

    public void setLEName(String LEName) {
        this.LEName = LEName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getBindType() {
        return bindType;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public int getClothDeviceType() {
        return clothDeviceType;
    }

    public void setClothDeviceType(int clothDeviceType) {
        this.clothDeviceType = clothDeviceType;
    }

    public boolean getIsDB() {
        return isDB;
    }

    public void setIsDB(boolean isDB) {
        this.isDB = isDB;
    }

    public String getHardWareVersion() {
        return hardWareVersion;
    }

    public void setHardWareVersion(String hardWareVersion) {
        this.hardWareVersion = hardWareVersion;
    }

    public String getSoftWareVersion() {
        return softWareVersion;
    }

    public void setSoftWareVersion(String softWareVersion) {
        this.softWareVersion = softWareVersion;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDevice)) return false;
        String other = ((BleDevice) o).mac;
        return mac == null ? other == null : mac.equals(other);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.hashCode();
    }

    @Override
    public String toString() {
        return "BleDevice{" + LEName + "," + mac + ",bindType=" + bindType + "}";
    }
}
