/*
 * Runs a background Android service that keeps one XMPP connection logged in and turns incoming
 * chat pushes into local database rows and system notifications. Clients bind to the AIDL stub.
 * Its calls either post messages to, or call straight into, a single handler on its own
 * HandlerThread, and that handler owns the connection, the status enum and the retry schedule.
 * Login has two stages: a remote post first obtains an access ticket, kept statically and in
 * shared preferences, and the ticket then serves as the XMPP password. Incoming chat bodies are
 * parsed as JSON and dispatched by type, and several of those paths wait for the haveAllFriends
 * flag before touching the friend cache.
 */
package com.dalnovex.goutong.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.NetworkStateReceiver;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.dbadpter.CityContactDbAdapter;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.dbadpter.ContactsDbAdapter;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.GiftDbAdapter;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.dbadpter.NotificationsDbAdapter;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.friend.FriendsManager;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityContactsItem;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.QuestionModel;
import com.dalnovex.goutong.model.ContactModel;
import com.dalnovex.goutong.model.DFHLoginresponse;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.NotificationModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.TreasureBoxItem;
import com.dalnovex.goutong.model.TreasureItemDetailModel;
import com.dalnovex.goutong.model.VerifyModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.serveragent.ServerAgent;
import com.dalnovex.goutong.serveragent.UserSession;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.GTThreadsPool;
import com.dalnovex.goutong.utils.JsonFactory;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.ServerDateFormat;
import com.dalnovex.goutong.utils.SpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields below are shared between the service instance and its handler. The handler is held
 * statically so DFHLogin's callbacks can post back to it. onDestroy sets it to null, and the
 * binder methods check for that before each use.
 */
public class XmppDaemonService extends Service {
	private static final String TAG = XmppDaemonService.class.getSimpleName();
	
	/**
	 * Ticket from the last successful CW0129 request. onCreate loads it from preferences; the
	 * binder's login and logout and connectionClosedOnError clear it; CMD_CONNECT_AND_LOGIN hands
	 * it to executeLogin as the XMPP password.
	 */
	private static String accessTicket;
	/**
	 * Resource passed to XMPPConnection.login, and the default value for the prop_resource
	 * property.
	 */
	private static String APP_NAME="GT";
	private SmackAndroid mSmackAndroid;
	
	private static XmppServiceHandler mXmppHandler;

	private static final String MESSAGE_ID = "msgid";
	private static final String TO_USER = "to";
	private static final String MESSAGE = "message";
	private static final String USER_NAME = "username";
	private static final String PASSWORD = "password";
	private static final String RESOURCE = "resource";

	/**
	 * Also the freshness threshold in checkXmppPing: a successful ping older than this forces a
	 * retry ping.
	 */
	public static final int PACKET_REPLY_TIMEOUT = 30000; // 30s
	/**
	 * In seconds; onCreate passes it to PingManager.setDefaultPingInterval.
	 */
	public static final int PING_INTERVALL = 30; // 30s
	private static Gson gson =new Gson();
	public static final int PACKET_RETRY_REPLY_TIMEOUT = PACKET_REPLY_TIMEOUT * 3; // 90s, longer than the reply timeout
	/**
	 * DFHLogin sets this to 1 when the response's black-user field is "1" and to 2 otherwise.
	 */
	private static int  isBlackUser=1;

	/**
	 * Handler message codes. CMD_REBOOT_CONNECTION falls through into CMD_CONNECT_AND_LOGIN in
	 * handleMessage. For both, arg1 is the attempt number and arg2 the next retry delay in
	 * milliseconds.
	 */
	private static final int CMD_CONNECT_AND_LOGIN = 0;
	private static final int CMD_SEND = 1;
	private static final int CMD_LOGOUT = 2;
	private static final int CMD_QUIT_THREAD = 3;
	private static final int CMD_REBOOT_CONNECTION = 4;
	private NetworkStateReceiver mNetworkStateReceiver;
	/**
	 * Codes posted from DFHLogin's callback. They share the handler's what space with the CMD_
	 * codes, so their values must stay distinct from 0 to 4.
	 */
	private static final int GET_ACCESSTICKET_SUCCESS=101;
	private static final int GET_ACCESSTICKET_FAILED=102;
	private static final int USER_IS_BLACK=103;
	/**
	 * Set true when a ticket is obtained. Set false on login, logout, an error close, and unknown
	 * return codes from the ticket request.
	 */
	private static boolean accessTicketAvailable=false;

