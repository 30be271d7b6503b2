/*
 * Lets the signed-in user delete their account after confirming their phone number with an SMS
 * code. onCreate reads the stored phone number, shows it, and registers an SMS SDK event handler.
 * Tapping the verify view requests a code and starts the resend countdown. Tapping the submit view
 * posts the entered code and the phone number to the self-destroy endpoint. SDK results are moved
 * to the main thread, where they show toasts and, on some outcomes, re-enable sending through
 * SmsTimeUtils; a successful server reply clears the task, opens the login screen, and clears the
 * push alias, user data and cookies.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.login.AccountLoginAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.SmsTimeUtils;
import com.jalroto.hx.util.UserUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 注销账号认证界面
 */

public class LogoutAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "LogoutAct";
    private TextView tvVerify;
    private EditText etVerify;
    /**
     * Read once in onCreate from UserUtil and reused by both the code request and the destroy
     * request; an empty value stops the code request in onClick.
     */
    private String phone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_logout);

        phone = UserUtil.getUserPhone();
        TextView tvPhone = findViewById(R.id.tv_phone);
        tvPhone.setText(String.format(getString(R.string.logout_label7), phone));
        findViewById(R.id.tv_register).setOnClickListener(this);
        etVerify = findViewById(R.id.et_verify);
        tvVerify = findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);
        // The handler registered here stays active until onDestroy unregisters it.
        initSMS();
    }

    /**
     * Kept as a field so onDestroy can unregister the same instance that initSMS registered.
     */
    private EventHandler eventHandler;
    /**
     * 初始化短信验证码回调
     */
    private void initSMS() {
        // 0. 监听sdk回调。SMSSDK
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(final int event, final int result, final Object data) {
                // Packs event, result and data into a Message for a Handler bound to the main
                // looper, so the toasts and countdown changes below run on the UI thread whatever
                // thread the SDK calls from.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;

                new Handler(Looper.getMainLooper(), new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            // On a complete result, data is read as a Boolean; true toasts,
                            // re-enables sending and skips the success toasts below.
                            if ((Boolean) data) {
                                AppToastUtil.showShortToast(LogoutAct.this, "该手机号已经注册过，请重新输入");
                                SmsTimeUtils.setSendEnabled();
                                return false;
                            }
                            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
                                AppToastUtil.showShortToast(LogoutAct.this, "提交验证码成功");
                            } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                AppToastUtil.showShortToast(LogoutAct.this, "获取验证码成功");
                            }
                        } else {
                            // Failure path: the message of the Throwable in data is parsed as JSON. A non-empty
                            // "detail" is shown and the countdown keeps running. A missing detail
                            // or a parse error shows the generic message and re-enables sending.
                            try {
                                JSONObject objectBody = new JSONObject(((Throwable) data).getMessage());
                                String errDesc = objectBody.optString("detail");
                                if (!TextUtils.isEmpty(errDesc)){
                                    AppToastUtil.showShortToast(LogoutAct.this, errDesc);
                                } else {
                                    AppToastUtil.showShortToast(LogoutAct.this, "获取验证码失败");
                                    SmsTimeUtils.setSendEnabled();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppToastUtil.showShortToast(LogoutAct.this, "获取验证码失败");
                                SmsTimeUtils.setSendEnabled();
                            }
                        }
                        // Returning false lets the Handler fall through to its own handleMessage,
                        // which does nothing for a plain Handler.
                        return false;
                    }
                }).sendMessage(msg);
            }
        };
        // 注册一个事件回调，用于处理SMSSDK接口请求的结果
        SMSSDK.registerEventHandler(eventHandler);
    }

    /**
     * @param code 验证码
     */
    private void doRequestDestroy(String code) {
        // Form body: zone is fixed to 86, phone is the stored number, code is the trimmed input,
        // and mobtype is the constant "2".
        Map<String, Object> map = new HashMap<>();
        map.put("zone", "86");
        map.put("phone", phone);
        map.put("code", code);
        map.put("mobtype", "2");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SELF_DESTROYING_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d(TAG, "register callback" + result);
                    JSONObject objectBody = new JSONObject(result);
                    String errDesc = objectBody.optString("errDesc");
                    // Only a ret equal to serverRequestOK counts as success; any other value skips
                    // straight to the errDesc toast.
                    if (objectBody.optInt("ret") == HttpConstants.serverRequestOK) {
                        // 返回登录页
                        Intent intent = new Intent(LogoutAct.this, AccountLoginAct.class);
                        // CLEAR_TASK together with NEW_TASK removes every activity in the current
                        // task, so Back cannot return to screens of the deleted account.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        JPushInterface.deleteAlias(LogoutAct.this, 1);
                        finish();
                        // Local user data is cleared after navigation has started, then the
                        // persisted cookies, so later requests carry no session.
                        UserUtil.loginOut();
                        // 注意，这是用于清除cookie的
                        new SharedPrefsCookiePersistor(LogoutAct.this).clear();
                    }
                    // Runs for both success and non-OK replies, so the server's errDesc is shown
                    // either way.
                    AppToastUtil.showShortToast(LogoutAct.this, errDesc);
                } catch (Exception e) {
                    // A reply that is not valid JSON, or any exception thrown during the success
                    // steps, ends here with the network error toast.
                    AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_verify:
                // An empty phone number returns here, before any SMS request is made or the
                // countdown starts.
                if (TextUtils.isEmpty(phone)) {
                    AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.login_mobile_toast));
                    return;
                }
                // The result arrives later, asynchronously, in eventHandler.afterEvent.
                SMSSDK.getVerificationCode(HttpConstants.VERIFY_CODE, "86", phone);
                etVerify.requestFocus();
                SmsTimeUtils.check(false);
                // The countdown starts right away rather than after the SDK reply; the failure
                // branches in the handler re-enable sending early.
                SmsTimeUtils.startCountdown(tvVerify);
                break;
            case R.id.tv_register:
                // 获取用户输入的验证码
                String verify = etVerify.getText().toString().trim();
                // An empty or all-whitespace code is rejected locally; any other code is sent
                // without a length check.
                if (TextUtils.isEmpty(verify)) {
                    AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.login_code_null));
                    return;
                }
                doRequestDestroy(verify);
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops SDK callbacks from reaching this activity once it is destroyed.
        SMSSDK.unregisterEventHandler(eventHandler);
    }
}
