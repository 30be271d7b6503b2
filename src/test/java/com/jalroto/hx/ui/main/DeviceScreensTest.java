package com.jalroto.hx.ui.main;

import static com.jalroto.amsu_lib_ble2.StandInDevices.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ble.ble.BleService;
import com.ble.ble.StandInDevice;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.StandInDevices;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.MsgEventType;
import com.jalroto.amsu_lib_ble2.entity.BleBind;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.view.BindDialog;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.service.DfuService;
import com.jalroto.hx.view.PickerView;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The device screens run against the stand-in device and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    static final String MAC = "C0:11:22:33:44:55";

    Application app;
    /**
     * Records library message events for await checks; replaced in every setUp and closed in
     * tearDown.
     */
    StandInDevices.Events events;

    /**
     * The stub server is started once for the class; the firmware check and downloads go to it.
     */
    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The library's flags and configuration are static, so every field set here would
        // otherwise carry over from the previous test.
        TestSupport.freshEventBus();
        StandInDevices.setUp(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, "1001", StatusConstants.LoginWay.phone);
        // Both update flags are cleared so a previous test's update state cannot suppress or
        // redirect this test's update dialogs.
        StatusConstants.isShowUpdateDialog = false;
        StatusConstants.BLE_IN_UPDATE = false;
        events = new StandInDevices.Events();
    }

    @After
    public void tearDown() {
        // Order matters: the recorder is closed and all bindings dropped before the library state
        // is reset, so no event reaches a closed recorder.
        events.close();
        BleMainProxy.getInstance().unBindAll();
        StandInDevices.resetLibraryState();
        // Silence this test's stand-in SDK: its pending reconnect timeouts must not reach later tests.
        app.bindService(new Intent(app, BleService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((BleService.LocalBinder) binder).getService(null).onDestroy();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The bind only completes when the main looper runs, so without this idle the service
        // would never be destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the BLE stack as MainAct does. */
    void startStack() {
        // A plain FragmentActivity is enough as the host the library is initialised with.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BleMainProxy.getInstance().init(host, BleConstants.bleConfiguration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device bound to this user, connected as a tap in the device list connects it. */
    StandInDevice connectBoundDevice() throws Exception {
        // Added already bound here, whereas the device-list test adds it unbound and binds it
        // through the screen.
        StandInDevice device = StandInDevices.add(app, MAC, "AMSU_E1234", true);
        startStack();
        BleDevice chosen = StandInDevices.boundDevice(MAC, "AMSU_E1234", -45);
        BleMainProxy.getInstance().connectDevice(chosen);
        // Device info (seen at least once) and a storage zone reply are the last steps of the
        // connect chain, so battery, versions and storage are known when callers read them.
        await("setup chain", () -> events.has(MsgEventType.msgType_DEVICE_INFO, 1)
                && events.last(MsgEventType.msgType_Zone) != null);
        return device;
    }

    static String text(Activity a, int id) {
        // Reads a TextView's current text; tests compare it with resource strings or literal
        // values.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theDeviceListScansBindsConnectsAndOpensTheDevice() throws Exception {
        StandInDevice device = StandInDevices.add(app, MAC, "AMSU_E1234", false);
        startStack();
        BleDeviceActivity act = Robolectric.buildActivity(BleDeviceActivity.class).setup().get();

        act.findViewById(R.id.tv_refresh_ble).performClick();
        ListView noBind = act.findViewById(R.id.lv_no_bind);
        ListView bind = act.findViewById(R.id.lv_bind);
        await("scan", () -> noBind.getAdapter().getCount() == 1);
        noBind.performItemClick(null, 0, 0);

        // Tapping the unbound row both binds and connects; the wait also needs the bound list to
        // show the device.
        await("bound and connected", () -> device.isBound() && StatusConstants.BLE_CONNECT
                && bind.getAdapter().getCount() == 1);
        // After binding, the device must no longer be listed as unbound.
        assertEquals(0, noBind.getAdapter().getCount());
        // The bind progress dialog is the latest dialog: a MaterialDialog whose custom view lists
        // BleBind rows.
        ListView rows = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        await("bind dialog's last row, after the device's restart", () -> {
            boolean over = false;
            // Any row reaching BIND_OVER ends the wait; the loop ORs across all rows because the
            // finished step need not be the last row.
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                over |= ((BleBind) rows.getAdapter().getItem(i)).bindProgress == BindDialog.BindProgress.BIND_OVER;
            }
            return over;
        });
        // Live synthesized data proves the connection survives the device restart that follows
        // binding.
        await("live data", () -> events.last(MsgEventType.msgType_Synthesize) != null);

        // A tap on the bound row opens the device's info screen.
        bind.performItemClick(null, 0, 0);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theDeviceListAsksForLocationFromTheFirstLevelWithRuntimePermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to M only around create(), because the permission request happens
        // there; finally restores it even if create throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        BleDeviceActivity act;
        try {
            act = Robolectric.buildActivity(BleDeviceActivity.class).create().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Without the fine-location permission, the screen must request it, and it must be the
        // first permission in the request.
        assertNotNull(shadowOf(act).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aRecreatedDeviceListIsNotStacked() {
        startStack();
        ActivityController<BleDeviceActivity> controller = Robolectric.buildActivity(BleDeviceActivity.class).setup();
        // After recreate there must be exactly one fragment; a second would mean the screen added
        // its fragment again on top of the restored one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void deviceInfoShowsTheDeviceAndMarksNewFirmware() throws Exception {
        connectBoundDevice();
        DeviceInfoActivity act = deviceInfo();

        assertEquals("86%", text(act, R.id.tv_device_electric));
        assertEquals("AMSU_E1234", text(act, R.id.tv_device_devicename));
        assertEquals("V1.0", text(act, R.id.tv_device_hardware));
        assertEquals("V0.4.0", text(act, R.id.tv_device_software));
        com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil.queryZone(MAC); // as the device's storage reply arrives
        await("storage", () -> text(act, R.id.tv_clean_right).endsWith("/131072kb"));
        Intent next = upgrade(act);
        // Installed V0.4.0 against the offered V0.5.2 makes an update needed; "qiangzhi" defaults
        // to true here, so the screen must send it explicitly as false.
        assertTrue(next.getBooleanExtra("isNeedUpdate", false));
        assertFalse(next.getBooleanExtra("qiangzhi", true));
        assertEquals("V0.5.2", next.getStringExtra("newFirmware"));
    }

    /** Opens the device screen with the "new" mark hidden until its firmware check answers. */
    static DeviceInfoActivity deviceInfo() {
        org.robolectric.android.controller.ActivityController<DeviceInfoActivity> c =
                Robolectric.buildActivity(DeviceInfoActivity.class).create();
        // The mark is hidden after create but before start and resume, so a visible mark seen
        // later in upgrade comes from the firmware check and not from the layout.
        c.get().findViewById(R.id.tv_new).setVisibility(View.GONE);
        // Finishes the lifecycle by hand, which is what setup() does after create.
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Waits for the firmware check's "new" mark and taps the upgrade row. */
    static Intent upgrade(DeviceInfoActivity act) {
        // Taps the upgrade row only after the check has answered; tapped earlier, the intent would
        // lack the firmware extras.
        TestSupport.idleUntil("firmware check", () -> act.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE);
        act.findViewById(R.id.upgrade_layer).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(DeviceUpdateAct.class.getName(), next.getComponent().getClassName());
        // Every upgrade intent must carry a path to a .zip package.
        assertTrue(next.getStringExtra("newFirmwarePath").endsWith(".zip"));
        return next;
    }

    @Test
    public void deviceInfoSelfTestClearsStorageAndUnbinds() throws Exception {
        StandInDevice device = connectBoundDevice();
        DeviceInfoActivity act = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();

        act.findViewById(R.id.tv_device_devicename).performClick();
        // Tapping the device name starts a self-test, shown in an AlertDialog.
        await("self-test dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        act.findViewById(R.id.clear_layer).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await("cleared", () -> string(R.string.remove_label3).equals(TestSupport.lastToast()));
        // Used storage is back to 0 once the clear confirmation toast appears.
        assertTrue(text(act, R.id.tv_clean_right).startsWith("0/"));

        act.findViewById(R.id.tv_unbind).performClick();
        await("released", act::isFinishing);
        // Unbinding finishes the screen with result code 1 and the device's address, then releases
        // the binding on the device itself.
        assertEquals(1, shadowOf(act).getResultCode());
        assertEquals(MAC, shadowOf(act).getResultIntent().getStringExtra("address"));
        assertFalse(device.isBound());
    }

    @Test
    public void lightSettingSendsTheModeAndHoursAndClosesOnConfirmation() throws Exception {
        StandInDevice device = connectBoundDevice();
        LightSettingAct act = Robolectric.buildActivity(LightSettingAct.class).setup().get();

        // The time row opens the hour choices; start and end are picked in their own dialogs.
        act.findViewById(R.id.time_layer).performClick();
        pickHour(act, R.id.time_start_layer, 7);
        pickHour(act, R.id.time_end_layer, 20);
        assertEquals("20" + string(R.string.hour_label), text(act, R.id.tv_time_end));
        // The top bar's right button sends the setting; the screen closes only when the device
        // confirms.
        act.topbarView.findViewById(R.id.right_layer).performClick();

        await("confirmed", act::isFinishing);
        assertEquals(string(R.string.setting_succ), TestSupport.lastToast());
        // Mode 2 with hours 7 to 20 must reach the device, and the same mode is mirrored in
        // SER_LIGHT_SETTING.
        assertEquals(2, device.lightMode);
        assertEquals(7, device.lightStart);
        assertEquals(20, device.lightEnd);
        assertEquals(2, StatusConstants.SER_LIGHT_SETTING);
    }

    private static void pickHour(Activity act, int row, int hour) {
        act.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PickerView) dialog.findViewById(R.id.pv_bottom_select)).setSelected(hour - 1);
        dialog.findViewById(R.id.tv_bottom_confirm).performClick();
    }

    @Test
    public void theDeviceInfoEventOffersTheFirmwareUpdateDialog() throws Exception {
        // A real stub user is logged in and its id goes into the configuration, so MainAct's
        // firmware check runs for that user.
        com.jalroto.hx.entity.UserInfoEntity user = TestSupport.logIn("13800138000", "123456");
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, user.id, StatusConstants.LoginWay.phone);
        StandInDevices.add(app, MAC, "AMSU_E1234", true);
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BleDevice chosen = StandInDevices.boundDevice(MAC, "AMSU_E1234", -45);
        BleMainProxy.getInstance().connectDevice(chosen);

        TestSupport.idleUntil("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler

        // MainAct may start other screens first, so started activities are drained until
        // DeviceUpdateAct appears or none are left; assertNotNull then fails if it never started.
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !DeviceUpdateAct.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("isNeedUpdate", false));
        assertEquals("V0.5.2", next.getStringExtra("newFirmware"));
        assertTrue(next.getStringExtra("newFirmwarePath").endsWith(".zip"));
    }

    @Test
    public void firmwareUpdateDownloadsEntersDfuModeAndReportsTheFailedTransfer() throws Exception {
        StandInDevice device = connectBoundDevice();
        Intent start = upgrade(deviceInfo());
        // The update screen gets the same intent the upgrade row produced.
        DeviceUpdateAct act = Robolectric.buildActivity(DeviceUpdateAct.class, start).setup().get();

        act.findViewById(R.id.tv_release).performClick();
        // The download finishes when the progress text reads 100%.
        TestSupport.idleUntil("download", () -> "100%".equals(text(act, R.id.pb_text)));
        Intent dfu = dfuModeAndService(device);
        // The DFU service receives the downloaded package, and it must not be empty.
        assertTrue(new java.io.File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).length() > 0);

        runDfuWithoutRadio(dfu);
        // The DFU transfer fails, so the screen must switch to its failure message and title.
        TestSupport.idleUntil("failure shown", () -> string(R.string.updated_tips6).equals(text(act, R.id.tv_msg_1)));
        assertEquals(string(R.string.update_label_6), text(act, R.id.tv_tips_title));
    }

    @Test
    public void leavingTheUpdateScreenStopsItsScan() throws Exception {
        StandInDevice device = connectBoundDevice();
        Intent start = upgrade(deviceInfo());
        ActivityController<DeviceUpdateAct> controller = Robolectric.buildActivity(DeviceUpdateAct.class, start).setup();
        controller.get().findViewById(R.id.tv_release).performClick();
        TestSupport.idleUntil("download", () -> "100%".equals(text(controller.get(), R.id.pb_text)));
        // The download is followed by the device entering DFU mode and the screen starting an LE
        // scan for the bootloader.
        await("DFU mode", () -> device.inDfuMode);
        BluetoothAdapter adapter = StandInDevices.adapter(app);
        await("DFU scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        controller.pause().stop().destroy();
        // Destroying the screen must leave no LE scan callback registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    static final String DFU_MAC = "C0:11:22:33:44:56";

    /** The device leaves for its DFU bootloader, which the update scan finds; returns the DFU service start. */
    Intent dfuModeAndService(StandInDevice device) throws Exception {
        await("DFU mode", () -> device.inDfuMode);
        BluetoothAdapter adapter = StandInDevices.adapter(app);
        await("DFU scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothDevice bootloader = adapter.getRemoteDevice(DFU_MAC);
        shadowOf(bootloader).setName("AMSU_DFU_E1234");
        // The callbacks are copied first, so one that stops the scan while handling the result
        // does not change the list being iterated.
        for (BluetoothAdapter.LeScanCallback cb : new java.util.ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The bootloader is recognised by the name set on its shadow; the scan record is left
            // empty.
            cb.onLeScan(bootloader, -50, new byte[0]);
        }
        Intent service;
        // Same draining as for activities: earlier service starts are skipped until the DfuService
        // start is found.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !DfuService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
        // The DFU must target the bootloader address, not the device's normal one.
        assertEquals(DFU_MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        return service;
    }

    /** Runs the served DFU service; without a radio the bootloader's GATT connection fails (status 133). */
    void runDfuWithoutRadio(Intent dfu) {
        BluetoothDevice bootloader = StandInDevices.adapter(app).getRemoteDevice(DFU_MAC);
        // Every GATT connection to the bootloader is answered with status 133 and a disconnect, so
        // the DFU fails at connection.
        shadowOf(bootloader).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        DfuService service = Robolectric.buildService(DfuService.class, dfu).create().get();
        // onStartCommand is called directly with start id 1 so the service runs the transfer from
        // the captured intent.
        service.onStartCommand(dfu, 0, 1);
    }

    @Test
    public void theLibraryUpdateChainOpensDeviceUpdateActivityAndStartsTheDfu() throws Exception {
        StandInDevice device = connectBoundDevice();
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();

        // Tapping the software version runs the library's own firmware check, which shows an
        // update dialog.
        info.findViewById(R.id.tv_device_software).performClick();
        TestSupport.idleUntil("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(DeviceUpdateActivity.class.getName(), next.getComponent().getClassName());
        // The library's update screen gets the offered version as "version".
        assertEquals("V0.5.2", next.getStringExtra("version"));

        DeviceUpdateActivity act = Robolectric.buildActivity(DeviceUpdateActivity.class, next).setup().get();
        // This screen's button starts the same DFU path, so dfuModeAndService and
        // runDfuWithoutRadio apply unchanged.
        act.findViewById(R.id.deviceUpdateButton).performClick();
        Intent dfu = dfuModeAndService(device);
        runDfuWithoutRadio(dfu);
        TestSupport.idleUntil("failure shown", () -> string(R.string.Firmware_update_failure)
                .equals(text(act, R.id.deviceUpdateSuccess)));
    }

    @Test
    public void theUpdateButtonChecksConnectionBatteryAndPath() throws Exception {
        // The path is empty, so this screen can only reach its checks and never a download.
        Intent intent = new Intent(app, DeviceUpdateAct.class).putExtra("isNeedUpdate", true)
                .putExtra("newFirmware", "V0.5.2").putExtra("newFirmwarePath", "");
        DeviceUpdateAct act = Robolectric.buildActivity(DeviceUpdateAct.class, intent).setup().get();
        act.findViewById(R.id.tv_release).performClick();
        // With no device connected, the first check refuses the update.
        assertEquals(string(R.string.ble_has_no_connect), TestSupport.lastToast());

        connectBoundDevice();
        // 19 is refused for low battery while 20 passes on to the next check, so 20 is the lowest
        // level allowed.
        StatusConstants.CUR_BATTERY_VALUE = 19;
        act.findViewById(R.id.tv_release).performClick();
        assertEquals(string(R.string.ble_device_energy), TestSupport.lastToast());
        StatusConstants.CUR_BATTERY_VALUE = 20;
        act.findViewById(R.id.tv_release).performClick();
        // With connection and battery accepted, the empty path gives the updated_tips4 toast.
        assertEquals(string(R.string.updated_tips4), TestSupport.lastToast());

        DeviceUpdateAct current = Robolectric.buildActivity(DeviceUpdateAct.class,
                new Intent(app, DeviceUpdateAct.class)).setup().get();
        assertFalse(current.findViewById(R.id.tv_release).isEnabled());
        assertEquals(string(R.string.update_label_3), text(current, R.id.tv_msg_1));
    }

    @Test
    public void anUpdateThatCannotDownloadShowsItsFailure() throws Exception {
        connectBoundDevice();
        // The first path is not a URL, and the second is a real server URL but is tried with no
        // active network; both must fail.
        String[] paths = {"firmware.zip", TestSupport.server().baseUrl() + "files/firmware.zip"};
        for (int i = 0; i < paths.length; i++) {
            if (i == 1) {
                // The network is removed only from the second pass, so the first failure comes
                // from the path alone.
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            Intent intent = new Intent(app, DeviceUpdateAct.class).putExtra("isNeedUpdate", true)
                    .putExtra("newFirmware", "V0.5.2").putExtra("newFirmwarePath", paths[i]);
            DeviceUpdateAct act = Robolectric.buildActivity(DeviceUpdateAct.class, intent).setup().get();
            act.findViewById(R.id.tv_release).performClick();
            // paths[i] is the assertion message, so a failure names the case.
            assertEquals(paths[i], View.VISIBLE, act.findViewById(R.id.layout1).getVisibility());
            assertEquals(string(R.string.updated_tips6), text(act, R.id.tv_msg_1));
            assertTrue(act.findViewById(R.id.tv_release).isEnabled());
        }
    }

    @Test
    public void versionsCompareByTheirNumbers() {
        // compareVersion is true only when the second version is newer; parts compare as numbers,
        // so 10 beats 9, and equal or empty versions give false.
        assertTrue(com.jalroto.hx.util.CommonUtil.compareVersion("V0.4.0", "V0.5.2"));
        assertTrue(com.jalroto.hx.util.CommonUtil.compareVersion("V0.9.0", "V0.10.0"));
        assertFalse(com.jalroto.hx.util.CommonUtil.compareVersion("V0.10.0", "V0.9.0"));
        assertFalse(com.jalroto.hx.util.CommonUtil.compareVersion("V0.5.2", "V0.5.2"));
        assertFalse(com.jalroto.hx.util.CommonUtil.compareVersion("V0.5.2", ""));
    }

    @Test
    public void aCurrentDeviceGetsNoMarkAndOneBelowTheForcedMinimumIsLetGoAfterTheUpdateScreen() throws Exception {
        StandInDevice device = connectBoundDevice();
        // The installed version equals the offered one, so the "new" mark must end up hidden.
        BleMainProxy.BLE_CUR_CONNECT.setSoftWareVersion("V0.5.2");
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        TestSupport.idleUntil("firmware check", () -> info.findViewById(R.id.tv_new).getVisibility() == View.GONE);

        Intent forced = new Intent(app, DeviceUpdateAct.class).putExtra("isNeedUpdate", true).putExtra("qiangzhi", true);
        // A forced update hides the back button.
        assertEquals(View.GONE, Robolectric.buildActivity(DeviceUpdateAct.class, forced).setup().get()
                .findViewById(R.id.btn_back).getVisibility());

        BleMainProxy.BLE_CUR_CONNECT.setSoftWareVersion("V0.3.9");
        // V0.3.9 is below the forced minimum V0.4.0 stored here; leaving the library's update
        // screen must then disconnect the device (Connect event with 0).
        com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil.putStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY, "V0.4.0");
        Robolectric.buildActivity(DeviceUpdateActivity.class, new Intent(app, DeviceUpdateActivity.class))
                .setup().destroy();
        await("forced disconnect", () -> events.has(MsgEventType.msgType_Connect, 0));
    }
}
