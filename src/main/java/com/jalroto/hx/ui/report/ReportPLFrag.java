/*
 * Shows a tips text and a chart built from a JSON array of integers, each covering 4 s. Each
 * positive value is mapped through 20 + 10·ln(v) and counted as low (below 40), normal (40 to 59)
 * or high (60 and up); zero or negative values count as low. The chart gets the mapped values of
 * the list reduced by DataUtil.avgShowList, plus the start and end times and the three counts.
 * setData uses the views created in onCreateView, so it must be called after that.
 */
package com.jalroto.hx.ui.report;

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
import com.jalroto.hx.util.DataUtil;
import com.jalroto.hx.view.HRView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReportPLFrag extends BaseFrag {

    private HRView hrView;
    private View noDataView, mainView;
    private TextView tvContent;
    private View mRootView;

    public static ReportPLFrag newInstance() {
        return new ReportPLFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is cached and returned again when the view is recreated, keeping the
        // same child views.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.f_report_pilao, null);
        noDataView = mRootView.findViewById(R.id.mood_no_layer);
        mainView = mRootView.findViewById(R.id.mood_main_layer);
        tvContent = mRootView.findViewById(R.id.tv_pl_tips);
        hrView = mRootView.findViewById(R.id.hr_view);
        return mRootView;
    }

    public void setData(String pilaoTips, String pilaoData, long startTime) {
        noDataView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        tvContent.setText(pilaoTips);
        loadPLData(pilaoData, startTime);
    }

    private void loadPLData(String pilaoData, long startTime) {
        // Empty data leaves the chart untouched, even though setData has already switched to the
        // main layer.
        if (!TextUtils.isEmpty(pilaoData)) {
            ArrayList<Integer> lfhfList = new ArrayList<>();
            int lowCnt = 0, normalCnt = 0, highCnt = 0;
            long allTime = 0;
            Type listType = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<Integer> tempList = gson.fromJson(pilaoData, listType);
            if (tempList != null && tempList.size() > 0) {
                //根据数据长度 * 4s转换成ms
                allTime = tempList.size() * 4 * 1000;
                for (int value : tempList) {
                    if (value > 0) {
                        // For example, 5 gives 36 (low), 20 gives 49 (normal) and 100 gives 66
                        // (high); any positive int yields at least 20.
                        int moodLevel = (int) (20 + 10 * Math.log(value));
                        if (moodLevel >= 0 && moodLevel < 40) {
                            lowCnt++;
                        } else if (moodLevel >= 40 && moodLevel < 60) {
                            normalCnt++;
                        } else if (moodLevel >= 60) {
                            highCnt++;
                        }
                    } else {
                        lowCnt++;
                    }
                }
                List<Integer> displayLfhf = DataUtil.avgShowList(tempList);
                // A null reduced list leaves the chart's series empty, but the counts and times
                // are still passed.
                if (displayLfhf != null) {
                    for (int value : displayLfhf) {
                        if (value > 0) {
                            int valueParse = (int) (20 + 10 * Math.log(value));
                            lfhfList.add(valueParse);
                        } else {
                            lfhfList.add(0);
                        }
                    }
                }
            }
            long endTime = startTime + allTime;
            hrView.setData(lfhfList, startTime, endTime, highCnt, normalCnt, lowCnt);
        }
    }

}
