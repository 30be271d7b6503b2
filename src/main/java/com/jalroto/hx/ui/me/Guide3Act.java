/*
 * Shows six fixed drawables as swipeable pages. The top bar offers a complete action instead of a
 * back arrow, and that action opens MainAct and closes this screen. onCreate sets up the top bar
 * and registers that action, and then calls initData. initData builds one Glide-loaded ImageView
 * per drawable id and hands the list to ImagePagerAdapter, which returns each stored view as its
 * own page key.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.view.TopbarView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class Guide3Act extends BaseAct implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private List<View> views;
    private ImagePagerAdapter adapter;
    private int imageID[];
    /**
     * The list must exist before onCreate calls initData.
     */
    public Guide3Act() {
        views = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_guide);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.me_fast));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        topbarView.isShowBack(false);//不显示返回按钮
        // No page position is checked, so complete works from any page, not only the last one.
        topbarView.setRightTitle(getString(R.string.complete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guide closes, so back from MainAct does not return to it.
                startActivity(new Intent(Guide3Act.this,MainAct.class));
                finish();
            }
        });
        initData();
    }

    public void initData() {
            // Pages appear in this array's order: guide_1 to guide_4, then guide_7 and guide_8.
            imageID=new int[]{R.drawable.guide_1,R.drawable.guide_2,R.drawable.guide_3,R.drawable.guide_4,R.drawable.guide_7,R.drawable.guide_8};
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Pixel margins, with the same params object given to every image.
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
         * Returns the added view itself as the page key, which matches the identity test in
         * isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager)container).addView(views.get(position));
            return views.get(position);
        }
        /**
         * The view leaves the pager but stays in the list, so it can be added again.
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
