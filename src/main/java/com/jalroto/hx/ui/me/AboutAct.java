/*
 * Shows the about screen with the app version and two items that each open WebViewAct, passing a
 * title and a URL as extras.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.CommonUtil;

/**
 * 描述:关于
 */

public class AboutAct extends BaseAct implements View.OnClickListener {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_about);
        findViewById(R.id.xieyi_item).setOnClickListener(this);
        findViewById(R.id.private_item).setOnClickListener(this);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // The version gets a v prefix; when the name is empty the layout's own text stays.
        String versionName = CommonUtil.getVersionName(this);
        if (!TextUtils.isEmpty(versionName)) {
            tvVersion.setText("v"+versionName);
        }
    }

    @Override
    public void onClick(View view) {
        // Stays null for any other clicked id, so the check below starts nothing in that case.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.xieyi_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_xieyi_label));
                // WebViewAct reads the title and url extras under these keys, so both items must
                // use the same names.
                intent.putExtra("url", HttpConstants.USER_URL);

                break;
            case R.id.private_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_private_label));
                intent.putExtra("url", HttpConstants.DISCLAIMER_URL);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
