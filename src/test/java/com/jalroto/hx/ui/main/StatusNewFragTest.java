/*
 * Drives StatusNewFrag against the StandInDevices BLE device and the TestSupport server. One test
 * checks that the fragment resumes when it is popped back off the back stack. The other test
 * connects a device through BleMainProxy and waits for battery, heart rate and steps to reach the
 * views. It then starts and stops a recording, checks the SportEntity handed to
 * ReportDetailNewAct, and checks that the report screen posts the record. tearDown unbinds the
 * proxy and resets library state so no connection carries into the next test.
 */
package com.jalroto.hx.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.*;
import com.jalroto.amsu_lib_ble2.*;
import com.jalroto.amsu_lib_ble2.constants.*;
import com.jalroto.amsu_lib_ble2.entity.*;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.entity.*;
import com.jalroto.hx.service.LocationForegoundService;
import com.jalroto.hx.ui.report.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import static com.jalroto.amsu_lib_ble2.StandInDevices.await;

/** The status tab with the stand-in device: live values, a recording, and its report posted to the server. */
@RunWith(RobolectricTestRunner.class)
public class StatusNewFragTest {

    private static final String MAC = "C0:11:22:33:44:66";

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Playback speed 10 compresses device time, and the sleep further down relies on it: 3.5 s
        // of wall time is 35 s of data.
        System.setProperty("ble.standin.speed", "10");
        TestSupport.freshEventBus();
    }

    @After
    public void tearDown() {
        System.clearProperty("ble.standin.speed");
        BleMainProxy.getInstance().unBindAll();
        StandInDevices.resetLibraryState();
    }

    @Test
    public void theTabComesBackFromTheBackStack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StatusNewFrag frag = StatusNewFrag.newInstance();
        // commitNow attaches frag synchronously, so frag is resumed before it is replaced.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new android.support.v4.app.Fragment()).addToBackStack(null).commit();
        // Runs the queued replace so the back stack holds an entry, which popBackStackImmediate
        // then reverses to bring frag back.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(frag.isResumed());
    }

    @Test
    public void aRecordingIsMeasuredReportedAndPosted() throws Exception {
        String phone = TestSupport.newUser("123456");
        UserInfoEntity user = TestSupport.logIn(phone, "123456");
        Application app = RuntimeEnvironment.getApplication();
        StandInDevices.setUp(app);
        // Passes the logged-in user's id into the library configuration before the device is added
        // and connected.
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, user.id, StatusConstants.LoginWay.phone);
        StandInDevices.add(app, MAC, "AMSU_E5678", true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StatusNewFrag frag = StatusNewFrag.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        View root = frag.getView();
        BleMainProxy.getInstance().init(activity, BleConstants.bleConfiguration);
        BleDevice chosen = StandInDevices.boundDevice(MAC, "AMSU_E5678", -45);
        BleMainProxy.getInstance().connectDevice(chosen);

        // live values: battery, heart rate and steps from the device
        TextView power = root.findViewById(R.id.tv_power);
        TextView heart = root.findViewById(R.id.tv_heart);
        // await polls the condition until it holds, so the battery event may arrive at any point
        // after connecting.
        await("battery", () -> power.getText().length() > 0);
        assertEquals(View.VISIBLE, power.getVisibility());
        assertEquals("86%", power.getText().toString());
        // a tab first opened on the live link shows the battery at once
        StatusNewFrag opened = StatusNewFrag.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, opened).commitNow();
        TextView restored = opened.getView().findViewById(R.id.tv_power);
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals("86%", restored.getText().toString());
        activity.getSupportFragmentManager().beginTransaction().remove(opened).commitNow();
        await("heart rate", () -> heart.getText().toString().matches("\\d+"));

        // Clearing the started services makes getNextStartedService return the one that the start
        // button launches.
        shadowOf(app).clearStartedServices();
        root.findViewById(R.id.tv_start).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationForegoundService.class.getName(), service.getComponent().getClassName());
        // Runs onStartCommand on the started service so its foreground notification exists to be
        // read.
        LocationForegoundService foreground = Robolectric.buildService(LocationForegoundService.class, service)
                .create().startCommand(0, 1).get();
        assertEquals("实时数据采集中", shadowOf(shadowOf(foreground).getLastForegroundNotification()).getContentText());
        TextView steps = root.findViewById(R.id.tv_step);
        Thread.sleep(3500); // 35 s of device data at speed 10
        await("steps", () -> Integer.parseInt(steps.getText().toString()) > 0);
        // the data file (steps 1000 to 1036) has looped: the count rises by its advance, with no jump
        assertTrue(steps.getText().toString(), Integer.parseInt(steps.getText().toString()) <= 2 * 36);

        // A second press on the same button stops the recording, and the confirm dialog's positive
        // button ends it.
        root.findViewById(R.id.tv_start).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportDetailNewAct.class.getName(), report.getComponent().getClassName());
        SportEntity entity = report.getParcelableExtra("entity");
        assertTrue(entity.steps > 0 && entity.distance > 0);
        // The bounds are wide because the recorded time depends on real scheduling around the 3.5
        // s sleep.
        assertTrue("about 35 s recorded, reported as " + entity.time, entity.time >= 20 && entity.time <= 60);
        // Distance is steps × height × 0.5 / 100. For example, 100 steps at height 172 gives 100 ×
        // 172 × 0.5 / 100 = 86.
        assertEquals(entity.steps * user.height * 0.5f / 100, entity.distance, 0.01f);
        // Calories are 0.026 × steps × weight / 50, rounded to one decimal. For example, 100 steps
        // at weight 65 gives 3.38, ×10 = 33.8, rounded to 34, so 3.4. The 0.051 tolerance allows
        // one rounding step of difference.
        assertEquals(Math.round(0.026 * entity.steps * user.weight / 50 * 10) / 10f, entity.calorie, 0.051f);
        assertTrue(entity.maxhr >= 110 && entity.minhr <= 80);
        ArhythmiaEntity arhythmia = new com.google.gson.Gson().fromJson(entity.arhythmia, ArhythmiaEntity.class);
        assertTrue(arhythmia.pvc.count >= 1);

        // the report screen uploads the ECG file and posts the record
        ReportDetailNewAct screen = Robolectric.buildActivity(ReportDetailNewAct.class, report).setup().get();
        // Blocks until the server has received a record whose timestamp matches the entity.
        JSONObject posted = ReportJobs.awaitRecord(entity.timestamp);
        assertEquals(entity.steps, posted.getInt("steps"));
        // The ec field must point under the server's files/ path, which shows the ECG file was
        // uploaded before the record was posted.
        assertTrue(posted.getString("ec").startsWith(TestSupport.server().baseUrl() + "files/"));
        assertEquals(String.valueOf(entity.steps), ((TextView) screen.findViewById(R.id.tv_sport_step)).getText());
        // a remark edited now goes to the new record
        String id = String.valueOf(posted.getInt("id"));
        // The click is repeated until the started editor carries the posted id, because the id may
        // reach the screen after it opened.
        TestSupport.idleUntil("the new record's id", () -> {
            screen.findViewById(R.id.edit_layer).performClick();
            return id.equals(shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
        });
    }
}
