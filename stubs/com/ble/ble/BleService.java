/*
 * The static DEVICES map, keyed by MAC, is shared by every instance; the gatts, connected and
 * streams maps belong to each instance. Send, read and notification calls fail until connect's
 * delayed task puts the address in connected. Disconnect removes the address and clears the
 * device's notifying set.
 */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the vendor BLE SDK's com.ble.ble.BleService (not served by any registry), which
 * also stands for the device: the devices it can reach are {@link StandInDevice}s made visible
 * with {@link #addDevice}. It connects through the platform's GATT client
 * (BluetoothDevice.connectGatt), reports the connection and the discovered services to its
 * {@link BleCallBack}, hands each write to the device and notifies the device's replies, and
 * streams the device's data while its notifications are on. All callbacks come from one
 * background thread, as the SDK's come from Binder threads.
 * <p>
 * A start or a test makes a device reachable with {@link #addDevice}, and with
 * {@link #setGattHook} gets each new BluetoothGatt to let the platform layer discover the
 * device's services, and each advertisement of a device back from a restart.
 */
public final class BleService extends Service {

    private static final String TAG = "BleService";

    /**
     * Lets a start or a test expose a device's services on the GATT client the stand-in opens, and
     * publish its advertisement again when it comes back from a restart.
     */
    public interface GattHook {
        void onGattCreated(BluetoothGatt gatt, StandInDevice device);

        void onAdvertising(StandInDevice device);
    }

    private static final Map<String, StandInDevice> DEVICES = new ConcurrentHashMap<>();
    private static volatile GattHook gattHook;

    public static void addDevice(StandInDevice device) {
        DEVICES.put(device.mac, device);
    }

    public static StandInDevice getDevice(String mac) {
        return mac == null ? null : DEVICES.get(mac);
    }

    public static void removeAllDevices() {
        DEVICES.clear();
    }

    public static void setGattHook(GattHook hook) {
        gattHook = hook;
    }

    public class LocalBinder extends Binder {
        public BleService getService(BleCallBack callBack) {
            mCallBack = callBack;
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BleService-device");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> streams = new ConcurrentHashMap<>();
    private final Map<String, Boolean> connected = new ConcurrentHashMap<>();
    private volatile BleCallBack mCallBack;
    private BluetoothAdapter mAdapter;
    private boolean mDecode;
    private int mConnectTimeout = 10000;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Transport decoding of the vendor's encrypted devices; the stand-in devices send plain data. */
    public void setDecode(boolean decode) {
        mDecode = decode;
    }

    /** Values under 2500 ms are ignored. */
    public void setConnectTimeout(int timeout) {
        if (timeout >= 2500) {
            mConnectTimeout = timeout;
        }
    }

    /** 0 when Bluetooth is available, otherwise a non-zero error. */
    public int initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter == null ? 1 : 0;
    }

    public boolean connect(final String address, boolean autoConnect) {
        if (mAdapter == null || !mAdapter.isEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        final StandInDevice device = DEVICES.get(address);
        // An unknown device, or one in DFU mode, gets no connection attempt at all. The client
        // only hears onConnectTimeout after mConnectTimeout, and connect still returns true.
        if (device == null || device.inDfuMode) {
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack != null) mCallBack.onConnectTimeout(address);
                }
            }, mConnectTimeout, TimeUnit.MILLISECONDS);
            return true;
        }
        BluetoothDevice remote = mAdapter.getRemoteDevice(address);
        BluetoothGatt gatt = remote.connectGatt(this, autoConnect, new GattCallback(device));
        if (gatt == null) {
            return false;
        }
        gatts.put(address, gatt);
        if (gattHook != null) {
            gattHook.onGattCreated(gatt, device);
        }
        final BluetoothGatt g = gatt;
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                connected.put(address, true);
                if (mCallBack != null) mCallBack.onConnected(address);
                if (!g.discoverServices() && mCallBack != null) {
                    mCallBack.onServicesUndiscovered(address, BluetoothGatt.GATT_FAILURE);
                }
            }
        }, 50, TimeUnit.MILLISECONDS);
        return true;
    }

    public void disconnect(final String address) {
        if (address == null) return;
        stopStream(address);
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connected.remove(address) != null) {
                    StandInDevice device = DEVICES.get(address);
                    if (device != null) device.notifying.clear();
                    if (mCallBack != null) mCallBack.onDisconnected(address);
                }
            }
        });
    }

    public void closeBluetoothGatt(String address) {
        BluetoothGatt gatt = address == null ? null : gatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return address == null ? null : gatts.get(address);
    }

    /** Writes to the device's command characteristic. */
    public boolean send(String address, byte[] data, boolean encrypt) {
        StandInDevice device = address == null ? null : DEVICES.get(address);
        if (device == null) return false;
        return send(getBluetoothGatt(address), device.getCharacteristic(com.jalroto.amsu_lib_ble2.constants.BleConstants.DEVICE_CHAR_UUID_2), data, encrypt);
    }

    public boolean send(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] data, boolean encrypt) {
        final String address = addressOf(gatt);
        final StandInDevice device = DEVICES.get(address);
        if (device == null || characteristic == null || data == null || !connected.containsKey(address)
                || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        characteristic.setValue(data);
        final byte[] copy = Arrays.copyOf(data, data.length);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing goes over the air here: write success is reported at once, and the
                // replies come from the StandInDevice's onCommand.
                if (mCallBack != null) mCallBack.onCharacteristicWrite(address, characteristic, BluetoothGatt.GATT_SUCCESS);
                List<byte[]> replies = device.onCommand(copy);
                BluetoothGattCharacteristic reply = device.getCharacteristic(com.jalroto.amsu_lib_ble2.constants.BleConstants.DEVICE_CHAR_UUID_3);
                for (byte[] r : replies) {
                    notifyValue(address, device, reply, r);
                }
                if (device.inDfuMode) {
                    disconnect(address);
                } else if (device.restarting) {
                    // The device restarts: the link drops and it advertises its new state.
                    device.restarting = false;
                    disconnect(address);
                    if (gattHook != null) gattHook.onAdvertising(device);
                }
            }
        });
        return true;
    }

    public boolean read(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final String address = addressOf(gatt);
        final StandInDevice device = DEVICES.get(address);
        if (device == null || characteristic == null || !connected.containsKey(address)) {
            return false;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The value comes from the StandInDevice rather than the remote. A null value is
                // reported as GATT_READ_NOT_PERMITTED and leaves the characteristic unchanged.
                byte[] value = device.read(characteristic.getUuid());
                if (value != null) characteristic.setValue(value);
                if (mCallBack != null) mCallBack.onCharacteristicRead(address, characteristic,
                        value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
            }
        });
        return true;
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        String address = addressOf(gatt);
        StandInDevice device = DEVICES.get(address);
        if (device == null || characteristic == null || !connected.containsKey(address)
                || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return false;
        }
        setNotify(address, device, characteristic.getUuid(), enable);
        return true;
    }

    private void setNotify(String address, StandInDevice device, UUID uuid, boolean enable) {
        if (enable) device.notifying.add(uuid); else device.notifying.remove(uuid);
        if (enable && (uuid.equals(com.jalroto.amsu_lib_ble2.constants.BleConstants.DEVICE_CHAR_UUID_4)
                || uuid.equals(com.jalroto.amsu_lib_ble2.constants.BleConstants.DEVICE_CHAR_UUID_6))) {
            startStream(address, device);
        }
    }

    private synchronized void startStream(final String address, final StandInDevice device) {
        if (streams.containsKey(address)) return;
        long period = StandInDevice.periodMs();
        // At most one stream runs per address, until stopStream cancels it. Every period ms it
        // notifies each packet that device.nextSecond returns, but only while connected.
        streams.put(address, worker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!connected.containsKey(address)) return;
                for (Object[] packet : device.nextSecond()) {
                    notifyValue(address, device, device.getCharacteristic((UUID) packet[0]), (byte[]) packet[1]);
                }
            }
        }, period, period, TimeUnit.MILLISECONDS));
    }

    private synchronized void stopStream(String address) {
        ScheduledFuture<?> f = streams.remove(address);
        if (f != null) f.cancel(false);
    }

    /** On the worker thread: the device notifies a value if the phone enabled it. */
    private void notifyValue(String address, StandInDevice device, BluetoothGattCharacteristic c, byte[] value) {
        if (c == null || !device.notifying.contains(c.getUuid()) || mCallBack == null) {
            return;
        }
        c.setValue(value);
        try {
            mCallBack.onCharacteristicChanged(address, c);
        } catch (RuntimeException e) {
            Log.e(TAG, "onCharacteristicChanged: " + e);
        }
    }

    /** The address of a GATT client, "" when there is none. */
    private static String addressOf(BluetoothGatt gatt) {
        return gatt == null || gatt.getDevice() == null ? "" : gatt.getDevice().getAddress();
    }

    /** The platform GATT layer's events: raw reads and descriptor writes made outside the SDK. */
    private class GattCallback extends BluetoothGattCallback {
        private final StandInDevice device;

        GattCallback(StandInDevice device) {
            this.device = device;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            final String address = addressOf(gatt);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack == null) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) mCallBack.onServicesDiscovered(address);
                    else mCallBack.onServicesUndiscovered(address, status);
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "gatt disconnected " + addressOf(gatt));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final String address = addressOf(gatt);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack != null) mCallBack.onCharacteristicRead(address, characteristic, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor.getCharacteristic() == null) return;
            final String address = addressOf(gatt);
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (connected.containsKey(address)) setNotify(address, device, uuid, enable);
                }
            });
        }
    }
}
