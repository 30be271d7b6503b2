package com.jalroto.hx.util;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.*;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.main.IndexReportFrag;
import com.jalroto.hx.ui.report.ReportJobs;

import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

/** The cached live session and the rules that turn a session into its report values. */
@RunWith(RobolectricTestRunner.class)
public class SportManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FragmentActivity activity;
    private int mhr;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        String phone = TestSupport.newUser("123456");
        UserInfoEntity user = TestSupport.logIn(phone, "123456");
        user.weight = 60;
        user.height = 170;
        UserUtil.saveUser(user, phone);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mhr = 220 - UserUtil.getUser().age;
    }

    /** Heart rates at these shares of the user's maximum (220 - age). */
    private Integer[] hr(double... shares) {
        Integer[] hr = new Integer[shares.length];
        for (int i = 0; i < shares.length; i++) hr[i] = (int) Math.round(shares[i] * mhr);
        return hr;
    }

    private static String cache(long timestamp, int steps, float bmi, String ecgFile, Integer[] hr, Integer... rmssd) {
        RealCacheEntity c = new RealCacheEntity();
        c.timestamp = timestamp;
        c.steps = steps;
        c.userBMI = bmi;
        c.ecgFileName = ecgFile;
        c.hrList = new ArrayList<>(Arrays.asList(hr));
        c.rmssdList = new ArrayList<>(Arrays.asList(rmssd));
        c.sdnnList = c.pnn50List = c.rmssdList;
        c.distance = steps * 0.5;
        return new Gson().toJson(c);
    }

    @Test
    public void theReportTabOffersTheCachedSessionForUpload() throws Exception {
        BleConstants.oneSecondFrame = 150;
        String ecg = ReportJobs.realTimeFile(tmp.newFile("cached.ecg")).getPath();
        SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY,
                cache(1_600_000_000_000L, 5000, 25, ecg, hr(0.45, 0.45, 0.6, 0.75, 0.85), 5, 20, 60, 60));
        activity.getSupportFragmentManager().beginTransaction().add(IndexReportFrag.newInstance(), "report").commitNow();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JSONObject sport = ReportJobs.awaitRecord(1_600_000_000_000L);
        assertTrue(sport.getString("ec").startsWith(HttpConstants.BASE_URL + "files/"));
        assertEquals(2, sport.getInt("arhythmiaTimes")); // one premature beat, one fast episode
        assertEquals(20, sport.getInt("time"));
        assertEquals(2500.0, sport.getDouble("distance"), 1e-6);
        assertEquals("[5,20,60,60]", sport.getString("sdnn"));
        assertEquals("[5,20,60,60]", sport.getString("pnn50"));
        // 0.026 kcal per step per 50 kg
        assertEquals(156.0, sport.getDouble("calorie"), 1e-6);
        // zones of MHR: 40% up to half, 20% below 70%, 20% below 80%, 20% above
        JSONArray zones = new JSONArray(sport.getString("activityIntensity"));
        assertEquals(0.4, zones.getDouble(0), 1e-6);
        assertEquals(0.2, zones.getDouble(3), 1e-6);
        assertEquals(0.4, sport.getDouble("fatBurningEfficiency"), 1e-6); // 0.43 to one place
        assertEquals(55, sport.getInt("fatigueIndex")); // 20 + 10 ln(145 / 4)
        // ECG 98 * 0.4 + autonomic 63 * 0.3 + sport 100 * 0.2 + BMI 25 -> 72 * 0.1
        assertEquals(85, sport.getInt("xlm"));
        TestSupport.idleUntil("cache emptied", () ->
                "".equals(SharedPreferencesUtil.getStringValueFromSP(Constants.REAL_CACHE_KEY)));
        TextView shown = activity.getSupportFragmentManager().findFragmentByTag("report").getView().findViewById(R.id.tv_time);
        TestSupport.idleUntil("the tab shows the uploaded session", () ->
                DateUtil.getTimeFormat(1_600_000_000_000L, "yyyy.MM.dd HH:mm").equals(shown.getText().toString()));
    }

    @Test
    public void aRecordingWithoutATimeLabelKeepsTickingAndCaching() {
        SportManager manager = new SportManager(activity, null);
        manager.startRecord();
        try {
            ShadowLooper.idleMainLooper(180, java.util.concurrent.TimeUnit.SECONDS);
            String cached = SharedPreferencesUtil.getStringValueFromSP(Constants.REAL_CACHE_KEY);
            assertEquals(180, new Gson().fromJson(cached, RealCacheEntity.class).time);
        } finally {
            manager.stopRecord();
        }
    }

    @Test
    public void aSecondRecordingCountsOnlyItsOwnDistance() {
        SportManager manager = new SportManager(activity, null);
        SynthesizeEntity sample = new SynthesizeEntity();
        sample.step = 100;
        for (int i = 0; i < 2; i++) {
            manager.startRecord();
            manager.calculationSport(sample);
            manager.stopRecord();
        }
        SportEntity second = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra("entity");
        assertEquals(100 * 0.85f, second.distance, 0.01f); // the latest report: 100 steps of half of 170 cm
    }

    @Test
    public void mostlyRestingLowersTheSportScoreAndAHighBmiScoresNothing() throws Exception {
        new SportManager(activity, null).uploadCache(
                cache(1_600_000_100_000L, 0, 31, "", hr(0.4, 0.4, 0.4, 0.4, 0.4, 0.4, 0.4, 0.4, 0.4, 0.6)));

        JSONObject sport = ReportJobs.awaitRecord(1_600_000_100_000L);
        assertEquals(0.2, sport.getDouble("fatBurningEfficiency"), 1e-6); // 0.9 * 0.15 + 0.1
        assertEquals(0, sport.getInt("fatigueIndex"));
        assertEquals(11, sport.getInt("xlm")); // sport round(0.1 / 0.17 * 100) = 59, * 0.2
        assertEquals(0, sport.getInt("calorie"));
    }
}
