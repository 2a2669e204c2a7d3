/*
 * Shows the user's message threads in a list backed by a database cursor, and opens the matching
 * screen when a thread is tapped. onCreateView reads the active profile, builds the list, seeds
 * the broadcast and support friends with their first messages, and registers a content observer.
 * onResume and observer changes both call MessagesDbAdapter.getMessageThreads, which hands a
 * cursor back through onQueryComplete. The adapter and the latest cursor live in fields, so
 * onDestroyView can close the cursor, unregister the observer and detach the list, and a rebuilt
 * view can reattach the same adapter. A tap looks up the thread's peer in FriendListCache and
 * picks a chat, a support chat or a question detail screen by the friend's question type.
 */
package com.dalnovex.goutong.thread;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.ChatActivity;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.db.DBTableFriends;
import com.dalnovex.goutong.db.DBTableMessages;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.MessageThreadModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.GTServerConfig;

import java.util.ArrayList;

/**
 * 对话框Fragment
 */
public class ThreadsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener,
		DatabaseCallback.CursorQueryerCallBack {

	private static final String TAG = ThreadsFragment.class.getSimpleName();

	private ListView mListView;
	/**
	 * Created on the first onQueryComplete and kept across onDestroyView, so later queries swap
	 * its cursor instead of building a new adapter.
	 */
	private ThreadListAdapter mCursorAdapter;
	private MessagesDbAdapter mDbAdapter;
	/**
	 * Stays null when AccountListCache has no active profile.
	 */
	private String mUserId;
	private FriendsDbAdapter mFriendDb;
	/**
	 * Created in registerObserver and unregistered in onDestroyView; the one instance watches both
	 * the messages and the friends tables.
	 */
	private ThreadObserver mObserver;
	private RelativeLayout llNoNetWork;

	/**
	 * Latest cursor handed to onQueryComplete, held only so onDestroyView can close it.
	 */
	private Cursor mCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ProfileModel activeProfile = AccountListCache.getInstance(mContext)
				.getActiveProfile();
		if (activeProfile != null) {
			mUserId = activeProfile.getSysUserId();
		}

		View v = inflater.inflate(R.layout.threads_fragment_layout, container,
				false);
		// Must be set before registerObserver and onResume, since both query threads through it.
		mDbAdapter = MessagesDbAdapter.getInstance(getActivity());
		initView(inflater, v);
		// The seed friends and messages are written before the observer is registered; the first
		// list load comes from onResume.
		initFriends();
		registerObserver();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d(TAG, "onDestroyView");

		// Skips a cursor that is already closed.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
		if (mListView != null) {
			mListView.setOnItemClickListener(null);
			// The adapter is detached but kept in mCursorAdapter, so onQueryComplete reattaches it
			// after the view is rebuilt.
			mListView.setAdapter(null);
		}
		if (mCursorAdapter != null) {
			mCursorAdapter.clearData();
		}
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void findView() {

	}

	private void initView(final LayoutInflater inflater, View v) {
		mListView = (ListView) v.findViewById(R.id.thread_list);
		llNoNetWork = (RelativeLayout) v.findViewById(R.id.llNoNetWork);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void setListener() {

	}

	private void initFriends() {
		ArrayList<FriendModel> array = new ArrayList<FriendModel>();
		mFriendDb = FriendsDbAdapter.getInstance(mContext);

		FriendModel model0 = null;
		// The broadcast friend is built only when the cache has no entry keyed admin@ plus the
		// XMPP address.
		if (FriendListCache
				.getInstance(mContext.getApplicationContext())
				.getFriendByKey("admin@" + GTServerConfig.getXmppAddress()) == null) {
			model0 = saveSystemFriend();
			if (null != model0) {
				array.add(model0);
			}
		}

		// 客服JID
		FriendModel model1 = null;
		if (FriendListCache
				.getInstance(mContext.getApplicationContext())
				.getFriendByKey("kefu888") == null) {
			// Builds the support friend without storing it; it is persisted together with any new
			// broadcast friend in the single updateFriends call below.
			model1 =  insertKefuOwner("kefu888", "答应团队", "1", 0, "");
			if (null != model1)
				array.add(model1);
		}

		
		if (mFriendDb != null && array.size() > 0) {
			mFriendDb.updateFriends(array);
		}
		
		int KeyCount = PropertiesDbAdapter.getInstance(mContext)
				.getPropertyIntValue("prop_activation_key", 0);

		MessageThreadModel model = MessagesDbAdapter.getInstance(mContext)
				.getMessageThreadByPeer("admin@" + GTServerConfig.getXmppAddress());
		// The welcome broadcast is written at most once: only while prop_activation_key is still 0
		// and no thread exists for the admin peer, after which the property is set to 1.
		if (KeyCount == 0 && model == null) {
			SaveBroadcast();
			
			PropertiesDbAdapter.getInstance(mContext).updateProperty(
					"prop_activation_key", 1);
		}
		
		// The greeting is inserted only when the support friend was missing from the cache, so it
		// arrives together with that friend.
		if(null != model1)
			saveKefuMessageToDb("kefu888",
				"答应团队",
				"你的城市生活小助手！",
				DateUtil.now("yyyy-MM-dd HH:mm:ss"),
				"",
				"kefu888",
				0, "答应团队", 0);

	}

	/**
	 * Builds a support friend model only; the caller saves it. Any resource after '/' is cut from
	 * the JID, so "kefu888/x" becomes "kefu888". The JID also serves as the system user id, msisdn
	 * is taken from userId, and questioninfo becomes the question status.
	 */
	private FriendModel insertKefuOwner(String sJid, String nickName,
			String msisdn, int questioninfo, String userId) {
		// JID唯一
		if (sJid != null && !sJid.isEmpty()) {
			// 去掉资源
			sJid = sJid.split("/")[0];
		}

		FriendModel friend = new FriendModel();
		friend.setFriendJid(sJid);
		friend.setSysUserId(sJid);
		friend.setMsisdn(userId);
		friend.setIsBlocked(false);
		friend.setFriendStatus(AgentElements.FriendStatus.ADDED);
		friend.setThumbnailPath("");
		friend.setNickName(nickName);
		friend.setIsSystemFriend(false);
		friend.setQuestionType(AgentElements.QuestionType.KEFU);
		friend.setQuestionStatus(questioninfo);
		friend.setGender(0);
		
		return friend;
	}

	private void registerObserver() {
		// The handler is created on the thread that runs onCreateView, so a message with what 0
		// requeries there; the query result arrives in onQueryComplete.
		mObserver = new ThreadObserver(new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case 0:
					mDbAdapter.getMessageThreads(ThreadsFragment.this);

					break;
				}
			}
		});
		// Passing true also reports changes under child URIs of each table.
		getActivity().getContentResolver().registerContentObserver(
				DBTableMessages.URI_TABLE_MESSAGES, true, mObserver);
		getActivity().getContentResolver().registerContentObserver(
				DBTableFriends.URI_TABLE_FRIENDS, true, mObserver);
	}
	
	// 将客服消息存入表中
	private void saveKefuMessageToDb(final String sJid, final String nickName,
			final String content, final String msgTime, final String avatar,
			final String msisdn, final int status, final String kefuJid,
			final int shopId) {
		
		// Only sJid, content and msgTime are copied into the message, which is stored as already
		// read with type 7 and status 13.
		MessageModel message = new MessageModel();
		message.setCreateTime(msgTime);
		message.setMsgTimestamp(msgTime);
		message.setMsgType(7);
		message.setMsgContent(content);
		message.setRead(true);

		if (message != null) {
			message.setReceiver(sJid);
			message.setMsgStatus(13);
			MessagesDbAdapter.getInstance(mContext).insertMessage(message);
		}
	}

	/**
	 * Builds the broadcast friend without saving it. The msisdn is the part before '@', so
	 * "admin@host" gives "admin". It is marked as a system friend with question type NOTQUESTION,
	 * which routes taps on its thread to ChatActivity.
	 */
	private FriendModel saveSystemFriend() {
		FriendModel friend = new FriendModel();
		friend.setFriendJid("admin@" + GTServerConfig.getXmppAddress());
		friend.setSysUserId("admin@" + GTServerConfig.getXmppAddress());
		friend.setMsisdn(("admin@" + GTServerConfig.getXmppAddress()).substring(0,
				("admin@" + GTServerConfig.getXmppAddress()).indexOf("@")));
		friend.setIsBlocked(false);
		friend.setFriendStatus(AgentElements.FriendStatus.ADDED);

		friend.setNickName("广播");
		friend.setIsSystemFriend(true);
		friend.setQuestionType(AgentElements.QuestionType.NOTQUESTION);
		friend.setGender(0);

		return friend;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapter, final View v,
			final int pos, final long id) {
		// Rows whose id is -1 are ignored.
		if (-1 == id) {
			return;
		}
		Object obj = adapter.getAdapter().getItem(pos);
		// The adapter item is expected to be a cursor on the clicked row; any other item falls
		// through with no action.
		if (null != obj && obj instanceof Cursor) {
			Cursor cur = (Cursor) obj;

			String peer = cur.getString(cur
					.getColumnIndex("peer"));
			FriendModel model = FriendListCache.getInstance(getActivity().getApplicationContext()).getFriendByKey(peer);
			
			// A thread whose peer has no cached friend opens nothing.
			if(null == model){
				Log.d(TAG, "model is null --> jid is " + peer);
				return;
			}
			
			if (model.getQuestionType() == AgentElements.QuestionType.NOTQUESTION) {
				ArrayList<FriendModel> friendids = new ArrayList<FriendModel>();
				friendids.add(model);
				viewFriend(friendids);
				return;
			}
			
			// 客服对话
			if (model.getQuestionType() == AgentElements.QuestionType.KEFU) {
				// 截取客服ID
				String kefuid = peer.substring(4, peer.length());
				// The support id is peer minus its first 4 characters, so "kefu888" gives "888";
				// the thread is marked read before the support chat opens.
				mDbAdapter.setThreadStateToRead(peer);
				viewKefu(kefuid, model.getNickName());
				return;
			} else {
				// 咨询用户
				String questionId = peer.substring(12, peer.length());
				// The question id is peer minus its first 12 characters; only the question state
				// is marked read here.
				mDbAdapter.setQuestionStateToRead(peer);
				viewQuestion(questionId);
				return;
			}

		}

		return;
	}

	private void viewFriend(ArrayList<FriendModel> model) {
		Intent myFriendsIntent = new Intent(getActivity(), ChatActivity.class);
		// ChatActivity receives a list holding the one friend under "friendid".
		myFriendsIntent.putExtra("friendid", model);
		startActivity(myFriendsIntent);
	}

	private void viewKefu(String kfuserid, String nickname) {
		KFInterfaces
				.startChat(getActivity(), kfuserid, nickname, null, false, "");
	}

	private void viewQuestion(String questionId) {
		Intent goInfo = new Intent(mContext, CityQuestionDetailActivity.class);
		goInfo.putExtra("qid", questionId);
		startActivity(goInfo);
	}

	@Override
	public void onQueryComplete(final Cursor cursor) {
		if (null == mCursorAdapter) {
			mCursorAdapter = new ThreadListAdapter(getActivity(), cursor,
					mDbAdapter);
			mListView.setAdapter(mCursorAdapter);
		} else {
			// Later results replace the adapter's cursor; the adapter is set again when
			// onDestroyView detached it and the list was rebuilt.
			mCursorAdapter.changeCursor(cursor);
			mCursorAdapter.notifyDataSetChanged();
			if (mListView.getAdapter() == null) {
				mListView.setAdapter(mCursorAdapter);
			}
		}
		mCursor = cursor;
	}

	// 显示网络状态
	public void showNoNetwork(boolean toShow) {
		// llNoNetWork is null until onCreateView runs, so a call before then does nothing.
		if (llNoNetWork != null) {
			if (toShow) {
				llNoNetWork.setVisibility(View.VISIBLE);
			} else {
				llNoNetWork.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Requeries threads on every resume, then shows the no-network banner when AppContext reports
	 * no network.
	 */
	@Override
	public void onResume() {
		// 刷新消息
		mDbAdapter.getMessageThreads(this);

		// 判断网络状态
		super.onResume();
		AppContext app = (AppContext) mContext.getApplicationContext();
		boolean isnetwork = app.getNetworkAvailable();
		if (isnetwork) {
			showNoNetwork(false);
		} else {
			showNoNetwork(true);
		}
	}
	

	/**
	 * 发布广播消息
	 */
	protected void SaveBroadcast() {
		// Inserts the welcome text as a message to admin@ plus the XMPP address, with type 4 and
		// status 12.
		MessageModel message = new MessageModel();
		message.setCreateTime(DateUtil.now("yyyy-MM-dd HH:mm:ss"));
		message.setMsgContent("亲，欢迎使用答应客户端！有问必答，有求必应是答应的宗旨，它将成为您必不可少的生活助手，"
				+ "以最快速度解决您提出的问题，祝您使用愉快，您的鼓励是我们前进的动力。");
		message.setMsgStatus(12);
		message.setMsgType(4);
		message.setMsgTimestamp(DateUtil.now("yyyy-MM-dd HH:mm:ss"));
		message.setReceiver("admin@" + GTServerConfig.getXmppAddress());

		MessagesDbAdapter.getInstance(mContext).insertMessage(message);

	}

	@Override
	public String getUmsAgentPageName() {
		return "答应";
	}

	public void refreshThreadAvatar(){
		// mDbAdapter is null until onCreateView, so a refresh before then is skipped.
		if(mDbAdapter != null){
			mDbAdapter.getMessageThreads(this);
		}
	}
}
