/*
 * Shows one exercise report with heart-rate, rhythm, risk-radar and activity-intensity sections,
 * for either a session just recorded or a report fetched by id. onCreate binds the views and
 * charts, then loadData picks the source from the launching intent. A recorded session is drawn at
 * once and uploaded in the background, first its ECG file and then the sport record. A fetched or
 * offline report goes through loadReportData, which either starts offline parsing on a background
 * task or hands the sport data to loadSportData. loadSportData copies values into fields that the
 * ECG, disease and remark screens later receive as extras.
 */
package com.jalroto.hx.ui.report;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.ArhythmiaEntity;
import com.jalroto.hx.entity.ReportEntity;
import com.jalroto.hx.entity.SportEntity;
import com.jalroto.hx.entity.UpdateTodayEvent;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.main.BleDeviceActivity;
import com.jalroto.hx.ui.me.TipsAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DataUtil;
import com.jalroto.hx.util.DateUtil;
import com.jalroto.hx.util.LoadDialogUtils;
import com.jalroto.hx.util.ReportUtil;
import com.jalroto.hx.util.SportManager;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.ReportTopView;
import com.jalroto.hx.view.TopbarView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Screen for a single report; the fields below are filled in stages by loadData, the network
 * callbacks and loadSportData, so most are still null or zero until data arrives.
 */
public class ReportDetailNewAct extends BaseAct implements View.OnClickListener {
    /**
     * Created in loadData, before any path that can call closeDialog, so it must exist before
     * loadReportData or doRequestGetDetail runs.
     */
    private LoadDialogUtils loadDialogUtils;
    private TextView tvTime;
    private ReportTopView reportTopView;
    private TextView tvTips;
    private TextView tvExcTotal;
    private TextView tvAvgHR;
    private TextView tvHHR;
    private TextView tvLHR;
    private TextView tvHHRTime;
    private TextView tvLHRTime;
    private TextView tvEditInput; // 记录备注
    private RadarChart bingView;
    private TextView tvGuan;
    private TextView tvGao;
    private TextView tvDong;
    private TextView tvXin;
    private TextView tvNao;
    private PieChart mPieChart;

    private TextView tvSportStep;
    private TextView tvCal;
    private TextView tvXiaoLv;
    private TextView tvContent;

    private LinearLayout paceLayer;
    private SportManager sportManager;
    /**
     * Set only when the intent carries an "entity" extra; doRequestAddSport falls back to "" for
     * every sport field while this is null.
     */
    private SportEntity realSportEntity; // 实时运动数据
    private final String TAG = "ReportDetailFrag";
    private final int REQUEST_EDIT_REMARK = 106;
    /**
     * Replaced wholesale by loadReportData, which stores even a null argument; loadSportData then
     * writes into its sport field, so it must be non-null whenever loadSportData receives data.
     */
    private ReportEntity reportEntity;
    private UserInfoEntity userInfoEntity;
    /**
     * The five user risk values are computed in setBingData and passed to DiseaseDetailAct; they
     * stay 0 until loadEcg has run once.
     */
    private float userGuan = 0;
    private float userGao = 0;
    private float userDong = 0;
    private float userXin = 0;
    private float userNao = 0;
    /**
     * Comes from the "id" extra, or from errDesc after a successful save in doRequestAddSport; 0
     * if neither has happened, and the remark screen then receives "0".
     */
    private int curReportID;
    /**
     * Shared remark text, copied into the displayed entity, SportManager and the remark view
     * whenever it changes.
     */
    private String remark;
    /**
     * True only when the "off_line" extra equals 1; together with isAnalyze it decides whether
     * loadReportData parses the ECG file first.
     */
    private boolean isOffLine = false;
    private boolean isAnalyze = false;
    /**
     * Echoed back in the result intent so the caller can find the list row this screen was opened
     * from.
     */
    private int reportListPos = 0;
    /**
     * The xlm of the last sport data shown; returned to the caller on back so the list can refresh
     * that row.
     */
    private int parseReportXLM = 0;
    private boolean isLocal = false;
    /**
     * Raw "off_line" extra value, forwarded unchanged to EcgNewAct.
     */
    private int ecgType;
    /**
     * ECG location passed to EcgNewAct; set from the report's sport data, then replaced by the
     * server value after a successful upload.
     */
    private String ec;
    /**
     * startTime through hrLow are copied from the sport data in loadSportData and only used as
     * extras for the ECG screen.
     */
    private long startTime;
    private int time;
    private long hrHighTime;
    private long hrLowTime;
    private int hrHigh;
    private int hrLow;

