/*
 * Shows one month of per-day health statistics: a bar chart with one bar per day and a dashed
 * average line, a four-page ViewPager below it, and a text line for the selected day. onCreateView
 * binds the views and builds the pages. onActivityCreated sets the month to the current one and
 * requests data, and the arrow buttons step the month and request again. A successful response is
 * copied into curDatas and curTimeMap, which every page reuses; onPageSelected sets valueType from
 * the page index and redraws the bar chart from the matching field. valueType and selectDay are
 * shared state that decide which field and which day the select view shows.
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Handles its own arrow clicks and page changes. Nearly every field is bound in onCreateView and
 * initVPData, so the other methods assume onCreateView has already run.
 */
public class StatisticsMonthFrag extends BaseFrag implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private final String TAG = StatisticsMonthFrag.class.getSimpleName();

    public static StatisticsMonthFrag newInstance() {
        return new StatisticsMonthFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so no layout parameters are generated against the container;
        // the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.f_statistics_test, null);
        view.findViewById(R.id.iv_left).setOnClickListener(this);
        view.findViewById(R.id.iv_right).setOnClickListener(this);
        selectView = view.findViewById(R.id.select_view);
        tvTime = view.findViewById(R.id.tv_select_time);
        tvValue = view.findViewById(R.id.tv_select_value);
        tvTitle = view.findViewById(R.id.tv_select);

        // initBarChart must follow this assignment, because it configures barChart directly.
        barChart = (BarChart) view.findViewById(R.id.statistics_view);
        initBarChart();

        // viewPager must be bound before initVPData, which sets its adapter.
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Page changes drive valueType and the chart redraw through onPageSelected.
        viewPager.setOnPageChangeListener(this);

        // The four dots mark the current page; setPoint highlights the one whose index matches.
        point1 = view.findViewById(R.id.point_1);
        point2 = view.findViewById(R.id.point_2);
        point3 = view.findViewById(R.id.point_3);
        point4 = view.findViewById(R.id.point_4);

        bottomLayer = view.findViewById(R.id.bottom_layer);
        initVPData();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView's body, after tvTitle, the pager and the chart are
        // bound, because setSelect and the response handling write to those views.
        initData();
    }

    private void initData() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        todayYear = curSelectYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added: in March it returns 2 and curSelectMonth
        // becomes 3. todayYear and todayMonth stay fixed from here on and cap the right arrow.
        todayMonth = curSelectMonth = calendar.get(Calendar.MONTH) + 1;
        selectDay = calendar.get(Calendar.DAY_OF_MONTH);
        setSelect();
        doRequestGetData();
    }

    //初始化图表
    private void initBarChart() {
        barChart.setBackgroundColor(Color.WHITE);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setHighlightFullBarEnabled(false);
        barChart.setNoDataText("No data");
        barChart.setNoDataTextColor(getResources().getColor(R.color.main_theme_color));

        //禁用缩放
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setScaleEnabled(false);

        barChart.setDrawBorders(false);

        // A tap on a day with a record passes that day's StatisticsEntity, stored as the entry's
        // data by the loadDataBy methods. Bars for days without a record carry null data, fail the
        // instanceof test and change nothing.
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                try {
                    Object entry = e.getData();
                    if (entry instanceof StatisticsEntity) {
                        StatisticsEntity data = (StatisticsEntity) entry;
                        if (data != null) {
                            // Storing the tapped day lets showTodayView keep showing this day when
                            // the page changes.
                            selectDay = data.day;
                            setSelectViewData(data);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    LogUtil.e(TAG, e.toString());
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        //隐藏右侧Y轴和X轴
        barChart.getAxisRight().setEnabled(false);
        barChart.getXAxis().setEnabled(false);
        YAxis leftAxis = barChart.getAxisLeft();
        // Bars start at zero, so days without data show no visible bar.
        leftAxis.setAxisMinimum(0f);
        // 0–100; showBarChart lets the steps page scale to its values.
        leftAxis.setAxisMaximum(100f);

        //不显示图例
        barChart.getLegend().setEnabled(false);

        //取消右下角的描述
        Description desc = new Description();
        desc.setEnabled(false);
        barChart.setDescription(desc);
    }

    private BarChart barChart;
    private PieChart mPieChart;

    /**
     * Must run after mPieChart is assigned in initVPData. Percent mode with values, labels and
     * legend off means the slices show only proportions; the actual counts appear in tvLower,
     * tvSame and tvHigher instead.
     */
    private void initPreChart() {
        //饼状图
        mPieChart.setDrawCenterText(false);
        mPieChart.setNoDataText("No data");
        mPieChart.setNoDataTextColor(getResources().getColor(R.color.main_theme_color));
        mPieChart.setUsePercentValues(true);
        mPieChart.setRotationEnabled(false);
        mPieChart.setHoleRadius(0);
        mPieChart.setDrawEntryLabels(false);
        mPieChart.setDrawHoleEnabled(false);
        mPieChart.setDrawRoundedSlices(false);
        mPieChart.setDrawSlicesUnderHole(false);
        mPieChart.getDescription().setEnabled(false);
        mPieChart.getLegend().setEnabled(false);
    }

    /**
     * todayYear and todayMonth bound the right arrow; curSelectYear and curSelectMonth are the
     * month shown in the title and sent in each request.
     */
    private int todayYear;
    private int todayMonth;
    private int curSelectYear;
    private int curSelectMonth;
    /**
     * Day of month shown in the select view. It is reset to today's day in initData and after each
     * successful response, and changed by tapping a bar.
     */
    private int selectDay;
    private View selectView;
    private TextView tvTime;
    private TextView tvValue;
    private TextView tvTitle;

    /**
     * 设置选定日期文字
     */
    private void setSelect() {
        // The format string receives the year, then the month, both as plain strings.
        String text = String.format(getString(R.string.history_chart_month_day), String.valueOf(curSelectYear),
                String.valueOf(curSelectMonth));
        tvTitle.setText(text);
    }

    /**
     * show今天的View
     */
    private void showTodayView() {
        // Looks up the record whose day equals selectDay; if a day appears twice, the first match
        // wins.
        if (curDatas == null) return;
        StatisticsEntity selectEntity = null;
        for (StatisticsEntity entity : curDatas) {
            if (selectDay == entity.day) {
                selectEntity = entity;
                break;
            }
        }
        // When the loaded month has no record for that day, for example a past month without data
        // on today's day number, an entity filled by createEmpty with the shown month and
        // selectDay is displayed, so the select view still moves to the chosen day.
        if (selectEntity == null) {
            selectEntity = new StatisticsEntity();
            selectEntity.createEmpty(curSelectMonth,selectDay);
        }
        setSelectViewData(selectEntity);
    }

    /**
     * 设置选择view数据
     */
    private void setSelectViewData(StatisticsEntity entity) {
        // A null entity leaves the previous text in place.
        if (entity != null) {
            tvValue.setVisibility(View.VISIBLE);
            // The year comes from the selected month, while the month and day come from the
            // entity; the parts are joined with dots and have no zero padding.
            String text = curSelectYear + "." + entity.month + "." + entity.day;
            tvTime.setText(text);
            // valueType is the pager index, so each page shows its own field here. A value outside
            // 0–3 leaves tvValue with its old text.
            switch (valueType) {
                case 0:
                    text = String.format(getString(R.string.statistics_avg_xlm), String.valueOf(entity.xlm_AVG));
                    tvValue.setText(text);
                    break;
                case 1:
                    text = getString(R.string.statistics_step_label) + ":" + entity.HR_AVG;
                    tvValue.setText(text);
                    break;
                case 2:
                    text = String.format(getString(R.string.hr_exc_label), String.valueOf(entity.arhythmia_times_AVG));
                    tvValue.setText(text);
                    break;
                case 3:
                    text = getString(R.string.report_step) + ":" + entity.steps_AVG;
                    tvValue.setText(text);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // January 2019 is the earliest month; the left arrow does nothing there.
                if (curSelectYear == 2019 && curSelectMonth == 1) {
                    return;
                }else {
                    // Stepping back from January wraps to December of the previous year: 2020/1
                    // becomes 2019/12.
                    if (curSelectMonth == 1) {
                        curSelectMonth = 12;
                        curSelectYear--;
                    } else {
                        curSelectMonth--;
                    }
                }
                // The title changes and the new month is requested right away; the old chart stays
                // until the response arrives.
                setSelect();
                doRequestGetData();
                break;
            case R.id.iv_right:
                // The right arrow stops at the month that was current when initData ran.
                if (curSelectYear == todayYear && curSelectMonth == todayMonth) {
                    return;
                } else {
                    // December wraps to January of the next year.
                    if (curSelectMonth == 12) {
                        curSelectMonth = 1;
                        curSelectYear++;
                    } else {
                        curSelectMonth++;
                    }
                    setSelect();
                    doRequestGetData();
                }
                break;
        }
    }

    /**
     * Sends the selected year and month as request parameters. The result either replaces the
     * shown data through setData or hides the data views through setNoData.
     */
    public void doRequestGetData() {
        Map<String, Object> params = new HashMap<>();
        params.put("year", curSelectYear);
        params.put("month", curSelectMonth);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.SPORT_MONTH_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String data) {
                try {
                    LogUtil.d(TAG, "register callback" + data);
                    JSONObject body = new JSONObject(data);
                    // On success, errDesc holds the statistics JSON as a string, which Gson parses
                    // below. Otherwise, errDesc is the message shown in the toast.
                    String errDesc = body.optString("errDesc");
                    int ret = body.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        // selectDay goes back to today's day of month, so a newly loaded month
                        // first shows that day number.
                        selectDay = calendar.get(Calendar.DAY_OF_MONTH);

                        Type type = new TypeToken<StatisticsMainEntity>() {
                        }.getType();
                        // TypeToken supplies the target type for Gson. Malformed JSON throws here
                        // and is handled by the catch below, which hides the data views.
                        StatisticsMainEntity mainEntity = new Gson().fromJson(errDesc, type);
                        setData(mainEntity);

                    } else {
                        setNoData();
                        AppToastUtil.showShortToast(getContext(), errDesc);
                    }
                } catch (Exception e) {
                    // getString and the toast need an attached fragment, so the UI is touched only
                    // while isAdded is true; the log runs either way.
                    if (isAdded()) {
                        setNoData();
                        AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    }
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure hides the data views, as a parse error does.
                if (isAdded()) {
                    setNoData();
                    AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                }
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * Hides the pager, the page dots and the select view; the bar chart keeps whatever it last
     * drew.
     */
    private void setNoData(){
        viewPager.setVisibility(View.GONE);
        bottomLayer.setVisibility(View.GONE);
        selectView.setVisibility(View.GONE);
    }

    private void setData(StatisticsMainEntity mainEntity) {
        // On a null entity or a null list nothing changes, not even visibility, so the previous
        // month's views remain.
        if (mainEntity != null && mainEntity.dataList != null) {
            viewPager.setVisibility(View.VISIBLE);
            bottomLayer.setVisibility(View.VISIBLE);
            selectView.setVisibility(View.VISIBLE);
            curTimeMap = mainEntity.timeMap;
            // The same curDatas list is cleared and refilled, so every page reads one shared
            // instance.
            curDatas.clear();
            curDatas.addAll(mainEntity.dataList);
            showTodayView();
            // When another page is showing, moving to page 0 fires onPageSelected, which sets
            // valueType to 0 and draws the chart. When page 0 is already current, setCurrentItem
            // would not fire that callback, so the chart is drawn directly.
            if (valueType != 0) {
                viewPager.setCurrentItem(0);
            } else {
                loadDataByXLM(curDatas);
            }
        }
    }

    /**
     * The four page views in page order; the adapter holds this same list.
     */
    private List<View> views = new ArrayList<>();
    private ImagePagerAdapter adapter;
    private ViewPager viewPager;
    private View point1;
    private View point2;
    private View point3;
    private View point4;
    private TextView tvLower;
    private TextView tvSame;
    private TextView tvHigher;
    private View bottomLayer;
    /**
     * Index of the current page, 0–3, copied in onPageSelected. It starts at 0 to match the
     * pager's first page.
     */
    private int valueType = 0;
    /**
     * Records of the loaded month, at most one charted per day; every loadDataBy method reads it.
     */
    private List<StatisticsEntity> curDatas = new ArrayList<>();
    /**
     * Per-month event counts shown on the exception page; null until a response has been loaded.
     */
    private TimeMap curTimeMap = null;

    /**
     * Builds the bars and the pie chart for page 0 from xlm_AVG.
     */
    private void loadDataByXLM(List<StatisticsEntity> datas) {
        ArrayList<BarEntry> values = new ArrayList<>();
        ArrayList<PieEntry> chatValue = new ArrayList<>();
        int average = 0;
        int lowCount = 0;
        int sameCount = 0;
        int higherCount = 0;

        // With a null or empty list, no bars are built, the average line sits at 0 and all three
        // pie counts are zero.
        if (datas != null && datas.size() > 0) {

            int i = 1;
            float value;
            // Days 1 to 31 each get one bar, whatever the month's length. A day without a record
            // gets a zero bar with null data, which the tap listener ignores. Only the first
            // record for a day is charted, but every record counts toward the average.
            while (i <= 31) {
                boolean isContains = false;
                for (StatisticsEntity entity : datas) {
                    if (i == entity.day) {//判断当天是否在datas中
                        value = entity.xlm_AVG;
                        values.add(new BarEntry(i, value, entity));
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    values.add(new BarEntry(i, 0,null));
                }
                i++;
            }

            int totalXLM = 0;
            for (StatisticsEntity entity : datas) {
                totalXLM = totalXLM + entity.xlm_AVG;
            }
            // totalXLM / datas.size() is integer division, so the average is truncated before
            // Math.round sees it: 60, 70 and 85 sum to 215, and 215 / 3 gives 71, not 72. Those
            // values then count as lower 2, same 0, higher 1.
            average = Math.round(totalXLM / datas.size());

            // Records equal to the average count toward sameCount. For example, values 60, 70
            // and 80 average 70, giving lowCount 1, sameCount 1 and higherCount 1.
            for (StatisticsEntity entity : datas) {
                if (entity.xlm_AVG > average) {
                    higherCount++;
                } else if (entity.xlm_AVG < average) {
                    lowCount++;
                } else if (entity.xlm_AVG == average){
                    sameCount++;
                }
            }
        }

        showBarChart(values, average);

        // The order lower, same, higher must match the color order in setPieChatData and the
        // indexes read back there.
        chatValue.add(new PieEntry(lowCount, ""));
        chatValue.add(new PieEntry(sameCount, ""));
        chatValue.add(new PieEntry(higherCount, ""));

        setPieChatData(chatValue);
    }

    /**
     * Page 1 is a blank view. This draws HR_AVG bars and their truncated average the same way
     * loadDataByXLM does, without a pie chart.
     */
    private void loadDataByAHR(List<StatisticsEntity> datas) {
        ArrayList<BarEntry> values = new ArrayList<>();

        int total = 0;
        if (datas != null && datas.size() > 0) {

            int i = 1;
            float value;
            while (i <= 31) {
                boolean isContains = false;
                for (StatisticsEntity entity : datas) {
                    if (i == entity.day) {//判断当天是否在datas中
                        value = entity.HR_AVG;
                        values.add(new BarEntry(i, value, entity));
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    values.add(new BarEntry(i, 0,null));
                }
                i++;
            }

            for (StatisticsEntity entity : datas) {
                total = total + entity.HR_AVG;
            }
            // Integer division truncates: 150 or 151 over 2 days both give 75.
            total = Math.round(total / datas.size());
        }
        showBarChart(values, total);
    }

    private TextView tvHRFast;
    private TextView tvHRSlow;
    private TextView tvHRShi;
    private TextView tvHRFang;
    private TextView tvHRTing;
    private TextView tvHRSS;

    /**
     * Draws arhythmia_times_AVG bars for page 2, then fills the six event labels from timeMap.
     */
    private void loadDataByException(List<StatisticsEntity> datas,TimeMap timeMap) {
        ArrayList<BarEntry> values = new ArrayList<>();
        int totalExc = 0;
        if (datas != null && datas.size() > 0) {
            int i = 1;
            float value;
            while (i <= 31) {
                boolean isContains = false;
                for (StatisticsEntity entity : datas) {
                    if (i == entity.day) {//判断当天是否在datas中
                        value = entity.arhythmia_times_AVG;
                        values.add(new BarEntry(i, value, entity));
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    values.add(new BarEntry(i, 0,null));
                }
                i++;
            }
            for (StatisticsEntity entity : datas) {
                totalExc = totalExc + entity.arhythmia_times_AVG;
            }
            totalExc = Math.round(totalExc / datas.size());
        }
        showBarChart(values, totalExc);

        //异常统计，更新异常View
        if (timeMap != null) {
            int intValue = timeMap.tachycardia;
            String value = String.format(getString(R.string.hr_fast_label), String.valueOf(intValue));
            tvHRFast.setText(value);
            // Each count picks one of three backgrounds: zero gets the default, counts up to a
            // per-event limit get the first level, and larger counts get the second. Tachycardia's
            // limit is 10, so 10 is first level and 11 is second.
            if (intValue == 0) {
                tvHRFast.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (intValue <= 10) {
                tvHRFast.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRFast.setBackgroundResource(R.drawable.exc_second_bg);
            }

            intValue = timeMap.bradycardia;
            value = String.format(getString(R.string.hr_slow_label), String.valueOf(intValue));
            tvHRSlow.setText(value);
            // Bradycardia's limit is 5, so 6 already gets the second level.
            if (intValue == 0) {
                tvHRSlow.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (intValue <= 5) {
                tvHRSlow.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRSlow.setBackgroundResource(R.drawable.exc_second_bg);
            }

            intValue = timeMap.pvc;
            value = String.format(getString(R.string.hr_shi_label), String.valueOf(intValue));
            tvHRShi.setText(value);
            // pvc and apb both use a limit of 25.
            if (intValue == 0) {
                tvHRShi.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (intValue <= 25) {
                tvHRShi.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRShi.setBackgroundResource(R.drawable.exc_second_bg);
            }

            intValue = timeMap.apb;
            value = String.format(getString(R.string.hr_fang_label), String.valueOf(intValue));
            tvHRFang.setText(value);
            if (intValue == 0) {
                tvHRFang.setBackgroundResource(R.drawable.exc_default_bg);
            } else if (intValue <= 25) {
                tvHRFang.setBackgroundResource(R.drawable.exc_first_bg);
            } else {
                tvHRFang.setBackgroundResource(R.drawable.exc_second_bg);
            }

            intValue = timeMap.arrest;
            value = String.format(getString(R.string.hr_ting_label), String.valueOf(intValue));
            tvHRTing.setText(value);
            // arrest and vt have no middle level: any nonzero count gets the second background.
            if (intValue == 0) {
                tvHRTing.setBackgroundResource(R.drawable.exc_default_bg);
            } else {
                tvHRTing.setBackgroundResource(R.drawable.exc_second_bg);
            }

            intValue = timeMap.vt;
            value = String.format(getString(R.string.hr_dong_label), String.valueOf(intValue));
            tvHRSS.setText(value);
            if (intValue == 0) {
                tvHRSS.setBackgroundResource(R.drawable.exc_default_bg);
            } else {
                tvHRSS.setBackgroundResource(R.drawable.exc_second_bg);
            }
        }
    }

    /**
     * Draws steps_AVG bars for page 3. Because valueType is 3 here, showBarChart lets the axis
     * scale to the step values instead of capping it at 100.
     */
    private void loadDataByStep(List<StatisticsEntity> datas) {
        ArrayList<BarEntry> values = new ArrayList<>();
        int total = 0;
        if (datas != null && datas.size() > 0) {

            int i = 1;
            float value;
            while (i <= 31) {
                boolean isContains = false;
                for (StatisticsEntity entity : datas) {
                    if (i == entity.day) {//判断当天是否在datas中
                        value = entity.steps_AVG;
                        values.add(new BarEntry(i, value, entity));
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    values.add(new BarEntry(i, 0,null));
                }
                i++;
            }

            for (StatisticsEntity entity : datas) {
                total = total + entity.steps_AVG;
            }
            total = Math.round(total / datas.size());
        }

        showBarChart(values, total);
    }

    /**
     * Expects exactly three entries, in the order lower, same, higher, because the labels below
     * read indexes 0 to 2.
     */
    public void setPieChatData(ArrayList<PieEntry> entries) {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Colors apply to slices by index: gray for the lower count, color_1 for the same count,
        // color_2 for the higher count.
        colors.add(getResources().getColor(R.color.pie_chart_gray));
        colors.add(getResources().getColor(R.color.piechat_color_1));
        colors.add(getResources().getColor(R.color.piechat_color_2));
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        // Slice values are not drawn on the chart. The counts go to the three labels below, cast
        // to int because PieEntry stores floats.
        data.setDrawValues(false);
        mPieChart.setData(data);
        // Clears any highlight left over from the previous data.
        mPieChart.highlightValues(null);

        //显示到view上
        mPieChart.invalidate();
        String value = String.format(getString(R.string.status_bad), String.valueOf((int) entries.get(0).getValue()));
        tvLower.setText(value);
        value = String.format(getString(R.string.status_mid), String.valueOf((int) entries.get(1).getValue()));
        tvSame.setText(value);
        value = String.format(getString(R.string.status_good), String.valueOf((int) entries.get(2).getValue()));
        tvHigher.setText(value);
    }

    /**
     * Replaces whatever the chart showed with one data set and a single dashed line at the
     * average.
     */
    public void showBarChart(ArrayList<BarEntry> yVals, float average) {
        barChart.clear();
        BarDataSet set1 = new BarDataSet(yVals, "");
        initBarDataSet(set1, getResources().getColor(R.color.main_theme_color));

        BarData data = new BarData(set1);
        barChart.setData(data);

        // Callers pass whole numbers, so the line position and its label are the same integer,
        // such as 71.
        LimitLine line = new LimitLine((int) average, String.valueOf((int) average));
        line.setTextColor(getResources().getColor(R.color.main_theme_color));
        line.setLineWidth(1f);
        line.setEnabled(true);
        line.setLineColor(getResources().getColor(R.color.main_theme_color));
        line.enableDashedLine(15f, 10f, 0f);
        line.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        line.setTextSize(10f);

        // Old limit lines are removed first, so switching pages or months does not stack lines.
        barChart.getAxisLeft().removeAllLimitLines();
        barChart.getAxisLeft().addLimitLine(line);
        // The steps page scales its axis to its values; the other pages stay at 0-100.
        if (valueType == 3) {
            barChart.getAxisLeft().resetAxisMaximum();
        } else {
            barChart.getAxisLeft().setAxisMaximum(100f);
        }

        barChart.invalidate();
    }

    /**
     * Gives every bar the same color and hides the per-bar value text.
     */
    private void initBarDataSet(BarDataSet set, int mainColor) {
        set.setColor(mainColor);
        set.setFormLineWidth(1f);
        set.setFormSize(15.f);
        set.setDrawValues(false);
    }

    public void initVPData() {
        // A recreated view (e.g. back from the back stack) builds its four pages anew.
        views.clear();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(10, 10, 10, 10);

        // Pages 1 and 3 are plain empty views. The pager still counts them, so the indexes
        // onPageSelected switches on are 0 xlm, 1 blank, 2 exception and 3 blank.
        View firstBLank = new View(getActivity());
        View secondBlank = new View(getActivity());

        View view_xlm = LayoutInflater.from(getActivity()).inflate(R.layout.v_statistics_xlm, null);
        // mPieChart must be assigned before initPreChart, which configures it.
        mPieChart = (PieChart) view_xlm.findViewById(R.id.pv_data);
        initPreChart();
        tvLower = view_xlm.findViewById(R.id.tv_lower);
        tvSame = view_xlm.findViewById(R.id.tv_same);
        tvHigher = view_xlm.findViewById(R.id.tv_higher);
        views.add(view_xlm);

        views.add(firstBLank);


        View view_exc = LayoutInflater.from(getActivity()).inflate(R.layout.v_statistics_exc, null);

        tvHRFast = (TextView) view_exc.findViewById(R.id.tv_hr_fast);
        tvHRSlow = (TextView) view_exc.findViewById(R.id.tv_hr_slow);
        tvHRShi = (TextView) view_exc.findViewById(R.id.tv_hr_shi);
        tvHRFang = (TextView) view_exc.findViewById(R.id.tv_hr_fang);
        tvHRTing = (TextView) view_exc.findViewById(R.id.tv_hr_ting);
        tvHRSS = (TextView) view_exc.findViewById(R.id.tv_hr_ss);
        views.add(view_exc);

        views.add(secondBlank);

        // The adapter keeps this same list, so the order in which views were added is the page
        // order.
        adapter = new ImagePagerAdapter(views);
        viewPager.setAdapter(adapter);
    }

    /**
     * Serves the fixed page views: each position maps to the same View instance every time it is
     * shown.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<View> views;

        public ImagePagerAdapter(List<View> lists) {
            this.views = lists;
        }

        @Override
        public int getCount() {
            return this.views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }

        /**
         * Removing the view detaches it, so a later instantiateItem can add the same instance
         * again without it still having a parent.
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
     * Exactly one dot gets the selected background for positions 0–3; any other position leaves
     * all four in their default state.
     */
    private void setPoint(int position) {
        point1.setBackgroundResource(position == 0 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
        point2.setBackgroundResource(position == 1 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
        point3.setBackgroundResource(position == 2 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
        point4.setBackgroundResource(position == 3 ? R.drawable.vp_point_select : R.drawable.vp_point_default);
    }

    /**
     * Scroll progress and scroll state are not used; all of the work happens in onPageSelected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // valueType follows the page index and decides which field setSelectViewData shows: 0
        // xlm_AVG, 1 HR_AVG, 2 arhythmia_times_AVG, 3 steps_AVG.
        valueType = position;
        // The dots move to the new page before the chart is redrawn.
        setPoint(position);
        switch (position) {
            case 0:
                loadDataByXLM(curDatas);
                break;
            case 1://心率
                loadDataByAHR(curDatas);
                break;
            case 2:
                loadDataByException(curDatas,curTimeMap);
                break;
            case 3:
                loadDataByStep(curDatas);
                break;
        }
        // Afterwards the select view is rewritten for selectDay, showing the field that belongs to
        // the new page.
        showTodayView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
