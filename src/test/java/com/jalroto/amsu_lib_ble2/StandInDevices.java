/*
 * Test helper that makes simulated BLE devices reachable for the library under Robolectric. setUp
 * resets the library's static state, enables the shadow adapter, binds BleService and installs a
 * hook. The hook registers each new GATT's services and re-advertises devices on request. add
 * registers a device with BleService and publishes its scan result, which advertise replaces per
 * MAC. await drives the main looper until a condition holds, and Events records every MessageEvent
 * posted to the default EventBus. Call setUp before add, because the reset removes all devices and
 * clears the hook.
 */
package com.jalroto.amsu_lib_ble2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.ble.ble.BleService;
import com.ble.ble.StandInDevice;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AesEncodeUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Makes stand-in devices (stubs/com/ble/ble) reachable under Robolectric: Bluetooth on, the vendor
 * BleService bindable, the device advertising to the LE scanner and its GATT services discoverable.
 * Also resets the library's process-wide state between tests and waits for asynchronous results.
 */
public final class StandInDevices {

    private StandInDevices() {
    }

    /** Bluetooth on and the stand-in BleService bound by bindService; call once per test. */
    public static void setUp(Application app) {
        // Runs first, so singletons, devices and the hook left by an earlier test are gone before
        // new ones are installed.
        resetLibraryState();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Enables the shadow adapter, so code that checks the adapter sees Bluetooth on.
        shadowOf(adapter(app)).setEnabled(true);
        // setupService creates the service and runs onCreate. Its binder is then registered for
        // the component, so a bindService call for BleService receives it.
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(null));
        BleService.setGattHook(new BleService.GattHook() {
            @Override
            public void onGattCreated(android.bluetooth.BluetoothGatt gatt, StandInDevice device) {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                // Every service of the device becomes discoverable on this GATT.
                for (BluetoothGattService s : device.getServices()) {
                    shadow.addDiscoverableService(s);
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        // Only notify-capable characteristics are allowed notification. Example:
                        // properties 0x12 (READ 0x02 | NOTIFY 0x10) & 0x10 is nonzero, so it is
                        // allowed; 0x02 alone is not.
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            shadow.allowCharacteristicNotification(c);
                        }
                    }
                }
            }

