/*
 * Opens DiseaseDetailAct, SportDetailAct and TipsAct directly under Robolectric, with no server,
 * and checks their text, text colours and the page a tips row starts. DiseaseDetailAct takes its
 * five risks as float extras, and SportDetailAct reads the user saved through UserUtil.
 */
package com.jalroto.hx.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.me.TipsAct;
import com.jalroto.hx.ui.me.TipsInfoAct;
import com.jalroto.hx.util.UserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The screens the report tab links to: disease risk detail, aerobic heart-rate zone, health tips. */
@RunWith(RobolectricTestRunner.class)
public class ReportInfoScreensTest {

    /** A risk above its average shows red, at or below it green; each button shows its own risk. */
    @Test
    public void diseaseDetailShowsEachRiskAgainstItsAverage() {
        // Each disease risk is passed as a percentage float under its own key.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), DiseaseDetailAct.class)
                .putExtra("guan", 14.9f).putExtra("gao", 27.9f).putExtra("dong", 21.3f)
                .putExtra("xinli", 10.2f).putExtra("nao", 16.3f);
        DiseaseDetailAct act = Robolectric.buildActivity(DiseaseDetailAct.class, in).setup().get();
        TextView value = act.findViewById(R.id.tv_value);
        // The expected colours are read from the same resources the screen uses, so these checks
        // do not depend on the actual colour values.
        int red = act.getResources().getColor(R.color.text_color_red);
        int green = act.getResources().getColor(R.color.text_color_green);
        // The first risk shown is guan, 14.9, in red, so it is above its average.
        assertEquals("冠心病风险：14.9%", value.getText().toString());
        assertEquals(red, value.getCurrentTextColor());
        // The gao button replaces the value in the same TextView, so value is read again after the
        // click.
        act.findViewById(R.id.btn_gao).performClick();
        assertEquals("高血压风险：27.9%", value.getText().toString());
        // 27.9 is green while the lower 14.9 was red, so each risk is compared with an average of
        // its own, not a shared threshold.
        assertEquals(green, value.getCurrentTextColor());
    }

    /** The aerobic zone is 60% to 75% of 220 minus the user's age, truncated. */
    @Test
    public void sportDetailShowsAerobicZoneForAge() {
        UserInfoEntity user = new UserInfoEntity();
        Calendar born = Calendar.getInstance();
        // Born exactly 30 years ago, so the age is 30.
        born.add(Calendar.YEAR, -30);
        user.birthday = born.getTimeInMillis();
        UserUtil.saveUser(user, "13800138000");
        SportDetailAct act = Robolectric.buildActivity(SportDetailAct.class).setup().get();
        // 220 − 30 = 190; 190 × 0.6 = 114 and 190 × 0.75 = 142.5, cut to 142.
        assertEquals("114～142bpm", ((TextView) act.findViewById(R.id.tv_bpm)).getText().toString());
    }

    /**
     * The "en" qualifier loads the English resources.
     */
    @Test
    @Config(qualifiers = "en")
    public void sportDetailTipsFollowAnEnglishLocale() {
        SportDetailAct act = Robolectric.buildActivity(SportDetailAct.class).setup().get();
        // Only the ends of the tips are compared, so editing the rest of the wording does not
        // break the test.
        assertTrue(((TextView) act.findViewById(R.id.tv_tips1)).getText().toString()
                .endsWith("helps prevent cardiovascular disease and type 2 diabetes"));
        assertTrue(((TextView) act.findViewById(R.id.tv_tips2)).getText().toString()
                .startsWith("Moderate-intensity activity takes"));
    }

    @Test
    public void tipsRowOpensItsPage() {
        TipsAct act = Robolectric.buildActivity(TipsAct.class).setup().get();
        // The third tips row is expected to open the ECG health page.
        act.findViewById(R.id.tips_3).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(TipsInfoAct.class.getName(), next.getComponent().getClassName());
        // The page to load is passed as the "url" extra of TipsInfoAct.
        assertEquals(HttpConstants.HEALTH_ECG_URL, next.getStringExtra("url"));
    }
}
