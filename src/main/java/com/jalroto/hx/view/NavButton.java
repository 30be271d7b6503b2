/*
 * A bottom-navigation tab that pairs an icon and a title with a Fragment class. init must run
 * before setSelected, because init inflates the layout that fills mIcon and mTitle. The class name
 * becomes the view's tag. The Fragment instance is stored by setFragment and returned by
 * getFragment, so a caller can create it once and reuse it. setSelected swaps the icon and title
 * color between the selected and unselected resources.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.hx.R;

public class NavButton extends FrameLayout {
    //当前需要显示的Fragment;
    private Fragment mFragment = null;
    //当前显示的Fragment的Class;
    private Class<?> mClx;
    /**
     * Set in init to the fully qualified name of the Fragment class and returned by getTag. It is
     * null before init.
     */
    private String mTag;
    private ImageView mIcon;
    private TextView mTitle;
    private String itemTitle;
    private int selectIconResId;//选中时显示的图片ID
    private int unselectIconResId;//未选中时显示的图片ID

    public NavButton(Context context) {
        super(context);
    }

    public NavButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NavButton(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 属性初始化
     */
    public void init(String title, int selectIconResId, int unSelectIconResId, Class<?> clss) {
        // The inflate call attaches to this view, so calling init twice would add a second copy of
        // the item layout.
        this.selectIconResId = selectIconResId;
        this.unselectIconResId = unSelectIconResId;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        //使用inflate来加载view，然后添加view到FrameLayout中去
        View view = inflater.inflate(R.layout.v_index_btom_item, this, true);
        mIcon = (ImageView) view.findViewById(R.id.iv_item);
        mTitle = (TextView) view.findViewById(R.id.tv_item);

        mTitle.setText(title);
        // Every tab starts out drawn as unselected until setSelected(true) is called.
        mIcon.setImageResource(unSelectIconResId);

        mClx = clss;
        mTag = clss.getName();
    }

    /**
     * 这个方法用来取得当前Button所需要添加的Fragment对象
     *
     * @return Fragment
     */
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * @return Class<?>
     */
    public Class<?> getClx() {
        return mClx;
    }

    /**
     * Overrides View.getTag to return the class-name string instead of any tag set through setTag.
     */
    @Override
    public String getTag() {
        return mTag;
    }

    /**
     * 这个方法用来给当前Button添加一个所需要显示的Fragment
     *
     * @param fragment Fragment
     */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * 设置方法 setSelected()
     *
     * @param selected 是否选中
     */
    @Override
    public void setSelected(boolean selected) {
        // mTitle and mIcon are null until init runs, so this method must only be called after
        // init.
        super.setSelected(selected);
        if (selected) {
            mTitle.setTextColor(getResources().getColor(R.color.main_theme_color));
            mIcon.setImageResource(selectIconResId);
        } else {
            mTitle.setTextColor(getResources().getColor(R.color.default_text_color_black));
            mIcon.setImageResource(unselectIconResId);
        }
    }
}
