/*
 * Shows a list of CityQuestionModel entries as rows of the new_city_business_item layout. getView
 * reuses a recycled row through its ViewHolder tag, then fills in the title, the display name, the
 * origin, the reply count, the time, the image grid, the avatar, the unread dot and the reward
 * from the question at that position. When FriendListCache holds the owner as an ADDED friend,
 * that friend's nickname is shown instead of the question's own. Avatar taps go to the listener
 * passed in, and taps on blank grid space open CityQuestionDetailActivity. setDataSource only
 * swaps the list, so the caller must then call notifyDataSetChanged.
 */
package com.dalnovex.goutong.adapter;

import com.dalnovex.goutong.utils.GTServerConfig;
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
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.ExtendPhotoGridView;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.util.List;

public class NewCityBusinessListAdapter extends BaseAdapter {
	private Context mContext;
	private List<CityQuestionModel> mlist;
	private FriendListCache friendlistCache;
	/**
	 * Overwritten on every getView call, so it only points at the row being bound right now; the
	 * listeners capture the question rather than this field.
	 */
	private ViewHolder holder;
	private ImageLoader loader;
	/**
	 * May be null, and then avatar taps do nothing.
	 */
	private CityQuestionListAdapter.RequestItemEventListener mItemEventListener;
	private static final int ME = 0;
	private static final int OTHER = 1;

	public NewCityBusinessListAdapter(Context mContext,
			List<CityQuestionModel> mlist,
			CityQuestionListAdapter.RequestItemEventListener mItemEventListener) {
		this.mContext = mContext;
		this.mlist = mlist;
		this.mItemEventListener = mItemEventListener;
		loader = ImageLoader.getInstance(mContext);
		friendlistCache = FriendListCache.getInstance(mContext);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, but getItem and getView still need a non-null list.
		return mlist == null ? 0 : mlist.size();
	}

