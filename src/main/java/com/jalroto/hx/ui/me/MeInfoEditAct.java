/*
 * Shows the signed-in user's profile as a list of rows and lets each row be edited, either through
 * a bottom wheel dialog, a date picker, or a separate input or select screen that answers in
 * onActivityResult. Every edit is written into the shared user entity, updates the row text, and
 * sets isEdit only when the new value differs. On save, all fields are sent through
 * OkHttpManager.putByAsyn; when the server returns serverRequestOK, the profile is stored locally
 * and the draft is cleared. Leaving with unsaved changes offers to keep them as a draft, and the
 * next onCreate offers that draft back. initView must run before loadUserInfo, because
 * loadUserInfo writes into the row views.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.entity.SelectEntity;
import com.jalroto.hx.entity.UpdateNotiEvent;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.login.EditInputAct;
import com.jalroto.hx.ui.login.SelectAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DataUtil;
import com.jalroto.hx.util.DateUtil;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.BottomSelectDialog;
import com.jalroto.hx.view.CommonItemView;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.TopbarView;
import com.jalroto.hx.view.XueYaSelectDialog;
import com.jalroto.hx.view.datepicker.DatePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MeInfoEditAct extends BaseAct implements View.OnClickListener {

    /**
     * Log tag passed to LogUtil in the network callbacks.
     */
    private final String TAG = "MeInfoEditAct";

    private CommonItemView nickItem;

    /**
     * Request codes for the EditInputAct screens; onActivityResult uses them in the same switch as
     * SelectAct.TYPE_SEX and SelectAct.TYPE_BLOOD, so the values must not collide with those two.
     */
    private final int REQUEST_EDIT_NICKNAME = 100;


    private final int REQUEST_EDIT_MAN = 102;
    private final int REQUEST_EDIT_OTHER = 103;
    private final int REQUEST_EDIT_YAO = 104;
    private final int REQUEST_EDIT_MIN = 105;
    private final int REQUEST_EDIT_YUE = 106;


    /**
     * Working copy that every picker and result handler writes into. doRequestEdit sends it and
     * UserUtil.saveEdit stores it as a draft; it is never null once loadUserInfo has run.
     */
    private UserInfoEntity user;

    /*以下是界面UI*/
    private CommonItemView sexItem;
    private CommonItemView birItem;
    private CommonItemView heightItem;
    private CommonItemView weightItem;
    private CommonItemView tizhiItem;
    private CommonItemView bloodItem;
    private CommonItemView manItem;
    private CommonItemView yaoItem;
    private CommonItemView minItem;
    private CommonItemView yueItem;
    private CommonItemView otherItem;
    private CommonItemView tangItem;
    private CommonItemView yaItem;
    /*上传信息*/
    private String uploadBirthday;
    /**
     * Integer halves of user.bp, filled by loadUserInfo and the pressure dialog; 0 means unknown,
     * and chooseYaialog then preselects 75 and 120.
     */
    private int bpShu;
    private int bpShou;

    /**
     * Becomes true the first time a picked value differs from the one already in user and is never
     * cleared here; it decides whether back shows the save prompt or just closes.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_me_edit);
        // Views must exist before loadUserInfo sets their texts; a pending draft is offered only
        // after the stored profile is shown, so declining it leaves those values in place.
        initView();
        loadUserInfo(UserUtil.getUser());
        if (UserUtil.getEdit() != null) {
            showGetEditDialog();
        }
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        // The activity is the listener, so the tap lands in onClick, where the right_layer case is
        // the only path to doRequestEdit.
        topbarView.setRightTitle(getString(R.string.save), this);
        // Same rule as onBackPressed: unsaved changes trigger the save prompt, otherwise the
        // screen just closes.
        topbarView.setBackListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (isEdit){
                    showSaveDialog();
                }else{
                    finish();
                }
            }
        });
        // Kept so the network callbacks in doRequestEdit can call stopLoading.
        loadingPager = (LoadingPager) findViewById(R.id.loadingPager);

        nickItem = (CommonItemView) findViewById(R.id.name_item);
        nickItem.setOnClickListener(this);
        sexItem = (CommonItemView) findViewById(R.id.sex_item);
        sexItem.setOnClickListener(this);
        heightItem = (CommonItemView) findViewById(R.id.height_item);
        heightItem.setOnClickListener(this);
        weightItem = (CommonItemView) findViewById(R.id.weight_item);
        weightItem.setOnClickListener(this);
        birItem = (CommonItemView) findViewById(R.id.bir_item);
        birItem.setOnClickListener(this);
        tizhiItem = (CommonItemView) findViewById(R.id.tizhi_item);
        tizhiItem.setOnClickListener(this);
        bloodItem = (CommonItemView) findViewById(R.id.blood_item);
        bloodItem.setOnClickListener(this);
        manItem = (CommonItemView) findViewById(R.id.man_item);
        manItem.setOnClickListener(this);
        otherItem = (CommonItemView) findViewById(R.id.other_item);
        otherItem.setOnClickListener(this);
        yaoItem = (CommonItemView) findViewById(R.id.yao_item);
        yaoItem.setOnClickListener(this);
        minItem = (CommonItemView) findViewById(R.id.min_item);
        minItem.setOnClickListener(this);
        yueItem = (CommonItemView) findViewById(R.id.yue_item);
        yueItem.setOnClickListener(this);

        tangItem = (CommonItemView) findViewById(R.id.tang_item);
        tangItem.setOnClickListener(this);
        yaItem = (CommonItemView) findViewById(R.id.ya_item);
        yaItem.setOnClickListener(this);
    }

    /**
     * Copies the given entity's values into every row and into the birthday and pressure fields;
     * it is called with the stored user on create and with the draft when the draft dialog is
     * confirmed.
     */
    private void loadUserInfo(UserInfoEntity user) {
        this.user = user;
        // A null entity is replaced by an empty one so that later handlers can write fields
        // without null checks.
        if (this.user == null) {
            this.user = new UserInfoEntity();
        }
        nickItem.setRightText(this.user.nickname);
        // The formatted birthday is kept separately because doRequestEdit uploads this string, not
        // the numeric user.birthday.
        uploadBirthday = UserUtil.formatBirthday(this.user.birthday);
        birItem.setRightText(uploadBirthday);
        weightItem.setRightText(this.user.weight+getString(R.string.weight_unit));
        heightItem.setRightText(this.user.height+getString(R.string.height_unit));
        // bfr is held as a fraction and shown as a percentage; for example, 0.25 becomes the float
        // 25.0, so the row reads "25.0" plus the unit.
        tizhiItem.setRightText(this.user.bfr*100+getString(R.string.bfr_unit));
        manItem.setRightText(this.user.chronicIllnessHistory);
        yaoItem.setRightText(this.user.medicationHistory);
        minItem.setRightText(this.user.allergicHistory);
        yueItem.setRightText(this.user.menstrualCycle);
        otherItem.setRightText(this.user.otherMedicalHistory);
        tangItem.setRightText(this.user.getFbg());
        // Gender 2 shows the female label, and any other value, including 0 on a blank entity,
        // shows the male label.
        sexItem.setRightText(this.user.gender == 2 ? getString(R.string.female) : getString(R.string.male));
        bloodItem.setRightText(this.user.bloodType);
        // Gender 1 hides the cycle row; this method never makes it visible again.
        if (this.user.gender == 1){
            yueItem.setVisibility(View.GONE);
        }
        // bp is expected as "first/second"; "80/120" gives bpShu 80 and bpShou 120. Any other part
        // count leaves both ints and the row text unchanged.
        if (!TextUtils.isEmpty(this.user.bp)){
            String[] split = this.user.bp.split("\\/");
            if (split.length==2){
                bpShu = DataUtil.parseIntValue(split[0]);
                bpShou = DataUtil.parseIntValue(split[1]);
                yaItem.setRightText(this.user.bp);
            }
        }
    }

    /**
     * Opens the free-text screen with the current value; the typed text returns as the "input"
     * extra under the same request code.
     */
    private void gotoIunputAct(int requestCode, String title, String value) {
        Intent intent = new Intent(MeInfoEditAct.this, EditInputAct.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The request code is also sent as "type", so SelectAct knows which list to show; the chosen
     * item returns as a parcelable "entity".
     */
    private void gotoSelectAct(int requestCode, String title, String select) {
        Intent intent = new Intent(MeInfoEditAct.this, SelectAct.class);
        intent.putExtra("title", title);
        intent.putExtra("select", select);
        intent.putExtra("type", requestCode);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Year wheel runs 1900 to 2010 and opens on 1990-01-01 regardless of the stored birthday;
     * tapping outside dismisses it.
     */
    private void showBirDialog() {
        final DatePicker picker = new DatePicker(this);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));
        picker.setRangeEnd(2010, 1, 1);
        picker.setRangeStart(1900, 1, 1);
        picker.setSelectedItem(1990, 1, 1);
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picked parts are joined as year-month-day for upload and display, and
                // converted to a time only to compare with the stored birthday before replacing
                // it.
                uploadBirthday = year + "-" + month + "-" + day;
                long time = DateUtil.strToTime(uploadBirthday);
                if (time != user.birthday){
                    isEdit = true;
                }
                user.birthday = time;
                birItem.setRightText(uploadBirthday);
            }
        });
        // While a wheel turns, the title previews the date by combining the moved wheel's value
        // with the other two current selections.
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
    }

    /**
     * Offers weights from 30 to 200 in steps of 0.5, which is 341 entries, and preselects the
     * stored weight, or 55 when it is 0.
     */
    private void chooseWeightDialog() {
        String title = getString(R.string.user_weight_hint) + "/" + getString(R.string.weight_unit_cn);
        ArrayList<String> data = new ArrayList<>();
        float weight = user.weight;
        if (weight == 0) {
            weight = 55;
        }
        int selected = 0;
        int i = 0;
        float index = 30;
        // For 55, the match comes on the 51st pass ((55 - 30) / 0.5 + 1), giving selected 50; a
        // weight that is not on a half step matches nothing, and the first entry stays selected.
        while (index <= 200) {
            i++;
            if (weight == index) {
                selected = i - 1;
            }
            // Entries are float strings such as "30.0" and "30.5", which is why the confirm
            // handler parses them with Float.parseFloat.
            data.add(index + "");
            index += 0.5;
        }
        showSelectDialog(title, selected, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String text) {
                try {
                    float value = Float.parseFloat(text);
                    if (value != user.weight){
                        isEdit = true;
                    }
                    user.weight = value;
                    weightItem.setRightText(text + getString(R.string.weight_unit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * Offers whole percentages from 0 to 100. Since the list starts at 0, the position equals the
     * value, so 0.25 stored gives 25 and position 25; a stored 0 opens on 25.
     */
    private void chooseTiZhiDialog() {
        String title = getString(R.string.user_tizhi_hint) + "/" + getString(R.string.bfr_unit_cn);
        ArrayList<String> data = new ArrayList<>();
        float bfr = user.bfr * 100;
        if (bfr == 0) {
            bfr = 25;
        }
        int selected = 0;
        int i = 0;
        for (int index = 0; index <= 100; index++) {
            i++;
            if (bfr == index) {
                selected = i - 1;
            }
            data.add(index + "");
        }
        showSelectDialog(title, selected, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String text) {
                try {
                    // The picked percentage is divided back to a fraction, so "30" is stored as
                    // 0.3 while the row shows "30" plus the unit.
                    float value = Float.parseFloat(text) / 100;
                    if (value != user.bfr){
                        isEdit = true;
                    }
                    user.bfr = value;
                    tizhiItem.setRightText(text + getString(R.string.bfr_unit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * Offers 0 to 100 with position equal to value, preselecting the stored cycle length, or 30
     * when it does not parse as an integer.
     */
    private void chooseYueDialog() {
        String title = getString(R.string.choose_yue);
        ArrayList<String> data = new ArrayList<>();
        int yue = 30;
        try {
            // A null or non-numeric menstrualCycle throws here and is caught, so the default of 30
            // stays.
            yue = Integer.parseInt(user.menstrualCycle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int selected = 0;
        int i = 0;
        for (int index = 0; index <= 100; index++) {
            i++;
            if (yue == index) {
                selected = i - 1;
            }
            data.add(index + "");
        }
        showSelectDialog(title, selected, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String text) {
                if (!TextUtils.equals(text,user.menstrualCycle)){
                    isEdit = true;
                }
                user.menstrualCycle = text;
                yueItem.setRightText(text);
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    private void chooseManDialog() {
        String title = getString(R.string.user_man_hint);
        ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.man_select_1));
        data.add(getString(R.string.man_select_2));
        data.add(getString(R.string.man_select_3));
        data.add(getString(R.string.man_select_4));
        data.add(getString(R.string.man_select_5));
        data.add(getString(R.string.man_select_6));
        showSelectDialog(title, 0, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String text) {
                user.chronicIllnessHistory = text;
                manItem.setRightText(text);
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * Offers 0 to 20 under an mmol/L title and always opens on 6, since tang is fixed rather than
     * read from user.fbg.
     */
    private void chooseTangDialog() {
        String title = getString(R.string.user_tang_hint) + "/" + "mmol/L";
        ArrayList<String> data = new ArrayList<>();
        float tang = 6;
        int selected = 0;
        int i = 0;
        for (int index = 0; index <= 20; index++) {
            i++;
            if (tang == index) {
                selected = i - 1;
            }
            data.add(index + "");
        }
        showSelectDialog(title, selected, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String text) {
                // The picked text is stored as is in fbg; it counts as an edit only when it
                // differs from the old string.
                if (!TextUtils.equals(text,user.fbg)){
                    isEdit = true;
                }
                user.fbg = text;
                tangItem.setRightText(text);
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * Builds two lists from 0 to 250, where position equals value, one per pressure half,
     * preselecting the known values or 75 and 120.
     */
    private void chooseYaialog() {
        String title = getString(R.string.user_ya_hint) + "/" + "mmHg";
        ArrayList<String> dataShu = new ArrayList<>();
        int shu = bpShu == 0 ? 75 : bpShu;
        int selectShu = 0;
        int i = 0;
        for (int index = 0; index <= 250; index++) {
            i++;
            if (shu == index) {
                selectShu = i - 1;
            }
            dataShu.add(index + "");
        }

        ArrayList<String> dataShou = new ArrayList<>();
        int shou = bpShou == 0 ? 120 : bpShou;
        int selectShou = 0;
        i = 0;
        for (int index = 0; index <= 250; index++) {
            i++;
            if (shou == index) {
                selectShou = i - 1;
            }
            dataShou.add(index + "");
        }
        XueYaSelectDialog dialog = new XueYaSelectDialog(this,R.style.BottomDialog);
        // initData takes the bpShou list and its selection before the bpShu list and its
        // selection, and the callback returns the texts in that same order.
        dialog.initData(title, dataShou, selectShou, dataShu, selectShu, new XueYaSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String shouText, String shuText) {
                // Joined as shuText + "/" + shouText. loadUserInfo reads the first part back into
                // bpShu and the second into bpShou, so this order has to match that split.
                String bp = shuText+"/"+shouText;
                if (!TextUtils.equals(bp,user.bp)){
                    isEdit = true;
                }
                user.bp = bp;
                bpShu = DataUtil.parseIntValue(shuText);
                bpShou = DataUtil.parseIntValue(shouText);
                yaItem.setRightText(user.bp);
            }

            @Override
            public void cancelClick() {

            }
        });
        // Width and gravity are set after show, so the dialog spans the screen width and sits at
        // the bottom; showSelectDialog does the same.
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Offers whole heights from 90 to 220, which is 131 entries. The stored height is truncated to
     * int, so 170.6 looks for 170; 160 is used when it is 0, which gives position 70.
     */
    private void chooseHeightDialog() {
        String title = getString(R.string.user_height_hint) + "/" + getString(R.string.height_unit_cn);
        ArrayList<String> data = new ArrayList<>();
        int height = (int) (user.height);
        if (height == 0) {
            height = 160;
        }
        int selected = 0;
        int i = 0;
        for (int index = 90; index <= 220; index++) {
            i++;
            if (height == index) {
                selected = i - 1;
            }
            data.add(index + "");
        }
        showSelectDialog(title, selected, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String text) {
                // The integer text is widened to float to match user.height.
                float value = Integer.parseInt(text);
                if (value != user.height){
                    isEdit = true;
                }
                user.height = value;
                heightItem.setRightText(text + getString(R.string.height_unit));
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * Shared bottom wheel for single-list pickers; the callback receives the selected entry's text
     * on confirm.
     */
    private void showSelectDialog(String title, int selected, ArrayList<String> data, BottomSelectDialog.IBottomDialogInteface iBottomDialogInteface) {
        BottomSelectDialog dialog = new BottomSelectDialog(this,R.style.BottomDialog);
        dialog.initData(title, data, selected, iBottomDialogInteface);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Routes each row tap to its editor; plain-text fields go to EditInputAct, sex and blood type
     * go to SelectAct, and the rest open in-place dialogs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_layer:
                doRequestEdit();
                break;
            case R.id.name_item:
                gotoIunputAct(REQUEST_EDIT_NICKNAME, getString(R.string.user_nick_label), user.nickname);
                break;
            case R.id.sex_item:
                // Gender is passed as its number in text form, so SelectAct receives the current
                // choice in the same form as the value it returns.
                gotoSelectAct(SelectAct.TYPE_SEX, getString(R.string.user_sex_label), String.valueOf(user.gender));
                break;
            case R.id.bir_item:
                showBirDialog();
                break;
            case R.id.height_item:
                chooseHeightDialog();
                break;
            case R.id.weight_item:
                chooseWeightDialog();
                break;
            case R.id.tizhi_item:
                chooseTiZhiDialog();
                break;
            case R.id.blood_item:
                gotoSelectAct(SelectAct.TYPE_BLOOD, getString(R.string.me_health_blood2), user.bloodType);
                break;
            case R.id.tang_item:
                chooseTangDialog();
                break;
            case R.id.ya_item:
                chooseYaialog();
                break;
            case R.id.man_item:
                gotoIunputAct(REQUEST_EDIT_MAN, getString(R.string.me_health_man2), user.chronicIllnessHistory);
                break;

            case R.id.yao_item:
                gotoIunputAct(REQUEST_EDIT_YAO, getString(R.string.me_health_yao2), user.medicationHistory);
                break;
            case R.id.min_item:
                gotoIunputAct(REQUEST_EDIT_MIN, getString(R.string.me_health_min2), user.allergicHistory);
                break;
            case R.id.yue_item:
                chooseYueDialog();
                break;
            case R.id.other_item:
                gotoIunputAct(REQUEST_EDIT_OTHER, getString(R.string.me_health_other2), user.otherMedicalHistory);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored, and resultCode is not checked, so any result that
        // carries data is applied.
        if (data == null)
            return;
        switch (requestCode) {
            // Each text case follows the same steps: read "input", set isEdit if it differs from
            // the stored value, then store the text and show it.
            case REQUEST_EDIT_NICKNAME:
                String nick = data.getStringExtra("input");
                if (!TextUtils.equals(nick,user.nickname)){
                    isEdit = true;
                }
                user.nickname = nick;
                nickItem.setRightText(user.nickname);
                break;
            case REQUEST_EDIT_MAN:
                String man = data.getStringExtra("input");
                if (!TextUtils.equals(man,user.chronicIllnessHistory)){
                    isEdit = true;
                }
                user.chronicIllnessHistory = man;
                manItem.setRightText(user.chronicIllnessHistory);
                break;
            case REQUEST_EDIT_OTHER:
                String other = data.getStringExtra("input");
                if (!TextUtils.equals(other,user.otherMedicalHistory)){
                    isEdit = true;
                }
                user.otherMedicalHistory = other;
                otherItem.setRightText(user.otherMedicalHistory);
                break;
            case REQUEST_EDIT_YAO:
                String yao = data.getStringExtra("input");
                if (!TextUtils.equals(yao,user.medicationHistory)){
                    isEdit = true;
                }
                user.medicationHistory = yao;
                yaoItem.setRightText(user.medicationHistory);
                break;
            case REQUEST_EDIT_MIN:
                String min = data.getStringExtra("input");
                if (!TextUtils.equals(min,user.allergicHistory)){
                    isEdit = true;
                }
                user.allergicHistory = min;
                minItem.setRightText(user.allergicHistory);
                break;
            case REQUEST_EDIT_YUE:
                String yue = data.getStringExtra("input");
                if (!TextUtils.equals(yue,user.menstrualCycle)){
                    isEdit = true;
                }
                user.menstrualCycle = yue;
                yueItem.setRightText(user.menstrualCycle);
                break;
            // The returned value is parsed to the gender number. Gender 1 hides the cycle row and
            // any other value shows it; the row displays the entity's name.
            case SelectAct.TYPE_SEX:
                if (data.hasExtra("entity")) {
                    SelectEntity sex = data.getParcelableExtra("entity");
                    if (sex != null) {
                        if (DataUtil.parseIntValue(sex.value) != user.gender){
                            isEdit = true;
                        }
                        user.gender = DataUtil.parseIntValue(sex.value);
                        if (user.gender == 1){
                            yueItem.setVisibility(View.GONE);
                        }else{
                            yueItem.setVisibility(View.VISIBLE);
                        }
                        sexItem.setRightText(sex.name);
                    }
                }
                break;
            // Blood type is stored by the entity's display name, not its value.
            case SelectAct.TYPE_BLOOD:
                if (data.hasExtra("entity")) {
                    SelectEntity blood = data.getParcelableExtra("entity");
                    if (blood != null) {
                        if (!TextUtils.equals(blood.name,user.bloodType)){
                            isEdit = true;
                        }
                        user.bloodType = blood.name;
                        bloodItem.setRightText(blood.name);
                    }
                }
                break;
        }
    }


    //提交信息
    private void doRequestEdit() {
        // An empty nickname stops the save with a toast and sends nothing.
        if (TextUtils.isEmpty(user.nickname)){
            AppToastUtil.showShortToast(this,"请输入昵称");
            return;
        }
        // Sends every profile field; birthday goes as the uploadBirthday string, and bfr goes as a
        // fraction.
        Map<String, Object> params = new HashMap<>();
        params.put("nickname", user.nickname);
        params.put("gender", user.gender);
        params.put("weight", user.weight);
        params.put("height", user.height);
        params.put("birthday", uploadBirthday);
        params.put("headportrait", user.headportrait);
        params.put("bfr", user.bfr);
        params.put("bloodType", user.bloodType);
        params.put("chronicIllnessHistory", user.chronicIllnessHistory);
        params.put("otherMedicalHistory", user.otherMedicalHistory);
        params.put("medicationHistory", user.medicationHistory);
        params.put("allergicHistory", user.allergicHistory);
        params.put("fbg", user.fbg);
        params.put("menstrualCycle", user.menstrualCycle);
        params.put("bp", user.bp);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    loadingPager.stopLoading();
                    // A body that is not JSON throws and is caught below, which shows the default
                    // error toast instead of errDesc.
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // Only ret 200 counts as success. The profile is then stored locally, the
                    // draft is dropped, UpdateNotiEvent is posted, and the screen returns result
                    // code 1 before closing. errDesc is shown as a toast either way.
                    if (ret == HttpConstants.serverRequestOK) {
                        UserUtil.saveUser(user);
                        SharedPreferencesUtil.putStringValueFromSP(UserUtil.getUserPhone() + UserUtil.EDIT_KEY, "");
                        EventBus.getDefault().post(new UpdateNotiEvent());
                        setResult(1,new Intent());
                        finish();
                    }
                    AppToastUtil.showShortToast(MeInfoEditAct.this, errDesc);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(MeInfoEditAct.this, getString(R.string.default_error_msg));
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadingPager.stopLoading();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(MeInfoEditAct.this, getString(R.string.default_error_msg));
            }
        });
    }

    /**
     * Confirm replaces the shown values with the stored draft. The cancel callback is null, so
     * declining just closes the prompt and keeps the profile that was already loaded.
     */
    private void showGetEditDialog(){

        DialogHelper.showHintDialog2(this, getString(R.string.edit_save_content2), getString(R.string.cancel), getString(R.string.confirm), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadUserInfo(UserUtil.getEdit());
                        dialog.dismiss();
                    }
                },null,R.color.main_theme_color);

    }

    /**
     * Both buttons close the screen. The save button first stores the working copy as a draft
     * through UserUtil.saveEdit, and the other button drops the changes.
     */
    private void showSaveDialog(){
        DialogHelper.showHintDialog2(MeInfoEditAct.this, getString(R.string.edit_save_content), getString(R.string.cancel), getString(R.string.save), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (user != null){
                    UserUtil.saveEdit(user);
                }
                dialog.dismiss();
                finish();
            }
        },new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                finish();
            }
        },R.color.main_theme_color);
    }

    /**
     * Same choice as the top bar back arrow: prompt when isEdit is set, otherwise close.
     */
    @Override
    public void onBackPressed() {
        if (isEdit){
            showSaveDialog();
        }else{
            finish();
        }
    }
}
