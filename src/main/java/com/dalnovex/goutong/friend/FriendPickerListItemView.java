/*
 * Row view for picking friends. It binds its widgets by id after inflation and marks a checked row
 * by showing the have_selected image. Accept and add buttons and prompt text follow a friend
 * status, and taps on them go to a Handler with the row's user id and position. The adapter
 * therefore has to supply the handler, user id and position each time it binds a row.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.serveragent.AgentElements;

public class FriendPickerListItemView extends RelativeLayout implements
		Checkable, View.OnClickListener {

	public static final int MSG_NEW_MESSAGE_IC_CLICKED = 1;
	public static final int MSG_ACCEPT_REQUEST = 1000 + 1;
	public static final int MSG_ADD_REQUEST = 1000 + 2;

	private ImageView mFriendPhoto;
	private TextView mFriendName;

	private View mHeaderViewParent;
	private TextView mHeaderView;

	private Button mAcceptButton;
	private Button mAddButton;
	private TextView mInvitedStatus;
	private TextView mInviteContent;

    /**
     * Check mark visible only while the row is checked.
     */
    private ImageView have_selected;
	private boolean mIsChecked = false;

	private int mPositionInListView;

	/**
	 * Set by setListItemHandler; without it, button taps send nothing.
	 */
	private Handler mHandler;

	private String mSysUserId;

	public FriendPickerListItemView(Context context) {
		super(context);
	}

	public FriendPickerListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView getFriendPhotoView() {
		return mFriendPhoto;
	}

	public void hideHeader() {
		mHeaderViewParent.setVisibility(View.GONE);
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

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

		mFriendPhoto = (ImageView) findViewById(R.id.friend_photo);
		mFriendName = (TextView) findViewById(R.id.friend_name);

		mHeaderViewParent = findViewById(R.id.friends_item_header_parent);
		mHeaderView = (TextView) findViewById(R.id.friends_item_header_text);

        // The layout must contain have_selected, since setChecked changes its visibility; the two
        // buttons fail at once if missing.
        have_selected =(ImageView) findViewById(R.id.have_selected);

		mAcceptButton = (Button) findViewById(R.id.friend_request_accept);
		mAcceptButton.setOnClickListener(this);

		mAddButton = (Button) findViewById(R.id.friend_request_add);
		mAddButton.setOnClickListener(this);

		mInvitedStatus = (TextView) findViewById(R.id.friend_request_invite);

		mInviteContent = (TextView) findViewById(R.id.friend_request_content);
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change updates the mark: VISIBLE when checked, GONE otherwise so it takes no
		// space.
		if (mIsChecked != checked) {
			mIsChecked = checked;
			if (mIsChecked) {
                have_selected.setVisibility(View.VISIBLE);
			} else {
                have_selected.setVisibility(View.GONE);
			}
		}
	}

	public void setFriendName(CharSequence name) {
		mFriendName.setText(name);
	}

	public void setListItemHandler(Handler h) {
		mHandler = h;
	}

	public void setNewMessageIconVisible(boolean isVisible) {
	}

	public void setPosition(int position) {
		mPositionInListView = position;
	}

	public void setSysUserId(String userId) {
		mSysUserId = userId;
	}

	public void showHeader(CharSequence headerStr) {
		mHeaderViewParent.setVisibility(View.VISIBLE);
		mHeaderView.setText(headerStr);
	}

	public void showOfflineIcon() {
	}

	public void showOnlineIcon() {
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	/**
	 * The PENDING, INVITED and RECOMMENDED ordinals each show one set of controls with a prompt.
	 * INVITED uses the given content, or a default prompt when content is null. Every other value
	 * hides the buttons and collapses the prompt.
	 */
	public void updateButton(int status, String content) {
		if (status == AgentElements.FriendStatus.PENDING.ordinal()) {
			mAcceptButton.setVisibility(View.INVISIBLE);
			mAddButton.setVisibility(View.INVISIBLE);
			mInvitedStatus.setVisibility(View.VISIBLE);
			mInviteContent.setText("等待对方验证");
			mInviteContent.setVisibility(View.VISIBLE);
		} else if (status == AgentElements.FriendStatus.INVITED.ordinal()) {
			mAcceptButton.setVisibility(View.VISIBLE);
			mAddButton.setVisibility(View.INVISIBLE);
			mInvitedStatus.setVisibility(View.INVISIBLE);
			if (content == null) {
				mInviteContent.setText("对方想成为你的好友");
			} else {
				mInviteContent.setText(content);
			}
			mInviteContent.setVisibility(View.VISIBLE);
		} else if (status == AgentElements.FriendStatus.RECOMMENDED.ordinal()) {
			mAcceptButton.setVisibility(View.INVISIBLE);
			mAddButton.setVisibility(View.VISIBLE);
			mInvitedStatus.setVisibility(View.INVISIBLE);
			mInviteContent.setText("你的好友？");
			mInviteContent.setVisibility(View.VISIBLE);
		} else {
			mAcceptButton.setVisibility(View.INVISIBLE);
			mAddButton.setVisibility(View.INVISIBLE);
			mInvitedStatus.setVisibility(View.INVISIBLE);
			mInviteContent.setVisibility(View.GONE);
		}
	}

	/**
	 * The message carries the code as what, the user id in obj and the list position in arg1.
	 */
	private void onButtonClicked(int id) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(id);
			msg.obj = mSysUserId;
			msg.arg1 = mPositionInListView;
			msg.sendToTarget();
		}
	}

	private void onNewMessageIconClicked() {
		if (mHandler != null) {
			// Here the position travels boxed in obj, not in arg1.
			Message msg = Message.obtain(mHandler, MSG_NEW_MESSAGE_IC_CLICKED);
			msg.obj = new Integer(mPositionInListView);
			msg.sendToTarget();
		}
	}

}
