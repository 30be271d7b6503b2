/*
 * Hosts a device list fragment, asks for location permission on API 23 and up, and opens
 * DeviceInfoActivity when the list reports a device click. When that screen returns an "address"
 * extra, the address is passed to the list's releaseDevice. The fragment field links these steps:
 * onCreate sets it and onActivityResult uses it.
 */
package com.jalroto.hx.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.ui.DeviceListFrag;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;

/**
 * 扫描并连接蓝牙设备
 */
public class BleDeviceActivity extends BaseAct {
    private final String TAG = BleDeviceActivity.class.getSimpleName();
    private DeviceListFrag fragment;
    /**
     * Request code for the location permission request, matched again in
     * onRequestPermissionsResult.
     */
    private final int ACCESS_LOCATION = 1001;


    public static Intent createIntent(Context context) {
        return new Intent(context, BleDeviceActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_ble);
        getPermission();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A list restored with a recreated activity is taken back, so no second one is stacked on it.
        fragment = (DeviceListFrag) fragmentManager.findFragmentById(R.id.contentFl);
        if (fragment == null) {
            fragment = new DeviceListFrag();
            transaction.add(R.id.contentFl, fragment);
        }
        // The listener is set on a new or a found fragment alike, so clicks always reach this
        // activity whichever path ran.
        fragment.setOnDeviceDetailClickListener(new DeviceListFrag.OnDeviceDetailClickListener() {
            @Override
            public void onDeviceClick() {
                Intent intent = new Intent(BleDeviceActivity.this, DeviceInfoActivity.class);
                // Request code 1009 is the one onActivityResult checks before reading the returned
                // address.
                startActivityForResult(intent, 1009);
            }
        });
        // Committed on both paths; when the fragment was found, the transaction is empty and
        // changes nothing.
        transaction.commit();
    }

    /**
     * 请求蓝牙扫描所需要的定位权限
     */
    @SuppressLint("WrongConstant")
    private void getPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            int locationCoarsePermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. For example, fine granted (0) plus coarse denied (-1) gives -1, and
            // both permissions are requested again.
            if (locationPermission + locationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_LOCATION:
                // The outcome is only logged; nothing here stops the list from being shown or used
                // when the answer is no.
                if (hasAllPermissionGranted(grantResults)) {
                    Log.d(TAG, "onRequestPermissionsResult: OK");
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: NOT OK");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否已经获取了蓝牙所需要的权限
     *
     * @return 是否全部授权
     */
    private boolean hasAllPermissionGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            // An empty array has no denial in it, so it counts as all granted.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data there is no address to release, as when the info screen is left with
        // back and no result is set.
        if (data != null) {
            switch (requestCode) {
                case 1009:
                    // DeviceInfoActivity puts the connected device's MAC under this key when its
                    // release succeeds.
                    String address = data.getStringExtra("address");
                    if (fragment != null)
                        fragment.releaseDevice(address);
                    break;
                default:
                    break;
            }
        }
    }
}
