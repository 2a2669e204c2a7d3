/*
 * Opens a conversation for the list of FriendModel objects passed in the FRIENDID extra. When the
 * list has exactly one friend, a system friend gets a BroadcastFragment and any other friend gets
 * a SingleChatFragment, placed in fragment_container. The matching status-bar notifications for
 * that friend are deleted before the fragment is shown.
 */
package com.dalnovex.goutong.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.chat.BroadcastFragment;
import com.dalnovex.goutong.chat.SingleChatFragment;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.proxy.NotificationProxy;

import java.util.ArrayList;

public class ChatActivity extends BaseActivity implements View.OnClickListener {
	public static final String FRIENDID = "friendid";
	
	/**
	 * The NEW_BROADCAST notification keyed by the friend's JID is removed first.
	 * commitAllowingStateLoss still commits if the activity state was already saved, but the
	 * change can be lost if the activity is restored later.
	 */
	private void startBroadcastFragment(FriendModel item) {
		// 先删除提示此消息的notification
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_BROADCAST.getInt(), item.getFriendJid());

		BroadcastFragment fragment = new BroadcastFragment(
				item);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.fragment_container, fragment);

		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Only the first friend's JID is used to clear both the NEW_AVTMSG and NEW_AVTMSG_LIST
	 * notifications, while the whole list is handed to the fragment.
	 */
	private void startChatFragment(ArrayList<FriendModel> items) {
		// 先删除提示此消息的notification
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_AVTMSG.getInt(), items.get(0).getFriendJid());

		// 先删除提示此消息的notification
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_AVTMSG_LIST.getInt(), items.get(0).getFriendJid());

		SingleChatFragment fragment = new SingleChatFragment(
				items);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.fragment_container, fragment);

		transaction.commitAllowingStateLoss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_fragment_container);
		
		Intent intent = getIntent();

		ArrayList<FriendModel> items = (ArrayList<FriendModel>) intent
				.getSerializableExtra(FRIENDID);
		
		// An empty list, or a list with more than one friend, leaves the container with no
		// fragment.
		if(items.size() == 1) {
			FriendModel item = items.get(0);
			if (item.getIsSystemFriend()) {
				startBroadcastFragment(item);
			} else {
				startChatFragment(items);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		
	}


}
