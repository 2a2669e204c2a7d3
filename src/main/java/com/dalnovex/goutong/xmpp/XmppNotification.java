/*
 * Turns incoming chat messages into status-bar notifications, with one entry per message category,
 * and keeps running tallies so repeated arrivals collapse into one summary entry. getDescriptor
 * records each sender in a per-category list and builds the text for one message.
 * showSystemNotification then bumps the category counter, switches to a summary text and a list
 * sub-type once enough items are pending, and posts through notifyInStatusBar under the category's
 * fixed id. The lists and counters persist across calls and are reset only by the cancel methods,
 * which also remove the posted entry. showSystemMessage instead posts free text under rotating ids
 * from 100 upward.
 */
package com.dalnovex.goutong.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.GTMessage.NotificationData;
import com.dalnovex.goutong.model.GTMessage.SubType;

import java.util.ArrayList;

/**
 * One shared instance holds all the tallies, so every caller must go through getInstance for the
 * counts to add up.
 */
public class XmppNotification {
	/**
	 * Intent extra key under which the triggering GTMessage travels to MainActivity.
	 */
	public static final String MSG_DATA = "msg_data";
	// 通知ID
	public static final int NEW_MESSAGE_SYSTEM_NOTIFICATION = 0;
	public static final int NEW_BROADCAST_SYSTEM_NOTIFICATION = 1;
	public static final int NEW_EXCHAGE_SYSTEM_NOTIFICATION = 2;
	public static final int NEW_FRIEND_SYSTEM_NOTIFICATION = 3;
	public static final int NEW_SOS_SYSTEM_NOTIFICATION = 4;
	public static final int NEW_CITY_ANSWER_SYSTEM_NOTIFICATION = 5;
	public static final int NEW_ACCEPT_ANSWER_SYSTEM_NOTIFICATION = 6;

	/**
	 * Minimum gap in milliseconds between two posts that may both alert; posts closer together are
	 * marked alert-once.
	 */
	private static final int TIME_DELAY = 6000;
	static final String TAG = XmppNotification.class.getSimpleName();

	private static XmppNotification sInstance = null;

	/**
	 * elapsedRealtime of the last post that was allowed to alert. It starts at 0, so the first
	 * post after more than 6 seconds of uptime alerts.
	 */
	private long lastNotificationTime;

	/**
	 * Next id for showSystemMessage. It stays at 100 or above, well clear of the category ids 0 to
	 * 6.
	 */
	private int mSystemMessageId = 100; // 系统消息通知

	/**
	 * Per-category message counts since the last matching cancel. Broadcasts have a count but no
	 * sender list.
	 */
	private int mMessageAccounts = 0;
	private int mBroadcastAccounts = 0;
	private int mExchageAccounts = 0;
	private int mFriendAccounts = 0;
	private int mSosAccounts = 0;
	private int mCityAnswerAccounts = 0;
	/**
	 * Sum of the coins parsed from accept-answer messages, which the summary shows instead of a
	 * count.
	 */
	private int mAcceptTotalCoin = 0;

	/**
	 * Senders per category, filled by getDescriptor. Only the accept list can hold duplicates,
	 * because it is appended without a contains check.
	 */
	private ArrayList<String> mMessagePersons = new ArrayList<String>();
	private ArrayList<String> mExchageList = new ArrayList<String>();
	private ArrayList<String> mFriendList = new ArrayList<String>();
	private ArrayList<String> mSosList = new ArrayList<String>();
	private ArrayList<String> mCityAnswerList = new ArrayList<String>();
	private ArrayList<String> mAcceptList = new ArrayList<String>();

	private XmppNotification() {

	}

	/**
	 * Created lazily on the first call and reused after that.
	 */
	public static XmppNotification getInstance() {
		if (sInstance == null) {
			sInstance = new XmppNotification();
		}
		return sInstance;
	}

