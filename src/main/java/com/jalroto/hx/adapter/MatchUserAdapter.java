/*
 * Lists client entries with a nickname and a formatted ID line. A card icon is shown only for
 * clients with a credentials URL, and tapping it opens CardAct with that URL as the "path" extra.
 * Rows are recycled through an ItemViewHolder stored as the view's tag.
 */
package com.jalroto.hx.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.ClientEntity;
import com.jalroto.hx.ui.me.CardAct;

import java.util.List;

public class MatchUserAdapter extends BaseAdapter {
    private Activity context;
    private List<ClientEntity> datas;

    /**
     * The context must be an Activity because the card click starts CardAct from it; the list is
     * kept by reference and must not be null.
     */
    public MatchUserAdapter(Activity context, List<ClientEntity> entities) {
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
        ItemViewHolder itemViewHolder;
        View view = null;
        // Only a fresh row looks up its child views; a recycled row takes them from its tag.
        if (convertView == null) {
            itemViewHolder = new ItemViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.v_match_item, null);
            itemViewHolder.tvName = view.findViewById(R.id.tv_name);
            itemViewHolder.tvStatus = view.findViewById(R.id.tv_status);
            itemViewHolder.tvID = view.findViewById(R.id.tv_id);
            itemViewHolder.ivCard = view.findViewById(R.id.iv_card);
            view.setTag(itemViewHolder);
        } else {
            itemViewHolder = (ItemViewHolder) convertView.getTag();

            view = convertView;
        }

        // A null entry leaves the recycled row's earlier content in place.
        ClientEntity entity = datas.get(position);
        if (null != entity) {
            itemViewHolder.tvName.setText(entity.nick_name);
            // The numeric id is turned into text and placed into the me_share_tips5 format string.
            itemViewHolder.tvID.setText(String.format(context.getString(R.string.me_share_tips5), String.valueOf(entity.id)));

            final String url = entity.credentials_url;
            if (!TextUtils.isEmpty(url)) {
                itemViewHolder.ivCard.setVisibility(View.VISIBLE);
                // The listener is set again on every bind, so a recycled row opens this entry's
                // URL rather than the URL of the row it showed before.
                itemViewHolder.ivCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,CardAct.class);
                        intent.putExtra("path",url);
                        context.startActivity(intent);
                    }
                });
            }else{
                // Hidden when the URL is null or empty, so a listener left over on a recycled row
                // cannot be tapped.
                itemViewHolder.ivCard.setVisibility(View.GONE);
            }
        }

        return view;
    }

    class ItemViewHolder {
        TextView tvName;
        TextView tvStatus;
        TextView tvID;
        ImageView ivCard;
    }
}
