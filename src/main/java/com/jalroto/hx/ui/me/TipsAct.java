/*
 * Lists five health tip topics. Tapping one opens TipsInfoAct with the topic's title string and a
 * fixed URL from HttpConstants, passed as the "title" and "url" extras.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.base.BaseAct;

public class TipsAct extends BaseAct implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tips);
        // Each of the five rows is bound to this activity's onClick, which tells them apart by
        // view id.
        findViewById(R.id.tips_3).setOnClickListener(this);
        findViewById(R.id.tips_4).setOnClickListener(this);
        findViewById(R.id.tips_5).setOnClickListener(this);
        findViewById(R.id.tips_6).setOnClickListener(this);
        findViewById(R.id.tips_7).setOnClickListener(this);
    }

    private void gotoInfoAct(String title, String url) {
        Intent intent = new Intent(this, TipsInfoAct.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Ids without a case are ignored; the cases differ only in the label and URL they pass.
        switch (view.getId()) {
            case R.id.tips_3:
                gotoInfoAct(getString(R.string.me_tips_label_3), HttpConstants.HEALTH_ECG_URL);
                break;
            case R.id.tips_4:
                gotoInfoAct(getString(R.string.me_tips_label_4), HttpConstants.HEALTH_HR_URL);
                break;
            case R.id.tips_5:
                gotoInfoAct(getString(R.string.me_tips_label_5), HttpConstants.HEALTH_HRV_URL);
                break;
            case R.id.tips_6:
                gotoInfoAct(getString(R.string.me_tips_label_6), HttpConstants.HEALTH_ARRHYTHMIA_NEW_URL);
                break;
            case R.id.tips_7:
                gotoInfoAct(getString(R.string.me_tips_label_77), HttpConstants.DISEASES_URL);
                break;
        }
    }
}
