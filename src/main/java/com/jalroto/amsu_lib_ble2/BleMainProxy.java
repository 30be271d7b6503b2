/*
 * Coordinates one BLE device link: init binds the BleService, starts a BleScanProxy scan and
 * listens for clock ticks and Bluetooth on/off, while the callback object handed to
 * BleServiceProxy turns connect and disconnect events into bus posts and stops or restarts the
 * scan. Connection state lives in static fields (the StatusConstants flags and BLE_CUR_CONNECT)
 * that this class and BleScanProxy both read and write, so scan results feed back into
 * connectDBDevice and connectDevice here. init must run before scanning, connecting or unBindAll,
 * because it creates bleScanProxy and sets context.
 */
package com.jalroto.amsu_lib_ble2;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.amsu_lib_ble2.util.ToastUtil;
import com.ble.ble.BleService;

import java.util.List;
import java.util.Set;




public class BleMainProxy {

	public final String TAG = BleMainProxy.class.getSimpleName();

	private Context context;

	/**
	 * Device being targeted. It is set before a connection attempt and cleared on a bind refusal,
	 * a bind timeout, a failed stored-device connect or deletion. BleScanProxy reads it to choose
	 * between connectDBDevice and its own connect path.
	 */
	public static BleDevice BLE_CUR_CONNECT;

	private BleServiceProxy bleServiceProxy;
	private BleScanProxy bleScanProxy;


	private static BleMainProxy mInstance;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static BleMainProxy getInstance(){
		if(mInstance == null){
			mInstance = new BleMainProxy();
		}
		return mInstance;
	}


	private BleDeviceDataUtils bleDeviceDataUtils;
	private  Set<BleDevice> bleDevices;

