/*
 * Runs RegisterAct's SMS-code-and-password flow unchanged, overriding only its four hooks so it
 * loads its own layout, title and success text and posts the same phone, code and userpwd fields
 * to RESET_PWD_URL.
 */
package com.jalroto.hx.ui.login;

import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;

/**
 * 忘记密码：短信验证码 + 新密码，成功后回到登录页
 */
public class ResetPwdAct extends RegisterAct {

    @Override
    protected int layoutId() {
        return R.layout.a_reset_pwd;
    }

    @Override
    protected int titleId() {
        return R.string.reset_pwd_title;
    }

    @Override
    protected String submitUrl() {
        return HttpConstants.RESET_PWD_URL;
    }

    @Override
    protected int successId() {
        return R.string.reset_pwd_success;
    }
}
