/*
 * Lists area names from a List of AreaModel, one text row per entry, reusing inflated rows through
 * a Holder kept in the view tag.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.model.AreaModel;

import java.util.List;

/**
 * 自定义地址列表适配器. @Class Name AreaAdapter
 */
public class AreaAdapter extends BaseAdapter {
    private final String TAG = "AreaAdapter";

    List<AreaModel> mAddressSet;

    private LayoutInflater mInflater;

    public AreaAdapter(Context context, List<AreaModel> mAddressSet) {
        this.mAddressSet = mAddressSet;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mAddressSet.size();
    }

    @Override
    public AreaModel getItem(int position) {
        return mAddressSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh Holder is built each call but is replaced by the tagged one when a row is
        // recycled, so only new rows keep it.
        Holder holder = new Holder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.address_list_item, null);
            holder.addressName = (TextView) convertView.findViewById(R.id.address_name);
            holder.moreIcon = (ImageView) convertView.findViewById(R.id.more_icon);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        AreaModel address = mAddressSet.get(position);
        // Only the name is bound; the row's icon keeps whatever the layout gives it.
        holder.addressName.setText(address.getArea_name());

        return convertView;
    }

    /**
     * Swaps the backing list without notifying, so callers need notifyDataSetChanged afterwards
     * for the list view to redraw with the new areas.
     */
    public void setData(List<AreaModel> mAddressSet) {
        this.mAddressSet = mAddressSet;
    }

    private class Holder {
        TextView addressName;
        ImageView moreIcon;
    }

}