	/**
	 * Binder handed to clients; AIDL methods run on binder threads. Methods that call the handler
	 * directly, such as acceptUser, changePresence and updateFriendsUnread, therefore touch
	 * connection state off the worker looper. Login, logout and sendMessage go through the message
	 * queue instead.
	 */
	private final IXmppService.Stub mBinder = new IXmppService.Stub() {

		@Override
		public void acceptUser(String userJid, String nickName) throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.acceptUser(userJid, nickName);
			}
		}

		@Override
		public void addUser(String userJid, String nickName, String group) throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.addUser(userJid, nickName, group);
			}
		}

		@Override
		public void cancelAllNotification() throws RemoteException {
			XmppNotification.getInstance().cancelAllNotification(getApplicationContext());
		}

		@Override
		public void cancelNotification(int notificationId) throws RemoteException {
			XmppNotification.getInstance().cancelNotification(notificationId, getApplicationContext());
		}

		@Override
		public void changeUserPresence(int mode) {
			Log.d(TAG, "ChangeUserPresence is called");
			if (mXmppHandler != null) {
				mXmppHandler.changePresence(mode);
			}
		}

		@Override
		public void getAllFriendsFromServer() throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.getAllFriendsFromServer();
			}
		}

		@Override
		public boolean isLogin() throws RemoteException {
			Log.d(TAG, "isSelftLogin is called");
			if (mXmppHandler != null) {
				return mXmppHandler.isLogin();
			}
			else{
				return false;
			}
		}

		@Override
		public void login(String userName, String password, String resource, IXmppLoginStatusCallback cb) throws RemoteException {
			Log.d("1234#", "Login is called:"+userName);
			if (mXmppHandler != null) {
				// Clearing the ticket forces the connect step to call DFHLogin for a new one,
				// rather than reuse a ticket younger than 25 minutes.
				accessTicket="";
				accessTicketAvailable=false;
				mXmppHandler.login(userName, password, resource, cb);
			}
		}

		@Override
		public void logout() throws RemoteException {
			Log.d("xb619", "Logout is called");
			if (mXmppHandler != null) {
				// With the ticket cleared, the next connect attempt must request a new one before
				// any XMPP login.
				accessTicket="";
				accessTicketAvailable=false;
				
				mXmppHandler.sendEmptyMessage(CMD_LOGOUT);
			}
		}

		@Override
		public void notifyRegistInfo(String info) throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.notifyRegistInfo(info);
			}
		}

		@Override
		public void sendChangeAvatarToServer() throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.sendChangeAvatarToServer();
			}
			
		}

		@Override
		public void sendMessage(String to, String message, long msgId, ISendingStatusCallback cb) throws RemoteException {
			Log.d(TAG, "Send message is called");

			// The message fields travel in the Bundle and the status callback rides in msg.obj,
			// which is the shape the CMD_SEND case reads back.
			Bundle bundle = new Bundle();
			bundle.putString(TO_USER, to);
			bundle.putString(MESSAGE, message);
			bundle.putLong(MESSAGE_ID, msgId);

			if (mXmppHandler != null) {
				Message msg = mXmppHandler.obtainMessage(CMD_SEND, 0, 0, cb);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}

		@Override
		public void sendRosterPacket(String packetXml) throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.sendRosterPackettoServer(packetXml);
			}
		}

		@Override
		public void setCurrentFriendJid(String jid) throws RemoteException {
			if (mXmppHandler != null) {
				// Bare JID of the chat that is open on screen. saveMessageToDb skips notifications
				// for it, and the service-level saveMessageToDb marks its messages as read.
				mXmppHandler.mCurrentFriendJid = jid;
			}

		}

		@Override
		public void setMessageMonitor(IXmppMessageMonitor monitor) throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.mMessageMonitor = monitor;
			}
		}

		@Override
		public void setQuestionMonitor(IXmppQuestionMonitor mQuestionMonitor) throws RemoteException {
			if (mXmppHandler != null) {
				mXmppHandler.mQuestionMonitor = mQuestionMonitor;
			}
		}

		@Override
		public void updateFriendsUnread() throws RemoteException {
			if (mXmppHandler != null) {
				// Runs on the binder thread and blocks it until haveAllFriends becomes true.
				mXmppHandler.updateFriendsUnread();
			}

		};
	};
	
	
	/**
	 * Holds all XMPP state. handleMessage serialises connect, login, send and logout on the worker
	 * looper. Smack listener callbacks and direct binder calls reach the same fields from other
	 * threads.
	 */
	private static class XmppServiceHandler extends Handler implements ConnectionListener, ChatManagerListener, PingFailedListener, NetworkStateReceiver.NetworkObserver, RosterListener {

		/**
		 * Retry budget for reTry: attempts continue while arg1 is below MAX_RETRY_TIMES. The delay
		 * doubles from arg2 and is capped at MAX_RETRY_TIME_MS.
		 */
		private static final int MAX_RETRY_TIMES = 3;
		private static final int MIN_RETRY_TIME_MS = 2000;
		private static final int MAX_RETRY_TIME_MS = 10000;

		private enum ServiceStatus {
			NO_INITIALIZED, CONNECTING, NO_LOGIN, LOGGED_IN
		}

		/**
		 * NO_INITIALIZED after a logout or a clean close. NO_LOGIN while connecting or after a
		 * failure. LOGGED_IN after executeLogin succeeds or when a send finds the ping fresh. Only
		 * reconnectingIn sets CONNECTING.
		 */
		private ServiceStatus mStatus = ServiceStatus.NO_INITIALIZED;

		private AndroidConnectionConfiguration mXmppConfig;
		private PacketListener mPresenceListener;
		private XMPPConnection mXmppConnection;
		private ChatManager mChatManager;
		private Chat mCurrentChat;
		/**
		 * One Chat per recipient string. executeSendingMessage reuses it and executeLogout empties
		 * the map.
		 */
		private HashMap<String, Chat> mChatMap = new HashMap<String, Chat>();
		private String mCurrentUid = "";
		private Roster mRoster;// 列表管理器
		/**
		 * True only for a user-initiated login. The handler's error paths that check it clear it
		 * after calling back, so those paths report a given attempt once.
		 */
		private boolean returnCallback = false;
		/**
		 * Allows reTry after a failed XMPP login. login sets it, and a not-authorized(401) reply
		 * clears it.
		 */
		private boolean retryLogin = false;
		/**
		 * Set by executeLogout and cleared by init. connectionClosed and CMD_REBOOT_CONNECTION
		 * read it so they do not reconnect, or log out a second time, while a logout is under way.
		 */
		private boolean mIsLoggingout = false;
		/**
		 * Verdict of the last ping check. It starts true so that checkXmppPing accepts a
		 * connection that has never had a successful ping.
		 */
		private boolean mCanPingXmpp = true;
		private PingManager mPingMgr;
		private String mUserName;
		private String mPassword;
		private String mResource;
		private int mNetworkType = 1;
		private Context mContext;
		private IXmppMessageMonitor mMessageMonitor;
		protected IXmppQuestionMonitor mQuestionMonitor;
		private String mCurrentFriendJid;
		private JsonFactory.JsonParser<GTMessage> mJsonParser;
		private ServerDateFormat mDateFormat;
		private GTThreadsPool mTaskPool;
		private MessagesDbAdapter mMessageDb;
		private FriendsDbAdapter mFriendDb;
		private ContactsDbAdapter mContactDb;
		private ProfileProxy mProfileProxy;
		private ProfileDbAdapter mProfileDb;
		private GiftDbAdapter mGiftDb;
		private FriendsManager mFriendsManager;
		private NotificationsDbAdapter mNotificationsDb;
		private FriendProxy mFriendProxy;
		private FriendListCache friendsCache;
		private AccountListCache accountsCache;
		/**
		 * Gate for code that reads friends from the cache. It is false while the profile or the
		 * friend list is being fetched after login, and true once those requests finish either
		 * way. Readers poll it every 200 ms.
		 */
		private boolean haveAllFriends;

		/**
		 * Must be given the worker looper. The first connect message carries no bundle, so
		 * isAccountAvailable falls back to the active profile and the stored resource.
		 */
		public XmppServiceHandler(Looper looper, Context ctx) {
			super(looper);

			mContext = ctx;
			mTaskPool = GTThreadsPool.getInstanse();
			mMessageDb = MessagesDbAdapter.getInstance(mContext);
			mFriendDb = FriendsDbAdapter.getInstance(mContext);
			mContactDb = ContactsDbAdapter.getInstance(mContext);
			mProfileProxy = new ProfileProxy(mContext);
			mProfileDb =ProfileDbAdapter.getInstance(mContext);
			mGiftDb = GiftDbAdapter.getInstance(mContext);
			mFriendsManager = FriendsManager.getInstance(mContext);
			mNotificationsDb = NotificationsDbAdapter.getInstance(mContext);
			mJsonParser = new JsonFactory.MessageParser();
			mDateFormat = new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			friendsCache=FriendListCache.getInstance(mContext.getApplicationContext());
			accountsCache=AccountListCache.getInstance(mContext.getApplicationContext());
			// Execute connection task.
			obtainMessage(CMD_CONNECT_AND_LOGIN, 1, MIN_RETRY_TIME_MS).sendToTarget();
		}
		
		/**
		 * Requests an access ticket by remote post with code CW0129. The answer comes back by
		 * posting to the handler: a new ticket triggers CMD_CONNECT_AND_LOGIN, while other
		 * outcomes go to the callback with an error code.
		 */
		private void DFHLogin(final String puserName, final String password,final IXmppLoginStatusCallback cb){
			Map map=new HashMap();
			// MANUFACTURER and MODEL are static fields; the Build instance only serves to reach
			// them.
			Build b=new Build();
			map.put("USERNAME", puserName);
			map.put("PASSWORD", password);
			String manufacturer = b.MANUFACTURER;
			String model = b.MODEL;
			// The device code is the manufacturer and the model joined by one space.
			map.put("DEVICECODE", manufacturer+" "+model);
			map.put("DEVICETYPE", "0");

			new RemotePostService(mContext,new RemotePostService.IPostTask() {
				@Override
				public void callBack(String header, String body) {
					LogUtil.log(TAG,header);
					try {
						JSONObject jo=new JSONObject(header);
						String rtnCode=jo.getString("rtnCode");
						String rtnMsg=jo.getString("rtnMsg");
						// The body is parsed only when the header's rtnCode is "000000". The
						// ticket is kept only when black_user equals "1"; otherwise USER_IS_BLACK
						// is posted.
						if("000000".equals(rtnCode)){
							DFHLoginresponse response = gson.fromJson(body, DFHLoginresponse.class);
							if("1".equals(response.getBlack_user())){
								accessTicket = response.getAccessTicket();
								accessTicketAvailable=true;
								// "LoginTime" plus the user name records when the ticket was
								// issued, which sets the start of the 25-minute window in
								// isAccessTicketAvailable.
								SpUtils.putValueToSp(mContext, "LoginTime"+puserName, System.currentTimeMillis());
								SpUtils.putValueToSp(mContext, "accessTicket", accessTicket);
								
								// Posted with arg1 and arg2 both zero and no bundle. The connect
								// step therefore reuses the mUserName and mPassword already set,
								// and any reTry chain started from it doubles a zero delay.
								XmppDaemonService.mXmppHandler.obtainMessage(
										CMD_CONNECT_AND_LOGIN, 0, 0, cb )
										.sendToTarget();
								isBlackUser=1;
							}else{
								XmppDaemonService.mXmppHandler.obtainMessage(
										USER_IS_BLACK, 0, 0, cb )
										.sendToTarget();
								isBlackUser=2;
							}
						}else if("10006".equals(rtnCode)||"10005".equals(rtnCode)||"10008".equals(rtnCode)||"10007".equals(rtnCode)){
							LogUtil.log(TAG, rtnMsg);
							XmppDaemonService.mXmppHandler.obtainMessage(
									GET_ACCESSTICKET_FAILED, 0, 0, cb )
									.sendToTarget();
							try {
								Log.d("b619", "DFHLogin callback NO_NETWORK rtnCode:"+rtnCode);
								if (cb != null) {
									cb.onError(2);
								}else{
									XmppDaemonService.mXmppHandler.obtainMessage(
											CMD_CONNECT_AND_LOGIN,0,0,cb)
											.sendToTarget();
									
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}else if("900905".equals(rtnCode)){
							LogUtil.log(TAG, rtnMsg);
							XmppDaemonService.mXmppHandler.obtainMessage(
									GET_ACCESSTICKET_FAILED, 0, 0, cb )
									.sendToTarget();
							try {
								Log.d("b619", "DFHLogin callback UNLOGIN");
								if (cb != null) {
									cb.onError(3);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}else if("999999".equals(rtnCode)){
							LogUtil.log(TAG, rtnMsg);
							XmppDaemonService.mXmppHandler.obtainMessage(
									GET_ACCESSTICKET_FAILED, 0, 0, cb )
									.sendToTarget();
							try {
								if (cb != null) {
									cb.onError(1);
								}
								else{
									XmppDaemonService.mXmppHandler.obtainMessage(
											CMD_CONNECT_AND_LOGIN,0,0,cb)
											.sendToTarget();
									
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}else {
							XmppDaemonService.mXmppHandler.obtainMessage(
									GET_ACCESSTICKET_FAILED, 0, 0, cb )
									.sendToTarget();
							try {
								if (cb != null) {
									cb.onError(0);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							accessTicketAvailable=false;
							
						}
					} catch (JSONException e) {
						// A header that is not JSON, or that lacks rtnCode or rtnMsg, ends here:
						// only a log is written and no callback fires for this attempt.
						e.printStackTrace();
						LogUtil.log(TAG, "网络异常");
					}
				
				}}, false, false, 0).execute(GTServerConfig.getBasicUrl(), "CW0129", "{}", gson.toJson(map));
			
		}
		

		/**
		 * Decides whether the link can carry a message. A successful ping less than 30 s old
		 * passes; for example, 12,000 ms since the last ping gives true. With no successful ping
		 * yet (-1), the previous verdict stands. Otherwise it pings again with the 90 s timeout,
		 * blocking the calling thread, and on failure reboots the connection synchronously and
		 * returns false. A missing PingManager returns false at once.
		 */
		private boolean checkXmppPing() {
			if (null == mPingMgr) {
				return false;
			}
			long lastSuccessfulPing = mPingMgr.getLastSuccessfulPing();
			long currentTime = System.currentTimeMillis();

			long interval = currentTime - lastSuccessfulPing;
			Log.d(TAG, "Get ready to send message: " + interval + ";ping:" + mCanPingXmpp);

			mCanPingXmpp = (interval < PACKET_REPLY_TIMEOUT) || (-1 == lastSuccessfulPing && mCanPingXmpp);

			if (!mCanPingXmpp) {
				Log.e(TAG, "Long time no connect to server successfully. Retry... ");
				mCanPingXmpp = mPingMgr.pingMyServer(PACKET_RETRY_REPLY_TIMEOUT);
				Log.d(TAG, "Retry ping result: " + mCanPingXmpp);
				if (!mCanPingXmpp) {
					Log.d(TAG, "Reconnect to server.");
					rebootConnectionImmediately();
				}
			}

			return mCanPingXmpp;
		}

		/**
		 * Opens the socket without logging in. If executeLogout or connectionClosed has dropped
		 * the connection, init creates a new one first. A connection that is already connected
		 * returns true without any further setup.
		 */
		private boolean executeConnect(int retryTimes) {
			boolean result = true;
			Log.d(TAG, "Execute connect,retryTimes="+retryTimes);
			// For attempt numbers above three that leave remainder one when divided by three, such
			// as 4 or 7, the old connection is torn down first.
			if (retryTimes>MAX_RETRY_TIMES && 1 == (retryTimes%MAX_RETRY_TIMES)) {
				// 如果是一个异常状态，那么需要先执行一次disconnect，再执行connection
				Log.d(TAG, "executeConnect executeLogout");
				executeLogout();
			}

			if (null == mXmppConnection) {
				Log.d(TAG, "Need to (re)init before login.");
				init();
			}

			if (mXmppConnection.isConnected()) {
				Log.w(TAG, "It is already connected.");
				return true;
			}

			try {
				mXmppConnection.connect();
				result = mXmppConnection.isConnected();
			} catch (XMPPException e) {
				Log.w(TAG, "Xmpp connect failed: " + e.toString());
				result = false;
			}
			
			// The listener is added only after a new connect succeeds; executeLogin adds it again
			// after authentication.
			if (result) {
				mXmppConnection.addConnectionListener(this);
			}
			

			Log.d(TAG, "Connect: " + result);
			return result;
		}

		/**
		 * Logs in and then wires chat, roster, receipt and presence handling onto the new session.
		 * The handler passes mPassword as userId and the access ticket as password. The XMPP
		 * password is therefore the ticket, and userId ends up in ServerAgent's session and as the
		 * third argument of getProfileInfoCW0137.
		 */
		private boolean executeLogin(String userName, String userId,  String password, String resource, IXmppLoginStatusCallback callback) {
			boolean result = false;
			Log.d("1234#", "Execute Login");
			if (null != callback) {
				// Pushes that wait on the server arrive at the login: hold them until the profile is stored.
				haveAllFriends = false;
			}
			try {
				mXmppConnection.login(userName, password,APP_NAME);
				result = true;
			} catch (XMPPException e) {
				Log.w("1234#", "Login failed, xmpp exception: " + e.getMessage());

				if (returnCallback) {
					if (callback != null) {
						try {
							
							callback.onError(0);
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					}
					returnCallback = false;
				}
				// Only the text not-authorized(401), compared ignoring case, stops further
				// retries. Other XMPP errors leave retryLogin as it was.
				if(e.getMessage().equalsIgnoreCase("not-authorized(401)"))
				{
					retryLogin = false;
				}
				return result;
			} catch (IllegalStateException e) {
				Log.w("1234#", "Login exception: " + e.toString());
			} catch (Exception e) {
				Log.w("1234#", "exception: " + e.toString());

				if (returnCallback) {
					if (callback != null) {
						try {
							callback.onError(0);
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					}
					returnCallback = false;
				}
				return result;
			}


			Log.d("1234#", "Login: " + result);
			if (result) {
				ServerAgent.init(new UserSession(userName, userId));
				mChatManager = mXmppConnection.getChatManager();
				mChatManager.addChatListener(this);
				mXmppConnection.addConnectionListener(this);
				// accept_all makes the roster accept incoming subscription requests automatically.
				// It is a static default, set before getRoster is called.
				Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
				mRoster = mXmppConnection.getRoster();
				mRoster.addRosterListener(this);
				DeliveryReceiptManager.getInstanceFor(mXmppConnection).enableAutoReceipts();// 自动回执

				// 注册回执的扩展提供者
				ProviderManager pm = ProviderManager.getInstance();
				// Runs on each successful login. ProviderManager is a single process-wide
				// instance, so these registrations apply to every connection.
				pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
				pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());

				// Send set on-line
				Presence presence = new Presence(Presence.Type.available);
				presence.setMode(Presence.Mode.available);
				if (mXmppConnection.isConnected()) {
					mXmppConnection.sendPacket(presence);
				}
				
				// Only user-initiated logins fetch the profile. That chain ends in initFriends,
				// which is where the client's onSuccess is sent from.
				if (null != callback) {
					ProfileModel profileModel = accountsCache.getProfileByMsisdn(userName);
					mProfileProxy = new ProfileProxy(mContext);
					getProfileInfoCW0137(userName, profileModel, userId, callback);
				}

			}

			return result;
		}
		
		
		/**
		 * Sends unavailable presence, disconnects, and drops the connection so the next connect
		 * runs init again. mIsLoggingout is set first so that a connectionClosed arriving from
		 * this disconnect does not schedule a reconnect.
		 */
		private void executeLogout() {
			
			mIsLoggingout = true;

			if (null != mXmppConnection) {
				Log.d(TAG, "Execute logout...");

				mXmppConfig.setReconnectionAllowed(false);
				mStatus = ServiceStatus.NO_INITIALIZED;

				Presence presence = new Presence(Presence.Type.unavailable);
				if (mXmppConnection.isConnected()) {
					mXmppConnection.sendPacket(presence);
				}

				mXmppConnection.disconnect();
				mXmppConnection = null;
			}

			mChatMap.clear();
		}

		/**
		 * Sends one body through the cached or newly created Chat for the recipient and asks for a
		 * delivery receipt. The result goes to the callback with msgId: onSended on success;
		 * onError with reason 4 for an XMPPException, or 2 when the connection rejects the send
		 * with IllegalStateException.
		 */
		private boolean executeSendingMessage(String to, String body, long msgId,
				ISendingStatusCallback callback) {
			boolean success = true;

			Log.d(TAG, "Send message to: [" + to + "], msg: [" + body + "]");

			if (!mChatMap.containsKey(to)) {
				Log.d(TAG, "New chat.");
				mCurrentChat = mChatManager.createChat(to, null);
				mChatMap.put(to, mCurrentChat);
			} else {
				Log.d(TAG, "Exist chat.");
				mCurrentChat = mChatMap.get(to);
			}

			int delReason = 2;
			try
			{
				org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
				message.setBody(body);

				// Ask for delivery receipt
				DeliveryReceiptManager.addDeliveryReceiptRequest(message);
				mCurrentChat.sendMessage(message);
				delReason = 4;
			}
			catch (XMPPException e)
			{
				success = false;
				Log.w(TAG, "Send message [" + msgId + "] failed: " + e.getMessage());
				delReason = 4;
			}
			catch (IllegalStateException e)
			{
				success = false;
				delReason = 2;
				Log.w(TAG, "Send message [" + msgId + "] failed, because not connected to server.");
			}

			if (null != callback) {
				try {
					if (success) {
						callback.onSended(msgId);
					} else {
						callback.onError(msgId, delReason);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "Send message [" + msgId + "] failed: " + delReason);
				}
			}

			return success;
		}
		
		/**
		 * Maps a message type to its notification subtype. Types outside the seven listed cases
		 * give null.
		 */
		private GTMessage.SubType getJsonMessageType(GTMessage message) {

			GTMessage.SubType type = null;
			switch (message.getType()) {
			case TEXT:
			case VIDEO:
			case AUDIO:
			case IMAGE:
			case BROADCAST:
				type = GTMessage.SubType.NEW_AVTMSG;
				break;
				
			case NEWUSER:
				type = GTMessage.SubType.NEW_USER;
				break;
				
			case UPDATEAVATAR:
				type = GTMessage.SubType.UPDATE_AVATAR;
				break;
				
			default:
				break;
			}

			return type;
		}
		
		
		/**
		 * Fetches the profile from the server and merges it with the cached copy. A cached profile
		 * keeps its own fields and takes only gender and nickname from the server. With no cached
		 * copy, the server profile is stored with the third argument as its token. Each outcome
		 * opens the friend gate. A null profile reports error 1 and stops; success and failure
		 * both continue into initFriends.
		 */
		private void getProfileInfoCW0137(final String msisdn,final ProfileModel profileModel1,final String password,final IXmppLoginStatusCallback callback) {
			Log.d("xb619", "xmppdameon SplashActivity get profile info");
			mProfileProxy.getProfileByCW0137(new ProfileProxy.ProfileCallback() {
				
				@Override
				public void onSuccess(ProfileModel profile) {
					
					if (null == profile) {
						haveAllFriends = true;
						try {
							callback.onError(1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						ProfileModel profileModel=profileModel1;
						if(profileModel==null){
							profileModel=profile;
							profile.setToken(password);
						}else{
							profileModel.setGender(profile.getGender());
							profileModel.setNickName(profile.getNickName());
							profile=profileModel;
						}
						mProfileDb.insertOrUpdateProfile(
								mContext.getApplicationContext(), profile);
						haveAllFriends = true;
						initFriends(msisdn,callback);
					}
						
				}
				
				@Override
				public void onFailed(int errorCode) {
					haveAllFriends = true;
					initFriends(msisdn,callback);
				}
			});
		}

		/**
		 * Builds a new configuration and connection from GTServerConfig's address and port, with
		 * security mode, SASL and library reconnection switched off. mIsLoggingout is reset here
		 * so that losing this new connection triggers a reconnect again.
		 */
		private void init() {

			mIsLoggingout = false;

			// 是否输出调试信息。
			XMPPConnection.DEBUG_ENABLED = true;

			Log.d("b619", "XmppPort()=" + GTServerConfig.getXmppPort() + ", XmppAddress()=" + GTServerConfig.getXmppAddress());
			mXmppConfig = new AndroidConnectionConfiguration(GTServerConfig.getXmppAddress(), GTServerConfig.getXmppPort(), GTServerConfig.getXmppAddress());

			Log.d(TAG, "Xmpp init");

			mXmppConfig.setSendPresence(true);// 这里设置是否发送 send presence
			mXmppConfig.setReconnectionAllowed(false);
			mXmppConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			mXmppConfig.setSASLAuthenticationEnabled(false);

			mXmppConnection = new XMPPConnection(mXmppConfig);
			Log.d(TAG, "Xmpp init end");
		}

		/**
		 * Makes sure the broadcast friend (admin at the XMPP address) and the service friend
		 * kefu888 exist, writing only those missing from the cache in one batch. onSuccess goes to
		 * the client only when the account cache holds this msisdn with a non-empty sysUserId;
		 * otherwise this path does not answer the login callback.
		 */
		private void initFriends(final String msisdn,final IXmppLoginStatusCallback callback) {
			ArrayList<FriendModel> friends = new ArrayList<FriendModel>();
			mFriendDb = FriendsDbAdapter.getInstance(mContext);
			FriendModel friendModel = friendsCache.getFriendByKey("admin@" + GTServerConfig.getXmppAddress());
			if(friendModel==null){
				friendModel = saveSystemFriend();
				if(friendModel != null) {
					friends.add(friendModel);
				}
			}
			
			String kefuUserId ="kefu888";
			
			FriendModel kefuModel = null;
			if(friendsCache.getFriendByKey(kefuUserId)==null){
				
				String kefuJid = kefuUserId;
				// insertKefuOwner only builds the model here; the batch write below stores it.
				kefuModel = insertKefuOwner(kefuJid, "答应团队", "1",0,"");
				if(kefuModel != null) {
					friends.add(kefuModel);
				}
			}
	
			if (null != mFriendDb && friends.size() > 0) {
				mFriendDb.updateFriends(friends);
			}
			// Greeting message only when the service friend was just created.
			if(kefuModel != null) {
				saveKefuMessageToDb("kefu888", "答应团队", "你的城市生活小助手！", DateUtil.now("yyyy-MM-dd HH:mm:ss"), "", "kefu888", 0,"答应团队",0);
			}		
			

			ProfileModel profile = accountsCache.getProfileByMsisdn(msisdn);
			if ((null != profile) && !profile.getSysUserId().isEmpty()) {
				setXmppListeners(callback);
			}
		}

		/**
		 * Stores a friend row that stands for a question thread, with the given id as both JID and
		 * system id. isQuestion "1" marks it as a question and any other value as an answer. A
		 * null msisdn gives an empty avatar path.
		 */
		private void insertCityQuestionOwner(String cityQuestionId, String nickName, String isQuestion, int solveStatus, String msisdn) {
			String avatarPath = msisdn != null ? FileUtil.getLocalAvatarPath(mContext, msisdn, FileUtil.INDEX_SMALL) : "";
			FriendModel friend = new FriendModel();
			friend.setFriendJid(cityQuestionId);
			friend.setSysUserId(cityQuestionId);
			friend.setMsisdn(msisdn);
			friend.setIsBlocked(false);
			friend.setFriendStatus(AgentElements.FriendStatus.ADDED);
			friend.setThumbnailPath(avatarPath);
			friend.setNickName(nickName);
			friend.setIsSystemFriend(false);
			if ("1".equals(isQuestion)) {
				friend.setQuestionType(AgentElements.QuestionType.QUESTION);
			} else {
				friend.setQuestionType(AgentElements.QuestionType.ANSWER);
			}
			friend.setQuestionStatus(solveStatus);
			friend.setGender(0);
			FriendsDbAdapter.getInstance(mContext).updateFriend(friend);
		}

		/**
		 * Builds a service friend with the KEFU question type but does not store it. Anything
		 * after a '/' is dropped, so "kefu888/res" becomes "kefu888".
		 */
		private FriendModel insertKefuOwner(String cusname, String nickName, String isQuestion, int solveStatus, String msisdn) {
			if (null != cusname && !cusname.isEmpty()) {
				cusname = cusname.split("/")[0];
			}
			FriendModel friend = new FriendModel();
			friend.setFriendJid(cusname);
			friend.setSysUserId(cusname);
			friend.setMsisdn(msisdn);
			friend.setIsBlocked(false);
			friend.setFriendStatus(AgentElements.FriendStatus.ADDED);
			friend.setThumbnailPath("");
			friend.setNickName(nickName);
			friend.setIsSystemFriend(false);
			friend.setQuestionType(AgentElements.QuestionType.KEFU);
			friend.setQuestionStatus(solveStatus);
			friend.setGender(0);
			return friend;
		}

		/**
		 * Reads the account from the bundle and falls back to the active profile
		 * when user name or password is missing.
		 * 
		 * @param bundle
		 *            包含usr和pswd信息
		 * @return 是否有可用的用户名、密码
		 */
		private boolean isAccountAvailable(Bundle bundle) {
			boolean result = true;
			// Bundle values replace the fields only when the bundle has content. An empty bundle,
			// as sent by the constructor or by DFHLogin's re-post, keeps the previous user name,
			// password and resource.
			if(bundle!=null&&!bundle.isEmpty()){
				mUserName = bundle.getString(USER_NAME);
				mPassword = bundle.getString(PASSWORD);
				mResource = bundle.getString(RESOURCE);
			}
			if (null != mUserName && null != mPassword) {
				// When both values are present but one is empty, the code falls back to the active
				// profile's msisdn and token, and reads the resource from properties with APP_NAME
				// as the default.
				if (mUserName.isEmpty() || mPassword.isEmpty()) {
					if(accountsCache==null){
						accountsCache=AccountListCache.getInstance(mContext.getApplicationContext());
					}
					ProfileModel profileModel = accountsCache.getActiveProfile();
					if(null != profileModel) {
						mUserName = profileModel.getMsisdn();
						mPassword = profileModel.getToken();				
					}
					
					PropertiesDbAdapter propertiesDbAdapter = PropertiesDbAdapter.getInstance(mContext);
					mResource = propertiesDbAdapter.getPropertyStringValue("prop_resource", APP_NAME);
				}
			} else {
				// If either value is null, the friend gate is opened here and the code falls back
				// the same way.
				haveAllFriends=true;
				if(accountsCache==null){
					accountsCache=AccountListCache.getInstance(mContext.getApplicationContext());
				}
				ProfileModel profileModel = accountsCache.getActiveProfile();
				if(null != profileModel) {
					mUserName = profileModel.getMsisdn();
					mPassword = profileModel.getToken();				
				}
				PropertiesDbAdapter propertiesDbAdapter = PropertiesDbAdapter.getInstance(mContext);
				mResource = propertiesDbAdapter.getPropertyStringValue("prop_resource", APP_NAME);
			}

			// Both values must end up non-empty. The domain is cut off, so "alice@host" becomes
			// "alice".
			if (mUserName != null && !mUserName.isEmpty() && mPassword != null && !mPassword.isEmpty())
			{
				String[] list = mUserName.split("@");
				mUserName = list[0];
			} else {
				result = false;
			}

			return result;
		}



		/**
		 * Broadcasts an answer-table refresh, then shows a system notification whose data object
		 * is a bare friend keyed by the question id.
		 */
		private void notifyNewAnswer(String questionId,String answerContent,String answerNickname) {
			Intent intent =new Intent("com.dalnovex.goutong.action.UPDATE_ANSWER_TABLE");
			mContext.sendBroadcast(intent);
				FriendModel friendModel =new FriendModel();
				GTMessage messageEntity = new GTMessage(GTMessage.MsgType.ACCEPTANSWER);
				GTMessage.NotificationData data = new GTMessage.NotificationData();								
				friendModel.setFriendJid(questionId);
				friendModel.setSysUserId(questionId);
				data.setDataObject(friendModel);
				data.setSubType(GTMessage.SubType.NEW_ACCEPT_ANSWER);
				messageEntity.setNotificationData(data);
				messageEntity.setMsgContent(answerContent);
				String notificationTxt = XmppNotification.getInstance().getDescriptor(mContext, answerNickname,
						messageEntity);
				XmppNotification.getInstance().showSystemNotification(mContext, notificationTxt, messageEntity);
		}



		private void onReplyMessage(String from, GTMessage message) {
		}

		/**
		 * Handles an accepted answer. A question known locally is marked accepted and re-sorted to
		 * the current time. An unknown question is fetched with CW0228 and stored as accepted and
		 * as the user's own answer. Both paths notify with the fourth field, the coin count, as
		 * the content text. The body needs at least four fields.
		 */
		private void parseAcceptAnswer(String msgBody) {
			// Fields are separated by "#$#": question id, content, nickname, coin count.
			if(!msgBody.isEmpty()) {
				// split takes a regex, so the dollar sign is escaped: "12#$#text#$#nick#$#5" gives
				// the four fields.
				String[] split  = msgBody.split("#\\$#");
				final String questionId = split[0];
				final String answerContent = split[1];
				final String answerNickname = split[2];
				final String coincount = split[3];
				CityQuestionModel questionModel = CityQuestionDbAdapter.getInstance(mContext).getQuestionThreadModel(questionId);
				if(questionModel != null) {
					questionModel.setIsAccepted(1);		
					questionModel.setSortTime(DateUtil.now("yyyy-MM-dd HH:mm:ss"));
					CityQuestionDbAdapter.getInstance(mContext).updateQuestionThread(questionModel);
					notifyNewAnswer(questionId, coincount, answerNickname);
				}else {

	
					Map map = new HashMap();
					map.put("CITYTHING_ID", questionId);
					new RemotePostService(mContext, new RemotePostService.IPostTask() {
						
						@Override
						public void callBack(String header, String body) {
							LogUtil.log(TAG, body);
							LogUtil.log(TAG,header);
							// Any exception in this callback is swallowed without a log line.
							try {
								JSONObject jo=new JSONObject(header);
								String rtnCode=jo.getString("rtnCode");
								String rtnMsg=jo.getString("rtnMsg");	
								if("000000".equals(rtnCode)){
									CityQuestionDetailActivity.RequestCityAnswerResponse response = gson.fromJson(body, CityQuestionDetailActivity.RequestCityAnswerResponse.class);
									//刷新问题详情

									CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion questionModel = response.cnv;
									CityQuestionModel model = null;
									if (questionModel != null) {
										model = new CityQuestionModel();
										model.setPeer(String.valueOf(questionModel.id));
										model.setSystemUid(questionModel.user_id);
										model.setQuestionTitle(questionModel.content);
										model.setReviewStatus(questionModel.review_status);
										model.setUnreadCount(0);
										model.setCreateTime(questionModel.create_time);
										model.setSolveStatus(questionModel.solve_status);
										model.setPrice(questionModel.price);
										model.setNickName(questionModel.nick_name);
										model.setOwnerMsisdn(questionModel.phone_num);
										if (!TextUtils.isEmpty(questionModel.phone_num)) {
											model.setOwnerAvatarPath(FileUtil.getLocalAvatarPath(mContext.getApplicationContext(), questionModel.phone_num, FileUtil.INDEX_SMALL));	
										}
										model.setOwnerAddress(questionModel.city_name);
										model.setModifiedTime(questionModel.create_time);
										model.setSortTime(questionModel.create_time);
										model.setAddress(questionModel.address);
										model.setPushCount(questionModel.pushCount);
										model.setQuestionScope(questionModel.question_scope);
										model.setIsMyQuestion(0);
										model.setIsSos(-1);
										model.setIsAccepted(1);
										model.setIsMyanswer(1);
										model.setLocalAnswer(0);
										model.setTimeRemaining(questionModel.timeRemaining);
										model.setImgUrls(questionModel.image_url);
										model.setAnswerCount(questionModel.answer_count);
										CityQuestionDbAdapter.getInstance(mContext).updateQuestionThread(model);
										
										notifyNewAnswer(questionId, coincount, answerNickname);
									}
								}
							} catch (Exception e) {
							}
							
						
						}}, false, false, 0).execute(GTServerConfig.getDrawUrl(),"CW0228", "{}", gson.toJson(map));
				
					
				}
				
			}
		}

		/**
		 * Applies a friend-state push of five "#$#"-separated fields: msisdn, nickname, time,
		 * verify message and status. Status "0" records an invitation. "1" makes the user a friend
		 * and marks the contact as a friend. "2" removes the friend and resets the contact. Other
		 * values change nothing.
		 */
		private void parseFriendStatus(String message) {
			if(!message.isEmpty()) {
				String[] split = message.split("#\\$#");
				String msisdn = split[0];
				String nickname = split[1];
				String msgTime = split[2];
				String verifyMsg = split[3];
				String status= split[4];

				// Friends are keyed by msisdn plus "@" plus the XMPP address, the same key that
				// parseUpdateAvatar builds.
				String key =msisdn+"@"+GTServerConfig.getXmppAddress();
				FriendModel friendModel =friendsCache.getFriendByKey(key);
				if (status.equals("0")) {
					// An unknown sender is fetched and stored as INVITED. A known friend moves to
					// INVITED only from PENDING, so an ADDED friend stays as it is.
					if (friendModel == null) {
						addFriendByMobile(msisdn, nickname, AgentElements.FriendStatus.INVITED);
					}
					else {
						if (friendModel.getFriendStatus() == AgentElements.FriendStatus.PENDING) {
							friendModel.setFriendStatus(AgentElements.FriendStatus.INVITED);
							mFriendDb.updateFriend(friendModel);
						}
					}
					// The literal text "null" means there is no verify message, and any stored one
					// for this peer is deleted.
					if (!verifyMsg.equals("null")) {
						saveVerifyMsg(msisdn, verifyMsg, msgTime);
					}else {
						mFriendDb.deleteVerifyMsgByPeer(msisdn);
					}
					
					
				}else if(status.equals("1")) {
					if (friendModel == null) {
						addFriendByMobile(msisdn, nickname, AgentElements.FriendStatus.ADDED);
					}
					else {
						friendModel.setFriendStatus(AgentElements.FriendStatus.ADDED);
						mFriendDb.updateFriend(friendModel);
					}
					
					if(mContactDb==null){
						mContactDb = ContactsDbAdapter.getInstance(mContext);
					}
					if (null != mContactDb && !msisdn.isEmpty()) {
						ContactModel contactModel = mContactDb.getSingleContact(msisdn);
						if (contactModel != null) {
							contactModel.setIsUser(0);
							contactModel.setIsFriend(1);
							mContactDb.updateContact(contactModel);
						}			
					}
				}else if(status.equals("2")) {
					mFriendDb.deleteFriendBySystemUid(key);
					// The whole friend cache is cleared, so no stale entry for the deleted friend
					// remains in it.
					friendsCache.clearAllFriend();
					if(mContactDb==null){
						mContactDb = ContactsDbAdapter.getInstance(mContext);
					}
					if (null != mContactDb && !msisdn.isEmpty()) {
						ContactModel contactModel = mContactDb.getSingleContact(msisdn);
						if (contactModel != null) {
							contactModel.setIsUser(1);
							contactModel.setIsFriend(0);
							mContactDb.updateContact(contactModel);
						}
					}
				}
				
				
			}
		}

		/**
		 * Treats the body as a prize certificate number and fetches its details with CW0211. It
		 * stores them as unread, broadcasts the certificate number, and shows a notification when
		 * prop_receive_broadcast is 1, which is the default.
		 */
		private void parseGiftNotice(String msgBody) {
			String prize_certificatenum = msgBody;
			Map map=new HashMap();
			map.put("prize_certificatenum", prize_certificatenum);
			new RemotePostService(mContext,new RemotePostService.IPostTask() {
				
				@Override
				public void callBack(String header, String body) {
					LogUtil.log(TAG, "body"+body);
					LogUtil.log(TAG,header);
					try {
						JSONObject jo=new JSONObject(header);
						String rtnCode=jo.getString("rtnCode");
						String rtnMsg=jo.getString("rtnMsg");	
						if("000000".equals(rtnCode)){
							
							TreasureItemDetailModel response = gson.fromJson(body, TreasureItemDetailModel.class);

							TreasureBoxItem gift = response.UserWinPrizeInfo;
							// The detail response carries expiry_result outside the prize info, so
							// it is copied in before the whole row is written.
							gift.expiry_result = response.expiry_result;
							gift.read_flag = 0;
							mGiftDb.updateWholeGift(gift.prize_certificatenum, gift);
							
							Intent intent = new Intent("com.dalnovex.goutong.action.GIFTUPDATE");
							intent.putExtra("prize_certificatenum", gift.prize_certificatenum);
							mContext.sendBroadcast(intent);
							PropertiesDbAdapter pDa = PropertiesDbAdapter.getInstance(mContext);
							if(pDa.getPropertyIntValue("prop_receive_broadcast",1) == 1) {
								FriendModel friendModel =new FriendModel();
								GTMessage messageEntity = new GTMessage(GTMessage.MsgType.HAVEEXCHANGE);
								GTMessage.NotificationData data = new GTMessage.NotificationData();								
								friendModel.setFriendJid(gift.prize_certificatenum);
								data.setDataObject(friendModel);
								data.setSubType(GTMessage.SubType.NEW_EXCHANGE);
								messageEntity.setNotificationData(data);
								String notificationTxt = XmppNotification.getInstance().getDescriptor(mContext, gift.prize_certificatenum, messageEntity);
								XmppNotification.getInstance().showSystemNotification(mContext, notificationTxt, messageEntity);
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				
				}}, false, false, 0).execute(GTServerConfig.getDrawUrl(), "CW0211", "{}", gson.toJson(map));
			
		}

		/**
		 * Converts a parsed push into a stored message model with numeric types 0 text, 1 video, 2
		 * audio, 3 reply and 4 broadcast. A zero msgId is replaced by createMsgId. Any other type
		 * yields null.
		 */
		private MessageModel parseMessageFromXmppJson(GTMessage message) {

			MessageModel messageModel = new MessageModel();
			
			long msgId = message.getMsgId();
			messageModel.setMsgId(msgId == 0 ? createMsgId() : msgId);
			messageModel.setCreateTime(message.getCreateTime());
			messageModel.setMsgTimestamp(message.getCreateTime());

			switch (message.getType()) {
			case TEXT:
				messageModel.setMsgType(0);
				messageModel.setMsgContent(message.getMsgContent());
				break;

			case VIDEO:
				messageModel.setMsgType(1);
				messageModel.setSize(message.getMsgSize());
				messageModel.setDescription(message.getMsgDesc());
				messageModel.setMediaDownloadUrl(message.getMsgUrl());
				messageModel.setAvatarCode(message.getAvatarCode());
				messageModel.setDuration(message.getMsgDuration());
				break;

			case AUDIO:
				messageModel.setMsgType(2);
				messageModel.setSize(message.getMsgSize());
				messageModel.setDescription(message.getMsgDesc());
				messageModel.setMediaDownloadUrl(message.getMsgUrl());
				messageModel.setDuration(message.getMsgDuration());
				break;
				
			case REPLY:
				messageModel.setMsgType(3);
				messageModel.setMsgContent(message.getMsgContent());
				break;
				
			case BROADCAST:
				messageModel.setMsgType(4);
				messageModel.setMsgContent(message.getMsgContent());
				break;

			default:
				Log.d(TAG, "Unknow message type: " + message.getType().toString());
				messageModel = null;
				break;
			}
			return messageModel;
		}

		/**
		 * Handles a new answer to a city question on the task pool. The body is "#"-separated: the
		 * first field is the question id and the sixth is the answer count, so at least six fields
		 * are needed. After the friend gate opens, it tells the question monitor and raises the
		 * stored answer count, never lowering it. It then makes sure a friend row exists for
		 * "cityquestion" plus the id before saving the summary message.
		 */
		private void parseNewCityAnswer(final String msgContent) {
			if(!msgContent.isEmpty()) {
				mTaskPool.executeLocalTask(new Runnable() {
					@Override
					public void run() {
						while(!haveAllFriends){
							try {
								Thread.sleep(200);
								Log.d("datalock", "saveMessageToDb --haveAllFriends:"+haveAllFriends);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						final String[] splits = msgContent.split("#");
						// An open question screen reads its answers again.
						QuestionModel answer = new QuestionModel();
						answer.setPeer("cityquestion" + splits[0]);
						try {
							if (mQuestionMonitor != null) {
								mQuestionMonitor.onQuestionReceived(splits[0], answer);
							}
						} catch (RemoteException e) {
							Log.w(TAG, "New city answer: " + splits[0]);
						}
						
						CityQuestionModel model = CityQuestionDbAdapter.getInstance(mContext).getQuestionThreadModel(splits[0]);
						if(model!=null) {
							// Example: a stored count of 2 and a field of "3" update the count to
							// 3 and broadcast; a field of "2" or lower changes nothing.
							int newAnswerCount = Integer.parseInt(splits[5]);
							if (model.getAnswerCount()<newAnswerCount) {
								
								model.setAnswerCount(newAnswerCount);
								CityQuestionDbAdapter.getInstance(mContext).updateQuestionThread(model);
								Intent intent =new Intent("com.dalnovex.goutong.action.UPDATEQUESTIONTABLE");
								mContext.sendBroadcast(intent);
							}					
						}
						// If the thread's friend row is missing, it is created from the stored
						// question, or from a CW0228 fetch when the question itself is unknown.
						// saveMessageToDb runs only after that row exists.
						FriendModel friendModel =friendsCache.getFriendByKey("cityquestion"+splits[0]);
						if(friendModel==null){
							Log.d("datalock", "parseNewCityAnswer --cityquestion:"+splits[0]);
							if(model!=null) {
								
								insertCityQuestionOwner("cityquestion"+model.getPeer(), model.getQuestionTitle(), "1", model.getSolveStatus(), model.getOwnerMsisdn());
								saveMessageToDb(splits);
							}
							else {
								Map map = new HashMap();
								map.put("CITYTHING_ID", splits[0]);
								new RemotePostService(mContext, new RemotePostService.IPostTask() {
									
									@Override
									public void callBack(String header, String body) {
										LogUtil.log(TAG, body);
										LogUtil.log(TAG,header);
										try {
											JSONObject jo=new JSONObject(header);
											String rtnCode=jo.getString("rtnCode");
											String rtnMsg=jo.getString("rtnMsg");	
											if("000000".equals(rtnCode)){
												CityQuestionDetailActivity.RequestCityAnswerResponse response = gson.fromJson(body, CityQuestionDetailActivity.RequestCityAnswerResponse.class);
												//刷新问题详情

												CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion questionModel = response.cnv;
												CityQuestionModel model = null;
												if (questionModel != null) {
													model = new CityQuestionModel();
													model.setPeer(String.valueOf(questionModel.id));
													model.setSystemUid(questionModel.user_id);
													model.setQuestionTitle(questionModel.content);
													model.setReviewStatus(questionModel.review_status);
													model.setUnreadCount(0);
													model.setCreateTime(questionModel.create_time);
													model.setSolveStatus(questionModel.solve_status);
													model.setPrice(questionModel.price);
													model.setNickName(questionModel.nick_name);
													model.setOwnerMsisdn(questionModel.phone_num);
													if (!TextUtils.isEmpty(questionModel.phone_num)) {
														model.setOwnerAvatarPath(FileUtil.getLocalAvatarPath(mContext.getApplicationContext(), questionModel.phone_num, FileUtil.INDEX_SMALL));	
													}
													model.setOwnerAddress(questionModel.city_name);
													model.setModifiedTime(questionModel.create_time);
													model.setSortTime(questionModel.create_time);
													model.setAddress(questionModel.address);
													model.setPushCount(questionModel.pushCount);
													model.setQuestionScope(questionModel.question_scope);
													model.setIsMyQuestion(0);
													model.setIsSos(-1);
													model.setIsMyanswer(0);
													model.setLocalAnswer(0);
													model.setTimeRemaining(questionModel.timeRemaining);
													model.setImgUrls(questionModel.image_url);
													model.setAnswerCount(questionModel.answer_count);
													CityQuestionDbAdapter.getInstance(mContext).updateQuestionThread(model);
													insertCityQuestionOwner("cityquestion"+model.getPeer(), model.getQuestionTitle(), "1", model.getSolveStatus(), model.getOwnerMsisdn());
													saveMessageToDb(splits);
												}
											}
										} catch (Exception e) {
										}
										
									
									}}, false, false, 0).execute(GTServerConfig.getDrawUrl(),"CW0228", "{}", gson.toJson(map));
							}
							
						}
						else {
							saveMessageToDb(splits);
						}
						
						
					
					}
				});
				
			}
		}

		/**
		 * Stores the push in the notification table, then looks up the user by the msisdn in the
		 * content. That user is saved as RECOMMENDED and read, a notification is shown, and a
		 * matching contact is marked as a user.
		 */
		private void parseNewUser(String fromStr, String msgBody) {
			String jid = fromStr;
			if (null != jid && !jid.isEmpty()) {
				jid = jid.split("/")[0];
			}
			final GTMessage jsonMsg = mJsonParser.parse(msgBody);
			if (null == jsonMsg) {
				Log.d(TAG, "Parse message failed.");
				return;
			}
			
			mFriendProxy = new FriendProxy(mContext);
			saveToNotificationDb(jid, msgBody, jsonMsg);
			mFriendProxy.registerFriendByMobile(jsonMsg.getMsgContent(), new FriendProxy.FriendResponseCallback() {
				@Override
				public void onAFriendReceived(FriendModel friend) {
					
					friend.setFriendStatus(AgentElements.FriendStatus.RECOMMENDED);
					friend.setIsRead(1);
					
					String photoPath="";
					if(!friend.getMsisdn().isEmpty()) {
						photoPath = FileUtil.getImageName(friend.getMsisdn(), FileUtil.INDEX_SMALL);
					}
					
					if(!photoPath.isEmpty()) {
						friend.setThumbnailPath(photoPath);
					}
					
					mFriendDb.updateFriend(friend);

					GTMessage.NotificationData data = new GTMessage.NotificationData();
					data.setDataObject(friend);
					data.setSubType(getJsonMessageType(jsonMsg));
					jsonMsg.setNotificationData(data);
					String nickName = friend.getNickName();
					String notificationTxt = XmppNotification.getInstance().getDescriptor(mContext, nickName, jsonMsg);
					XmppNotification.getInstance().showSystemNotification(mContext, notificationTxt, jsonMsg);
					
					ArrayList<FriendModel> friends = new ArrayList<FriendModel>();
					friends.add(friend);
					
					if (null != mContactDb && !friend.getMsisdn().isEmpty()) {
						ContactModel contactModel = mContactDb.getSingleContact(friend.getMsisdn());
						if (contactModel != null) {
							contactModel.setIsUser(1);
							mContactDb.updateContact(contactModel);
						}
					}
				}


				@Override
				public void onError(int errorCode) {
					Log.d("sessionnull", "getFriendByMobile || onError: " + errorCode);
				}
			});
		}

		/**
		 * Handles an SOS question push whose second "#"-field is the question id. Unlike
		 * parseNewCityAnswer, it waits for the friend gate on the calling thread. It then fetches
		 * the question with CW0228, stores it with isSos 1, broadcasts new_sos_question, and
		 * notifies when broadcasts are enabled.
		 */
		private void parseSosQuestion(String msgBody) {
			while(!haveAllFriends){
				try {
					Thread.sleep(200);
					Log.d("datalock", "saveMessageToDb --haveAllFriends:"+haveAllFriends);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			String[] splits = msgBody.split("#");
			Map map = new HashMap();
			map.put("CITYTHING_ID", splits[1]);
			new RemotePostService(mContext, new RemotePostService.IPostTask() {
				
				@Override
				public void callBack(String header, String body) {
					LogUtil.log(TAG, body);
					LogUtil.log(TAG,header);
					try {
						JSONObject jo=new JSONObject(header);
						String rtnCode=jo.getString("rtnCode");
						String rtnMsg=jo.getString("rtnMsg");	
						if("000000".equals(rtnCode)){
							CityQuestionDetailActivity.RequestCityAnswerResponse response = gson.fromJson(body, CityQuestionDetailActivity.RequestCityAnswerResponse.class);
							//刷新问题详情

							CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion questionModel = response.cnv;
							CityQuestionModel model = null;
							if (questionModel != null) {
								model = new CityQuestionModel();
								model.setPeer(String.valueOf(questionModel.id));
								model.setSystemUid(questionModel.user_id);
								model.setQuestionTitle(questionModel.content);
								model.setReviewStatus(questionModel.review_status);
								model.setUnreadCount(0);
								model.setCreateTime(questionModel.create_time);
								model.setSolveStatus(questionModel.solve_status);
								model.setPrice(questionModel.price);
								model.setNickName(questionModel.nick_name);
								model.setOwnerMsisdn(questionModel.phone_num);
								if (!TextUtils.isEmpty(questionModel.phone_num)) {
									model.setOwnerAvatarPath(FileUtil.getLocalAvatarPath(mContext.getApplicationContext(), questionModel.phone_num, FileUtil.INDEX_SMALL));	
								}
								model.setOwnerAddress(questionModel.city_name);
								model.setModifiedTime(questionModel.create_time);
								model.setSortTime(questionModel.create_time);
								model.setAddress(questionModel.address);
								model.setPushCount(questionModel.pushCount);
								model.setQuestionScope(questionModel.question_scope);
								model.setIsMyQuestion(0);
								model.setIsSos(1);
								model.setIsMyanswer(0);
								model.setLocalAnswer(0);
								model.setTimeRemaining(questionModel.timeRemaining);
								model.setImgUrls(questionModel.image_url);
								model.setAnswerCount(questionModel.answer_count);
								CityQuestionDbAdapter.getInstance(mContext).updateQuestionThread(model);
								Intent intent = new Intent("new_sos_question");
								mContext.sendBroadcast(intent);

								PropertiesDbAdapter pDa = PropertiesDbAdapter.getInstance(mContext);
								if(pDa.getPropertyIntValue("prop_receive_broadcast",1) == 1) {
									FriendModel friendModel =new FriendModel();
									GTMessage messageEntity = new GTMessage(GTMessage.MsgType.SOSQUESTION);
									GTMessage.NotificationData data = new GTMessage.NotificationData();								
									friendModel.setFriendJid(String.valueOf(questionModel.id));
									friendModel.setSysUserId(String.valueOf(questionModel.id));
									data.setDataObject(friendModel);
									data.setSubType(GTMessage.SubType.NEW_SOS_QUESTION);
									messageEntity.setNotificationData(data);
									
									String notificationTxt = XmppNotification.getInstance().getDescriptor(mContext, String.valueOf(questionModel.id), messageEntity);
									XmppNotification.getInstance().showSystemNotification(mContext, notificationTxt, messageEntity);
								}
							}
						}
					} catch (Exception e) {
					}
					
				
				}}, false, false, 0).execute(GTServerConfig.getDrawUrl(),"CW0228", "{}", gson.toJson(map));
			
		}

		/**
		 * For a cached friend whose msisdn is in the content, deletes the large and small local
		 * avatar files and empties the image memory cache, so the old picture is not served from
		 * either place.
		 */
		private void parseUpdateAvatar(String fromStr, String msgBody) {
			String jid = fromStr;

			if (null != jid && !jid.isEmpty()) {
				jid = jid.split("/")[0];
			}

			final GTMessage message = mJsonParser.parse(msgBody);
			if (null == message) {
				Log.d(TAG, "Parse message failed.");
				return;
			}
			
			String msisdn = message.getMsgContent();
			String friendjid = msisdn+"@"+GTServerConfig.getXmppAddress();
			FriendModel friend = friendsCache.getFriendByKey(friendjid);					
			if (friend != null) {					
					if(mContext!=null&&!friend.getMsisdn().isEmpty()) {
						FileUtil.deleteFile(FileUtil.getLocalAvatarPath(mContext.getApplicationContext(),  friend.getMsisdn(), FileUtil.INDEX_LARGE));
						FileUtil.deleteFile(FileUtil.getLocalAvatarPath(mContext.getApplicationContext(),  friend.getMsisdn(), FileUtil.INDEX_SMALL));	
					}
					
					
					ImageLoader.getInstance(mContext).clearMemoryCache();
					
			}
	
		}

		/**
		 * Stores the parsed content and time as a verify message for the raw sender string,
		 * resource included.
		 */
		private void parseVerifyMsg(String fromStr, String msgBody) {
			Log.d(TAG, "Start Save in notification Db.");
			final GTMessage message = mJsonParser.parse(msgBody);
			if (null == message) {
				Log.d(TAG, "Parse verify message failed.");
				return;
			}else {
				Log.d(TAG, "Start construct verifyModel");
				VerifyModel verifyModel = new VerifyModel();
				verifyModel.setPeer(fromStr);
				verifyModel.setVerifyMsg(message.getMsgContent());
				verifyModel.setMsgTime(message.getCreateTime());
				Log.d(TAG, "Start to insert verify message.");
				if (mFriendDb != null) {
					Log.d(TAG, "Insert verify message.mFriendDb != null");
					mFriendDb.insertVerifyMsg(verifyModel);
				}
			}
		}

		/**
		 * Schedules the next connect attempt or gives up. Starting from arg1 1 and arg2 2000, the
		 * next tries run as attempt 2 after 4000 ms and attempt 3 after 8000 ms. When attempt 3
		 * fails, a user-initiated login gets error 3 if the socket is still connected and 2 if
		 * not. The bundle and callback are copied so that each retry logs in as the same user.
		 */
		private void reTry(Message msg, IXmppLoginStatusCallback cb) {
			if (msg.arg1 < MAX_RETRY_TIMES) {
				Log.d("b619", "Reconnect " + msg.arg1 + " time(s)");

				// Pending connect messages are dropped so that only one retry chain stays queued.
				if (hasMessages(CMD_CONNECT_AND_LOGIN)) {
					removeMessages(CMD_CONNECT_AND_LOGIN);
				}

				Message message = obtainMessage(CMD_CONNECT_AND_LOGIN, msg.arg1 + 1, msg.arg2 * 2, msg.obj);
				message.setData(msg.getData());

				// The cap stops the doubling at 10 s: a chain at 8000 ms would next wait 10000 ms
				// rather than 16000.
				if (message.arg2 > MAX_RETRY_TIME_MS) {
					message.arg2 = MAX_RETRY_TIME_MS;
				}

				sendMessageDelayed(message, message.arg2);
			} else {
				if (returnCallback) {
					if (cb != null) {
						try {
							if (mXmppConnection.isConnected()) {
								Log.d("b619", "retry callback Reconnect fail:Unlogin");
								cb.onError(3);
							} else {
								Log.d("b619", "retry callback Reconnect fail:CONNECTION_FAILED");
								cb.onError(2);
							}
						} catch (RemoteException e) {
							Log.w(TAG, "Retry login failed.");
						}
					}
					returnCallback = false;
				}
			}
		}

		/**
		 * Replaces any queued connect or reboot with a single reboot message at attempt 1 and 2000
		 * ms. The reboot runs on the worker looper and logs out before connecting again.
		 */
		private void rebootConnection() {

			if (hasMessages(CMD_CONNECT_AND_LOGIN)) {
				removeMessages(CMD_CONNECT_AND_LOGIN);
			}

			if (hasMessages(CMD_REBOOT_CONNECTION)) {
				removeMessages(CMD_REBOOT_CONNECTION);
			}

			Log.d(TAG, "Post task for reboot connection");
			obtainMessage(CMD_REBOOT_CONNECTION, 1, MIN_RETRY_TIME_MS).sendToTarget();
		}

		/**
		 * Runs the reboot case of handleMessage on the current thread before returning, including
		 * its two 500 ms sleeps and the full connect and login. The message has no bundle, so the
		 * stored credentials are reused.
		 */
		private void rebootConnectionImmediately() {

			if (hasMessages(CMD_REBOOT_CONNECTION)) {
				removeMessages(CMD_REBOOT_CONNECTION);
			}

			Message msg = new Message();
			msg.what = CMD_REBOOT_CONNECTION;
			handleMessage(msg);
		}

		/**
		 * Inserts a type-7 message, already marked read, with status 13 into the given receiver's
		 * thread.
		 */
		private void saveKefuMessageToDb(String receiver,String nickName,String messageTxt,String time,String avatar,String sysUserId,int createType,String title,int unreadcount){

			 MessageModel messageModel = new MessageModel();
			 messageModel.setCreateTime(time);
			 messageModel.setMsgTimestamp(time);
			 messageModel.setMsgType(7);
			 messageModel.setMsgContent(messageTxt);
			 messageModel.setRead(true);
			
			
			 if(messageModel != null){		 
				 messageModel.setReceiver(receiver);
				 messageModel.setMsgStatus(13);
				 mMessageDb.insertMessage(messageModel);
			 }
			
		}
		
		/**
		 * Stores an incoming chat message off the listener thread. It strips the resource from the
		 * sender, waits for the friend gate and then one more second, and drops the message unless
		 * the sender is a cached friend with status ADDED. A notification row and a system
		 * notification are added only when broadcasts are enabled and the sender's chat is not the
		 * one open on screen.
		 */
		private void saveMessageToDb(final String fromStr, final String msg) {

			mTaskPool.executeLocalTask(new Runnable() {
				@Override
				public void run() {
					String jid = fromStr;
					if (null != jid && !jid.isEmpty()) {
						jid = jid.split("/")[0];
					}
					final GTMessage message = mJsonParser.parse(msg);
					if (null == message) {
						Log.d(TAG, "Parse message failed.");
						return;
					}
					while(!haveAllFriends){
						try {
							Thread.sleep(200);
							Log.d("datalock", "saveMessageToDb --haveAllFriends:"+haveAllFriends);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					FriendModel friend =friendsCache.getFriendByKey(jid);
					if(friend == null||friend.getFriendStatus()!=AgentElements.FriendStatus.ADDED) {	
						return;
					}
					
			
					String friendPhoto = "";
					if(friend!=null){
						friendPhoto = friend.getThumbnailPath();
						PropertiesDbAdapter pDa = PropertiesDbAdapter.getInstance(mContext);
						if(pDa.getPropertyIntValue("prop_receive_broadcast",1) == 1) {
							Log.d(TAG, "friendPhoto=" + friendPhoto);
							if(!TextUtils.equals(jid, mCurrentFriendJid)) {
								
								saveToNotificationDb(jid, msg, message);
								GTMessage.NotificationData data = new GTMessage.NotificationData();
								data.setDataObject(friend);
								data.setSubType(getJsonMessageType(message));
								message.setNotificationData(data);
								String nickName = friend.getNickName();
								String notificationTxt = XmppNotification.getInstance().getDescriptor(mContext, nickName, message);
								XmppNotification.getInstance().showSystemNotification(mContext, notificationTxt, message);
								
							}
						}
					}
					
					saveToMessageDb(jid, friendPhoto, message);
			
				}
			});
			
		}
		
		/**
		 * Adds an unread type-6 summary message to the "cityquestion" thread for splits[0], with
		 * text built from the answer count in splits[5]. It then notifies with the cached thread
		 * friend, whose sysUserId is set to the bare question id.
		 */
		private void saveMessageToDb(String[] splits )
		{

			String currentDateStr = DateUtil.getCurrentDateStr();
			MessageModel messageModel = new MessageModel();
			messageModel.setCreateTime(currentDateStr);
			messageModel.setMsgTimestamp(currentDateStr);
			messageModel.setMsgType(6);
			messageModel.setMsgContent("已有" + splits[5] + "条回复");
			messageModel.setRead(false);

			if (null != messageModel) {
				messageModel.setReceiver("cityquestion"+splits[0]);
				messageModel.setMsgStatus(13);				
				MessagesDbAdapter.getInstance(mContext).insertMessage(messageModel);
			
			
			}
			
			PropertiesDbAdapter pDa = PropertiesDbAdapter.getInstance(mContext);
			if(pDa.getPropertyIntValue("prop_receive_broadcast",1) == 1) {
				FriendModel friendModel =friendsCache.getFriendByKey("cityquestion"+splits[0]);
				GTMessage messageEntity = new GTMessage(GTMessage.MsgType.CITYANSWER);
				GTMessage.NotificationData data = new GTMessage.NotificationData();								
				friendModel.setSysUserId(splits[0]);
				data.setDataObject(friendModel);
				data.setSubType(GTMessage.SubType.NEW_CITY_ANSWER);
				messageEntity.setNotificationData(data);
				
				String notificationTxt = XmppNotification.getInstance().getDescriptor(mContext, splits[0], messageEntity);
				XmppNotification.getInstance().showSystemNotification(mContext, notificationTxt, messageEntity);
				
			}
		
		}
		
		/**
		 * Builds the broadcast friend "admin@" plus the XMPP address but does not store it. Its
		 * msisdn is the text before '@', which is "admin".
		 */
		private FriendModel saveSystemFriend() {
			FriendModel friend = new FriendModel();
			friend.setFriendJid("admin@" + GTServerConfig.getXmppAddress());
			friend.setSysUserId("admin@" + GTServerConfig.getXmppAddress());
			friend.setMsisdn(("admin@" + GTServerConfig.getXmppAddress()).substring(0, ("admin@" + GTServerConfig.getXmppAddress()).indexOf("@")));
			friend.setIsBlocked(false);
			friend.setFriendStatus(AgentElements.FriendStatus.ADDED);
			friend.setNickName("广播");
			friend.setIsSystemFriend(true);
			friend.setQuestionType(AgentElements.QuestionType.NOTQUESTION);
			friend.setGender(0);
			return friend;
		}
	
		/**
		 * Writes the message with the current date as its timestamp and a status chosen by type:
		 * 12 for text and broadcast, 13 for video and audio. Reply and other types return without
		 * writing. The message monitor then receives the model with the bare JID.
		 */
		private void saveToMessageDb(String jid, String friendPhoto, GTMessage message) {
			MessageModel messageModel = parseMessageFromXmppJson(message);
			messageModel.setPhotoPath(friendPhoto);
			if (null != messageModel) {
				messageModel.setMsgTimestamp(DateUtil.getCurrentDateStr());
				messageModel.setReceiver(jid);

				if (0 == messageModel.getMsgType())
				{
					messageModel.setMsgStatus(12);
				}
				else if (1 == messageModel.getMsgType() || 2 == messageModel.getMsgType())
				{
					messageModel.setMsgStatus(13);
				}
				else if(4 == messageModel.getMsgType()) {
					messageModel.setMsgStatus(12);
				}else {
					Log.d(TAG, "Unknow message type");
					return;
				}

				mMessageDb.updateMessage(messageModel);

				try
				{
					if (null != mMessageMonitor) {
						mMessageMonitor.onMessageReceived(jid, messageModel);
					}
				}
				catch (RemoteException e)
				{
					Log.w(TAG, "Receive message from: " + jid);
				}
			}
		}		

		/**
		 * Keeps one notification row per JID through updateNotificationByRelativeKey. Avatar
		 * updates and new users get their own subtypes; every other type is filed as NEW_AVTMSG.
		 */
		private void saveToNotificationDb(String jid, String msgBody, GTMessage message) {
			NotificationModel notification = new NotificationModel(msgBody);
			notification.setReceiveTime(message.getCreateTime());

			if (message.getType() == GTMessage.MsgType.UPDATEAVATAR) {
				notification.setType(GTMessage.SubType.UPDATE_AVATAR.getInt());
			} else if (message.getType() == GTMessage.MsgType.NEWUSER) {
				notification.setType(GTMessage.SubType.NEW_USER.getInt());
			} else {
				notification.setType(GTMessage.SubType.NEW_AVTMSG.getInt());
			}

			notification.setRelativeKey(jid);
			mNotificationsDb.updateNotificationByRelativeKey(notification);
		}


		/**
		 * An empty JID stores nothing; otherwise the message and time are saved for that peer.
		 */
		private void saveVerifyMsg(String jid,String verifyMsg,String msgtime) {

			if (jid.isEmpty()) {
				Log.d(TAG, "Parse verify message failed.");
				return;
			}else {
				Log.d(TAG,"Start construct verifyModel");
				VerifyModel verifyModel =new VerifyModel();
				verifyModel.setPeer(jid);
				verifyModel.setVerifyMsg(verifyMsg);
				verifyModel.setMsgTime(msgtime);
				if (mFriendDb!=null) {
					mFriendDb.insertVerifyMsg(verifyModel);
				}
			}
		
		}

		/**
		 * Reports login success to the client. The callback must be non-null; that holds on the
		 * initFriends path, because the profile fetch only starts when a callback exists.
		 */
		private void setXmppListeners(IXmppLoginStatusCallback callback) {
			try {
				callback.onSuccess();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Acts only while connected. It adds the user to the roster, sends subscribed presence
		 * from getUser() minus its last three characters, and marks a matching contact as a
		 * friend. userJid must contain '@', since the text before it is used as the msisdn. The
		 * friend cache is cleared whether or not the connection is up.
		 */
		public void acceptUser(String userJid, String nickName){
			if (mXmppConnection.isConnected()) {
				try {
					mXmppConnection.getRoster().createEntry(userJid, nickName, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Presence subscription = new Presence(Presence.Type.subscribed);
				subscription.setFrom(mXmppConnection.getUser().substring(0,
						mXmppConnection.getUser().length() - 3));
				subscription.setTo(userJid);
				mXmppConnection.sendPacket(subscription);
				if(mContactDb==null){
					mContactDb = ContactsDbAdapter.getInstance(mContext);
				}
				String msisdn = userJid.substring(0,userJid.indexOf("@"));
				if (null != mContactDb&&!msisdn.isEmpty()) {
					ContactModel contactModel = mContactDb.getSingleContact(msisdn);
					if (contactModel != null) {
						contactModel.setIsUser(0);
						contactModel.setIsFriend(1);
						mContactDb.updateContact(contactModel);
					}
				}
				
			}
			
			FriendListCache.getInstance(mContext.getApplicationContext()).clearAllFriend();
		}
		
		/**
		 * Fetches the user for an msisdn and stores them with the given status, marked read. The
		 * pushed nickname is used when non-empty and the small image name becomes the thumbnail. A
		 * new-friend notification keyed by the friend JID follows.
		 */
		public void addFriendByMobile(String msisdn, final String nickname, final AgentElements.FriendStatus status) {
			mFriendProxy = new FriendProxy(mContext);
			
			Log.d("sessionnull", "add getFriendByMobile enter");
			mFriendProxy.registerFriendByMobile(msisdn, new FriendProxy.FriendResponseCallback() {
				@Override
				public void onAFriendReceived(FriendModel friend) {
					Log.d("sessionnull", "add getFriendByMobile || onAFriendReceived");
					
					friend.setFriendStatus(status);
					friend.setIsRead(1);
				
					if(!nickname.isEmpty()) 
						friend.setNickName(nickname);
		

					String photoPath="";
					if(!friend.getMsisdn().isEmpty()) {
						photoPath = FileUtil.getImageName(friend.getMsisdn(), FileUtil.INDEX_SMALL);
					}
					
					if(!photoPath.isEmpty()) {
						friend.setThumbnailPath(photoPath);
					}
					
					mFriendDb.updateFriend(friend);

					ArrayList<FriendModel> friends = new ArrayList<FriendModel>();
					friends.add(friend);
					
					if (friend != null && !friend.getFriendJid().isEmpty()) {
						GTMessage messageEntity = new GTMessage(GTMessage.MsgType.NEWFRIENDS);
						GTMessage.NotificationData data = new GTMessage.NotificationData();
						data.setDataObject(friend);
						data.setSubType(GTMessage.SubType.NEW_FRIEND);
						messageEntity.setNotificationData(data);
						String notificationTxt = XmppNotification.getInstance().getDescriptor(mContext, friend.getFriendJid(),
								messageEntity);
						XmppNotification.getInstance().showSystemNotification(mContext, notificationTxt, messageEntity);
					}
				}

				@Override
				public void onError(int errorCode) {
					Log.d("sessionnull", "getFriendByMobile || onError: " + errorCode);
				}
			});

		}
		
		public void addUser(String userJid, String nickName, String group) {
			FriendListCache.getInstance(mContext).clearAllFriend();
		}
		
		/**
		 * Mode 0 sends away, 1 sends available, and any other value sends chat. Nothing is sent
		 * while disconnected.
		 */
		public void changePresence(int mode) {
			try {
				if (mXmppConnection.isConnected()) {
					Presence presence = new Presence(Presence.Type.available);
					switch (mode) {
					case 0:
						presence.setMode(Presence.Mode.away);
						break;
					case 1:
						presence.setMode(Presence.Mode.available);
						break;
					default:
						presence.setMode(Presence.Mode.chat);
						break;
					}
					mXmppConnection.sendPacket(presence);
				}
			} catch (Exception e) {
				Log.w(TAG, "change presence error.");
			}
		}

		/********************************* ChatManagerListener *****************************************/
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			// Each chat, created locally or remotely, gets a listener that dispatches chat-type
			// bodies by their JSON type. Error-type messages are only logged.
			chat.addMessageListener(new MessageListener() {
				@Override
				public void processMessage(Chat chat, final org.jivesoftware.smack.packet.Message message) {
					
					String from = message.getFrom();
					String body = message.getBody();
					Log.d(TAG, "Chat created, From: [" + from + "], Body is: [" + body + "], type=" + message.getType());
					switch (message.getType()) {
					case chat:
						if (!mChatMap.containsKey(chat)) {
							mChatMap.put(from, chat);
						}
						Log.d(TAG,
								"broadcast type =chat");
						final GTMessage parsedMessage = mJsonParser.parse(body);
						Log.d(TAG,
								"broadcast parsedMessage ="+parsedMessage.toString());
						switch (parsedMessage.getType()) {			
						case TEXT:
						case VIDEO:
						case AUDIO:
							Log.d("b619xmppMessage", "receive text message, from:"+from+",body="+body);
							saveMessageToDb(from, body);
							break;

						case BROADCAST:
							PropertiesDbAdapter pDa = PropertiesDbAdapter.getInstance(mContext);
							// prop_delete_broadcast_info starts at 0. The first broadcast wipes
							// the old broadcast thread and sets the property to 1, so later
							// broadcasts accumulate.
							if (pDa.getPropertyIntValue("prop_delete_broadcast_info", 0) == 0) {
								MessagesDbAdapter.getInstance(mContext).deleteMessageThreadBySystemUid("admin@" + GTServerConfig.getXmppAddress());
								pDa.updateProperty("prop_delete_broadcast_info", 1);
							}
							// Broadcasts are filed under the admin JID, whoever sent them.
							saveMessageToDb("admin@" + GTServerConfig.getXmppAddress(), body);
							break;
							
						case REPLY:
							onReplyMessage(from, parsedMessage);
							break;
							
						case UPDATEAVATAR:
							parseUpdateAvatar(from, body);
							break;
							
						// Gift, SOS, answer, friend and accept pushes carry their payload in the
						// parsed message content, not in the raw body.
						case HAVEEXCHANGE:
							parseGiftNotice(parsedMessage.getMsgContent());
							break;						
							
						case SOSQUESTION: 
							parseSosQuestion(parsedMessage.getMsgContent());
							break;
							
						case CITYANSWER:  //有用户回答了他的问题
							parseNewCityAnswer(parsedMessage.getMsgContent());
							break;
							
						case NEWFRIENDS:  //好友变更
							parseFriendStatus(parsedMessage.getMsgContent());
							break;
							
						case ACCEPTANSWER://采纳回答
							parseAcceptAnswer(parsedMessage.getMsgContent());
							break;


						default:
							break;
						}
						break;
						
					case error:						
						Log.e(TAG, "Chat created error.");
						break;

					default:
						break;
					}
				}
			});
		}

		/********************************* ConnectionListener *****************************************/
		@Override
		public void connectionClosed() {
			// A close that is not part of a logout drops the connection and queues one immediate
			// connect at attempt 0. During a logout, only the status is reset.
			Log.d(TAG, "Connection is closed. Logout status:" + mIsLoggingout);
			mStatus = ServiceStatus.NO_INITIALIZED;
			if (!mIsLoggingout) {
				mXmppConnection = null;

				if (hasMessages(CMD_CONNECT_AND_LOGIN)) {
					removeMessages(CMD_CONNECT_AND_LOGIN);
				}
				obtainMessage(CMD_CONNECT_AND_LOGIN, 0, MIN_RETRY_TIME_MS).sendToTarget();
			}
		}

		/********************************* ConnectionListener *****************************************/
		@Override
		public void connectionClosedOnError(Exception e) {
			// Any error close drops the ticket. A conflict stream error clears the stored password
			// property, tells the message monitor, and logs out without reconnecting. Every other
			// error goes through rebootConnection.
			Log.e(TAG, "Connection close error: " + e.toString());
			mStatus = ServiceStatus.NO_LOGIN;

			if (e instanceof XMPPException) {
				XMPPException xmppEx = (XMPPException) e;
				StreamError streamError = xmppEx.getStreamError();

				accessTicket="";
				accessTicketAvailable=false;
				
				if (null != streamError) {
					String streamerrorCode = streamError.getCode();
					if ("conflict".equals(streamerrorCode)) {
						// 停止自动登陆
						PropertiesDbAdapter propertiesDao = PropertiesDbAdapter.getInstance(mContext);
						propertiesDao.updateProperty("prop_password", "");
						if(mMessageMonitor != null){
							try {
								mMessageMonitor.onConflictReceived(streamerrorCode);
							} catch (RemoteException e1) {
								Log.w(TAG, "Conflict exception.");
							}
						}
						// 需要手动登陆时，停掉自动登陆
						executeLogout();
						return;
					}
				}
			}
			rebootConnection();
		}

		
		/**
		 * Current milliseconds times 100 plus a random 0 to 99; for example, 1,700 ms with 42
		 * gives 170,042.
		 */
		public long createMsgId() {
			Random rand = new Random();
			int randNum = rand.nextInt(100);
			return System.currentTimeMillis() * 100 + randNum;
		}
		
		/**
		 * Deletes the row, and cancels the notification whose id equals the type, only when a row
		 * exists for that type and key.
		 */
		public void deleteNotificationByRelativeKey(int type, String relativeKey) {

			if (TextUtils.isEmpty(relativeKey)) {
				Log.w(TAG, "Relative key is empty!");
			} else {
				if (null != mNotificationsDb.getNotificationByRelativeKey(type, relativeKey)) {
					mNotificationsDb.deleteNotificationByRelativeKey(type, relativeKey);
					XmppNotification.getInstance().cancelNotification(type, mContext);
				}
			}
		}

		/********************************* RosterListener *****************************************/
		@Override
		public void entriesAdded(Collection<String> addresses) {
			// Roster changes are only logged here.
			for (String item : addresses) {
				Log.d("xmppb619", "friend list user entriesAdded=" + addresses);
			}

		}

		/********************************* RosterListener *****************************************/
		@Override
		public void entriesDeleted(Collection<String> addresses) {
			for (Iterator<String> it = addresses.iterator(); it.hasNext();) {
				String name = (String) it.next();
				Log.d("xmppb619", "mRoster entriesDeleted" + name);
			}

		}

		/********************************* RosterListener *****************************************/
		@Override
		public void entriesUpdated(Collection<String> addresses) {
			for (Iterator<String> it = addresses.iterator(); it.hasNext();) {
				String name = (String) it.next();
				Log.d("xmppb619", "mRoster entriesUpdated" + name);
			}

		}

		/**
		 * Acts only while connected and with an active profile. It fetches friends changed since
		 * the stored prop_max_nickname_version, using "0" when that is empty as after CMD_LOGOUT,
		 * and writes them in one batch. The friend gate is closed for the request and reopened on
		 * success, on error, and when an exception is thrown.
		 */
		public void getAllFriendsFromServer() {
			Log.d("xmppb619", "getAllFriendsFromServer   ----");

			if (mXmppConnection.isConnected()) {
				try {
					mFriendProxy = new FriendProxy(mContext);
					mFriendDb = FriendsDbAdapter.getInstance(mContext);
					ProfileModel mProfileModel = accountsCache.getActiveProfile();
					Log.d(TAG, "xmpp start get all friends=====,profile==null?"+(mProfileModel==null));
					if(mProfileModel!=null){
					String timeStamp=
							SpUtils.getStringToSp(mContext, "prop_max_nickname_version");

				if(timeStamp.isEmpty()){
					timeStamp ="0";
				}
				haveAllFriends=false;
				Log.d(TAG, "xmpp start get all friends=====,timeStamp="+timeStamp);
					mFriendProxy.getAllFriendsByNewAPI(mProfileModel.getMsisdn(),timeStamp,"1","",new FriendProxy.FriendListsResponseCallback() {
						
						@Override
						public void onFriendsReceived(ArrayList<FriendModel> friends) {

							if(friends != null) {
								if(friends.size()>0 && mFriendDb != null) {
									mFriendDb.updateFriends(friends);

								}
								
							}
							
							haveAllFriends=true;
							
						}
						
						@Override
						public void onError(int errorCode) {
							haveAllFriends=true;
						}
					});}
				} catch (Exception e) {
					haveAllFriends=true;
					e.printStackTrace();
				}
				
			}

		}

		/********************************* Handler *****************************************/
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.getData();

			switch (msg.what) {
			// Reboot: unless a logout is already under way, log out between two 500 ms pauses.
			// Then queued connects are dropped and control falls through, so this message's bundle
			// and callback drive the login.
			case CMD_REBOOT_CONNECTION:
				
				Log.d(TAG, "Reboot connection");
				
				if (!mIsLoggingout) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Log.d(TAG, "Reboot connection executeLogout");
					executeLogout();
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (hasMessages(CMD_CONNECT_AND_LOGIN)) {
					removeMessages(CMD_CONNECT_AND_LOGIN);
				}
				// Falls through: connect and login with the same message.

			case CMD_CONNECT_AND_LOGIN:
				// An existing login ends the case here; otherwise the status drops to NO_LOGIN
				// until executeLogin succeeds.
				if (mStatus == ServiceStatus.LOGGED_IN) {
					Log.d(TAG, "Already logged in:" + mUserName);
				} else {
					mStatus = ServiceStatus.NO_LOGIN;

					// 安卓启动后接收信息，需要首先进行初始化配置
					if (mXmppConnection == null) {
						GTServerConfig.init(mContext); //初始化ip和域名
					}

					IXmppLoginStatusCallback cb = (IXmppLoginStatusCallback) msg.obj;

					// 判断存在指定用户
					if (!isAccountAvailable(msg.getData())) {
						Log.w(TAG, "User or password is not exist.");
						// Error 3 reaches the client only for a user-initiated login.
						if (returnCallback) {
							if (cb != null) {
								try {
									Log.d("b619", "CMD_CONNECT_AND_LOGIN callback UNLOGIN");
									cb.onError(3);
								} catch (RemoteException e) {
									Log.w(TAG, "Login failed.");
								}
							}
							returnCallback = false;
						}
						break;
					}

					// 判断Xmpp地址端口是否有效
					if ((GTServerConfig.getXmppPort() < 0) || (GTServerConfig.getXmppPort() > 65535)
							|| (null != GTServerConfig.getXmppAddress() && GTServerConfig.getXmppAddress().isEmpty())) {
						// Valid ports are 0 to 65535. A null address passes this check, while an
						// empty one fails it.
						Log.w(TAG, "Xmpp address or port is invalid.");
						if (returnCallback) {
							if (cb != null) {
								try {
									cb.onError(3);
								} catch (RemoteException e) {
									Log.w(TAG, "Login failed.");
								}
							}
							returnCallback = false;
						}
						break;
					}
					// A ticket is reused only if it was issued for this user less than 25 minutes
					// ago and is still held. Otherwise DFHLogin fetches one and re-posts this
					// command.
					if (isAccessTicketAvailable(mUserName)&&!TextUtils.isEmpty(accessTicket)) {
						if (executeConnect(msg.arg1)) {
							mPingMgr = PingManager.getInstanceFor(mXmppConnection);
							mPingMgr.registerPingFailedListener(XmppServiceHandler.this);

							// After login, the ping result seeds mCanPingXmpp. A failed login
							// retries only while retryLogin is set.
							if (executeLogin(mUserName, mPassword,accessTicket, mResource, cb)) {
								Log.d("1234#", "login success");
								mStatus = ServiceStatus.LOGGED_IN;
								mCanPingXmpp = mPingMgr.pingMyServer();
							}else {
								Log.d("1234#", "login fail");
								mStatus = ServiceStatus.NO_LOGIN;
								if (retryLogin) {
									reTry(msg, cb);
								}
							}
						}else {
							// A failed connect always enters reTry, whatever retryLogin says.
							reTry(msg, cb);
						}
						
						
					}else {
						// A non-empty bundle sets the credentials again directly from this
						// message.
						if(msg.getData()!=null&&!msg.getData().isEmpty()) {						
							mUserName = msg.getData().getString(USER_NAME);
							mPassword = msg.getData().getString(PASSWORD);
						}
					
						if (!mUserName.isEmpty()&&!mPassword.isEmpty()) {
							// Queued connects are dropped, so the ticket reply is what starts the
							// next connect.
							removeMessages(CMD_CONNECT_AND_LOGIN);
							DFHLogin(mUserName,mPassword,cb);
						}
					}
				}
				break;

			case CMD_SEND:
				String to = data.getString(TO_USER);
				String message = data.getString(MESSAGE);
				long msgId = data.getLong(MESSAGE_ID);
				ISendingStatusCallback sendingCallback = (ISendingStatusCallback) msg.obj;

				// When logged in, the message is sent only after checkXmppPing passes; otherwise
				// the callback gets error 2.
				if (mStatus == ServiceStatus.LOGGED_IN) {
					if (checkXmppPing()) {
						executeSendingMessage(to, message, msgId, sendingCallback);
						break;
					}

					if (null != sendingCallback) {
						try {
							sendingCallback.onError(msgId, 2);
						} catch (RemoteException e) {
							Log.w(TAG, "No response from server when send message.");
						}
					}
					break;
				}

				Log.w(TAG, "Not login when send message: " + mStatus);
				if (null == sendingCallback) {
					break;
				}

				int errorCode = 2;
				// Not logged in: NO_INITIALIZED and CONNECTING fail with 2. NO_LOGIN gets one ping
				// check, which can promote the status to LOGGED_IN and send; if it fails, the
				// error is 3.
				switch (mStatus) {
				case NO_INITIALIZED:
				case CONNECTING:
					break;

				case NO_LOGIN:
					if (checkXmppPing()) {
						mStatus = ServiceStatus.LOGGED_IN;
						executeSendingMessage(to, message, msgId, sendingCallback);
						return;
					}
					errorCode = 3;
					break;

				default:
					errorCode = 3;
					break;
				}

				try {
					sendingCallback.onError(msgId, errorCode);
				} catch (RemoteException e) {
					Log.w(TAG, "Send message failed.");
				}
				break;

			case CMD_LOGOUT:
				Log.d(TAG, "CMD_LOGOUT executeLogout");
				// Resetting the nickname version makes the next getAllFriendsFromServer start from
				// "0".
				SpUtils.putValueToSp(mContext, "prop_max_nickname_version", "");
				

				executeLogout();
				friendsCache.clearAllFriend();
				accountsCache.clearAllAccount();
				
				break;
				
		// USER_IS_BLACK reply from DFHLogin: error 6 goes to the client, or, when the login
		// carried no callback, a "blackuser" conflict goes to the message monitor.
		case USER_IS_BLACK:
				
				IXmppLoginStatusCallback cbxx = (IXmppLoginStatusCallback) msg.obj;
			
			
				try {
					if(cbxx!=null){
						cbxx.onError(6);
					}else {
						if(mMessageMonitor != null){
							try {
								mMessageMonitor.onConflictReceived("blackuser");
							} catch (RemoteException e1) {
								Log.w(TAG, "Black exception.");
							}
						}

						break;
					}
				} catch (RemoteException e) {
					Log.w(TAG, "Send message failed.");
				}
				
		break;

			case CMD_QUIT_THREAD:
				// Quitting the looper ends the worker thread. onDestroy queues CMD_LOGOUT before
				// this, so the logout runs first.
				getLooper().quit();
				break;

			default:
				break;
			}
		}
		
		/**
		 * True when the saved login time for this user lies within 25 minutes (1,500,000 ms) of
		 * now in either direction. For example, 10 minutes ago gives true and 30 minutes ago gives
		 * false.
		 */
		public boolean isAccessTicketAvailable(String key) {
			long savedLoginTime = SpUtils.getLongToSp(mContext, "LoginTime"+key);
			long currentLoginTime= System.currentTimeMillis();
			long delTa=Math.abs(currentLoginTime-savedLoginTime);
			if(delTa<25*60*1000){
				return true;
						}else {

							return false;
						}
				}
		
		public boolean isLogin() {
			return mStatus == ServiceStatus.LOGGED_IN;
		}
		
		/**
		 * Starts a user-initiated login by arming the callback and retry flags. If the same user
		 * is already logged in, it answers success at once. Otherwise it queues a reboot at
		 * attempt 1 and 2000 ms, carrying the stripped user name, the password and the resource.
		 */
		public void login(String userName, String password, String resource, IXmppLoginStatusCallback callback) {
			if (null == callback) {
				Log.w(TAG, "Xmpp login status callback is null.");
			}
			if(TextUtils.isEmpty(userName)){
				Log.e(TAG,"User name is null when login");
			} else {
				returnCallback = true;
				retryLogin = true;

				String[] list = userName.split("@");
				String newUserName = list[0];
				if ((mStatus == ServiceStatus.LOGGED_IN) && TextUtils.equals(newUserName, mUserName)) {
					Log.d("1234#", "Not Need to login with the same user:" + newUserName);
					if (null != callback) {
						try {
							callback.onSuccess();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} else {
				
					// With no network and an active profile, the client gets error 5 at once, yet
					// the reboot below is still queued.
					if(!((AppContext) mContext.getApplicationContext()).getNetworkAvailable()) {
						
					ProfileModel activeProfile = accountsCache.getActiveProfile();
					if(activeProfile != null && callback != null)
					{
					
						try {
							Log.w("b619", "login callback NO_NETWORK");
							callback.onError(5);
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					}
				}
					
					Bundle bundle = new Bundle();
					bundle.putString(USER_NAME, newUserName);
					bundle.putString(PASSWORD, password);
					bundle.putString(RESOURCE, resource);

					if (hasMessages(CMD_CONNECT_AND_LOGIN)) {
						removeMessages(CMD_CONNECT_AND_LOGIN);
					}

					if (hasMessages(CMD_REBOOT_CONNECTION)) {
						removeMessages(CMD_REBOOT_CONNECTION);
					}

					Message msg = obtainMessage(CMD_REBOOT_CONNECTION, 1, MIN_RETRY_TIME_MS, callback);
					msg.setData(bundle);
					msg.sendToTarget();
				}
	
			}

		}
		
		
		/**
		 * Sends a GET IQ in the jabber:iq:loginRoster namespace, carrying the given text, to the
		 * server's service name. Nothing is sent while disconnected.
		 */
		public void notifyRegistInfo(String info) {
			if (mXmppConnection.isConnected()) {

				XmppCustomIQ customIQ = new XmppCustomIQ("query", "jabber:iq:loginRoster", info);
				customIQ.setTo(mXmppConnection.getServiceName());
				customIQ.setType(IQ.Type.GET);

				mXmppConnection.sendPacket(customIQ);

			}

		}
		
		@Override
		public void onNetworkChanged(int type) {
			// A change while logged in is only recorded; otherwise the ping flag is cleared and a
			// reboot is queued.
			mNetworkType = type;
			Log.w(TAG, "NetworkChanged " + mNetworkType + " Status: " + mStatus);

			if (mStatus != ServiceStatus.LOGGED_IN) {
				mCanPingXmpp = false;
				rebootConnection();
			}
		}
		
		@Override
		public void pingFailed() {
			// The listener is registered in CMD_CONNECT_AND_LOGIN. A failed periodic ping clears
			// mCanPingXmpp and queues a reboot.
			Log.w(TAG, "Ping failed");
			mCanPingXmpp = false;
			rebootConnection();
		}
		
		@Override
		public void presenceChanged(Presence presence) {
			Log.d("xmppb619",
					"Presence changed: " + presence.getFrom() + " " + presence + ",type=" + presence.getType());
		}

		/********************************* ConnectionListener *****************************************/
		@Override
		public void reconnectingIn(int delay) {
			Log.d(TAG, "reconnectingIn");
			mStatus = ServiceStatus.CONNECTING;
		}

		/********************************* ConnectionListener *****************************************/
		@Override
		public void reconnectionFailed(Exception e) {
			Log.w(TAG, "Reconnection failed: " + e.toString());
			mStatus = ServiceStatus.NO_LOGIN;
		}

		/********************************* ConnectionListener *****************************************/
		@Override
		public void reconnectionSuccessful() {
			Log.d(TAG, "Reconnection successful.");
			// The status returns to LOGGED_IN only if the reconnected session is authenticated,
			// and a ping follows.
			if (mXmppConnection.isAuthenticated()) {
				mStatus = ServiceStatus.LOGGED_IN;
				mPingMgr.pingMyServer();
			}
		}

		/**
		 * Saves a newly constructed VCard with no fields set; errors are only printed.
		 */
		public void sendChangeAvatarToServer() {

			if (mXmppConnection.isConnected()) {
				VCard vCard = new VCard();
				try {
					vCard.save(mXmppConnection);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}

		}
		
		/**
		 * Builds a roster SET with one item for the JID and no name, and sends it only while
		 * connected.
		 */
		public void sendRosterPackettoServer(String userJid) {

			RosterPacket rosterPacket = new RosterPacket();
			rosterPacket.addRosterItem(new RosterPacket.Item(userJid, null));
			rosterPacket.setType(IQ.Type.SET);

			if (mXmppConnection.isConnected()) {
				mXmppConnection.sendPacket(rosterPacket);
			}
		}
		
		/**
		 * Blocks the caller until the friend gate opens, then recomputes unread status in the
		 * friend table.
		 */
		public void updateFriendsUnread() {
			while(!haveAllFriends){
				try {
					Thread.sleep(200);
					Log.d("datalock", "saveMessageToDb --haveAllFriends:"+haveAllFriends);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (mContext != null) {
				FriendsDbAdapter.getInstance(mContext).updateUnReadStatus();
			}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Service onBind: " + intent);
		return mBinder;
	}

	@Override
	public void onCreate() {
		// Restores the saved ticket and applies the 30 s ping interval and reply timeout before
		// any connection exists. It then starts the worker thread, whose handler queues the first
		// connect at once, and registers the network observer and a non-exported receiver for the
		// two message actions.
		super.onCreate();
		accessTicket = SpUtils.getStringToSp(this, "accessTicket");
		Log.d(TAG, "Service start onCreate: " + this);

		PingManager.setDefaultPingInterval(PING_INTERVALL);
		SmackConfiguration.setPacketReplyTimeout(PACKET_REPLY_TIMEOUT);

		mSmackAndroid = SmackAndroid.init(this);

		Log.d(TAG, "Service onCreate: " + this);

		HandlerThread workThread = new HandlerThread(toString());
		workThread.start();
		mXmppHandler = new XmppServiceHandler(workThread.getLooper(), this);
		
		mNetworkStateReceiver = new NetworkStateReceiver(this);
		mNetworkStateReceiver.registerNetworkObserver(mXmppHandler);
		mNetworkStateReceiver.registerReceiver();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
		intentFilter.addAction("com.zaltetro.lib.action.SEND_MESSAGE_MONITOR");
		registerReceiver(mXmppreceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		
	}

	@Override
	public void onDestroy() {
		// Unregisters the receivers, then queues a logout followed by a thread quit. The static
		// handler is set to null at once, so binder calls after this do nothing.
		super.onDestroy();
		Log.d(TAG, "Service onDestroy");

		mNetworkStateReceiver.unregisterNetworkObserver(mXmppHandler);
		mNetworkStateReceiver.unRegisterReceiver();
		
		unregisterReceiver(mXmppreceiver);
		
		mSmackAndroid.onDestroy();

		mXmppHandler.sendEmptyMessage(CMD_LOGOUT);
		mXmppHandler.sendEmptyMessage(CMD_QUIT_THREAD);
		mXmppHandler = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service onStartCommand: " + intent);
		// START_STICKY asks the system to recreate the service after the process is killed.
		return Service.START_STICKY;
	}

	/**
	 * Called when all clients have unbound with unbindService() method.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "Service onUnbind: " + intent);
		return super.onUnbind(intent);
	}
	
	/**
	 * Turns the two broadcast actions into stored messages. A name of "888" goes to the kefu888
	 * thread. Any other name goes to "kefu" plus that name, with a friend row created when a
	 * matching city contact is known. The body, from and workgroupname extras must be present,
	 * since isEmpty is called on them.
	 */
	private BroadcastReceiver mXmppreceiver =new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		
			String action = intent.getAction();
			if(action.equals("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED")){
		
			    // body
			    String body = intent.getStringExtra("body");
			    
			    // From
			    String from = intent.getStringExtra("from");
	    
			    
			    // 通过“StringUtils.parseName()”将jid转为用户名
			    String username = StringUtils.parseName(from);
			    
			    // 消息类型，chat、groupchat
			    String type = intent.getStringExtra("type");
			    if(!username.isEmpty()&&!body.isEmpty()){
				    if("888".equals(username)){
				    	saveMessageToDb("kefu888", "客服团队", body,DateUtil.now("yyyy-MM-dd HH:mm:ss"),"", "kefu888", 0, "客服团队", 0);
				    }else {
	
				    	CityContactsItem item = getCityContact(username);
				    	// Without a known city contact, the raw name is shown.
				    	String name = item != null ? item.getName() : username;
				    	if (item != null) {
				    		insertKefuOwner("kefu"+username, item.getName(), "1",0,"",item.getImageUrl());
				    	}
				    	saveMessageToDb("kefu"+username,name, body,DateUtil.now("yyyy-MM-dd HH:mm:ss"),"", "kefu"+username, 0, name, 0);	    	
				    }
			    }
			  
			    Log.d("bxxx", "消息来自于:"+username+" 消息内容:"+body);
			}else if(action.equals("com.zaltetro.lib.action.SEND_MESSAGE_MONITOR")){
				// 工作组名
			    String workgroupname = intent.getStringExtra("workgroupname");
			    String body = intent.getStringExtra("body");
			    
			    if(!workgroupname.isEmpty()&&!body.isEmpty()){
				    if("888".equals(workgroupname)){
				    	saveMessageToDb("kefu888", "客服团队", body,DateUtil.now("yyyy-MM-dd HH:mm:ss"),"", "kefu888", 0, "客服团队", 0);
				    }else {
	
				    	CityContactsItem item = getCityContact(workgroupname);
				    	String name = item != null ? item.getName() : workgroupname;
				    	if (item != null) {
				    		insertKefuOwner("kefu"+workgroupname, item.getName(), "1",0,"",item.getImageUrl());
				    	}
				    	saveMessageToDb("kefu"+workgroupname,name, body,DateUtil.now("yyyy-MM-dd HH:mm:ss"),"", "kefu"+workgroupname, 0, name, 0);	    	
				    }
			    }
			    
			    Log.d("bxxx", "本人消息，消息内容:"+body);
			}

		}

	
	};
	
	/**
	 * Looks up the city contact locally. On a miss it starts a background CW0124 refresh for the
	 * current city and still returns null, so only later messages can see the contact.
	 */
	private CityContactsItem getCityContact(String user) {	
		CityContactsItem cityContactsItem = null;
		cityContactsItem = CityContactDbAdapter.getInstance(this).queryCityContactItemByCustomeNumber(user);
		if(cityContactsItem == null) {
			String cityCode = SpUtils.getStringToSp(this, "current_city_code");
			if(!cityCode.isEmpty()) {
				queryCityContacts(cityCode);
			}
		}
		return cityContactsItem;
	}

	/**
	 * Stores a KEFU friend only when none is cached under that name, so an existing row keeps its
	 * nickname and avatar.
	 */
	private void insertKefuOwner(String cusname, String nickName,
		String isQuestion, int solveStatus, String msisdn,
		String avatarPath) {
		if (null != cusname && !cusname.isEmpty()) {
		cusname = cusname.split("/")[0];
	}
		FriendModel friendModel2 = FriendListCache.getInstance(getApplicationContext()).getFriendByKey(cusname);
		if(friendModel2==null){
			FriendModel friend = new FriendModel();
			friend.setFriendJid(cusname);
			friend.setSysUserId(cusname);		
			friend.setMsisdn(msisdn);			
			friend.setIsBlocked(false);
			friend.setFriendStatus(AgentElements.FriendStatus.ADDED);
			friend.setThumbnailPath(avatarPath);
			friend.setNickName(nickName);
			friend.setIsSystemFriend(false);
			friend.setQuestionType(AgentElements.QuestionType.KEFU);
			friend.setQuestionStatus(solveStatus);
			friend.setGender(0);
			
			FriendsDbAdapter.getInstance(this).updateFriend(friend);
		}
		
	}

	/**
	 * Posts the city code with CW0124 and passes a non-empty result list to insertCityContacts. An
	 * empty list, a return code other than "000000", or unparsable JSON stores nothing.
	 */
	private void queryCityContacts(final String city_code) {

		Map map = new HashMap();
		map.put("CITY_CODE",city_code);
		new RemotePostService(this, new RemotePostService.IPostTask() {
			
			@Override
			public void callBack(String header, String body) {
				
				try {
					JSONObject jo=new JSONObject(header);
					String rtnCode=jo.getString("rtnCode");
					String rtnMsg=jo.getString("rtnMsg");	
					if("000000".equals(rtnCode)){
						List<CityContactsItem> data = gson.fromJson(body, new TypeToken<List<CityContactsItem>>() {}.getType());
						
						if(data != null && data.size()>0) {
						CityContactDbAdapter.getInstance(XmppDaemonService.this).insertCityContacts(data,city_code);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}}, false, false, 0).execute(GTServerConfig.getBasicUrl(),"CW0124", "{}", gson.toJson(map));
	
}

	/**
	 * Inserts a type-7 message with status 13 into the receiver's thread. It reads mXmppHandler,
	 * so it depends on the handler not yet being nulled by onDestroy.
	 */
	private void saveMessageToDb(String receiver,String nickName,String messageTxt,String time,String avatar,String sysUserId,int createType,String title,int unreadcount){

		MessageModel messageModel = new MessageModel();
		messageModel.setCreateTime(time);
		messageModel.setMsgTimestamp(time);
		messageModel.setMsgType(7);
		messageModel.setMsgContent(messageTxt);
		// Already read when the chat with this receiver is open.
		if (mXmppHandler.mCurrentFriendJid != null && mXmppHandler.mCurrentFriendJid.equalsIgnoreCase(receiver)) {
			messageModel.setRead(true);
		} else {
			messageModel.setRead(false);
		}

		if(messageModel != null){
			messageModel.setReceiver(receiver);
			messageModel.setMsgStatus(13);
			MessagesDbAdapter.getInstance(this).insertMessage(messageModel);
		}
	}
}
