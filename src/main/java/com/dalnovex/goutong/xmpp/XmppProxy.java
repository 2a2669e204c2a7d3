/*
 * Runs a client for a bound XMPP service and queues bind, login, send, logout and monitor setup as
 * messages handled one at a time on its own background thread. The public login, send and logout
 * methods only post messages, and handleMessage calls the service once the ServiceConnection has
 * stored its binder. Until then, or after a RemoteException, commands are posted again with a
 * doubling delay, and login and send report an error to their callback once retries run out.
 * Incoming messages and questions arrive through two monitor stubs registered on connect and are
 * passed to observers kept in two locked lists.
 */
package com.dalnovex.goutong.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.QuestionModel;

import java.util.ArrayList;

public class XmppProxy extends Handler {
	/**
	 * Consecutive codes 0 to 4 used as Message.what, so each command reaches its own case in
	 * handleMessage.
	 */
	private interface CmdIds {
		int CMD_BIND_SERVICE = 0;
		int CMD_LOGIN = CMD_BIND_SERVICE + 1;
		int CMD_SEND = CMD_LOGIN + 1;
		int CMD_LOGOUT = CMD_SEND + 1;
		int CMD_SET_MONITOR = CMD_LOGOUT + 1;
	}

	private static XmppProxy sInstance;
	private static final String ACTION = "com.dalnovex.goutong.xmpp.XmppDaemonService";
	private static final String TAG = "b619";
	/**
	 * Retry timing: the delay starts at 500 ms and doubles per attempt up to 64000 ms, and an
	 * attempt number above 10 ends the retries.
	 */
	private static final int MIN_RETRY_TIME_MS = 500;
	private static final int MAX_RETRY_TIME_MS = 64000;
	private static final int MAX_RETRY_TIMES = 10;
	private static final String TO_USER = "to";
	private static final String MESSAGE = "message";
	private static final String MESSAGE_ID = "msgid";
	private Context mContext;
	private IXmppService mService;
	private boolean mIsBind;

	/**
	 * Handler work runs on the given thread's looper, not the caller's, and only the application
	 * context is kept so the singleton holds no shorter-lived context.
	 */
	private XmppProxy(Context context, HandlerThread thread) {
		super(thread.getLooper());
		mContext = context.getApplicationContext();
		mService = null;
	}

	/**
	 * The first call starts the HandlerThread and creates the instance, and later calls return the
	 * same object whatever context they pass.
	 */
	public static XmppProxy getInstance(Context context) {
		if (sInstance == null) {
			HandlerThread handlerThread = new HandlerThread(TAG);

			handlerThread.start();
			sInstance = new XmppProxy(context, handlerThread);
		}
		return sInstance;
	}

	/**
	 * Must run before commands can reach the service, because binding is what later fills
	 * mService.
	 */
	public void init() {
		Log.d(TAG, "init");
		mIsBind = false;
		this.sendEmptyMessage(CmdIds.CMD_BIND_SERVICE);
	}

