/*
 * Lists sport records from the server ten at a time, with pull-to-refresh, loading of the next
 * page when the list is scrolled to its end, a long-press dialog that deletes a record and a tap
 * that opens the record's report. Every load goes through loadData, which sets inLoading and the
 * spinner before the request; the callbacks clear them and append parsed rows to datas, the list
 * the adapter reads. Refresh and a successful delete both reset page to 1 and clear datas before
 * reloading, so the reload starts from an empty list.
 */
package com.jalroto.hx.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.adapter.StatisticsHisAdapter;
import com.jalroto.hx.entity.StatisticsHisEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 统计数据列表
 */

public class StatisticsHistoryAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {
    public final String TAG = StatisticsHistoryAct.class.getSimpleName();
    private ListView lvData;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private StatisticsHisAdapter adapter;
    /**
     * Shared with the adapter, which reads it directly; each change here is followed by a
     * notifyDataSetChanged call.
     */
    private List<StatisticsHisEntity> datas = new ArrayList<>();

    /**
     * Page size sent as recordNumber, and also the minimum row count before reaching the end of
     * the list fetches the next page.
     */
    private int maxItemCount = 10;
    /**
     * isBottom stops repeated page requests while the list stays at its end; inLoading stops a new
     * one while a request is in flight.
     */
    private boolean isBottom = false;
    private boolean inLoading = false;
    /**
     * One-based page number, raised by scrolling and reset to 1 by refresh and by delete.
     */
    private int page = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_statistics_history);

        lvData = findViewById(R.id.lv_data);
        mSwipeRefreshLayout = findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        adapter = new StatisticsHisAdapter(this, datas);
        lvData.setAdapter(adapter);
        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is used as the index into datas, as in the tap handler.
                StatisticsHisEntity entity = datas.get((int) id);
                if (entity != null)
                showDeleteDialog(entity.id);
                return true;
            }
        });
        initListView();

        loadData();
    }

    @Override
    public void onRefresh() {
        // After 500 ms the list is emptied and redrawn before page 1 is requested, so the new
        // first page replaces the old rows rather than being appended to them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                datas.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                loadData();
            }
        }, 500);
    }

    private void initListView() {
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is fetched only once the list holds at least ten rows and the last
                // one is visible: with 10 rows, first visible 4 and 6 visible, 4 + 6 = 10, so page
                // goes to 2. Scrolling away from the end clears isBottom so the next arrival can
                // load again.
                if (totalItemCount >= maxItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
                    //上拉加载
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        page++;
                        loadData();
                    }
                } else {
                    isBottom = false;
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = (int) id;
                StatisticsHisEntity entity = datas.get(pos);
                if (entity != null) {
                    Intent intent = new Intent(StatisticsHistoryAct.this, ReportDetailNewAct.class);
                    intent.putExtra("id", entity.id);
                    intent.putExtra("off_line", entity.off_line);
                    intent.putExtra("is_analyze", entity.is_analyze);
                    // pos goes out with the request and comes back in onActivityResult to find the
                    // row to update.
                    intent.putExtra("pos", pos);
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    private void loadData() {
        inLoading = true;
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGetList(page, maxItemCount);
    }

    private void doRequestGetList(int page, int recordNumber) {
        Map<String, Object> map = new HashMap<>();
        map.put("page", String.valueOf(page));
        map.put("recordNumber", String.valueOf(recordNumber));
        OkHttpManager.getInstance().getByAsyn(HttpConstants.SPORT_LIST_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    Log.d(TAG, "register callback" + response);
                    // Loading state is cleared before parsing, so a malformed body still lets the
                    // next page or refresh start.
                    inLoading = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success errDesc carries the JSON array of records rather than a
                        // message; the parsed rows are appended after those already loaded.
                        List<StatisticsHisEntity> list = new Gson().fromJson(errDesc, new TypeToken<List<StatisticsHisEntity>>() {
                        }.getType());
                        if (list != null) {
                            datas.addAll(list);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else {
                        // On a non-OK ret, errDesc is the server's message and is shown as is.
                        AppToastUtil.showShortToast(StatisticsHistoryAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(StatisticsHistoryAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Clears the same state as onSuccess so a failed request does not block further
                // loads.
                inLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                AppToastUtil.showShortToast(StatisticsHistoryAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 matches the request code used when opening ReportDetailNewAct; a result without pos
        // leaves the list unchanged.
        if (requestCode == 100 && data != null) {
            int pos = data.getIntExtra("pos", -1);
            int xlm = data.getIntExtra("xlm", -1);
            if (pos != -1) {
                StatisticsHisEntity entity = datas.get(pos);
                if (entity != null) {
                    // The report screen hands back xlm, -1 if absent, and the row is marked as
                    // analysed.
                    entity.xlm = xlm;
                    entity.is_analyze = 1;
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * 删除提示框
     */
    private void showDeleteDialog(final int id) {
        DialogHelper.showHintDialog3(this, getString(R.string.report_del_title), getString(R.string.report_del_msg),
                getString(R.string.cancel),
                getString(R.string.confirm),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only the confirm button has a callback; the cancel action gets null.
                        doRequestDelDetail(id);
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);
    }

    private void doRequestDelDetail(final int id) {

        HashMap<String, Object> map = new HashMap<>();
        // The record id is appended to the common sport URL and sent as a DELETE with no
        // parameters.
        String url = HttpConstants.SPORT_COMMON_URL + id;
        OkHttpManager.getInstance().deleteByAsyn(url, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    Log.d(TAG, response);
                    JSONObject json = new JSONObject(response);

                    int ret = json.optInt("ret");
                    String msg = json.optString("errDesc");
                    // The server's errDesc is shown whether or not the delete succeeded.
                    AppToastUtil.showShortToast(StatisticsHistoryAct.this, msg);
                    if (ret == HttpConstants.serverRequestOK) {
                        // A successful delete reloads from page 1 instead of removing one row, so
                        // paging restarts against the server's new list.
                        page = 1;
                        datas.clear();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        loadData();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(StatisticsHistoryAct.this, getString(R.string.default_error_msg));
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure only logs and shows a toast; the list is left as it was.
                LogUtil.i(TAG, "onError:"
                        + e);
                AppToastUtil.showShortToast(StatisticsHistoryAct.this, getString(R.string.default_error_msg));
            }
        });

    }
}
