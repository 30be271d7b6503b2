/*
 * Lists medication reminder times in a ListView, one string per row, and reuses recycled row
 * views.
 */
package com.jalroto.hx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalroto.hx.R;

import java.util.List;

/**
 * 用药提醒时间列表，每行一个 "HH:mm"，点击一行即删除（由页面处理）
 */
public class YaoAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> times;

    public YaoAdapter(Context context, List<String> times) {
        this.context = context;
        this.times = times;
    }

    @Override
    public int getCount() {
        // A null list shows no rows. getItem and getView read the list without this check.
        return times == null ? 0 : times.size();
    }

    @Override
    public String getItem(int position) {
        return times.get(position);
    }

    /** 页面按 id 删除，所以 id 就是位置 */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent supplies layout params, but the row isn't attached because
            // the ListView adds it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.v_yao_time_item, parent, false);
        }
        // No view holder is kept, so the lookup runs on every call and a recycled row only has its
        // text replaced.
        TextView tvTime = convertView.findViewById(R.id.tv_yao_time);
        tvTime.setText(times.get(position));
        return convertView;
    }
}
