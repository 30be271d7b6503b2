/*
 * Shows the detail screen for one report. onCreate binds the views and sets up two charts, then
 * loadData fills the header from the logged-in user, reads the intent extras and, when an "id"
 * extra exists, requests the report from the server. The response goes to loadReportData, which
 * takes one of two paths. For an offline report that has not been analysed, it starts a background
 * task that hands the ec data to SportManager. Otherwise it calls loadSportData, which passes the
 * data to loadEcgData, loadPLData, loadTempDatas and setPieChatData, each filling one section. The
 * startTime, time and ec fields are set while loading and read later by the waveform button. xlm,
 * pos and isAnalyze are returned to the caller when the screen is left.
 */
package com.jalroto.hx.ui.report;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.entity.ArhythmiaEntity;
import com.jalroto.hx.entity.ReportEntity;
import com.jalroto.hx.entity.SportEntity;
import com.jalroto.hx.entity.UpdateTodayEvent;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DataUtil;
import com.jalroto.hx.util.DateUtil;
import com.jalroto.hx.util.ReportUtil;
import com.jalroto.hx.util.SportManager;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.HRView;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.TopbarView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * @describe 用来显示日报详情界面
 */
public class ReportDetailAct extends BaseAct {
    /**
     * Profile views. Name, sex, BMI and birthday come from the logged-in user in loadData; the
     * rest come from the report's sportExtend in loadUserInfo.
     */
    private TextView tvName;
    private TextView tvSex;
    private TextView tvBMI;
    private TextView tvBir;
    private TextView tvTiZhi;
    private TextView tvBloold;
    private TextView tvTang;
    private TextView tvHeight;
    private TextView tvYa;
    private TextView tvWeight;
    private TextView tvMan;
    private TextView tvOther;
    private TextView tvMin;
    private TextView tvYao;
    private TextView tvYue;

    /**
     * ECG section: duration and time range, three tip lines, and the average, highest and lowest
     * heart rate with their times, filled through loadSportData and loadEcgData.
     */
    private TextView tvEcgTime1;
    private TextView tvEcgTime2;
    private TextView tvEcgTips1;
    private TextView tvEcgTips2;
    private TextView tvEcgTips3;
    private TextView tvAvgHR;
    private TextView tvHHR;
    private TextView tvLHR;
    private TextView tvHHRTime;
    private TextView tvLHRTime;

    /**
     * Temperature and breathing tips, the fatigue view with its tip, and the line chart that holds
     * the temperature curve (left axis) and the breathing curve (right axis).
     */
    private TextView tvTemp1;
    private TextView tvTemp2;
    private HRView hrView;
    private TextView tvPLTips;
    private LineChart mHeartLinearChart;

    /**
     * Sport section: step tip, step count, rounded calories and fat-burning efficiency as a whole
     * percent.
     */
    private TextView tvSportResult;
    private TextView tvSteps;
    private TextView tvCal;
    private TextView tvXiaoLv;
    //圆饼图
    private PieChart mPieChart;

    /**
     * Holds one bar view per arrhythmia count, appended by loadEcgData. Nothing in this class
     * removes them.
     */
    private LinearLayout paceLayer;

    /**
     * Report parsed from the server response. It stays null until doRequestGetDetail succeeds, and
     * it is the object sent to ShareAct by the share icon.
     */
    private ReportEntity reportEntity;

    private final String TAG = ReportDetailAct.class.getSimpleName();

    private SportManager sportManager;
    /**
     * True only when the "off_line" extra equals 1. Together with isAnalyze, it chooses the branch
     * in loadReportData.
     */
    private boolean isOffLine = false; //是否是离线报告
    /**
     * Starts from the "is_analyze" extra. loadSportData sets it to true, and it is returned to the
     * caller on exit.
     */
    private boolean isAnalyze = false; //是否分析(打开分析界面后→分析报告，普通日报详情界面默认已经分析)
    /**
     * Taken from the "pos" extra and returned unchanged, so the caller can find which list item
     * was opened.
     */
    private int reportListPos = 0; //list的索引
    /**
     * Copied from SportEntity.xlm in loadSportData. It stays 0 if sport data never loads.
     */
    private int parseReportXLM = 0; //报告xlm
    /**
     * Stays 0 when there is no "id" extra, and is then passed to SportManager as the offline
     * report id.
     */
    private int curReportID; //当前报告ID

