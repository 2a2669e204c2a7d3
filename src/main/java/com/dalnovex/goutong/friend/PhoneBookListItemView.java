/*
 * A list row that forwards taps on its add and invite controls to a Handler, as messages carrying
 * the row's phone number. onFinishInflate wires both controls to this view's onClick, which maps
 * the control id to PhoneBookListFragment's MSG_ADD_CONTACT or MSG_INVITE_CONTACT. Nothing is sent
 * until setItemHandler has supplied a handler.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;

public class PhoneBookListItemView extends RelativeLayout implements
		View.OnClickListener {

	public static final int MSG_NEW_MESSAGE_IC_CLICKED = 1;

	private Handler mHandler;
	private String mContactPhoneNum;

	public PhoneBookListItemView(Context context) {
		super(context);
	}

	public PhoneBookListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置接收按钮点击消息的handler，未设置时点击不发送消息。
	 * */
	 public void setItemHandler(Handler handler) {
	 mHandler = handler;
	 }
	
	/**
	 * 设置随点击消息传递的电话号码
	 * */
	public void setPhoneNumber(String contactPhoneNum) {
		mContactPhoneNum = contactPhoneNum;
	}

	private void sendMessageToHandler(int msgWhat) {
		if (mHandler != null) {
			// obtainMessage binds the message to mHandler, so sendToTarget delivers it there; the
			// number is whatever setPhoneNumber last stored, and null if it was never called.
			Message msg = mHandler.obtainMessage(msgWhat);
			msg.obj = mContactPhoneNum;
			msg.sendToTarget();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 添加好友按钮
		case R.id.add_contact_bt:
			sendMessageToHandler(PhoneBookListFragment.MSG_ADD_CONTACT);
			break;
		// 邀请好友按钮
		case R.id.invite_contact_bt:
			sendMessageToHandler(PhoneBookListFragment.MSG_INVITE_CONTACT);
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		TextView tvAddContact = (TextView) findViewById(R.id.add_contact_bt);
		Button btnInviteContact = (Button) findViewById(R.id.invite_contact_bt);
		tvAddContact.setOnClickListener(this);
		btnInviteContact.setOnClickListener(this);
	}
	
}
