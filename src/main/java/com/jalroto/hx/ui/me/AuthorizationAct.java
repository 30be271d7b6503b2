/*
 * Sends a typed salesman id to the server to add an authorization. The add button reads the text
 * field and calls doRequestAdd, which posts the value as salesmanId while the loading pager is
 * shown. A ret equal to serverRequestOK sets result 1 and closes the screen, and the server's
 * errDesc is toasted either way.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class AuthorizationAct extends BaseAct
{
    private EditText etInput ;
    private final String TAG = "AuthorizationAct";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_add_authorization);

        loadingPager = findViewById(R.id.loadingPager);
        etInput = findViewById(R.id.et_input);
        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The text is sent as typed. An empty or padded value is not checked here and goes
                // to the server unchanged.
                String id = etInput.getText().toString();
                doRequestAdd(id);
            }
        });
    }

    private void doRequestAdd(String id)
    {
        Map<String,Object> params = new HashMap<>();
        params.put("salesmanId", id);
        loadingPager.startLoading();
        OkHttpManager.getInstance().postByAsyn(HttpConstants.AUTHOR_ADD_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String responseStr)
            {
                try{
                    // The loader is stopped inside the try, so a body that is not JSON still hides
                    // it; such parse errors show the network error toast.
                    LogUtil.d(TAG,responseStr);
                    loadingPager.stopLoading();
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String msg = jsonObject.optString("errDesc");
                    if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK)
                    {
                        setResult(1, new Intent());
                        finish();
                    }
                    AppToastUtil.showShortToast(AuthorizationAct.this, msg);
                }catch (Exception e)
                {
                    AppToastUtil.showShortToast(AuthorizationAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG,"register fail" + ":" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Transport failures hide the loader and leave the screen open, so the user can
                // retry.
                loadingPager.stopLoading();
                AppToastUtil.showShortToast(AuthorizationAct.this, getString(R.string.network_error));
                LogUtil.e(TAG,"register fail" + ":" + e.toString());
            }
        });

    }

}
