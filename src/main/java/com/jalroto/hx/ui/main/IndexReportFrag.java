/*
 * Shows the latest report on the home screen: on start it may offer to upload a cached real-time
 * record, prompts for a device search when no BLE link is up, and requests the last sport record
 * from the server. A successful response is parsed into a ReportEntity and spread across the
 * header, the ECG block, the row bars, the radar chart and the activity pie chart. The values
 * shown are also kept in fields so the ECG and disease detail screens can be opened with them.
 * EventBus events close the search dialogs, show heart-rate alerts in the top bar and trigger a
 * fresh request. A Handler message fires after 10 seconds and swaps the search dialog for a
 * Bluetooth help dialog.
 */
package com.jalroto.hx.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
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
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.ui.me.TipsAct;
import com.jalroto.hx.ui.report.DiseaseDetailAct;
import com.jalroto.hx.ui.report.EcgNewAct;
import com.jalroto.hx.ui.report.SportDetailAct;
import com.jalroto.hx.ui.report.StatisticsAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DataUtil;
import com.jalroto.hx.util.DateUtil;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Registers itself as click listener for the top bar icons and detail links, and as an EventBus
 * subscriber between onActivityCreated and onDestroy.
 */
public class IndexReportFrag extends BaseFrag implements View.OnClickListener {

    private final String TAG = IndexReportFrag.class.getSimpleName();

    private TopbarView topbarView;
    private TextView tvEditInput;
    private TextView tvTime;
    private ReportTopView reportTopView;
    private TextView tvTips;
    private LinearLayout paceLayer;
    private TextView tvAvgHR;
    private TextView tvHHR;
    private TextView tvLHR;
    private TextView tvHHRTime;
    private TextView tvHHRTime2;
    private TextView tvLHRTime;
    private TextView tvLHRTime2;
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
     * Per-item values computed in setBingData; they stay 0 until a report with ECG data has
     * loaded, and are then passed to DiseaseDetailAct.
     */
    private float userGuan = 0.0f;
    private float userGao = 0.0f;
    private float userDong = 0.0f;
    private float userXin = 0.0f;
    private float userNao = 0.0f;

    /**
     * Both dialogs are created anew on each show call, so these fields point at the most recent
     * instance, used when dismissing from the handler or on a connect event.
     */
    private Dialog searchDialog;
    private Dialog howSearchDialog;
    /**
     * Created in onActivityCreated; what 1 posts here is the 10-second search timeout handled by
     * UIHandler.
     */
    private Handler handler;

    private SportManager sportManager;
    private int checkCacheTime = 3 * 60 * 1000;


    /**
     * Copied from the last loaded report in loadReportData and passed as extras to EcgNewAct;
     * before a report arrives they keep Java defaults (null or 0).
     */
    private String ec;
    private int ecgType;
    private long startTime;
    private int time;
    private long hrHighTime;
    private long hrLowTime;
    private int hrHigh;
    private int hrLow;

    public static IndexReportFrag newInstance() {
        return new IndexReportFrag();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied from the
        // container.
        View rootView = inflater.inflate(R.layout.f_index_report, null);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler must exist before initData, because initData may call showSearchDialog,
        // which posts the timeout message to it.
        handler = new UIHandler(this);
        EventBus.getDefault().register(this);
        // Registering on EventBus first means events sent during the request are already received.
        initData();
        doRequestGetSport();
    }


