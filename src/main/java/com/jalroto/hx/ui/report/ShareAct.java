/*
 * Hosts the share screen, where two tab text views switch a pager between a simple share page and
 * an all share page. The report entity is read from the launching intent under the key "entity"
 * and kept in a public field that the pages read from their host activity. It is therefore set
 * before the pager and its fragments are created.
 */
package com.jalroto.hx.ui.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalroto.hx.R;
import com.jalroto.hx.adapter.FragmentAdapter;
import com.jalroto.hx.entity.ReportEntity;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.BanSlidingViewPager;

import java.util.ArrayList;
import java.util.List;

public class ShareAct extends BaseAct implements View.OnClickListener {
    private TextView tabSimple, tabAll;
    private BanSlidingViewPager mViewPager;
    private List<Fragment> fragmentList = new ArrayList<>();
    private SimpleShareFrag simpleShareFrag;
    private AllShareFrag allShareFrag;
    public ReportEntity reportEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_share);
        tabSimple = findViewById(R.id.tab1);
        tabSimple.setOnClickListener(this);
        tabAll = findViewById(R.id.tab2);
        tabAll.setOnClickListener(this);
        // Read before initViewPager so the field is filled by the time the pages look it up; it is
        // null if the intent carries no "entity" extra.
        reportEntity = getIntent().getParcelableExtra("entity");
        initViewPager();
    }

    private void initViewPager() {
        mViewPager = findViewById(R.id.mViewPager);
        mViewPager.setScanScroll(false);
        // All three callbacks are empty, so page changes trigger no extra work here.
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
        simpleShareFrag = SimpleShareFrag.newInstance();
        // List order fixes the page indices used in onClick: the simple page is 0 and the all page
        // is 1.
        fragmentList.add(simpleShareFrag);
        allShareFrag = AllShareFrag.newInstance();
        fragmentList.add(allShareFrag);
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
    }

    public final String TAG = "ShareAct";

    @Override
    public void onClick(View view) {
        // Each branch restyles both tabs, giving the tapped one the select background with white
        // text and the other the default background with the theme color, so only one looks
        // active, then moves the pager to that tab's page.
        switch (view.getId()) {
            case R.id.tab1:
                tabSimple.setBackgroundResource(R.drawable.history_left_select);
                tabSimple.setTextColor(getResources().getColor(R.color.white));
                tabAll.setBackgroundResource(R.drawable.history_right_default);
                tabAll.setTextColor(getResources().getColor(R.color.main_theme_color));
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tab2:
                tabSimple.setBackgroundResource(R.drawable.history_left_default);
                tabSimple.setTextColor(getResources().getColor(R.color.main_theme_color));
                tabAll.setBackgroundResource(R.drawable.history_right_select);
                tabAll.setTextColor(getResources().getColor(R.color.white));
                mViewPager.setCurrentItem(1);
                break;
        }
    }
}
