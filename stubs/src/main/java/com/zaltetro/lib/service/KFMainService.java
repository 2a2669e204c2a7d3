/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.zaltetro.lib.db.KFMessageDatabase;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppChatState;
import com.zaltetro.lib.xmpp.XmppConnectionChangeListener;
import com.zaltetro.lib.xmpp.XmppDeliveryReceipt;
import com.zaltetro.lib.xmpp.XmppVCard;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Runs the library's chat: every Intent from KFInterfaces (through startService or
 * sendToServiceHandler) is handled in order on one worker thread. Handled: login with a user id,
 * disconnect, clearing the account, and SEND_MESSAGE from KFChatActivity; other actions are
 * logged and ignored.
 *
 * A workgroup name stands for the JID workgroup@KFInterfaces.HOST, unless it already holds "@".
 * Messages in both directions are stored through KFMessageDatabase under the workgroup name, and
 * announced with the broadcasts that the app (XmppDaemonService) and KFChatActivity listen to.
 */
public class KFMainService extends Service {

	public static final String ACTION_LOGIN_WITH_USERID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID";
	public static final String ACTION_DISCONNECT = "com.zaltetro.lib.action.DISCONNECT";
	public static final String ACTION_CLEAR_ACCOUNT_INFO = "com.zaltetro.lib.action.CLEAR_ACCOUNT_INFO";
	/** Sent by KFChatActivity with extras workgroupname and body. */
	public static final String ACTION_SEND_MESSAGE = "com.zaltetro.lib.action.kefu.SEND_MESSAGE";
	/** Broadcast for each chat message received; extras body, from (full JID), type. */
	public static final String ACTION_MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED";
	/** Broadcast for each chat message sent; extras workgroupname, body. */
	public static final String ACTION_SEND_MESSAGE_MONITOR = "com.zaltetro.lib.action.SEND_MESSAGE_MONITOR";
	/** Broadcast by the app when its own account is logged in elsewhere. */
	private static final String ACTION_CONFLICT = "com.zaltetro.lib.action.action.XMPP.goutong.conflict";

	private static KFMainService sService;
	private static Handler sServiceHandler;

	private Handler mMainHandler;
	private KFXmppManager mXmppManager;
	private KFSettingsManager mSettings;

	/**
	 * Queues the intent for the running service; dropped (and logged) when the service is not
	 * running.
	 */
	public static void sendToServiceHandler(Intent intent) {
		Handler handler = sServiceHandler;
		if (handler == null) {
			KFLog.d("service not running, dropped " + intent.getAction());
			return;
		}
		handler.obtainMessage(0, intent).sendToTarget();
	}

	/**
	 * Shows a toast from any thread; an empty message shows nothing. A null context uses the
	 * running service.
	 */
	public static void displayToast(final String message, Context context, final boolean longToast) {
		final KFMainService service = sService;
		final Context toastContext = context != null ? context : service;
		if (message == null || message.length() == 0 || service == null || toastContext == null) {
			return;
		}
		service.mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(toastContext, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMainHandler = new Handler();
		mSettings = KFSettingsManager.getSettingsManager(this);
		KFMessageHelper.getMessageHelper(this);

		mXmppManager = new KFXmppManager();
		mXmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {

			public void newConnection(XMPPConnection connection) {
				connection.addPacketListener(mMessageListener,
						new PacketTypeFilter(Message.class));
			}
		});
		XmppVCard.getInstance(this).registerListener(mXmppManager);
		XmppChatState.getInstance(this).registerListener(mXmppManager);
		XmppDeliveryReceipt.getInstance(this).registerListener(mXmppManager);

		HandlerThread thread = new HandlerThread("KFMainService");
		thread.start();
		sServiceHandler = new ServiceHandler(thread.getLooper());
		sService = this;

		registerReceiver(mConflictReceiver, new IntentFilter(ACTION_CONFLICT));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			sendToServiceHandler(intent);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mConflictReceiver);
		Handler handler = sServiceHandler;
		sServiceHandler = null;
		sService = null;
		handler.post(new Runnable() {

			@Override
			public void run() {
				mXmppManager.disconnect();
				Looper.myLooper().quit();
			}
		});
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class ServiceHandler extends Handler {

		ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			handleIntent((Intent) msg.obj);
		}
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_LOGIN_WITH_USERID.equals(action)) {
			// A user id has no password of its own: the id serves as both.
			String username = intent.getStringExtra("username");
			mSettings.setUsername(username);
			mSettings.setPassword(username);
			mXmppManager.login(username, username);
		} else if (ACTION_SEND_MESSAGE.equals(action)) {
			sendChatMessage(intent.getStringExtra("workgroupname"), intent.getStringExtra("body"));
		} else if (ACTION_DISCONNECT.equals(action)) {
			mXmppManager.disconnect();
		} else if (ACTION_CLEAR_ACCOUNT_INFO.equals(action)) {
			mSettings.setUsername("");
			mSettings.setPassword("");
		} else {
			KFLog.d("not handled: " + action);
		}
	}

	/**
	 * Logs in again with the saved account when the connection is gone, then stores, announces and
	 * sends the message (in that order, so that a quick reply is never stored or announced before
	 * it). Offline, the user is told and nothing is stored.
	 */
	private void sendChatMessage(String workgroup, String body) {
		if (!mXmppManager.isLoggedIn()) {
			String username = mSettings.getUsername();
			if (username.length() == 0 || !mXmppManager.login(username, mSettings.getPassword())) {
				displayToast(getString(KFResUtil.getResofR(this).getString("zaltetro_offline_send_again_later")), null, false);
				return;
			}
		}

		Message message = new Message(getWorkgroupJid(workgroup), Message.Type.chat);
		message.setBody(body);
		KFMessageDatabase.addMessageWithPacketId(workgroup, KFUtils.getDate(), body, 1, message.getPacketID(), 1);

		Intent intent = new Intent(ACTION_SEND_MESSAGE_MONITOR);
		intent.putExtra("workgroupname", workgroup);
		intent.putExtra("body", body);
		sendBroadcast(intent);

		mXmppManager.getConnection().sendPacket(message);
	}

	private static String getWorkgroupJid(String workgroup) {
		if (workgroup.contains("@")) {
			return workgroup;
		}
		return workgroup + "@" + KFInterfaces.HOST;
	}

	/**
	 * The name a peer's messages are stored under: the user part for a JID on KFInterfaces.HOST,
	 * the bare JID otherwise (matching getWorkgroupJid).
	 */
	private static String getWorkgroupName(String jid) {
		String bareJid = StringUtils.parseBareAddress(jid);
		if (KFInterfaces.HOST.equalsIgnoreCase(StringUtils.parseServer(bareJid))) {
			return StringUtils.parseName(bareJid);
		}
		return bareJid;
	}

	private PacketListener mMessageListener = new PacketListener() {

		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			String body = message.getBody();
			if (message.getType() == Message.Type.error || body == null || message.getFrom() == null) {
				return;
			}

			KFMessageDatabase.addMessageWithPacketId(getWorkgroupName(message.getFrom()), KFUtils.getDate(), body, 0,
					message.getPacketID(), 1);

			Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
			intent.putExtra("body", body);
			intent.putExtra("from", message.getFrom());
			intent.putExtra("type", message.getType().toString());
			sendBroadcast(intent);
		}
	};

	private BroadcastReceiver mConflictReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			sendToServiceHandler(new Intent(ACTION_DISCONNECT));
		}
	};
}