            @Override
            public void onAdvertising(StandInDevice device) {
                // Re-advertises so the scanner shows the device's current advertisement.
                advertise(app, device);
            }
        });
    }

    /** A device that the scanner sees and the stand-in can connect to. */
    public static StandInDevice add(Application app, String mac, String name, boolean boundToUser) {
        StandInDevice device = new StandInDevice(mac, name);
        if (boundToUser) {
            // Reads bleConfiguration.userid, which resetLibraryState sets to null. Set the
            // configuration after setUp and before calling add with boundToUser true.
            device.setBoundToken(AesEncodeUtil.encryptReturnBytes(BleConstants.bleConfiguration.userid));
        }
        // Registered with the service so a connect can reach it, then advertised so a scan finds
        // it.
        BleService.addDevice(device);
        advertise(app, device);
        return device;
    }

    /** A device as the library lists one bound to this user by phone. */
    public static BleDevice boundDevice(String mac, String name, int rssi) {
        BleDevice device = new BleDevice("运动衣:" + name, "", mac, name, 1, rssi);
        // The bind type comes from BleUtil's mapping of bind-by-phone.
        device.setBindType(BleUtil.getTypeByBind(StatusConstants.DeviceBindType.bindByPhone));
        return device;
    }

    /** (Re)publishes the device's advertisement to the LE scanner, in place of its earlier one. */
    public static void advertise(Application app, StandInDevice device) {
        BluetoothAdapter adapter = adapter(app);
        BluetoothDevice remote = adapter.getRemoteDevice(device.mac);
        // Naming the shadow remote device makes the scan result report the device's name.
        shadowOf(remote).setName(device.name);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The shadow scanner only offers addScanResult, so its private result set is read
        // reflectively to allow removal.
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        // Drops any earlier result for this MAC. Without this, repeated advertising would leave
        // several results for one device.
        results.removeIf(r -> r.getDevice().getAddress().equals(device.mac));
        // The advertisement bytes are parsed into a ScanRecord. The result carries RSSI -45 and
        // the current elapsed-realtime timestamp.
        scanner.addScanResult(new ScanResult(remote,
                ScanRecord.parseFromBytes(device.advertisement()), -45, SystemClock.elapsedRealtimeNanos()));
    }

    public static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 30 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Deadline is 30000 ms of real wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before each step, so an already-true condition skips straight
        // to the final idle.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round moves the looper clock 100 ms, running delayed tasks that fall due. It
            // also sleeps 10 ms so other threads can progress. About 3000 rounds fit in the
            // deadline, so looper time can advance roughly 300 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Runs tasks already due, so work posted by the step that satisfied the condition is
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects every bus event, on the posting thread. */
    public static class Events {
        public final List<MessageEvent> list = new ArrayList<>();

        public Events() {
            // Subscribes at construction. Call close, or this instance keeps receiving events in
            // later tests.
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public synchronized void onEvent(MessageEvent event) {
            list.add(event);
        }

        public synchronized MessageEvent last(StatusConstants.MsgEventType type) {
            // Searches newest first and returns null when no event has the type.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).messageType == type) return list.get(i);
            }
            return null;
        }

        /** The first event of a type after the last event of another type. */
        public synchronized MessageEvent after(StatusConstants.MsgEventType first, StatusConstants.MsgEventType then) {
            MessageEvent found = null;
            // Walks back from the newest event and stops at the most recent `first`. Each `then`
            // seen overwrites found, so the earliest one wins. Example: [A, B1, C, B2] with
            // first=A, then=B gives B1.
            for (int i = list.size() - 1; i >= 0 && list.get(i).messageType != first; i--) {
                if (list.get(i).messageType == then) found = list.get(i);
            }
            // With no `first` in the list the loop scans everything, so last(first) rejects that
            // case.
            return found != null && last(first) != null ? found : null;
        }

        public synchronized int count(StatusConstants.MsgEventType type) {
            int n = 0;
            for (MessageEvent e : list) {
                if (e.messageType == type) n++;
            }
            return n;
        }

        public synchronized boolean has(StatusConstants.MsgEventType type, int value) {
            for (MessageEvent e : list) {
                // Matches both the type and singleValue.
                if (e.messageType == type && e.singleValue == value) return true;
            }
            return false;
        }

        public void close() {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Clears the singletons and the static state that the library keeps for the process. */
    public static void resetLibraryState() {
        try {
            // Disconnects through the still-live proxy before its instance is cleared, closing a
            // connection left by the previous test.
            if (BleMainProxy.BLE_CUR_CONNECT != null || StatusConstants.BLE_CONNECT) {
                BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
            }
            for (Class<?> c : new Class<?>[]{BleMainProxy.class, BleServiceProxy.class,
                    com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils.class,
                    com.jalroto.amsu_lib_ble2.util.LiveEcgFilterUtil.class,
                    com.jalroto.amsu_lib_ble2.util.FileWriteHelper.class}) {
                // Each listed class must declare a static mInstance field; a missing field
                // surfaces as IllegalStateException.
                Field f = c.getDeclaredField("mInstance");
                f.setAccessible(true);
                // Setting the static field to null drops the previous test's instance.
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BleMainProxy.BLE_CUR_CONNECT = null;
        BleConstants.bleConfiguration = null;
        BleConstants.TEMP_WIFI_PWD = "";
        // Restored to 150, the value tests start from.
        BleConstants.oneSecondFrame = 150;
        StatusConstants.BLE_CONNECT = false;
        StatusConstants.BLE_CONNECT_ING = false;
        StatusConstants.CUR_DEVICE_MAC = "";
        StatusConstants.CUR_BATTERY_VALUE = 0;
        StatusConstants.IN_BIND = false;
        StatusConstants.BIND_START_TIME = 0;
        StatusConstants.IS_START_ECG = false;
        StatusConstants.IS_START_WARM = false;
        StatusConstants.WARM_FAST_HEART = 0;
        StatusConstants.WARM_SLOW_HEART = 0;
        StatusConstants.isChangerDevice = false;
        // Removes all devices and the hook from BleService, so setUp has to install the hook
        // again.
        BleService.removeAllDevices();
        BleService.setGattHook(null);
        // Clears EventBus's cached subscriber lookups; registered subscribers stay registered.
        EventBus.clearCaches();
    }
}