	/**
	 * The request code equals the notification id and FLAG_UPDATE_CURRENT is set. Each category
	 * therefore owns one PendingIntent whose extras are replaced by the newest message, and
	 * tapping the entry opens MainActivity with that message.
	 */
	private PendingIntent getPendingIntent(Context context, GTMessage msg,
			int notifyId) {
		Intent startMainActivity = new Intent(context, MainActivity.class);
		if (msg != null) {
			startMainActivity.putExtra(MSG_DATA, msg);
		}
		Log.d("bxxx", "message content=" + msg.getMsgContent() + ",type="
				+ msg.getType());
		// CLEAR_TOP brings an existing MainActivity to the front and removes the activities above
		// it, rather than stacking another copy.
		startMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(context, notifyId,
				startMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Posts one notification with the app name as title and the descriptor as text. Posting again
	 * with the same id replaces the earlier entry.
	 */
	private void notifyInStatusBar(Context context, PendingIntent pendingIntent, String descriptor, int notificationId ) {

		/* Construct a Notification object */
		long when = SystemClock.elapsedRealtime();
		boolean showTicker = false;
		// Example: posts at 10 s and 13 s of uptime are 3000 ms apart, under 6000.
		// lastNotificationTime stays at 10 s and the second post gets FLAG_ONLY_ALERT_ONCE. A post
		// at 17 s is 7000 ms after 10 s and alerts again.
		if (when - lastNotificationTime > TIME_DELAY) {
			lastNotificationTime = when;
			showTicker = true;
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String contentTitle = context.getString(R.string.app_name);
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_icon).setContentTitle(contentTitle)
				.setContentText(descriptor).setContentIntent(pendingIntent)
				.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// FLAG_ONLY_ALERT_ONCE makes an update to an entry already shown play no sound, so a burst
		// of messages in one category sounds once.
		if (showTicker == false) {
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		}
		// Replaces the defaults with sound only, so there is no default vibration or light.
		notification.defaults = Notification.DEFAULT_SOUND;
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Removes the accept-answer entry and resets its coin total and list, so the next summary
	 * starts from zero.
	 */
	public void cancelAcceptAnswerNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_ACCEPT_ANSWER_SYSTEM_NOTIFICATION);
		this.mAcceptTotalCoin = 0;
		this.mAcceptList.clear();
	}

	/**
	 * Removes all seven category entries and resets every counter and list. Entries posted by
	 * showSystemMessage are not touched.
	 */
	public void cancelAllNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_MESSAGE_SYSTEM_NOTIFICATION);
		notificationManager.cancel(NEW_BROADCAST_SYSTEM_NOTIFICATION);
		notificationManager.cancel(NEW_EXCHAGE_SYSTEM_NOTIFICATION);
		notificationManager.cancel(NEW_FRIEND_SYSTEM_NOTIFICATION);
		notificationManager.cancel(NEW_SOS_SYSTEM_NOTIFICATION);
		notificationManager.cancel(NEW_CITY_ANSWER_SYSTEM_NOTIFICATION);
		notificationManager.cancel(NEW_ACCEPT_ANSWER_SYSTEM_NOTIFICATION);
		this.mAcceptTotalCoin = 0;
		this.mCityAnswerAccounts = 0;
		this.mSosAccounts = 0;
		this.mFriendAccounts = 0;
		this.mExchageAccounts = 0;
		this.mBroadcastAccounts = 0;
		this.mMessageAccounts = 0;
		this.mMessagePersons.clear();
		this.mExchageList.clear();
		this.mFriendList.clear();
		this.mSosList.clear();
		this.mCityAnswerList.clear();
		this.mAcceptList.clear();
		
	}

	public void cancelBroadcastNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_BROADCAST_SYSTEM_NOTIFICATION);
		this.mBroadcastAccounts = 0;
	}

	public void cancelCityAnswerNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_CITY_ANSWER_SYSTEM_NOTIFICATION);
		this.mCityAnswerAccounts = 0;
		this.mCityAnswerList.clear();
	}

	public void cancelExchangeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_EXCHAGE_SYSTEM_NOTIFICATION);
		this.mExchageAccounts = 0;
		this.mExchageList.clear();
	}

	public void cancelFriendNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_FRIEND_SYSTEM_NOTIFICATION);
		this.mFriendAccounts = 0;
		this.mFriendList.clear();
	}
	
	public void cancelMessageNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_MESSAGE_SYSTEM_NOTIFICATION);
		this.mMessageAccounts = 0;
		this.mMessagePersons.clear();
	}

	/**
	 * Maps a sub-type code to the cancel method for its category. The single and list sub-types of
	 * a category clear the same entry, NEW_USER shares the friend entry, and any other sub-type
	 * cancels nothing.
	 */
	public void cancelNotification(int subType, Context context) {
		switch (SubType.fromInt(subType)) {
		case NEW_AVTMSG:
		case NEW_AVTMSG_LIST:
			cancelMessageNotification(context);
			break;
		case NEW_SOS_QUESTION:
		case NEW_SOS_LIST:
			cancelSosNotification(context);
			break;
		case NEW_ACCEPT_ANSWER:
		case NEW_ACCEPT_ANSWER_LIST:
			cancelAcceptAnswerNotification(context);
			break;
		case NEW_CITY_ANSWER:
		case NEW_CITY_ANSWER_LIST:
			cancelCityAnswerNotification(context);
			break;
		case NEW_FRIEND:
		case NEW_FRIEND_LIST:
		case NEW_USER:
			cancelFriendNotification(context);
			break;
		case NEW_BROADCAST:
			cancelBroadcastNotification(context);
			break;
		case NEW_EXCHANGE:
		case NEW_EXCHANGE_LIST:
			cancelExchangeNotification(context);
			break;
		default:
			break;
		}
	}

	public void cancelSosNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NEW_SOS_SYSTEM_NOTIFICATION);
		this.mSosAccounts = 0;
		this.mSosList.clear();
	}

	/**
	 * Builds the text for one message and records its sender in the category list. Call it before
	 * showSystemNotification for the same message, because that method reads these list sizes to
	 * choose summaries. TEXT, VIDEO and AUDIO all feed the one message list. BROADCAST and
	 * UPDATEAVATAR record nothing, and any other type yields an empty string.
	 */
	public String getDescriptor(Context context, String jId, GTMessage gtMsg) {
		String descriptor = "";
		switch (gtMsg.getType()) {
		case TEXT:
			// The contains check keeps each sender once, so the list size counts distinct people
			// rather than messages.
			if (mMessagePersons.contains(jId) == false) {
				mMessagePersons.add(jId);
			}
			descriptor = context.getString(R.string.new_txt_message, jId,
					gtMsg.getMsgContent());
			break;
		case VIDEO:
			if (mMessagePersons.contains(jId) == false) {
				mMessagePersons.add(jId);
			}
			descriptor = context.getString(R.string.new_video_message, jId);
			break;
		case AUDIO:
			if (mMessagePersons.contains(jId) == false) {
				mMessagePersons.add(jId);
			}
			descriptor = context.getString(R.string.new_audio_message, jId);
			break;
		case BROADCAST:
			descriptor = context.getString(R.string.new_broadcast_message);
			break;
		case HAVEEXCHANGE:
			if (mExchageList.contains(jId) == false) {
				mExchageList.add(jId);
			}
			descriptor = context.getString(R.string.new_exchange_message);
			break;

		case NEWFRIENDS:
		case NEWUSER:
			if (mFriendList.contains(jId) == false) {
				mFriendList.add(jId);
			}
			descriptor = context.getString(R.string.new_add_friend_message);
			break;
		case SOSQUESTION:
			if (mSosList.contains(jId) == false) {
				mSosList.add(jId);
			}
			descriptor = context.getString(R.string.new_sos_message);
			break;
		case CITYANSWER:
			if (mCityAnswerList.contains(jId) == false) {
				mCityAnswerList.add(jId);
			}
			descriptor = context.getString(R.string.new_city_answer_message);
			break;
		case ACCEPTANSWER:
			// Appended even when the same jId repeats, so the list size counts accept messages.
			mAcceptList.add(jId);
			int coin = 0;
			// Empty content counts as 0 coins; any other content must parse as an int, or
			// Integer.parseInt throws NumberFormatException. Example: contents "5" then "3" give a
			// total of 8 in the text.
			if (gtMsg.getMsgContent().isEmpty() == false)
				coin = Integer.parseInt(gtMsg.getMsgContent());
			mAcceptTotalCoin += coin;
			descriptor = context
					.getString(R.string.new_accept_answer_nt, jId, mAcceptTotalCoin);
			break;
		case UPDATEAVATAR:
			descriptor = context.getString(R.string.new_update_avatar_message);
			break;
		default:
			break;
		}
		return descriptor;
	}
	
	/**
	 * Posts a free-text entry under a new id each time, so these entries stack instead of
	 * replacing one another. The intent carries no message.
	 */
	public void showSystemMessage(Context context, String message) {
		Intent startUpdateActivity = new Intent(context, MainActivity.class);
		startUpdateActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, mSystemMessageId,
				startUpdateActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Ids run from 100 to 200. At 201 the PendingIntent is still built with request code 201,
		// then the counter wraps, the notification posts as 100, and the counter is left at 101.
		if (mSystemMessageId > (100 + 100)) {
			mSystemMessageId = 100;
		}
		notifyInStatusBar(context, pendingIntent, message, mSystemMessageId++);
	}
	/**
	 * Posts or updates the category entry for gtMessage, keeping the passed text until more than
	 * one item is pending. It may switch the message's sub-type to the list form, and that
	 * sub-type then reaches MainActivity through the intent.
	 */
	public void showSystemNotification(Context context, String message, GTMessage gtMessage) {
		String descriptor = message;
		// Types not handled below fall to the default: they count nothing and post under id 0, the
		// message entry.
		int notificationId = NEW_MESSAGE_SYSTEM_NOTIFICATION;
		switch (gtMessage.getType()) {
		case TEXT:
		case VIDEO:
		case AUDIO:
			mMessageAccounts++;
			
			// Example: A sends twice, then B sends once. First: one person, count 1, text
			// unchanged. Second: one person, count 2, one_people_some_messages with A, 2 and the
			// content. Third: two people, count 3, some_person_some_messages with 2 and 3, and the
			// sub-type becomes NEW_AVTMSG_LIST.
			if (mMessagePersons.size() > 1) {
				NotificationData nData = gtMessage.getNotificationData();
				nData.setSubType(SubType.NEW_AVTMSG_LIST);
				gtMessage.setNotificationData(nData);

				descriptor = context.getString(R.string.some_person_some_messages,  mMessagePersons.size(), mMessageAccounts) + ".";
			} else if (mMessagePersons.size() == 1 && mMessageAccounts > 1) {
				// The entry is null when getDescriptor was given a null jId. The passed text is
				// then kept, with a period added.
				if (mMessagePersons.get(0) == null) {
					descriptor += ".";
				} else {
					descriptor = context.getString(R.string.one_people_some_messages,  mMessagePersons.get(0), mMessageAccounts, gtMessage.getMsgContent());
				}
			}
			notificationId = NEW_MESSAGE_SYSTEM_NOTIFICATION;
			break;

		case BROADCAST:
			notificationId = NEW_BROADCAST_SYSTEM_NOTIFICATION;
			mBroadcastAccounts++;

			if (mBroadcastAccounts > 1) {
				descriptor = context.getString(R.string.some_person_some_broadcasts, mBroadcastAccounts) + ".";
			}
			break;
		case HAVEEXCHANGE:
			notificationId = NEW_EXCHAGE_SYSTEM_NOTIFICATION;
			mExchageAccounts++;

			// The sub-type depends on distinct senders but the summary text depends on the count.
			// Two exchanges from one sender therefore show the summary text while keeping the
			// single sub-type.
			if (mExchageList.size() > 1) {
				NotificationData nData = gtMessage.getNotificationData();
				nData.setSubType(SubType.NEW_EXCHANGE_LIST);
				gtMessage.setNotificationData(nData);
			}
			if (mExchageAccounts > 1) {
				descriptor = context.getString(R.string.some_person_some_exchanges, mExchageAccounts) + ".";
			}
			break;

		case NEWFRIENDS:
		case NEWUSER:
			notificationId = NEW_FRIEND_SYSTEM_NOTIFICATION;
			mFriendAccounts++;

			if (mFriendList.size() > 1) {
				NotificationData nData = gtMessage.getNotificationData();
				nData.setSubType(SubType.NEW_FRIEND_LIST);
				gtMessage.setNotificationData(nData);
			}
			if (mFriendAccounts > 1) {
				descriptor = context.getString(R.string.some_person_some_friends, mFriendAccounts) + ".";
			}
			break;
		case SOSQUESTION:
			notificationId = NEW_SOS_SYSTEM_NOTIFICATION;
			mSosAccounts++;

			if (mSosList.size() > 1) {
				NotificationData nData = gtMessage.getNotificationData();
				nData.setSubType(SubType.NEW_SOS_LIST);
				gtMessage.setNotificationData(nData);
			}
			if (mSosAccounts > 1) {
				descriptor = context.getString(R.string.some_person_some_sos, mSosAccounts) + ".";
			}
			break;
		case CITYANSWER:
			notificationId = NEW_CITY_ANSWER_SYSTEM_NOTIFICATION;
			mCityAnswerAccounts++;

			if (mCityAnswerList.size() > 1) {
				NotificationData nData = gtMessage.getNotificationData();
				nData.setSubType(SubType.NEW_CITY_ANSWER_LIST);
				gtMessage.setNotificationData(nData);
			}
			if (mCityAnswerAccounts > 1) {
				descriptor = context.getString(R.string.some_person_some_city_answers, mCityAnswerAccounts) + ".";
			}
			break;
		// No counter is bumped here, because the coin total and list come from getDescriptor. A
		// single accept keeps the passed text.
		case ACCEPTANSWER:
			notificationId = NEW_ACCEPT_ANSWER_SYSTEM_NOTIFICATION;

			if (mAcceptList.size() > 1) {
				NotificationData nData = gtMessage.getNotificationData();
				nData.setSubType(SubType.NEW_ACCEPT_ANSWER_LIST);
				gtMessage.setNotificationData(nData);
				descriptor = context.getString(R.string.some_accept_answers, mAcceptTotalCoin) + ".";
			}
			
			break;

		default:
			break;
		}

		// The PendingIntent is built after the sub-type change above, so the intent carries the
		// updated message.
		PendingIntent pendingIntent = getPendingIntent(context, gtMessage, notificationId);
		notifyInStatusBar(context, pendingIntent, descriptor, notificationId);
	}
}
