/*
 * Collects a phone number, an SMS code and a password. The verify button asks SMSSDK to send a
 * code and starts a countdown, and an event handler registered in onCreate and removed in
 * onDestroy reports the SMS outcome on the UI thread. Submit validates the fields in order and
 * posts phone, code and userpwd to submitUrl(); a JSON "ret" equal to serverRequestOK finishes the
 * screen. The four protected hooks let a subclass reuse the whole flow with another layout, title,
 * URL and success text.
 */
package com.jalroto.hx.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.SmsTimeUtils;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.TopbarView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 手机号注册：短信验证码 + 设置密码，成功后回到登录页。找回密码（ResetPwdAct）沿用本页，只换布局、标题、地址和提示。
 */
public class RegisterAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "RegisterAct";
    private EditText etPhone;
    private EditText etVerify;
    private EditText etPwd;
    private TextView tvVerify;
    /**
     * Held in a field so the same instance registered in initSMS can be unregistered in onDestroy.
     */
    private EventHandler eventHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hooks are read here, so overrides apply. Any layout must contain every id
        // looked up below; a missing one returns null and the following calls throw.
        setContentView(layoutId());
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(titleId()));
        loadingPager = (LoadingPager) findViewById(R.id.loadingPager);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etVerify = (EditText) findViewById(R.id.et_verify);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        tvVerify = (TextView) findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        initSMS();
    }

    protected int layoutId() {
        return R.layout.a_register;
    }

    protected int titleId() {
        return R.string.register_title;
    }

    protected String submitUrl() {
        return HttpConstants.REGISTER_URL;
    }

    protected int successId() {
        return R.string.register_success;
    }

    private void initSMS() {
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(final int event, final int result, final Object data) {
                // runOnUiThread moves the handling onto the UI thread, where the toast and
                // SmsTimeUtils calls happen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a completed get-code event shows a toast; other completed events
                        // are ignored.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.register_code_sent));
                            }
                        } else {
                            String errDesc = null;
                            try {
                                // On failure, data is cast to Throwable and its message is parsed
                                // as JSON for "detail"; if either step throws, errDesc stays null
                                // and the generic failure text is shown.
                                errDesc = new JSONObject(((Throwable) data).getMessage()).optString("detail");
                            } catch (Exception e) {
                                LogUtil.e(TAG, "sms fail:" + data);
                            }
                            AppToastUtil.showShortToast(RegisterAct.this,
                                    TextUtils.isEmpty(errDesc) ? getString(R.string.register_code_fail) : errDesc);
                            // Lets the user request another code after a failed send.
                            SmsTimeUtils.setSendEnabled();
                        }
                    }
                });
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_verify:
                // Only emptiness is checked here; the number's format is left to SMSSDK.
                String phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
                    return;
                }
                SMSSDK.getVerificationCode(HttpConstants.VERIFY_CODE, "86", phone);
                etVerify.requestFocus();
                // The countdown starts right away, before SMSSDK reports back; the failure branch
                // of the event handler then calls setSendEnabled.
                SmsTimeUtils.check(false);
                SmsTimeUtils.startCountdown(tvVerify);
                break;
            case R.id.tv_submit:
                CommonUtil.hideSoftKeyboard(this);
                submit();
                break;
            default:
        }
    }

    /**
     * Checks run in order and only the first failure is shown. The password is trimmed before the
     * inclusive 6 to 20 length test, so "12345" is rejected and " 123456 " passes as 6 characters.
     */
    private void submit() {
        String phone = etPhone.getText().toString().trim();
        String code = etVerify.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
        } else if (TextUtils.isEmpty(code)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_code_null));
        } else if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
        } else {
            doRequestRegister(phone, code, pwd);
        }
    }

    private void doRequestRegister(String phone, String code, String pwd) {
        // These three form field names are also what ResetPwdAct sends, because it only changes
        // the URL.
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("code", code);
        map.put("userpwd", pwd);
        // Both callback paths call stopLoading on the main thread, so the loading view cannot stay
        // up after a reply or an error.
        loadingPager.startLoading();
        OkHttpManager.getInstance().postByAsyn(submitUrl(), map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                loadingPager.stopLoading();
                try {
                    LogUtil.d(TAG, "register callback" + response);
                    JSONObject jsonobj = new JSONObject(response);
                    // optInt returns 0 when "ret" is absent. A body that is not JSON throws into
                    // the catch and shows the network error text.
                    if (jsonobj.optInt("ret") == HttpConstants.serverRequestOK) {
                        AppToastUtil.showShortToast(RegisterAct.this, getString(successId()));
                        finish();
                    } else {
                        AppToastUtil.showShortToast(RegisterAct.this, jsonobj.optString("errDesc"));
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadingPager.stopLoading();
                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the SMSSDK event handler would stay registered after the activity is gone.
        SMSSDK.unregisterEventHandler(eventHandler);
    }
}
