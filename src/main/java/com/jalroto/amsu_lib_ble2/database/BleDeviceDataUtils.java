package com.jalroto.amsu_lib_ble2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 已保存(绑定)的设备, kept in SQLite (one row per MAC) with a cache of the rows in memory.
 */
public class BleDeviceDataUtils {

    private static final String TAG = "BleDeviceDataUtils";
    private static final String DB_NAME = "ble_device.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "ble_device";

    private static BleDeviceDataUtils mInstance;

    private final Context appContext;
    private final DbHelper dbHelper;
    private Set<BleDevice> bleDevices;

    private BleDeviceDataUtils(Context context) {
        appContext = context.getApplicationContext();
        dbHelper = new DbHelper(appContext);
    }

    /** Null only when no instance exists and no context is given. */
    public static synchronized BleDeviceDataUtils getInstance(Context context) {
        if (context != null && (mInstance == null || mInstance.appContext != context.getApplicationContext())) {
            mInstance = new BleDeviceDataUtils(context);
        }
        return mInstance;
    }

    /** Reloads the cache from the database. */
    public synchronized void findAllBleDevice() {
        Set<BleDevice> devices = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                BleDevice device = new BleDevice(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        cursor.getString(cursor.getColumnIndexOrThrow("mac")),
                        cursor.getString(cursor.getColumnIndexOrThrow("le_name")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("device_type")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("rssi")));
                device.setBindType(cursor.getInt(cursor.getColumnIndexOrThrow("bind_type")));
                device.setClothDeviceType(cursor.getInt(cursor.getColumnIndexOrThrow("cloth_device_type")));
                device.setHardWareVersion(cursor.getString(cursor.getColumnIndexOrThrow("hardware_version")));
                device.setSoftWareVersion(cursor.getString(cursor.getColumnIndexOrThrow("software_version")));
                device.setModelNumber(cursor.getString(cursor.getColumnIndexOrThrow("model_number")));
                devices.add(device);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "findAllBleDevice:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        bleDevices = devices;
    }

    /** The saved devices (loaded on first use). */
    public synchronized Set<BleDevice> getBleDeviceList() {
        if (bleDevices == null) {
            findAllBleDevice();
        }
        return bleDevices;
    }

    /** Inserts the device, or replaces the row with the same MAC. */
    public synchronized void saveBleDevice(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getMac() == null) {
            return;
        }
        upsert(bleDevice, true);
    }

    public synchronized void deleteBleDevice(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getMac() == null) {
            return;
        }
        dbHelper.getWritableDatabase().delete(TABLE, "mac=?", new String[]{bleDevice.getMac()});
        findAllBleDevice();
    }

    /**
     * After the versions and model are read: updates the saved row of the device, or saves it when
     * it is bound to this user but not saved yet.
     */
    public synchronized void checkBleInDB(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getMac() == null) {
            return;
        }
        upsert(bleDevice, BleUtil.deviceSupport(BleUtil.getBindByType(bleDevice.getBindType())));
    }

    /** Updates the row with the device's MAC; inserts one when there is none and insertIfMissing. */
    private void upsert(BleDevice bleDevice, boolean insertIfMissing) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = toValues(bleDevice);
        if (db.update(TABLE, values, "mac=?", new String[]{bleDevice.getMac()}) == 0 && insertIfMissing) {
            db.insert(TABLE, null, values);
        }
        findAllBleDevice();
    }

    /** The device was seen under a new MAC: its row is found by its advertised name. */
    public synchronized void updateBleDevice(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getLEName() == null) {
            return;
        }
        dbHelper.getWritableDatabase().update(TABLE, toValues(bleDevice), "le_name=?",
                new String[]{bleDevice.getLEName()});
        findAllBleDevice();
    }

    private static ContentValues toValues(BleDevice device) {
        ContentValues values = new ContentValues();
        values.put("mac", device.getMac());
        values.put("name", device.getName());
        values.put("description", device.getDescription());
        values.put("le_name", device.getLEName());
        values.put("device_type", device.getDeviceType());
        values.put("rssi", device.getRssi());
        values.put("bind_type", device.getBindType());
        values.put("cloth_device_type", device.getClothDeviceType());
        values.put("hardware_version", device.getHardWareVersion());
        values.put("software_version", device.getSoftWareVersion());
        values.put("model_number", device.getModelNumber());
        return values;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT UNIQUE, "
                    + "name TEXT, description TEXT, le_name TEXT, device_type INTEGER, rssi INTEGER, "
                    + "bind_type INTEGER, cloth_device_type INTEGER, hardware_version TEXT, "
                    + "software_version TEXT, model_number TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
