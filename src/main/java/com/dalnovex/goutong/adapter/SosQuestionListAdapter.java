/*
 * Shows SOS city questions as rows of sos_city_question_item, with a way to delete each one.
 * getView reuses a recycled row through its ViewHolder tag and binds the title, the name, the
 * origin, the time, the image grid, the avatar, the unread dot and the reward, much like the other
 * question lists. The help button and taps on blank grid space both open
 * CityQuestionDetailActivity with the question's peer as qid. The delete button asks for
 * confirmation, deletes the question by peer through CityQuestionDbAdapter, and removes it from
 * the shared list only when the database reports a deleted row. setDataSource swaps the list
 * without refreshing the view.
 */
package com.dalnovex.goutong.adapter;

import com.dalnovex.goutong.utils.GTServerConfig;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.ExtendPhotoGridView;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.util.List;

public class SosQuestionListAdapter extends BaseAdapter {

	private Context mContext;
	private List<CityQuestionModel> mlist;
	private FriendListCache friendlistCache;
	/**
	 * Overwritten on each getView call; it refers only to the row being bound at that moment.
	 */
	private ViewHolder holder;
	private ImageLoader loader;

	public SosQuestionListAdapter(Context mContext, List<CityQuestionModel> mlist) {
		this.mContext = mContext;
		this.mlist = mlist;
		loader = ImageLoader.getInstance(mContext);
		friendlistCache = FriendListCache.getInstance(mContext);
	}

	@Override
	public int getCount() {
		// Zero rows for a null list, though the other methods still assume it is non-null.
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
		// A recycled row carries its ViewHolder as its tag, set when the row was first inflated
		// below.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {

			convertView = View.inflate(mContext,
					R.layout.sos_city_question_item, null);
			holder = new ViewHolder();
			holder.ivHead = (RoundCornerImageView) convertView
					.findViewById(R.id.ivHead);
			holder.tvQuestion = (TextView) convertView
					.findViewById(R.id.tvQuestion);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);

