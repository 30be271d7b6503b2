/*
 * Builds the list rows for bound devices, showing each device's name and a connected or
 * unconnected status. getView reuses recycled rows through a ViewHolder. It then compares the
 * row's MAC with the shared BleMainProxy.BLE_CUR_CONNECT, gated by the StatusConstants.BLE_CONNECT
 * flag, to pick the status. That shared state is read only when a row is built, and the adapter
 * keeps the caller's list reference. After changing the list or the connection state,
 * notifyDataSetChanged must be called to refresh the rows.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import java.util.List;

public class BleBindAdapter extends BaseAdapter {
    //上下文
    private Context context;
    //数据集合
    private List<BleDevice> datas;

    public BleBindAdapter(Context context, List<BleDevice> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView, which index datas directly, are
        // then never reached.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows skip the inflate and findViewById work by reading the holder back from the
        // view's tag; inflating with a null parent drops the layout root's layout params.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.v_ble_bind_item, null);
            holder.tvBleName = (TextView) convertView.findViewById(R.id.tv_ble_name);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_ble_status);
            holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_ble);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BleDevice device = datas.get(position);
        holder.tvBleName.setText(device.getLEName());
        BleDevice CUR_CONNECT = BleMainProxy.BLE_CUR_CONNECT;
        // A row shows connected only when a current device is recorded, the global flag is true
        // and the MACs match exactly. A device with a null MAC never shows connected, even if the
        // current device's MAC is also null.
        boolean isConnect = StatusConstants.BLE_CONNECT;
        if (CUR_CONNECT != null && isConnect) {
            if (device.getMac()!=null && TextUtils.equals(CUR_CONNECT.getMac(), device.getMac())) {
                // Connected rows always use the icon_bind logo, whatever getIsDB returns.
                holder.ivLogo.setImageResource(R.drawable.icon_bind);
                setConnect(holder.tvStatus);
            } else {
                setDisconnect(holder.tvStatus, context.getString(R.string.unconnected),holder.ivLogo,
                        device.getIsDB());
            }
        } else {
            setDisconnect(holder.tvStatus, context.getString(R.string.unconnected),holder.ivLogo,
                    device.getIsDB());
        }
        return convertView;
    }


    /**
     * 设置连接状态
     */
    private void setConnect(TextView tvStatus) {
        tvStatus.setText(context.getString(R.string.connected));
        tvStatus.setTextColor(context.getResources().getColor(R.color.main_color));
        Drawable d = context.getResources().getDrawable(R.drawable.icon_ble_connect);
        // setCompoundDrawables draws nothing without bounds, so the drawable is first sized to its
        // minimum width and height.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        tvStatus.setCompoundDrawables(d, null, null, null);
    }

    /**
     * 设置断开连接状态
     */
    private void setDisconnect(TextView tvStatus, String text, ImageView logo, boolean isDb) {
        tvStatus.setText(text);
        tvStatus.setTextColor(context.getResources().getColor(R.color.text_color_gray));
        // Rows are recycled, so a connect drawable left from an earlier use of this view has to be
        // cleared here.
        tvStatus.setCompoundDrawables(null, null, null, null);
        tvStatus.setCompoundDrawablePadding(10);
        // isDb selects the wode_xindiantie logo; all other unconnected devices get icon_bind.
        if (isDb) {
            logo.setImageResource(R.drawable.wode_xindiantie);
        } else {
            logo.setImageResource(R.drawable.icon_bind);
        }
    }

    class ViewHolder {
        TextView tvStatus;
        TextView tvBleName;
        ImageView ivLogo;
    }
}
