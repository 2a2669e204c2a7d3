/*
 * Draws one broadcast row in the same way as BaseMsgItem, but as a standalone concrete class.
 * newView inflates broadcast_list_item, caches the views and registers itself as listener.
 * bindView sets the timeline header, may restart a stalled outgoing send, and then calls setupView
 * to show the content text and progress state. updateMsgState copies a new status into the bound
 * model only when the message ids match. newView must come before bindView, which uses the views
 * and the context it stores.
 */
package com.dalnovex.goutong.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.proxy.MessageProxy;
import com.dalnovex.goutong.utils.ServerDateFormat;

import java.util.ArrayList;

public class BroadCastItem implements View.OnClickListener, View.OnLongClickListener {
	public enum ItemType {
		SEND_TEXT, RECEIVE_TEXT, SEND_AUDIO, RECEIVE_AUDIO, SEND_VIDEO, RECEIVE_VIDEO, RECEIVE_BROADCAST
	}

	private static final String TAG = "BroadCastItem";
	protected MessageModel mBindedModel;
	private BaseMsgItem.ItemEventListener mItemEventListener;
	private Context mContext;
	private TextView mChatSendStatus;
	private TextView mContentTextView;
	private MessageProxy.MessageReceivedObserver mObserver;

	public BroadCastItem(BaseMsgItem.ItemEventListener itemEventListener, boolean isBlocked) {
		mItemEventListener = itemEventListener;
		mIsBlocked = isBlocked;
	}
	protected ProgressBar mProgressBar;
	private RelativeLayout mTimeLine;
	private String mYesterdayString;
	private boolean mIsBlocked = false;
	private ImageView mErrView;
	private RelativeLayout mBubbleLayout;
	private TextView mTimeLineInfo;
	private static final long TIME_LINE_SPACE = 2 * 60 * 1000;

	
	private void showMsgTime(String time) {
		if (!TextUtils.isEmpty(time)) {
		}
	}
	
