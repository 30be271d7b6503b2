/*
 * Drives ReportDetailNewAct, and once ReportDetailAct, under Robolectric against the test server,
 * with a new user logged in before each test. Records are posted through sport/add, or built as a
 * device ECG file and posted to device/ecg, and their ids reach the screen as the "id" extra. The
 * "off_line" extra picks the mode: 0 shows the stored record, and 1 fetches and parses its ECG
 * first. A live recording passes a SportEntity as "entity" instead. Each test waits with
 * TestSupport.idleUntil for the screen's asynchronous work, then checks the views, the last toast,
 * the record read back through ReportJobs.sport and the SportEntity the share button hands to
 * ShareAct.
 */
package com.jalroto.hx.ui.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.*;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.*;
import com.jalroto.hx.entity.ReportEntity;
import com.jalroto.hx.entity.SportEntity;
import com.jalroto.hx.request.*;
import com.jalroto.hx.util.DateUtil;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.*;

import okhttp3.*;

/** The report screen in its three modes, the remark edited from it, and the older report screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportDetailNewActTest {

    /**
     * Fixed start time in epoch milliseconds; heart-rate times are offsets from it, and the
     * expected clock strings are produced by DateUtil, so the checks do not depend on the
     * machine's time zone.
     */
    private static final long T = 1_700_000_000_000L;

    /**
     * JUnit gives each test a new folder for the ECG files it writes and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The logged-in user's phone, which the offline upload also sends as a form field.
     */
    private String phone;

    /**
     * Runs before every test, so each test starts logged in as a user of its own;
     * aRefusedRecordIsShown clears the saved cookies to end that session.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        phone = TestSupport.newUser("123456");
        TestSupport.logIn(phone, "123456");
    }

    /** Posts a record as the app does (sport/add) and returns its id. */
    private static int addRecord(Object... pairs) throws Exception {
        Map<String, Object> fields = new HashMap<>();
        // Arguments are read as name then value; an odd count fails on the last name, and a
        // repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
        // The server returns the new record's id in errDesc; optInt gives 0 if it is absent or not
        // a number.
        return TestSupport.call("POST", HttpConstants.SPORT_ADD_URL, fields).optInt("errDesc");
    }

    /**
     * Both extras are ints; with off_line 1 the screen fetches and parses the record's ECG file,
     * as the two offline tests rely on.
     */
    private static Intent open(int id, int offLine) {
        return new Intent(RuntimeEnvironment.getApplication(), ReportDetailNewAct.class)
                .putExtra("id", id).putExtra("off_line", offLine);
    }

    private static String text(android.app.Activity a, int id) {
        // Throws if the id is missing from the layout or is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The record that the share button hands to ShareAct. */
    private static SportEntity shared(ReportDetailNewAct screen) {
        // The click starts ShareAct; Robolectric records the intent instead of launching it, so
        // getNextStartedActivity returns it.
        screen.findViewById(R.id.right_layer).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareAct.class.getName(), share.getComponent().getClassName());
        // The shared record sits in a ReportEntity parcelable under "entity", so its sport field
        // shows what the screen holds after editing or analysis.
        return share.<ReportEntity>getParcelableExtra("entity").sport;
    }

    @Test
    public void aStoredReportIsShownAndItsRemarkEdited() throws Exception {
        // The arrhythmia JSON holds 2 premature beats and 1 tachycardia episode, which the screen
        // is expected to total as 3.
        int id = addRecord("timestamp", T, "ahr", 80, "maxhr", 120, "maxhrTime", T + 60_000, "minhr", 60,
                "minhrTime", T + 8_000, "calorie", 15.6f, "fatBurningEfficiency", 0.575f, "remark", "早饭后",
                "arhythmia", "{\"pvc\":{\"count\":2,\"time\":[]},\"tachycardia\":{\"count\":1,\"time\":[]}}");
        ReportDetailNewAct screen = Robolectric.buildActivity(ReportDetailNewAct.class,
                open(id, 0).putExtra("is_analyze", 1)).setup().get();
        // The record loads asynchronously, so nothing else is checked until the average heart rate
        // 80 appears.
        TestSupport.idleUntil("report shown", () -> "80".equals(text(screen, R.id.tv_avg_hr)));

        // maxhrTime is 60 s after T and minhrTime 8 s after it, each shown as HH:mm:ss.
        assertEquals(DateUtil.getTimeFormat(T + 60_000, "HH:mm:ss"), text(screen, R.id.tv_h_time2));
        assertEquals(DateUtil.getTimeFormat(T + 8_000, "HH:mm:ss"), text(screen, R.id.tv_l_time2));
        assertEquals(screen.getString(R.string.ecg_tips4, "3"), text(screen, R.id.tv_exc_total));
        // Efficiency 0.575 must read 57% and calorie 15.6 must read 16, which fixes how the screen
        // rounds each.
        assertEquals("57%", text(screen, R.id.tv_xiaolv));
        assertEquals("16", text(screen, R.id.tv_xiaohao));
        assertEquals("早饭后", text(screen, R.id.tv_edit_input));
        screen.showTips("心率过快"); // as MainAct passes a heart-rate warning to the screen on top
        assertEquals("心率过快", text(screen, R.id.tv_top_tips));
        // Idling the main looper lets the layout pass run; before it the row has no size and would
        // not count as visible.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.graphics.Rect row = new android.graphics.Rect();
        // The warning must be laid out with a nonzero height, not just have its text set.
        assertTrue("warning row on screen", screen.findViewById(R.id.tips_layer).getGlobalVisibleRect(row)
                && row.height() > 0);

        screen.findViewById(R.id.edit_layer).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // The remark screen receives the id as a string extra, not an int.
        assertEquals(String.valueOf(id), edit.getStringExtra("id"));
        ReportRemarkAct remark = Robolectric.buildActivity(ReportRemarkAct.class, edit).setup().get();
        ((EditText) remark.findViewById(R.id.et_input)).setText(" 晚饭后 ");
        remark.findViewById(R.id.right_layer).performClick();
        // Saving talks to the server before the remark screen finishes, so isFinishing marks the
        // end of the request.
        TestSupport.idleUntil("remark saved", remark::isFinishing);
        assertEquals("保存成功", TestSupport.lastToast());
        // Robolectric does not pass results between activities itself, so the remark screen's
        // result code and intent are handed to the report screen as onActivityResult would get
        // them.
        shadowOf(screen).receiveResult(edit, shadowOf(remark).getResultCode(), shadowOf(remark).getResultIntent());
        // The entered " 晚饭后 " has lost its spaces on the screen, on the server and in the shared
        // record alike.
        assertEquals("晚饭后", text(screen, R.id.tv_edit_input));
        assertEquals("晚饭后", ReportJobs.sport(id).getString("remark"));
        assertEquals("晚饭后", shared(screen).remark);
    }

    @Test
    public void anOfflineReportIsDownloadedAnalysedAndUpdated() throws Exception {
        // ReportJobs.offlineFile writes the recording in the device's packet format into a temp
        // file.
        File file = ReportJobs.offlineFile(tmp.newFile("device.ecg"));
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("phone", phone).addFormDataPart("timestamp", String.valueOf(T))
                .addFormDataPart("ecFile", "device.ecg", RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // A fresh OkHttpClient carries none of the app client's cookies; the phone form field
        // names the owner of the upload.
        String reply = new OkHttpClient().newCall(new Request.Builder().url(HttpConstants.BASE_URL + "device/ecg")
                .post(body).build()).execute().body().string();
        // The reply's errDesc holds the id of the record created from the file.
        int id = new JSONObject(reply).getInt("errDesc");

        ReportDetailNewAct screen = Robolectric.buildActivity(ReportDetailNewAct.class, open(id, 1)).setup().get();
        // Two dialogs appear over the run; the test waits until the later one, the parse dialog,
        // has closed.
        TestSupport.idleUntil("analysis shown", () -> ShadowDialog.getShownDialogs().size() == 2
                && !ShadowDialog.getLatestDialog().isShowing());
        // After parsing, the screen posts the analysed values, and the success toast shows that
        // the server accepted them.
        TestSupport.idleUntil("server's answer", () -> "保存成功".equals(TestSupport.lastToast()));

        // Read back from the server, so the following checks cover what the screen uploaded, not
        // just what it shows.
        JSONObject sport = ReportJobs.sport(id);
        assertEquals(1, sport.getInt("isAnalyze"));
        assertEquals(String.valueOf(sport.getInt("ahr")), text(screen, R.id.tv_avg_hr));
        assertEquals(115, sport.getInt("maxhr"));
        // Each packet holds 2 s, so a pair is 4 s; the 4th pair starts at 3 × 4000 = 12 000 ms,
        // where the 115/min stretch begins.
        assertEquals(T + 3 * 4000, sport.getLong("maxhrTime")); // the 4th pair of packets
        assertEquals(1, new JSONObject(sport.getString("arhythmia")).getJSONObject("pvc").getInt("count"));
        // The recording is 30 s long.
        assertEquals(30, sport.getInt("time"));
        assertEquals(1026, sport.getInt("steps"));
        // Only checks that an xlm value was computed and stored.
        assertTrue(sport.getInt("xlm") > 0);
        // The shared entity carries the analysed steps, not the values the record had before
        // analysis.
        assertEquals(1026, shared(screen).steps);
    }

    /** Opens the screen on a live recording, as SportManager does when a recording ends. */
    private static void openLive(String ec) {
        // Only the timestamp and the ECG path are set; the screen uploads the rest.
        SportEntity live = new SportEntity();
        live.timestamp = T;
        live.ec = ec;
        // There is no id extra; the entity stands for a recording that has not yet been stored.
        Robolectric.buildActivity(ReportDetailNewAct.class, new Intent(RuntimeEnvironment.getApplication(),
                ReportDetailNewAct.class).putExtra("off_line", 0).putExtra("is_analyze", 1).putExtra("entity", live)).setup();
    }

    @Test
    public void aFailedEcgUploadIsShown() throws Exception {
        // An empty file, which the server rejects with its own message.
        String ec = tmp.newFile("empty.ecg").getPath();
        openLive(ec);
        TestSupport.idleUntil("the server's refusal shown", () -> "文件为空".equals(TestSupport.lastToast()));

        // without the network
        OkHttpClient online = TestSupport.intercept(chain -> {
            // Every request through the app's client fails, as if the phone had no network.
            throw new IOException("offline");
        });
        // The finally block restores the client even if the wait fails, so later tests are not
        // left offline.
        try {
            openLive(ec);
            // A failed request shows the app's default error message.
            String error = RuntimeEnvironment.getApplication().getString(R.string.default_error_msg);
            TestSupport.idleUntil("the error shown", () -> error.equals(TestSupport.lastToast()));
        } finally {
            TestSupport.restoreClient(online);
        }
    }

    @Test
    public void aRefusedRecordIsShown() throws Exception {
        // Clearing the saved cookies means the server no longer sees the login, so the record
        // upload is refused.
        new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).clear(); // the session has ended
        // No ECG file is given, so the refusal comes from posting the record itself.
        openLive(null);
        TestSupport.idleUntil("the server's refusal shown", () -> "请先登录".equals(TestSupport.lastToast()));
    }

    @Test
    public void theOlderReportScreenShowsAStoredReport() throws Exception {
        // time is in seconds: 600 s, which is 10 minutes.
        int id = addRecord("timestamp", T, "time", 600, "ahr", 80, "maxhr", 120, "minhr", 60, "steps", 4321,
                "arhythmia", "{\"pvc\":{\"count\":2,\"time\":[]}}");
        // The older screen takes the same id and off_line extras.
        ReportDetailAct screen = Robolectric.buildActivity(ReportDetailAct.class, open(id, 0)).setup().get();
        TestSupport.idleUntil("report shown", () -> "4321".equals(text(screen, R.id.tv_step)));

        assertEquals(DateUtil.secToTime(screen, 600), text(screen, R.id.tv_ecg_time1));
        // The end is T + 600 × 1000 ms, and the two times are joined by "至".
        assertEquals(DateUtil.timeFormartHR(T) + "至" + DateUtil.timeFormartHR(T + 600_000), text(screen, R.id.tv_ecg_time2));
        // Premature beats are the only arrhythmia stored, so both format arguments are their
        // count, 2.
        assertEquals(screen.getString(R.string.ecg_top_tip_7, "2", "2"), text(screen, R.id.tv_ecg_tips2));
    }

    @Test
    public void aFailedDownloadClosesTheLoadingDialog() throws Exception {
        // The ec URL points to a file the server does not have, so the download fails.
        int id = addRecord("timestamp", T, "ec", HttpConstants.BASE_URL + "files/none.ecg");

        Robolectric.buildActivity(ReportDetailNewAct.class, open(id, 1)).setup();
        TestSupport.idleUntil("parse dialog shown", () -> ShadowDialog.getShownDialogs().size() == 2);
        // The dialog is captured while it is showing, so the next wait watches that dialog even if
        // another one opens later.
        Dialog parsing = ShadowDialog.getLatestDialog();
        // The test passes only if the failed download still closes the parse dialog.
        TestSupport.idleUntil("parse dialog closed", () -> !parsing.isShowing());
    }
}
