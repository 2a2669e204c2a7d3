/*
 * Abstract base for one chat-list row. newView has the subclass inflate a layout through
 * initItemViews, caches its child views and registers this object as click and long-click
 * listener. bindView then attaches a MessageModel, sets the timeline header and time text, and may
 * restart a stalled send. setupView sets the error icon, time, status views and progress bar from
 * the model's state, and updateMsgState and onReSendMessage run it again. newView must run before
 * bindView, because bindView and setupView use the views and the context it stores.
 */
package com.dalnovex.goutong.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.proxy.MessageProxy;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ServerDateFormat;

import java.util.ArrayList;

public abstract class BaseMsgItem implements View.OnClickListener, View.OnLongClickListener {
	public enum ItemType {
		SEND_TEXT, RECEIVE_TEXT, SEND_AUDIO, RECEIVE_AUDIO, SEND_VIDEO, RECEIVE_VIDEO, RECEIVE_BROADCAST
	}
	
	public abstract void updateSendStatusText(boolean isReceived);

	/**
	 * Callbacks supplied by the host. Every use in this class checks the listener for null first,
	 * so a null listener turns off click routing and the automatic resend.
	 */
	public interface ItemEventListener {
		void onAvatarClicked(boolean isSender, String senderId);

		void onErrIconClicked(MessageModel model, BaseMsgItem baseMsgItem);

		void onBubbleLongClick(MessageModel model, View bubble);

		ArrayList<String> getFriendIds();

		void loadThubmnail(BaseMsgItem baseMsgItem, MessageModel imgMessageModel);

		void onSentMessageErr(int filetype, MessageModel imgMessageModel, BaseMsgItem imgMsgItem);
	}

	private static final String TAG = "BaseMsgItem";
	/**
	 * 2*60*1000 = 120000 ms: two consecutive messages must be at least this far apart before a new
	 * timeline header is shown.
	 */
	private static final long TIME_LINE_SPACE = 2 * 60 * 1000;
	protected MessageModel mBindedModel;
	protected ProgressBar mProgressBar;
	private RelativeLayout mBubbleLayout;
	private ImageView mErrView;
	private RelativeLayout mTimeLine;
	private String mYesterdayString;
	private MessageProxy.MessageReceivedObserver mObserver;
	private boolean mIsBlocked = false;

	private ItemEventListener mItemEventListener;

	private Context mContext;

	private TextView mTimeLineInfo;
	private TextView mChatTime;
	private TextView mChatSendStatus;
	private TextView mChatFailedStatus;
	private ImageView mFriendImage;

	protected abstract View initItemViews(Context context, boolean isSender);

	public BaseMsgItem(ItemEventListener itemEventListener, boolean isBlocked) {
		mItemEventListener = itemEventListener;
		mIsBlocked = isBlocked;
	}

