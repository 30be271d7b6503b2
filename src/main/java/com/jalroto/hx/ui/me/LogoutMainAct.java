/*
 * Shows the account-deletion notice page; the next button opens LogoutAct and finishes this page,
 * so pressing back from LogoutAct skips the notice and returns to the screen before it.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.TopbarView;

/**
 * 注销账号说明页：说明注销的后果，确认后进入短信验证（LogoutAct）
 */
public class LogoutMainAct extends BaseAct {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_logout_main);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.logout_main_title));
        findViewById(R.id.tv_logout_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LogoutMainAct.this, LogoutAct.class));
                finish();
            }
        });
    }
}
