/*
 * Hosts monthly and yearly statistics as two fragments in a pager, switched by two tab buttons,
 * plus a button that opens the statistics history list. onCreate wires the click listeners and
 * then initViewPager builds the fragments and the adapter. The tabs address pages by index, so
 * fragments must be added month first and year second for each tab to show its own page.
 */
package com.jalroto.hx.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalroto.hx.R;
import com.jalroto.hx.adapter.FragmentAdapter;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.BanSlidingViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计数据
 */
public class StatisticsAct extends BaseAct implements View.OnClickListener {
    public final String TAG = StatisticsAct.class.getSimpleName();
    private BanSlidingViewPager mViewPager;
    private TextView tabMonth;
    private TextView tabYear;
    private StatisticsMonthFrag monthFrag;
    private StatisticsYearFrag yearFrag;
    /**
     * Adapter source: index 0 is the month fragment and index 1 the year fragment, matching the
     * setCurrentItem calls in onClick.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_history);

        tabMonth = findViewById(R.id.tab1);
        tabMonth.setOnClickListener(this);
        tabYear = findViewById(R.id.tab2);
        tabYear.setOnClickListener(this);

        findViewById(R.id.tv_check).setOnClickListener(this);


        initViewPager();

    }


    private void initViewPager() {
        mViewPager = findViewById(R.id.mViewPager);
        // Called with false before the adapter is set; the shown code changes pages only through
        // setCurrentItem in onClick.
        mViewPager.setScanScroll(false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        monthFrag = StatisticsMonthFrag.newInstance();
        fragmentList.add(monthFrag);

        yearFrag = StatisticsYearFrag.newInstance();
        fragmentList.add(yearFrag);

        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // A tab click restyles both tabs, giving the chosen one its select drawable with white
        // text and the other its default drawable with theme-colour text, then moves the pager;
        // tv_check instead opens StatisticsHistoryAct.
        switch (v.getId()) {
            case R.id.tab1:
                tabMonth.setBackgroundResource(R.drawable.history_left_select);
                tabMonth.setTextColor(getResources().getColor(R.color.white));
                tabYear.setBackgroundResource(R.drawable.history_right_default);
                tabYear.setTextColor(getResources().getColor(R.color.main_theme_color));
                mViewPager.setCurrentItem(0);

                break;
            case R.id.tab2:
                tabMonth.setBackgroundResource(R.drawable.history_left_default);
                tabMonth.setTextColor(getResources().getColor(R.color.main_theme_color));
                tabYear.setBackgroundResource(R.drawable.history_right_select);
                tabYear.setTextColor(getResources().getColor(R.color.white));
                mViewPager.setCurrentItem(1);
                break;
            case R.id.tv_check:
                startActivity(new Intent(this, StatisticsHistoryAct.class));
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