	/**
	 * arg1 carries the attempt number and arg2 the delay in ms for the next try, both set by
	 * whoever posted the message.
	 */
	@Override
	public void handleMessage(Message msg) {
		int msgId = msg.what;
		Message newMsg;

		switch (msgId) {
		case CmdIds.CMD_BIND_SERVICE:
			Log.d(TAG, "xmppProxy bind service");
			// bindService's return value becomes mIsBind, which logout checks before unbinding.
			mIsBind = mContext.bindService(new Intent(ACTION).setClass(mContext, XmppDaemonService.class), mConnection,
					Context.BIND_AUTO_CREATE);
			break;

		case CmdIds.CMD_LOGIN:
			Log.d(TAG, "Client login");
			IXmppLoginStatusCallback loginCallback = (IXmppLoginStatusCallback) msg.obj;

			if (mService == null) {
				// Service not connected yet, try again later.
				Log.d(TAG, "Waiting for service.");
				// The service is not connected yet, so the same callback is posted again with the
				// delay doubled: 500, then 1000, then 2000 ms.
				newMsg = obtainMessage(msgId, msg.arg1 + 1, msg.arg2 * 2,
						loginCallback);
				this.sendMessageDelayed(newMsg, newMsg.arg2);
			} else {
				try {
					Log.d(TAG, "xmppProxy Login mUserName=" + mUserName);
					// Credentials come from the fields set by login or accessticketLogin, not from
					// the message, so a later login call changes what a pending retry sends.
					mService.login(mUserName, mPassword, mResource,
							loginCallback);
				} catch (RemoteException e) {
					Log.w(TAG, "Login failed, remote exception:" + e.toString());
					retry(msg);
				}
			}
			break;

		case CmdIds.CMD_LOGOUT:
			Log.d(TAG, "Client logout");

			if (mService == null) {
				retry(msg);
			} else {
				try {
					mService.logout();
				} catch (RemoteException e) {
					Log.w(TAG, "Logout, remote exception:" + e.toString());
					retry(msg);
				}
				// Unbinding happens even when logout threw and a retry was queued.
				if (mIsBind) {
					mContext.unbindService(mConnection);
					mIsBind = false;
				}
			}

			break;

		case CmdIds.CMD_SEND:
			ISendingStatusCallback sendCallback = (ISendingStatusCallback) msg.obj;
			// Recipient, text and id travel in the Bundle because a Message has only one obj slot,
			// and that slot holds the callback.
			Bundle data = msg.getData();
			String to = data.getString(TO_USER);
			String message = data.getString(MESSAGE);
			long msgid = data.getLong(MESSAGE_ID);

			if (mService == null) {
				retry(msg);
			} else {
				try {
					mService.sendMessage(to, message, msgid, sendCallback);
				} catch (RemoteException e) {
					Log.w(TAG, "Send failed, remote exception:" + e.toString());
					retry(msg);
				}
			}
			break;

		case CmdIds.CMD_SET_MONITOR:

			if (mService == null) {
				// Monitor setup is posted again with a doubled delay whenever the service is
				// missing or the call throws.
				newMsg = obtainMessage(msgId, msg.arg1 + 1, msg.arg2 * 2);
				this.sendMessageDelayed(newMsg, newMsg.arg2);
			} else {
				try {
					// Both monitors are set in one try, so if the message monitor call throws, the
					// question monitor is not set until the retry.
					mService.setMessageMonitor(mMessageMonitor);
					mService.setQuestionMonitor(mQuestionMonitor);
				} catch (RemoteException e) {
					Log.w(TAG, "Set monitor exception: " + e.toString());
					newMsg = obtainMessage(msgId, msg.arg1 + 1, msg.arg2 * 2);
					this.sendMessageDelayed(newMsg, newMsg.arg2);
				}
			}
			break;
		}
	}

	/**
	 * Duplicates are found with contains, so an observer already in the list is not added twice
	 * and receives each event only once.
	 */
	public void registerMessageObserver(XmppMessageObserver observer) {
		if (observer == null) {
			Log.e(TAG, "Can not register a null observer.");
		} else {
			synchronized (mMessageObservers) {
				if (!mMessageObservers.contains(observer)) {
					mMessageObservers.add(observer);
				}
			}
		}
	}

	public void registerQuestionObserver(XmppQuestionObserver observer) {
		if (observer == null) {
			Log.e(TAG, "Can not register a null observer.");
		} else {
			synchronized (mQuestionObservers) {
				if (!mQuestionObservers.contains(observer)) {
					mQuestionObservers.add(observer);
				}
			}
		}
	}

	/**
	 * Only one entry is removed, found by indexOf, and a missing observer is just logged.
	 */
	public void unregisterMessageObserver(XmppMessageObserver observer) {
		if (observer == null) {
			Log.e(TAG, "Can not unregister a null observer.");
		} else {
			synchronized (mMessageObservers) {
				int id = mMessageObservers.indexOf(observer);

				if (id == -1) {
					Log.w(TAG, "Observer was not registered.");
				} else {
					mMessageObservers.remove(id);
				}
			}
		}
	}

	public void unregisterQuestionObserver(XmppQuestionObserver observer) {
		if (observer == null) {
			Log.e(TAG, "Can not unregister a null observer.");
		} else {
			synchronized (mQuestionObservers) {
				int id = mQuestionObservers.indexOf(observer);

				if (id == -1) {
					Log.w(TAG, "Observer was not registered.");
				} else {
					mQuestionObservers.remove(id);
				}
			}
		}
	}

	public boolean isBindService() {
		return mIsBind;
	}

	/**
	 * This and the calls below go to the service at once on the caller's thread. They are silently
	 * skipped when the service is not connected, and any exception is only logged.
	 */
	public void acceptUser(String user, String reason) {
		if (mService != null) {
			try {
				mService.acceptUser(user, reason);
			} catch (Exception e) {
				Log.w(TAG, "accept user! " + e.toString());
			}
		}
	}

