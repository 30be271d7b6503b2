package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Stand-in for the vendor BLE SDK's com.ble.ble.BleCallBack: the events BleService reports to
 * its client. Every method does nothing unless overridden.
 */
public abstract class BleCallBack {

    public void onConnected(String address) {
    }

    public void onConnectTimeout(String address) {
    }

    public void onConnectionError(String address, int errorCode, int newState) {
    }

    public void onDisconnected(String address) {
    }

    public void onServicesDiscovered(String address) {
    }

    public void onServicesUndiscovered(String address, int status) {
    }

    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onReadRemoteRssi(String address, int rssi, int status) {
    }

    public void onRegRead(String address, String name, int status, int value) {
    }
}
