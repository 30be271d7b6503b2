/*
 * Checks the report tab of MainAct: figures from a report stored on the stub server, derived risk
 * and intensity values, prompts for new or unconnected users, and links to other screens. Each
 * test makes a fresh user with a chosen age and blood pressure, stores one report at time T, then
 * opens MainAct and finds IndexReportFrag's view. setUp resets the static new-user and BLE flags
 * that several tests change. waitForText idles the looper until a view shows the expected text,
 * since the report loads in the background.
 */
package com.jalroto.hx.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.jalroto.amsu_lib_ble2.StandInDevices;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.UpdateTodayEvent;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.me.TipsAct;
import com.jalroto.hx.ui.report.DiseaseDetailAct;
import com.jalroto.hx.ui.report.EcgNewAct;
import com.jalroto.hx.ui.report.Reports;
import com.jalroto.hx.ui.report.SportDetailAct;
import com.jalroto.hx.ui.report.StatisticsAct;
import com.jalroto.hx.util.UserUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The report tab of MainAct: the latest report from the stub server, its figures, prompts and links. */
@RunWith(RobolectricTestRunner.class)
public class IndexReportFragTest {

    /**
     * Fixed report time; the expected high and low heart-rate times are T plus 60000 and 120000
     * ms.
     */
    private static final long T = 1765000000000L;
    private MainAct act;
    private View root;

    @Before
    public void setUp() {
        TestSupport.server();
        Constants.IS_NEW_USER = false;
        // Connected by default so the search prompt stays away; the no-device test sets this to
        // false itself.
        StatusConstants.BLE_CONNECT = true;
    }

    /** A fresh user with this age and blood pressure, logged in, with one report stored (extra fields given). */
    private void userWithReport(int age, String bp, Object... fields) throws Exception {
        String phone = TestSupport.newUser("123456");
        UserInfoEntity user = TestSupport.logIn(phone, "123456");
        Calendar born = Calendar.getInstance();
        // The birthday is the age in whole years before now, which drives the age term in the risk
        // figures.
        born.add(Calendar.YEAR, -age);
        user.birthday = born.getTimeInMillis();
        user.bp = bp;
        // The edited user is saved again so the tab reads this age and blood pressure.
        UserUtil.saveUser(user, phone);
        Reports.add(T, 70, fields);
    }

    private void openTab() {
        act = Robolectric.buildActivity(MainAct.class).setup().get();
        // The tab's view is taken from whichever fragment is an IndexReportFrag; assertNotNull
        // fails if the tab was not created.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof IndexReportFrag) root = f.getView();
        }
        assertNotNull(root);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void waitForText(final int id, final String value) {
        try {
            // On timeout the AssertionError is replaced by assertEquals, so the failure shows
            // expected and actual text.
            TestSupport.idleUntil("text " + value, () -> value.equals(text(id)));
        } catch (AssertionError e) {
            assertEquals(value, text(id));
        }
    }