			holder.tvDescription = (TextView) convertView
					.findViewById(R.id.tvDescription);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);

			holder.btnHelper = (ImageView) convertView.findViewById(R.id.btnHelpHer);
			holder.glPictures = (ExtendPhotoGridView) convertView
					.findViewById(R.id.glPictures);
			holder.tvReward = (TextView) convertView.findViewById(R.id.tvReward);
			holder.ivReward = (ImageView) convertView.findViewById(R.id.ivReward);

			holder.tvDelete = (TextView) convertView
					.findViewById(R.id.delete_question_button);

			convertView.setTag(holder);
		}

		CityQuestionModel question = mlist.get(position);
		holder.tvQuestion.setText(question.getQuestionTitle());
		String nickName = question.getNickName();
		// The key is the owner number + "@" + the XMPP address; for example, 1001 and host give
		// "1001@host".
		FriendModel friendModel = friendlistCache.getFriendByKey(question
				.getOwnerMsisdn() + "@" + GTServerConfig.getXmppAddress());
		//把朋友都用"您的朋友"标识出来
		if (friendModel != null&&friendModel.getFriendStatus()==AgentElements.FriendStatus.ADDED) {
			// An ADDED friend is labelled with a prefix and the friend's cached nickname: a
			// nickname of Tom shows as "您的朋友-Tom". Everyone else keeps the question's nickname.
			nickName = "您的朋友-"+friendModel.getNickName();
			
		}

		holder.tvName.setText(nickName);
		holder.tvDescription.setText("Ta来自" + question.getOwnerAddress());

		holder.tvTime.setVisibility(View.VISIBLE);
		// Rebinding on every call means a recycled button opens the current row's question.
		holder.btnHelper.setOnClickListener(new HelperButtonListener(question
				.getPeer()));
		
		// Captures the position at bind time; the item is looked up again only when the delete is
		// confirmed.
		holder.tvDelete.setOnClickListener(new DeleteButtonListener(position));
		String imgUrls = question.getImgUrls();
		// A null or empty string hides the grid; otherwise the comma-separated URLs become cells,
		// so "a,b" gives two.
		if ((imgUrls != null) && !imgUrls.isEmpty()) {
			String[] imgUrlArray = imgUrls.split(",");
			GalleryListAdapter gAdapter = new GalleryListAdapter(mContext,
					imgUrlArray);
			holder.glPictures.setAdapter(gAdapter);
			holder.glPictures
					.setOnTouchBlankPositionListener(new BlankButtonListener(
							question.getPeer()));
			holder.glPictures.setVisibility(View.VISIBLE);
		} else {
			holder.glPictures.setVisibility(View.GONE);
		}

		String sortTime = question.getSortTime();
		holder.tvTime.setText(DateUtil.doGoutongTimeInList(sortTime));

		// A null or empty owner number leaves the avatar image as it was.
		if ((question.getOwnerMsisdn() != null)
				&& !question.getOwnerMsisdn().isEmpty()) {
			if (question.getOwnerMsisdn().equalsIgnoreCase("99999999999")) {
				holder.ivHead.setImageResource(R.drawable.system_icon);
			} else {
				// default_head is shown while the head photo loads or if it cannot be loaded.
				loader.displayImage(ImageUtil.getHeadPhotoImgUrl(mContext,
						question.getOwnerMsisdn()), holder.ivHead,
						R.drawable.default_head);
			}
		}

		// Set in both branches so a recycled row drops a stale unread dot.
		if (question.getUnreadCount() > 0) {
			holder.ivHead.setShowRedBall(true);
		} else {
			holder.ivHead.setShowRedBall(false);
		}

		if(question.getPrice() > 0) {
			// "" + price turns the amount into text, since setText(int) would be read as a
			// resource id; a price of zero or less hides both the icon and the amount.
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

	class HelperButtonListener implements View.OnClickListener {

		private String mPeer;

		HelperButtonListener(String peer) {
			this.mPeer = peer;
		}

		@Override
		public void onClick(View v) {

			// An empty peer gives no qid to open, so the tap is ignored.
			if (!mPeer.isEmpty()) {
				Intent intent = new Intent(mContext,
						CityQuestionDetailActivity.class);
				intent.putExtra("qid", mPeer);
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * 点击图片区域空白处事件
	 *
	 */
	class BlankButtonListener implements ExtendPhotoGridView.OnTouchBlankPositionListener{

		/**
		 * Peer of the bound question; it is used as qid when the blank area is tapped.
		 */
		private String mPeer;

		BlankButtonListener(String peer) {
			this.mPeer = peer;
		}

		@Override
		public void onTouchBlank(MotionEvent event) {
			// Same rule as the help button: an empty peer makes the tap do nothing.
			if (!mPeer.isEmpty()) {
				Intent intent = new Intent(mContext,
						CityQuestionDetailActivity.class);
				intent.putExtra("qid", mPeer);
				mContext.startActivity(intent);
			}
		}
	}

	class DeleteButtonListener implements View.OnClickListener {

		/**
		 * -1 means no row; onClick acts only on zero or above.
		 */
		private int mposition = -1;
		DeleteButtonListener(int position) {
			mposition = position;
		}
		
		public void onClick(View v) {
			if(mposition>=0){
				new AlertDialog.Builder(mContext,
						AlertDialog.THEME_HOLO_DARK).setTitle(null)
						.setMessage("是否删除此条消息！")
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// Reads the item at the stored position at the moment of
								// confirmation, then deletes it in the database by its peer.
								CityQuestionModel model = mlist.get(mposition);
								int isDeleted = CityQuestionDbAdapter.getInstance(mContext)
										.deleteCityQuestionById(model.getPeer());
								// The list drops the item only when at least one database row was
								// deleted, so a failed delete leaves the list and the view
								// unchanged.
								if(isDeleted>0){
									mlist.remove(mposition);
									// Rebinds all rows, so the positions captured by delete
									// listeners match the shortened list again.
									notifyDataSetChanged();
								}
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel closes the dialog without touching the database or the
								// list.
								dialog.cancel();
							}
						}).create().show();
			}
		}
	}
	
	class ViewHolder {
		private RoundCornerImageView ivHead;
		private TextView tvQuestion;
		private TextView tvName;
		private TextView tvDescription;
		private TextView tvTime;
		private ImageView btnHelper;
		private ExtendPhotoGridView glPictures;
		private TextView tvReward;
		private ImageView ivReward;
		private TextView tvDelete;
	}

	public void setDataSource(List<CityQuestionModel> mlist) {
		// Replaces the list without notifying, so the caller must refresh the view.
		this.mlist = mlist;
	}

}
