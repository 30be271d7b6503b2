/*
 * Renders bind-step rows, each showing a step's text with either a spinner while the step is
 * pending or a state icon once it is done. It reads the caller's list directly, so after
 * notifyDataSetChanged it shows whatever was last appended.
 */
package com.jalroto.amsu_lib_ble2.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.entity.BleBind;

import java.util.ArrayList;
import java.util.List;

public class BleBindDeviceAdapter extends BaseAdapter {

    /**
     * Stays an empty list only when null is passed; otherwise it is the caller's list itself.
     */
    private List<BleBind> bindList = new ArrayList<>();

    private Context context;

    public BleBindDeviceAdapter(Context context, List<BleBind> list) {
        this.context = context;
        if(list!=null)
            this.bindList = list;
    }

    @Override
    public int getCount() {
        return bindList.size();
    }

    @Override
    public Object getItem(int position) {
        return bindList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder holder;
        // Recycled rows carry their MyHolder as a tag, so the findViewById lookups happen only
        // when a row is first inflated.
        if (convertView != null)
            holder = (MyHolder) convertView.getTag();
        else {
            convertView = View.inflate(context, R.layout.item_ble_bind, null);
            holder = new MyHolder();
            holder.bindProgressBar = (ProgressBar) convertView.findViewById(R.id.bindProgressBar);
            holder.bindTxt = (TextView) convertView.findViewById(R.id.bindTxt);
            holder.bindStateIcon = (ImageView) convertView.findViewById(R.id.bindStateIcon);

            convertView.setTag(holder);
        }

        BleBind bleBindInfo = (BleBind) getItem(position);
        // A null entry leaves the recycled row showing whatever it held before.
        if(bleBindInfo != null){
            boolean state = bleBindInfo.state;
            String content = bleBindInfo.content;
            holder.bindTxt.setText(content);
            // Exactly one of the icon and the spinner is visible: state true shows the icon and
            // false shows the spinner.
            if(state){
                holder.bindStateIcon.setVisibility(View.VISIBLE);
                holder.bindProgressBar.setVisibility(View.GONE);
            }else{
                holder.bindProgressBar.setVisibility(View.VISIBLE);
                holder.bindStateIcon.setVisibility(View.GONE);
            }


        }

        return convertView;
    }


    class MyHolder {
        ProgressBar bindProgressBar;
        ImageView bindStateIcon;
        TextView bindTxt;
    }
}
