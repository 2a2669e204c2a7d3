/*
 * Process-wide holder for notification handling. It owns the notifications database adapter,
 * deletes stored notifications and cancels the matching system notifications through XmppProxy,
 * and keeps a list of friend-event observers. The observer list is guarded by the instance
 * monitor: registration, removal and broadcast are all synchronized methods.
 */
package com.dalnovex.goutong.proxy;

import android.content.Context;
import android.util.Log;

import com.dalnovex.goutong.dbadpter.NotificationsDbAdapter;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.NotificationModel;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;

/**
 * 通知代理类。
 */
public class NotificationProxy {
	private static final String TAG = "NotificationProxy";

	public enum FriendNotifyType {
		FRIEND_REQUEST, FRIEND_REQUEST_ACCEPTED, FRIEND_REQUEST_REJECTED, FRIEND_DELETED
	};

	public enum AvatarNotifyType {
		NEW_AVATAR, AVATAR_PURCHASED_ALERT, FREE_AVATAR_PROMTION
	};

	public interface FriendsNotifyObserver {
		public void onFriendNotify(FriendNotifyType type, FriendModel friend,
				GTMessage msg);
	};

	private static NotificationProxy sInstance = null;
	private Context mContext = null;
	private ArrayList<FriendsNotifyObserver> mFriendsNotifyObservers = new ArrayList<FriendsNotifyObserver>();

	private NotificationsDbAdapter mNotificationsDb = null;

	private NotificationProxy(Context context) {
		// Keeps only the application context, so the long-lived singleton does not hold on to an
		// Activity or other short-lived context.
		mContext = context.getApplicationContext();

		mNotificationsDb = NotificationsDbAdapter.getInstance(mContext);
	}

	/**
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	public synchronized static NotificationProxy getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new NotificationProxy(context);
		}
		return sInstance;
	}

	/**
	 * Observers run while the instance lock is held, so registering or unregistering from another
	 * thread waits until the loop ends.
	 */
	private synchronized void sendFriendNotification(FriendNotifyType type,
			FriendModel friend, GTMessage msg) {
		Log.d(TAG, "sendFriendNotification: type[" + type + "]");
		for (FriendsNotifyObserver observer : mFriendsNotifyObservers) {
			observer.onFriendNotify(type, friend, msg);
		}
	}

	// delete notifications
	public void deleteNotification(long id) {
		if (null == mNotificationsDb || null == mContext) {
			Log.d(TAG, "mNotificationsDb or mContext is null");
			return;
		}

		// The record is read first because its type decides which system notification is
		// cancelled; an unknown id does nothing.
		NotificationModel notification = mNotificationsDb
				.getNotificationById(id);
		if (null != notification) {
			mNotificationsDb.deleteNotificationById(id);  

			// 删除通知栏对应的消息
			if (mContext == null) {
				Log.d(TAG, "deleteNotification Context is null!");
				return;
			}
			XmppProxy.getInstance(mContext).cancelSystemNotification(
					notification.getType());

		}
	}

	/**
	 * Cancels the system notification of the given type only; no database rows are removed here.
	 */
	public void deleteNotificationByRelativeKey(int type, String relativeKey) {
		if (null == mNotificationsDb || null == mContext) {
			Log.e(TAG, "mNotificationsDb or mContext is null");
			return;
		}

		if (null == mNotificationsDb) {
			Log.d(TAG,
					"deleteNotificationByRelativeKey NotificationsDb is null!");
		} else {

			// 删除通知栏对应的消息
			XmppProxy.getInstance(mContext).cancelSystemNotification(type);
		}
	}

	public synchronized void registerFriendsObserver(
			FriendsNotifyObserver observer) {
		mFriendsNotifyObservers.add(observer);
	}

	public synchronized boolean unRegisterFriendsObserver(
			FriendsNotifyObserver observer) {
		// Returns false when the observer was not registered; if it was added twice, only one
		// entry is removed.
		return mFriendsNotifyObservers.remove(observer);
	}


}