	/**
	 * Compares create times rather than message timestamps. If the previous model has no create
	 * time, preTimeStamp stays 0 and the gap equals the current millis value, so the header shows
	 * unless that value is under 120000.
	 */
	private void showTimeLineWithCreateTime(final MessageModel previousModel, final MessageModel currentModel) {
		if(currentModel==null )return;
		String mTimeContent=com.dalnovex.goutong.utils.DateUtil.doGoutongTime(currentModel.getCreateTime());
		if(TextUtils.isEmpty(mTimeContent))return;
		ServerDateFormat df=new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		String originTimeString=currentModel.getCreateTime();
		String timeString=com.dalnovex.goutong.utils.DateUtil.doGoutongTime(originTimeString);
		if (previousModel == null) {
			mTimeLine.setVisibility(View.VISIBLE);
			mTimeLineInfo.setText(timeString);
		} else {
			String preMsgTimestamp=previousModel.getCreateTime();
			long preTimeStamp=0;
			long nowTimeStamp=com.dalnovex.goutong.utils.DateUtil.getMillisTime(originTimeString);
			if(preMsgTimestamp!=null){
				preTimeStamp=com.dalnovex.goutong.utils.DateUtil.getMillisTime(preMsgTimestamp);
			}
			if (Math.abs(nowTimeStamp - preTimeStamp) >= TIME_LINE_SPACE) {
				mTimeLine.setVisibility(View.VISIBLE);
				mTimeLineInfo.setText(timeString);
			} else {
				mTimeLine.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unlike BaseMsgItem.bindView, this ends with setupView, so content and indicators are redrawn
	 * on every bind.
	 */
	public void bindView(Context context, MessageModel previousModel, MessageModel currentModel) {

		mBindedModel = currentModel;
		showTimeLineWithCreateTime(previousModel, currentModel);
		if (mBindedModel.isSent() && mBindedModel.isProcessing()
				&& !MessageProxy.getInstance(mContext).isSending(mBindedModel.getMsgId())) {
			if (mItemEventListener != null){
				ArrayList<String> receivers = mItemEventListener.getFriendIds();
				if (receivers != null)
					MessageProxy.getInstance(mContext).sendMessage(receivers, mBindedModel);
			}

		}
		setupView();
	}

	public BaseMsgItem.ItemEventListener getItemEventListener() {
		return mItemEventListener;
	}

	public MessageModel getMessageModel() {
		return mBindedModel;
	}

	/**
	 * Called by newView. It also caches the content TextView that setupView fills.
	 */
	public View initItemViews(Context context, boolean isSender) {
		View view = View.inflate(context, R.layout.broadcast_list_item, null);
		mContentTextView = (TextView) view.findViewById(R.id.boradcast_chat_content);
		return view;
	}
	/**
	 * Runs in the same order as the base class: the processing block comes last and hides the send
	 * status even in an error state. The content text is set again on each call, so status updates
	 * redraw it too.
	 */
	protected void setupView() {
		if (mBindedModel.isErrorState()) {
			if (mChatSendStatus != null)
				mChatSendStatus.setVisibility(View.GONE);
		} else {
			if (mChatSendStatus != null)
				mChatSendStatus.setVisibility(View.VISIBLE);
		}
		if (mBindedModel.isProcessing()) {
			mProgressBar.setVisibility(View.VISIBLE);
			if (mChatSendStatus != null)
				mChatSendStatus.setVisibility(View.GONE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
		mContentTextView.setText(mBindedModel.getMsgContent());
	}
	
	/**
	 * Returning false leaves the long press unconsumed, so Android may still deliver a click
	 * afterwards.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.bubble:
			if (mItemEventListener != null) {
				MessageModel item = (MessageModel) v.getTag();
				mItemEventListener.onBubbleLongClick(mBindedModel, mBubbleLayout);
			}
			break;
		default:
			break;
		}
		return false;
	}
	/**
	 * 由新建的view来扩展
	 */
	protected void onFinishInflateView(View view, boolean isSent) {

	}
	/**
	 * The header is looked up as broadcast_timeline rather than timeline. bubble, err_icon and
	 * progress_bar are used unchecked and must exist in the layout.
	 */
	public View newView(Context context, boolean isSent) {
		View view = initItemViews(context, isSent);
		mTimeLine = (RelativeLayout) view.findViewById(R.id.broadcast_timeline);
		mTimeLineInfo = (TextView) view.findViewById(R.id.time_line_text);
		mBubbleLayout = (RelativeLayout) view.findViewById(R.id.bubble);
		mBubbleLayout.setOnClickListener(this);
		mBubbleLayout.setOnLongClickListener(this);

		mErrView=(ImageView) view.findViewById(R.id.err_icon);
		mErrView.setOnClickListener(this);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mChatSendStatus = (TextView) view.findViewById(R.id.chat_send_status);
		mYesterdayString = "\u6628\u5929";
		
		mContext = context;
		onFinishInflateView(view, isSent);
		return view;
	}
	
	/**
	 * When the ids differ, this logs a warning, leaves the view alone and returns false. Otherwise
	 * it copies only the status, logs it and redraws.
	 */
	public boolean updateMsgState(MessageModel model) {
		if (model.getMsgId() != mBindedModel.getMsgId()) {
			Log.w(TAG, "msgId:" + model.getMsgId() + " binded msgId:" + mBindedModel.getMsgId());
			return false;
		}
		Log.d(TAG, "updateMsgState:" + model.getMsgStatus());
		mBindedModel.setMsgStatus(model.getMsgStatus());
		setupView();
		return true;
	}
	
	/**
	 * Only bubble taps are handled. Clicks on the error icon fall to default and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bubble:
			if (mItemEventListener != null) {
				onBubbleClicked(mBindedModel);			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 点击了消息的bubble后，callback to the subclass
	 */
	protected void onBubbleClicked(MessageModel model) {
		
	}
	/**
	 * Writes status code 1 into the bound model and redraws at once.
	 */
	public void onReSendMessage() {
		mBindedModel.setMsgStatus(1);
		setupView();
	}

	/**
	 * Needs mBubbleLayout, which is set only by newView.
	 */
	protected void postToUiThread(Runnable runnable) {
		mBubbleLayout.post(runnable);
	}

}