    @Test
    public void showsLatestReportAndRefreshesWithoutPilingUpBars() throws Exception {
        userWithReport(40, "80/120", "remark", "after a run");
        openTab();
        // The remark is set last in the report, so once it shows, the other figures are loaded
        // too.
        waitForText(R.id.tv_edit_input, "after a run");

        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(T)), text(R.id.tv_time));
        assertEquals("72", text(R.id.tv_avg_hr));
        assertEquals("130", text(R.id.tv_h_hr));
        assertEquals("51", text(R.id.tv_l_hr));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(T + 60000)), text(R.id.tv_h_time2));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(T + 120000)), text(R.id.tv_l_time2));
        assertTrue(text(R.id.tv_exc_total), text(R.id.tv_exc_total).contains("9"));
        assertEquals("4321", text(R.id.tv_sport_step));
        assertEquals("89", text(R.id.tv_xiaohao));
        assertEquals("45%", text(R.id.tv_xiaolv));
        LinearLayout bars = root.findViewById(R.id.pace_layer);
        // Six pace bars, with the fourth showing 5; the same count after the refresh shows the
        // reload replaced the bars instead of adding six more.
        assertEquals(6, bars.getChildCount());
        assertEquals("5", ((TextView) bars.getChildAt(3).findViewById(R.id.tv_value)).getText().toString());

        // the report is edited on the server; the refresh event reloads it and replaces the bars
        Map<String, Object> edit = new HashMap<>();
        // The id of the latest report comes from the server's own API, so the PUT edits the report
        // this tab shows.
        edit.put("id", TestSupport.call("GET", HttpConstants.SPORT_LAST_URL, new HashMap<String, Object>())
                .getJSONObject("errDesc").getJSONObject("sport").getInt("id"));
        edit.put("remark", "edited");
        TestSupport.call("PUT", HttpConstants.SPORT_UPDATE_URL, edit);
        // The refresh event makes the tab load the report again.
        EventBus.getDefault().post(new UpdateTodayEvent());
        waitForText(R.id.tv_edit_input, "edited");
        assertEquals(6, bars.getChildCount());
    }

    /** Risk: averages plus (100-xlm)/10, plus age/10 past 35; a high blood pressure fixes hypertension at 50. */
    @Test
    public void riskFiguresFollowAgeScoreAndBloodPressure() throws Exception {
        userWithReport(40, "95/130");
        openTab();
        // Coronary risk is 14.9% at age 40 and 10.9% at age 30: the extra 4.0 is 40/10, and age 30
        // adds nothing because it is not past 35.
        waitForText(R.id.tv_guanxin, "14.9%");
        // "95/130" counts as high blood pressure and fixes hypertension at 50.0%, while "80/120"
        // gives the computed 30.9%.
        assertEquals("50.0%", text(R.id.tv_gaoya));
        assertEquals("21.3%", text(R.id.tv_dongmai));

        root.findViewById(R.id.tv_exc_into).performClick();
        Intent disease = shadowOf(act).getNextStartedActivity();
        assertEquals(DiseaseDetailAct.class.getName(), disease.getComponent().getClassName());
        // The detail screen receives the same hypertension value, with "xinli" at 10.2.
        assertEquals(50f, disease.getFloatExtra("gao", 0), 0.001f);
        assertEquals(10.2f, disease.getFloatExtra("xinli", 0), 0.001f);

        userWithReport(30, "80/120");
        openTab();
        waitForText(R.id.tv_guanxin, "10.9%");
        assertEquals("30.9%", text(R.id.tv_gaoya));
    }

    /** Intensity pie: rest, low and middle are floored percents, the high slice is what is left of 100. */
    @Test
    public void intensityPieTakesTheRemainderAsHigh() throws Exception {
        userWithReport(30, "", "remark", "pie");
        openTab();
        waitForText(R.id.tv_edit_input, "pie");
        PieDataSet set = ((PieChart) root.findViewById(R.id.pv_data)).getData().getDataSetByIndex(0);
        assertEquals(4, set.getEntryCount());
        // Rest, low and middle are 12, 25 and 37, which add to 74, so the high slice is 100 - 74 =
        // 26.
        float[] expected = {12, 25, 37, 26};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], set.getEntryForIndex(i).getValue(), 0.001f);
    }

    @Test
    public void aRecreatedMainShowsOneTabAtATime() throws Exception {
        userWithReport(30, "");
        // the recreated screen binds the BLE service once its permission request is answered
        StandInDevices.setUp(RuntimeEnvironment.getApplication());
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        try {
            // The me tab is selected before recreate, so restored fragments and the newly created
            // tab could both end up shown.
            controller.get().findViewById(R.id.btn_me).performClick();
            controller.recreate();
            MainAct main = controller.get();
            // After recreate exactly one tab may be visible, and still only one after tapping the
            // same tab again.
            assertEquals(1, shownTabs(main));
            main.findViewById(R.id.btn_me).performClick();
            assertEquals(1, shownTabs(main));
        } finally {
            // Destroyed in finally so the BLE service binding and library state never leak into
            // later tests, even on failure.
            controller.pause().stop().destroy();
            StandInDevices.resetLibraryState();
        }
    }

    private static int shownTabs(MainAct main) {
        // Pending hide and show transactions are committed first so isHidden reflects the last
        // click.
        main.getSupportFragmentManager().executePendingTransactions();
        int shown = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) shown++;
        }
        return shown;
    }

    @Test
    public void newUserSeesNoDataLayer() throws Exception {
        userWithReport(30, "");
        // Set after the report is stored, so the first-use layer shows although data exists.
        Constants.IS_NEW_USER = true;
        openTab();
        assertEquals(View.VISIBLE, root.findViewById(R.id.first_layer).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.ecg_layer).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.sport_layer).getVisibility());
    }

    @Test
    public void withoutDeviceAsksToSearchAndExplainsHow() throws Exception {
        userWithReport(30, "");
        StatusConstants.BLE_CONNECT = false;
        openTab();
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search.isShowing());
        // Going from the search prompt closes it and opens the how-to dialog, which closes on its
        // own button.
        search.findViewById(R.id.tv_goto).performClick();
        assertFalse(search.isShowing());
        Dialog how = ShadowDialog.getLatestDialog();
        assertTrue(how.isShowing());
        how.findViewById(R.id.tv_know).performClick();
        assertFalse(how.isShowing());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        userWithReport(30, "", "ec", "http://127.0.0.1/x.ecg", "remark", "links");
        openTab();
        waitForText(R.id.tv_edit_input, "links");
        root.findViewById(R.id.tv_ecg_into).performClick();
        Intent ecg = shadowOf(act).getNextStartedActivity();
        assertEquals(EcgNewAct.class.getName(), ecg.getComponent().getClassName());
        assertEquals("http://127.0.0.1/x.ecg", ecg.getStringExtra("ec"));
        // The ECG screen gets the report's high rate 130 and low-rate time T + 120000, the same
        // values the tab shows.
        assertEquals(130, ecg.getIntExtra("hrHigh", 0));
        assertEquals(T + 120000, ecg.getLongExtra("hrLowTime", 0));

        int[] ids = {R.id.iv_sport_in, R.id.iv_xiaozhishi, R.id.left_layer, R.id.right_layer};
        Class<?>[] screens = {SportDetailAct.class, TipsAct.class, StatisticsAct.class, BleDeviceActivity.class};
        // Bluetooth is reported enabled before the loop because the last link leads to the device
        // list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (int i = 0; i < ids.length; i++) {
            // Each link must start its own screen, matched by position in ids and screens.
            root.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
