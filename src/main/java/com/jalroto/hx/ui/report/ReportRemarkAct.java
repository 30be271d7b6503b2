/*
 * Edits the remark of the record named by the "id" extra, prefilled from the "value" extra. Saving
 * sends the id and the trimmed remark through OkHttpManager.putByAsyn. A response with ret 200
 * returns result code 1 with the text in the "input" extra and closes the screen. Any other
 * response leaves the screen open after showing the server's message.
 */
package com.jalroto.hx.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.view.TopbarView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ReportRemarkAct extends BaseAct {

    private String remark, id;
    private EditText etInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_remark_edit);
        topbarView = findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark is read only at save time; after trimming, an empty text sends
                // nothing, so this screen cannot clear a remark.
                remark = etInput.getText().toString().trim();
                if (!TextUtils.isEmpty(remark)) {
                    doRequestUpdate();
                }
            }
        });
        etInput = findViewById(R.id.et_input);
        // This local shadows the field, which is set only when saving.
        String remark = getIntent().getStringExtra("value");
        id = getIntent().getStringExtra("id");
        etInput.setText(remark);
        if (!TextUtils.isEmpty(remark) && remark.length() > 0) {
            // Puts the cursor after the prefilled text.
            etInput.setSelection(remark.length());
        }
    }

    private void doRequestUpdate() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("remark", remark);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.SPORT_UPDATE_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d("ReportRemarkAct", response);
                    JSONObject json = new JSONObject(response);
                    String errmsg = json.optString("errDesc");
                    int ret = json.optInt("ret");
                    // The server's errDesc is shown whatever ret is, including on failure.
                    AppToastUtil.showShortToast(ReportRemarkAct.this, errmsg);
                    if (ret == 200) {
                        Intent intent = new Intent();
                        intent.putExtra("input", remark);
                        // The caller must check for result code 1, not RESULT_OK.
                        ReportRemarkAct.this.setResult(1, intent);
                        ReportRemarkAct.this.finish();
                    }
                } catch (Exception e) {
                    // A response that is not valid JSON gets the same network-error toast as a
                    // failed request.
                    AppToastUtil.showShortToast(ReportRemarkAct.this, getString(R.string.network_error));
                    LogUtil.e("ReportRemarkAct", "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(ReportRemarkAct.this, getString(R.string.network_error));
                LogUtil.e("ReportRemarkAct", "register fail:" + e.toString());
            }
        });
    }
}
