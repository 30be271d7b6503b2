/*
 * Shows a list of SelectEntity items in a RecyclerView, each row with a name, a mark and a
 * divider. The caller passes the list in, sets the chosen value with setSelect and registers a
 * SelectImp with setSelectImp. Binding then shows the mark only on rows whose value equals that
 * choice and forwards each row tap to the listener.
 */
package com.jalroto.hx.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.SelectEntity;

import java.util.List;

public class SelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<SelectEntity> list;
    private SelectImp selectImp;
    /**
     * Compared against each item's value on bind. setSelect only stores it, so rows already on
     * screen change only when they are bound again, e.g. after notifyDataSetChanged.
     */
    private String select;

    public void setSelect(String select) {
        this.select = select;
    }

    public SelectAdapter(Context context, List<SelectEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.v_select_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            // Binding also hides the divider on the last row, e.g. with 5 items only position 4
            // has no divider.
            final SelectEntity itemEntity = list.get(position);
            // The listener is set again on every bind because holders are recycled across
            // positions. selectImp is read at tap time, so a listener set after binding still gets
            // the tap.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectImp != null) {
                        selectImp.itemClick(itemEntity);
                    }
                }
            });
            // TextUtils.equals treats two nulls as equal, so with no choice set, a row whose value
            // is null is also marked.
            if (TextUtils.equals(select, itemEntity.value)) {
                ((ItemViewHolder) holder).ivSelect.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).ivSelect.setVisibility(View.GONE);
            }
            ((ItemViewHolder) holder).tvName.setText(itemEntity.name);
            ((ItemViewHolder) holder).line.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before data arrives.
        return list == null ? 0 : list.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        View ivSelect;
        View line;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            ivSelect = itemView.findViewById(R.id.iv_icon);
            line = itemView.findViewById(R.id.line);
        }
    }

    public void setSelectImp(SelectImp selectImp) {
        this.selectImp = selectImp;
    }

    public interface SelectImp {
        void itemClick(SelectEntity entity);
    }
}
