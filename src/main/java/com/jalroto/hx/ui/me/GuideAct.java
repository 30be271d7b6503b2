/*
 * Shows four fixed drawables, guide_11, guide_22, guide_33 and guide_44, as swipeable pages under
 * the fast_label1 title. onCreate sets up the top bar and the pager, and then initData builds one
 * ImageView per drawable id and lets Glide load the resource into it. It then gives the list to
 * ImagePagerAdapter, which treats each view as its own page key. The page-change callbacks are
 * registered but empty.
 */
package com.jalroto.hx.ui.me;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.TopbarView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class GuideAct extends BaseAct implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private List<View> views;
    private ImagePagerAdapter adapter;
    private int imageID[];

    /**
     * The list is built here so that initData can append to it during onCreate.
     */
    public GuideAct() {
        views = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_guide);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.fast_label1));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        initData();
    }

    public void initData() {
            // Pages follow this array's order, so reordering or adding ids changes the pages
            // directly.
            imageID=new int[]{R.drawable.guide_11,R.drawable.guide_22,R.drawable.guide_33,R.drawable.guide_44};
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins are in pixels, and one params object serves all four images.
            params.setMargins(10,10,10,10);
            for (int res : imageID) {
                ImageView item = new ImageView(this);
                item.setLayoutParams(params);
                item.setScaleType(ImageView.ScaleType.FIT_START);
                Glide.with(this).load(res).into(item);
                views.add(item);
            }
            adapter = new ImagePagerAdapter(views);
            viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    class ImagePagerAdapter extends PagerAdapter {
        private List<View> views;

        public ImagePagerAdapter(List<View> views){
            this.views=views;
        }

        @Override
        public int getCount() {
            return views.size();
        }
        /**
         * Adds the view for this position and returns that same view, so the identity test in
         * isViewFromObject finds it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager)container).addView(views.get(position));
            return views.get(position);
        }
        /**
         * Removes the view from the pager but keeps it in the list, so it is reused when the page
         * is shown again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            ((ViewPager)container).removeView(views.get(position));
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
    }
}
