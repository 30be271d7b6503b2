/*
 * Shows the data-sharing authorizations fetched from the server and lets the user add or revoke
 * them. The rows live in datas, which MatchUserAdapter renders. doRequestGetClient only appends to
 * datas, so every reload path clears the list and notifies the adapter first. The top-bar icon
 * opens AuthorizationAct, and a returned Intent triggers a reload. A long press asks for
 * confirmation, sends a DELETE for that entry's id, and reloads on success. The LoadingPager is
 * started before each request and stopped in its callbacks.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.adapter.MatchUserAdapter;
import com.jalroto.hx.entity.ClientEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.TopbarView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 数据授权
 */

public class MeShareAct extends BaseAct {

    private final String TAG = "MeShareAct";
    private LoadingPager loadingPager;
    /**
     * Shared by reference with the adapter, so adding to or clearing this list followed by
     * notifyDataSetChanged updates the rows.
     */
    private List<ClientEntity> datas = new ArrayList<>();
    private ListView lvData;
    private MatchUserAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_me_share);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightIcon(R.drawable.shebei_tianjia, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeShareAct.this, AuthorizationAct.class);
                // Request code 101 is matched in onActivityResult to reload the list.
                startActivityForResult(intent, 101);
            }
        });
        // The pager and adapter must exist before the first request, because its callbacks use
        // both.
        initRefreshView();
        doRequestGetClient();
    }

    private void initRefreshView() {
        loadingPager = findViewById(R.id.loadingPager);
        lvData = findViewById(R.id.lv_data);
        adapter = new MatchUserAdapter(this, datas);
        lvData.setAdapter(adapter);
        //设置ListView元素长按事件监听器
        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 长按删除数据授权
                ClientEntity clientEntity = datas.get((int) id);
                if(clientEntity != null){
                    showAuthorDialog(clientEntity.id);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    private void showAuthorDialog(final int id) {
        DialogHelper.showHintDialog3(this,
                getString(R.string.me_share_dialog1),  getString(R.string.me_share_dialog2),
                getString(R.string.cancel), getString(R.string.confirm), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The int id is sent as text and appended to the delete URL in
                        // doRequestCancel.
                        doRequestCancel(String.valueOf(id));
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);
    }

    private void doRequestGetClient() {
        HashMap<String, Object> map = new HashMap<>();
        // Started before the async call; onSuccess and onFailure each stop it.
        loadingPager.startLoading();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.AUTHOR_LIST_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d(TAG, result);
                    loadingPager.stopLoading();
                    JSONObject objectBody = new JSONObject(result);
                    String errDesc = objectBody.optString("errDesc");
                    LogUtil.d(TAG, errDesc);
                    if (objectBody.optInt("ret") == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        // On success, errDesc carries a JSON array of entries rather than a
                        // message; Gson maps it to a list of ClientEntity.
                        List<ClientEntity> list = gson.fromJson(errDesc, new TypeToken<List<ClientEntity>>() {
                        }.getType());
                        // A null or empty list leaves the current rows unchanged.
                        if (list != null && list.size() > 0) {
                            datas.addAll(list);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        AppToastUtil.showShortToast(MeShareAct.this, errDesc);
                    }
                } catch (Exception e) {
                    // Invalid JSON or a Gson mapping error lands here; the pager was already
                    // stopped at the top of onSuccess.
                    AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadingPager.stopLoading();
                AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * @param id 授权用户id
     */
    private void doRequestCancel(String id) {
        HashMap<String, Object> map = new HashMap<>();
        loadingPager.startLoading();
        // For example, the id "42" yields AUTHOR_CANCEL_URL + "/42"; the map stays empty.
        String url = HttpConstants.AUTHOR_CANCEL_URL + "/" + id;
        OkHttpManager.getInstance().deleteByAsyn(url, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d(TAG, result);
                    loadingPager.stopLoading();
                    JSONObject objectBody = new JSONObject(result);
                    String errDesc = objectBody.optString("errDesc");
                    LogUtil.d(TAG, errDesc);
                    if (objectBody.optInt("ret") == HttpConstants.serverRequestOK) {
                        // Clear first, because doRequestGetClient appends and would otherwise
                        // duplicate every row.
                        datas.clear();
                        adapter.notifyDataSetChanged();
                        doRequestGetClient();
                    }
                    // Shown after both OK and non-OK replies, with whatever errDesc the server
                    // returned.
                    AppToastUtil.showShortToast(MeShareAct.this, errDesc);
                } catch (Exception e) {
                    AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadingPager.stopLoading();
                AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code is accepted as long as an Intent came back; when no Intent is returned,
        // the list is left as it is.
        if (requestCode == 101 && data != null) {
            datas.clear();
            adapter.notifyDataSetChanged();
            doRequestGetClient();
        }
    }
}
