/*
 * Builds chat rows from a list of QuestionModel messages. srType 0 marks the user's own message
 * and picks layout[0]; any other value picks layout[1]. Each row shows the text, the sender's head
 * photo loaded by owner number, and a nickname-and-time label when a nickname is present. Avatar
 * taps go to the RequestItemEventListener given at construction.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QuestionModel;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.util.List;

/**
 * 
 * 功能说明:对话聊天列表适配器
 */
public class MyChatAdapter extends BaseAdapter {

	// Fields ，字段
	/** 上下文的环境 */
	Context context = null;
	/** 我方消息的标识 */
	public static final int ME = 0;
	/** 对方消息的标识 */
	public static final int OTHER = 1;
	/** 消息列表 */
	List<QuestionModel> answerList = null;

	String[] from;
	int[] to, layout;
	// 图片缓存器
	private ImageLoader loader;
	// 当前用户id
	private String mUserId;
	private RequestItemEventListener mItemEventListener;

	/**
	 * Receives avatar taps: send is true for the user's own messages, and userid is the message's
	 * owner number.
	 */
	public interface RequestItemEventListener {
		public void onAvatarClicked(boolean send, String userid);
	}

	/**
	 * 实例化一个Adapter
	 * 
	 * @param context
	 *            上下文的环境
	 * @param answerList
	 *            消息列表
	 * @param layout
	 *            布局文件
	 * @param from
	 * @param to
	 *            界面控件
	 * @param mItemEventListener
	 */
	public MyChatAdapter(Context context, List<QuestionModel> answerList,
			int[] layout, String[] from, int[] to,
			RequestItemEventListener mItemEventListener) {
		this.mItemEventListener = mItemEventListener;
		this.context = context;
		loader = ImageLoader.getInstance(context);
		this.answerList = answerList;
		this.layout = layout;
		this.from = from;
		this.to = to;

		// 得到当前登录用户的信息
		ProfileModel profileModel = AccountListCache.getInstance(context)
				.getActiveProfile();
		// With no active profile, mUserId stays null.
		if (profileModel != null) {
			mUserId = profileModel.getSysUserId();
		}
	}

	@Override
	public int getCount() {
		return answerList.size();
	}

	@Override
	public Object getItem(int position) {
		return answerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final QuestionModel answer = answerList.get(position);
		final int issend = (answer.getSrType() == 0) ? ME : OTHER;
		// A fresh view is inflated for every row and convertView is ignored, so a row of one
		// layout is never reused for a message of the other side.
		convertView = LayoutInflater.from(context).inflate(layout[issend], null);
		
		TextView tvNameAndTime = (TextView) convertView.findViewById(
			R.id.tvNameAndTime);

		((TextView) convertView.findViewById(R.id.formclient_row_msg))
				.setText(answer.getTextContent());

		RoundCornerImageView ivHead = (RoundCornerImageView) convertView
				.findViewById(R.id.iv_userhead);
		ivHead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Taps do nothing without a listener. For the other side, a message whose owner
                // number equals the fixed value 99999999999, compared case-insensitively, gets no
                // callback.
                if(mItemEventListener != null)
                {
                    if(issend == ME)
                    {
                        mItemEventListener.onAvatarClicked(true, answer.getOwnerMsisdn());
                    }
                    else if(!answer.getOwnerMsisdn().equalsIgnoreCase("99999999999"))
                    {
                        mItemEventListener.onAvatarClicked(false, answer.getOwnerMsisdn());
                    }
                }
            }
        });
		// With no nickname, the label keeps whatever the layout defines, so no time is shown
		// either.
		if(!TextUtils.isEmpty(answer.getNickname()))
        {
            tvNameAndTime.setText(answer.getNickname()+" | "+ DateUtil.doGoutongTime(answer.getCreateTime()));
        }
		// The head photo URL comes from the owner number, with default_head passed as the loader's
		// placeholder.
		loader.displayImage(ImageUtil.getHeadPhotoImgUrl(context,
				answer.getOwnerMsisdn()),
				ivHead, R.drawable.default_head);

		return convertView;
	}
}
