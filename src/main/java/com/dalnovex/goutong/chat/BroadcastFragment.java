/*
 * Shows a read-only, paged list of broadcast messages for one friend, and adds messages that
 * arrive while it is open. Pages come from MessageProxy.getMessageList through mListCallback,
 * which raises mCurrentPage and the list cap, appends the page to mMessageList and posts a refresh
 * to mHandler. A received-message observer inserts new messages by time, also through the handler.
 * ChatListAdapter binds every row as a BroadCastItem and records it in mRevMsgItemMap by message
 * id. mFriendModel must be set, by the constructor or from the arguments in onCreate, before
 * onCreateView, because the notification and query calls read it.
 */
package com.dalnovex.goutong.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.proxy.MessageProxy;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.LocalImageLoader;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.StrengthenListView;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BroadcastFragment extends BaseFragment implements View.OnClickListener, BaseMsgItem.ItemEventListener {

	private static final String TAG = "BaseChatFragment";

	private static final int REQUEST_CODE_PICK_FRIENDS = 3;
	private static final int REQUEST_CODE_PICK_EXISTING = 4;
	private static final int REMAIN_VIEW_POS_Y = 150;

	/** 显示消息开始 **/
	private static final int QUERY_PAGE_SIZE = 10;
	private static final int MSG_LIST_REFRESH = 2;
	private static final int MSG_NO_DATA_LOADED = 5;
	private static final int MSG_REPLY_MESSAGE = 12;

	private static final int LOAD_MORE_MESSAGE_SUCCESS = 1;

	private static final int DEFAULT_COMPRESS_WIDTH = 128;
	private static final int DEFAULT_COMPRESS_HEIGHT = 128;

	/** 显示消息结束 **/
	public static final String EXTRA_FRIEND_LIST = "friend_list";

	public NumButton btn_topleft;
	public TextView tvTitle;

    /**
     * Message whose row opened the context menu, taken from mMessageList in onCreateContextMenu.
     */
    private MessageModel mContextMenuMessageModel = null;
	private MessageProxy mMessageProxy;
	private FriendModel mFriendModel;

	private LinearLayout mRootView;
	private StrengthenListView mListView;	
	private ChatListAdapter mListAdapter;
	/**
	 * Newest-first list shared with ChatListAdapter as its data; its cap is raised page by page
	 * through setMaxSize.
	 */
	private MessageList<MessageModel> mMessageList = new MessageList<MessageModel>();

	private Handler mHandler;


	private MessageProxy.MessageReceivedObserver mMsgReceivedObserver;
	/**
	 * Row item currently bound to each message id; getView replaces entries as rows are recycled,
	 * and findMsgItem reads them.
	 */
	private HashMap<Long, BroadCastItem> mRevMsgItemMap = new HashMap<Long, BroadCastItem>();

	/**
	 * Zero-based page index passed to getMessageList; it is incremented only when a non-null page
	 * arrives.
	 */
	private int mCurrentPage = 0;
	private ClipboardManager mClipboardManager;
	/**
	 * Set by the scroll listener; decides whether an arriving message also scrolls the list.
	 */
	private boolean mIsListBottom;
	private String mTempRecordFilePath = null;
	private long mAudioDuration;
	private EditText mInputEditText;
	private TextView mSendButton;
	private TextView mCancelButton;
	private ImageButton mSwitchButton;
	private RelativeLayout mChatOperateArea;
	private TableLayout mChatOperateBtnAreaButton;
	private InputAreaType mCurrentStatus;
	public BroadcastFragment() {
	}

	public BroadcastFragment(FriendModel friend) {
		mFriendModel = friend;
		// Also in the arguments, which the system keeps when it recreates the fragment.
		Bundle args = new Bundle();
		args.putSerializable("friend", friend);
		setArguments(args);
	}

	protected List<FriendModel> getFriendModels() {
		return null;
	}

	public ArrayList<String> getFriendIds(List<FriendModel> list) {
		if (null == list) {
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();
		for (FriendModel model : list) {
			result.add(model.getSysUserId());
		}

		return result;
	}
	
	/**
	 * With the base getFriendModels returning null, this yields null when the friend has no
	 * sysUserId, and otherwise a one-element list holding that id. A subclass that returns models
	 * gets their ids instead, except that an empty list combined with a null own id gives null.
	 */
	@Override
	public ArrayList<String> getFriendIds() {
		ArrayList<String> result;
		if(mFriendModel.getSysUserId() == null){
			if(this.getFriendModels() != null && this.getFriendModels().size() != 0){
				result = this.getFriendIds(this.getFriendModels());
			}else{
				result = null;
			}
		}else{
			if(this.getFriendModels() != null){
				result = this.getFriendIds(this.getFriendModels());
			}else{
				result = new ArrayList<String>();
				result.add(mFriendModel.getSysUserId());
			}
		}
		return result;
	}

	/**
	 * Cap handed to mMessageList: the first page keeps it at 10 and each later page adds 10, so
	 * after three pages it is 30.
	 */
	private int mMaxListSize = QUERY_PAGE_SIZE;
	private MessageProxy.MessageListCallback mListCallback = new MessageProxy.MessageListCallback() {

		@Override
		public void onLocalGet(ArrayList<MessageModel> messages, int startIndex,
				int length) {
			// A null page means there is nothing to load; the handler then only closes both
			// refresh indicators.
			if (null == messages) {
				mHandler.sendEmptyMessage(MSG_NO_DATA_LOADED);
				return;
			}

			// Only a non-null page advances the page index. Once the list already holds messages,
			// the cap grows before the page is appended at the end.
			mCurrentPage++;
			if (mMessageList.size() > 0) {
				mMaxListSize += QUERY_PAGE_SIZE;
			}

			mMessageList.setMaxSize(mMaxListSize);
			mMessageList.addAllMessages(mMessageList.size(),
					messages);

			// Adapter and list calls are posted to mHandler, which was created on the thread that
			// ran onCreateView.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListAdapter.notifyDataSetInvalidated();
					mHandler.sendEmptyMessage(LOAD_MORE_MESSAGE_SUCCESS);
					notifyDatachanged(true);
				}
			});
		}	
	};

	@Override
	protected void findView() {
		tvTitle = (TextView) mRootView.findViewById(R.id.tv_toptitle);
		tvTitle.setText("广播");
		btn_topleft = (NumButton) mRootView.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
	}
	
	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);
	}

	@Override
	public String getUmsAgentPageName(){
		return "答应_广播";
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent keyEvent) {
		return false;
	}

	/**
	 * Order matters here: the handler and list view must exist before the adapter is set, and the
	 * adapter before getData, because the page callback posts to mHandler and notifies
	 * mListAdapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		NotificationProxy proxy = NotificationProxy.getInstance(getActivity());
		// Clears any pending notification for this friend's messages of this subtype when the view
		// is built.
		proxy.deleteNotificationByRelativeKey(GTMessage.SubType.NEW_AVTMSG.getInt(), mFriendModel.getFriendJid());

		mRootView = (LinearLayout) inflater.inflate(R.layout.broadcast_history_layout, null);

		initHandler();
		initViews();

		mListAdapter = new ChatListAdapter(mMessageList);
		mListView.setAdapter(mListAdapter);


		initMessageProxy();
		getData(false);



		mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		return mRootView;
	}

	@Override
	public void onResume() {
		// While resumed, marks the friend's thread read, clears its notification and registers the
		// friend's JID as current with XmppProxy; onPause resets that JID to null.
		super.onResume();

		if (mFriendModel != null) {
			mMessageProxy.setThreadStateToRead(mFriendModel.getSysUserId());
			NotificationProxy proxy = NotificationProxy.getInstance(getActivity());
			proxy.deleteNotificationByRelativeKey(GTMessage.SubType.NEW_AVTMSG.getInt(), mFriendModel.getFriendJid());
			XmppProxy.getInstance(getActivity()).setCurrentFriendJid(mFriendModel.getFriendJid());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		setKeyboardAlwaysHidden();
		XmppProxy.getInstance(getActivity()).setCurrentFriendJid(null);
	}

   
    /**
     * Keeps mMessageList newest first. It scans until the first entry older than newMsg and
     * inserts before it, or at the end. Example: times 10:05, 10:03, 10:01 and a new 10:04 stop
     * the scan at index 1. It returns without inserting when an entry with the same id is met
     * during the scan. A message with no create time is not added.
     */
    public void insertNewMsg(MessageModel newMsg) {
        String createTime = newMsg.getCreateTime();
        if(createTime != null){
            long newMsgTime = DateUtil.getMillisTime(createTime);
            int i = 0;
            for (MessageModel msg : mMessageList) {
                if (newMsg.getMsgId() == msg.getMsgId()) {
                    return;
                }
                long time = DateUtil.getMillisTime(msg.getCreateTime());
                if (newMsgTime > time) {
                    break;
                }
                i++;
            }
            mMessageList.add(i, newMsg);
        }
    }
    
	/**
	 * Called for each received message; when the list is at its cap, the map entry for the
	 * message's id is dropped before the insert.
	 */
	private void addFirstMessageToList(MessageModel newMsg) {
		if (mMessageList.size() == mMessageList.getMaxSize()) {
			removeMsgItem(newMsg);
		}
		insertNewMsg(newMsg);
	}

	/**
	 * Only received messages are unmapped; entries for sent messages stay in mRevMsgItemMap.
	 */
	private void removeMsgItem(MessageModel msg) {
		if (msg != null && !msg.isSent()) {
			if (mRevMsgItemMap.containsKey(msg.getMsgId())) {
				mRevMsgItemMap.remove(msg.getMsgId());
			}
		}
	}

	/**
	 * 按页获取消息；addPrevious 为 false 时先重设列表上限
	 */
	private void getData(boolean addPrevious) {
		if (!addPrevious) {
			mMessageList.setMaxSize(mMaxListSize);
		}
		// mCurrentPage is not advanced here; mListCallback advances it when the page arrives, so a
		// second call before then requests the same page.
		mMessageProxy.getMessageList(this.mFriendModel.getSysUserId(), QUERY_PAGE_SIZE, mCurrentPage
				, mListCallback);
	}

	private void hideKeyboard() {
	}

	/**
	 * 通知消息列表adapter数据有变化。
	 */
	private void notifyDatachanged(boolean gotoBottom) {
		// Dropping a queued refresh first collapses rapid calls into a single
		// notifyDataSetChanged, and the last caller's gotoBottom wins.
		mHandler.removeMessages(MSG_LIST_REFRESH);
		Message msg = mHandler.obtainMessage(MSG_LIST_REFRESH);
		msg.obj = gotoBottom;
		msg.sendToTarget();
	}

	private void moveToBottom() {
		// Puts the first row, which holds the newest message, at the top of the list.
		mListView.setSelectionFromTop(0, 0);
	}

	/**
	 * Adapter over mMessageList. getItem uses mData, while getItemViewType and getView read
	 * mMessageList directly, which is the same list passed in from onCreateView.
	 */
	private class ChatListAdapter extends BaseAdapter {
		private List<MessageModel> mData = null;
		private ImageLoaderCallback mCallback = new ImageLoaderCallback();
		private HashMap<String, SoftReference<Drawable>> mThumbnails;
		private LocalImageLoader mImageLoader;
		private Set<String> mLoadedThumnailCache;

		private int mWidth = DEFAULT_COMPRESS_WIDTH;
		private int mHeight = DEFAULT_COMPRESS_HEIGHT;


		public ChatListAdapter(List<MessageModel> data) {
			mData = data;

			mThumbnails = new HashMap<String, SoftReference<Drawable>>();
			mLoadedThumnailCache = new HashSet<String>();
			mImageLoader = new LocalImageLoader(getResources());
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Maps msgType 0, 1 and 2 to text, video and audio items for the message's direction. Type
		 * 4 maps to RECEIVE_BROADCAST whether sent or not, and any other type returns -1.
		 */
		@Override
		public int getItemViewType(int position) {
			MessageModel message = mMessageList.get(position);
			boolean isSent = message.isSent();
			int msgType = message.getMsgType();

			if (!isSent) {
				switch (msgType) {
				case 0:
					return BaseMsgItem.ItemType.RECEIVE_TEXT.ordinal();
				case 1:
					return BaseMsgItem.ItemType.RECEIVE_VIDEO.ordinal();
				case 2:
					return BaseMsgItem.ItemType.RECEIVE_AUDIO.ordinal();
				case 4:
					return BaseMsgItem.ItemType.RECEIVE_BROADCAST.ordinal();
				}
			} else {
				switch (msgType) {
				case 0:
					return BaseMsgItem.ItemType.SEND_TEXT.ordinal();
				case 1:
					return BaseMsgItem.ItemType.SEND_VIDEO.ordinal();
				case 2:
					return BaseMsgItem.ItemType.SEND_AUDIO.ordinal();
				case 4:
					return BaseMsgItem.ItemType.RECEIVE_BROADCAST.ordinal();
				}
			}

			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is a BroadCastItem whatever its view type. A recycled view keeps its item
			// in the tag, so the old message's map entry is dropped before the item is rebound.
			BroadCastItem msgItem;
			View view = null;
			MessageModel message = mMessageList.get(position);
			this.getItemViewType(position);
			MessageModel previous;
			if (convertView == null) {
				msgItem = new BroadCastItem(BroadcastFragment.this, true);
				if (null == msgItem) {
					Log.e(TAG, "BaseMsgItem is null.");
					return view;
				}
				view = msgItem.newView(getActivity(), message.isSent());
				view.setTag(msgItem);
			} else {
				view = convertView;
				msgItem = (BroadCastItem) convertView.getTag();
				MessageModel oldMessage = msgItem.getMessageModel();
				removeMsgItem(oldMessage);
			}
			// 正序显示，取前一条消息
			previous = position > 0 ? (MessageModel) mMessageList.get(position - 1)
					: null;

			// bindView gets the row above, at position - 1, which holds the next newer message, or
			// null for the first row.
			msgItem.bindView(getActivity(), previous, message);

			mRevMsgItemMap.put(message.getMsgId(), msgItem);

			// Rows are disabled and non-focusable, so a tap on the row itself does nothing.
			view.setEnabled(false);
			view.setFocusable(false);
			view.setClickable(false);

			return view;
		}

		@Override
		public int getViewTypeCount() {
			// Equals the number of ItemType constants, so every ordinal returned above falls
			// inside the range the list allows.
			return BaseMsgItem.ItemType.values().length;
		}


		/**
		 * Keeps each loaded thumbnail only softly reachable, marks its id as loaded and asks for a
		 * refresh that does not scroll.
		 */
		private class ImageLoaderCallback implements
		LocalImageLoader.ImageLoadedListener {

			@Override
			public void onImageLoaded(String id, Drawable imageDrawable) {
				Log.d(TAG, "onImageLoaded " + imageDrawable);

				if (imageDrawable != null) {
					mThumbnails.put(id,
							new SoftReference<Drawable>(imageDrawable));
					Log.d(TAG, "mImageLoader set drawable second");
					mLoadedThumnailCache.add(id);
					notifyDatachanged(false);
				}
			}
		}
	}

	/**
	 * Two states of the input area. showView sets the visibility of the widgets passed to it, and
	 * setInputType records the state so that onClick can toggle it.
	 */
	private enum InputAreaType {
		TEXT() {
			public void showView(ImageButton switchBtn, RelativeLayout chatOperateArea,
					EditText editInput, TextView sendBtn, TextView cancelBtn, TableLayout operateBtnArea) {
				chatOperateArea.setVisibility(View.GONE);
				editInput.setVisibility(View.VISIBLE);
				sendBtn.setVisibility(View.VISIBLE);
				switchBtn.setBackgroundResource(R.drawable.chat_btn_plus_selector);
			}
		},
		OPERATE_MENU() {
			public void showView(ImageButton switchBtn, RelativeLayout chatOperateArea,
					EditText editInput, TextView sendBtn, TextView cancelBtn, TableLayout operateBtnArea) {
				chatOperateArea.setVisibility(View.VISIBLE);
				operateBtnArea.setVisibility(View.VISIBLE);
				switchBtn.setVisibility(View.VISIBLE);
				switchBtn.setBackgroundResource(R.drawable.chat_btn_plus_rotate_selector);
				editInput.setVisibility(View.VISIBLE);
				sendBtn.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.GONE);
			}
		};

		public abstract void showView(ImageButton switchBtn, RelativeLayout chatOperateArea,
				EditText editInput, TextView sendBtn, TextView cancelBtn, TableLayout operateBtnArea);
	}

	private static final String DATE_FORMATER = "yyyy_MM_dd_HH_mm_ss_SSS";
	private static final String FORMATER_AUDIO_CREATE_TIME = "HH:mm MM-dd-yyyy";


	@Override
	public void onBubbleLongClick(final MessageModel msg, View bubbleView) {
	}

	@Override
	public void onErrIconClicked(MessageModel msg, BaseMsgItem item) {
	}

	@Override
	public void loadThubmnail(BaseMsgItem item, MessageModel msg) {
	}

	@Override
	public void onSentMessageErr(int errCode, MessageModel msg, BaseMsgItem item) {
	}

	@Override
	public void onAvatarClicked(boolean isSent, String userId) {
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        }
        return super.onContextItemSelected(item);
    }
	
	@Override
	public void onDestroyView() {
		// Pairs with the registration in initMessageProxy, which runs on every onCreateView, and
		// forgets row items whose views are gone.
		super.onDestroyView();
		if (mMsgReceivedObserver != null) {
			mMessageProxy.unRegisterMessageReceivedObserver(mMsgReceivedObserver);
		}

		mRevMsgItemMap.clear();
	}

	private void initViews() {
		mListView = (StrengthenListView) mRootView.findViewById(R.id.chat_list_history);

				mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
		
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// True when the last visible row is the last item; for example, first 5
						// with 5 visible and 10 in total gives true.
						if (visibleItemCount+firstVisibleItem == totalItemCount) {
							mIsListBottom = true;
						} else {
							mIsListBottom = false;
						}
		
					}
				});
		
				// 加载历史消息
		
				mListView.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {
		
					// Pulling at the bottom loads the next page without resetting the cap.
					@Override
					public void onRefreshBottom() {
						// 加载更多
						getData(true);
					}
		
				});
	}

	private void copyToClipBoard(CharSequence text) {
		ClipData data = ClipData.newPlainText("Text Message", text);
		mClipboardManager.setPrimaryClip(data);
	}

	private BroadCastItem findMsgItem(MessageModel message) {
		// Returns null for a null message or for one whose row is not currently recorded.
		if (null == message) {

			return null;
		}
		long id = message.getMsgId();

		BroadCastItem item = mRevMsgItemMap.get(id);

		return item;
	}

	/**
	 * When run, looks up the row bound to the message and refreshes its state; nothing happens if
	 * no row is recorded for that id.
	 */
	private class MsgItemUpdateRunnable implements Runnable {
		private MessageModel mMsg;

		MsgItemUpdateRunnable(MessageModel msg) {
			mMsg = msg;
		}

		@Override
		public void run() {
			BroadCastItem item = findMsgItem(mMsg);
			if (item != null) {
				item.updateMsgState(mMsg);
			}
		}

	}

	private void setKeyboardAlwaysHidden() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	private void setInputType(InputAreaType type) {
		type.showView(mSwitchButton, mChatOperateArea, mInputEditText,
				mSendButton, mCancelButton, mChatOperateBtnAreaButton);
		mCurrentStatus = type;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.chat_btn_switch:
			// The switch button toggles between TEXT and OPERATE_MENU; a tap on the input field
			// returns from the menu to TEXT.
			switch (mCurrentStatus) {
			case TEXT:
				setInputType(InputAreaType.OPERATE_MENU);
				hideKeyboard();
				break;
			case OPERATE_MENU:
				setInputType(InputAreaType.TEXT);
				break;
			default:
				break;
			}
			break;
		case R.id.chat_edit_input:
			if (mCurrentStatus == InputAreaType.OPERATE_MENU) {
				setInputType(InputAreaType.TEXT);
			}
			break;
		
		case R.id.btn_topleft:
			// Pops this fragment when the back stack has more than one entry; otherwise it
			// finishes the activity.
			if(getActivity().getSupportFragmentManager().getBackStackEntryCount() >1){
				getActivity().getSupportFragmentManager().popBackStack();
			}else{
				getActivity().finish();
			}
			break;
		default:
			break;
		}
	}

	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		menu.setHeaderTitle("广播");
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
		mContextMenuMessageModel = mMessageList
				.get(menuInfo.position - 1);
		if (mContextMenuMessageModel.isMediaMessage()) {
		}
			
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system recreated has only its arguments.
		if (mFriendModel == null && getArguments() != null) {
			mFriendModel = (FriendModel) getArguments().getSerializable("friend");
		}
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// MSG_NO_DATA_LOADED and LOAD_MORE_MESSAGE_SUCCESS both close the top and bottom
				// refresh indicators. MSG_LIST_REFRESH notifies the adapter and scrolls when obj
				// is Boolean true.
				switch (msg.what) {
				case MSG_NO_DATA_LOADED:
					mListView.onRefreshComplete();
					mListView.onRefreshBottomComplete();
					break;
				case LOAD_MORE_MESSAGE_SUCCESS:
					notifyDatachanged(false);
					mListView.onRefreshComplete();
					mListView.onRefreshBottomComplete();
					break;
				case MSG_LIST_REFRESH:
					mListAdapter.notifyDataSetChanged();
					boolean moveToBottom = false;
					if (msg.obj != null) {
						moveToBottom = (Boolean) msg.obj;
					}
					if (moveToBottom) {
						moveToBottom();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initMessageProxy() {
		Log.w(TAG, "initMessageProxy:"+this);
		mMessageProxy = MessageProxy.getInstance(this.mContext);
		// The observer is created once per fragment, but it is registered on every call.
		if (mMsgReceivedObserver == null) {
			mMsgReceivedObserver = new MessageProxy.MessageReceivedObserver() {
				@Override
				public void onMessageReceived(FriendModel friend, final MessageModel message) {
					// TextUtils.equals tolerates null ids, so only messages from this fragment's
					// friend are handled.
					if (TextUtils.equals(mFriendModel.getSysUserId(), friend.getSysUserId())) {
						if (mFriendModel != null) {
							mMessageProxy.setThreadStateToRead(mFriendModel.getSysUserId());
						}
						// List changes run on mHandler, and the list scrolls only if the user was
						// already at the bottom.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mListAdapter.notifyDataSetInvalidated();
								addFirstMessageToList(message);
								notifyDatachanged(mIsListBottom);
							}
						});
					}
				}
			};
		}

		mMessageProxy.registerMessageReceivedObserver(mMsgReceivedObserver);
	}
}
