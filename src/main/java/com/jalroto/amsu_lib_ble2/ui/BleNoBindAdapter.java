/*
 * Builds the list rows for scanned devices that are not yet bound. Each row shows the device name,
 * a three-level signal icon chosen from the RSSI, and either a note that another user has bound
 * the device or a prompt to tap and bind it. Rows are recycled through a ViewHolder kept in each
 * view's tag. Every shown field is rewritten on each call, so nothing stale carries over from a
 * recycled row.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleUtil;

import java.util.List;

public class BleNoBindAdapter extends BaseAdapter {
    private Context context;
    private List<BleDevice> datas;

    public BleNoBindAdapter(Context context, List<BleDevice> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView, which index datas directly, are
        // then never called.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.v_ble_nobind_item, null);
            holder.tvBleName = (TextView) convertView.findViewById(R.id.tv_nobind_name);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.ivWifi = (ImageView) convertView.findViewById(R.id.iv_wifi);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BleDevice device = datas.get(position);
        holder.tvBleName.setText(device.getLEName());
        int rssi = device.getRssi();
        // Values nearer 0 mean a stronger signal: -40 gives the high icon and -60 the medium one.
        // -70 or lower, and any positive value, falls through to the low icon.
        if (rssi>-50&&rssi<=0){
            holder.ivWifi.setImageResource(R.drawable.icon_wifi_h);
        } else if (rssi>-70&&rssi<=-50) {
            holder.ivWifi.setImageResource(R.drawable.icon_wifi_m);
        } else {
            holder.ivWifi.setImageResource(R.drawable.icon_wifi_l);
        }
        // BleUtil.getBindByType maps the raw bind type to an enum; every result other than
        // bindByOther shows the click-to-bind text.
        StatusConstants.DeviceBindType bindByType = BleUtil.getBindByType(device.getBindType());
        if (bindByType == StatusConstants.DeviceBindType.bindByOther) {
            holder.tvStatus.setText(context.getString(R.string.isOtherBind));
        } else {
            holder.tvStatus.setText(context.getString(R.string.click_bind));
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvStatus;
        TextView tvBleName;
        ImageView ivWifi;
    }
}
