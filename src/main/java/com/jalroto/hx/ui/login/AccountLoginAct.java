/*
 * Phone-and-password sign-in screen. Until the user confirms once (stored in shared preferences),
 * it first shows a blocking agreement and privacy dialog, and declining closes the screen. A login
 * tap hides the keyboard, checks the fields locally, then posts them to the login endpoint while
 * the loading pager runs. The reply decides whether the returned profile is saved and where the
 * user goes next: profile editing when height and weight are missing, otherwise the main screen,
 * after which this activity finishes. Other taps clear the phone field, toggle password
 * visibility, or open reset, registration and the two web pages.
 */
package com.jalroto.hx.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.ui.me.WebViewAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.LoadingPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 帐号登陆界面
 */
public class AccountLoginAct extends BaseAct implements View.OnClickListener {
    private EditText etPhone;
    private ImageView ivQuxiao;
    private EditText etPwd;
    private ImageView ivEye;
    /**
     * Captured in login() so the asynchronous reply can save the user under the name that was
     * sent.
     */
    private String loginName;
    private final String TAG = AccountLoginAct.class.getSimpleName();
    /**
     * True means the password is currently masked and the next eye tap will reveal it.
     */
    private boolean isShowPwd = true;
    private Dialog tipsDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_account_login);
        initView();
        showTipsDialog();
    }

    private void initView() {
        loadingPager = (LoadingPager) findViewById(R.id.loadingPager);
        ivQuxiao = (ImageView) findViewById(R.id.iv_quxiao);
        ivQuxiao.setOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only when the phone field holds non-blank text; spaces
                // alone keep it hidden.
                if (etPhone.getText().toString().trim().length() > 0) {
                    ivQuxiao.setVisibility(View.VISIBLE);
                } else {
                    ivQuxiao.setVisibility(View.GONE);
                }
            }
        });
        etPwd = (EditText) findViewById(R.id.et_pwd);
        ivEye = (ImageView) findViewById(R.id.iv_yan);
        ivEye.setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same agreement page that the tips dialog links to, passing it as the
                // title and url extras.
                Intent intent = new Intent(AccountLoginAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_xieyi_label));
                intent.putExtra("url", HttpConstants.USER_URL);
                startActivity(intent);

            }
        });
        findViewById(R.id.tv_ys).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_private_label));
                intent.putExtra("url", HttpConstants.DISCLAIMER_URL);
                startActivity(intent);
            }
        });
    }

    private void switchPwd() {
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.icon_biyan));
            // Changing the transformation method resets the caret, so it is moved back to the end
            // of the text.
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        } else {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.icon_yan));
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        }
        isShowPwd = !isShowPwd;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_quxiao:
                etPhone.setText("");
                break;
            case R.id.iv_yan:
                switchPwd();
                break;
            case R.id.tv_forget:
                startActivity(new Intent(this, ResetPwdAct.class));
                // Both fields are cleared before leaving, so the credentials are gone if the user
                // comes back to this screen.
                etPhone.setText("");
                etPwd.setText("");
                CommonUtil.hideSoftKeyboard(this);
                break;
            case R.id.tv_login:
                CommonUtil.hideSoftKeyboard(this);
                login();
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterAct.class));
                etPhone.setText("");
                etPwd.setText("");
                CommonUtil.hideSoftKeyboard(this);
                break;

        }
    }

    private void login() {
        loginName = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        // Checks run in this order and stop at the first failure: empty phone, empty password,
        // then a password length outside 6 to 20 characters after trimming. Example: "abc12" has 5
        // characters, gets the length message, and nothing is sent.
        if (TextUtils.isEmpty(loginName)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
        } else if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
        } else {
            doRequestLogin(loginName, pwd);
        }
    }

    private void doRequestLogin(String phone, String pwd) {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("userpwd", pwd);
        // The pager is stopped on both callback paths, including when the reply cannot be parsed.
        loadingPager.startLoading();
        OkHttpManager.getInstance().postByAsyn(HttpConstants.PHONE_LOGIN_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // Stopped before parsing, so an exception below still clears the loading
                    // state.
                    loadingPager.stopLoading();
                    LogUtil.d(TAG, "register callback" + response);
                    JSONObject jsonobj = new JSONObject(response);
                    // errDesc is read twice: as text it is the error message on a failed reply,
                    // and below, read as an object, it carries the user profile on success.
                    String errDesc = jsonobj.optString("errDesc");
                    int ret = jsonobj.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        CommonUtil.hideSoftKeyboard(AccountLoginAct.this);
                        JSONObject errDescObj = jsonobj.optJSONObject("errDesc");
                        boolean isToEditPage = false;
                        if (errDescObj != null) {
                            String height = errDescObj.optString("height");
                            String weight = errDescObj.optString("weight");
                            // Because && binds tighter than ||, this covers three cases: both
                            // null, both empty, or both the literal text null. Mixed values, such
                            // as an empty height with a weight of null, do not count as a new
                            // user.
                            if ((height == null && weight == null) || TextUtils.equals("", height) && TextUtils.equals("", weight)
                                    || TextUtils.equals("null", height) && TextUtils.equals("null", weight)) {
                                // Global flag; it is set here and never cleared in this class.
                                Constants.IS_NEW_USER = true;
                                isToEditPage = true;
                            }
                        }

                        Gson gson = new Gson();
                        // Parses the same errDesc text into the entity; a failed reply never
                        // reaches this branch.
                        UserInfoEntity user = gson.fromJson(errDesc, new TypeToken<UserInfoEntity>() {
                        }.getType());
                        if (isToEditPage) {
                            // Gson keeps the entity's 55/160 defaults for the absent values; 0/0 is
                            // what UserUtil.isNewUser and the editor's pickers take as "not set".
                            user.weight = user.height = 0;
                        }
                        // Saved before navigating, with the zeroed height and weight when the
                        // profile is incomplete.
                        UserUtil.saveUser(user, loginName);
                        Intent intent;
                        if (isToEditPage) {
                            intent = new Intent(AccountLoginAct.this, EditUserInfoAct.class);
                            // isNew is sent as the string Y, not as a boolean.
                            intent.putExtra("isNew", "Y");
                        } else {
                            intent = new Intent(AccountLoginAct.this, MainAct.class);
                        }
                        startActivity(intent);
                        // Finishing takes the login screen off the back stack after a successful
                        // sign-in.
                        AccountLoginAct.this.finish();
                    } else {
                        // On a non-OK ret the server's own text becomes the toast.
                        AppToastUtil.showShortToast(AccountLoginAct.this, errDesc);
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply, such as malformed JSON, is reported
                    // to the user as a network error.
                    AppToastUtil.showShortToast(AccountLoginAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Transport failures also clear the loading state before the toast.
                loadingPager.stopLoading();
                AppToastUtil.showShortToast(AccountLoginAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    private void showTipsDialog() {
        // Show the user agreement / privacy dialog until the user has confirmed it once
        if (TextUtils.isEmpty(SharedPreferencesUtil.getStringValueFromSP(Constants.LOGIN_TIPS_DIALOG))) {
            tipsDialog = new Dialog(this, R.style.Dialog);
            View view = LayoutInflater.from(this).inflate(R.layout.v_tips_dialog, null);
            view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsDialog.dismiss();
                    // Declining closes the login screen itself and stores nothing, so the dialog
                    // appears again next time.
                    finish();
                }
            });
            view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any non-empty value suppresses the dialog, because the check above tests
                    // only for emptiness.
                    SharedPreferencesUtil.putStringValueFromSP(Constants.LOGIN_TIPS_DIALOG, "true");
                    tipsDialog.dismiss();
                }
            });
            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
            SpannableStringBuilder style = new SpannableStringBuilder();
            String tips = getString(R.string.tips_dialog_8);
            // tips_dialog_9 and tips_dialog_10 must both occur in tips_dialog_8, since setSpan
            // rejects a start of -1. Each link covers exactly four characters from where its
            // phrase starts.
            int index1 = tips.indexOf(getString(R.string.tips_dialog_9));
            int index2 = tips.indexOf(getString(R.string.tips_dialog_10));
            int index3 = index2 + 4;
            style.append(getString(R.string.tips_dialog_8));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccountLoginAct.this, WebViewAct.class);
                    intent.putExtra("title", getString(R.string.me_xieyi_label));
                    intent.putExtra("url", HttpConstants.USER_URL);
                    startActivity(intent);
                }
            };

            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccountLoginAct.this, WebViewAct.class);
                    intent.putExtra("title", getString(R.string.me_private_label));
                    intent.putExtra("url", HttpConstants.DISCLAIMER_URL);
                    startActivity(intent);
                }
            };

            style.setSpan(clickableSpan, index1, index1 + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(clickableSpan2, index2, index3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvContent.setText(style);

            // The colour runs from the first link's start to the second link's end, so any text
            // between them is coloured too. setText copies the spans, so the text is set again
            // afterwards for the colour to show.
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_theme_color)), index1, index3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(style);
            tipsDialog.setContentView(view);
            // Only its two buttons close it: confirming the agreement, or leaving the screen.
            tipsDialog.setCancelable(false);
            tipsDialog.setCanceledOnTouchOutside(false);
            tipsDialog.show();
            // The window attributes are changed after show() and then reapplied. The width is the
            // screen width less the dip2px value for 100, which leaves a margin around the dialog.
            WindowManager.LayoutParams layoutParams = tipsDialog.getWindow().getAttributes();
            layoutParams.width = CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this, 100);
            tipsDialog.getWindow().setAttributes(layoutParams);
        }
    }
}
