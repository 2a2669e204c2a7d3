/*
 * Binds the user's own questions into my_city_question_item rows for a ListView, keeping each
 * row's child views in a ViewHolder stored as the view's tag. getView fills in the title, the help
 * count and a review or solve status label. It also sets the reward and a picture grid, and
 * touching a blank area of that grid opens CityQuestionDetailActivity with the question's peer id.
 * No avatar or owner name is shown in these rows. setDataSource swaps the backing list, and the
 * list view redraws once the adapter is notified.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.widget.ExtendPhotoGridView;

import java.util.List;

public class MyCityQuestionListAdapter extends BaseAdapter {
	private List<CityQuestionModel> mlist;
	private Context mContext;
	/**
	 * Overwritten on each getView call; it only refers to the right row during that call.
	 */
	private ViewHolder holder;
	private ImageLoader loader;

	public MyCityQuestionListAdapter(Context context,
			List<CityQuestionModel> list) {
		mContext = context;
		mlist = list;
		loader = ImageLoader.getInstance(mContext);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mlist == null ? 0 : mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions and shift when rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext,
					R.layout.my_city_question_item, null);
			holder = new ViewHolder();
			holder.tvQuestion = (TextView) convertView
					.findViewById(R.id.tvQuestion);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvReward = (TextView) convertView
					.findViewById(R.id.tvReward);
			holder.ivReward = (ImageView) convertView
					.findViewById(R.id.ivReward);
			holder.tvHelpCount = (TextView) convertView
					.findViewById(R.id.help_count_tx);
			holder.glPictures = (ExtendPhotoGridView) convertView
					.findViewById(R.id.glPictures);
			holder.tvDvider = (TextView) convertView
					.findViewById(R.id.tvDvider);
			holder.ivFlag = (TextView) convertView.findViewById(R.id.ivFlag);
			convertView.setTag(holder);
		}

		CityQuestionModel model = mlist.get(position);
		holder.tvQuestion.setText(model.getQuestionTitle());
		// The help count reads 'N people have already helped me'.
		holder.tvHelpCount.setText("已有" + model.getAnswerCount() + "人帮助我");
		// Review status 3 wins over solve status and shows 审核未通过 (review not passed) in light
		// grey. Otherwise solveStatus 1 shows 已解决 (solved) and any other value shows 未解决
		// (unsolved).
		if (model.getReviewStatus() == 3) {
			holder.ivFlag.setText("审核未通过");
			holder.ivFlag.setTextColor(mContext.getResources().getColor(
					R.color.text_light_gray));
		} else {
			if (model.getSolveStatus() == 1) {
				holder.ivFlag.setText("已解决");
				holder.ivFlag.setTextColor(mContext.getResources().getColor(
						R.color.bg_color));
			} else {
				holder.ivFlag.setText("未解决");
				holder.ivFlag.setTextColor(mContext.getResources().getColor(
						R.color.text_orange));
			}
		}

		// Both reward views are toggled together: a price of 8 shows '8', and zero or less hides
		// icon and text.
		if (model.getPrice() > 0) {
			holder.ivReward.setVisibility(View.VISIBLE);
			holder.tvReward.setVisibility(View.VISIBLE);
			holder.tvReward.setText(model.getPrice() + "");
		} else {
			holder.ivReward.setVisibility(View.GONE);
			holder.tvReward.setVisibility(View.GONE);
		}

		holder.tvTime.setVisibility(View.VISIBLE);
		String imgUrls = model.getImgUrls();
		// The comma-separated URL string becomes one grid cell per entry, so 'a.jpg,b.jpg,c.jpg'
		// gives three pictures. A null or empty string hides the grid.
		if (imgUrls != null && !imgUrls.isEmpty()) {
			String[] pictures = imgUrls.split(",");
			GalleryListAdapter galleryAdapter = new GalleryListAdapter(
					mContext, pictures);
			holder.glPictures.setAdapter(galleryAdapter);
			// The listener carries the peer id, so blank-area touches open this row's question.
			holder.glPictures
					.setOnTouchBlankPositionListener(new HelperButtonListener(
							model.getPeer()));
			holder.glPictures.setVisibility(View.VISIBLE);
		} else {

			holder.glPictures.setVisibility(View.GONE);
		}
		String timesString = model.getSortTime();
		holder.tvTime.setText(DateUtil.doGoutongTimeInList(timesString));

		if (position == mlist.size() - 1) {
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tvQuestion;
		private TextView tvTime;
		private TextView tvHelpCount;
		private ExtendPhotoGridView glPictures;
		private TextView tvReward;
		private ImageView ivReward;
		private TextView tvDvider;
		private TextView ivFlag;
	}

	/**
	 * Replaces only the list reference; call notifyDataSetChanged afterwards so the rows are
	 * rebuilt.
	 */
	public void setDataSource(List<CityQuestionModel> datas) {
		mlist = datas;
	}

	/**
	 * Starts CityQuestionDetailActivity with the peer id as the 'qid' extra when the peer is not
	 * empty.
	 */
	class HelperButtonListener implements ExtendPhotoGridView.OnTouchBlankPositionListener {

		private String mPeer;

		HelperButtonListener(String peer) {
			this.mPeer = peer;
		}

		@Override
		public void onTouchBlank(MotionEvent event) {
			if (!mPeer.isEmpty()) {
				Intent intent = new Intent(mContext,
						CityQuestionDetailActivity.class);
				intent.putExtra("qid", mPeer);
				mContext.startActivity(intent);
			}
		}
	}
}
