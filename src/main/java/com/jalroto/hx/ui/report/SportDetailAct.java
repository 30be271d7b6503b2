/*
 * Shows the sport detail screen: two exercise tips chosen by the device locale and rendered from
 * inline HTML into styled text, plus the user's aerobic heart rate range worked out from their
 * age. onCreate finds the three text views before calling setTips, which writes into all of them.
 */
package com.jalroto.hx.ui.report;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.UserUtil;

import java.util.Locale;

public class SportDetailAct extends BaseAct {

    private TextView tvTips1,tvTips2,tvBpm;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_sport_detail);
        tvTips1 = findViewById(R.id.tv_tips1);
        tvTips2 = findViewById(R.id.tv_tips2);
        tvBpm = (TextView) findViewById(R.id.tv_bpm);
        setTips();
    }

    /**
     * Picks the tip text by language and then by country, with red font tags marking the disease
     * names, and then fills the heart rate line. Any language other than zh or en leaves both tips
     * null, so those two views keep whatever text the layout gives them.
     */
    private void setTips() {
        Spanned tip1 = null;
        Spanned tip2 = null;
        String language = Locale.getDefault().getLanguage();
        Log.e("SportDetailAct", "language=" + language);
        if (TextUtils.equals(language, "zh")) {
            String country = Locale.getDefault().getCountry();
            Log.e("SportDetailAct", "county=" + country);
            // Traditional script is used only for Taiwan and Hong Kong; every other zh country,
            // including an empty one, gets simplified text.
            if (TextUtils.equals(country, "TW") || TextUtils.equals(country, "HK")) {
                //繁体
                tip1 = Html.fromHtml("<font color=#202020>世界衛生組織提倡健康成年人每周至少150分鐘的中等強度有氧身體活動，積極進行身體活動可增進心肺健康，骨骼肌肉健康，更利於預防</font><font color=#ff0000>心血管疾病</font><font color=#202020>和</font><font color=#ff0000>2型糖尿病</font>");
                tip2 = Html.fromHtml("<strong><font color=#202020>中等強度活動</font></strong><font color=#202020>需要中等程度的努力並可明顯加快心率。與靜坐相比，壹個人消耗的卡路裏在進行中等強度活動時可達3至6倍。</font>");

            } else {
                //简体中文
                tip1 = Html.fromHtml("<font color=#202020>世界卫生组织提倡健康成年人每周至少150分钟的中等强度有氧身体活动，积极进行身体活动可增进心肺健康，骨骼肌肉健康，更利于预防</font><font color=#ff0000>心血管疾病</font><font color=#202020>和</font><font color=#ff0000>2型糖尿病</font>");
                tip2 = Html.fromHtml("<strong><font color=#202020>中等强度活动</font></strong><font color=#202020>需要中等程度的努力并可明显加快心率。与静坐相比，一个人消耗的卡路里在进行中等强度活动时可达3至6倍。</font>");

            }
        } else if (TextUtils.equals(language, "en")) {
            //English
            tip1 = Html.fromHtml("<font color=#202020>The World Health Organization recommends that healthy adults do at least 150 minutes of moderate-intensity aerobic physical activity a week. Being physically active improves heart and lung health and bone and muscle health, and helps prevent </font><font color=#ff0000>cardiovascular disease</font><font color=#202020> and </font><font color=#ff0000>type 2 diabetes</font>");
            tip2 = Html.fromHtml("<strong><font color=#202020>Moderate-intensity activity</font></strong><font color=#202020> takes a moderate amount of effort and noticeably speeds up the heart rate. Compared with sitting still, a person burns 3 to 6 times as many calories during moderate-intensity activity.</font>");


        }

        if (tip1 != null) {
            tvTips1.setText(tip1);
        }

        if (tip2 != null) {
            tvTips2.setText(tip2);
        }

        UserInfoEntity user = UserUtil.getUser();
        // Without a stored user there is no age to work from, so the bpm view keeps its layout
        // text while the tips above are already shown.
        if (user == null) return;
        //最大心率为220减去年龄,乘以60%和75%得到有氧心率区间
        double maxHeartRate = 220 - user.age;
        //最小有氧心率
        int minRate = (int) (maxHeartRate * 0.6);
        //最大有氧心率
        int maxRate = (int) (maxHeartRate * 0.75);

        // The int casts truncate: for age 30 the maximum is 190, giving 114 (190 × 0.6) and 142
        // (142.5 cut down), shown as 114～142bpm.
        String bpmRange = minRate + "～" + maxRate + "bpm";
        tvBpm.setText(bpmRange);
    }


}
