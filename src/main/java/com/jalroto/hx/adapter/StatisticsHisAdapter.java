/*
 * Fills a ListView with history rows built from StatisticsHisEntity. getView reuses a recycled row
 * through the ViewHolder stored in its tag, then writes the entry's date, time of day, status text
 * and mode icon into it.
 */
package com.jalroto.hx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.StatisticsHisEntity;
import com.jalroto.hx.util.DateUtil;

import java.util.List;

public class StatisticsHisAdapter extends BaseAdapter {

    private Context context;
    private List<StatisticsHisEntity> datas;

    public StatisticsHisAdapter(Context context, List<StatisticsHisEntity> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids do not stay with an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates the row and looks up its child views only for a new row. Recycled rows carry
        // their holder in the tag set below, so findViewById runs once per row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.v_statistics_his_item, null);
            holder.tvStatus = convertView.findViewById(R.id.tv_status);
            holder.tvTime = convertView.findViewById(R.id.tv_time);
            holder.ivType = convertView.findViewById(R.id.iv_type);
            holder.tvTime1 = convertView.findViewById(R.id.tv_time1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StatisticsHisEntity entity = datas.get(position);
        // The same timestamp is formatted twice: once with a year-month-day pattern and once as
        // hour:minute.
        holder.tvTime.setText(DateUtil.getTimeFormat(entity.timestamp, "yyyy年MM月dd日"));
        holder.tvTime1.setText(DateUtil.getTimeFormat(entity.timestamp, "HH:mm"));
        String statsu;
        // An is_analyze of 0 shows the fixed report text. Any other value fills the statistics_xlm
        // format with xlm, e.g. xlm 12 is passed in as the string "12".
        if(entity.is_analyze==0){
            statsu=context.getString(R.string.statistics_report);
        }else {
            statsu=String.format(context.getString(R.string.statistics_xlm),String.valueOf(entity.xlm));
        }
        holder.tvStatus.setText(statsu);
        // Only an off_line of exactly 1 picks the home_lixian icon; 0 or any other value picks
        // home_shishi.
        if(entity.off_line==1){
            holder.ivType.setImageResource(R.drawable.home_lixian);
        }else {
            holder.ivType.setImageResource(R.drawable.home_shishi);
        }

        return convertView;
    }

    class ViewHolder {
        TextView tvTime;
        TextView tvTime1;
        TextView tvStatus;
        ImageView ivType;
    }
}
