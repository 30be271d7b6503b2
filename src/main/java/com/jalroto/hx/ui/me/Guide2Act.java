/*
 * Shows two fixed drawables, guide_5 and guide_6, as swipeable pages under the fast_label2 title.
 * onCreate sets up the top bar and the pager, and then initData builds one ImageView per drawable
 * id, lets Glide load the resource into it, and passes the list to ImagePagerAdapter. The adapter
 * uses each view as its own page key. The page-change callbacks are registered but do nothing.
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

public class Guide2Act extends BaseAct implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private List<View> views;
    private ImagePagerAdapter adapter;
    private int imageID[];
    /**
     * views is created here so that initData can fill it during onCreate.
     */
    public Guide2Act() {
        views = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_guide);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.fast_label2));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        initData();
    }

    public void initData() {
            // Page order follows this array, and adding an id here adds a page with no other
            // change needed.
            imageID=new int[]{R.drawable.guide_5,R.drawable.guide_6};
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins are in pixels, and this single params object is reused for each image.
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
         * Adds the stored view for this position and returns it as the key, so isViewFromObject
         * can match it by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager)container).addView(views.get(position));
            return views.get(position);
        }
        /**
         * Removes the view from the pager but leaves it in the list for reuse when the page
         * returns.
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
