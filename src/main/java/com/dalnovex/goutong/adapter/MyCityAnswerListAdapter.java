/*
 * Binds a list of CityQuestionModel rows into my_city_answer_item views for a ListView, storing
 * each row's ViewHolder as the view's tag so recycled rows skip the findViewById lookups. getView
 * does several things: it looks up the owner's display name in FriendListCache, picks a status
 * label and loads the avatar through the shared ImageLoader. It also shows a picture grid, and
 * touching a blank area of that grid opens CityQuestionDetailActivity for the question's peer id.
 * Avatar clicks go to the RequestItemEventListener given at construction. DeleteButtonListener
 * removes a row from the CityQuestionDbAdapter store and then from the list, after the user
 * confirms.
 */
package com.dalnovex.goutong.adapter;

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
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.ExtendPhotoGridView;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.util.List;

public class MyCityAnswerListAdapter extends BaseAdapter {
	private List<CityQuestionModel> mlist;
	private Context mContext;
	/**
	 * Holds the row being bound; every getView call overwrites it, so it only refers to the right
	 * row during that call.
	 */
	private ViewHolder holder;
	/**
	 * May be null; the avatar click handler checks for that before forwarding.
	 */
	private CityQuestionListAdapter.RequestItemEventListener mItemEventListener;
	private ImageLoader loader;