	public void init(Activity act,BleConfiguration bleConfiguration){
		this.context = act;

		BleConstants.bleConfiguration = bleConfiguration;

		// findAllBleDevice runs before getBleDeviceList is read; connectDBDevice reads the list
		// again later.
		bleDeviceDataUtils = BleDeviceDataUtils.getInstance(act);
		if(bleDeviceDataUtils != null){
			bleDeviceDataUtils.findAllBleDevice();
			bleDevices = bleDeviceDataUtils.getBleDeviceList();
		}

		bleServiceProxy = BleServiceProxy.getInstance();

		// Binding is asynchronous, so bleCallbackImp reaches BleServiceProxy only once
		// onServiceConnected fires.
		act.bindService(new Intent(act, BleService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);

		bleScanProxy = new BleScanProxy(act,bleDeviceDataUtils);
		// startScanBle returns without scanning while Bluetooth is off; the STATE_ON branch below
		// starts it later.
		bleScanProxy.startScanBle();

		IntentFilter intentFilter = new IntentFilter();
		// ACTION_TIME_TICK arrives once a minute and drives the service liveness check in
		// isRestartService.
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		act.registerReceiver(receiver,intentFilter);

		LogUtil.d(TAG,"init BleMainProxy");
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action == null)
				return;

			if(action.equals(Intent.ACTION_TIME_TICK)){
				Log.i(TAG,"Intent.ACTION_TIME_TICK");
				isRestartService(context);
			}else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				// The default 0 matches neither case, so an intent without the extra is ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Log.i(TAG,"STATE_OFF");
						// Teardown happens only when a link is recorded as up; bleDisconnected
						// clears the flags and posts the disconnect event.
						if(StatusConstants.BLE_CONNECT){
							bleScanProxy.stopScanBle();
							bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
						}
						break;
					case BluetoothAdapter.STATE_ON:
						Log.i(TAG,"STATE_ON");
						if(!StatusConstants.BLE_CONNECT){
							bleScanProxy.startScanBle();
						}
						break;
				}
			}

		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.i(TAG,"onServiceDisconnected");
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.i(TAG,"onServiceConnected");
			boolean isBand = false;
			// A current device whose LE name starts with "BLE" is passed to setBleService as
			// isBand; with no current device, isBand stays false.
			if(BLE_CUR_CONNECT != null && BLE_CUR_CONNECT.getLEName() != null &&
					BLE_CUR_CONNECT.getLEName().startsWith("BLE"))
				isBand = true;

			bleServiceProxy.setBleService(service,isBand,bleCallbackImp);
		}
	};

	private BleCallbackImp bleCallbackImp = new BleCallbackImp() {
		@Override
		public void connectSuccess(String mac) {
			// These flags gate connectDevice, connectDBDevice and BleScanProxy's connect paths;
			// scanning stops once a link exists.
			StatusConstants.CUR_DEVICE_MAC = mac;
			StatusConstants.BLE_CONNECT = true;
			StatusConstants.BLE_CONNECT_ING = false;

			BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect, 1,mac);

			bleScanProxy.stopScanBle();
		}

		@Override
		public void disconnect(String mac) {
			// bleDisconnected keeps BLE_CUR_CONNECT, so later scan results for the same MAC go
			// through BleScanProxy's private connectDevice and back into connectDevice here.
			bleDisconnected(mac);
			bleScanProxy.startScanBle();
		}

		@Override
		public void connectError(String mac) {
			StatusConstants.BLE_CONNECT_ING = false;
			// The target is forgotten only for an attempt started by connectDBDevice
			// (isConnectInDB true), which lets the next scan result try the stored list again; a
			// target chosen through connectDevice is kept.
			if(BleMainProxy.this.isConnectInDB && BleMainProxy.BLE_CUR_CONNECT != null){
				BleMainProxy.BLE_CUR_CONNECT = null;
			}
		}

		@Override
		public void connectTimeout(String mac) {
			StatusConstants.BLE_CONNECT_ING = false;
		}

		@Override
		public void saveBleDevice(BleDevice bleDevice) {

			// Recreates the data helper from the saved context if init did not obtain one.
			if(bleDeviceDataUtils == null){
				bleDeviceDataUtils = BleDeviceDataUtils.getInstance(BleMainProxy.this.context);
			}
			if(bleDeviceDataUtils != null && bleDevice != null){
				bleDeviceDataUtils.saveBleDevice(bleDevice);
			}
		}
	};

	/**
	 * True when the attempt in progress came from the stored-device list; connectDevice and
	 * reConnectDevice reset it to false.
	 */
	private boolean isConnectInDB = false;
	private void isRestartService(Context ctx){
		try {
			// If the service is missing from the running services, the state is reset, scanning
			// resumes and the service is bound again.
			boolean isLive = isServiceExisted(ctx);
			LogUtil.d(TAG,"service is live:" + isLive);
			if(!isLive){
				bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
				bleScanProxy.startScanBle();

				ctx.bindService(new Intent(ctx, BleService.class),
						mServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private boolean isServiceExisted(Context ctx) {
		try {
			ActivityManager myManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// Matches running services by class name against BleService; an exception falls
			// through to false, which leads to a rebind.
			List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
			for (int i = 0; i < runningService.size(); i++) {
				if (runningService.get(i).service.getClassName().equals("com.ble.ble.BleService")) {
					return true;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			LogUtil.e(TAG,e.toString());
		}

		return false;
	}

	public void unBindAll() {
		if(context != null){
			bleScanProxy.stopScanBle();

			// The live link is dropped through BleServiceProxy before the service is unbound; the
			// receiver registered in init is removed as well.
			if(StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)){
				BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
			}
			context.unbindService(mServiceConnection);
			context.unregisterReceiver(receiver);
		}
	}

	public void scanBle(){
		if(bleScanProxy != null)
			bleScanProxy.startScanBle();
	}
	public void stopScanBle(){
		if(bleScanProxy != null)
			bleScanProxy.stopScanBle();
	}

	public void connectDBDevice(BleDevice bleDevice){
		// Acts only when nothing is connected or targeted. A scanned device is accepted when its
		// MAC equals a stored device's MAC, the stored bind type is supported and both bind types
		// match, for example the same MAC and the same supported type.
		if(!StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT == null){
			bleDevices = bleDeviceDataUtils.getBleDeviceList();
			if(bleDevices != null && bleDevices.size() > 0){
				for(BleDevice device : bleDevices){
					String newAddress = bleDevice.getMac();

					StatusConstants.DeviceBindType newType = BleUtil.getBindByType(bleDevice.getBindType());
					StatusConstants.DeviceBindType oldType = BleUtil.getBindByType(device.getBindType());
					if(TextUtils.equals(device.getMac(),newAddress) && BleUtil.deviceSupport(oldType)
							&& newType == oldType){

						isConnectInDB = true;
						// The stored object, not the scanned one, becomes the target, so the
						// fields saved with it are kept.
						BleMainProxy.BLE_CUR_CONNECT = device;
						bleScanProxy.connectDevice(newAddress);
						break;
					}
				}
			}
		}
	}

	public void connectDevice(BleDevice bleDevice) {
		// Any live link is dropped first; the flags are left for the disconnect callback to clear.
		if(StatusConstants.BLE_CONNECT){
			if(!TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
				BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);


		}
		if(bleDevice != null){
			BleMainProxy.BLE_CUR_CONNECT = bleDevice;
			String devName = bleDevice.getLEName();
			String address = bleDevice.getMac();

			StatusConstants.DeviceBindType bind = BleUtil.getBindByType(bleDevice.getBindType());
			// A device bound by someone else is refused: the target and flags are cleared, a toast
			// is shown, code 4 is posted and the link is dropped.
			if(bind == StatusConstants.DeviceBindType.bindByOther){
				Log.e(TAG,"设备已经被其他人绑定："+devName);
				BleMainProxy.BLE_CUR_CONNECT = null;
				StatusConstants.BLE_CONNECT = false;
				StatusConstants.CUR_DEVICE_MAC = "";
				ToastUtil.showToask(context, R.string.device_hint);
				BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind,4,address);
				BleServiceProxy.getInstance().disconnect(address);
			}else if(StatusConstants.IN_BIND &&
					System.currentTimeMillis() - StatusConstants.BIND_START_TIME > 1000 * 30){
				Log.e(TAG,"设备绑定超时："+devName);
				BleMainProxy.BLE_CUR_CONNECT = null;
				StatusConstants.BLE_CONNECT = false;
				StatusConstants.CUR_DEVICE_MAC = "";
				BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect,2,address);
				StatusConstants.BIND_START_TIME = 0;
				StatusConstants.IN_BIND = false;
				return;
			}else if(BleUtil.deviceSupport(bind) ||
					bind == StatusConstants.DeviceBindType.bindByNO){


				isConnectInDB = false;
				bleScanProxy.connectDevice(address);
			}

		}
	}

	public void reConnectDevice(){
		if(!TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)){
			try {
				BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
				// Blocks the calling thread for 2 seconds between disconnect and reconnect. The
				// connecting flag is cleared so that BleScanProxy.connectDevice does not return
				// early.
				Thread.sleep(2000);

				isConnectInDB = false;
				StatusConstants.BLE_CONNECT_ING = false;
				bleScanProxy.connectDevice(StatusConstants.CUR_DEVICE_MAC);
			}catch (Exception e){
				e.printStackTrace();
				LogUtil.e(TAG,"reConnectDevice:"+e.toString());
			}
		}
	}
	public void bleDisconnected(String address){
		// The caller's address string is still used for the disconnect and the event after the
		// shared MAC is blanked; BLE_CUR_CONNECT is left as it is.
		StatusConstants.CUR_DEVICE_MAC = "";
		StatusConstants.BLE_CONNECT = false;
		StatusConstants.BLE_CONNECT_ING = false;
		try {
			BleServiceProxy.getInstance().disconnect(address);
		} catch (Exception e) {
			LogUtil.e(TAG,e.toString());
			e.printStackTrace();
		}

		BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect,0, address);
	}


	public void delDeviceInDB(String address){
		// The record deleted is BLE_CUR_CONNECT, and address is only carried in the release event.
		// The stored Wi-Fi name and password are blanked as well.
		if(BLE_CUR_CONNECT != null){
			bleDeviceDataUtils.deleteBleDevice(BLE_CUR_CONNECT);
			BLE_CUR_CONNECT = null;
			StatusConstants.BLE_CONNECT = false;
			StatusConstants.CUR_DEVICE_MAC = "";

			SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "");
			SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, "");

			BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_RELEASE,address);
		}
	}

	public void checkDeviceInDB(){
		// Runs only when there is a target; the helper is recreated from context if it is missing.
		if(BLE_CUR_CONNECT != null){
			if(bleDeviceDataUtils == null){
				bleDeviceDataUtils = BleDeviceDataUtils.getInstance(context);
			}
			if(bleDeviceDataUtils != null){
				bleDeviceDataUtils.checkBleInDB(BLE_CUR_CONNECT);
			}
		}
	}


}
