package com.dalnovex.goutong.friend;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.serveragent.AgentElements;

/**
 * One row in the pending friends list. Its buttons are reported to the list's handler together
 * with the user id and the row position.
 */
public class PendingFriendListItemView extends RelativeLayout implements
		View.OnClickListener {
	/**
	 * Message "what" codes sent to the item handler. arg1 carries the row position and obj carries
	 * the system user id.
	 */
	public static final int MSG_ACCEPT_REQUEST = 0;
	public static final int MSG_ADD_REQUEST = 1;

	/** id of system user who send the friend request */
	private String mSysUserId;
	/** name of the friend who send the request */
	private TextView mFriendName;
	/** avatar of the friend who send the request */
	public ImageView mFriendPhoto;
	/** button of accept the request */
	private Button mAcceptButton;
	/** button of add the friend to my friends */
	private Button mAddButton;
	/** status of friends invite friends authentication */
	private TextView mInvitedStatus;
	/** friend item position */
	private int mFriendItemPosition;
	/** handler to call back the click event */
	private Handler mHandler;
	/** friend request content */
	private TextView mInviteContent;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friend_request_accept:
			onButtonClicked(MSG_ACCEPT_REQUEST);
			break;
		case R.id.friend_request_add:
			onButtonClicked(MSG_ADD_REQUEST);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFriendName = (TextView) findViewById(R.id.friend_name);
		mAcceptButton = (Button) findViewById(R.id.friend_request_accept);
		mAcceptButton.setOnClickListener(this);
		mAddButton = (Button) findViewById(R.id.friend_request_add);
		mAddButton.setOnClickListener(this);
		mInvitedStatus = (TextView) findViewById(R.id.friend_request_invite);
		mFriendPhoto = (ImageView) findViewById(R.id.friend_photo);
		mInviteContent = (TextView) findViewById(R.id.friend_request_content);
	}
	
	/**
	 * constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PendingFriendListItemView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the profile's name
	 * 
	 * @param name
	 *            the profile's name
	 */
	public void setFriendName(final CharSequence name) {
		mFriendName.setText(name);
	}

	/**
	 * set the id of the system user who sent the request
	 * 
	 * @param sysUserId
	 */
	public void setSysUserId(final String sysUserId) {
		mSysUserId = sysUserId;
	}

	public void setItemHandler(Handler handler) {
		mHandler = handler;
	}

	public void setFriendItemPosition(int pos) {
		mFriendItemPosition = pos;
	}

	private void onButtonClicked(int what) {
		// Clicks are dropped until setItemHandler has given a non-null handler.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(what);
			msg.obj = mSysUserId;
			msg.arg1 = mFriendItemPosition;
			msg.sendToTarget();
		}
	}

	public void updateButton(int status, String verifyMsg) {
		// status is compared with enum ordinals, so reordering FriendStatus would change which
		// buttons each stored row shows.
		if (status == AgentElements.FriendStatus.PENDING.ordinal()) {
			// wait for invited friend's accept
			mAcceptButton.setVisibility(View.INVISIBLE);
			mAddButton.setVisibility(View.INVISIBLE);
			mInvitedStatus.setVisibility(View.VISIBLE);
			mInviteContent.setText("等待对方验证");
		} else if (status == AgentElements.FriendStatus.INVITED.ordinal()) {
			// waiting for the accept of the request
			mAcceptButton.setVisibility(View.VISIBLE);
			mAddButton.setVisibility(View.INVISIBLE);
			mInvitedStatus.setVisibility(View.INVISIBLE);

			// A null verify message falls back to a default prompt. An empty string is shown as it
			// is.
			if (verifyMsg == null) {
				mInviteContent.setText("对方想成为你的好友");
			} else {
				mInviteContent.setText(verifyMsg);
			}
		} else {
			// offer to add as friend
			mAcceptButton.setVisibility(View.INVISIBLE);
			mAddButton.setVisibility(View.VISIBLE);
			mInvitedStatus.setVisibility(View.INVISIBLE);
			mInviteContent.setText("你的好友？");
		}
	}
}