	public void cancelSystemNotification(int notifyId) {
		if (mService != null) {
			try {
				mService.cancelNotification(notifyId);
			} catch (Exception e) {
				Log.w(TAG, "Cancel notification! " + e.toString());
			}
		}
	}

	public void cancelAllSystemNotification() {
		if (mService != null) {
			try {
				mService.cancelAllNotification();
			} catch (Exception e) {
				Log.w(TAG, "Cancel notification! " + e.toString());
			}
		}
	}

	/**
	 * Returns false when the service is not connected or the call throws, as well as when the
	 * service reports it is logged out.
	 */
	public boolean isLogin() {
		boolean isLogined = false;
		if (mService != null) {
			try {
				isLogined = mService.isLogin();
			} catch (Exception e) {
				Log.w(TAG, "Get xmpp login status fail! " + e.toString());
			}
		}
		return isLogined;
	}

	public void addUser(String userId, String type, String directory) {
		if (mService != null) {
			try {
				mService.addUser(userId, type, directory);
			} catch (Exception e) {
				Log.w(TAG, "Add user! " + e.toString());
			}
		}
	}

	public void getAllFriendsFromServer() {
		if (mService != null) {
			try {
				mService.getAllFriendsFromServer();
			} catch (Exception e) {
				Log.w(TAG, "get all friends from server! " + e.toString());
			}
		}
	}

	public void sendChangeAvatarToServer() {
		if (mService != null) {
			try {
				mService.sendChangeAvatarToServer();
			} catch (Exception e) {
				Log.w(TAG, "get all friends from server! " + e.toString());
			}
		}
	}

	public void updateFriendsUnread() {
		if (mService != null) {
			try {
				mService.updateFriendsUnread();
			} catch (Exception e) {
				Log.w(TAG, "update friend unread count! " + e.toString());
			}
		}
	}

	public void changeUserPresence(int presence) {
		if (mService != null) {
			try {
				mService.changeUserPresence(presence);
			} catch (Exception e) {
				Log.w(TAG, "Change user presence! " + e.toString());
			}
		}
	}

	public void sendRosterPacket(String roster) {
		if (mService != null) {
			try {
				mService.sendRosterPacket(roster);
			} catch (Exception e) {
				Log.w(TAG, "Change user presence! " + e.toString());
			}
		}
	}

	/**
	 * Unlike login, this keeps mResource from the previous login, which may still be null.
	 */
	public void accessticketLogin(String user, String pass,
			IXmppLoginStatusCallback loginStatusCallback) {
		Log.d(TAG, "login");
		// The resource stays as the last login set it.
		mUserName = user;
		mPassword = pass;
		Message msg = obtainMessage(CmdIds.CMD_LOGIN, 1, MIN_RETRY_TIME_MS,
				loginStatusCallback);
		msg.sendToTarget();
	}

	public void login(String user, String pass, String destination,
			IXmppLoginStatusCallback loginStatusCallback) {
		Log.d(TAG, "login");
		mUserName = user;
		mPassword = pass;
		mResource = destination;
		Message msg = obtainMessage(CmdIds.CMD_LOGIN, 1, MIN_RETRY_TIME_MS,
				loginStatusCallback);
		msg.sendToTarget();
	}

	public void logout() {
		Log.d(TAG, "logout");
		Message msg = obtainMessage(CmdIds.CMD_LOGOUT, 1, MIN_RETRY_TIME_MS);
		msg.sendToTarget();
	}

