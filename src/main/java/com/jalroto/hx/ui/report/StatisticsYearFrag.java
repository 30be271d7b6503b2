/*
 * Shows one year of monthly health statistics fetched from a server. A bar chart has twelve bars
 * of monthly averages and a dashed line at the yearly average, and a four-page ViewPager whose
 * current page picks which average the bars show. After the view is built, onActivityCreated sets
 * the year to the current one and calls doRequestGetData; setData stores a successful reply in
 * curDatas and curTimeMap and then draws the first page. Swiping the pager calls onPageSelected,
 * which sets valueType and redraws the bars from the same curDatas without a new request, while
 * the arrow buttons change curSelectYear and request again. Tapping a bar fills the header with
 * that month's value for the current valueType.
 */
package com.jalroto.hx.ui.report;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.entity.StatisticsEntity;
import com.jalroto.hx.entity.StatisticsMainEntity;
import com.jalroto.hx.entity.TimeMap;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.util.AppToastUtil;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Implements the click and page-change listeners itself, so onClick serves both year arrows and
 * onPageSelected drives the switch between metrics.
 */
public class StatisticsYearFrag extends BaseFrag implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private final String TAG = StatisticsYearFrag.class.getSimpleName();

    /**
     * Takes no arguments; all state is set up later in onCreateView and initData.
     */
    public static StatisticsYearFrag newInstance() {
        return new StatisticsYearFrag();
    }

    /**
     * Header views for the selected month: tvTime shows the year and month, tvValue the metric
     * value and tvTitle the year being browsed; selectView wraps them and setNoData hides it.
     */
    private TextView tvTime;
    private TextView tvValue;
    private TextView tvTitle;
    private View selectView;

    private BarChart barChart;

    /**
     * Pie chart and three counts on page 0, filled by setPieChatData with how many months fall
     * below, at or above the yearly average.
     */
    private PieChart mPieChart;
    private TextView tvLower;
    private TextView tvSame;
    private TextView tvHigher;

    //异常
    private TextView tvHRFast;
    /**
     * These and tvHRFast are the six counters on page 2, filled from curTimeMap by
     * loadDataByException.
     */
    private TextView tvHRSlow;
    private TextView tvHRShi;
    private TextView tvHRFang;
    private TextView tvHRTing;
    private TextView tvHRSS;

    private ViewPager viewPager;
    /**
     * Indicator dots, one per pager page; setPoint highlights the one matching the current page.
     */
    private View point1, point2, point3, point4;
    private View bottomLayer;
    /**
     * Index of the current pager page, and also the metric selector read by setSelectViewData,
     * onPageSelected and showBarChart: 0 xlm_AVG, 1 HR_AVG, 2 arhythmia_times_AVG, 3 steps_AVG.
     */
    private int valueType = 0;
    /**
     * The same list instance is handed to ImagePagerAdapter, so clearing and refilling it changes
     * the adapter's pages too.
     */
    private List<View> views = new ArrayList<>();
    private ImagePagerAdapter adapter;

    /**
     * Year being shown; selectMonth is the month whose value the header displays, reset to the
     * current calendar month on every successful response and changed by tapping a bar.
     */
    private int curSelectYear;
    private int selectMonth;

    /**
     * Upper bound for the right arrow, captured once in initData.
     */
    private int todayYear;
    /**
     * Months returned for curSelectYear, which may be fewer than twelve; setData clears and
     * refills this list in place rather than replacing it.
     */
    private List<StatisticsEntity> curDatas = new ArrayList<>();
    /**
     * Yearly counts for the exception page; stays null until the first successful response.
     */
    private TimeMap curTimeMap = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the inflater does not apply the layout params declared on
        // the layout's root element.
        View view = inflater.inflate(R.layout.f_statistics_test, null);
        view.findViewById(R.id.iv_left).setOnClickListener(this);
        view.findViewById(R.id.iv_right).setOnClickListener(this);

        selectView = view.findViewById(R.id.select_view);
        tvTime = view.findViewById(R.id.tv_select_time);
        tvValue = view.findViewById(R.id.tv_select_value);
        tvTitle = view.findViewById(R.id.tv_select);

        barChart = view.findViewById(R.id.statistics_view);
        initBarChart();

        viewPager = view.findViewById(R.id.viewPager);
        //绑定一个事件监听，通过手机滑动与其进行交互
        viewPager.setOnPageChangeListener(this);

        point1 = view.findViewById(R.id.point_1);
        point2 = view.findViewById(R.id.point_2);
        point3 = view.findViewById(R.id.point_3);
        point4 = view.findViewById(R.id.point_4);

        bottomLayer = view.findViewById(R.id.bottom_layer);

        // Must run after viewPager is found, since initVPData sets its adapter.
        initVPData();
        return view;
    }

    /**
     * Loading starts here rather than in onCreateView; initData writes to tvTitle, so the view
     * must already exist.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);

        curSelectYear = calendar.get(Calendar.YEAR);

        // Calendar months are zero-based, so one is added to get 1 to 12, the same numbering the
        // bar loops match against entity.month.
        selectMonth = calendar.get(Calendar.MONTH) + 1;

        todayYear = curSelectYear;

        setSelect();
        doRequestGetData();
    }

    /**
     * Sets fixed chart styling once; the data and the average line are replaced on every redraw by
     * showBarChart.
     */
    private void initBarChart() {
        barChart.setBackgroundColor(Color.WHITE);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setHighlightFullBarEnabled(false);
        barChart.setNoDataText("No data");
        barChart.setNoDataTextColor(getResources().getColor(R.color.main_theme_color));
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setDrawBorders(false);

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                try {
                    // Bars for months without data carry null as their data, so instanceof is
                    // false for them and a tap on an empty month leaves the header unchanged.
                    if (e.getData() instanceof StatisticsEntity) {
                        StatisticsEntity entity = (StatisticsEntity) e.getData();
                        if (entity != null) {
                            // Remembering the tapped month keeps it selected across page changes,
                            // since onPageSelected calls showTodayView, which looks up
                            // selectMonth.
                            selectMonth = entity.month;
                            setSelectViewData(entity);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogUtil.e(TAG, e.toString());
                }

            }

            @Override
            public void onNothingSelected() {

            }
        });

        barChart.getAxisRight().setEnabled(false);
        // The X axis is hidden; bars sit at x = 1 to 12 by month number.
        barChart.getXAxis().setEnabled(false);
        YAxis yAxis = barChart.getAxisLeft();
        // 0–100; showBarChart lets the steps page scale to its values.
        yAxis.setAxisMinimum(0);
        yAxis.setAxisMaximum(100);
        barChart.getLegend().setEnabled(false);

        Description description = new Description();
        description.setEnabled(false);
        barChart.setDescription(description);

    }

    /**
     * Called from initVPData once mPieChart is found; it only styles the chart, and the data comes
     * from setPieChatData.
     */
    private void initPreChart() {
        mPieChart.setDrawCenterText(false);
        mPieChart.setNoDataText("No data");
        mPieChart.setNoDataTextColor(getResources().getColor(R.color.main_theme_color));
        mPieChart.setUsePercentValues(true);//展示百分比
        mPieChart.setRotationEnabled(false);
        mPieChart.setHoleRadius(0);
        mPieChart.setDrawEntryLabels(false);
        mPieChart.setDrawHoleEnabled(false);
        mPieChart.setDrawRoundedSlices(false);//扇形边角是否为圆角
        mPieChart.setDrawSlicesUnderHole(false);

        mPieChart.getDescription().setEnabled(false);
        mPieChart.getLegend().setEnabled(false);
    }

    /**
     * Builds the four pages in fixed order: pie page at 0, blank at 1, exception page at 2, blank
     * at 3. These positions must match the valueType cases in onPageSelected and
     * setSelectViewData; the blank pages add no views of their own but still switch the bar chart
     * to heart-rate and step values.
     */
    public void initVPData() {
        // A recreated view (e.g. back from the back stack) builds its four pages anew.
        views.clear();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(10, 10, 10, 10);

        // Each page is inflated without a parent; the pager attaches it itself in instantiateItem.
        View xlmView = LayoutInflater.from(getActivity()).inflate(R.layout.v_statistics_xlm, null);

        mPieChart = xlmView.findViewById(R.id.pv_data);
        initPreChart();

        tvLower = xlmView.findViewById(R.id.tv_lower);
        tvSame = xlmView.findViewById(R.id.tv_same);
        tvHigher = xlmView.findViewById(R.id.tv_higher);
        views.add(xlmView);

        View firstBlank = new View(getActivity());

        views.add(firstBlank);

        View excView = LayoutInflater.from(getActivity()).inflate(R.layout.v_statistics_exc, null);

        tvHRFast = excView.findViewById(R.id.tv_hr_fast);
        tvHRSlow = excView.findViewById(R.id.tv_hr_slow);
        tvHRShi = excView.findViewById(R.id.tv_hr_shi);
        tvHRFang = excView.findViewById(R.id.tv_hr_fang);
        tvHRTing = excView.findViewById(R.id.tv_hr_ting);
        tvHRSS = excView.findViewById(R.id.tv_hr_ss);

        views.add(excView);

        View secondBlank = new View(getActivity());
        views.add(secondBlank);

        adapter = new ImagePagerAdapter(views);
        viewPager.setAdapter(adapter);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Index 0 to 3 highlights exactly one dot; any other value leaves all four in the default
     * state.
     */
    private void setPoint(int index) {
        point1.setBackgroundResource(index == 0 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
        point2.setBackgroundResource(index == 1 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
        point3.setBackgroundResource(index == 2 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
        point4.setBackgroundResource(index == 3 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
    }

    /**
     * Formats curSelectYear into the title string resource; called after every change of the year.
     */
    private void setSelect() {
        String time = String.format(getString(R.string.history_chart_year), String.valueOf(curSelectYear));
        tvTitle.setText(time);
    }

    /**
     * Picks the entry for selectMonth from curDatas, or a placeholder from createEmpty when that
     * month has none, so the header always names the selected month. Example: if the server sends
     * only months 1 to 3 and selectMonth is 5, the header shows month 5 from the placeholder.
     */
    private void showTodayView() {
        if (curDatas == null) {
            return;
        }

        StatisticsEntity entity = null;
        // Linear search; if a month occurs twice, the first match wins.
        for (StatisticsEntity statisticsEntity : curDatas) {
            if (selectMonth == statisticsEntity.month) {
                entity = statisticsEntity;
                break;
            }
        }
        if (entity == null) {
            entity = new StatisticsEntity();
            entity.createEmpty(selectMonth, 0);
        }
        setSelectViewData(entity);

    }

    /**
     * The time text is curSelectYear, a dot and the unpadded month number; the value text depends
     * on valueType, and an unknown valueType leaves the previous value text in place.
     */
    private void setSelectViewData(StatisticsEntity data) {
        String time = curSelectYear + "." + data.month;
        tvTime.setText(time);
        switch (valueType) {
            case 0:
                tvValue.setText(String.format(getString(R.string.statistics_avg_xlm), String.valueOf(data.xlm_AVG)));
                break;
            case 1:
                String valueAHR = getString(R.string.statistics_step_label) + ":" + String.valueOf(data.HR_AVG);
                tvValue.setText(valueAHR);
                break;
            case 2:
                tvValue.setText(String.format(getString(R.string.hr_exc_label), String.valueOf(data.arhythmia_times_AVG)));
                break;
            case 3:
                String valueStep = getString(R.string.report_step) + ":" + String.valueOf(data.steps_AVG);
                tvValue.setText(valueStep);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // The left arrow stops at 2019 and the right at todayYear; each accepted step
                // updates the title first, then requests that year's data.
                if (curSelectYear == 2019) {
                    return;
                }
                curSelectYear--;
                setSelect();
                doRequestGetData();
                break;
            case R.id.iv_right:
                if (curSelectYear == todayYear) {
                    return;
                }
                curSelectYear++;
                setSelect();
                doRequestGetData();
                break;
        }

    }

    /**
     * Requests the statistics of curSelectYear asynchronously. The handling below runs in the
     * callback, and each successful reply overwrites curDatas, so with several requests pending
     * the last reply to arrive decides what is shown.
     */
    public void doRequestGetData() {
        Map<String, Object> params = new HashMap<>();
        params.put("year", curSelectYear);
        params.put("month", "");
        OkHttpManager.getInstance().getByAsyn(HttpConstants.SPORT_YEAR_URL,
                params,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, "register callback" + response);
                            JSONObject responseObj = new JSONObject(response);
                            String mResponseStr = responseObj.optString("errDesc");
                            // The reply is JSON with a ret code and errDesc. On success errDesc
                            // holds the payload as a JSON string that Gson maps to
                            // StatisticsMainEntity; otherwise it holds the message shown in the
                            // toast.
                            if (responseObj.optInt("ret") == HttpConstants.serverRequestOK) {
                                Calendar calendar = Calendar.getInstance();
                                Date date = new Date();
                                calendar.setTime(date);
                                // Resets the selection to the current calendar month for every
                                // year loaded, so a past year also opens on that month number.
                                selectMonth = calendar.get(Calendar.MONTH) + 1;
                                StatisticsMainEntity entity = new Gson().fromJson(mResponseStr, new TypeToken<StatisticsMainEntity>() {
                                }.getType());
                                setData(entity);
                            } else {
                                setNoData();
                                AppToastUtil.showShortToast(getContext(), mResponseStr);
                            }

                        } catch (Exception e) {
                            // isAdded guards getString and getContext, which need the fragment to
                            // be attached; a reply that arrives after the fragment is detached is
                            // only logged.
                            if (StatisticsYearFrag.this.isAdded()) {
                                setNoData();
                                AppToastUtil.showShortToast(getContext(),
                                        getString(R.string.network_error));
                            }
                            LogUtil.e(TAG, "register fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        if (StatisticsYearFrag.this.isAdded()) {
                            setNoData();
                            AppToastUtil.showShortToast(getContext(),
                                    getString(R.string.network_error));
                        }
                        LogUtil.e(TAG, "register fail:" + e.toString());
                    }
                });
    }

    /**
     * Hides the pager, the dot row and the header; setData makes them visible again on the next
     * good response.
     */
    private void setNoData() {
        viewPager.setVisibility(View.GONE);
        bottomLayer.setVisibility(View.GONE);
        selectView.setVisibility(View.GONE);
    }

    /**
     * A null entity or a null dataList returns early and keeps the previous data and visibility as
     * they were.
     */
    private void setData(StatisticsMainEntity data) {
        if (data == null) {
            return;
        }
        if (data.dataList == null) {
            return;
        }
        curTimeMap = data.timeMap;
        curDatas.clear();
        curDatas.addAll(data.dataList);
        viewPager.setVisibility(View.VISIBLE);
        bottomLayer.setVisibility(View.VISIBLE);
        selectView.setVisibility(View.VISIBLE);
        showTodayView();
        // From another page, setCurrentItem(0) fires onPageSelected, which loads page 0's charts.
        // When the pager is already on page 0 no page change occurs, so the charts are loaded
        // directly instead.
        if (valueType != 0) {
            viewPager.setCurrentItem(0);
        } else {
            loadDataByXLM(curDatas);
        }
    }

    /**
     * The position becomes valueType before anything is drawn, since showBarChart and
     * setSelectViewData read valueType to pick the axis range and the header value.
     */
    @Override
    public void onPageSelected(int position) {
        valueType = position;
        setPoint(position);
        switch (valueType) {
            case 0:
                loadDataByXLM(curDatas);
                break;
            case 1:
                loadDataByAHR(curDatas);
                break;
            case 2:
                loadDataByException(curDatas, curTimeMap);
                break;
            case 3:
                loadDataByStep(curDatas);
                break;
            default:
                break;
        }
        // Refreshes the header so its value matches the newly selected metric for the same month.
        showTodayView();
    }

    /**
     * The yearly average is taken over the months present, not over twelve. Example: values 60, 70
     * and 80 give a total of 210 and an avg of 70, so lower, same and higher are each 1. With null
     * or empty data there are no bars, avg stays 0 and all three slices are zero.
     */
    private void loadDataByXLM(List<StatisticsEntity> data) {
        int avg = 0;
        int lower = 0;
        int same = 0;
        int higher = 0;

        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        if (data != null && data.size() > 0) {
            // One bar per month 1 to 12 in order; a month missing from data gets a zero bar with
            // null data, so taps on it are ignored.
            for (int i = 1; i <= 12; i++) {
                boolean hasDate = false;
                for (StatisticsEntity entity : data) {
                    if (i == entity.month) {
                        hasDate = true;
                        entries.add(new BarEntry(i, entity.xlm_AVG, entity));
                        break;
                    }
                }
                if (!hasDate) {
                    entries.add(new BarEntry(i, 0, null));
                }
            }

            int total = 0;
            for (StatisticsEntity entity : data) {
                total += entity.xlm_AVG;
            }
            // total / data.size() is integer division, so the average is truncated before
            // Math.round sees it: a total of 250 over 3 months gives 83.
            avg = Math.round(total / data.size());

            // Each month is compared against that truncated average; in the 250 example a month of
            // 83 counts as same, not lower.
            for (StatisticsEntity entity : data) {
                if (entity.xlm_AVG > avg) {
                    higher++;
                } else if (entity.xlm_AVG < avg) {
                    lower++;
                } else if (entity.xlm_AVG == avg) {
                    same++;
                }
            }
        }

        // Drawn whether or not data was present; with no entries the bar chart shows its "No data"
        // text.
        showBarChart(entries, avg);

        // Slice order must match the color order in setPieChatData.
        pieEntries.add(new PieEntry(lower, ""));
        pieEntries.add(new PieEntry(same, ""));
        pieEntries.add(new PieEntry(higher, ""));

        setPieChatData(pieEntries);
    }

    /**
     * Same month layout and average as loadDataByXLM, using HR_AVG; no pie chart is updated for
     * this page.
     */
    private void loadDataByAHR(List<StatisticsEntity> data) {
        int avg = 0;
        ArrayList<BarEntry> entries = new ArrayList<>();
        if (data != null && data.size() > 0) {
            for (int i = 1; i <= 12; i++) {
                boolean hasDate = false;
                for (StatisticsEntity entity : data) {
                    if (i == entity.month) {
                        hasDate = true;
                        entries.add(new BarEntry(i, entity.HR_AVG, entity));
                        break;
                    }
                }
                if (!hasDate) {
                    entries.add(new BarEntry(i, 0, null));
                }
            }

            int total = 0;
            for (StatisticsEntity entity : data) {
                total += entity.HR_AVG;
            }
            avg = Math.round(total / data.size());
        }
        showBarChart(entries, avg);
    }

    /**
     * Draws bars and the average from arhythmia_times_AVG, then fills the six page-2 counters from
     * timeMap. With a null timeMap the counters keep their previous text and backgrounds.
     */
    private void loadDataByException(List<StatisticsEntity> data, TimeMap timeMap) {
        int avg = 0;
        ArrayList<BarEntry> entries = new ArrayList<>();
        if (data != null && data.size() > 0) {
            for (int i = 1; i <= 12; i++) {
                boolean hasDate = false;
                for (StatisticsEntity entity : data) {
                    if (i == entity.month) {
                        hasDate = true;
                        entries.add(new BarEntry(i, entity.arhythmia_times_AVG, entity));
                        break;
                    }
                }
                if (!hasDate) {
                    entries.add(new BarEntry(i, 0, null));
                }
            }

            int total = 0;
            for (StatisticsEntity entity : data) {
                total += entity.arhythmia_times_AVG;
            }
            avg = Math.round(total / data.size());
        }
        showBarChart(entries, avg);

        // Each count gets one of three backgrounds: default for zero, first for small counts and
        // second above a threshold. The thresholds are tachycardia up to 10, bradycardia up to 5,
        // pvc and apb up to 25; arrest and vt have no middle band and go straight to second for
        // any non-zero count. Example: bradycardia 6 gets exc_second_bg.
        if (timeMap != null) {
            int numFast = timeMap.tachycardia;
            tvHRFast.setText(String.format(getString(R.string.hr_fast_label), String.valueOf(numFast)));
            if (numFast == 0) {
                tvHRFast.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (numFast <= 10) {
                tvHRFast.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRFast.setBackgroundResource(R.drawable.exc_second_bg);
            }

            int numSlow = timeMap.bradycardia;
            tvHRSlow.setText(String.format(getString(R.string.hr_slow_label), String.valueOf(numSlow)));
            if (numSlow == 0) {
                tvHRSlow.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (numSlow <= 5) {
                tvHRSlow.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRSlow.setBackgroundResource(R.drawable.exc_second_bg);
            }

            int numShi = timeMap.pvc;
            tvHRShi.setText(String.format(getString(R.string.hr_shi_label), String.valueOf(numShi)));
            if (numShi == 0) {
                tvHRShi.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (numShi <= 25) {
                tvHRShi.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRShi.setBackgroundResource(R.drawable.exc_second_bg);
            }

            int numFang = timeMap.apb;
            tvHRFang.setText(String.format(getString(R.string.hr_fang_label), String.valueOf(numFang)));
            if (numFang == 0) {
                tvHRFang.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (numFang <= 25) {
                tvHRFang.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRFang.setBackgroundResource(R.drawable.exc_second_bg);
            }

            int numTing = timeMap.arrest;
            tvHRTing.setText(String.format(getString(R.string.hr_ting_label), String.valueOf(numTing)));
            if (numTing == 0) {
                tvHRTing.setBackgroundResource(R.drawable.exc_default_bg);
            } else {
                tvHRTing.setBackgroundResource(R.drawable.exc_second_bg);
            }

            int numDong = timeMap.vt;
            tvHRSS.setText(String.format(getString(R.string.hr_dong_label), String.valueOf(numDong)));
            if (numDong == 0) {
                tvHRSS.setBackgroundResource(R.drawable.exc_default_bg);
            } else {
                tvHRSS.setBackgroundResource(R.drawable.exc_second_bg);
            }
        }
    }

    /**
     * Same as the other loaders, using steps_AVG; valueType 3 makes showBarChart drop the fixed
     * maximum of 100 so larger step counts fit.
     */
    private void loadDataByStep(List<StatisticsEntity> data) {
        int avg = 0;
        ArrayList<BarEntry> entries = new ArrayList<>();
        if (data != null && data.size() > 0) {
            for (int i = 1; i <= 12; i++) {
                boolean hasDate = false;
                for (StatisticsEntity entity : data) {
                    if (i == entity.month) {
                        hasDate = true;
                        entries.add(new BarEntry(i, entity.steps_AVG, entity));
                        break;
                    }
                }
                if (!hasDate) {
                    entries.add(new BarEntry(i, 0, null));
                }
            }

            int total = 0;
            for (StatisticsEntity entity : data) {
                total += entity.steps_AVG;
            }
            avg = Math.round(total / data.size());
        }
        showBarChart(entries, avg);
    }

    /**
     * Serves the prebuilt views as pages; it inflates nothing itself.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private List<View> views;

        public ImagePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * The page view itself is the key returned to the pager, and isViewFromObject matches it
         * by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }

        /**
         * Removing only detaches the view; the same instance stays in views and is added again
         * when the page comes back, keeping its chart and text.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Expects exactly three entries in lower, same, higher order. Indices 0 to 2 are read back for
     * the text labels, and the colors are applied in the same order, so gray marks the
     * below-average slice.
     */
    public void setPieChatData(ArrayList<PieEntry> pieEntries) {

        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.pie_chart_gray));
        colors.add(getResources().getColor(R.color.piechat_color_1));
        colors.add(getResources().getColor(R.color.piechat_color_2));

        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);
        // Values are not drawn on the slices; the three TextViews below carry the counts.
        pieData.setDrawValues(false);

        mPieChart.setData(pieData);
        // Clears any slice highlight left over from the previous data.
        mPieChart.highlightValues(null);
        mPieChart.invalidate();

        // The casts drop the fraction of the float entry values, which here are whole month
        // counts.
        tvLower.setText(String.format(getString(R.string.status_bad), String.valueOf((int) pieEntries.get(0).getValue())));
        tvSame.setText(String.format(getString(R.string.status_mid), String.valueOf((int) pieEntries.get(1).getValue())));
        tvHigher.setText(String.format(getString(R.string.status_good), String.valueOf((int) pieEntries.get(2).getValue())));
    }

    /**
     * Replaces the bar data and the single average line; avg is cast to int for both the line's
     * position and its label, so 83.6 would draw at 83.
     */
    public void showBarChart(ArrayList<BarEntry> yValues, float avg) {

        // Drops the old data before the new set is attached.
        barChart.clear();

        BarDataSet set;
        set = new BarDataSet(yValues, "");

        initBarDataSet(set, getResources().getColor(R.color.main_theme_color));

        BarData data = new BarData(set);
        barChart.setData(data);

        /**
         * 设置平均值
         */
        LimitLine ll = new LimitLine(((int) avg), String.valueOf((int) avg));
        ll.setTextColor(getResources().getColor(R.color.main_theme_color));
        ll.setLineWidth(1f);
        ll.setEnabled(true);
        ll.setLineColor(getResources().getColor(R.color.main_theme_color));
        ll.enableDashedLine(15f, 10f, 0f);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll.setTextSize(10f);
        // Removing first keeps a single average line; without it, each redraw would add another.
        barChart.getAxisLeft().removeAllLimitLines();
        barChart.getAxisLeft().addLimitLine(ll);
        // The steps page scales its axis to its values; the other pages stay at 0-100.
        if (valueType == 3) {
            barChart.getAxisLeft().resetAxisMaximum();
        } else {
            barChart.getAxisLeft().setAxisMaximum(100f);
        }
        barChart.invalidate();
    }

    /**
     * Values above the bars are off; the selected value is shown in the header instead.
     */
    private void initBarDataSet(BarDataSet barDataSet, int color) {
        barDataSet.setColor(color);
        barDataSet.setFormLineWidth(1f);
        barDataSet.setFormSize(15.f);
        barDataSet.setDrawValues(false);
    }


}