	public MyCityAnswerListAdapter(Context context,
			List<CityQuestionModel> list,
			CityQuestionListAdapter.RequestItemEventListener itemEventListener) {
		mContext = context;
		mlist = list;
		mItemEventListener = itemEventListener;
		// One ImageLoader obtained from the context, used for every avatar in this list.
		loader = ImageLoader.getInstance(mContext);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be created before data arrives.
		return mlist == null ? 0 : mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so a row's id changes when earlier rows are removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CityQuestionModel question = mlist.get(position);
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext,
					R.layout.my_city_answer_item, null);
			holder = new ViewHolder();
			holder.ivHead = (RoundCornerImageView) convertView.findViewById(R.id.ivHead);
			holder.tvQuestion = (TextView) convertView.findViewById(R.id.tvQuestion);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvHelpCount = (TextView) convertView
					.findViewById(R.id.help_count_tx);
			holder.glPictures = (ExtendPhotoGridView) convertView
					.findViewById(R.id.glPictures);
			holder.tvReward = (TextView) convertView.findViewById(R.id.tvReward);
			holder.ivReward = (ImageView) convertView.findViewById(R.id.ivReward);
			holder.tvDvider = (TextView) convertView.findViewById(R.id.tvDvider);
			holder.ivFlag = (TextView) convertView.findViewById(R.id.ivFlag);
			convertView.setTag(holder);
		}
		
		// A new listener is attached on every bind, so a recycled row reports the owner of the
		// question it now shows, not the one it showed before.
		holder.ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mItemEventListener!=null){
					mItemEventListener.onAvatarClicked(false, question.getOwnerMsisdn());
				}
			}
		});
        CityQuestionModel model = mlist.get(position);
        holder.tvQuestion.setText(model.getQuestionTitle());
        String name = "";
        // The cache key joins the owner number and the XMPP server address with '@', so owner 123
        // and address host give the key 123@host.
        FriendModel friendModel = FriendListCache.getInstance(mContext)
				.getFriendByKey(model.getOwnerMsisdn()+"@"+GTServerConfig.getXmppAddress());
         // A cached friend supplies the nickname only when its status is ADDED. A cached friend in
         // any other status leaves the name empty. Only an owner missing from the cache falls back
         // to the model's own nickname.
         if(friendModel!=null){
        	 if(friendModel.getFriendStatus()==AgentElements.FriendStatus.ADDED){
         		name = friendModel.getNickName();
         	 }
         }else{
        	 name = model.getNickName();
         }
    	 // When the name is empty, tvName is cleared so a recycled row does not keep the
    	 // previous row's name.
    	 if(!name.isEmpty()){
    		 holder.tvName.setText(name);
       	  }else{
    		 holder.tvName.setText("");
       	  }
        // The description reads 'Ta is from' plus the owner's address, and the help count reads 'N
        // people have already helped Ta'.
        holder.tvDescription.setText("Ta来自"+model.getOwnerAddress());
        holder.tvHelpCount.setText("已有"+model.getAnswerCount()+"人帮助Ta");
        // Acceptance wins over solve status: isAccepted 1 shows 被采纳 (accepted) whatever the solve
        // status. Otherwise solveStatus 1 shows 已解决 (solved) and any other value shows 未解决
        // (unsolved), each in its own colour.
        if(model.getIsAccepted()==1){
        	holder.ivFlag.setText("被采纳");
        	holder.ivFlag.setTextColor(mContext.getResources().getColor(R.color.accepted_bg_color));
        } else{
        if(model.getSolveStatus()==1){
        	holder.ivFlag.setText("已解决");
        	holder.ivFlag.setTextColor(mContext.getResources().getColor(R.color.bg_color));
        }else{
        	holder.ivFlag.setText("未解决");
        	holder.ivFlag.setTextColor(mContext.getResources().getColor(R.color.text_orange));
        }
        }
        holder.tvTime.setVisibility(View.VISIBLE);
		String imgUrls = model.getImgUrls();
		// Image URLs come as one comma-separated string, so 'a.jpg,b.jpg' gives a two-picture grid
		// backed by a fresh GalleryListAdapter. A null or empty string hides the grid.
		if (imgUrls != null && !imgUrls.isEmpty()) {
			String[] pictures = imgUrls.split(",");
			GalleryListAdapter galleryAdapter = new GalleryListAdapter(
					mContext, pictures);
			holder.glPictures.setAdapter(galleryAdapter);
			// The listener keeps the question's peer id, so touching blank grid space opens that
			// question's detail screen.
			holder.glPictures.setOnTouchBlankPositionListener(new HelperButtonListener(model.getPeer()));
			holder.glPictures.setVisibility(View.VISIBLE);
		} else {

			holder.glPictures.setVisibility(View.GONE);
		}
		String timesString = model.getSortTime();
		holder.tvTime.setText(DateUtil.doGoutongTimeInList(timesString));
		// 显示头像
		if((model.getOwnerMsisdn()!=null)&&!model.getOwnerMsisdn().isEmpty()){
			if(model.getOwnerMsisdn().equalsIgnoreCase("99999999999")){
				holder.ivHead.setImageResource(R.drawable.system_icon);
			}else {
				loader.displayImage(ImageUtil
						.getHeadPhotoImgUrl(mContext, model.getOwnerMsisdn()),
						holder.ivHead, R.drawable.default_head);
			}
		}
		//显示角标
		if (model.getUnreadCount() > 0) {
			// The red ball is set in both branches so a recycled row never keeps the previous
			// row's unread marker.
			holder.ivHead.setShowRedBall(true);
		} else {
			holder.ivHead.setShowRedBall(false);
		}
		
		// Both reward views are toggled together: a price of 5 shows '5' beside the reward icon,
		// and zero or less hides both.
		if(model.getPrice()>0){
			holder.ivReward.setVisibility(View.VISIBLE);
			holder.tvReward.setVisibility(View.VISIBLE);
			holder.tvReward.setText(model.getPrice()+"");
		}else {
			holder.ivReward.setVisibility(View.GONE);
			holder.tvReward.setVisibility(View.GONE);
		}
		
		if(position == mlist.size()-1){
		}
		return convertView;
	}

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
		private TextView tvDvider;
		private TextView ivFlag;
	}
	
	/**
	 * Replaces only the list reference; the ListView shows the new rows once notifyDataSetChanged
	 * is called.
	 */
	public void setDataSource(List<CityQuestionModel> datas){
		mlist = datas;
	}
	
	/**
	 * Click handler that asks for confirmation in a dark Holo dialog before deleting the row at
	 * the position it was built with.
	 */
	class DeleteButtonListener implements View.OnClickListener {

		private int mposition;

		DeleteButtonListener(int position) {
			this.mposition = position;
		}

		@Override
		public void onClick(View view) {
			// A negative position shows no dialog.
			if (mposition >= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
						AlertDialog.THEME_HOLO_DARK);
				builder.setTitle(null);
				builder.setMessage("是否删除此条消息！");
				builder.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The index is read when the user confirms, so it must still point
								// at the intended row of mlist at that moment. The row leaves the
								// list and the view refreshes only if the database reports at
								// least one deleted record.
								CityQuestionModel model = mlist.get(mposition);
								CityQuestionDbAdapter manager = CityQuestionDbAdapter
										.getInstance(mContext);
								int cout = manager.deleteCityQuestionById(model
										.getPeer());
								if (cout > 0) {
									mlist.remove(mposition);
									notifyDataSetChanged();
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		}
	}

	/**
	 * Opens CityQuestionDetailActivity with the peer id as the 'qid' extra; an empty peer does
	 * nothing.
	 */
	class HelperButtonListener implements ExtendPhotoGridView.OnTouchBlankPositionListener {

		private String mPeer;

		HelperButtonListener(String peer) {
			this.mPeer = peer;
		}

		@Override
		public void onTouchBlank(MotionEvent event) {
			if(!mPeer.isEmpty()){
				Intent intent = new Intent(mContext,CityQuestionDetailActivity.class);
				intent.putExtra("qid", mPeer);
				mContext.startActivity(intent);
			}
		}
	}
}
