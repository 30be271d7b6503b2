package com.jalroto.hx.request;

import com.alberia.amsubaselib.data.remote.BaseAPI;

/**
 * 服务器地址与返回码
 * <p>
 * Every URL is built from one base URL, read from the setting "hx.server.url"
 * (default http://127.0.0.1:8080/, ends with '/'). Replies have the form
 * {"ret": code, "errDesc": payload or message}; ret == serverRequestOK means success.
 */
public class HttpConstants {

    /** 服务器根地址 */
    public static final String BASE_URL = BaseAPI.BASE_URL;

    /** 请求成功的 ret */
    public static final int serverRequestOK = 200;

    /** 短信模板编号(SMSSDK.getVerificationCode 的第一个参数) */
    public static final String VERIFY_CODE = "hx_verify";
    /** 发送短信验证码 POST {phone} */
    public static final String SMS_SEND_URL = BASE_URL + "sms/send";

    /* ---------------- 用户 ---------------- */
    /** 手机号密码登录 POST {phone, userpwd},成功时设置会话 cookie */
    public static final String PHONE_LOGIN_URL = BASE_URL + "user/login";
    /** 注册 POST {phone, code, userpwd} */
    public static final String REGISTER_URL = BASE_URL + "user/register";
    /** 重置密码 POST {phone, code, userpwd} */
    public static final String RESET_PWD_URL = BASE_URL + "user/resetPwd";
    /** 修改个人信息 PUT */
    public static final String USER_EDIT_URL = BASE_URL + "user/edit";
    /** 注销账号 POST {zone, phone, code, mobtype} */
    public static final String SELF_DESTROYING_URL = BASE_URL + "user/destroy";

    /* ---------------- 文件 ---------------- */
    /** 上传图片 multipart,errDesc 为图片地址 */
    public static final String UPLOAD_IMG_URL = BASE_URL + "file/image";
    /** 上传心电文件 multipart(ecFile),errDesc 为文件地址 */
    public static final String UPLOAD_ECG_URL = BASE_URL + "file/ecg";

    /* ---------------- 运动记录(报告) ---------------- */
    /** GET / DELETE 单条记录,后接 id */
    public static final String SPORT_COMMON_URL = BASE_URL + "sport/";
    public static final String SPORT_ADD_URL = BASE_URL + "sport/add";
    public static final String SPORT_UPDATE_URL = BASE_URL + "sport/update";
    public static final String SPORT_LIST_URL = BASE_URL + "sport/list";
    public static final String SPORT_LAST_URL = BASE_URL + "sport/last";
    public static final String SPORT_MONTH_URL = BASE_URL + "sport/month";
    public static final String SPORT_YEAR_URL = BASE_URL + "sport/year";

    /* ---------------- 用药 ---------------- */
    public static final String MEDICINE_LIST_URL = BASE_URL + "medicine/list";
    public static final String MEDICINE_ADD_URL = BASE_URL + "medicine/add";
    public static final String MEDICINE_UPDATE_URL = BASE_URL + "medicine/update";
    /** DELETE,后接 id */
    public static final String MEDICINE_DEL_URL = BASE_URL + "medicine/";

    /* ---------------- 授权 ---------------- */
    public static final String AUTHOR_LIST_URL = BASE_URL + "author/list";
    public static final String AUTHOR_ADD_URL = BASE_URL + "author/add";
    /** DELETE,后接 "/" + id */
    public static final String AUTHOR_CANCEL_URL = BASE_URL + "author";

    /* ---------------- 其他 ---------------- */
    public static final String FEEDBACK_URL = BASE_URL + "feedback";
    /** 固件版本 POST {parent1, parent2, parent3} */
    public static final String GET_DEVICE_VERSION = BASE_URL + "device/version";

    /* ---------------- 网页 ---------------- */
    /** 用户协议 */
    public static final String USER_URL = BASE_URL + "page/agreement.html";
    /** 隐私政策 */
    public static final String DISCLAIMER_URL = BASE_URL + "page/privacy.html";
    /** 常见问题 */
    public static final String FAST_QUESTION = BASE_URL + "page/faq.html";
    /** 健康知识 */
    public static final String HEALTH_ECG_URL = BASE_URL + "page/health/ecg.html";
    public static final String HEALTH_HR_URL = BASE_URL + "page/health/hr.html";
    public static final String HEALTH_HRV_URL = BASE_URL + "page/health/hrv.html";
    public static final String HEALTH_ARRHYTHMIA_NEW_URL = BASE_URL + "page/health/arrhythmia.html";
    public static final String DISEASES_URL = BASE_URL + "page/health/diseases.html";
}
