/*
 * Shows a sport report as three text values, a tips text and a four-slice pie chart, switching
 * from a no-data layer to the main layer once data arrives. onCreateView inflates the layout once,
 * and initView caches the child views and configures the chart, so setData and setContent only
 * work after the view exists. setData fills the texts, then parses a JSON percent array into four
 * entries and hands them to setPieChatData, which builds the colored data set and replaces the
 * chart's data.
 */
package com.jalroto.hx.ui.report;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.util.DateUtil;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ReportSportFrag extends BaseFrag {
    private View mRootView;
    private PieChart mPieChart;
    private TextView tvCal,tvStep,tvXiaoLv,tvContent;
    private View noDataView;
    private View mainView;

    public static ReportSportFrag newInstance() {
        return new ReportSportFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached root means later view re-creations reuse the same views and skip
        // setup, so texts and chart data set earlier stay on screen.
        if (mRootView != null)
            return mRootView;
        mRootView = inflater.inflate(R.layout.f_report_sport, null);
        initView(mRootView);
        return mRootView;
    }

    private void initView(View view) {
        noDataView = view.findViewById(R.id.cal_no_layer);
        mainView = view.findViewById(R.id.cal_main_layer);
        tvStep = view.findViewById(R.id.tv_step);
        tvCal = view.findViewById(R.id.tv_xiaohao);
        tvXiaoLv = view.findViewById(R.id.tv_xiaolv);
        tvContent = view.findViewById(R.id.tv_sport_tips);
        mPieChart = view.findViewById(R.id.pv_data);
        initPieChart();
    }

    /**
     * Changes only the tips text and leaves the no-data layer as it is; the view must already be
     * created, since tvContent is looked up in initView.
     */
    public void setContent(String content) {
        this.tvContent.setText(content);
    }

    private void initPieChart() {
        mPieChart.setDrawCenterText(false);
        mPieChart.setUsePercentValues(true);
        mPieChart.setNoDataText(getString(R.string.no_data));
        mPieChart.setRotationEnabled(false);//设置饼图是否可以手动旋转
        mPieChart.setHoleRadius(0f);//设置饼图中间空心的半径
        mPieChart.setDrawEntryLabels(false);//扇形上的文字描述是否可见
        mPieChart.setDrawHoleEnabled(false);//设置是否画中间空心圆
        mPieChart.setDrawRoundedSlices(false);//设置饼图每个扇形的转角是否变成圆角
        mPieChart.setDrawSlicesUnderHole(false);//设置是否在中间空心处显示被占用的扇形
        mPieChart.getDescription().setEnabled(false);
        //Legend相关属性的设置
        Legend legend = mPieChart.getLegend();
        // The legend sits top right and is stacked vertically, and it is where the per-slice
        // labels such as "30%" appear, because entry labels and values are not drawn on the
        // slices.
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);//设置排列方向
        legend.setDrawInside(false);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);
        mPieChart.setEntryLabelColor(Color.WHITE);
        mPieChart.setEntryLabelTextSize(12f);
    }

    /*
    * 设置饼图显示数据
    * */
    public void setPieChatData(ArrayList<PieEntry> values) {
        // Any exception while building or applying the data is printed and swallowed, so the
        // caller gets no signal that the chart was not updated.
        try {
            //使用PieDataSet，管理一个饼图中的多个扇形的相关显示方式
            PieDataSet pieDataSet = new PieDataSet(values, "");
            pieDataSet.setSliceSpace(0f);//设置饼块之间的间隔
            pieDataSet.setSelectionShift(2f);//被选中的扇形偏离圆心的距离
            //设置饼图每个扇形的颜色
            ArrayList<Integer> colors = new ArrayList<>();

            // Colors go to slices by index and cycle if there are more slices; with setData's four
            // entries, blue, green, yellow and red go to the first through fourth values in order.
            colors.add(getResources().getColor(R.color.common_blue_color));
            colors.add(getResources().getColor(R.color.common_green_color));
            colors.add(getResources().getColor(R.color.common_yellow_color));
            colors.add(getResources().getColor(R.color.common_red_color));
            pieDataSet.setColors(colors);
            PieData pieData = new PieData(pieDataSet);
            pieData.setDrawValues(false);
            mPieChart.setData(pieData);
            //清除高亮
            mPieChart.highlightValues(null);
            mPieChart.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setData(String calValue,String stepValue, String xiaoLvValue, String content,String percent) {
        // The layers are switched first, so the main layer shows even when percent is missing or
        // unusable; the chart then keeps whatever data it had, or its no-data text.
        noDataView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        tvCal.setText(calValue);
        tvStep.setText(stepValue);
        tvXiaoLv.setText(xiaoLvValue);
        tvContent.setText(content);
        if (!TextUtils.isEmpty(percent)){
            Gson gson=new Gson();
            // The percent string must be a JSON array of numbers; Gson throws on malformed text
            // and nothing here catches it.
            List<Float> percentList=gson.fromJson(percent,new TypeToken<List<Float>>(){}.getType());
            // Any list length other than four is ignored, since the chart is always built with
            // exactly four slices.
            if (percentList!=null&&percentList.size()==4){
                ArrayList<PieEntry> values = new ArrayList<>();
                int p1=DateUtil.getPercentNum(percentList.get(0));
                int p2=DateUtil.getPercentNum(percentList.get(1));
                int p3=DateUtil.getPercentNum(percentList.get(2));
                // The last slice is the remainder, so the four values sum to 100 whatever
                // getPercentNum returns for the first three: if those are 33, 33 and 17, the
                // fourth is 17.
                int p4=100-p1-p2-p3;
                values.add(new PieEntry(p1, p1+ "%"));
                values.add(new PieEntry(p2, p2+ "%"));
                values.add(new PieEntry(p3, p3+ "%"));
                values.add(new PieEntry(p4, p4+ "%"));
                setPieChatData(values);
            }
        }
    }
}
