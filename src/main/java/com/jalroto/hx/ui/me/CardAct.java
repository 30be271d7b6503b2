/*
 * Shows a swipeable set of images whose locations arrive as a JSON string array in the "path"
 * intent extra. onCreate wires the pager and then calls initData. initData parses the array with
 * Gson, makes one ImageView per entry, asks Glide to load each entry into its view, and hands the
 * list to ImagePagerAdapter. The adapter keeps the activity's own list, so each page is one of the
 * view objects held in views.
 */
package com.jalroto.hx.ui.me;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.TopbarView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CardAct extends BaseAct implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private List<View> views;
    private ImagePagerAdapter adapter;

    /**
     * The list exists before onCreate, so initData can append to it straight away.
     */
    public CardAct() {
        views = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_guide);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.card_label));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        initData();
    }

    public void initData() {
            String path = getIntent().getStringExtra("path");
            // A missing or empty extra returns before any adapter is set, so the pager has no
            // pages.
            if(TextUtils.isEmpty(path)) return;
        try {
            Gson gson = new Gson();
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins are raw pixels, and this one params object is shared by every image view.
            params.setMargins(10,10,10,10);
            // A malformed string throws here, before any view is built, and the catch below only
            // logs it; a JSON null gives null and so an empty adapter.
            List<String> paths = gson.fromJson(path, new TypeToken<List<String>>(){}.getType());
            if(paths!=null) {
                for (String urlPath : paths) {
                    ImageView item = new ImageView(this);
                    item.setLayoutParams(params);
                    item.setScaleType(ImageView.ScaleType.FIT_START);
                    Glide.with(this).load(urlPath).into(item);
                    views.add(item);
                }
            }
            adapter = new ImagePagerAdapter(views);
            viewPager.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e("CardAct",e.toString());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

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
         * The stored view for this position is added to the pager and also returned as the page
         * key, which is what the identity check in isViewFromObject relies on.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager)container).addView(views.get(position));
            return views.get(position);
        }
        /**
         * Detaches the view but keeps it in the list, so the same view is added again if the page
         * comes back.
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
