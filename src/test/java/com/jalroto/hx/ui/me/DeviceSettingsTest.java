/*
 * Tests WarmAct's slow heart-rate limit and how MainAct applies it, and WIFIAct reading and
 * setting the device's Wi-Fi, each against a StandInDevice reached through BleMainProxy. setUp
 * logs in a fresh user on the shared server and builds BleConfiguration with that user's id. The
 * events recorder lets tests wait on library message events. connect reuses or adds the device,
 * optionally inits the proxy, connects, and waits for device info. tearDown clears the data and
 * speed properties, closes the recorder, unbinds the proxy and resets library state.
 */
package com.jalroto.hx.ui.me;

import static com.jalroto.amsu_lib_ble2.StandInDevices.await;
import static com.jalroto.hx.ui.me.MeJobs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.ble.ble.BleService;
import com.ble.ble.StandInDevice;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.StandInDevices;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.MsgEventType;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.ui.main.IndexReportFrag;
import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.view.PickerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The heart-rate alarm (WarmAct) and the device's Wi-Fi (WIFIAct), against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private static final String MAC = "C0:11:22:33:44:66";

    private Application app;
    private StandInDevices.Events events;

    @BeforeClass
    public static void server() {
        // The server is started once per class, while every test logs in a new user of its own in
        // setUp.
        TestSupport.server();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInDevices.setUp(app);
        TestSupport.freshEventBus();
        String id = TestSupport.logIn(TestSupport.newUser("123456"), "123456").id;
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, id, StatusConstants.LoginWay.phone);
        // Records message events from here on, and the has and count checks below read from it.
        events = new StandInDevices.Events();
    }

    @After
    public void tearDown() {
        System.clearProperty(StandInDevice.SPEED_PROPERTY);
        System.clearProperty(StandInDevice.DATA_PROPERTY);
        events.close();
        BleMainProxy.getInstance().unBindAll();
        StandInDevices.resetLibraryState();
    }

    private StandInDevice connect(android.app.Activity host, boolean init) throws Exception {
        // Reuses a device already registered in BleService. The Wi-Fi read test adds it first to
        // preset wifiName and wifiPwd, and adding it again would drop those values.
        StandInDevice device = BleService.getDevice(MAC) != null ? BleService.getDevice(MAC)
                : StandInDevices.add(app, MAC, "AMSU_E1234", true);
        // The alarm test passes MainAct with false, while the other tests ask connect to init the
        // proxy on their host.
        if (init) {
            BleMainProxy.getInstance().init(host, BleConstants.bleConfiguration);
        }
        // Runs the queued main-looper work before connecting.
        MeJobs.idle();
        BleDevice chosen = StandInDevices.boundDevice(MAC, "AMSU_E1234", -45);
        BleMainProxy.getInstance().connectDevice(chosen);
        // Connection counts as done only once the device-info event has been recorded.
        await("connection", () -> events.has(MsgEventType.msgType_DEVICE_INFO, 1));
        return device;
    }

    @Test
    public void theSlowLimitIsKeptForTheMainScreenAndALowHeartRateWarns() throws Exception {
        WarmAct warm = open(WarmAct.class, new Intent(app, WarmAct.class));
        warm.findViewById(R.id.sw_warm).performClick();
        warm.findViewById(R.id.slow_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PickerView) dialog.findViewById(R.id.pv_bottom_select)).setSelected(10); // 80
        dialog.findViewById(R.id.tv_bottom_confirm).performClick();
        // Clearing the static values after WarmAct saved them means the checks after MainAct
        // starts prove MainAct reloaded them from storage, not from values left in memory.
        StatusConstants.IS_START_WARM = false;
        StatusConstants.WARM_SLOW_HEART = 0;

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        assertTrue(StatusConstants.IS_START_WARM);
        assertEquals(80, StatusConstants.WARM_SLOW_HEART);
        // IS_START_ECG is set to true so heart-rate alarms are checked as they would be during a
        // measurement.
        StatusConstants.IS_START_ECG = true; // a measurement runs
        // the wearer sits still at 60 beats a minute
        File data = File.createTempFile("resting", ".txt");
        StringBuilder lines = new StringBuilder();
        // Twenty identical lines keep the heart rate at a steady 60, below the limit of 80.
        for (int i = 0; i < 20; i++) {
            lines.append("60 500 16 45 12 38 100 3650\n");
        }
        Files.write(data.toPath(), lines.toString().getBytes("UTF-8"));
        System.setProperty(StandInDevice.DATA_PROPERTY, data.getPath());
        System.setProperty(StandInDevice.SPEED_PROPERTY, "20");
        connect(main, false);

        IndexReportFrag report = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // If no IndexReportFrag is attached, report stays null and the next line throws.
            if (f instanceof IndexReportFrag) report = (IndexReportFrag) f;
        }
        TextView tip = report.getView().findViewById(R.id.tv_top_tips);
        // The expected tip is the slow-limit string resource formatted with "80".
        String warning = String.format(app.getString(R.string.setting_slow_label), "80");
        await("slow warning", () -> warning.equals(tip.getText().toString()));
        assertTrue(events.has(MsgEventType.msgType_Warm, 0));
        // Unregistering MainAct from the default EventBus stops it from receiving later events.
        EventBus.getDefault().unregister(main);
    }

    @Test
    public void theDevicesWifiIsReadWithoutClosingTheScreen() throws Exception {
        WIFIAct wifi = open(WIFIAct.class, new Intent(app, WIFIAct.class));
        StandInDevice device = StandInDevices.add(app, MAC, "AMSU_E1234", true);
        // The Wi-Fi values are set before connecting, so the read after connection returns them.
        device.wifiName = "Office";
        device.wifiPwd = "secret-1";
        connect(wifi, true);
        await("wifi read", () -> events.count(MsgEventType.msgType_Offline_WIFI_Data) > 0);

        // The screen must stay open after a read; only a successful set finishes it.
        assertFalse(wifi.isFinishing());
        assertEquals("Office", SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY));
        // A second WIFIAct prefills the name from the value the read saved to SharedPreferences.
        WIFIAct again = open(WIFIAct.class, new Intent(app, WIFIAct.class));
        assertEquals("Office", ((EditText) again.findViewById(R.id.et_wifi_name)).getText().toString());
    }

    @Test
    public void aNewWifiIsSetOnTheDevice() throws Exception {
        // Connects with a plain Activity as host and waits for the Wi-Fi read, so WIFIAct opens
        // with the link already up.
        StandInDevice device = connect(Robolectric.buildActivity(android.app.Activity.class).setup().get(), true);
        await("wifi read", () -> events.count(MsgEventType.msgType_Offline_WIFI_Data) > 0);
        WIFIAct wifi = open(WIFIAct.class, new Intent(app, WIFIAct.class));
        ((EditText) wifi.findViewById(R.id.et_wifi_name)).setText("Home-5G");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("pass-1234");
        wifi.findViewById(R.id.btn_confirm).performClick();

        // The screen finishes once the set completes, after which the device's fields must hold
        // the new values.
        await("wifi set", wifi::isFinishing);
        assertEquals("Home-5G", device.wifiName);
        assertEquals("pass-1234", device.wifiPwd);
        assertEquals(app.getString(R.string.me_wifi_complete), TestSupport.lastToast());
    }
}
