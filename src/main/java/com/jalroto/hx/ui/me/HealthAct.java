/*
 * Shows the stored user's health record and medicine list, and lets the user edit either one or
 * share a picture of the record. loadUserInfo takes the profile fields from UserUtil, while
 * doRequestGet fetches the medicines from the server and loadYaoData pushes them into the list
 * adapter. The edit and add screens are opened for a result, and onActivityResult uses the request
 * code to rerun whichever loader matches. The share icon opens SharePopupWindow, and its choice
 * drives screenShort to capture share_layer and pass it to WxShareUtils.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.view.NonScrollableListView;
import com.jalroto.hx.R;
import com.jalroto.hx.adapter.HealthYaoAdapter;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.entity.YaoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.util.WxShareUtils;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.SharePopupWindow;
import com.jalroto.hx.view.TopbarView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

public class HealthAct extends BaseAct{
    private final String TAG="HealthAct";
    private TextView tvName,tvSex,tvBMI,tvBir,
            tvTiZhi,tvBloold,tvTang,tvHeight,
            tvYa,tvWeight,tvMan,tvOther,
            tvMin,tvYao,tvYue;
    private UserInfoEntity user;
    private HealthYaoAdapter adapter;
    /**
     * Shared by reference with HealthYaoAdapter, so it is refilled in place and never replaced.
     */
    private List<YaoEntity> yaoDatas=new ArrayList<>();
    private NonScrollableListView lvYao;
    private SharePopupWindow   menuWindow;
    private View shareLayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_health_record);
        initView();
        loadUserInfo();
        doRequestGet();
    }

    private void initView(){
        topbarView= (TopbarView) findViewById(R.id.topbar);
        // Each tap builds a new popup, and the type it reports is passed to screenShort as the
        // share platform.
        topbarView.setRightIcon(R.drawable.baogao_fenxiang, new View.OnClickListener() {// 分享
            @Override
            public void onClick(View view) {
                menuWindow = new SharePopupWindow(HealthAct.this, new SharePopupWindow.ShareItemClick() {
                    @Override
                    public void onitemClick(int type) {
                        screenShort(type);
                    }
                });
                // Anchored to main_layer and shown at the bottom centre with no offset.
                menuWindow.showAtLocation((View) findViewById(R.id.main_layer),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        loadingPager= (LoadingPager) findViewById(R.id.loadingPager);
        tvName= (TextView) findViewById(R.id.tv_name);
        tvSex= (TextView) findViewById(R.id.tv_sex);
        tvBMI= (TextView) findViewById(R.id.tv_bmi);
        tvBir= (TextView) findViewById(R.id.tv_bir);
        tvTiZhi= (TextView) findViewById(R.id.tv_tizhi);
        tvBloold= (TextView) findViewById(R.id.tv_blood);
        tvTang= (TextView) findViewById(R.id.tv_tang);
        tvHeight= (TextView) findViewById(R.id.tv_height);
        tvYa= (TextView) findViewById(R.id.tv_ya);
        tvWeight= (TextView) findViewById(R.id.tv_weight);
        tvMan= (TextView) findViewById(R.id.tv_man);
        tvOther= (TextView) findViewById(R.id.tv_other);
        tvMin= (TextView) findViewById(R.id.tv_min);
        tvYao= (TextView) findViewById(R.id.tv_yao);
        tvYue= (TextView) findViewById(R.id.tv_yue);
        shareLayer= findViewById(R.id.share_layer);
        findViewById(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {// 编辑个人健康信息
                Intent intent=new Intent(HealthAct.this,MeInfoEditAct.class);
                // Request code 105 is matched in onActivityResult to re-read the user's details.
                startActivityForResult(intent,105);
            }
        });
        findViewById(R.id.tv_yao_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {// 添加药物
                Intent intent=new Intent(HealthAct.this,AddYaoAct.class);
                // Request code 106 makes onActivityResult fetch the medicine list again; the item
                // tap below reuses it.
                startActivityForResult(intent,106);
            }
        });

        lvYao= (NonScrollableListView) findViewById(R.id.lv_yao);
        adapter=new HealthYaoAdapter(HealthAct.this,yaoDatas);
        lvYao.setAdapter(adapter);
        lvYao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Indexes by the row id, not the position. The two agree only if
                // HealthYaoAdapter returns the position as the item id.
                YaoEntity yao=yaoDatas.get((int)id);
                Intent intent=new Intent(HealthAct.this,AddYaoAct.class);
                // The tapped entry goes along as the "entity" extra, so YaoEntity has to be
                // Serializable or Parcelable for Intent.putExtra to accept it.
                intent.putExtra("entity",yao);
                startActivityForResult(intent,106);
            }
        });
    }

    private void  loadUserInfo(){
        // With no stored user, a fresh UserInfoEntity is shown with its default field values
        // instead of failing on null.
        user= UserUtil.getUser();
        if(user==null)user=new UserInfoEntity();
        tvName.setText(user.nickname);
        tvBir.setText(String.format(getString(R.string.me_health_bir),UserUtil.formatBirthday(user.birthday)));
        tvWeight.setText(String.format(getString(R.string.me_health_weight),user.weight+"kg"));
        tvHeight.setText(String.format(getString(R.string.me_health_height),user.height+"cm"));
        // bfr is multiplied by 100 and cast to int, which truncates: 0.235 becomes 23.5 and then
        // shows as 23.
        tvTiZhi.setText(String.format(getString(R.string.me_health_tizhi),((int)(user.bfr*100f)+getString(R.string.bfr_unit))));
        tvMan.setText(String.format(getString(R.string.me_health_man),user.chronicIllnessHistory));
        tvYao.setText(String.format(getString(R.string.me_health_yao),user.medicationHistory));
        tvMin.setText(String.format(getString(R.string.me_health_min),user.allergicHistory));
        // Only gender 1 hides the menstrual-cycle row; every other value shows it.
        if(user.gender==1)
            tvYue.setVisibility(View.GONE);
        else {
            tvYue.setVisibility(View.VISIBLE);
            tvYue.setText(String.format(getString(R.string.me_health_yue), user.menstrualCycle));
        }
        tvOther.setText(String.format(getString(R.string.me_health_other),user.otherMedicalHistory));
        tvTang.setText(String.format(getString(R.string.me_health_tang),user.getFbg()));
        tvBMI.setText(String.format(getString(R.string.me_health_bmi),String.valueOf(user.bmi)));
        // Gender 2 is shown as female, and any other value, including 1, is shown as male.
        tvSex.setText(user.gender==2?String.format(getString(R.string.me_health_sex),getString(R.string.female))
                :String.format(getString(R.string.me_health_sex),getString(R.string.male)));
        tvBloold.setText(String.format(getString(R.string.me_health_blood),String.valueOf(user.bloodType)));
        tvYa.setText(String.format(getString(R.string.me_health_ya),user.bp));
    }

    /**
     * A null list is ignored, so the rows already shown stay. Otherwise the contents are swapped
     * in place, and the adapter, if it has been built, is told to redraw.
     */
    private void loadYaoData(List<YaoEntity> datas){
        if(datas!=null){
            yaoDatas.clear();
            yaoDatas.addAll(datas);
            if(adapter!=null)adapter.notifyDataSetChanged();
        }
    }

    private void doRequestGet(){ //查询药物数据
        HashMap<String,Object> params=new HashMap<>();
        // Sends an empty parameter map, and the result arrives in the callback below.
        OkHttpManager.getInstance().getByAsyn(HttpConstants.MEDICINE_LIST_URL, params,new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String data) {
                try{
                    LogUtil.d(TAG,"doRequestGet:"+data);
                    JSONObject json=new JSONObject(data);
                    String errDesc=json.optString("errDesc");
                    // The reply carries a ret status and an errDesc field. On success, errDesc
                    // holds the medicine list as JSON text; otherwise it is the message shown to
                    // the user.
                    if(json.optInt("ret")==HttpConstants.serverRequestOK){
                        List<YaoEntity> list=new Gson().fromJson(errDesc,new TypeToken<List<YaoEntity>>(){}.getType());
                        loadYaoData(list);
                    }else
                        AppToastUtil.showShortToast(HealthAct.this,errDesc);
                }catch (Exception e){
                    // Any JSON or Gson parse failure is reported to the user as a network error.
                    AppToastUtil.showShortToast(HealthAct.this,getString(R.string.network_error));
                    LogUtil.e(TAG,"doRequestGet:"+e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException ioe) {
                // A transport failure gets the same toast as a bad reply.
                AppToastUtil.showShortToast(HealthAct.this,getString(R.string.network_error));
                LogUtil.e(TAG,"doRequestGet:"+ioe.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A refresh happens whenever the child screen returned any
        // intent, and none happens when it returned none.
        if(data!=null) {
            if (requestCode == 105) {//编辑个人信息页
                // Re-reads from UserUtil, so it shows whatever UserUtil holds at this point.
                loadUserInfo();
            } else if (requestCode == 106) {//药物编辑页
                doRequestGet();
            }
        }
    }

    public void screenShort(int platform) {
        // Reads share_layer as currently drawn. The drawing cache stays enabled after the share.
        // The cache is null when the layer is too large for it or not yet laid out; then nothing
        // is shared.
        shareLayer.setDrawingCacheEnabled(true);
        shareLayer.buildDrawingCache();
        Bitmap cache=shareLayer.getDrawingCache();
        Bitmap bitmap=cache==null?null:Bitmap.createBitmap(cache);
        if (bitmap != null) {
            try {
                // platform is the type chosen in SharePopupWindow, and a failure while sharing is
                // only logged.
                WxShareUtils.sharePicture(HealthAct.this,bitmap,platform);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "screenShort error:" + e.toString());
            }
        }
    }
}
