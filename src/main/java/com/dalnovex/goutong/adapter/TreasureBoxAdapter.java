/*
 * Shows TreasureBoxItem prizes as rows of gift_list_item, reusing recycled rows through their
 * ViewHolder tag. Each row shows the prize name, the win time formatted by DateUtil, the
 * description, a prize image loaded by ImageLoader, and a status badge shown only for one expiry
 * value. setDataSource swaps the list; the caller refreshes.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.TreasureBoxItem;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.AdaptiveRowsTextView;

import java.util.List;

public class TreasureBoxAdapter extends BaseAdapter {
	private Context mContext;
	private List<TreasureBoxItem> mlist;

	private ImageLoader loader;

	public TreasureBoxAdapter(Context mContext, List<TreasureBoxItem> mlist) {
		this.mContext = mContext;
		this.mlist = mlist;
		loader = ImageLoader.getInstance(mContext);
	}

	@Override
	public int getCount() {
		// No null check here, so mlist must be non-null before the list asks for rows.
		return mlist.size();
	}

	public Object getItem(int position) {
		return mlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreasureBoxItem item = mlist.get(position);
		// Local rather than a field, so each call works only with its own row's holder.
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext, R.layout.gift_list_item, null);
			holder = new ViewHolder();

			holder.tvContent = (AdaptiveRowsTextView) convertView
					.findViewById(R.id.tvContent);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
			holder.ivPrizeStatus = (ImageView) convertView
					.findViewById(R.id.ivPrizeStatus);

			convertView.setTag(holder);
		}

		holder.tvTitle.setText(item.prize_name);
		holder.tvTime.setText(DateUtil.doGoutongTimeInList(item.winprize_time));
		holder.tvContent.setText(item.prize_description);
		// Only expiry_result "0" shows the prize_status_done badge; any other value, null
		// included, hides it. Writing "0".equals keeps a null value from throwing.
		if("0".equals(item.expiry_result)){ 	//是否作废
			holder.ivPrizeStatus.setVisibility(View.VISIBLE);
			holder.ivPrizeStatus.setImageResource(R.drawable.prize_status_done); //已完成 0
		}else{
			holder.ivPrizeStatus.setVisibility(View.GONE);
		}
		// Always set visible so that a recycled row never stays hidden.
		holder.ivImg.setVisibility(View.VISIBLE);
		// Loads the small version of img_url, with qr_default as the placeholder while it loads or
		// if it fails.
		loader.displayImage(ImageUtil.getSmallImageUrl(mContext, item.img_url),
				holder.ivImg, R.drawable.qr_default);

		return convertView;
	}

	class ViewHolder {
		private AdaptiveRowsTextView tvContent;
		private TextView tvTitle;
		private TextView tvTime;
		private ImageView ivImg;
		private ImageView ivPrizeStatus;
	}

	public void setDataSource(List<TreasureBoxItem> mlist) {
		// Does not call notifyDataSetChanged, so the caller must.
		this.mlist = mlist;
	}
}