    /**
     * Binds views and sets which sections are visible; it runs in onCreateView, before any data is
     * loaded.
     */
    private void initView(View rootView) {
        topbarView = rootView.findViewById(R.id.topbar);
        topbarView.setLeftIcon(R.drawable.home_tongji, this);
        topbarView.setRightIcon(R.drawable.home_shebei, this);
        tvEditInput = rootView.findViewById(R.id.tv_edit_input);
        tvTime = rootView.findViewById(R.id.tv_time);
        reportTopView = rootView.findViewById(R.id.reportTopView);
        tvTips = rootView.findViewById(R.id.tv_tips1);
        paceLayer = rootView.findViewById(R.id.pace_layer);
        tvAvgHR = rootView.findViewById(R.id.tv_avg_hr);
        tvHHR = rootView.findViewById(R.id.tv_h_hr);
        tvLHR = rootView.findViewById(R.id.tv_l_hr);
        tvHHRTime = rootView.findViewById(R.id.tv_h_time);
        tvHHRTime2 = rootView.findViewById(R.id.tv_h_time2);
        tvLHRTime = rootView.findViewById(R.id.tv_l_time);
        tvLHRTime2 = rootView.findViewById(R.id.tv_l_time2);
        rootView.findViewById(R.id.iv_sport_in).setOnClickListener(this);
        rootView.findViewById(R.id.tv_exc_into).setOnClickListener(this);
        rootView.findViewById(R.id.tv_ecg_into).setOnClickListener(this);
        rootView.findViewById(R.id.iv_xiaozhishi).setOnClickListener(this);
        bingView = rootView.findViewById(R.id.bing_view);
        tvGuan = rootView.findViewById(R.id.tv_guanxin);
        tvGao = rootView.findViewById(R.id.tv_gaoya);
        tvDong = rootView.findViewById(R.id.tv_dongmai);
        tvXin = rootView.findViewById(R.id.tv_xinli);
        tvNao = rootView.findViewById(R.id.tv_naozu);
        tvExcTotal = rootView.findViewById(R.id.tv_exc_total);
        initBing();

        tvSportStep = rootView.findViewById(R.id.tv_sport_step);
        tvCal = rootView.findViewById(R.id.tv_xiaohao);
        tvXiaoLv = rootView.findViewById(R.id.tv_xiaolv);
        tvContent = rootView.findViewById(R.id.tv_sport_tips);
        mPieChart = rootView.findViewById(R.id.pv_data);
        initPieChart();

        // New users see only the placeholder layer; the ECG and sport sections are hidden even
        // after a report loads, since nothing here changes their visibility later.
        if (Constants.IS_NEW_USER) {
            //显示暂无数据
            rootView.findViewById(R.id.first_layer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ecg_layer).setVisibility(View.GONE);
            rootView.findViewById(R.id.sport_layer).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.first_layer).setVisibility(View.GONE);
            rootView.findViewById(R.id.ecg_layer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sport_layer).setVisibility(View.VISIBLE);
        }

    }


    /**
     * If a real-time cache string is stored, the user must choose to upload or discard it before
     * anything else; otherwise the search dialog is shown when no BLE connection is active.
     */
    private void initData() {
        //上传缓存数据
        sportManager = new SportManager(getActivity(), null);
        String realCacheData = SharedPreferencesUtil.getStringValueFromSP(Constants.REAL_CACHE_KEY);
        // The dialog is neither cancelable nor closed by outside touch, so one of its two buttons
        // decides what happens to the cache.
        if (!TextUtils.isEmpty(realCacheData)) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.real_cache_2))
                    .setPositiveButton(getString(R.string.real_cache_3), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the upload path goes to SportManager; it does not open the
                            // search dialog.
                            sportManager.uploadCache(realCacheData);
                        }
                    })
                    .setNegativeButton(getString(R.string.real_cache_4), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Discarding writes an empty string, so on the next start
                            // TextUtils.isEmpty is true and this dialog is skipped.
                            SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, "");
                            if (!StatusConstants.BLE_CONNECT) {
                                showSearchDialog();
                            }
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
            // Button colors are set after show() because AlertDialog.getButton returns the buttons
            // only once the dialog has been shown.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.main_theme_color));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.main_theme_color));

        } else {
            if (!StatusConstants.BLE_CONNECT) {
                //显示搜索弹框
                showSearchDialog();
            }
        }
    }


    /**
     * Prepares the radar chart as a static graphic: no legend, no touch, no x axis, and a hidden y
     * scale fixed from 0 to 40 with 4 label steps.
     */
    private void initBing() {
        bingView.getLegend().setEnabled(false);
        bingView.setTouchEnabled(false);
        XAxis xAxis = bingView.getXAxis();
        xAxis.setEnabled(false);
        YAxis yAxis = bingView.getYAxis();
        yAxis.setEnabled(true);
        yAxis.setDrawLabels(false);
        yAxis.setLabelCount(4, false);
        yAxis.setTextSize(11f);
        // With this fixed maximum, a value of 50 set for userGao in setBingData lies beyond the
        // top of the y scale.
        yAxis.setAxisMaximum(40f);
        yAxis.setStartAtZero(true);
        yAxis.setMinWidth(0f);
        bingView.getDescription().setEnabled(false);
    }


    /**
     * Builds two radar data sets of five points each, the reference Constants.AVG_* values in red
     * and the user's values in the theme color, and writes each user value as a percent label.
     */
    private void setBingData(int xlm) {
        int age = 30;
        int area1 = 0;
        int area2 = 0;

        UserInfoEntity userEntity = UserUtil.getUser();
        // Without a stored user the defaults stay: age 30 and both blood pressure parts 0.
        if (userEntity != null) {
            age = userEntity.age;
            if (!TextUtils.isEmpty(userEntity.bp)) {
                // Only a value with exactly one slash counts; for "85/60" area1 is 85 and area2 is
                // 60, while "120" or "1/2/3" leave both at 0.
                String[] bpAry = userEntity.bp.split("\\/");
                if (bpAry.length == 2) {
                    area1 = DataUtil.parseIntValue(bpAry[0]);
                    area2 = DataUtil.parseIntValue(bpAry[1]);
                }
            }
        }
        // The same five reference values are used for both data sets, so the five points of each
        // set stay in the same order: Guan, Gao, Dong, Xin, Nao.
        float e1 = Constants.AVG_GUANXINBING;
        float e2 = Constants.AVG_GAOXUEYA;
        float e3 = Constants.AVG_DONGMAI;
        float e4 = Constants.AVG_XINLI;
        float e5 = Constants.AVG_NAOCU;

        List<RadarEntry> entries1 = new ArrayList<>();
        entries1.add(new RadarEntry(e1));
        entries1.add(new RadarEntry(e2));
        entries1.add(new RadarEntry(e3));
        entries1.add(new RadarEntry(e4));
        entries1.add(new RadarEntry(e5));
        RadarDataSet dataSet1 = new RadarDataSet(entries1, "");
        dataSet1.setDrawValues(false);
        dataSet1.setLineWidth(2f);
        dataSet1.setColor(getResources().getColor(R.color.color_red));

        //风险增量：心率变异越低、年龄越大，增量越高
        float plus = 0;
        // Example: age 30, xlm 80 gives plus = (100 - 80) / 10 = 2.0; age 50, xlm 80 gives 50 / 10
        // + 2.0 = 7.0. An xlm above 100 makes plus negative.
        if (age <= 35) {
            plus = ((100 - xlm) / 10f);
        } else {
            plus = (age / 10f) + (100 - xlm) / 10f;
        }

        // For "150/95" area1 is 150, above 90, so userGao is 50 regardless of plus; for "85/60"
        // neither test holds and userGao is e2 plus the increment.
        if (area2 >= 140 || area1 > 90) {
            userGao = 50f;
        } else {
            userGao = e2 + plus;
        }
        // These four items always take reference plus increment; only Gao has the blood pressure
        // override.
        userGuan = e1 + plus;
        userDong = e3 + plus;
        userXin = e4 + plus;
        userNao = e5 + plus;

        //设置文字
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
        RadarDataSet dataSet2 = new RadarDataSet(entries2, "");
        dataSet2.setDrawValues(false);
        dataSet2.setLineWidth(2f);
        dataSet2.setColor(getResources().getColor(R.color.main_theme_color));

        // dataSet1 is added first, so the user shape in dataSet2 is drawn after the reference
        // shape.
        RadarData radarData = new RadarData(dataSet1, dataSet2);
        bingView.setData(radarData);
        bingView.invalidate();

    }


    /**
     * Sets up the pie chart once: no hole, no rotation, no center text and no entry labels on
     * slices, with a vertical legend at the top right; the no_data text shows until setPieChatData
     * supplies data.
     */
    private void initPieChart() {
        mPieChart.setDrawCenterText(false);//设置在中间是否显示文字
        mPieChart.setUsePercentValues(true);//显示成百分比
        mPieChart.setNoDataText(getString(R.string.no_data));//如果没有数据的时候，会显示这个，类似ListView的EmptyView
        mPieChart.setRotationEnabled(false);//设置pieChart是否可以手动旋转
        mPieChart.setHoleRadius(0f); //设置中孔半径
        mPieChart.setDrawEntryLabels(false);//饼图上textview 属性
        mPieChart.setDrawHoleEnabled(false);//饼中间是否有洞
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
        // 设置Entry字体颜色
        mPieChart.setEntryLabelColor(Color.WHITE);
        // 设置Entry字体大小
        mPieChart.setEntryLabelTextSize(12f);
    }


    /**
     * Dispatches clicks from the detail links and top bar icons by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_sport_in:
                startActivity(new Intent(getActivity(), SportDetailAct.class));
                break;
            case R.id.tv_ecg_into:
                // These extras come from the fields stored by loadReportData, so clicking before a
                // report loads sends null and zero values.
                Intent intent = new Intent(getActivity(), EcgNewAct.class);
                intent.putExtra("ecgType", ecgType);
                intent.putExtra("ec", ec);
                intent.putExtra("startTime", startTime);
                intent.putExtra("time", time);
                intent.putExtra("hrHighTime", hrHighTime);
                intent.putExtra("hrLowTime", hrLowTime);
                intent.putExtra("hrHigh", hrHigh);
                intent.putExtra("hrLow", hrLow);

                startActivity(intent);
                break;
            case R.id.tv_exc_into:
                // Passes the five values last computed by setBingData.
                Intent intent1 = new Intent(getActivity(), DiseaseDetailAct.class);
                intent1.putExtra("guan", userGuan);
                intent1.putExtra("gao", userGao);
                intent1.putExtra("dong", userDong);
                intent1.putExtra("xinli", userXin);
                intent1.putExtra("nao", userNao);
                startActivity(intent1);

                break;
            case R.id.iv_xiaozhishi:
                startActivity(new Intent(getActivity(), TipsAct.class));
                break;
            case R.id.left_layer:
                //统计
                startActivity(new Intent(getActivity(), StatisticsAct.class));
                break;

            case R.id.right_layer:
                //设备
                if (BleUtil.checkBluetoothiSOpen(getActivity())) {
                    startActivity(BleDeviceActivity.createIntent(getActivity()));
                } else {
                    AppToastUtil.showShortToast(getContext(), getString(R.string.err_ble_open_msg));
                }
                break;

        }
    }

    /**
     * Only for status 1 it cancels the pending search timeout and closes whichever search dialog
     * is showing; any other status does nothing here.
     */
    private void deviceDisconnect(int status) {
        if (status == 1) {
            try {
                // Removing message 1 stops UIHandler from opening the help dialog after the search
                // dialog has been closed here.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                if (searchDialog != null && searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
                if (howSearchDialog != null && howSearchDialog.isShowing()) {
                    howSearchDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Runs on the main thread, so dialog and top bar changes can be made directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.messageType) {
            case msgType_Connect:
                deviceDisconnect(messageEvent.singleValue);
                break;

            // An alert value of 1 shows the fast-heart label with StatusConstants.WARM_FAST_HEART;
            // any other value shows the slow label with WARM_SLOW_HEART.
            case msgType_Warm:
                //警报
                if (messageEvent.singleValue == 1) {
                    //提示
                    String fastTips = String.format(getString(R.string.setting_fast_label), String.valueOf(StatusConstants.WARM_FAST_HEART));
                    showTopTips(fastTips);
                } else {
                    String slowTips = String.format(getString(R.string.setting_slow_label), String.valueOf(StatusConstants.WARM_SLOW_HEART));
                    showTopTips(slowTips);
                }

                break;
        }

    }


    /**
     * Reloads the latest report whenever an UpdateTodayEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateTodayEvent messageEvent) {
        try {
            doRequestGetSport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ignores the message when the top bar is not bound yet.
     */
    private void showTopTips(String msg) {
        if (topbarView != null) {
            topbarView.setTopTips(msg);
        }
    }

    /**
     * Returns without effect when the fragment has no context; otherwise it starts the 10-second
     * timeout and shows a dialog 66 dp narrower than the screen.
     */
    private void showSearchDialog() {
        if (getContext() == null)
            return;
        // Posted before the dialog is built, so the timeout counts from the moment the dialog is
        // requested.
        handler.sendEmptyMessageDelayed(1, 10000);

        // A new Dialog each call replaces the field, so the buttons and the handler act on this
        // instance.
        searchDialog = new Dialog(getContext(), R.style.Dialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.v_index_search_d, null);
        view.findViewById(R.id.tv_goto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons cancel the pending timeout first, so UIHandler cannot open the help
                // dialog a second time after the user chose.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                searchDialog.dismiss();
                showBleDialog();
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                searchDialog.dismiss();
            }
        });
        searchDialog.setContentView(view);
        searchDialog.setCancelable(true);
        searchDialog.setCanceledOnTouchOutside(true);
        searchDialog.show();
        WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();
        // Width is set after show(), when the window attributes are in place; example: a 1080 px
        // screen at 3x density gives 1080 - 198 = 882 px.
        lp.width = CommonUtil.getScreenWidth(getContext()) - CommonUtil.dip2px(getContext(), 66);
        searchDialog.getWindow().setAttributes(lp);

    }

    /**
     * Shows the Bluetooth help dialog, reached either from the search dialog's go button or from
     * the 10-second timeout; it uses the same width rule as the search dialog.
     */
    private void showBleDialog() {
        if (getContext() == null)
            return;

        howSearchDialog = new Dialog(getContext(), R.style.Dialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.v_index_dialog, null);
        view.findViewById(R.id.tv_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                howSearchDialog.dismiss();
            }
        });
        howSearchDialog.setContentView(view);
        howSearchDialog.setCancelable(true);
        howSearchDialog.setCanceledOnTouchOutside(true);
        howSearchDialog.show();
        WindowManager.LayoutParams lp = howSearchDialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(getContext()) - CommonUtil.dip2px(getContext(), 66);
        howSearchDialog.getWindow().setAttributes(lp);
    }

    /**
     * Skips everything when the entity or its sport record is missing, leaving the screen as it
     * was.
     */
    private void loadReportData(ReportEntity reportEntity) {
        // Nothing after this check tests for a null sport record, so it guards all of the steps
        // below.
        if (reportEntity == null || reportEntity.sport == null)
            return;

        tvTime.setText(DateUtil.getTimeFormat(reportEntity.sport.timestamp, "yyyy.MM.dd HH:mm"));
        tvTips.setText(String.format(getString(R.string.report_tips1), reportEntity.xlm_percent));

        //ecg
        ec = reportEntity.sport.ec;
        // These copies feed the EcgNewAct extras in onClick.
        ecgType = reportEntity.sport.offLine;
        startTime = reportEntity.sport.timestamp;
        time = reportEntity.sport.time;
        hrHighTime = reportEntity.sport.maxhrTime;
        hrLowTime = reportEntity.sport.minhrTime;
        hrLow = reportEntity.sport.minhr;
        hrHigh = reportEntity.sport.maxhr;

        // The header view takes the sport record directly.
        reportTopView.loadReportData(reportEntity.sport);

        // An empty remark shows the fixed me_yao_label7 string instead.
        if (TextUtils.isEmpty(reportEntity.sport.remark)) {
            tvEditInput.setText(getString(R.string.me_yao_label7));
        } else {
            tvEditInput.setText(reportEntity.sport.remark);
        }
        loadEcg(reportEntity.sport);
        loadSport(reportEntity.sport);
    }


    /**
     * Fills the ECG section: row bars from the arrhythmia JSON when present, then heart rate
     * values with their times split into date and clock text, then the radar chart from
     * sportEntity.xlm.
     */
    private void loadEcg(SportEntity sportEntity) {
        String arhythmiaStr = sportEntity.arhythmia;
        // With an empty arrhythmia string the bars and the total text are left unchanged, but the
        // heart rate and radar parts below still update.
        if (!TextUtils.isEmpty(arhythmiaStr)) {
            Gson gson = new Gson();
            ArhythmiaEntity arhythmiaEntity = gson.fromJson(arhythmiaStr, new TypeToken<ArhythmiaEntity>() {
            }.getType());
            // Gson returns null for JSON such as "null"; an empty entity is used then, so getTotal
            // and the counts below do not fail.
            if (arhythmiaEntity == null) {
                arhythmiaEntity = new ArhythmiaEntity();
            }

            tvExcTotal.setText(getString(R.string.ecg_tips4, String.valueOf(arhythmiaEntity.getTotal())));

            // The six counts always go in this order, matching the rows of paceLayer from top to
            // bottom; a missing item counts as 0.
            List<Integer> numAry = new ArrayList<>();
            numAry.add(arhythmiaEntity.tachycardia == null ? 0 : arhythmiaEntity.tachycardia.count);
            numAry.add(arhythmiaEntity.bradycardia == null ? 0 : arhythmiaEntity.bradycardia.count);
            numAry.add(arhythmiaEntity.apb == null ? 0 : arhythmiaEntity.apb.count);
            numAry.add(arhythmiaEntity.pvc == null ? 0 : arhythmiaEntity.pvc.count);
            numAry.add(arhythmiaEntity.arrest == null ? 0 : arhythmiaEntity.arrest.count);
            numAry.add(arhythmiaEntity.vt == null ? 0 : arhythmiaEntity.vt.count);

            setPaceData(numAry);
        }

        // These run whether or not arrhythmia data was present.
        tvAvgHR.setText(String.valueOf(sportEntity.ahr));
        tvHHR.setText(String.valueOf(sportEntity.maxhr));
        tvLHR.setText(String.valueOf(sportEntity.minhr));

        tvHHRTime.setText(DateUtil.getTimeFormat(sportEntity.maxhrTime, "yyyy-MM-dd"));
        tvHHRTime2.setText(DateUtil.getTimeFormat(sportEntity.maxhrTime, "HH:mm:ss"));

        tvLHRTime.setText(DateUtil.getTimeFormat(sportEntity.minhrTime, "yyyy-MM-dd"));
        tvLHRTime2.setText(DateUtil.getTimeFormat(sportEntity.minhrTime, "HH:mm:ss"));
        // The radar chart and the percent labels are recomputed on every report load.
        setBingData(sportEntity.xlm);
    }

    /**
     * Draws one bar per count, scaled between a 30 dp minimum and the screen width minus 140 dp;
     * any exception is caught and printed, leaving the bars as far as they were built.
     */
    private void setPaceData(List<Integer> numAry) {
        try {
            // An empty list makes Collections.max throw, which the catch below absorbs before any
            // row is drawn.
            int maxWidth = Collections.max(numAry);
            int minWidth = Collections.min(numAry);
            LayoutInflater lif = LayoutInflater.from(getContext());
            int itemHeight = CommonUtil.dip2px(getContext(), 20);
            int margin = CommonUtil.dip2px(getContext(), 10);
            // Example: a 1080 px screen at 3x density gives 1080 - 420 = 660 px as the widest bar
            // and 90 px as the narrowest.
            int screenWith = CommonUtil.getScreenWidth(getContext()) - CommonUtil.dip2px(getContext(), 140);
            int screenMinWith = CommonUtil.dip2px(getContext(), 30);

            // Each call replaces the rows in paceLayer with one inflated row per count, in the order of numAry.
            paceLayer.removeAllViews();
            for (int i = 0; i < numAry.size(); i++) {
                int curNum = numAry.get(i);
                int curWidth = 0;
                View view = lif.inflate(R.layout.v_report_ecg_item, null);
                TextView tvValue = view.findViewById(R.id.tv_value);
                tvValue.setText(String.valueOf(numAry.get(i)));

                // Example with counts 0,3,5,0,10,0, max 660 px and min 90 px: min is 0 and max is
                // 10; count 3 gives (3 - 0) * 570 / 10 + 90 = 171 + 90 = 261 px in integer math.
                // Matching min first also means that when all counts are equal the division by max
                // minus min is never reached.
                if (curNum == minWidth) {
                    curWidth = screenMinWith;
                } else if (curNum == maxWidth) {
                    curWidth = screenWith;
                } else {
                    //在最小宽度和最大宽度之间按比例取值
                    curWidth = ((curNum - minWidth) * (screenWith - screenMinWith) / (maxWidth - minWidth) + screenMinWith);
                }

                // A zero count gets no visible bar even when it matched min or max; its value text
                // is still set on the row.
                if (curNum == 0) {
                    curWidth = 0;
                }

                // Each row has a fixed 20 dp height and a 10 dp top margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(curWidth, itemHeight);
                params.topMargin = margin;
                view.setLayoutParams(params);
                paceLayer.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the sport section: rounded calories, steps, efficiency as a whole percent, a step
     * message from ReportUtil and, when present, the four-slice intensity pie.
     */
    private void loadSport(SportEntity sportEntity) {
        String tvCalStr = String.valueOf(Math.round(sportEntity.calorie));
        String sportStep = String.valueOf(sportEntity.steps);
        // The cast truncates toward zero: 0.456 becomes 45.6, shown as "45%".
        String xiaoLvStr = (int) (sportEntity.fatBurningEfficiency * 100) + "%";
        String activityIntensity = sportEntity.activityIntensity;
        String contentStr = ReportUtil.getStepMsg(getActivity(), sportEntity.steps);
        tvCal.setText(tvCalStr);
        tvSportStep.setText(sportStep);
        tvXiaoLv.setText(xiaoLvStr);
        tvContent.setText(contentStr);


        // An empty intensity string leaves the pie chart as it was, showing its no-data text if
        // nothing was set before.
        if (!TextUtils.isEmpty(activityIntensity)) {
            Gson gson = new Gson();
            List<Float> activityEntityAry = gson.fromJson(activityIntensity, new TypeToken<List<Float>>() {
            }.getType());
            // Only a list of exactly four values is drawn; any other length leaves the chart
            // unchanged.
            if (activityEntityAry != null && activityEntityAry.size() == 4) {
                ArrayList<PieEntry> entries = new ArrayList<>();
                float rest = DateUtil.getPercentNumFloor(activityEntityAry.get(0));
                float low = DateUtil.getPercentNumFloor(activityEntityAry.get(1));
                float middle = DateUtil.getPercentNumFloor(activityEntityAry.get(2));
                // The fourth slice is the remainder, so the four slices always add up to 100;
                // example: 40, 30 and 20 give 10, and the fourth list value itself is not used.
                float hight = 100 - rest - low - middle;

                entries.add(new PieEntry(rest, rest + "%"));
                entries.add(new PieEntry(low, low + "%"));
                entries.add(new PieEntry(middle, middle + "%"));
                entries.add(new PieEntry(hight, hight + "%"));
                setPieChatData(entries);
            }
        }
    }


    /**
     * Applies the entries with fixed colors in entry order, blue, green, yellow, red, matching
     * rest, low, middle and the remainder; exceptions are caught and printed.
     */
    public void setPieChatData(ArrayList<PieEntry> pieEntries) {
        try {
            PieDataSet dataSet = new PieDataSet(pieEntries, "");
            dataSet.setSliceSpace(0f);//设置每个区块间隔
            dataSet.setSelectionShift(2f); //设置每个区块被选中时的偏移量
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(getResources().getColor(R.color.common_blue_color));
            colors.add(getResources().getColor(R.color.common_green_color));
            colors.add(getResources().getColor(R.color.common_yellow_color));
            colors.add(getResources().getColor(R.color.common_red_color));
            // Values are not drawn on the slices and entry labels are off in initPieChart, so the
            // "x%" labels appear only in the legend.
            dataSet.setColors(colors);
            PieData data = new PieData(dataSet);
            data.setDrawValues(false);
            mPieChart.setData(data);
            // Passing null clears any highlighted slice left from earlier data.
            mPieChart.highlightValues(null);
            mPieChart.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inner (non-static) handler that reaches the fragment's dialogs; it works only while the
     * activity exists, is not finishing and the fragment is added.
     */
    private class UIHandler extends Handler {
        Fragment fragment = null;

        public UIHandler(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The check keeps dialogs from being dismissed or shown against an activity that is
            // gone.
            if (getActivity() != null && fragment.isAdded() && !getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1:
                        //搜索超时，关闭搜索弹框并显示蓝牙提示弹框
                        if (searchDialog != null && searchDialog.isShowing()) {
                            searchDialog.dismiss();
                            showBleDialog();
                        }
                        break;
                }
            }

        }
    }

    /**
     * Sends an empty parameter map to SPORT_LAST_URL; on ret equal to serverRequestOK the errDesc
     * string is parsed as a ReportEntity and loaded, otherwise errDesc is shown as a toast.
     */
    public void doRequestGetSport() {
        Map<String, Object> params = new HashMap<>();

        OkHttpManager.getInstance().getByAsyn(HttpConstants.SPORT_LAST_URL, params, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    // Any exception from JSON parsing, Gson or loading the views is caught below
                    // and reported as a network error.
                    JSONObject dataJson = new JSONObject(response);
                    String errDesc = dataJson.optString("errDesc");
                    int ret = dataJson.optInt("ret");
                    // The report JSON travels inside the errDesc field, so it is read with
                    // optString before ret is checked.
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        ReportEntity reportEntity = gson.fromJson(errDesc, new TypeToken<ReportEntity>() {
                        }.getType());
                        loadReportData(reportEntity);
                    } else {
                        // On a server error the text of errDesc is shown as is.
                        AppToastUtil.showShortToast(getContext(), errDesc);
                    }

                } catch (Exception e) {
                    // The toast is shown only while the fragment is attached; the error is logged
                    // either way.
                    if (isAdded() && getContext() != null)
                        AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestGetSport:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                if (isAdded() && getContext() != null)
                    AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestGetSport:" + e.toString());
            }
        });
    }

}
