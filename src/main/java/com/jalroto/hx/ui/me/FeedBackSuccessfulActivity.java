/*
 * Screen that only shows the feedback-success layout, with no behavior of its own beyond BaseAct.
 */
package com.jalroto.hx.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;

/**
 * 反馈成功页面
 */
public class FeedBackSuccessfulActivity extends BaseAct {
    /**
     * 启动该页面
     */
    public static Intent createIntent(Context context)
    {
        // Only builds the explicit intent; the caller still has to start it.
        return new Intent(context, FeedBackSuccessfulActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back_successful);
    }
}