    /**
     * Views must be bound before loadData, because loadData can touch tvTips and the chart views
     * straight away.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_report_detail_new);
        initView();
        loadData();
    }

    /**
     * Back always ends with RESULT_CANCELED, but still carries the xlm and list position so the
     * caller can update its row.
     */
    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.putExtra("xlm",parseReportXLM);
        intent.putExtra("pos",reportListPos);
        setResult(RESULT_CANCELED,intent);
        finish();
    }

    private void initView() {
        // topbarView is not declared here; it is assigned on a superclass field.
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightIcon(R.drawable.baogao_fenxiang, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ReportDetailNewAct.this, ShareAct.class);
                it.putExtra("entity", reportEntity);
                startActivity(it);
            }
        });
        // The top bar back button sends the same result as onBackPressed, so either way of leaving
        // hands the caller the same extras.
        topbarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("xlm",parseReportXLM);
                intent.putExtra("pos",reportListPos);
                setResult(RESULT_CANCELED,intent);
                finish();
            }
        });
        tvTime = (TextView) findViewById(R.id.tv_time);
        reportTopView = (ReportTopView) findViewById(R.id.reportTopView);
        // Hidden, so the TipsAct branch in onClick is never reached from this view.
        findViewById(R.id.iv_xiaozhishi).setVisibility(View.GONE);

        tvTips = (TextView) findViewById(R.id.tv_tips1);
        paceLayer = (LinearLayout) findViewById(R.id.pace_layer);
        tvExcTotal = (TextView) findViewById(R.id.tv_exc_total);
        tvAvgHR = (TextView) findViewById(R.id.tv_avg_hr);
        tvHHR = (TextView) findViewById(R.id.tv_h_hr);
        tvLHR = (TextView) findViewById(R.id.tv_l_hr);
        tvHHRTime = (TextView) findViewById(R.id.tv_h_time);
        tvHHRTime2 = (TextView) findViewById(R.id.tv_h_time2);
        tvLHRTime = (TextView) findViewById(R.id.tv_l_time);
        tvLHRTime2 = (TextView) findViewById(R.id.tv_l_time2);
        tvEditInput = (TextView) findViewById(R.id.tv_edit_input);
        // Only these four views get this class as listener; onClick branches for other ids fire
        // only if another view is wired to it.
        findViewById(R.id.iv_sport_in).setOnClickListener(this);
        findViewById(R.id.tv_exc_into).setOnClickListener(this);
        findViewById(R.id.tv_ecg_into).setOnClickListener(this);
        findViewById(R.id.edit_layer).setOnClickListener(this);
        // 雷达图
        bingView = (RadarChart) findViewById(R.id.bing_view);
        tvGuan = (TextView) findViewById(R.id.tv_guanxin);
        tvGao = (TextView) findViewById(R.id.tv_gaoya);
        tvDong = (TextView) findViewById(R.id.tv_dongmai);
        tvXin = (TextView) findViewById(R.id.tv_xinli);
        tvNao = (TextView) findViewById(R.id.tv_naozu);
        // Radar styling runs once here; setBingData later only supplies data.
        initBing();
        tvSportStep = (TextView) findViewById(R.id.tv_sport_step);
        tvCal = (TextView) findViewById(R.id.tv_xiaohao);
        tvXiaoLv = (TextView) findViewById(R.id.tv_xiaolv);
        tvContent = (TextView) findViewById(R.id.tv_sport_tips);
        // 强度
        mPieChart = (PieChart) findViewById(R.id.pv_data);
        initPieChart();
    }

    /**
     * Reads the launching intent and starts the matching load; both the "entity" and the "id"
     * branches run if both extras are present.
     */
    private void loadData() {
        loadDialogUtils = new LoadDialogUtils(this);
        // Defaults to 0 when the caller sends no position.
        reportListPos = getIntent().getIntExtra("pos", 0);
        // 本地报告
        if(getIntent().hasExtra("local")) isLocal = true;
        // The extra's value is kept in ecgType even when it is not 1, so EcgNewAct gets it either
        // way.
        if (getIntent().hasExtra("off_line")) {
            ecgType = getIntent().getIntExtra("off_line", 0);
            isOffLine = ecgType == 1;
        }
        if (getIntent().hasExtra("is_analyze"))
            isAnalyze = getIntent().getIntExtra("is_analyze", 0) == 1;
        // No listener is passed; this screen feeds it remark and report id itself.
        sportManager = new SportManager(this, null);
        // 实时运动数据
        if (getIntent().hasExtra("entity")) {
            // The server tip refers to xlm_percent, which a freshly built ReportEntity does not
            // get from this branch, so the tip is hidden.
            tvTips.setVisibility(View.GONE);
            // Falls back to an empty UserInfoEntity so report drawing and the upload body never
            // see a null user.
            userInfoEntity = UserUtil.getUser();
            if (userInfoEntity == null) {
                userInfoEntity = new UserInfoEntity();
            }
            reportEntity = new ReportEntity();
            reportEntity.sportExtend = userInfoEntity;
            // Upload starts before loadReportData below, so the network work and the first drawing
            // overlap; the upload result never redraws the screen.
            realSportEntity = getIntent().getParcelableExtra("entity");
            if (realSportEntity != null) {
                reportEntity.sport = realSportEntity;
                // With an ECG file path the file is uploaded first and the sport record is saved
                // from its callback; without one the record is saved at once with an empty ec.
                if (!TextUtils.isEmpty(realSportEntity.ec)) {
                    doRequestUpload(realSportEntity.ec);
                } else {
                    doRequestAddSport("");
                }
            }
            // 刷新UI
            loadReportData(reportEntity);
        }
        // A report id means the data comes from the server; drawing happens when
        // doRequestGetDetail's callback calls loadReportData.
        if (getIntent().hasExtra("id")) {
            curReportID = getIntent().getIntExtra("id", 0);
            doRequestGetDetail(curReportID);
            // Gives SportManager the same id that the detail request uses.
            sportManager.setOfflineReportId(curReportID);
        }
    }

    /**
     * 初始化雷达图
     */
    private void initBing() {
        // 图例
        Legend l = bingView.getLegend();
        // Legend, touch and x axis are turned off; only the y axis web is shown, without labels.
        l.setEnabled(false);
        // 可触摸
        bingView.setTouchEnabled(false);
        // x轴
        XAxis xAxis = bingView.getXAxis();
        xAxis.setEnabled(false);
        // y轴
        YAxis yAxis = bingView.getYAxis();
        yAxis.setEnabled(true);
        yAxis.setDrawLabels(false);
        yAxis.setLabelCount(4, false);
        yAxis.setTextSize(11f);
        // The radial scale is fixed from 0 to 40, so a value above 40, such as the 50 used for
        // out-of-range blood pressure, reaches past the outer ring.
        yAxis.setAxisMaximum(40f);
        yAxis.setStartAtZero(true);
        yAxis.setMinWidth(0);
        bingView.getDescription().setEnabled(false);
    }

    /**
     * 设置雷达图数据
     *
     * @param xlm
     */
    private void setBingData(float xlm) {
        // The five Constants averages make the reference shape; the user shape adds the same
        // offset qjxs to each of them.
        float avgGuan = Constants.AVG_GUANXINBING;
        float avgGao = Constants.AVG_GAOXUEYA;
        float avgDong = Constants.AVG_DONGMAI;
        float avgXin = Constants.AVG_XINLI;
        float avgNao = Constants.AVG_NAOCU;
        // 区间系数
        float qjxs = 0f;
        // 年龄
        int age = 30;
        // 血压
        int diya = 0;
        // Without a user or a parseable "a/b" blood pressure, age stays 30 and both pressures stay
        // 0, so the age-free formula and the normal-pressure branch are used.
        int gaoya = 0;
        // 用户信息不为空
        UserInfoEntity userInfoEntity = UserUtil.getUser();
        if (userInfoEntity != null) {
            age = userInfoEntity.age;
            // 血压
            if (!TextUtils.isEmpty(userInfoEntity.bp)) {
                // Splits on "/"; only exactly two parts are read, so "120" or "120/80/1" leaves
                // both values at 0.
                String[] bpArray = userInfoEntity.bp.split("\\/");
                if (bpArray.length == 2) {
                    // 血压第一个值
                    diya = DataUtil.parseIntValue(bpArray[0]);
                    // 血压第二个值
                    gaoya = DataUtil.parseIntValue(bpArray[1]);
                }
            }
        }
        // 雷达图A数据(平均值)
        List<RadarEntry> entries1 = new ArrayList<>();
        // Order of entries sets the radar axes: Guan, Gao, Dong, Xin, Nao; the user entries below
        // use the same order.
        entries1.add(new RadarEntry(avgGuan));
        entries1.add(new RadarEntry(avgGao));
        entries1.add(new RadarEntry(avgDong));
        entries1.add(new RadarEntry(avgXin));
        entries1.add(new RadarEntry(avgNao));
        RadarDataSet radarDataSet1 = new RadarDataSet(entries1, "");
        radarDataSet1.setDrawValues(false);
        radarDataSet1.setLineWidth(2f);
        // Red outline for the reference averages; the user series is drawn in the theme colour.
        radarDataSet1.setColor(getResources().getColor(R.color.color_red));
        // 雷达图B数据(用户数据)
        // 计算区间系数
        if (age <= 35) {
            // Example: xlm 80 gives (100 - 80) / 10 = 2, so each user value is its average plus 2.
            qjxs = (100 - xlm) / 10;
        } else {
            // Age is divided as a float, so age 50 with xlm 80 gives 2 + 5.0 = 7 rather than being
            // cut to a whole number.
            qjxs = (100 - xlm) / 10 + age / 10f;
        }
        // 血压超出范围时取50,其他为正常
        if (gaoya >= 140 || diya > 90) {
            userGao = 50;
        } else {
            // Inside the limits userGao follows the same rule as the other four.
            userGao = avgGao + qjxs;
        }
        // These four use the offset with no blood-pressure check.
        userGuan = avgGuan + qjxs;
        userDong = avgDong + qjxs;
        userXin = avgXin + qjxs;
        userNao = avgNao + qjxs;
        // Labels show the same values as the radar, formatted by DateUtil.getUnitsNum with a
        // percent sign.
        tvGuan.setText(DateUtil.getUnitsNum(userGuan) + "%");
        tvGao.setText(DateUtil.getUnitsNum(userGao) + "%");
        tvDong.setText(DateUtil.getUnitsNum(userDong) + "%");
        tvXin.setText(DateUtil.getUnitsNum(userXin) + "%");
        tvNao.setText(DateUtil.getUnitsNum(userNao) + "%");
        List<RadarEntry> entries2 = new ArrayList<>();
        entries2.add(new RadarEntry(userGuan));
        entries2.add(new RadarEntry(userGao));
        entries2.add(new RadarEntry(userDong));
        entries2.add(new RadarEntry(userXin));
        entries2.add(new RadarEntry(userNao));
        RadarDataSet radarDataSet2 = new RadarDataSet(entries2, "");
        radarDataSet2.setDrawValues(false);
        radarDataSet2.setLineWidth(2f);
        radarDataSet2.setColor(getResources().getColor(R.color.main_theme_color));
        // Both series go into one RadarData so the user shape is drawn over the average shape for
        // comparison.
        RadarData data = new RadarData(radarDataSet1, radarDataSet2);
        bingView.setData(data);
        bingView.invalidate();
    }

    /**
     * 初始化饼状图
     */
    private void initPieChart() {
        // 不绘制中心文字
        mPieChart.setDrawCenterText(false);
        // 使用百分比数值
        mPieChart.setUsePercentValues(true);
        // 无数据时显示的文字
        mPieChart.setNoDataText(getString(R.string.no_data));
        // 饼状图不旋转
        mPieChart.setRotationEnabled(false);
        // 饼状图内部圆圈半径
        mPieChart.setHoleRadius(0f);
        // 不显示饼状图项的标签
        mPieChart.setDrawEntryLabels(false);
        // 不绘制中间空洞
        mPieChart.setDrawHoleEnabled(false);
        // 不使用圆角扇形
        mPieChart.setDrawRoundedSlices(false);
        // 扇形不绘制在空洞下方
        mPieChart.setDrawSlicesUnderHole(false);
        // 描述信息不显示
        mPieChart.getDescription().setEnabled(false);
        // 饼状图右上角图例
        Legend l = mPieChart.getLegend();
        // Legend sits at the top right in one column, outside the chart area.
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        // 图例不绘制在图表内部
        l.setDrawInside(false);
        // 图例项之间的x，y方向间距
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        mPieChart.setEntryLabelColor(Color.WHITE);
        mPieChart.setEntryLabelTextSize(12f);
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; unknown ids fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.left_layer:
                startActivity(new Intent(this, StatisticsAct.class));
                break;
            case R.id.right_layer:
                // The device screen opens only when Bluetooth is reported on; otherwise a toast
                // asks the user to turn it on.
                if(BleUtil.checkBluetoothiSOpen(this)){
                    startActivity(BleDeviceActivity.createIntent(this));
                }else {
                    AppToastUtil.showShortToast(this, getString(R.string.err_ble_open_msg));
                }
                break;
            case R.id.iv_xiaozhishi:
                startActivity(new Intent(this, TipsAct.class));
                break;
            // Opens the remark editor for the current id; the reply comes back through
            // onActivityResult under REQUEST_EDIT_REMARK.
            case R.id.edit_layer:
                Intent remarkIntent = new Intent(this, ReportRemarkAct.class);
                // The id is sent as a String, and the current remark is passed so the editor can
                // prefill it.
                remarkIntent.putExtra("id", String.valueOf(curReportID));
                remarkIntent.putExtra("value", remark);
                startActivityForResult(remarkIntent, REQUEST_EDIT_REMARK);
                break;
            case R.id.iv_sport_in:
                // 运动详情
                startActivity(new Intent(this, SportDetailAct.class));
                break;
            // Sends the risk values last computed in setBingData; before any data has been drawn
            // these are all 0.
            case R.id.tv_exc_into:
                Intent diseaseIntent = new Intent(this, DiseaseDetailAct.class);
                diseaseIntent.putExtra("guan", userGuan);
                diseaseIntent.putExtra("gao", userGao);
                diseaseIntent.putExtra("dong", userDong);
                diseaseIntent.putExtra("xinli", userXin);
                diseaseIntent.putExtra("nao", userNao);
                startActivity(diseaseIntent);
                break;
            // Everything sent here was copied in loadSportData and loadReportData; before they run
            // the numbers are 0 and ec may be null.
            case R.id.tv_ecg_into:
                // 心电详细
                Intent ecgIntent = new Intent(this, EcgNewAct.class);
                ecgIntent.putExtra("ecgType", ecgType);
                ecgIntent.putExtra("ec", ec);
                ecgIntent.putExtra("startTime", startTime);
                ecgIntent.putExtra("time", time);
                ecgIntent.putExtra("hrHighTime", hrHighTime);
                ecgIntent.putExtra("hrLowTime", hrLowTime);
                ecgIntent.putExtra("hrHigh", hrHigh);
                ecgIntent.putExtra("hrLow", hrLow);
                ecgIntent.putExtra("local", isLocal);
                startActivity(ecgIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Only the remark request is handled; resultCode is not checked, so any returned intent
     * updates the remark.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor that returns no intent leaves the remark unchanged.
        if (data == null) return;
        if (requestCode == REQUEST_EDIT_REMARK) {
            remark = data.getStringExtra("input");
            // Keeps the displayed entity in step, so ShareAct, which receives reportEntity, gets
            // the edited remark.
            if (reportEntity != null && reportEntity.sport != null) {
                reportEntity.sport.remark = remark;
            }
            if (sportManager != null) {
                sportManager.setRemark(remark);
            }
            // The view is updated last, after the model and SportManager hold the new text.
            setRemark(remark);
        }
    }

    /**
     * Shows either a placeholder with an edit icon or the remark text alone.
     */
    private void setRemark(String remark) {
        // Empty or null remark gets the placeholder string and an icon on the left.
        if (TextUtils.isEmpty(remark)) {
            Drawable drawable = getDrawable(R.drawable.wode_bianji);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); // 必须设置图片大小，否则不显示
            tvEditInput.setCompoundDrawables(drawable, null, null, null);
            tvEditInput.setText(getString(R.string.me_yao_label7));
        } else {
            // Clears the icon so a non-empty remark is shown as plain text.
            tvEditInput.setCompoundDrawables(null, null, null, null);
            tvEditInput.setText(remark);
        }
    }

    /**
     * Draws one SportEntity into every section; a null argument only closes the loading dialog and
     * changes nothing else.
     */
    public void loadSportData(SportEntity sportEntity) {
        // Closing first means the dialog ends even when there is no data, e.g. after an offline
        // parse that yields nothing.
        loadDialogUtils.closeDialog();
        if (sportEntity != null) {
            // The shared report follows the values shown, e.g. after an offline analysis, with
            // the current remark.
            sportEntity.remark = remark;
            reportEntity.sport = sportEntity;
            // Kept for the back result and the list refresh.
            parseReportXLM = sportEntity.xlm;
            // These copies feed the ECG screen extras in onClick.
            startTime=sportEntity.timestamp;
            time=sportEntity.time;

            hrHighTime=sportEntity.maxhrTime;
            hrLowTime=sportEntity.minhrTime;

            hrHigh=sportEntity.maxhr;
            hrLow=sportEntity.minhr;

            // Report start time in year.month.day hour:minute form.
            tvTime.setText(DateUtil.getTimeFormat(sportEntity.timestamp, "yyyy.MM.dd HH:mm"));
            // xlm_percent comes from the report object, not from the sport entity being drawn.
            tvTips.setText(String.format(getString(R.string.report_tips1), reportEntity.xlm_percent));
            // Top summary first, then the ECG section (which also draws the radar) and the
            // activity section.
            reportTopView.loadReportData(sportEntity);
            loadEcg(sportEntity); // 心电报告
            loadSport(sportEntity); // 运动报告
        }
    }

    /**
     * Stores the report, syncs ec and remark, then chooses between offline parsing and direct
     * drawing.
     */
    private void loadReportData(ReportEntity reportEntity) {
        // Assigned before the null check, so a null report also clears the field.
        this.reportEntity = reportEntity;
        if (reportEntity != null) {
            if (reportEntity.sport != null) {
                // Stored so the ECG button can pass the file or address on.
                this.ec=reportEntity.sport.ec;
                Log.e("zyz","ec="+ec);
                // 设置备注
                remark = reportEntity.sport.remark;
                // SportManager gets the remark before any offline parse starts.
                sportManager.setRemark(remark);
                setRemark(remark);
            }
            // 离线报告且未分析时,在后台解析心电文件
            if (isOffLine && !isAnalyze) {
                // Offline and not yet analysed: nothing is drawn here; drawing waits for the parse
                // result.
                if (reportEntity.sport != null) {
                    // 心电源文件地址
                    String ec = reportEntity.sport.ec;
                    // Rejects null, empty and the literal text "null" before parsing.
                    if (ec != null && !TextUtils.isEmpty(ec) && !TextUtils.equals(ec, "null")) {
                        loadDialogUtils.startLoading(getString(R.string.loading_parse_msg));
                        // Path and timestamp go to the task as strings; the task turns the
                        // timestamp back into a long.
                        new ParseOfflineAsyncTask().execute(ec, String.valueOf(reportEntity.sport.timestamp));
                    } else {
                        // A bad ECG address leaves the report undrawn and shows a toast.
                        AppToastUtil.showShortToast(this, getString(R.string.url_error));
                    }
                }
            } else {
                // 刷新UI
                loadSportData(reportEntity.sport);
            }
        }
    }

    /**
     * Fills the activity section: calories, steps, fat-burning efficiency, advice text and the
     * intensity pie.
     */
    private void loadSport(SportEntity sportEntity) {
        // 卡路里
        String calStr = String.valueOf(Math.round(sportEntity.calorie));
        // 步数
        String stepStr = String.valueOf(sportEntity.steps);
        // 燃脂效率
        String xiaoStr = ((int) (sportEntity.fatBurningEfficiency * 100)) + "%";
        // 活动强度
        String sportInfo = sportEntity.activityIntensity;
        // The advice text depends only on the step count.
        String content = ReportUtil.getStepMsg(this, sportEntity.steps);
        tvCal.setText(calStr);
        tvSportStep.setText(stepStr);
        tvXiaoLv.setText(xiaoStr);
        tvContent.setText(content);
        // Fat-burning efficiency is truncated, not rounded: 0.456 gives 45%, and 0.999 gives 99%.
        if (!TextUtils.isEmpty(sportInfo)) {
            // 0 静止 1 走路 2跑步 3高强度
            Type listType = new TypeToken<List<Float>>() {
            }.getType();
            Gson gson = new Gson();
            // activityIntensity is expected to be a JSON array of four numbers; bad JSON throws
            // from here and is not caught in this method.
            List<Float> his = gson.fromJson(sportInfo, listType);
            // Any length other than four leaves the pie as it was, or showing the no-data text if
            // nothing was set before.
            if (his != null && his.size() == 4) {
                ArrayList<PieEntry> mPieDatas = new ArrayList<>();
                // Each share goes through DateUtil.getPercentNumFloor before it is used as a slice
                // value and label.
                float jz = DateUtil.getPercentNumFloor(his.get(0));
                float zl = DateUtil.getPercentNumFloor(his.get(1));
                float pb = DateUtil.getPercentNumFloor(his.get(2));
                // The last slice is 100 minus the other three, so the pie always sums to exactly
                // 100 whatever rounding getPercentNumFloor does.
                float gqd = 100 - jz - zl - pb;
                // Labels hold the number with a percent sign; entry labels are turned off in
                // initPieChart, so they mainly feed the legend.
                PieEntry entry1 = new PieEntry(jz, jz + "%");
                mPieDatas.add(entry1);
                PieEntry entry2 = new PieEntry(zl, zl + "%");
                mPieDatas.add(entry2);
                PieEntry entry3 = new PieEntry(pb, pb + "%");
                mPieDatas.add(entry3);
                PieEntry entry4 = new PieEntry(gqd, gqd + "%");
                mPieDatas.add(entry4);
                setPieChatData(mPieDatas);
            }
        }
    }

    /**
     * 设置饼状图数据
     */
    public void setPieChatData(ArrayList<PieEntry> entries) {
        // Any exception while building the pie is printed and swallowed, so the screen stays up
        // without a chart.
        try {
            // 设置数据
            PieDataSet dataSet = new PieDataSet(entries, "");
            // 饼状图项之间的差距
            dataSet.setSliceSpace(0f);
            // 选中的项增加的长度
            dataSet.setSelectionShift(2f);
            // Colours line up with entries by position: still, walking, running, high intensity.
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(getResources().getColor(R.color.common_blue_color));
            colors.add(getResources().getColor(R.color.common_green_color));
            colors.add(getResources().getColor(R.color.common_yellow_color));
            colors.add(getResources().getColor(R.color.common_red_color));
            dataSet.setColors(colors);
            PieData data = new PieData(dataSet);
            // Values stay hidden on the slices.
            data.setDrawValues(false);
            mPieChart.setData(data);

            // 撤销所有饼状图亮点
            mPieChart.highlightValues(null);
            // 刷新饼状图
            mPieChart.requestLayout();
        } catch (Exception e) {
            // A failure leaves the chart with whatever data it had before.
            e.printStackTrace();
        }
    }


    /**
     * Second half of the peak and lowest heart-rate times: date goes to the first view, clock time
     * to these.
     */
    private TextView tvHHRTime2;
    private TextView tvLHRTime2;

    /**
     * Fills the ECG section, then derives the radar from xlm; without an arhythmia string the bar
     * rows are skipped but heart rates and radar are still drawn.
     */
    private void loadEcg(SportEntity sportEntity) {
        String arhythmia = sportEntity.arhythmia;
        if (!TextUtils.isEmpty(arhythmia)) {
            // Parsed as one ArhythmiaEntity; invalid JSON throws out of this method.
            ArhythmiaEntity arhythmiaEntity = new Gson().fromJson(arhythmia, new TypeToken<ArhythmiaEntity>() {
            }.getType());
            // A JSON "null" gives a null result, so an empty entity is used and its totals and
            // counts are read from defaults.
            if (arhythmiaEntity == null) {
                arhythmiaEntity = new ArhythmiaEntity();
            }
            tvExcTotal.setText(getString(R.string.ecg_tips4, String.valueOf(arhythmiaEntity.getTotal())));
            // Six counts in fixed order: tachycardia, bradycardia, apb, pvc, arrest, vt; a missing
            // entry counts as 0.
            List<Integer> paceData = new ArrayList<>();
            paceData.add(arhythmiaEntity.tachycardia == null ? 0 : arhythmiaEntity.tachycardia.count);
            paceData.add(arhythmiaEntity.bradycardia == null ? 0 : arhythmiaEntity.bradycardia.count);
            paceData.add(arhythmiaEntity.apb == null ? 0 : arhythmiaEntity.apb.count);
            paceData.add(arhythmiaEntity.pvc == null ? 0 : arhythmiaEntity.pvc.count);
            paceData.add(arhythmiaEntity.arrest == null ? 0 : arhythmiaEntity.arrest.count);
            paceData.add(arhythmiaEntity.vt == null ? 0 : arhythmiaEntity.vt.count);
            setPaceData(paceData);
        }
        // Heart-rate numbers are shown even when there is no rhythm data.
        tvAvgHR.setText(String.valueOf(sportEntity.ahr));
        tvHHR.setText(String.valueOf(sportEntity.maxhr));
        tvLHR.setText(String.valueOf(sportEntity.minhr));
        // The same timestamp is shown twice, date in one view and time in the other.
        tvHHRTime.setText(DateUtil.getTimeFormat(sportEntity.maxhrTime, "yyyy-MM-dd"));
        tvHHRTime2.setText(DateUtil.getTimeFormat(sportEntity.maxhrTime, "HH:mm:ss"));

        tvLHRTime.setText(DateUtil.getTimeFormat(sportEntity.minhrTime, "yyyy-MM-dd"));
        tvLHRTime2.setText(DateUtil.getTimeFormat(sportEntity.minhrTime, "HH:mm:ss"));

        // The radar runs last and depends only on xlm and the stored user profile.
        setBingData(sportEntity.xlm);
    }

    /**
     * Adds one bar row per count to paceLayer, each bar's width scaled between the smallest and
     * largest count.
     */
    private void setPaceData(List<Integer> paceData) {
        try {
            // An empty list throws here and the catch below skips all bars.
            int maxNum = Collections.max(paceData);
            int minNum = Collections.min(paceData);
            // Bar height 20dp, gap 10dp, full width is screen width minus 120dp, shortest visible
            // bar 30dp.
            LayoutInflater inflater = LayoutInflater.from(this);
            // 条高
            int height = CommonUtil.dip2px(this, 20);
            // 间距
            int mar = CommonUtil.dip2px(this, 10);
            // 总宽
            int width = CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this, 120);
            // 最短
            int minWidth = CommonUtil.dip2px(this, 30);
            // Each pass appends a row; earlier rows stay in paceLayer.
            int size = paceData.size();
            for (int i = 0; i < size; i++) {
                // 当前数组的值
                int cur = paceData.get(i);
                // 遍历创建子布局
                View view = inflater.inflate(R.layout.v_report_ecg_item, null);
                TextView textView = (TextView) view.findViewById(R.id.tv_value);
                textView.setText(String.valueOf(paceData.get(i)));
                int cuw;
                // When every count is equal, each matches minNum and gets minWidth, so the
                // interpolation below never divides by zero.
                if (cur == minNum) {
                    cuw = minWidth;
                } else if (cur == maxNum) {
                    cuw = width;
                } else {
                    // Linear between minWidth and width; e.g. counts 0..6 with cur 3 give half of
                    // (width - minWidth) plus minWidth, using integer division.
                    cuw = (cur - minNum) * (width - minWidth) / (maxNum - minNum) + minWidth;
                }
                // 如果是：0时，应该是隐藏
                if (cur == 0) cuw = 0;
                // 条形图布局信息
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cuw, height);
                // The top margin spaces the rows; a zero count keeps its row and margin, but its
                // bar has width 0.
                params.topMargin = mar;
                // 给自布局设置布局信息
                view.setLayoutParams(params);
                // 添加子布局
                paceLayer.addView(view);
            }
        } catch (Exception e) {
            // Any failure leaves whatever bars were already added.
            e.printStackTrace();
        }
    }


    /**
     * 根据运动ID获取详细报告
     */
    private void doRequestGetDetail(int sid) {
        // The id is appended to the base URL; no query parameters are sent.
        HashMap<String, Object> params = new HashMap<>();
        String url = HttpConstants.SPORT_COMMON_URL + sid;
        // The dialog is closed on every path of both callbacks below.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d(TAG, result);
                    loadDialogUtils.closeDialog();
                    JSONObject json = new JSONObject(result);
                    // On ret equal to serverRequestOK, errDesc carries the report JSON; otherwise
                    // it carries a message for the user.
                    int ret = json.optInt("ret");
                    String errDesc = json.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK) {
                        // Parse errors drop to the catch, which shows the default error message.
                        ReportEntity reportEntity = new Gson().fromJson(errDesc, new TypeToken<ReportEntity>() {
                        }.getType());
                        loadReportData(reportEntity); // 刷新UI
                    } else {
                        // 服务器错误
                        AppToastUtil.showShortToast(ReportDetailNewAct.this, errDesc);
                    }
                } catch (Exception e) {
                    // Runs for JSON or Gson failures and for exceptions thrown by loadReportData
                    // while drawing.
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                    AppToastUtil.showShortToast(ReportDetailNewAct.this, getString(R.string.default_error_msg));
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Network failure: nothing is drawn.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(ReportDetailNewAct.this, getString(R.string.default_error_msg));
            }
        });
    }

    /**
     * 上传文件
     */
    public void doRequestUpload(String ecPath) {
        // No file: the sport record is saved with an empty ec.
        if (ecPath == null || TextUtils.isEmpty(ecPath)) {
            doRequestAddSport("");
            return;
        }
        try {
            HashMap<String, Object> params = new HashMap<>();
            HashMap<String, File> files = new HashMap<>();
            // Sent as multipart part "ecFile"; an unreadable path shows up through the callbacks
            // or the catch below.
            files.put("ecFile", new File(ecPath));
            // No loading dialog is shown for this upload, and its result does not redraw the
            // report.
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_ECG_URL, params, files, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int ret = object.optInt("ret");
                        // This response is checked against the literal 200. Only then is the
                        // returned errDesc kept in ec and the sport record saved with it. On any
                        // other result, or on failure, doRequestAddSport is not called from here
                        // and the user is told; the cached session stays for a later upload.
                        if (ret == 200) {
                            String datas = object.optString("errDesc");
                            // 如果没有报错的话直接上传
                            ec = datas;
                            doRequestAddSport(datas == null ? "" : datas);
                        } else {
                            AppToastUtil.showShortToast(ReportDetailNewAct.this, object.optString("errDesc"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    LogUtil.i(TAG, "onError:" + e);
                    AppToastUtil.showShortToast(ReportDetailNewAct.this, getString(R.string.default_error_msg));
                }
            });
        } catch (Exception e) {
            // Errors raised while starting the request are only printed; no toast is shown and the
            // record is not saved.
            e.printStackTrace();
        }
    }

    /**
     * 上传运动数据
     */
    private void doRequestAddSport(String ecdata) {
        // Builds the body for the sport record from the live session, the user profile and the
        // current remark, and posts it.
        Map<String, Object> params = new HashMap<>();
        // Each sport field becomes "" when there is no live session, so the body always has the
        // same keys.
        params.put("time", realSportEntity == null ? "" : realSportEntity.time);
        params.put("timestamp", realSportEntity == null ? "" : realSportEntity.timestamp);
        // 距离
        params.put("distance", realSportEntity == null ? "" : realSportEntity.distance);
        // 卡路里
        params.put("calorie", realSportEntity == null ? "" : realSportEntity.calorie);
        // 平均心率
        params.put("ahr", realSportEntity == null ? "" : realSportEntity.ahr);
        // 最大心率
        params.put("maxhr", realSportEntity == null ? "" : realSportEntity.maxhr);
        // 最小心率
        params.put("minhr", realSportEntity == null ? "" : realSportEntity.minhr);
        // 最大心率出现的时间
        params.put("maxhrTime", realSportEntity == null ? "" : realSportEntity.maxhrTime);
        // 最小心率出现的时间
        params.put("minhrTime", realSportEntity == null ? "" : realSportEntity.minhrTime);
        // 疲劳指数
        params.put("fatigueIndex", realSportEntity == null ? "" : realSportEntity.fatigueIndex);
        // 步数
        params.put("steps", realSportEntity == null ? "" : realSportEntity.steps);
        // 燃脂效率
        params.put("fatBurningEfficiency", realSportEntity == null ? "" : realSportEntity.fatBurningEfficiency);
        // 运动情况
        params.put("activityIntensity", realSportEntity == null ? "" : realSportEntity.activityIntensity);
        // 平均呼吸
        params.put("respiratoryRateAvg", realSportEntity == null ? "" : realSportEntity.respiratoryRateAvg);
        // 心律不齐次数
        params.put("arhythmiaTimes", realSportEntity == null ? "" : realSportEntity.arhythmiaTimes);
        // xlm is the value the radar on this screen is built from.
        params.put("xlm", realSportEntity == null ? "" : realSportEntity.xlm);

        // ===========================
        // 平均壳温
        params.put("shellTemperatureAvg", realSportEntity == null ? "" : realSportEntity.shellTemperatureAvg);
        // 心电信息
        params.put("ec", ecdata);
        // 壳温
        params.put("shellTemperature", realSportEntity == null ? "" : realSportEntity.shellTemperature);
        // 呼吸率
        params.put("respiratoryRate", realSportEntity == null ? "" : realSportEntity.respiratoryRate);
        // 心率
        params.put("hr", realSportEntity == null ? "" : realSportEntity.hr);
        // SDNN
        params.put("sdnn", realSportEntity == null ? "" : realSportEntity.sdnn);
        // PNN50
        params.put("pnn50", realSportEntity == null ? "" : realSportEntity.pnn50);
        // RMSSD
        params.put("rmssd", realSportEntity == null ? "" : realSportEntity.rmssd);
        // 心律不齐
        params.put("arhythmia", realSportEntity == null ? "" : realSportEntity.arhythmia);
        // Location is always sent empty.
        params.put("latitudeLongitude", "");
        // 用户信息 身高
        params.put("height", userInfoEntity == null ? "" : userInfoEntity.height);
        // 体重
        params.put("weight", userInfoEntity == null ? "" : userInfoEntity.weight);
        // 用户信息 体脂率
        params.put("bfr", userInfoEntity == null ? "" : userInfoEntity.bfr);
        // 用户信息 血型
        params.put("bloodType", userInfoEntity == null ? "" : userInfoEntity.bloodType);
        // 用户信息 疾病情况
        params.put("chronicIllnessHistory", userInfoEntity == null ? "" : userInfoEntity.chronicIllnessHistory);
        // 用户信息 其他病史
        params.put("otherMedicalHistory", userInfoEntity == null ? "" : userInfoEntity.otherMedicalHistory);
        // 用户信息 药物史
        params.put("medicationHistory", userInfoEntity == null ? "" : userInfoEntity.medicationHistory);
        // 用户信息 过敏史
        params.put("allergicHistory", userInfoEntity == null ? "" : userInfoEntity.allergicHistory);
        // 用户信息 生理周期
        params.put("menstrualCycle", userInfoEntity == null ? "" : userInfoEntity.menstrualCycle);
        // 用户信息 空腹血糖
        params.put("fbg", userInfoEntity == null ? "" : userInfoEntity.fbg);
        // 用户信息 血压
        params.put("bp", userInfoEntity == null ? "" : userInfoEntity.bp);
        // 备注
        params.put("remark", remark);
        // ===========================
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SPORT_ADD_URL, params, new OkHttpManager.OkHttpCallback() {
            // The save result changes curReportID, an event and a cache entry, but not the screen.
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d(TAG, result);
                    JSONObject json = new JSONObject(result);
                    // The server answers with a ret code and an errDesc field.
                    int responseCode = json.optInt("ret");
                    // Only a successful save notifies listeners of UpdateTodayEvent and empties
                    // the cached value under REAL_CACHE_KEY. On failure the cache is left as it
                    // is and the user is told.
                    if (responseCode == HttpConstants.serverRequestOK) {
                        // On success errDesc holds the new report id; if it is missing or not a
                        // number the old id is kept, so later remark edits use the right id.
                        curReportID = json.optInt("errDesc", curReportID);
                        // Other screens listening for UpdateTodayEvent can refresh after a save.
                        EventBus.getDefault().post(new UpdateTodayEvent());
                        // Empties the cached real-time session under REAL_CACHE_KEY.
                        SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, "");
                    } else {
                        AppToastUtil.showShortToast(ReportDetailNewAct.this, json.optString("errDesc"));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            // Network failure only informs the user; curReportID keeps its previous value.
            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "register fail:" + e.toString());
                AppToastUtil.showShortToast(ReportDetailNewAct.this, getString(R.string.default_error_msg));
            }
        });
    }

    // 解析离线文件
    class ParseOfflineAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Runs the offline parse off the main thread; as an inner class it keeps a reference to
         * this screen while running.
         */
        @Override
        protected Void doInBackground(String... strings) {
            // strings[0] is the ECG source address and strings[1] the decimal timestamp, in the
            // order loadReportData passes them.
            String ec = strings[0];
            // A timestamp string that is not a valid long throws NumberFormatException inside the
            // task.
            long timestamp = Long.parseLong(strings[1]);
            // The result is not returned to onPostExecute; whatever SportManager.parseOfflineFile
            // does decides how the report gets drawn.
            sportManager.parseOfflineFile(ec, timestamp);
            return null;
        }
    }
}
