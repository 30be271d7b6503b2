/*
 * Shows a temperature report as two text blocks plus a line chart that plots a temperature series
 * on the left axis and a breathing series on the right axis. onCreateView inflates and caches the
 * view once and configures a display-only chart. setData then swaps the no-data layer for the main
 * layer, fills the texts and calls loadTempDatas. That method parses both JSON arrays, averages
 * them through DataUtil and turns each into index-based entries. It then either updates the two
 * existing data sets in place or creates them on the first call.
 */
package com.jalroto.hx.ui.report;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.util.DataUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ReportTempFrag extends BaseFrag {
    private View mRootView;
    private LineChart mChart;
    private TextView tvContent1, tvContent2;
    private View noDataView;
    private View mainView;

    public static ReportTempFrag newInstance() {
        return new ReportTempFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A cached root is returned as is, so chart setup and earlier data survive view
        // re-creation.
        if (mRootView != null)
            return mRootView;
        mRootView = inflater.inflate(R.layout.f_report_temp, null);
        mChart = mRootView.findViewById(R.id.mHeartLinearChart);
        noDataView = mRootView.findViewById(R.id.cal_no_layer);
        mainView = mRootView.findViewById(R.id.main_layer);
        tvContent1 = mRootView.findViewById(R.id.tv_temp1);
        tvContent2 = mRootView.findViewById(R.id.tv_temp2);
        initChartView();
        return mRootView;
    }

    private void initChartView() {
        mChart.getDescription().setEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);

        // With touch disabled the chart only displays data; the user cannot drag, zoom or
        // highlight it.
        mChart.setTouchEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);

        Legend mLegend = mChart.getLegend();
        mLegend.setForm(Legend.LegendForm.LINE);
        mLegend.setTextSize(11f);
        mLegend.setTextColor(getResources().getColor(R.color.default_text_color_gray));
        mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        mLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        mLegend.setDrawInside(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(11f);
        // Granularity 1 keeps x labels on whole steps, matching the integer indices used as x
        // values in loadTempDatas.
        xAxis.setGranularity(1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.text_color_gray));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisMaximum(50);

        // Both y axes share the range 0 to 50; the temperature line is bound to the left axis and
        // the breathing line to the right, and each axis is colored like its line.
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.common_blue_color));
        leftAxis.setAxisMaximum(50);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextColor(getResources().getColor(R.color.common_green_color));
        rightAxis.setAxisMaximum(50);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
    }


    /**
     * Must be called after onCreateView, because the layers, texts and chart are looked up there.
     */
    public void setData(String content1, String content2, String temp, String breathe) {
        noDataView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        tvContent1.setText(content1);
        tvContent2.setText(content2);
        loadTempDatas(temp, breathe);
    }

    private void loadTempDatas(String tempJson, String breatheJson) {
        // Entries use the list position as x, so point 0 is the first averaged value, and each
        // series is laid out independently of the other's length.
        ArrayList<Entry> values = new ArrayList<>();
        Gson gson = new Gson();
        ArrayList<Float> temps = gson.fromJson(tempJson, new TypeToken<ArrayList<Float>>() {
        }.getType());
        // A null or empty temperature list leaves values empty, so the temperature line is cleared
        // rather than kept from an earlier call.
        if (temps != null && temps.size() > 0) {
            // 点数取平均后的列表
            List<Float> avgTemps = DataUtil.avgShowFloatList(temps);
            int size = avgTemps.size();
            for (int x = 0; x < size; x++) {
                // Values are tenths of a degree, e.g. 365 becomes 36.5. The division is float
                // because the element is a Float.
                float val = avgTemps.get(x) / 10;
                values.add(new Entry(x, val));
            }
        }
        ArrayList<Entry> breatheValues = new ArrayList<>();
        ArrayList<Integer> breatheData = gson.fromJson(breatheJson, new TypeToken<ArrayList<Integer>>() {
        }.getType());
        if (breatheData != null && breatheData.size() > 0) {
            // 点数取平均后的列表
            List<Integer> avgBreathe = DataUtil.avgShowList(breatheData);
            int size = avgBreathe.size();
            for (int x = 0; x < size; x++) {
                // The averaged integer is widened to float as the entry's y value, plotted against
                // the right axis.
                breatheValues.add(new Entry(x, avgBreathe.get(x).intValue()));
            }
        }
        LineDataSet set1;
        LineDataSet set2;
        // Updating in place relies on the data holding the temperature set at index 0 and the
        // breathing set at index 1, which is the order the else branch adds them in.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            LineDataSet tempSet = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            LineDataSet breatheSet = (LineDataSet) mChart.getData().getDataSetByIndex(1);
            tempSet.setValues(values);
            breatheSet.setValues(breatheValues);
            // Both notifications are needed: the data recomputes its value bounds, then the chart
            // recomputes its axes from them, otherwise the new values are drawn against stale
            // ranges.
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // The two sets and their styling are created only on the first call; later calls only
            // swap their values, so styling changes here do not reach a chart that already has
            // data.
            set1 = new LineDataSet(values, getString(R.string.index_temp));
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setDrawValues(false);
            set1.setDrawCircles(false);
            set1.setColor(getResources().getColor(R.color.common_blue_color));
            set1.setFillColor(getResources().getColor(R.color.common_blue_color));
            set1.setDrawCircleHole(false);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            set2 = new LineDataSet(breatheValues, getString(R.string.index_breathe));
            set2.setDrawValues(false);
            set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set2.setColor(getResources().getColor(R.color.common_green_color));
            set2.setFillColor(getResources().getColor(R.color.common_green_color));
            set2.setDrawCircleHole(false);
            set2.setDrawCircles(false);
            set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            //LineData的DataSet数据都是以多条线形式添加到图表中
            LineData data = new LineData(set1, set2);
            mChart.setData(data);
        }
        // Requests a new layout pass so the chart is measured and redrawn with the new data.
        mChart.requestLayout();
    }
}
