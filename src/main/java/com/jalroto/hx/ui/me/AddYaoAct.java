/*
 * Edits one medicine reminder. It fills its rows from a YaoEntity passed as the "entity" extra,
 * lets the user change each field through input screens, bottom pickers and a time picker, then
 * saves the result to the server. Whether that extra is present picks the mode: without it a blank
 * entity is created and save posts an add; with it save sends an update and a delete icon appears.
 * Field edits are written straight into yaoEntity and shown as the row's right text. Dose times
 * live in the times list shared with the list adapter and are sent as a JSON array. Each
 * successful request closes the screen with result 1.
 */
package com.jalroto.hx.ui.me;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.view.NonScrollableListView;
import com.jalroto.hx.R;
import com.jalroto.hx.adapter.YaoAdapter;
import com.jalroto.hx.entity.YaoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.login.EditInputAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.view.BottomSelectDialog;
import com.jalroto.hx.view.CommonItemView;
import com.jalroto.hx.view.XueYaSelectDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * One onClick switch on view id handles every editable row, the save button and the top bar's
 * right icon.
 */
public class AddYaoAct extends BaseAct implements View.OnClickListener
{
    private CommonItemView nameItem ;
    private CommonItemView statusItem ;
    private CommonItemView fangItem ;
    private CommonItemView jiItem; ;
    private CommonItemView timeItem ;
    private NonScrollableListView lvTime ;
    private TextView tvSave ;
    public final String TAG = "AddYaoAct";
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them to know which
     * field the returned extra belongs to, so each must stay distinct.
     */
    private final int REQUEST_EDIT_NAME = 100;
    private final int REQUEST_EDIT_STATUS = 102;
    private final int REQUEST_EDIT_MODEL = 105;
    private final int REQUEST_EDIT_REMARK = 106;
    private CommonItemView modelItem ;
    private CommonItemView remrakItem ;
    /**
     * Set once in initData. It is true when an entity was passed in, which makes save call
     * doRequestUpdate instead of doRequestAdd.
     */
    private boolean isEdit = false ;
    /**
     * Working copy of the medicine, never null after initData. Every picker or input result is
     * written into it before save reads its fields.
     */
    private YaoEntity yaoEntity;
    /**
     * Dose times as zero-padded "HH:mm" strings in ascending order. This same list object is
     * handed to YaoAdapter, so it must be changed in place (add, remove, addAll) and followed by
     * notifyDataSetChanged, never replaced.
     */
    private List<String> times = new ArrayList<>();
    private YaoAdapter yaoAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_add_yao);
        // initView must run before initData, because initData writes into the row views and the
        // adapter that initView creates.
        initView();
        initData();
    }

    private void initView()
    {
        // topbarView and loadingPager are fields of BaseAct. They are looked up here so later code
        // can set the delete icon and show progress.
        topbarView = findViewById(R.id.topbar);
        loadingPager = findViewById(R.id.loadingPager);

        nameItem = findViewById(R.id.name_item);
        nameItem.setOnClickListener(this);
        statusItem = findViewById(R.id.status_item);
        statusItem.setOnClickListener(this);
        fangItem = findViewById(R.id.fang_item);
        fangItem.setOnClickListener(this);
        jiItem = findViewById(R.id.ji_item);
        jiItem.setOnClickListener(this);
        timeItem = findViewById(R.id.time_item);
        timeItem.setOnClickListener(this);
        modelItem = findViewById(R.id.model_item);
        modelItem.setOnClickListener(this);
        remrakItem = findViewById(R.id.remrak_item);
        remrakItem.setOnClickListener(this);

        tvSave = findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);

        lvTime = findViewById(R.id.lv_times);
        yaoAdapter = new YaoAdapter(this,times);
        lvTime.setAdapter(yaoAdapter);
        // Tapping a time row deletes that time at once. The row id is cast to an index into times,
        // so this relies on the adapter's ids being list positions.
        lvTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                times.remove((int) id);
                yaoAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initData()
    {
        // A missing "entity" extra means add mode with an empty entity whose id is unset.
        yaoEntity = getIntent().getParcelableExtra("entity");
        if ( yaoEntity == null)
        {
            isEdit = false ;
            yaoEntity = new YaoEntity();
        }else
        {
            isEdit = true ;
            // The delete icon uses this activity as its listener; onClick reaches showDeleteDialog
            // through the R.id.right_layer case.
            topbarView.setRightIcon(R.drawable.delete_lsxq, AddYaoAct.this);
        }

        Gson gson = new Gson();

        nameItem.setRightText(yaoEntity.medicineName);
        statusItem.setRightText(yaoEntity.correspondingSymptoms);
        fangItem.setRightText(yaoEntity.takeTheWay);
        jiItem.setRightText(yaoEntity.dosage);
        // times holds a JSON array of strings, such as ["08:00","20:30"]. The parsed values are
        // appended to the field list (the local of the same name shadows it), so the adapter keeps
        // its reference.
        if ( !TextUtils.isEmpty(yaoEntity.times))
        {
            List<String> times = gson.fromJson(yaoEntity.times, new TypeToken<List<String>>() {}.getType());
            if ( times != null  && times.size() > 0 )
            {
                this.times.addAll(times);
                yaoAdapter.notifyDataSetChanged();
            }
        }
        // weeks is a JSON array of day numbers "1" to "7". Sorting is by string, which orders
        // single digits correctly; each number then maps to its week_n label, and any other value
        // is dropped. For ["5","1"] the sorted list is ["1","5"] and the row shows the week_1 and
        // week_5 labels.
        if( yaoEntity.weeks != null && !TextUtils.isEmpty(yaoEntity.weeks))
        {
            List<String> weeksList = gson.fromJson(yaoEntity.weeks, new TypeToken<List<String>>(){}.getType());
            if ( weeksList != null  && weeksList.size() > 0 )
            {
                Collections.sort(weeksList);
                List<String > list = new ArrayList<>();
                for ( String week : weeksList)
                {
                    if ( week.equals("1"))
                    {
                        list.add(getString(R.string.week_1));
                    }
                    if ( week.equals("2"))
                    {
                        list.add(getString(R.string.week_2));
                    }
                    if ( week.equals("3"))
                    {
                        list.add(getString(R.string.week_3));
                    }
                    if ( week.equals("4"))
                    {
                        list.add(getString(R.string.week_4));
                    }

                    if ( week.equals("5"))
                    {
                        list.add(getString(R.string.week_5));
                    }
                    if ( week.equals("6"))
                    {
                        list.add(getString(R.string.week_6));
                    }
                    if ( week.equals("7"))
                    {
                        list.add(getString(R.string.week_7));
                    }

                }
                // The row shows the labels joined by "、", as YaoTimeAct's "showList" does.
                modelItem.setRightText(TextUtils.join("、", list));
            }
        }


        remrakItem.setRightText(yaoEntity.remark);
    }

    /**
     * Offers three ways of taking the medicine and preselects the first. Confirming stores the
     * chosen label as takeTheWay and shows it; cancel leaves the entity unchanged.
     */
    private void chooseYaoDialog()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.yao_select_1));
        list.add(getString(R.string.yao_select_2));
        list.add(getString(R.string.yao_select_3));

        showSelectDialog(getString(R.string.me_yao_label3), 0, list, new BottomSelectDialog.IBottomDialogInteface()
        {
            @Override
            public void confirmClick(String result)
            {
                yaoEntity.takeTheWay = result;
                fangItem.setRightText(result);
            }

            @Override
            public void cancelClick()
            {

            }
        });
    }

    /**
     * Shared bottom sheet. The dialog is shown first, then its window is widened to the screen
     * width and pinned to the bottom edge.
     */
    private void showSelectDialog(String title, int defaultSelect, ArrayList<String> datas, final BottomSelectDialog.IBottomDialogInteface select)
    {
        final BottomSelectDialog dialog = new BottomSelectDialog(this, R.style.BottomDialog);
        dialog.initData(title, datas, defaultSelect, select);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this); // 设置宽度
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void showDeleteDialog()
    {
        // Only the confirm button has a callback; the other is null. Confirm deletes when the
        // entity has a server id; an unsaved entity gets the yao_time_tips1 toast instead. The
        // dialog is dismissed in both cases.
        DialogHelper.showHintDialog3(this, getString(R.string.yao_del_title), getString(R.string.yao_del_msg), getString(R.string.cancel), getString(R.string.confirm), new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction)
            {
                if ( yaoEntity != null && !TextUtils.isEmpty(yaoEntity.id))
                {
                    doRequestDel(yaoEntity.id);
                }else
                {
                    AppToastUtil.showShortToast(AddYaoAct.this, getString(R.string.yao_time_tips1));
                }
                materialDialog.dismiss();
            }
        }, null, R.color.main_theme_color);
    }

    /**
     * Two-column dose picker with seven amounts from 0.25 to 4 and four unit labels, both starting
     * at index 0. It is sized and placed like showSelectDialog.
     */
    private void chooseJLDialog()
    {
        ArrayList<String> amounts = new ArrayList<>();
        amounts.add("0.25");
        amounts.add("0.5");
        amounts.add("0.75");
        amounts.add("1");
        amounts.add("2");
        amounts.add("3");
        amounts.add("4");

        ArrayList<String> units = new ArrayList<>();
        units.add(getString(R.string.ji_select_1));
        units.add(getString(R.string.ji_select_2));
        units.add(getString(R.string.ji_select_3));
        units.add(getString(R.string.ji_select_4));

        final XueYaSelectDialog dialog = new XueYaSelectDialog(this, R.style.BottomDialog);
        dialog.initData(getString(R.string.me_yao_label4), units, 0, amounts, 0, new XueYaSelectDialog.IBottomDialogInteface()
        {
            @Override
            public void confirmClick(String selectHigh, String selectLow)
            {

                // The dosage string is selectLow directly followed by selectHigh with no
                // separator, and is stored on the entity and the row together.
                String result = selectLow + selectHigh ;
                yaoEntity.dosage = result;
                jiItem.setRightText(result);
            }

            @Override
            public void cancelClick()
            {

            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this); // 设置宽度
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void pickTime()
    {
        // At most six times per medicine. At six the picker is not opened and a toast is shown
        // instead.
        if (times.size() == 6)
        {
            AppToastUtil.showShortToast(AddYaoAct.this , getString(R.string.yao_time_tips));
        }else
        {
            Calendar cal = Calendar.getInstance();
            // The picker starts at the current time in 24-hour mode, so hour arrives as 0–23.
            TimePickerDialog dialog = new TimePickerDialog(this, R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute)
                {
                    addTime(hour,minute);
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
            dialog.show();
        }

    }

    /**
     * Formats as zero-padded "HH:mm", then re-sorts; the fixed width makes string order match
     * clock order. For example, hour 7 minute 5 gives "07:05", which sorts before "13:30".
     * Duplicate times are not filtered.
     */
    private void addTime(int hour, int minute)
    {
        String hourStr = String.valueOf(hour);
        String minuStr = String.valueOf(minute);

        String result = hour < 10 ? "0"+hour : hourStr ;
        result = result + ":" +  (minute < 10 ? "0"+minute : minuStr) ;

        times.add(result);
        Collections.sort(times);
        yaoAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the generic text editor with the field's current value. The edited text comes back in
     * the "input" extra to onActivityResult under the given request code.
     */
    private void gotoIunputAct(int requestCode, String title, String str)
    {
        Intent intent = new Intent(this, EditInputAct.class);
        intent.putExtra("title", title);
        intent.putExtra("value", str);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.right_layer:
                showDeleteDialog();
                break;
            case R.id.time_item:
                pickTime();
                break;
            case R.id.name_item:
                gotoIunputAct(REQUEST_EDIT_NAME, getString(R.string.me_yao_label1), yaoEntity.medicineName);
                break;
            case R.id.fang_item:
                chooseYaoDialog();
                break;
            case R.id.ji_item:
                chooseJLDialog();
                break;
            case R.id.model_item:
                // YaoTimeAct receives the current weeks JSON and answers under REQUEST_EDIT_MODEL.
                Intent intent = new Intent(this, YaoTimeAct.class);
                intent.putExtra("weeks",yaoEntity.weeks);
                startActivityForResult(intent, REQUEST_EDIT_MODEL);
                break;
            case R.id.status_item:
                gotoIunputAct(REQUEST_EDIT_STATUS, getString(R.string.me_yao_label2), yaoEntity.correspondingSymptoms);
                break;
            case R.id.remrak_item:
                gotoIunputAct(REQUEST_EDIT_REMARK, getString(R.string.me_yao_label7), yaoEntity.remark);
                break;
            case R.id.tv_save:
                // isEdit decides between a PUT update of the existing record and a POST that
                // creates a new one.
                if (isEdit)
                {
                    doRequestUpdate();
                }else
                {
                    doRequestAdd();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a null data intent is ignored. resultCode is not checked, so any returned intent
        // overwrites the field, and a missing extra sets it to null.
        if ( data == null )
        {
            return;
        }

        switch (requestCode)
        {
            case REQUEST_EDIT_NAME:
                String name = data.getStringExtra("input");
                yaoEntity.medicineName = name;
                nameItem.setRightText(name);
                break;
            case REQUEST_EDIT_STATUS:
                String ill = data.getStringExtra("input");
                yaoEntity.correspondingSymptoms = ill;
                statusItem.setRightText(ill);
                break;
            case REQUEST_EDIT_REMARK:
                String remark = data.getStringExtra("input");
                yaoEntity.remark = remark;
                remrakItem.setRightText(remark);
                break;
            case REQUEST_EDIT_MODEL:
                // "result" holds the new weeks JSON for the server and "showList" the ready-made
                // display text, so no label mapping is repeated here.
                String weeks = data.getStringExtra("result");
                String showList = data.getStringExtra("showList");
                yaoEntity.weeks = weeks;
                modelItem.setRightText(showList);
                break;
        }

    }

    /**
     * Builds POST parameters from the entity and the times list. Unset fields are sent as null
     * values.
     */
    private void doRequestAdd()
    {
        if ( yaoEntity != null )
        {
            // times is sent as a JSON string such as ["08:00"], while weeks is forwarded as the
            // JSON string it already is.
            String times = new Gson().toJson(this.times);

            Map<String,Object> params = new HashMap<>();
            params.put("medicineName",yaoEntity.medicineName);
            params.put("correspondingSymptoms",yaoEntity.correspondingSymptoms);
            params.put("dosage",yaoEntity.dosage);
            params.put("takeTheWay",yaoEntity.takeTheWay);
            params.put("remark",yaoEntity.remark);
            params.put("weeks",yaoEntity.weeks);
            params.put("times",times);

            loadingPager.startLoading();
            OkHttpManager.getInstance().postByAsyn(HttpConstants.MEDICINE_ADD_URL, params, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String responseStr)
                {
                    try {
                        // The loader is stopped first, so it is hidden even when the response
                        // fails to parse.
                        loadingPager.stopLoading();
                        LogUtil.d(TAG,"doRequestAdd:"+responseStr);

                        JSONObject jsonObject = new JSONObject(responseStr);
                        String msg = jsonObject.optString("errDesc");

                        // A matching ret closes the screen with result 1 so the caller can
                        // refresh. errDesc is toasted whether or not ret matched.
                        if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK)
                        {
                            setResult(1, new Intent());
                            finish();
                        }
                        AppToastUtil.showShortToast(AddYaoAct.this, msg);

                    }catch (Exception e)
                    {
                        // A body that is not valid JSON is reported with the network error text.
                        AppToastUtil.showShortToast(AddYaoAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG,"doRequestAdd:"+e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    // Transport failures hide the loader and keep the screen open, so the user can
                    // retry save.
                    loadingPager.stopLoading();
                    AppToastUtil.showShortToast(AddYaoAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG,"doRequestAdd:"+e.toString());
                }
            });
        }else
        {
            AppToastUtil.showShortToast(this, getString(R.string.network_error));
        }
    }

    /**
     * Deletes by appending the id to the delete URL with an empty parameter map. Success and
     * failure handling match doRequestAdd.
     */
    private void doRequestDel(String id)
    {
        loadingPager.startLoading();
        HashMap<String,Object> params = new HashMap<>();
        String requestUrl = HttpConstants.MEDICINE_DEL_URL + id;
        OkHttpManager.getInstance().deleteByAsyn(requestUrl, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String responseStr)
            {
                try {
                    loadingPager.stopLoading();
                    LogUtil.d(TAG,"doRequestDel:" + responseStr);

                    JSONObject jsonObject = new JSONObject(responseStr);
                    String msg = jsonObject.optString("errDesc");
                    if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK)
                    {
                        setResult(1, new Intent());
                        finish();
                    }
                    AppToastUtil.showShortToast(AddYaoAct.this, msg);


                }catch (Exception e)
                {
                    AppToastUtil.showShortToast(AddYaoAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG,"doRequestDel:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadingPager.stopLoading();
                AppToastUtil.showShortToast(AddYaoAct.this, getString(R.string.network_error));
                LogUtil.e(TAG,"doRequestDel:" + e.toString());
            }
        });

    }

    /**
     * An update needs the server id. It is sent as "id" over PUT with the same fields as an add;
     * without an id only the yao_time_tips1 toast is shown.
     */
    private void doRequestUpdate()
    {
        if ( yaoEntity != null && !TextUtils.isEmpty(yaoEntity.id))
        {
            String times = new Gson().toJson(this.times);

            Map<String,Object> params = new HashMap<>();
            params.put("id",yaoEntity.id);
            params.put("medicineName",yaoEntity.medicineName);
            params.put("correspondingSymptoms",yaoEntity.correspondingSymptoms);
            params.put("dosage",yaoEntity.dosage);
            params.put("takeTheWay",yaoEntity.takeTheWay);
            params.put("remark",yaoEntity.remark);
            params.put("weeks",yaoEntity.weeks);
            params.put("times",times);

            loadingPager.startLoading();
            OkHttpManager.getInstance().putByAsyn(HttpConstants.MEDICINE_UPDATE_URL, params, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String responseStr)
                {
                    try {
                        loadingPager.stopLoading();
                        LogUtil.d(TAG,"doRequestUpdate:"+responseStr);


                        JSONObject jsonObject = new JSONObject(responseStr);
                        String msg = jsonObject.optString("errDesc");

                        // Same outcome rule as add: result 1 and finish on a matching ret, with
                        // errDesc toasted in every parsed case.
                        if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK)
                        {
                            setResult(1, new Intent());
                            finish();
                        }
                        AppToastUtil.showShortToast(AddYaoAct.this, msg);

                    }catch (Exception e)
                    {
                        AppToastUtil.showShortToast(AddYaoAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG,"doRequestUpdate:"+e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    loadingPager.stopLoading();
                    AppToastUtil.showShortToast(AddYaoAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG,"doRequestUpdate:"+e.toString());
                }
            });
        }else
        {
            AppToastUtil.showShortToast(this, getString(R.string.yao_time_tips1));
        }
    }
}
