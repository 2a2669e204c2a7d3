package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;

/**
 * Grid cells of an icon over a name. iconIds and names are paired by index.
 */
public class ShareGridViewAdapter extends BaseAdapter {

	private int[] mIconIds;
	private String[] mNames;
	private int mLayoutId;
	private LayoutInflater mInflater;

	public ShareGridViewAdapter(Context context, int[] iconIds, String[] names) {
		this(context, iconIds, names, R.layout.gridview_item);
	}

	/**
	 * The layout must contain ivIcon and tvName. Subclasses pass their own layout.
	 */
	protected ShareGridViewAdapter(Context context, int[] iconIds, String[] names, int layoutId) {
		this.mIconIds = iconIds;
		this.mNames = names;
		this.mLayoutId = layoutId;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The count comes from the icons, so names must be at least as long or getView fails.
		return mIconIds.length;
	}

	@Override
	public String getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Reused cells keep their two views in the Holder tag.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutId, null);
			holder = new Holder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.ivIcon.setImageResource(mIconIds[position]);
		holder.tvName.setText(mNames[position]);
		return convertView;
	}

	private class Holder {
		ImageView ivIcon;
		TextView tvName;
	}

}
