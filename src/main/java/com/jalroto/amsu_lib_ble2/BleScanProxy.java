/*
 * Runs a Nordic compat BLE scan that reports in batches, turns each named result that BleUtil
 * accepts into a BleDevice posted on the bus, and hands it to BleMainProxy to pick or confirm the
 * target. It also starts connections on the UI thread through BleServiceProxy, guarded by the
 * shared connecting flag. Both connectDevice overloads loop back through BleMainProxy's static
 * state.
 */
package com.jalroto.amsu_lib_ble2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alberia.amsubaselib.utils.IStringUtils;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;


@SuppressLint("NewApi")
public class BleScanProxy {

	public final String TAG = BleScanProxy.class.getSimpleName();

	private Activity context;
	private BluetoothAdapter mBluetoothAdapter;
	private Set<BleDevice> bleDevices;
	private BleDeviceDataUtils bleDeviceDataUtils;

	/**
	 * A null BluetoothManager leaves the adapter null, which makes startScanBle a no-op.
	 */
	public BleScanProxy(Activity context,BleDeviceDataUtils bleDeviceDataUtils){
		this.context = context;
		this.bleDeviceDataUtils = bleDeviceDataUtils;

		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();

		if(this.bleDeviceDataUtils != null) {
			bleDevices = this.bleDeviceDataUtils.getBleDeviceList();
		}
	}

	public void startScanBle() {
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
			return;
		}
		BluetoothLeScannerCompat scanner;
			try{
				scanner = BluetoothLeScannerCompat.getScanner();
				// A report delay of 1000 ms delivers results to onBatchScanResults roughly once a
				// second rather than one by one; the single empty filter matches every device.
				ScanSettings settings = new ScanSettings.Builder()
						.setLegacy(false)
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.setReportDelay(1000)
						.setUseHardwareBatchingIfSupported(false).build();
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				filters.add(new ScanFilter.Builder().build());
				scanner.startScan(filters, settings, scanCallback);

			}catch (Exception e){
				e.printStackTrace();
				LogUtil.e(TAG,e.toString());
			}
	}

	public void stopScanBle(){
		final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
		scanner.stopScan(scanCallback);
	}


	/**
	 * When the scanned MAC matches the target, the target's bind type is refreshed from the
	 * advertisement. If that type is supported, BleMainProxy.connectDevice re-runs its bind
	 * checks.
	 */
	private void connectDevice(String address,StatusConstants.DeviceBindType bindType){
		if(StatusConstants.BLE_CONNECT){
			return;
		}
		if(BleMainProxy.BLE_CUR_CONNECT == null){
			return;
		}
		bleDevices = bleDeviceDataUtils.getBleDeviceList();
		if(TextUtils.equals(address,BleMainProxy.BLE_CUR_CONNECT.getMac())){
			BleMainProxy.BLE_CUR_CONNECT.setBindType(BleUtil.getTypeByBind(bindType));
			if(BleUtil.deviceSupport(bindType)){
				BleMainProxy.getInstance().connectDevice(BleMainProxy.BLE_CUR_CONNECT);
			}
		}
	}


	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			Log.e(TAG, "scan ble count=" + results.size());
			for (ScanResult result : results) {
				disposeScanReceive(result);
			}
		}

	};


	private void disposeScanReceive(ScanResult result){
		try{
			// Results without a scan record are skipped because the bind type is read from its raw
			// bytes.
			ScanRecord scanRecord = result.getScanRecord();
			if(scanRecord == null){
				return;
			}
			BluetoothDevice device = result.getDevice();
			byte[] scanRecordBytes = scanRecord.getBytes();
			int rssi = result.getRssi();

			String deviceName = device.getName();
			if(!TextUtils.isEmpty(deviceName) && BleUtil.isSupportBindByHardware(deviceName)){
				String address = device.getAddress();
				BleDevice bleDevice;
				StatusConstants.DeviceBindType bindType = BleUtil.getBindType(scanRecordBytes);

				bleDevice = createCurConnectDevice(device,rssi,bindType);
				BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Device,bleDevice);

				// With no target, the stored-device list decides; otherwise only a result matching
				// the target can start a connect.
				if(BleMainProxy.BLE_CUR_CONNECT == null){
					BleMainProxy.getInstance().connectDBDevice(bleDevice);
				}else{
					connectDevice(address,bindType);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			Log.e(TAG,"disposeScanReceive error:"+e.toString());
		}

	}

	private BleDevice createCurConnectDevice(BluetoothDevice device,int rssi,StatusConstants.DeviceBindType bindType){
		String bleName = device.getName();
		BleDevice bleDevice;
		// Names that are missing or do not start with "AMSU_P" get type 1 and a prefixed label;
		// names starting with "AMSU_P" get type 2.
		if(IStringUtils.INSTANCE.isNullOrEmpty(bleName) || !bleName.startsWith("AMSU_P")){
			bleDevice = new BleDevice("运动衣:" + bleName,"",device.getAddress(),bleName,1,rssi);
		}else{
			bleDevice = new BleDevice("鞋垫","",device.getAddress(),bleName,2,rssi);
		}
		if(BleUtil.isSupportBindByHardware(bleName)){
			bleDevice.setClothDeviceType(5);
		}
		bleDevice.setBindType(BleUtil.getTypeByBind(bindType));

		return bleDevice;
	}

	public void connectDevice(final String macAddress) {

		// Skips while an attempt is running or the activity is finishing. The flag is reset here
		// only when the start fails; otherwise BleMainProxy's connect callbacks clear it.
		if (StatusConstants.BLE_CONNECT_ING || context == null
				|| context.isFinishing())
			return;

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				StatusConstants.BLE_CONNECT_ING = true;
				boolean connect = BleServiceProxy.getInstance().connect(macAddress, false);
				LogUtil.i(TAG,"开始连接 connect:" + connect);
				if(!connect){
					StatusConstants.BLE_CONNECT_ING = false;
				}
			}
		});

	}
}