	public Object getItem(int position) {
		return mlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so that the avatar click listener created below can capture it.
		final CityQuestionModel question = mlist.get(position);
		// A recycled row carries the ViewHolder it was given when first inflated, which saves
		// repeating the findViewById lookups.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {

			convertView = View.inflate(mContext,
					R.layout.new_city_business_item, null);
			holder = new ViewHolder();
			holder.ivHead = (RoundCornerImageView) convertView
					.findViewById(R.id.ivHead);
			holder.tvQuestion = (TextView) convertView
					.findViewById(R.id.tvQuestion);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvDescription = (TextView) convertView
					.findViewById(R.id.tvDescription);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvHelpCount = (TextView) convertView
					.findViewById(R.id.help_count_tx);
			holder.glPictures = (ExtendPhotoGridView) convertView
					.findViewById(R.id.glPictures);
			holder.tvReward = (TextView) convertView.findViewById(R.id.tvReward);
			holder.ivReward = (ImageView) convertView.findViewById(R.id.ivReward);
			convertView.setTag(holder);
		}
		// 头像
		holder.ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemEventListener != null) {
					// An owner number equal to this literal sends no avatar callback; the same
					// literal selects the system icon further down.
					if (!question.getOwnerMsisdn().equalsIgnoreCase(
							"99999999999")) {
						mItemEventListener.onAvatarClicked(false,
								question.getOwnerMsisdn());
					}
				}
			}
		});

		holder.tvQuestion.setText(question.getQuestionTitle());
		String nickName = question.getNickName();
		// The cache key is the owner number, "@", then the XMPP address; for example, owner 1001
		// and address host give "1001@host".
		FriendModel friendModel = friendlistCache.getFriendByKey(question
				.getOwnerMsisdn() + "@" + GTServerConfig.getXmppAddress());
		// Only an ADDED friend replaces the question's nickname; a missing entry or any other
		// status keeps getNickName().
		if (friendModel != null
				&& friendModel.getFriendStatus() == AgentElements.FriendStatus.ADDED) {
			nickName = friendModel.getNickName();
		}

		holder.tvName.setText(nickName);
		holder.tvDescription.setText("Ta来自" + question.getOwnerAddress());
		holder.tvHelpCount.setText("回复(" + question.getAnswerCount() + ")");

		holder.tvTime.setVisibility(View.VISIBLE);
		String imgUrls = question.getImgUrls();

		// A null or empty string hides the grid; otherwise split on commas, so "a.jpg,b.jpg" gives
		// two cells.
		if ((imgUrls != null) && !imgUrls.isEmpty()) {
			String[] imgUrlArray = imgUrls.split(",");
			GalleryListAdapter gAdapter = new GalleryListAdapter(mContext,
					imgUrlArray);
			holder.glPictures.setAdapter(gAdapter);
			holder.glPictures.setOnTouchBlankPositionListener(new BlankButtonListener(question));
			holder.glPictures.setVisibility(View.VISIBLE);
		} else {
			// Hiding here matters because a recycled row may still hold the grid of an earlier
			// question.
			holder.glPictures.setVisibility(View.GONE);
		}

		String sortTime = question.getSortTime();
		holder.tvTime.setText(DateUtil.doGoutongTimeInList(sortTime));

		// A null or empty owner number leaves ivHead with whatever image it already had.
		if ((question.getOwnerMsisdn() != null)
				&& !question.getOwnerMsisdn().isEmpty()) {
			if (question.getOwnerMsisdn().equalsIgnoreCase("99999999999")) {
				holder.ivHead.setImageResource(R.drawable.system_icon);
			} else {
				// Loads the owner's head photo, with default_head shown until it arrives or if it
				// fails.
				loader.displayImage(ImageUtil.getHeadPhotoImgUrl(mContext,
						question.getOwnerMsisdn()), holder.ivHead,
						R.drawable.default_head);
			}
		}

		// Both branches set the flag, so a recycled avatar never keeps a stale red dot.
		if (question.getUnreadCount() > 0) {
			holder.ivHead.setShowRedBall(true);
		} else {
			holder.ivHead.setShowRedBall(false);
		}

		//显示赏金信息
		if(question.getPrice() > 0) {
			// A price above zero shows the icon and the amount; zero or less hides both. The "" +
			// price turns the number into text (20 gives "20"), since setText with an int would be
			// read as a resource id.
			holder.ivReward.setVisibility(View.VISIBLE);
			holder.tvReward.setVisibility(View.VISIBLE);
			holder.tvReward.setText("" + question.getPrice());
		} else {
			holder.ivReward.setVisibility(View.GONE);
			holder.tvReward.setVisibility(View.GONE);
		}
		if (position == mlist.size() - 1) {
		}
		return convertView;
	}

	class BlankButtonListener implements ExtendPhotoGridView.OnTouchBlankPositionListener{

		private CityQuestionModel model = null;
		/**
		 * Keeps the question of the row this grid was bound to; a null model makes taps do
		 * nothing.
		 */
		BlankButtonListener(CityQuestionModel m) {
			model = m;
		}
		@Override
		public void onTouchBlank(MotionEvent event) {
			if(model != null) {
				// Passes the peer as the qid string and the whole model as threadModel, then
				// starts the detail screen through MainActivity with request code 100, so mContext
				// must be a MainActivity.
				Intent intent = new Intent(mContext,
						CityQuestionDetailActivity.class);
				intent.putExtra("qid", String.valueOf(model.getPeer()));
				intent.putExtra("threadModel", model);
				((MainActivity)mContext).startActivityForResult(intent, 100);
			}
		}
	}

	/**
	 * Caches the child views of one inflated row and rides on that row as its tag.
	 */
	class ViewHolder {
		private RoundCornerImageView ivHead;
		private TextView tvQuestion;
		private TextView tvName;
		private TextView tvDescription;
		private TextView tvTime;
		private TextView tvHelpCount;
		private ExtendPhotoGridView glPictures;
		private TextView tvReward;
		private ImageView ivReward;
	}

	public void setDataSource(List<CityQuestionModel> mlist) {
		// Does not refresh the list view by itself.
		this.mlist = mlist;
	}
}
