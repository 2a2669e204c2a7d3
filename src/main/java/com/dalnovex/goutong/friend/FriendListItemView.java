/*
 * Row view for a friend list. It binds its child widgets by id once inflated, shows the checked
 * state through its background, and switches its accept and add buttons and prompt texts to match
 * a friend status. Taps on the accept or add button become Handler messages carrying the row's
 * user id and list position. An adapter therefore has to call setListItemHandler, setSysUserId and
 * setPosition whenever it binds a row, recycled rows included.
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

public class FriendListItemView extends RelativeLayout implements
                Checkable, View.OnClickListener {

    /**
     * Message codes for the row's Handler; the new-message code 1 is kept apart from the button
     * codes 1001 and 1002 so one handler can tell them apart.
     */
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

    private boolean mIsChecked = false;

    /**
     * Set by setPosition and sent with each message so the handler knows which row was tapped.
     */
    private int mPositionInListView;

    /**
     * Receives the button messages; while it is null, taps are dropped.
     */
    private Handler mHandler;

    private String mSysUserId;

    public FriendListItemView(Context context) {
        super(context);
    }

    public FriendListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView getFriendPhotoView() {
        return mFriendPhoto;
    }

    /**
     * GONE removes the header from layout, so the row shrinks; showHeader brings it back with new
     * text.
     */
    public void hideHeader() {
        mHeaderViewParent.setVisibility(View.GONE);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void onClick(View v) {
        // Only the two request buttons use this listener, each mapped to its own message code.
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

        mAcceptButton = (Button) findViewById(R.id.friend_request_accept);
        mAcceptButton.setOnClickListener(this);

        mAddButton = (Button) findViewById(R.id.friend_request_add);
        mAddButton.setOnClickListener(this);

        mInvitedStatus = (TextView) findViewById(R.id.friend_request_invite);

        mInviteContent = (TextView) findViewById(R.id.friend_request_content);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change swaps the background: the pressed colour when checked, the normal
        // item drawable otherwise.
        if (mIsChecked != checked) {
            mIsChecked = checked;
            if (mIsChecked) {
                setBackgroundResource(R.color.friend_list_item_pressed);
            } else {
                setBackgroundResource(R.drawable.friend_list_item_bg);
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
        // Goes through setChecked so the background follows the new state.
        setChecked(!isChecked());
    }

    /**
     * Compares against FriendStatus ordinals, so callers pass ordinal values. PENDING shows the
     * invited label and a fixed waiting prompt. INVITED shows the accept button and the given
     * content, or a default prompt when content is null. RECOMMENDED shows the add button and a
     * fixed question. Any other value hides all three and collapses the prompt with GONE.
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
     * obtainMessage targets mHandler with what set to the code; obj carries the system user id and
     * arg1 the position.
     */
    private void onButtonClicked(int id) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(id);
            msg.obj = mSysUserId;
            msg.arg1 = mPositionInListView;
            msg.sendToTarget();
        }
    }

    /**
     * Carries the position boxed in obj rather than in arg1, unlike the button messages.
     */
    private void onNewMessageIconClicked() {
        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, MSG_NEW_MESSAGE_IC_CLICKED);
            msg.obj = new Integer(mPositionInListView);
            msg.sendToTarget();
        }
    }

}
