/*
 * Lists medicine entries, each showing its name, the way of taking plus dosage, and the symptoms
 * it is for. The entry's times field holds a JSON array of strings, which getView parses with Gson
 * and spreads over up to six time/dosage slots in two groups. Group containers and separator views
 * are revealed as the slots fill.
 */
package com.jalroto.hx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.entity.YaoEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class HealthYaoAdapter extends BaseAdapter {
    private Context context;
    private List<YaoEntity> datas;

    /**
     * Keeps the caller's list, so getCount and getView reflect later changes to it; the list must
     * not be null.
     */
    public HealthYaoAdapter(Context context, List<YaoEntity> entities) {
        this.context = context;
        datas = entities;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call without reusing convertView, so all visibility
        // changes below start from the layout's own state rather than from a recycled row.
        View view = LayoutInflater.from(context).inflate(R.layout.v_health_yao_item, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.tvName = view.findViewById(R.id.tv_name);
        viewHolder.tvType = view.findViewById(R.id.tv_type);
        viewHolder.tvStatus = view.findViewById(R.id.tv_status);

        viewHolder.tvTime1 = view.findViewById(R.id.tv_time1);
        viewHolder.tvJI1 = view.findViewById(R.id.tv_ji1);

        viewHolder.tvTime2 = view.findViewById(R.id.tv_time2);
        viewHolder.tvJI2 = view.findViewById(R.id.tv_ji2);

        viewHolder.tvTime3 = view.findViewById(R.id.tv_time3);
        viewHolder.tvJI3 = view.findViewById(R.id.tv_ji3);

        viewHolder.tvTime4 = view.findViewById(R.id.tv_time4);
        viewHolder.tvJI4 = view.findViewById(R.id.tv_ji4);

        viewHolder.tvTime5 = view.findViewById(R.id.tv_time5);
        viewHolder.tvJI5 = view.findViewById(R.id.tv_ji5);

        viewHolder.tvTime6 = view.findViewById(R.id.tv_time6);
        viewHolder.tvJI6 = view.findViewById(R.id.tv_ji6);


        viewHolder.line1 =  view.findViewById(R.id.line_1);
        viewHolder.line2 =  view.findViewById(R.id.line_2);
        viewHolder.line3 =  view.findViewById(R.id.line_3);
        viewHolder.line4 =  view.findViewById(R.id.line_4);

        viewHolder.mainLayer1 = view.findViewById(R.id.main_layer1);
        viewHolder.mainLayer2 = view.findViewById(R.id.main_layer2);

        viewHolder.line =  view.findViewById(R.id.line);
        view.setTag(viewHolder);

        YaoEntity entity = datas.get(position);
        viewHolder.tvName.setText(entity.medicineName);
        final String dosage = entity.dosage;
        // Joins the way and the dosage with a colon, e.g. takeTheWay "oral" and dosage "2 tablets"
        // give "oral:2 tablets"; a null part prints as "null".
        String typeStr = entity.takeTheWay + ":" + dosage;
        viewHolder.tvType.setText(typeStr);
        viewHolder.tvStatus.setText(entity.correspondingSymptoms);
        // A null or empty times string skips the slots entirely and leaves them as the layout
        // defines them.
        if(!TextUtils.isEmpty(entity.times)){
            try{
                // Expects a JSON string array such as ["08:00","12:00","20:00"]; malformed JSON
                // throws and is caught below.
                List<String> list = new Gson().fromJson(entity.times, new TypeToken<List<String>>() {
                }.getType());

                if(null!= list && list.size()>0){
                    int size = list.size();
                    // Index i fills slot i+1 with that time and the entry's dosage. Index 0 also
                    // reveals mainLayer1 and line, index 3 reveals mainLayer2, and indexes 1, 2, 4
                    // and 5 reveal line1 to line4. With the three times above, slots 1 to 3 are
                    // filled and line1 and line2 are shown, while mainLayer2 keeps its layout
                    // visibility.
                    for(int i=0;i<size;i++){
                        String time = list.get(i);
                        switch (i){
                            case 0:
                                viewHolder.mainLayer1.setVisibility(View.VISIBLE);
                                viewHolder.line.setVisibility(View.VISIBLE);
                                viewHolder.tvTime1.setText(time);
                                viewHolder.tvJI1.setText(dosage);
                                break;
                            case 1:
                                viewHolder.tvTime2.setText(time);
                                viewHolder.tvJI2.setText(dosage);
                                viewHolder.line1.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                viewHolder.tvTime3.setText(time);
                                viewHolder.tvJI3.setText(dosage);
                                viewHolder.line2.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                viewHolder.mainLayer2.setVisibility(View.VISIBLE);
                                viewHolder.tvTime4.setText(time);
                                viewHolder.tvJI4.setText(dosage);
                                break;
                            case 4:
                                viewHolder.tvTime5.setText(time);
                                viewHolder.tvJI5.setText(dosage);
                                viewHolder.line3.setVisibility(View.VISIBLE);
                                break;
                            case 5:
                                viewHolder.tvTime6.setText(time);
                                viewHolder.tvJI6.setText(dosage);
                                viewHolder.line4.setVisibility(View.VISIBLE);
                                break;
                            // Times past the sixth have no slot and are ignored.
                            default:
                                break;


                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.e("HealthYaoAdapter",e.toString());
            }
        }

        return view;
    }

    /**
     * References to the row's views: six time/dosage pairs, four line views, one more line view
     * and two group containers.
     */
    class ViewHolder {
        TextView tvName;
        TextView tvType;
        TextView tvStatus;
        TextView tvTime1;
        TextView tvJI1;
        TextView tvTime2;
        TextView tvJI2;
        TextView tvTime3;
        TextView tvJI3;
        TextView tvTime4;
        TextView tvJI4;
        TextView tvTime5;
        TextView tvJI5;
        TextView tvTime6;
        TextView tvJI6;
        View line1;
        View line2;
        View line3;
        View line4;
        View line;
        View mainLayer1;
        View mainLayer2;

    }
}
