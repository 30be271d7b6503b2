/*
 * Builds a single scrolling share page from the signed-in user's profile and the report held by
 * the hosting ShareAct, then renders that page into a bitmap and passes it to
 * WxShareUtils.sharePicture. onCreateView inflates the layout, and initView binds the views,
 * configures both charts and wires the two share buttons. onActivityCreated fills the profile
 * fields from UserUtil.getUser(), then calls loadData with the activity's reportEntity. loadData
 * splits that report into a user-info part and a sport part. The sport part drives loadEcg, which
 * feeds the arrhythmia bars and the radar chart, and loadSport, which feeds the step figures and
 * the pie chart. The host activity must be a ShareAct with a non-null reportEntity, because the
 * cast and the field read are unguarded.
 */
package com.jalroto.hx.ui.report;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.ArhythmiaEntity;
import com.jalroto.hx.entity.ReportEntity;
import com.jalroto.hx.entity.SportEntity;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DataUtil;
import com.jalroto.hx.util.DateUtil;
import com.jalroto.hx.util.ReportUtil;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.util.WxShareUtils;
import com.jalroto.hx.view.ReportTopView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllShareFrag extends BaseFrag {

    /**
     * Used as the log tag when sharing fails in shotScrollView.
     */
    private final String TAG = "AllShareFrag";
    private TextView tvName;
    //性别
    private TextView tvSex;
    //年龄
    private TextView tvAge;
    //BMI
    private TextView tvBMI;
    //血型
    private TextView tvBloold;
    //血糖
    private TextView tvTang;
    //身高/体重
    private TextView tvHeight;

    //血压
    private TextView tvYa;
    //慢性病史
    private TextView tvMan;
    //其他病史
    private TextView tvOther;
    //过敏史
    private TextView tvMin;
    //用药史
    private TextView tvYao;
    //经期 月
    private TextView tvYue;
    //经期 月
    private TextView tvYueLabel;
    /**
     * Receives the whole SportEntity in loadSportData and renders its own summary from it.
     */
    private ReportTopView reportTopView;
    private TextView tvTips;
    private TextView tvEditInput;
    /**
     * setPaceData appends one bar row per arrhythmia count to this container. Rows are only ever
     * added here.
     */
    private LinearLayout paceLayer;
    private TextView tvAvgHR;
    private TextView tvHHR;
    private TextView tvLHR;
    private TextView tvHHRTime;
    private TextView tvHHRTime2;
    private TextView tvLHRTime;
    private TextView tvLHRTime2;
    /**
     * Radar chart configured once by initBing and filled by setBingData with a baseline data set
     * and a personal data set.
     */
    private RadarChart bingView;
    private TextView tvGuan;
    private TextView tvGao;
    private TextView tvDong;
    private TextView tvXin;
    private TextView tvNao;
    private TextView tvExcTotal;
    private TextView tvSportStep;
    private TextView tvCal;
    private TextView tvXiaoLv;
    private TextView tvContent;
    private PieChart mPieChart;
    /**
     * Its children are measured and drawn into the shared bitmap, so whatever is inside it is what
     * gets shared.
     */
    private ScrollView shareLayer;

    public static AllShareFrag newInstance() {
        return new AllShareFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because no parent is passed, layout_* attributes on the layout's root are not applied
        // until the fragment system attaches the returned view.
        View view = inflater.inflate(R.layout.f_share_all, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserInfoEntity user = UserUtil.getUser();
        if (user != null) {
            tvName.setText(user.nickname);
            // Only gender 2 selects the female label. Any other value, including 0, shows male.
            tvSex.setText(getString(user.gender == 2 ? R.string.female : R.string.male));
            tvAge.setText(String.valueOf(user.age));
            // bfr is a fraction turned into a truncated whole percent. For example, bmi 22.5 and
            // bfr 0.187 give "22.5/18" followed by the unit string.
            String bmi = String.valueOf(user.bmi) + "/" + (int) (user.bfr * 100) + getString(R.string.bfr_unit);
            tvBMI.setText(bmi);
            // Only gender 1 hides the menstrual-cycle rows. Any other value keeps them visible.
            tvYue.setVisibility(user.gender == 1 ? View.GONE : View.VISIBLE);
            tvYueLabel.setVisibility(user.gender == 1 ? View.GONE : View.VISIBLE);
        }
        // The report is read only after the view exists, because loadData writes into the views
        // bound in initView.
        if (getActivity() != null) {
            ShareAct shareAct = (ShareAct) getActivity();
            loadData(shareAct.reportEntity);
        }
    }

    /**
     * Each chart is configured right after it is found, before any data is set later in
     * onActivityCreated.
     */
    private void initView(View view) {
        tvName = view.findViewById(R.id.tv_name);
        tvSex = view.findViewById(R.id.tv_sex);
        tvAge = view.findViewById(R.id.tv_bir);
        tvBMI = view.findViewById(R.id.tv_bmi);
        tvBloold = view.findViewById(R.id.tv_blood);
        tvTang = view.findViewById(R.id.tv_tang);
        tvHeight = view.findViewById(R.id.tv_height);
        tvYa = view.findViewById(R.id.tv_ya);
        tvMan = view.findViewById(R.id.tv_man);
        tvOther = view.findViewById(R.id.tv_other);
        tvMin = view.findViewById(R.id.tv_min);
        tvYao = view.findViewById(R.id.tv_yao);
        tvYue = view.findViewById(R.id.tv_yue);
        tvYueLabel = view.findViewById(R.id.tv_yue_label);
        reportTopView = view.findViewById(R.id.reportTopView);
        view.findViewById(R.id.iv_xiaozhishi).setVisibility(View.GONE);
        tvEditInput = view.findViewById(R.id.tv_edit_input);
        tvTips = view.findViewById(R.id.tv_tips1);

        paceLayer = view.findViewById(R.id.pace_layer);
        tvAvgHR = view.findViewById(R.id.tv_avg_hr);
        tvHHR = view.findViewById(R.id.tv_h_hr);
        tvLHR = view.findViewById(R.id.tv_l_hr);
        tvHHRTime = view.findViewById(R.id.tv_h_time);
        tvHHRTime2 = view.findViewById(R.id.tv_h_time2);
        tvLHRTime = view.findViewById(R.id.tv_l_time);
        tvLHRTime2 = view.findViewById(R.id.tv_l_time2);
        bingView = view.findViewById(R.id.bing_view);
        tvGuan = view.findViewById(R.id.tv_guanxin);
        tvGao = view.findViewById(R.id.tv_gaoya);
        tvDong = view.findViewById(R.id.tv_dongmai);
        tvXin = view.findViewById(R.id.tv_xinli);
        tvNao = view.findViewById(R.id.tv_naozu);
        tvExcTotal = view.findViewById(R.id.tv_exc_total);
        initBing();

        tvSportStep = view.findViewById(R.id.tv_sport_step);
        tvCal = view.findViewById(R.id.tv_xiaohao);
        tvXiaoLv = view.findViewById(R.id.tv_xiaolv);
        tvContent = view.findViewById(R.id.tv_sport_tips);
        mPieChart = view.findViewById(R.id.pv_data);
        initPieChart();
        shareLayer = view.findViewById(R.id.share_layer);

        // These views are hidden, so they neither appear on the page nor get drawn into the shared
        // bitmap.
        view.findViewById(R.id.tv_ecg_into).setVisibility(View.GONE);
        view.findViewById(R.id.tv_exc_into).setVisibility(View.GONE);
        view.findViewById(R.id.iv_sport_in).setVisibility(View.GONE);
        view.findViewById(R.id.iv_xiaozhishi).setVisibility(View.GONE);

        // The two buttons differ only in the type passed: 0 here and 1 below. What the type
        // selects is decided inside WxShareUtils.sharePicture.
        view.findViewById(R.id.view_hy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shotScrollView(0);
            }
        });
        view.findViewById(R.id.view_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shotScrollView(1);
            }
        });
    }


    /**
     * Sets up the radar chart with a fixed scale from zero to 40, no legend, no x labels and no y
     * labels. Touch is disabled, so the chart cannot be rotated or highlighted before the
     * snapshot.
     */
    private void initBing() {
        Legend legend = bingView.getLegend();
        legend.setEnabled(false);
        bingView.setTouchEnabled(false);
        XAxis xAxis = bingView.getXAxis();
        xAxis.setEnabled(false);
        YAxis yAxis = bingView.getYAxis();
        yAxis.setEnabled(true);
        yAxis.setDrawLabels(false);
        yAxis.setLabelCount(4, false);
        yAxis.setTextSize(11f);
        yAxis.setAxisMaximum(40);
        yAxis.setStartAtZero(true);
        yAxis.setMinWidth(0);
        bingView.getDescription().setEnabled(false);
    }


    /**
     * Sets up a full pie with no centre hole that shows values as percentages of their sum. Its
     * legend sits outside the chart, stacked vertically at the top right. Slice values are
     * supplied by loadSport through setPieChatData.
     */
    private void initPieChart() {

        //提示
        mPieChart.setDrawCenterText(false);
        // 显示百分比
        mPieChart.setUsePercentValues(true);
        // 无数据时的提示文字
        mPieChart.setNoDataText(getString(R.string.no_data));
        // 禁止通过触摸手势旋转
        mPieChart.setRotationEnabled(false);
        // 设定半径范围在0到1之间，像素从中间空洞多远（0 = 则表示无孔）
        mPieChart.setHoleRadius(0);
        mPieChart.setDrawEntryLabels(false);
        mPieChart.setDrawHoleEnabled(false);
        mPieChart.setDrawRoundedSlices(false);
        mPieChart.setDrawSlicesUnderHole(false);
        Description description = mPieChart.getDescription();
        description.setEnabled(false);

        Legend legend = mPieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);

        mPieChart.setEntryLabelColor(Color.WHITE);
        mPieChart.setEntryLabelTextSize(12f);
    }

    /**
     * Computes five risk percentages from the heart-related score xlm, the user's age and the
     * stored blood pressure. It writes them to the five text views and plots them against the
     * Constants averages. Without a user, age defaults to 30 and both pressures stay 0.
     */
    private void setBingData(int xlm) {
        UserInfoEntity user = UserUtil.getUser();
        int age = 30;
        int gaoya = 0;
        int diya = 0;
        if (user != null) {
            age = user.age;
            if (!TextUtils.isEmpty(user.bp)) {
                // bp is expected as two numbers joined by "/". The first goes to diya and the
                // second to gaoya. Any other shape leaves both at 0, which counts as normal
                // pressure below.
                String[] split = user.bp.split("\\/");
                if (split.length == 2) {
                    diya = DataUtil.parseIntValue(split[0]);
                    gaoya = DataUtil.parseIntValue(split[1]);
                }
            }
        }


        // Baseline averages, drawn as the red data set. The personal values are these same
        // averages shifted by buyunadd.
        float guanxin = Constants.AVG_GUANXINBING;
        float gaoxy = Constants.AVG_GAOXUEYA;
        float dongmai = Constants.AVG_DONGMAI;
        float xinli = Constants.AVG_XINLI;
        float naocu = Constants.AVG_NAOCU;

        List<RadarEntry> entries = new ArrayList<>();
        entries.add(new RadarEntry(guanxin));
        entries.add(new RadarEntry(gaoxy));
        entries.add(new RadarEntry(dongmai));
        entries.add(new RadarEntry(xinli));
        entries.add(new RadarEntry(naocu));

        RadarDataSet radarDataSet = new RadarDataSet(entries, "");
        radarDataSet.setDrawValues(false);
        radarDataSet.setLineWidth(2f);
        radarDataSet.setColor(getResources().getColor(R.color.color_red));

        // The shift grows as xlm falls below 100. Above age 35 it also adds age/10 as a float. For
        // example, xlm 80 gives 2 at age 30, and 2 + 5 = 7 at age 50. An xlm above 100 makes the
        // shift negative.
        float buyunadd = 0;
        if (age <= 35) {
            float abs = 100 - xlm;
            buyunadd = abs / 10;
        } else {
            float abs = 100 - xlm;
            buyunadd = abs / 10 + age / 10f;
        }

        float gx = guanxin + buyunadd;
        float gy;
        // The pressure axis gets its computed value only while gaoya is under 140 and diya is at
        // most 90. Otherwise it is pinned at 50. For example, bp "95/130" gives diya 95, which is
        // over 90, so it gets 50.
        if (gaoya < 140 && diya <= 90) {
            gy = gaoxy + buyunadd;
        } else {
            gy = 50;
        }

        float dm = dongmai + buyunadd;
        float xl = xinli + buyunadd;
        float nz = naocu + buyunadd;

        // The text views follow the same five-axis order as the entries, and each is formatted by
        // DateUtil.getUnitsNum with "%" appended.
        String strG = DateUtil.getUnitsNum(gx) + "%";
        tvGuan.setText(strG);
        String strGy = DateUtil.getUnitsNum(gy) + "%";
        tvGao.setText(strGy);
        String strDm = DateUtil.getUnitsNum(dm) + "%";
        tvDong.setText(strDm);
        String strXl = DateUtil.getUnitsNum(xl) + "%";
        tvXin.setText(strXl);
        String strNz = DateUtil.getUnitsNum(nz) + "%";
        tvNao.setText(strNz);


        // The entry order must match the baseline list, so each personal value sits on the same
        // radar axis as its average.
        List<RadarEntry> yselfList = new ArrayList<>();
        yselfList.add(new RadarEntry(gx));
        yselfList.add(new RadarEntry(gy));
        yselfList.add(new RadarEntry(dm));
        yselfList.add(new RadarEntry(xl));
        yselfList.add(new RadarEntry(nz));

        RadarDataSet weightDataSet = new RadarDataSet(yselfList, "");
        weightDataSet.setDrawValues(false);
        weightDataSet.setLineWidth(2f);
        weightDataSet.setColor(getResources().getColor(R.color.main_theme_color));

        RadarData radarData = new RadarData(radarDataSet, weightDataSet);
        bingView.setData(radarData);
        bingView.invalidate();
    }


    /**
     * The bitmap height is the sum of the children's heights rather than the view's own height, so
     * content scrolled off screen is captured too. This must run after layout, since
     * Bitmap.createBitmap rejects a zero width or height.
     */
    public void shotScrollView(int type) {

        //获取ScrollView的实际高度
        int h = 0;

        for (int i = 0; i < shareLayer.getChildCount(); i++) {
            h += shareLayer.getChildAt(i).getHeight();
            // RGB_565 stores no alpha, so giving each child a white background keeps transparent
            // areas a solid colour in the picture.
            shareLayer.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.white));
        }
        //创建对应大小的bitmap
        Bitmap bitmap = Bitmap.createBitmap(shareLayer.getWidth(), h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        shareLayer.draw(canvas);
        // Only the share call is guarded. A failure is printed and logged under TAG, and the
        // bitmap is discarded.
        try {
            WxShareUtils.sharePicture(getContext(), bitmap, type);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "screenShort error:" + e.toString());
        }
    }


    private void loadData(ReportEntity reportEntity) {


        // With no xlm_percent the tip line is hidden rather than left with its layout text.
        if (reportEntity.xlm_percent != null) {
            tvTips.setText(String.format(getString(R.string.report_tips1), reportEntity.xlm_percent));
        } else {
            tvTips.setVisibility(View.GONE);
        }

        // sportExtend carries the health-history profile, while sport carries the measured session
        // data.
        loadUserInfo(reportEntity.sportExtend);

        loadSportData(reportEntity.sport);

    }

    private void loadUserInfo(UserInfoEntity info) {
        // A null profile leaves every history field with its layout default.
        if (info != null) {
            // Units are appended as literal text, so a height of 170 and weight of 65 show as
            // "170cm/65kg".
            String tiz = info.height + "cm" + "/" + info.weight + "kg";
            tvHeight.setText(tiz);
            tvMan.setText(info.getChronicIllnessHistory());
            tvYao.setText(info.getMedicationHistory());
            tvMin.setText(info.getAllergicHistory());
            tvYue.setText(info.getMenstrualCycle());
            tvOther.setText(info.getOtherMedicalHistory());

            String bp = info.getBp() + "mmHg";
            tvYa.setText(bp);
            String bs = info.getFbg() + "mmol/L";
            tvTang.setText(bs);
            tvBloold.setText(info.getBloodType());
        }

    }


    /**
     * A null entity leaves the top view, remark, heart, radar and sport sections untouched.
     * loadEcg runs before loadSport, but the two write separate views.
     */
    public void loadSportData(SportEntity entity) {
        if (entity != null) {
            reportTopView.loadReportData(entity);
            // An empty or null remark shows the me_yao_label7 string instead.
            if (TextUtils.isEmpty(entity.remark)) {
                tvEditInput.setText(getString(R.string.me_yao_label7));
            } else {
                tvEditInput.setText(entity.remark);
            }
            loadEcg(entity);
            loadSport(entity);
        }
    }


    /**
     * Fills the heart-rate figures and the radar chart every time. The arrhythmia total and bars
     * are filled only when the arhythmia JSON string is non-empty.
     */
    private void loadEcg(SportEntity entity) {

        String arhythmia = entity.arhythmia;
        if (!TextUtils.isEmpty(arhythmia)) {
            //心率失常
            ArhythmiaEntity arhythmiaEntity = new Gson().fromJson(arhythmia, new TypeToken<ArhythmiaEntity>() {
            }.getType());
            // Gson can return null, for example for the JSON literal null. The empty entity then
            // supplies the total and zero counts.
            if (arhythmiaEntity == null) {
                arhythmiaEntity = new ArhythmiaEntity();
            }
            tvExcTotal.setText(getString(R.string.ecg_tips4, String.valueOf(arhythmiaEntity.getTotal())));

            // Six counts in a fixed order, matching the rows of the bar layout. A missing category
            // counts as 0.
            List<Integer> list = new ArrayList<>();
            list.add((arhythmiaEntity.tachycardia == null ? 0 : arhythmiaEntity.tachycardia.count));
            list.add((arhythmiaEntity.bradycardia == null ? 0 : arhythmiaEntity.bradycardia.count));
            list.add((arhythmiaEntity.apb == null ? 0 : arhythmiaEntity.apb.count));
            list.add((arhythmiaEntity.pvc == null ? 0 : arhythmiaEntity.pvc.count));
            list.add((arhythmiaEntity.arrest == null ? 0 : arhythmiaEntity.arrest.count));
            list.add((arhythmiaEntity.vt == null ? 0 : arhythmiaEntity.vt.count));
            setPaceData(list);
        }
        tvAvgHR.setText(String.valueOf(entity.ahr));
        tvHHR.setText(String.valueOf(entity.maxhr));
        tvLHR.setText(String.valueOf(entity.minhr));
        // Each extreme's timestamp is split into a date line and a time-of-day line.
        tvHHRTime.setText(DateUtil.getTimeFormat(entity.maxhrTime, "yyyy-MM-dd"));
        tvHHRTime2.setText(DateUtil.getTimeFormat(entity.maxhrTime, "HH:mm:ss"));
        tvLHRTime.setText(DateUtil.getTimeFormat(entity.minhrTime, "yyyy-MM-dd"));
        tvLHRTime2.setText(DateUtil.getTimeFormat(entity.minhrTime, "HH:mm:ss"));
        // xlm drives the radar percentages whether or not arrhythmia data was present.
        setBingData(entity.xlm);
    }

    /**
     * Adds one bar per count, scaled linearly between 30dp for the smallest count and the screen
     * width minus 140dp for the largest.
     */
    private void setPaceData(List<Integer> list) {
        try {
            int max = Collections.max(list);
            int min = Collections.min(list);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            int dp_20 = CommonUtil.dip2px(getContext(), 20);
            int dp_10 = CommonUtil.dip2px(getContext(), 10);

            int maxWidth = CommonUtil.getScreenWidth(getContext()) - CommonUtil.dip2px(getContext(), 140);
            int defaultWh = CommonUtil.dip2px(getContext(), 30);
            for (int i = 0, size = list.size(); i < size; i++) {
                int val = list.get(i);
                View view = inflater.inflate(R.layout.v_report_ecg_item, null);
                TextView tvC = view.findViewById(R.id.tv_value);
                tvC.setText(String.valueOf(list.get(i)));
                int width;
                // The min test comes first, so when all counts are equal every bar takes the
                // default width and the division by max - min is never reached.
                if (val == min) {
                    width = defaultWh;
                } else if (val == max) {
                    width = maxWidth;
                } else {
                    // For example, with counts min 0 and max 10, a default width of 90px and a
                    // maximum width of 900px, a count of 5 gives 5 * 810 / 10 + 90 = 495px.
                    width = (val - min) * (maxWidth - defaultWh) / (max - min) + defaultWh;
                }
                // A zero count gets no width even though it is the minimum. Its row still keeps
                // its 20dp height and 10dp top margin.
                if (val == 0) width = 0;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, dp_20);
                lp.topMargin = dp_10;
                view.setLayoutParams(lp);
                paceLayer.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the calorie, step, efficiency and advice text, then builds the four-slice intensity
     * pie from the activityIntensity JSON list.
     */
    private void loadSport(SportEntity entity) {
        String cal = String.valueOf(Math.round(entity.calorie));
        String step = String.valueOf(entity.steps);
        // The efficiency fraction is truncated to a whole percent. For example, 0.456 shows as
        // 45%.
        String xiaolv = (int) (entity.fatBurningEfficiency * 100) + "%";
        String huodong = entity.activityIntensity;
        String content = ReportUtil.getStepMsg(getActivity(), entity.steps);
        tvCal.setText(cal);
        tvSportStep.setText(step);
        tvXiaoLv.setText(xiaolv);
        tvContent.setText(content);

        if (!TextUtils.isEmpty(huodong)) {
            List<Float> listHuoDong = new Gson().fromJson(huodong, new TypeToken<List<Float>>() {
            }.getType());
            // Only a list of exactly four values draws the pie. Any other length leaves the chart
            // with its no-data text.
            if (listHuoDong != null && listHuoDong.size() == 4) {
                ArrayList<PieEntry> list = new ArrayList<>();
                float value1 = DateUtil.getPercentNumFloor(listHuoDong.get(0));
                float value2 = DateUtil.getPercentNumFloor(listHuoDong.get(1));
                float value3 = DateUtil.getPercentNumFloor(listHuoDong.get(2));
                // The fourth slice takes whatever remains of 100, so the four labels always sum to
                // 100. For example, 20, 30 and 25 leave 25.
                float value4 = 100 - value1 - value2 - value3;
                list.add(new PieEntry(value1, value1 + "%"));
                list.add(new PieEntry(value2, value2 + "%"));
                list.add(new PieEntry(value3, value3 + "%"));
                list.add(new PieEntry(value4, value4 + "%"));
                setPieChatData(list);
            }
        }
    }


    /**
     * 设置饼状图要显示的数值
     */
    public void setPieChatData(ArrayList<PieEntry> entries) {
        try {
            PieDataSet pieDataSet = new PieDataSet(entries, "");
            /**设置每个扇形之间的间隔 */
            pieDataSet.setSliceSpace(0f);
            pieDataSet.setSelectionShift(2f);
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(getResources().getColor(R.color.common_blue_color));
            colors.add(getResources().getColor(R.color.common_green_color));
            colors.add(getResources().getColor(R.color.common_yellow_color));
            colors.add(getResources().getColor(R.color.common_red_color));
            pieDataSet.setColors(colors);
            PieData pieData = new PieData(pieDataSet);
            // Slice values are hidden on the chart, so the legend labels, which are the "%"
            // strings from loadSport, are the only visible numbers.
            pieData.setDrawValues(false);
            mPieChart.setData(pieData);
            // undo all highlights
            mPieChart.highlightValues(null);
            mPieChart.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