    /**
     * initView must run before loadData, because loadData and the network callback write into
     * views and loadingPager that initView looks up.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_report_detail);
        initView();
        loadData();
    }

    /**
     * Leaves with RESULT_CANCELED but still attaches xlm, pos and isAnalyze, so the caller reads
     * the state from the extras, not from the result code. The top-bar back button builds the same
     * intent; keep the two in step.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("xlm", parseReportXLM);
        intent.putExtra("pos", reportListPos);
        intent.putExtra("isAnalyze", isAnalyze);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        // The share icon passes whatever reportEntity holds at tap time, which is null before the
        // response arrives.
        topbarView.setRightIcon(R.drawable.baogao_fenxiang, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportDetailAct.this, ShareAct.class);
                intent.putExtra("entity", reportEntity);
                startActivity(intent);
            }
        });

        // Mirrors onBackPressed so the hardware back and the on-screen back return identical
        // extras.
        topbarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调回报告首页显示
                Intent intent = new Intent();
                intent.putExtra("xlm", parseReportXLM);
                intent.putExtra("pos", reportListPos);
                intent.putExtra("isAnalyze", isAnalyze);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        loadingPager = (LoadingPager) findViewById(R.id.loadingPager);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvBMI = (TextView) findViewById(R.id.tv_bmi);
        tvBir = (TextView) findViewById(R.id.tv_bir);
        tvTiZhi = (TextView) findViewById(R.id.tv_tizhi);
        tvBloold = (TextView) findViewById(R.id.tv_blood);
        tvTang = (TextView) findViewById(R.id.tv_tang);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvYa = (TextView) findViewById(R.id.tv_ya);
        tvWeight = (TextView) findViewById(R.id.tv_weight);
        tvMan = (TextView) findViewById(R.id.tv_man);
        tvOther = (TextView) findViewById(R.id.tv_other);
        tvMin = (TextView) findViewById(R.id.tv_min);
        tvYao = (TextView) findViewById(R.id.tv_yao);
        tvYue = (TextView) findViewById(R.id.tv_yue);
        paceLayer = (LinearLayout) findViewById(R.id.pace_layer);
        tvAvgHR = (TextView) findViewById(R.id.tv_avg_hr);
        tvHHR = (TextView) findViewById(R.id.tv_h_hr);
        tvLHR = (TextView) findViewById(R.id.tv_l_hr);
        tvHHRTime = (TextView) findViewById(R.id.tv_h_time);
        tvLHRTime = (TextView) findViewById(R.id.tv_l_time);
        tvEcgTime1 = (TextView) findViewById(R.id.tv_ecg_time1);
        tvEcgTime2 = (TextView) findViewById(R.id.tv_ecg_time2);
        tvEcgTips1 = (TextView) findViewById(R.id.tv_ecg_tips1);
        tvEcgTips2 = (TextView) findViewById(R.id.tv_ecg_tips2);
        tvEcgTips3 = (TextView) findViewById(R.id.tv_ecg_tips3);

        //点击查看原始波形图
        findViewById(R.id.tv_ecg_into).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止快速连续点击
                if(System.currentTimeMillis() - ecgActClick > 1000) {
                    ecgActClick = System.currentTimeMillis();
                    Intent intent = new Intent(ReportDetailAct.this, EcgNewAct.class);
                    // ec, startTime and time are set by loadReportData and loadSportData. Before
                    // the report loads they are null, 0 and 0.
                    intent.putExtra("ec", ec); //把心电数据传给心电界面
                    intent.putExtra("startTime", startTime);
                    intent.putExtra("time", time);
                    startActivity(intent);
                }
            }
        });

        mHeartLinearChart = (LineChart) findViewById(R.id.mHeartLinearChart);
        tvTemp1 = (TextView) findViewById(R.id.tv_temp1);
        tvTemp2 = (TextView) findViewById(R.id.tv_temp2);
        // Must come after mHeartLinearChart is assigned, since the setup dereferences it.
        initChartView();

        tvPLTips = (TextView) findViewById(R.id.tv_pl_tips);
        hrView = (HRView) findViewById(R.id.hr_view);
        //关闭硬件加速
        hrView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        tvSportResult = (TextView) findViewById(R.id.tv_sport_tips);
        tvSteps = (TextView) findViewById(R.id.tv_step);
        tvCal = (TextView) findViewById(R.id.tv_xiaohao);
        tvXiaoLv = (TextView) findViewById(R.id.tv_xiaolv);
        mPieChart = (PieChart) findViewById(R.id.pv_data);

        // Called after mPieChart is found, for the same reason as initChartView.
        initCalChart();
    }

    /**
     * 初始化饼图
     */
    private void initCalChart() {
        mPieChart.setDrawCenterText(false);
        mPieChart.setNoDataText(getString(R.string.no_data));
        // Percent mode makes the pie library scale slices by their share of the total. The entries
        // from loadSportData already add up to 100.
        mPieChart.setUsePercentValues(true);
        mPieChart.setRotationEnabled(false);//不可旋转
        mPieChart.setHoleRadius(0);//设置中间洞的大小
        mPieChart.setDrawEntryLabels(false);
        mPieChart.setDrawHoleEnabled(false);
        mPieChart.setDrawRoundedSlices(false);
        mPieChart.setDrawSlicesUnderHole(false);
        mPieChart.getDescription().setEnabled(false);

        Legend l = mPieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        mPieChart.setEntryLabelColor(Color.WHITE);
        mPieChart.setEntryLabelTextSize(12f);
    }

