/*
 * A ViewPager that drops all of its own touch handling while a flag is off.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止左右滑动的 ViewPager：setScanScroll(false) 后只能用 setCurrentItem 翻页
 */
public class BanSlidingViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes normally until setScanScroll(false) is called.
     */
    private boolean isCanScroll = true;

    public BanSlidingViewPager(Context context) {
        super(context);
    }

    public BanSlidingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the flag off, && skips super, so the pager never starts a drag and the touch stays
        // with its children.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while the flag is off also stops the pager from consuming touches that
        // reach it directly.
        return isCanScroll && super.onTouchEvent(ev);
    }
}