	/**
	 * messageId is unboxed by putLong, so a null id throws NullPointerException before anything is
	 * queued.
	 */
	public void send(String to, String message, Long messageId,
			ISendingStatusCallback callBack) throws RemoteException {
		Log.d(TAG, "Send message = " + message);
		Bundle data = new Bundle();

		data.putString(TO_USER, to);
		data.putString(MESSAGE, message);
		data.putLong(MESSAGE_ID, messageId);
		// Send starts with arg1 = 1 and arg2 = MIN_RETRY_TIME_MS, matching login's backoff.
		Message msg = obtainMessage(CmdIds.CMD_SEND, 1, MIN_RETRY_TIME_MS, callBack);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Written by the login methods and read later by the CMD_LOGIN case on the handler thread.
	 */
	private String mUserName;
	private String mPassword;
	private String mResource;

	public void notifyRegistInfo(String registInfo) {
		if (mService != null) {
			try {
				mService.notifyRegistInfo(registInfo);
			} catch (Exception e) {
				Log.w(TAG, "notify register information! " + e.toString());
			}
		}
	}

	public void setCurrentFriendJid(String currentFriendJid) {
		if (mService != null) {
			try {
				mService.setCurrentFriendJid(currentFriendJid);
			} catch (RemoteException e) {
				Log.w(TAG, "Set current friend jid error! " + e.toString());
			}
		}
	}

	/**
	 * Each list is its own lock, taken by register, unregister and the received-message and
	 * received-question dispatch.
	 */
	private ArrayList<XmppMessageObserver> mMessageObservers = new ArrayList<XmppMessageObserver>();
	private ArrayList<XmppQuestionObserver> mQuestionObservers = new ArrayList<XmppQuestionObserver>();

	private IXmppMessageMonitor mMessageMonitor = new IXmppMessageMonitor.Stub() {
		@Override
		public void onMessageReceived(String from, MessageModel message)
				throws RemoteException {
			synchronized (mMessageObservers) {
				// Observers are called while the lock is held. An observer that registers or
				// unregisters from inside this callback changes the list during the for-each loop.
				for (XmppMessageObserver observer : mMessageObservers) {
					observer.onReceivedMessage(from, message);
				}
			}
		}

		@Override
		public void onConflictReceived(String status) throws RemoteException {
			for (XmppMessageObserver observer : mMessageObservers) {
				observer.onReceivedConflict(status);
			}
		}
	};
	private IXmppQuestionMonitor mQuestionMonitor = new IXmppQuestionMonitor.Stub() {
		@Override
		public void onQuestionReceived(String from, QuestionModel question)
				throws RemoteException {
			synchronized (mQuestionObservers) {
				for (XmppQuestionObserver observer : mQuestionObservers) {
					observer.onReceivedQuestion(from, question);
				}
			}
		}

		@Override
		public void onConflictReceived(String status) throws RemoteException {
			for (XmppQuestionObserver observer : mQuestionObservers) {
				observer.onReceivedConflict(status);
			}
		}
	};

	/**
	 * Trace for a failing send: attempts 1 to 7 wait 1000, 2000, and so on up to 64000 ms.
	 * Attempts 8, 9 and 10 are capped at 64000 ms, and attempt 11 fails into onError.
	 */
	private void retry(Message msg) {
		Message newMsg;
		int msgId = msg.what;

		// Past the limit nothing is posted again. Login reports error code 3 and send reports code
		// 4 with its message id, while logout and other commands just stop.
		if (msg.arg1 > MAX_RETRY_TIMES) {

			switch (msgId) {
			case CmdIds.CMD_LOGIN:
				try {
					if (msg.obj != null) {
						((IXmppLoginStatusCallback) msg.obj).onError(3);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "Retry login on error: " + e.toString());
				}
				break;

			case CmdIds.CMD_SEND:
				try {
					if (msg.obj != null) {
						((ISendingStatusCallback) msg.obj).onError(
								msg.getData().getLong(MESSAGE_ID), 4);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "Retry send on error: " + e.toString());
				}
				break;

			default:
				break;
			}
		} else {
			Log.d(TAG, "ReLogin " + msg.arg1 + "times");
			// The new message carries the obj and data Bundle, so a retried login or send keeps its
			// callback and payload for the final onError branch.
			newMsg = obtainMessage(msgId, msg.arg1 + 1, msg.arg2 * 2, msg.obj);
			newMsg.setData(msg.getData());
			// The cap applies only here, after doubling, so the delay stays at 64000 ms.
			if (newMsg.arg2 > MAX_RETRY_TIME_MS) {
				newMsg.arg2 = MAX_RETRY_TIME_MS;
			}
			this.sendMessageDelayed(newMsg, newMsg.arg2);
		}
	}

	public interface XmppMessageObserver {
		void onReceivedMessage(String from, MessageModel message);

		void onReceivedConflict(String status);
	}

	public interface XmppQuestionObserver {
		void onReceivedQuestion(String from, QuestionModel question);

		void onReceivedConflict(String status);
	}

	/**
	 * Binder arrival and loss are the only places that set mService, which every command checks
	 * before calling it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			mService = IXmppService.Stub.asInterface(service);
			// The monitors are registered through the queue, with the same delay handling as other
			// commands, instead of directly in this callback.
			Message msg = obtainMessage(CmdIds.CMD_SET_MONITOR, 1,
					MIN_RETRY_TIME_MS);
			msg.sendToTarget();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected");
			// With mService null, later commands fall back into their retry paths until the
			// service connects again.
			mService = null;
		}
	};
}