    /**
     * Makes the temperature and breathing chart display-only: touch, scaling, pinch and double-tap
     * zoom are all off, and the description is hidden.
     */
    private void initChartView() {
        mHeartLinearChart.getDescription().setEnabled(false);
        //禁止双指绘图
        mHeartLinearChart.setPinchZoom(false);
        //取消双击缩放操作
        mHeartLinearChart.setDoubleTapToZoomEnabled(false);
        mHeartLinearChart.setTouchEnabled(false);
        mHeartLinearChart.setScaleEnabled(false);

        mHeartLinearChart.setDrawGridBackground(false);

        Legend l = mHeartLinearChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(getResources().getColor(R.color.default_text_color_gray));
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        XAxis xAxis = mHeartLinearChart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setGranularity(1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.text_color_gray));
        // vertical grid lines
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // The X axis is capped at 50, so plotted points with an index above 50 fall outside the
        // visible range.
        xAxis.setAxisMaximum(50f);

        YAxis leftAxis = mHeartLinearChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.common_blue_color));
        // The left axis serves the temperature set and is fixed to 0..50. loadTempDatas divides
        // raw temperature by 10 before plotting, so a raw 365 plots at 36.5.
        leftAxis.setAxisMaximum(50f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = mHeartLinearChart.getAxisRight();
        rightAxis.setTextColor(getResources().getColor(R.color.common_green_color));
        // The right axis serves the breathing set and has the same fixed 0..50 range, without
        // gridlines or a zero line.
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
    }

    /**
     * Fills the header from the stored user, reads the extras, starts the detail request and
     * creates sportManager.
     */
    private void loadData() {
        UserInfoEntity user = UserUtil.getUser();
        // With no stored user, the header views keep their layout defaults.
        if (user != null) {
            tvName.setText(user.nickname);
            tvBir.setText(String.format(getString(R.string.me_health_bir), UserUtil.formatBirthday(user.birthday)));
            // Gender 2 shows female. Every other value, including 0, shows male.
            tvSex.setText(String.format(getString(R.string.me_health_sex), user.gender == 2 ? getString(R.string.female) : getString(R.string.male)));
            tvBMI.setText(String.format(getString(R.string.me_health_bmi), String.valueOf(user.bmi)));
            // Gender 1 hides the menstrual-cycle row. Every other value, 2 and 0 included, shows
            // it.
            tvYue.setVisibility(user.gender == 1 ? View.GONE : View.VISIBLE);
        }

        //报告所在list的索引
        reportListPos = getIntent().getIntExtra("pos", 0);

        // A missing extra keeps the default false. Any value other than 1 also gives false.
        if(getIntent().hasExtra("off_line")) {
            isOffLine = getIntent().getIntExtra("off_line", 0) == 1;
        }

        if(getIntent().hasExtra("is_analyze")) {
            isAnalyze = getIntent().getIntExtra("is_analyze", 0) == 1;
        }

        //报告ID
        if(getIntent().hasExtra("id")) {
            curReportID = getIntent().getIntExtra("id", 0);
            doRequestGetDetail(curReportID);
        }

        // sportManager is created after the request is started. ParseOfflineAsyncTask reads it, so
        // it has to exist by the time the response reaches loadReportData.
        sportManager = new SportManager(this, null);
        sportManager.setOfflineReportId(curReportID);
    }

    /**
     * 加载运动报告数据
     */
    private void loadReportData(ReportEntity entity) {
        reportEntity = entity;
        if(reportEntity != null) {
            // ec is copied before branching, so the waveform button gets data on both paths.
            if(reportEntity.sport != null)
                ec = reportEntity.sport.ec;
            // An offline report that is not yet analysed fills only the profile here and starts
            // the background parse. The ECG, fatigue, temperature and sport sections are not
            // filled on this path.
            if(isOffLine && !isAnalyze) {
                loadUserInfo(reportEntity.sportExtend);
                if(reportEntity.sport != null) {
                    String ec = reportEntity.sport.ec;
                    // Rejects null, the empty string and the literal text "null".
                    if(ec != null && !TextUtils.isEmpty(ec) && !TextUtils.equals(ec, "null")) {
                        loadingPager.startLoading();
                        // The timestamp travels as a String because the task takes String
                        // parameters. doInBackground parses it back with Long.parseLong.
                        new ParseOfflineAsyncTask().execute(ec, String.valueOf(reportEntity.sport.timestamp));
                    } else {
                        // loadingPager was not started on this path, so it needs no stopping.
                        AppToastUtil.showShortToast(this, getString(R.string.url_error));
                    }
                }
            } else {
                loadUserInfo(reportEntity.sportExtend);
                loadSportData(reportEntity.sport);
            }
        }
    }

    /**
     * 加载用户数据
     */
    private void loadUserInfo(UserInfoEntity extend) {
        if(extend != null) {
            tvWeight.setText(String.format(getString(R.string.me_health_weight), extend.weight + "kg"));
            tvHeight.setText(String.format(getString(R.string.me_health_height), extend.height + "cm"));
            // bfr is a fraction turned into a truncated whole percent. For example, 0.256 becomes
            // 25.
            tvTiZhi.setText(String.format(getString(R.string.me_health_tizhi), (int)(extend.bfr * 100) + getString(R.string.bfr_unit)));
            tvMan.setText(String.format(getString(R.string.me_health_man), extend.getChronicIllnessHistory()));
            tvYao.setText(String.format(getString(R.string.me_health_yao), extend.getMedicationHistory()));
            tvMin.setText(String.format(getString(R.string.me_health_min), extend.getAllergicHistory()));
            tvYue.setText(String.format(getString(R.string.me_health_yue), extend.getMenstrualCycle()));
            tvOther.setText(String.format(getString(R.string.me_health_other), extend.getOtherMedicalHistory()));
            tvYa.setText(String.format(getString(R.string.me_health_ya), extend.getBp()));
            tvTang.setText(String.format(getString(R.string.me_health_tang), extend.getFbg()));
            tvBloold.setText(String.format(getString(R.string.me_health_blood), extend.getBloodType()));
        }
    }

    /**
     * Fills every sport section from one SportEntity. It writes into reportEntity.sport, so
     * reportEntity must be set first. Otherwise the exception is caught and logged, and the
     * sections filled before the failing step stay as they are.
     */
    public void loadSportData(SportEntity sportEntity) {
        if(sportEntity != null) {
            try {
                // Set before anything can throw, so the caller is told the report was analysed
                // even if a later step fails.
                isAnalyze = true;
                parseReportXLM = sportEntity.xlm;
                reportEntity.sport = sportEntity;
                startTime = sportEntity.timestamp;
                time = sportEntity.time;
                tvEcgTime1.setText(DateUtil.secToTime(this, time));
                if(startTime > 0) {
                    // time is in seconds and startTime in milliseconds. For example, startTime
                    // 1,000,000 and time 90 give endTime 1,090,000.
                    long endTime = startTime + time * 1000;
                    String start = DateUtil.timeFormartHR(startTime);
                    String end = DateUtil.timeFormartHR(endTime);
                    // The range text is the start time, the character 至, then the end time, with
                    // no spaces.
                    String dataTime =  start + "至" + end;

                    tvEcgTime2.setText(dataTime);
                }
                loadEcgData(sportEntity.hr,sportEntity.ahr, sportEntity.maxhr, sportEntity.minhr, sportEntity.maxhrTime, sportEntity.minhrTime, sportEntity.arhythmia, sportEntity.time);
                // The fatigue tip uses the stored fatigueIndex. The fatigue curve below is built
                // from the rmssd series instead.
                tvPLTips.setText(ReportUtil.getPiLaoMsg(this, sportEntity.fatigueIndex));
                loadPLData(sportEntity.rmssd, sportEntity.timestamp);

                // Divided by 10 before formatting, the same scaling loadTempDatas uses for the
                // temperature curve.
                float num = sportEntity.shellTemperatureAvg / 10;
                tvTemp1.setText(ReportUtil.getTempMsg(this, num));
                tvTemp2.setText(ReportUtil.getBreatheMsg(this, sportEntity.respiratoryRateAvg));
                loadTempDatas(sportEntity.shellTemperature, sportEntity.respiratoryRate);

                tvCal.setText(String.valueOf(Math.round(sportEntity.calorie)));
                tvSteps.setText(String.valueOf(sportEntity.steps));
                // A fraction cast to a truncated percent. For example, 0.837 shows as 83%.
                int xiaolv = (int) (sportEntity.fatBurningEfficiency * 100);
                tvXiaoLv.setText(xiaolv + "%");

                tvSportResult.setText(ReportUtil.getStepMsg(this, sportEntity.steps));
                if(!TextUtils.isEmpty(sportEntity.activityIntensity)) {
                    Gson gson = new Gson();
                    // activityIntensity is a JSON array of floats. The pie is drawn only when it
                    // has exactly four values; any other size leaves the pie at its no-data text.
                    List<Float> intensityList = gson.fromJson(sportEntity.activityIntensity, new TypeToken<List<Float>>(){}.getType());
                    if(intensityList != null && intensityList.size() == 4) {
                        ArrayList<PieEntry> entries = new ArrayList<>();
                        int low = DateUtil.getPercentNum(intensityList.get(0));
                        int light = DateUtil.getPercentNum(intensityList.get(1));
                        int medium = DateUtil.getPercentNum(intensityList.get(2));
                        // high is the remainder, so the four slices always total 100. For example,
                        // low 30, light 25 and medium 20 give high 25. The fourth list value
                        // itself is never read.
                        int high = 100 - low - light - medium;
                        entries.add(new PieEntry(low, low + "%"));
                        entries.add(new PieEntry(light, light + "%"));
                        entries.add(new PieEntry(medium, medium + "%"));
                        entries.add(new PieEntry(high, high + "%"));
                        // Entries are added in the order low, light, medium, high, which must
                        // match the four colours in setPieChatData.
                        setPieChatData(entries);
                    }
                }
                // Posted only when every step above succeeded, because an exception skips to the
                // catch.
                EventBus.getDefault().post(new UpdateTodayEvent());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "loadSportData error=" + e.toString());
            }
        }
    }

    /**
     * Fills the ECG section: the summary tip, the arrhythmia bars, and the heart-rate values with
     * their times.
     */
    private void loadEcgData(String hr,int ahr, int maxhr, int minhr, long maxhrtime, long minhrtime, String arrhythmia, int time) {
        Gson gson = new Gson();
        List<Integer> hrList = null;
        int num = 0;
        if(!TextUtils.isEmpty(hr)) {
            // hr is a JSON integer array. num is the sum times 4, divided by 60 with integer
            // division. For example, a sum of 150 gives 10 and a sum of 14 gives 0. An empty hr
            // leaves num at 0.
            hrList = gson.fromJson(hr, new TypeToken<List<Integer>>(){}.getType());
            int sum = DataUtil.getSUM(hrList);
            num = (sum *4/60);
        }

        if(!TextUtils.isEmpty(arrhythmia)) {
            // A JSON null gives no object, so a default ArhythmiaEntity is used instead.
            ArhythmiaEntity arhythmiaEntity = gson.fromJson(arrhythmia, new TypeToken<ArhythmiaEntity>(){}.getType());
            if(arhythmiaEntity == null)
                arhythmiaEntity = new ArhythmiaEntity();
            //心动过速，心动过缓，房性早搏，室性早搏
            List<Integer> numList = new ArrayList<>();
            numList.add(arhythmiaEntity.tachycardia.count);
            numList.add(arhythmiaEntity.bradycardia.count);
            numList.add(arhythmiaEntity.apb.count);
            numList.add(arhythmiaEntity.pvc.count);
            //次数最多项
            int maxNum = 0;
            int maxPos = 0;
            for(int i = 0, count = numList.size(); i < count; i++) {
                int curNum = numList.get(i);
                if(curNum > maxNum) {
                    maxPos = i;
                    maxNum = curNum;
                }
            }
            if(maxNum > 0) {
                switch (maxPos) {
                    case 0:
                        // Each case fills the tip with the total from getTotal() and the top
                        // count, then adds a second tip line specific to that type.
                        tvEcgTips2.setText(String.format(getString(R.string.ecg_top_tip_1), String.valueOf(arhythmiaEntity.getTotal()), String.valueOf(maxNum)));
                        tvEcgTips3.setText(getString(R.string.ecg_top_tip_2));
                        break;
                    case 1:
                        tvEcgTips2.setText(String.format(getString(R.string.ecg_top_tip_3), String.valueOf(arhythmiaEntity.getTotal()), String.valueOf(maxNum)));
                        tvEcgTips3.setText(getString(R.string.ecg_top_tip_4));
                        break;
                    case 2:
                        tvEcgTips2.setText(String.format(getString(R.string.ecg_top_tip_5), String.valueOf(arhythmiaEntity.getTotal()), String.valueOf(maxNum)));
                        tvEcgTips3.setText(getString(R.string.ecg_top_tip_6));
                        break;
                    case 3:
                        tvEcgTips2.setText(String.format(getString(R.string.ecg_top_tip_7), String.valueOf(arhythmiaEntity.getTotal()), String.valueOf(maxNum)));
                        tvEcgTips3.setText(getString(R.string.ecg_top_tip_8));
                        break;
                }
            } else {
                tvEcgTips2.setText(getString(R.string.ecg_top_tip_9));
                tvEcgTips3.setVisibility(View.GONE);
            }

            // The smallest and largest counts set the bar scale below.
            int max = Collections.max(numList);
            int min = Collections.min(numList);

            LayoutInflater layoutInflater = LayoutInflater.from(ReportDetailAct.this);
            int height = CommonUtil.dip2px(this, 20);
            int topM = CommonUtil.dip2px(this, 10);
            // The full bar width is the screen width minus 140 dp.
            int width = CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this, 140);
            for(int i = 0, count = numList.size(); i < count; i++) {
                int value = numList.get(i);
                View view = layoutInflater.inflate(R.layout.v_report_ecg_item, null);
                ((TextView)view.findViewById(R.id.tv_value)).setText(String.valueOf(numList.get(i)));
                int realWidth;
                // Bars scale linearly between the smallest and largest count. For counts [2,6,4,0]
                // with width 600, min is 0 and max is 6, so 4 gets 4*600/6 = 400. When all counts
                // are equal, the value == min check wins first, every bar gets width 0, and the
                // division by zero is never reached.
                if(value == min) {
                    realWidth = 0;
                } else if(value == max) {
                    realWidth = width;
                } else {
                    realWidth = (value - min) * width / (max - min);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(realWidth, height);
                layoutParams.topMargin = topM;
                view.setLayoutParams(layoutParams);
                paceLayer.addView(view);
            }
        } else {
            tvEcgTips2.setText(getString(R.string.ecg_top_tip_9));
            tvEcgTips3.setVisibility(View.GONE);
        }

        tvAvgHR.setText(String.valueOf(ahr));
        tvHHR.setText(String.valueOf(maxhr));
        tvLHR.setText(String.valueOf(minhr));
        tvHHRTime.setText(DateUtil.timeFormartHR(maxhrtime));
        tvLHRTime.setText(DateUtil.timeFormartHR(minhrtime));

        // The summary line combines num with the average, highest and lowest heart rate.
        tvEcgTips1.setText(String.format(getString(R.string.ecg_tips1), String.valueOf(num), String.valueOf(ahr), String.valueOf(maxhr), String.valueOf(minhr)));
    }

    /**
     * 疲劳指数处理
     */
    private void loadPLData(String rmssd, long startTime) {
        ArrayList<Integer> plList = new ArrayList<>();
        if(!TextUtils.isEmpty(rmssd)) {
            //疲劳计算
            int greenCount = 0;
            int yellowCount = 0;
            int redCount = 0;
            Gson gson = new Gson();
            ArrayList<Integer> rmssdList = gson.fromJson(rmssd, new TypeToken<ArrayList<Integer>>() {
            }.getType());
            long breTime = 0;
            if (rmssdList != null && rmssdList.size() > 0) {
                // The span is four seconds per sample. For example, 30 samples give 120,000 ms.
                breTime = rmssdList.size() * 4 * 1000;
                for (Integer value : rmssdList) {
                    if (value > 0) {
                        // Fatigue is 20 + 10·ln(value), truncated. For example, 50 gives 59
                        // (yellow), 1 gives 20 (green) and 100 gives 66 (red). The bands are under
                        // 40 green, 40 to 59 yellow, and 60 or more red.
                        int pl = (int) (20 + 10 * Math.log(value));
                        if (pl >= 0 && pl < 40) {
                            greenCount++;
                        } else if (pl >= 40 && pl < 60) {
                            yellowCount++;
                        } else if (pl >= 60) {
                            redCount++;
                        }
                    } else {
                        // Zero or negative samples count as green without a log, since ln is
                        // undefined there.
                        greenCount++;
                    }
                }
                // The counts come from the full list, while the curve comes from
                // DataUtil.avgShowList. Non-positive values on the curve plot as 0.
                List<Integer> rmList = DataUtil.avgShowList(rmssdList);
                if (rmList != null) {
                    for (Integer value : rmList) {
                        if (value > 0) {
                            plList.add((int) (20 + 10 * Math.log(value)));
                        } else {
                            plList.add(0);
                        }
                    }
                }
            }
            // If the parsed list is null or empty, HRView receives an empty list with endTime
            // equal to startTime. If rmssd itself is empty, HRView is not updated at all.
            long endTime = startTime + breTime;
            hrView.setData(plList, startTime, endTime, redCount, yellowCount, greenCount);
        }
    }

    /**
     * 设置体温，呼吸率曲线
     */
    private void loadTempDatas(String shellTemperature, String respiratoryRate) {
        ArrayList<Entry> yVals1 = new ArrayList<>();
        Gson gson = new Gson();
        List<Float> tempList = gson.fromJson(shellTemperature, new TypeToken<ArrayList<Float>>(){}.getType());
        if(tempList != null && tempList.size() > 0) {
            List<Float> tmpList = DataUtil.avgShowFloatList(tempList);
            int count = tmpList.size();
            for(int i = 0; i < count; i++) {
                // Raw temperature is divided by 10f. For example, 365 becomes 36.5.
                float val = tmpList.get(i) / 10f;
                yVals1.add(new Entry(i, val));
            }
        }
        ArrayList<Entry> yVals2 = new ArrayList<>();
        ArrayList<Integer> breList = gson.fromJson(respiratoryRate, new TypeToken<ArrayList<Integer>>(){}.getType());
        if(breList != null && breList.size() > 0) {
            List<Integer> tmpList = DataUtil.avgShowList(breList);
            int count = tmpList.size();
            for(int i = 0; i < count; i++) {
                yVals2.add(new Entry(i, tmpList.get(i)));
            }
        }

        // When the chart already has data, the values are swapped in place. This relies on index 0
        // being temperature and index 1 being breathing, which is the order set when the data is
        // first created below.
        if (mHeartLinearChart.getData() != null && mHeartLinearChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mHeartLinearChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) mHeartLinearChart.getData().getDataSetByIndex(1);
            set1.setValues(yVals1);
            set2.setValues(yVals2);
            mHeartLinearChart.getData().notifyDataChanged();
            mHeartLinearChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yVals1, getString(R.string.index_temp));
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setDrawValues(false);
            set1.setColor(getResources().getColor(R.color.common_blue_color));
            set1.setFillColor(getResources().getColor(R.color.common_blue_color));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);

            // Both sets hide values and point circles and are drawn as cubic Bézier curves. Their
            // colours match their axis label colours.
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            // create a dataset and give it a type
            LineDataSet set2 = new LineDataSet(yVals2, getString(R.string.index_breathe));
            set2.setDrawValues(false);
            set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set2.setColor(getResources().getColor(R.color.common_green_color));
            set2.setFillColor(getResources().getColor(R.color.common_green_color));
            set2.setDrawCircleHole(false);
            set2.setDrawCircles(false);
            set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            // create a data object with the data sets
            LineData data = new LineData(set1, set2);

            // set data
            mHeartLinearChart.setData(data);
        }
        // Nothing here calls invalidate. The refresh relies on this layout request.
        mHeartLinearChart.requestLayout();
    }

    /**
     * 设置饼图数据
     */
    public void setPieChatData(ArrayList<PieEntry> entries) {
        try {
            PieDataSet dataSet = new PieDataSet(entries, "");

            dataSet.setSliceSpace(0f);
            dataSet.setSelectionShift(2f);

            ArrayList<Integer> colors = new ArrayList<Integer>();

            colors.add(getResources().getColor(R.color.common_blue_color));
            colors.add(getResources().getColor(R.color.common_green_color));
            colors.add(getResources().getColor(R.color.common_yellow_color));
            colors.add(getResources().getColor(R.color.common_red_color));

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            // Slice values are hidden and entry labels are off. The "NN%" labels from
            // loadSportData appear through the legend.
            data.setDrawValues(false);
            mPieChart.setData(data);

            // undo all highlights
            mPieChart.highlightValues(null);

            mPieChart.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取报告详情
     */
    private void doRequestGetDetail(int id) {
        HashMap<String, Object> params = new HashMap<>();
        String url = HttpConstants.SPORT_COMMON_URL + id;
        OkHttpManager.getInstance().getByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    Log.d(TAG, result);
                    JSONObject object = new JSONObject(result);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK) {
                        //获取成功
                        Gson gson = new Gson();
                        // A parse failure, or any exception thrown while filling the screen, lands
                        // in the catch and shows the default error toast.
                        ReportEntity report = gson.fromJson(errDesc, new TypeToken<ReportEntity>() {
                        }.getType());
                        loadReportData(report);
                    } else {
                        AppToastUtil.showShortToast(ReportDetailAct.this, errDesc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(ReportDetailAct.this, getString(R.string.default_error_msg));
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Only the failure path stops loadingPager here.
                loadingPager.stopLoading();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(ReportDetailAct.this, getString(R.string.default_error_msg));
            }
        });
    }

    /**
     * 解析离线报告并绘制图形
     */
    class ParseOfflineAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String ec = params[0];
            long startTime = Long.parseLong(params[1]);
            sportManager.parseOfflineFile(ec, startTime);
            return null;
        }
    }

    /**
     * Written by loadReportData and loadSportData, and read by the waveform button. They hold 0, 0
     * and null until a report loads.
     */
    private long startTime;
    private int time;
    private String ec;

    private long ecgActClick = 0; //点击查看原始波形图防止快速连续点击

}