	/**
	 * An empty or null time leaves the earlier text in place, so a rebind can keep a stale time.
	 */
	private void showMsgTime(String time) {
		if (!TextUtils.isEmpty(time)) {
			mChatTime.setText(time);
		}
	}
	/**
	 * The header always shows for the first message. Otherwise it shows only when the gap is at
	 * least TIME_LINE_SPACE: 10:00:00 then 10:01:30 is 90000 ms and hides it, 10:02:00 is 120000
	 * ms and shows it. Because of abs, the order of the two models does not matter.
	 */
	private void showTimeLineWithCreateTime(final MessageModel previousModel, final MessageModel currentModel) {
		if(currentModel==null ) return;
		String mTimeContent=DateUtil.doGoutongTime(currentModel.getMsgTimestamp());
		if(TextUtils.isEmpty(mTimeContent))return;
		ServerDateFormat df=new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		String originTimeString=currentModel.getMsgTimestamp();
		String timeString = DateUtil.doGoutongTime(originTimeString);
		if (previousModel == null) {
			mTimeLine.setVisibility(View.VISIBLE);
			mTimeLineInfo.setText(timeString);
		} else {
			String preMsgTimestamp=previousModel.getMsgTimestamp();
			long preTimeStamp=DateUtil.getMillisTime(preMsgTimestamp);
			long nowTimeStamp=DateUtil.getMillisTime(originTimeString);
			if (Math.abs(nowTimeStamp - preTimeStamp) >= TIME_LINE_SPACE) {
				mTimeLine.setVisibility(View.VISIBLE);
				mTimeLineInfo.setText(timeString);
			} else {
				mTimeLine.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If an outgoing message is still marked processing but the proxy is not sending its id,
	 * delivery restarts to the listener's friend ids. It is skipped if the listener or that list
	 * is null. setupView is not called here.
	 */
	public void bindView(Context context, MessageModel previousModel, MessageModel currentModel) {

		mBindedModel = currentModel;
		showTimeLineWithCreateTime(previousModel, currentModel);
		showMsgTime(DateUtil.doGoutongTime(mBindedModel.getMsgTimestamp()));
		if (mBindedModel.isSent() && mBindedModel.isProcessing()
				&& !MessageProxy.getInstance(mContext).isSending(mBindedModel.getMsgId())) {
			if (mItemEventListener != null) {
				ArrayList<String> receivers = mItemEventListener.getFriendIds();
				if (receivers != null)
					MessageProxy.getInstance(mContext).sendMessage(receivers, mBindedModel);
			}

		}
	}

	public ItemEventListener getItemEventListener() {
		return mItemEventListener;
	}

	public MessageModel getMessageModel() {
		return mBindedModel;
	}

	public ImageView getThumbNailView() {
		return mFriendImage;
	}

	/**
	 * Writes status code 1 into the bound model and redraws at once.
	 */
	public void onReSendMessage() {
		mBindedModel.setMsgStatus(1);
		setupView();
	}

	/**
	 * View.post queues the runnable on the UI thread. mBubbleLayout exists only after newView.
	 */
	protected void postToUiThread(Runnable runnable) {
		mBubbleLayout.post(runnable);
	}

	protected void setSendStatus(boolean isReceived){
		
	}
	
	/**
	 * The processing block runs after the error block, so a processing model hides the time and
	 * both status views and shows the progress bar even if the error flag is set. The send-status
	 * and failed-status views may be absent, which is why they are null-checked.
	 */
	protected void setupView() {
		if (mBindedModel.isErrorState()) {
			mErrView.setVisibility(View.VISIBLE);
			mChatTime.setVisibility(View.GONE);
			if (mChatSendStatus != null)
				mChatSendStatus.setVisibility(View.GONE);
			if (mChatFailedStatus != null) {
				mChatFailedStatus.setVisibility(View.VISIBLE);
				mChatFailedStatus.setOnClickListener(this);
			}
			
		} else {
			mErrView.setVisibility(View.GONE);
			mChatTime.setVisibility(View.VISIBLE);
			if (mChatSendStatus != null)
				mChatSendStatus.setVisibility(View.VISIBLE);
			if (mChatFailedStatus != null)
				mChatFailedStatus.setVisibility(View.GONE);
		}
		if (mBindedModel.isProcessing()) {
			mProgressBar.setVisibility(View.VISIBLE);
			mChatTime.setVisibility(View.GONE);
			if (mChatSendStatus != null)
				mChatSendStatus.setVisibility(View.GONE);
			if (mChatFailedStatus != null)
				mChatFailedStatus.setVisibility(View.GONE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores its argument, redraws from the bound model and always returns true.
	 */
	public boolean updateMsgState(MessageModel model) {
		setupView();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bubble:
			if (mItemEventListener != null) {
				onBubbleClicked(mBindedModel);			}
			break;
		// Both branches pass the receiver id; only the isSender flag follows the message
		// direction.
		case R.id.friend_avatar:
			if (mItemEventListener != null) {
				if (mBindedModel.isSent()) {
					mItemEventListener.onAvatarClicked(true,mBindedModel.getReceiver());
				} else {
					mItemEventListener.onAvatarClicked(false, mBindedModel.getReceiver());
				}
			}
			break;
		// A failed outgoing message goes to the listener's error handler. A failed incoming one is
		// handled like a bubble tap.
		case R.id.chat_failed_status:
			if(mItemEventListener !=null){
				if(mBindedModel.isSent()){
					mItemEventListener.onErrIconClicked(mBindedModel,this);				
				}else{
					onBubbleClicked(mBindedModel);			
				}
			}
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
	 * Returning false leaves the long press unconsumed, so Android may still deliver a click
	 * afterwards. The listener gets the bound model, not the view's tag.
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
	 * initItemViews must build the layout before the lookups. onFinishInflateView runs last, so
	 * subclasses see every cached view. bubble, err_icon, progress_bar, chat_time and
	 * friend_avatar are used without null checks and must be present in the layout.
	 */
	public View newView(Context context, boolean isSent) {
		View view = initItemViews(context, isSent);
		mTimeLine = (RelativeLayout) view.findViewById(R.id.timeline);
		mTimeLineInfo = (TextView) view.findViewById(R.id.time_line_text);
		mBubbleLayout = (RelativeLayout) view.findViewById(R.id.bubble);
		mBubbleLayout.setOnClickListener(this);
		mBubbleLayout.setOnLongClickListener(this);

		mErrView=(ImageView) view.findViewById(R.id.err_icon);
		mErrView.setOnClickListener(this);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mChatTime = (TextView) view.findViewById(R.id.chat_time);
		mChatSendStatus = (TextView) view.findViewById(R.id.chat_send_status);
		mChatFailedStatus=(TextView) view.findViewById(R.id.chat_failed_status);
		mYesterdayString = "\u6628\u5929";
		
		mFriendImage = (ImageView) view.findViewById(R.id.friend_avatar);
		mFriendImage.setOnClickListener(this);
		mContext = context;
		onFinishInflateView(view, isSent);
		return view;
	}

}
