/*
 * Robolectric tests that run the BLE library against StandInDevices. Each test adds a
 * StandInDevice and starts the stack through BleMainProxy. It then drives the stack through
 * DeviceCmdUtil, the device list and update fragments or DeviceUpdateManager. Each test checks the
 * MessageEvents that the Events recorder collects, along with static fields of StatusConstants and
 * BleMainProxy. Replies are waited for with await and a named condition. setUp gives each test a
 * fresh activity, preferences and user configuration; tearDown unbinds, waits for the link to drop
 * and resets the library's static state.
 */
package com.jalroto.amsu_lib_ble2;

import static com.jalroto.amsu_lib_ble2.StandInDevices.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.StandInDevice;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.MsgEventType;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalroto.amsu_lib_ble2.entity.BleBind;
import com.jalroto.amsu_lib_ble2.view.BindDialog;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.ui.DeviceListFrag;
import com.jalroto.amsu_lib_ble2.ui.DeviceUpdateFrag;
import com.jalroto.amsu_lib_ble2.util.AesEncodeUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.amsu_lib_ble2.util.deviceUpdate.DeviceUpdateManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The BLE library's jobs, run against the stand-in vendor SDK and its stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleDeviceJobsTest {

    /**
     * The address used by every single-device test; the DFU broadcasts in the update tests carry a
     * different one.
     */
    private static final String MAC = "C0:11:22:33:44:55";

    private Application app;
    private FragmentActivity activity;
    /**
     * Records the library's MessageEvents for the current test and is queried with has, last,
     * after and count. It is closed in tearDown.
     */
    private StandInDevices.Events events;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInDevices.setUp(app);
        SharedPreferencesUtil.initSharedPreferences(app);
        // A user configuration whose 30 and "1001" the setup-chain test later reads back from the
        // device as age and user id; its phone login way is the bind type the bind test expects.
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, "1001", StatusConstants.LoginWay.phone);
        // setup() takes the activity through create, start and resume, so fragments can be added
        // with commitNow.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        events = new StandInDevices.Events();
    }

    @After
    public void tearDown() throws Exception {
        // The recorder is closed and every device unbound, and the test waits until BLE_CONNECT is
        // false before the library state is reset, so no connection outlives the test.
        events.close();
        BleMainProxy.getInstance().unBindAll();
        await("disconnect", () -> !StatusConstants.BLE_CONNECT);
        StandInDevices.resetLibraryState();
    }

    private void startStack() {
        // Tests add their devices, saved devices and fragments before calling this, so the stack
        // starts with them already in place.
        BleMainProxy.getInstance().init(activity, BleConstants.bleConfiguration);
        shadowOf(Looper.getMainLooper()).idle(); // the service connection arrives
    }

    /** Connects to a device bound to this user and waits for the end of the setup chain. */
    private StandInDevice connectBoundDevice() throws Exception {
        StandInDevice device = StandInDevices.add(app, MAC, "AMSU_E1234", true);
        startStack();
        BleDevice chosen = StandInDevices.boundDevice(MAC, "AMSU_E1234", -45);
        BleMainProxy.getInstance().connectDevice(chosen);
        // Setup counts as finished only when device info has been reported and a battery
        // percentage has been recorded.
        await("setup chain", () -> events.has(MsgEventType.msgType_DEVICE_INFO, 1)
                && events.last(MsgEventType.msgType_BatteryPercent) != null);
        return device;
    }

    @Test
    public void connectingAChosenDeviceRunsTheSetupChain() throws Exception {
        StandInDevice device = connectBoundDevice();

        // The connection must show both in StatusConstants and in the recorded events.
        assertTrue(StatusConstants.BLE_CONNECT);
        assertEquals(MAC, StatusConstants.CUR_DEVICE_MAC);
        assertTrue(events.has(MsgEventType.msgType_Connect, 1));
        // user info (sex 0, age 30), user id, zone 60..90 and the time reached the device
        assertEquals(30, device.age);
        assertEquals(1001, device.userId);
        assertEquals(60, device.zoneLow);
        assertEquals(90, device.zoneHigh);
        // The device received a clock, which is checked only by its first field.
        assertTrue(device.clock != null && device.clock[0] >= 2024);
        // light mode read back, battery reported, versions stored on the current device
        assertEquals(1, StatusConstants.SER_LIGHT_SETTING);
        assertEquals(8, StatusConstants.SER_LIGHT_START);
        assertEquals(22, StatusConstants.SER_LIGHT_END);
        assertEquals(86, StatusConstants.CUR_BATTERY_VALUE);
        assertEquals(86, events.last(MsgEventType.msgType_BatteryPercent).singleValue);
        assertEquals("V0.4.0", BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion());
        assertEquals("V1.0", BleMainProxy.BLE_CUR_CONNECT.getHardWareVersion());
        assertEquals("AMSU-E1", BleMainProxy.BLE_CUR_CONNECT.getModelNumber());
        // the bound device is kept with its versions
        BleDevice saved = BleDeviceDataUtils.getInstance(app).getBleDeviceList().iterator().next();
        // The first saved entry is the only device; its model number shows that the versions read
        // during setup also reached storage.
        assertEquals("AMSU-E1", saved.getModelNumber());
    }

    @Test
    public void startingTheStackAutoConnectsASavedDevice() throws Exception {
        StandInDevices.add(app, MAC, "AMSU_E1234", true);
        BleDevice saved = StandInDevices.boundDevice(MAC, "AMSU_E1234", -60);
        // The device is saved before startStack, so the stack connects to it without any
        // connectDevice call.
        BleDeviceDataUtils.getInstance(app).saveBleDevice(saved);

        startStack();
        await("auto-connect", () -> events.has(MsgEventType.msgType_Connect, 1));

        assertEquals(MAC, events.last(MsgEventType.msgType_Connect).address);
        assertEquals(MAC, BleMainProxy.BLE_CUR_CONNECT.getMac());
        // Auto-connect must also run the setup chain, not just open the link.
        await("setup chain", () -> events.has(MsgEventType.msgType_DEVICE_INFO, 1));
    }

    @Test
    public void theDeviceListShowsScannedDevicesByBindState() throws Exception {
        // Three devices advertise: one unbound, one with a bound token made from "2002" rather
        // than the configured "1001", and one with a different name. Only the first two should
        // appear in the no-bind list, and the bind list should stay empty.
        StandInDevices.add(app, "C0:00:00:00:00:01", "AMSU_E0001", false);
        StandInDevice other = new StandInDevice("C0:00:00:00:00:02", "AMSU_P0002");
        other.setBoundToken(AesEncodeUtil.encryptReturnBytes("2002")); // bound by another user
        StandInDevices.advertise(app, other);
        StandInDevices.add(app, "C0:00:00:00:00:03", "OtherBrand", false);
        DeviceListFrag frag = new DeviceListFrag();
        activity.getSupportFragmentManager().beginTransaction().add(frag, "list").commitNow();

        startStack();
        ListView noBind = frag.getView().findViewById(R.id.lv_no_bind);
        // Scan results arrive after startStack returns, so the adapter count is polled.
        await("scan results", () -> noBind.getAdapter().getCount() == 2);

        assertEquals(0, ((ListView) frag.getView().findViewById(R.id.lv_bind)).getAdapter().getCount());
        // Adapter order is not fixed, so the unbound row's position is found by name and the other
        // row is 1 − unbound.
        int unbound = "AMSU_E0001".equals(((BleDevice) noBind.getAdapter().getItem(0)).getLEName()) ? 0 : 1;
        assertEquals(app.getString(R.string.click_bind), statusText(noBind, unbound));
        assertEquals(app.getString(R.string.isOtherBind), statusText(noBind, 1 - unbound));
        assertEquals(StatusConstants.DeviceBindType.bindByOther,
                BleUtil.getBindByType(((BleDevice) noBind.getAdapter().getItem(1 - unbound)).getBindType()));
    }

    private static String statusText(ListView list, int position) {
        // getView with a null convertView builds a fresh row for the position, so its status text
        // comes straight from the adapter's data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void theDeviceListComesBackFromTheBackStackWithItsLists() {
        // The device is only saved and no stack is started, so the bind list fills from storage
        // while no scan feeds the other list.
        BleDeviceDataUtils.getInstance(app).saveBleDevice(StandInDevices.boundDevice(MAC, "AMSU_E1234", -60));
        DeviceListFrag frag = new DeviceListFrag();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, frag).commitNow();
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();

        // Popping the back stack recreates the fragment's view, and its lists must come back with
        // one bound device and no unbound ones.
        assertTrue(fm.popBackStackImmediate());

        ListView bind = frag.getView().findViewById(R.id.lv_bind);
        assertEquals(1, bind.getAdapter().getCount());
        assertEquals(0, ((ListView) frag.getView().findViewById(R.id.lv_no_bind)).getAdapter().getCount());
    }

    @Test
    public void tappingAnUnboundDeviceInTheListBindsItToTheUser() throws Exception {
        StandInDevice device = StandInDevices.add(app, MAC, "AMSU_E1234", false);
        DeviceListFrag frag = new DeviceListFrag();
        activity.getSupportFragmentManager().beginTransaction().add(frag, "list").commitNow();
        startStack();
        ListView noBind = frag.getView().findViewById(R.id.lv_no_bind);
        await("scan results", () -> noBind.getAdapter().getCount() == 1);

        // Clicks the first row of the no-bind list, which starts the bind flow.
        noBind.performItemClick(null, 0, 0);
        await("bind result", () -> events.has(MsgEventType.msgType_Bind, 1));

        assertTrue(events.has(MsgEventType.msgType_Bind, 0));
        // IN_BIND must be cleared once the bind result is in.
        assertFalse(StatusConstants.IN_BIND);
        assertTrue(device.isBound());
        // the device now advertises itself as bound to this user, and it is saved as such
        assertEquals(StatusConstants.DeviceBindType.bindByPhone, BleUtil.getBindType(device.advertisement()));
        BleDevice saved = BleDeviceDataUtils.getInstance(app).getBleDeviceList().iterator().next();
        assertEquals(MAC, saved.getMac());
        assertTrue(BleUtil.deviceSupport(BleUtil.getBindByType(saved.getBindType())));
        // the bind dialog goes through connecting, connected, started and succeeded; the device then
        // restarts, and the dialog ends when it is back and the setup chain runs
        ListView steps = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The latest dialog is the bind MaterialDialog whose custom view lists the steps; six
        // entries means the flow has reached its end.
        await("bind over", () -> steps.getAdapter().getCount() == 6);
        // Index 3 is the started step, whose text holds the device name.
        assertEquals(String.format(app.getString(R.string.bind_device_p_4), "AMSU_E1234"),
                ((BleBind) steps.getAdapter().getItem(3)).content);
        assertEquals(BindDialog.BindProgress.BIND_RESET, ((BleBind) steps.getAdapter().getItem(4)).bindProgress);
        assertEquals(BindDialog.BindProgress.BIND_OVER, ((BleBind) steps.getAdapter().getItem(5)).bindProgress);
        await("setup chain", () -> events.has(MsgEventType.msgType_DEVICE_INFO, 1));
    }

    @Test
    public void aBindTimeoutDoesNotBlockLaterConnections() throws Exception {
        StandInDevices.add(app, MAC, "AMSU_E1234", true);
        startStack();
        BleDevice chosen = StandInDevices.boundDevice(MAC, "AMSU_E1234", -45);
        StatusConstants.IN_BIND = true; // a bind that never got its answer
        // The bind started 31 seconds ago; the test expects it not to block the connections that
        // follow.
        StatusConstants.BIND_START_TIME = System.currentTimeMillis() - 31000;

        BleMainProxy.getInstance().connectDevice(chosen);
        // The first call's event is already recorded when connectDevice returns, so it is checked
        // without await.
        assertTrue(events.has(MsgEventType.msgType_Connect, 2));
        BleMainProxy.getInstance().connectDevice(chosen);

        // After the second call, a connection and the full setup chain must follow.
        await("connection", () -> events.has(MsgEventType.msgType_Connect, 1));
        await("setup chain", () -> events.has(MsgEventType.msgType_DEVICE_INFO, 1));
    }

    @Test
    public void unbindingForgetsTheDevice() throws Exception {
        StandInDevice device = connectBoundDevice();
        // A stored Wi-Fi name that the release is expected to clear.
        SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "Home");

        DeviceCmdUtil.sendReleaseBle(MAC);
        await("release", () -> events.last(MsgEventType.msgType_RELEASE) != null);
        // after finds the connection event recorded after the release; its value 0 shows that the
        // link dropped.
        await("the device drops the link", () -> events.after(MsgEventType.msgType_RELEASE, MsgEventType.msgType_Connect) != null);
        assertEquals(0, events.after(MsgEventType.msgType_RELEASE, MsgEventType.msgType_Connect).singleValue);

        assertEquals(MAC, events.last(MsgEventType.msgType_RELEASE).msg);
        assertFalse(device.isBound());
        // Releasing removes the device from storage and clears BLE_CUR_CONNECT as well as the
        // device's bound state.
        assertTrue(BleDeviceDataUtils.getInstance(app).getBleDeviceList().isEmpty());
        assertNull(BleMainProxy.BLE_CUR_CONNECT);
        assertEquals("", SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY));
    }

    @Test
    public void selfCheckClearStorageAndLightModeCommands() throws Exception {
        System.setProperty(StandInDevice.SPEED_PROPERTY, "20"); // the device stores ECG data quickly
        StandInDevice device;
        try {
            device = connectBoundDevice();
        } finally {
            // Cleared in finally so the setting cannot leak into later tests, even if connecting
            // fails.
            System.clearProperty(StandInDevice.SPEED_PROPERTY);
        }

        DeviceCmdUtil.sendDeviceInfo(MAC);
        await("self-check", () -> events.last(MsgEventType.device_info) != null);
        assertEquals("心率传感器ID检查结果:正确;加速度传感器ID检查结果:正确;Flash芯片ID检查结果:正确",
                events.last(MsgEventType.device_info).msg);

        await("stored data", () -> {
            // queryZone is sent again on each poll, so the condition sees a fresh answer until
            // stored data is reported.
            DeviceCmdUtil.queryZone(MAC);
            MessageEvent zone = events.last(MsgEventType.msgType_Zone);
            return zone != null && zone.singleValue > 0;
        });
        assertEquals(128 * 1024, events.last(MsgEventType.msgType_Zone).testIndex);

        DeviceCmdUtil.sendClear(MAC);
        // Waits for a storage report recorded after the clear, which must then be 0.
        await("storage after clearing", () -> events.after(MsgEventType.msgType_Clear, MsgEventType.msgType_Zone) != null);
        assertEquals(0, events.after(MsgEventType.msgType_Clear, MsgEventType.msgType_Zone).singleValue);

        // Sets mode 2 from 7 to 20, and the device's fields must then hold those values.
        DeviceCmdUtil.sendLightModel(2, 7, 20);
        await("light mode", () -> events.last(MsgEventType.msgType_Light) != null);
        assertEquals(2, device.lightMode);
        assertEquals(7, device.lightStart);
        assertEquals(20, device.lightEnd);

        assertTrue(DeviceCmdUtil.getLightModel(MAC));
        // Reading back updates the SER_LIGHT fields later, so the test waits on the mode before
        // checking start and end.
        await("light mode read back", () -> StatusConstants.SER_LIGHT_SETTING == 2);
        assertEquals(7, StatusConstants.SER_LIGHT_START);
        assertEquals(20, StatusConstants.SER_LIGHT_END);
    }

    @Test
    public void settingTheWifiStoresItInTheDeviceAndReadsItBack() throws Exception {
        StandInDevice device = connectBoundDevice();
        // One Wi-Fi report arrives during connection; before is taken so the new report can be
        // told apart from it.
        await("Wi-Fi read at connection", () -> events.count(MsgEventType.msgType_Offline_WIFI_Data) == 1);
        assertEquals("", events.last(MsgEventType.msgType_Offline_WIFI_Data).msg); // none stored yet
        int before = events.count(MsgEventType.msgType_Offline_WIFI_Data);
        // The password goes into BleConstants before setWifiName, which takes only the name.
        BleConstants.TEMP_WIFI_PWD = "pass-1234";

        DeviceCmdUtil.setWifiName("Home-5G", MAC);
        await("wifi", () -> events.count(MsgEventType.msgType_Offline_WIFI_Data) > before);

        // The read-back joins the name and password with a comma.
        assertEquals("Home-5G,pass-1234", events.last(MsgEventType.msgType_Offline_WIFI_Data).msg);
        assertEquals("Home-5G", device.wifiName);
        assertEquals("pass-1234", device.wifiPwd);
    }

    @Test
    public void liveHeartRateStepsWarningsAndEcgArrive() throws Exception {
        // a warning takes 15 packets (a minute) of standing still: the sample data with its step count held
        String still = new String(StandInDevice.class.getResourceAsStream("standin_device_data.txt").readAllBytes(),
                StandardCharsets.UTF_8).replaceAll("(?m)^(\\d+) \\d+ ", "$1 1000 ");
        // The regex replaces each line's second field with 1000, so "90 123 16 …" becomes "90 1000
        // 16 …". The file is deleted and both properties cleared in finally.
        File data = File.createTempFile("still", ".txt");
        Files.write(data.toPath(), still.getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInDevice.DATA_PROPERTY, data.getPath());
        System.setProperty(StandInDevice.SPEED_PROPERTY, "20");
        try {
            final List<int[]> ecg = new ArrayList<>();
            // The list is locked both here and at the assertions because the listener may run on
            // another thread.
            BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(samples -> {
                synchronized (ecg) {
                    ecg.add(samples);
                }
            });
            StatusConstants.IS_START_ECG = true;
            StatusConstants.IS_START_WARM = true;
            // The warning limits are 70 and 40, and both live heart rates the test accepts, 75 and
            // 115, are above 70.
            StatusConstants.WARM_FAST_HEART = 70;
            StatusConstants.WARM_SLOW_HEART = 40;
            connectBoundDevice();

            await("heart rate warning", () -> events.has(MsgEventType.msgType_Warm, 1));

            SynthesizeEntity live = events.last(MsgEventType.msgType_Synthesize).Synthesize;
            assertTrue(live.hr == 75 || live.hr == 115);
            assertEquals(3650, live.temp);
            assertEquals(16, live.breathe);
            assertEquals(38, live.rmssd);
            assertFalse(events.has(MsgEventType.msgType_Warm, 0));
            synchronized (ecg) {
                // At least 15 × 15 = 225 groups, each of ten samples.
                assertTrue(ecg.size() >= 15 * 15);
                assertEquals(10, ecg.get(0).length);
            }
        } finally {
            System.clearProperty(StandInDevice.DATA_PROPERTY);
            System.clearProperty(StandInDevice.SPEED_PROPERTY);
            data.delete();
        }
    }

    @Test
    public void recordingWritesTheEcgToAFile() throws Exception {
        System.setProperty(StandInDevice.SPEED_PROPERTY, "20");
        try {
            final int[] packets = {0};
            BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(data -> packets[0]++);
            connectBoundDevice();
            BleConstants.oneSecondFrame = 250; // as an opened offline report leaves it
            String path = BleServiceProxy.getInstance().startRecording();
            // Counting starts from the packet total at the moment recording begins, so all 40
            // awaited packets fall inside the recording.
            final int start = packets[0];
            await("ECG", () -> packets[0] - start >= 40);

            String[] paths = BleServiceProxy.getInstance().stopRecording();

            assertEquals(path, paths[0]);
            File file = new File(path);
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The file head records 150 as the sample frequency even though oneSecondFrame was
                // set to 250.
                assertEquals(150, FileWriteHelper.readEcgFileHead(in).sampleFre);
            }
            // Two bytes per sample after the head: at least 300 samples, and a whole number of
            // ten-sample groups.
            long samples = (file.length() - FileWriteHelper.HEAD_LENGTH) / 2;
            assertTrue(samples >= 300);
            assertEquals(0, samples % 10);
            // stopRecording returns a second path, and that file must exist too.
            assertTrue(new File(paths[1]).exists());
        } finally {
            System.clearProperty(StandInDevice.SPEED_PROPERTY);
        }
    }

    @Test
    public void stepCountsAboveTheShortRangeGiveTheRightSteps() throws Exception {
        File data = File.createTempFile("standin", ".txt");
        StringBuilder lines = new StringBuilder();
        // Each count is written on four lines, 16 in all, and the other fields are the same on
        // every line.
        for (int count : new int[]{32750, 32760, 32770, 32790}) {
            for (int second = 0; second < 4; second++) lines.append("90 ").append(count).append(" 16 45 12 38 100 3650 :\n");
        }
        Files.write(data.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInDevice.DATA_PROPERTY, data.getPath());
        System.setProperty(StandInDevice.SPEED_PROPERTY, "20");
        try {
            connectBoundDevice();
            await("four packets", () -> events.count(MsgEventType.msgType_Synthesize) >= 4);

            // The expected steps are the differences between counts, 32770 − 32760 = 10 and 32790
            // − 32770 = 20. The pair 10, 20 appears in a row only if crossing 32767, the largest
            // short, is handled.
            List<Integer> steps = new ArrayList<>();
            for (MessageEvent e : events.list) {
                if (e.messageType == MsgEventType.msgType_Synthesize) steps.add(e.Synthesize.step);
            }
            // the count passes 32767 between the packets of 32760 and 32770 steps
            assertTrue(steps.toString(), Collections.indexOfSubList(steps, Arrays.asList(10, 20)) >= 0);
        } finally {
            System.clearProperty(StandInDevice.DATA_PROPERTY);
            System.clearProperty(StandInDevice.SPEED_PROPERTY);
            data.delete();
        }
    }

    @Test
    public void theFirmwareCheckAsksTheServerAndOffersItsVersion() throws Exception {
        StubServer.startForTests(); // the firmware presenter's base URL is the setting hx.server.url
        connectBoundDevice();
        DeviceUpdateManager manager = new DeviceUpdateManager(activity);
        final String[] offered = new String[1];
        manager.setOnDeviceUpdateListener((version, path) -> offered[0] = version + " " + path);

        // The check ends in an AlertDialog offer, and the test presses its positive button.
        manager.uploadHardWare(true);
        await("update offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("V0.5.2", StatusConstants.AFTER_UPDATE_VERSION);
        // The connected device's V0.4.0 is kept under FORCED_FIRMWARE_KEY, and the listener
        // receives the offered version and a path on the test server.
        assertEquals("V0.4.0", SharedPreferencesUtil.getStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY));
        assertTrue(offered[0], offered[0].startsWith("V0.5.2 " + System.getProperty("hx.server.url")));
        // Releases the manager so it does not outlive the test.
        manager.onDestroy();
    }

    /** The firmware update screen, as a host that sets no update listener shows it. */
    private DeviceUpdateFrag updateScreen() {
        // Only the target version goes into the arguments, and no update listener is set.
        DeviceUpdateFrag frag = new DeviceUpdateFrag();
        Bundle args = new Bundle();
        args.putString("version", "V0.5.2");
        frag.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        return frag;
    }

    /** What the DFU service broadcasts about its transfer. */
    private void dfuReports(Intent intent) {
        // Sent as a local broadcast with an address other than MAC; idling the main looper lets
        // the fragment's receiver run before the test continues.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:11:22:33:44:56"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Fragment frag, int id) {
        return ((TextView) frag.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void anUpdateScreenWithoutAListenerShowsTheCompletedUpdate() {
        // A current device plus the version expected after the update, so completion can write
        // that version into the device.
        BleMainProxy.BLE_CUR_CONNECT = StandInDevices.boundDevice(MAC, "AMSU_E1234", -45);
        StatusConstants.AFTER_UPDATE_VERSION = "V0.5.2";
        DeviceUpdateFrag frag = updateScreen();

        // A progress broadcast carrying PROGRESS_COMPLETED marks the transfer as done.
        dfuReports(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));

        assertEquals(app.getString(R.string.ble_device_news), text(frag, R.id.deviceUpdateSuccess));
        assertEquals("V0.5.2", BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion());
    }

    @Test
    public void anUpdateScreenWithoutAListenerShowsTheFailedUpdate() {
        DeviceUpdateFrag frag = updateScreen();

        // A disconnect error of the other type ends the transfer in failure; the screen must show
        // the failure text and a MaterialDialog.
        dfuReports(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));

        assertEquals(app.getString(R.string.Firmware_update_failure), text(frag, R.id.deviceUpdateSuccess));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheUpdateScreenStopsItsSearchForTheDeviceInUpdateMode() {
        BleMainProxy.BLE_CUR_CONNECT = StandInDevices.boundDevice(MAC, "AMSU_E1234", -45);
        DeviceUpdateFrag frag = updateScreen();
        BluetoothAdapter adapter = StandInDevices.adapter(app);
        frag.onDownloadSuccess(); // the package is in: the device is told to enter update mode and the search starts
        // The search registers exactly one LE scan callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        activity.getSupportFragmentManager().beginTransaction().remove(frag).commitNow();

        // Removing the fragment must unregister that callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void leavingTheUpdateScreenWhileItsRequestsRunIsSafe() throws Exception {
        StatusConstants.CUR_BATTERY_VALUE = 86; // enough to update: the screen asks for the package's size
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the size is in before the screen goes
        try {
            DeviceUpdateFrag frag = updateScreen();
            // the download reports on its own thread: one report is on its way as the user leaves
            Thread download = new Thread(() -> frag.onDownloadProgress(50, 1024, 2048));
            download.start();
            // join makes sure the progress report has been handed over before the fragment is
            // removed.
            download.join();
            activity.getSupportFragmentManager().beginTransaction().remove(frag).commitNow();

            // Success and failure are reported after removal; the test passes if nothing throws
            // while they and the queued main-thread work run.
            frag.onDownloadSuccess();
            frag.onDownloadFailure();
            shadowOf(Looper.getMainLooper()).idle(); // the reports and the size's answer arrive
        } finally {
            // Restores the normal AsyncTask executor for later tests.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
