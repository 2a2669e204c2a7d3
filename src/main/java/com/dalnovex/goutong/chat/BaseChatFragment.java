/*
 * Shows a chat session's message history as a time-ordered, paged list and lets the user send text
 * messages, with audio and video send paths also present. MessageProxy supplies history pages
 * through mListCallback and pushes received messages and status changes through two observers.
 * Each of these callbacks posts its work to mHandler, so the list, the counters and the item maps
 * change on the handler's thread. The adapter binds reusable BaseMsgItem views and records each
 * bound item in a send or receive map keyed by message id, which lets status updates reach the row
 * on screen. onCreateView must run initHandler before initViews and initMessageProxy because their
 * callbacks post to mHandler, and onDestroyView unregisters the observers and clears the maps.
 */
package com.dalnovex.goutong.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.MessageProxy;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.StrengthenListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base Chat Fragment.
 */
public abstract class BaseChatFragment extends BaseFragment implements View.OnClickListener, BaseMsgItem.ItemEventListener {

    private static final String TAG = "BaseChatFragment";

    public static final String EXTRA_FRIEND_LIST = "friend_list";

    /**
     * Number of messages requested per history page, and also the step by which mMaxListSize grows
     * when a page arrives on a non-empty list.
     */
    private static final int QUERY_PAGE_SIZE = 20;

    /**
     * File-name pattern for a copied recording; it includes milliseconds, so two recordings made
     * within the same second still get distinct names.
     */
    private static final String DATE_FORMATER = "yyyy_MM_dd_HH_mm_ss_SSS";

    /**
     * Handler message codes; handleMessage switches on these values, so each one must stay
     * distinct.
     */
    private static final int LOAD_MORE_MESSAGE_SUCCESS = 1;

    private static final int DEFAULT_COMPRESS_WIDTH = 128;
    private static final int DEFAULT_COMPRESS_HEIGHT = 128;

    /**
     * Message list refresh.
     */
    private static final int MSG_LIST_REFRESH = 2;
    /**
     * Message data load finished.
     */
    private static final int MSG_NO_DATA_LOADED = 5;

    private static final String FORMATER_AUDIO_CREATE_TIME = "HH:mm MM-dd-yyyy";
    private static final int MSG_REPLY_MESSAGE = 12;
    private static final String PERSISTENT_LAST_MODEL = "AvatarFragment.lastModelCode";
    private static final int REMAIN_VIEW_POS_Y = 150;
    private static final int REQUEST_CODE_PICK_EXISTING = 4;
    private static final int REQUEST_CODE_PICK_FRIENDS = 3;
    /*~
     * 该类的根View。
     */
    private ChatLayout mRootView;
    /**
     * Pull-to-refresh list; a pull calls getData(true) to load the next page of history.
     */
    private StrengthenListView mListView;
    /**
     * input area
     */
    private EditText mInputEditText;
    private ImageButton mSwitchButton;
    private LinearLayout mTextArea;
    private TextView mSendButton;
    private TextView mCancelButton;
    private RelativeLayout mChatOperateArea;
    private RelativeLayout mChatOperateBtnAreaButton;



    /**
     * Set in onCreateView; copyToClipBoard depends on it having been set.
     */
    private ClipboardManager mClipboardManager;

    /**
     * True while the pending history request is a load-more; onLocalGet reads it to choose between
     * keeping the scroll position and jumping to the bottom.
     */
    private boolean isgetMoreData = false;

    /**
     * 记录录像操作生成的消息对象
     */
    private MessageModel mVideoMessageModel = null;

    /**
     * Last layout applied by setInputType; the switch-button branch of onClick toggles on it, so
     * initViews sets TEXT before any click can arrive.
     */
    private InputAreaType mCurrentStatus;

    /**
     * 记录上下文菜单对应的消息对象
     */
    private MessageModel mContextMenuMessageModel = null;
    /**
     * Messages in ascending timestamp order, shared as the adapter's data; its max size is raised
     * page by page.
     */
    private MessageList<MessageModel> mMessageList = new MessageList<>();
    /**
     * key为消息 id，value为对应的消息 item 对象。
     */
    private HashMap<Long, BaseMsgItem> mSendMsgItemMap = new HashMap<Long, BaseMsgItem>();
    /**
     * Same shape as the send map, for received messages; the two maps are separate, so an equal
     * numeric id in both directions does not collide.
     */
    private HashMap<Long, BaseMsgItem> mRevMsgItemMap = new HashMap<Long, BaseMsgItem>();

    private MessageProxy mMessageProxy;
    /**
     * Created once per fragment instance and kept, so that onDestroyView unregisters the same
     * objects that were registered.
     */
    private MessageProxy.MessageReceivedObserver mMsgReceivedObserver;
    private MessageProxy.MessageStatusObserver mMsgStatusObserver;
    /**
     * 当前记录页数.
     */
    private int mCurrentPage = 0;
    private ChatListAdapter mListAdapter;


    /**
     * 录音文件的临时路径。
     */
    private String mTempRecordFilePath = null;

    /**
     * Cap applied to mMessageList. It starts at one page and grows by QUERY_PAGE_SIZE for each
     * page loaded onto a non-empty list: 20, then 40, then 60.
     */
    private int mMaxListSize = QUERY_PAGE_SIZE;
    private AlertDialog mAvatarInvalidDilaog;
    /**
     * Whether the last message row was visible when a received message arrived; this decides
     * whether the refresh scrolls to the bottom.
     */
    private boolean mIsListBottom;
    /**
     * Local avatar path of the active profile, stamped on outgoing text messages; it stays null
     * when there is no active profile.
     */
    private String mSelfPhotoPath;


    /**
     * 设置页面上输入框等UI显示状态。
     */
    private enum InputAreaType {
        /**
         * Hides the operate panel and shows the editor and the send button; it does not change the
         * visibility of the cancel button or the operate menu.
         */
        TEXT {
            @Override
            public void showView(ImageButton button, RelativeLayout operateArea,
                    EditText editText, TextView sendButton, TextView cancelButton,
                    RelativeLayout operateMenu) {
                operateArea.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);

                button.setBackgroundResource(R.drawable.chat_btn_plus_selector);
            }
        },
        /**
         * Shows the panel and its menu and switches the button to the keyboard drawable, so the
         * next press returns to TEXT.
         */
        OPERATE_MENU {
            @Override
            public void showView(ImageButton button, RelativeLayout operateArea,
                    EditText editText, TextView sendButton, TextView cancelButton,
                    RelativeLayout operateMenu) {
                operateArea.setVisibility(View.VISIBLE);
                operateMenu.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);

                button.setBackgroundResource(R.drawable.chat_bottom_keyborad);
                editText.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        };

        /**
         * 设置输入区布局。
         *
         * @param button 右侧多功能按钮
         * @param operateArea 操作面板区
         * @param editText 文本编辑框
         * @param sendButton 发送按钮
         * @param cancelButton 取消按钮
         * @param operateMenu 操作按钮区
         */
        public abstract void showView(ImageButton button, RelativeLayout operateArea,
                                      EditText editText, TextView sendButton, TextView cancelButton,
                                      RelativeLayout operateMenu);
    }

    /**
     * 根据发送和接收到达的消息对象阶段，通知对应消息对象 item 更改显示状态。
     */
    private class MsgItemUpdateRunnable implements Runnable {

        private MessageModel mMsg;

        MsgItemUpdateRunnable(MessageModel msg) {
            mMsg = msg;
        }


        /**
         * Looks up the row item by message id and direction. If no row is currently bound to that
         * message, the update is dropped.
         */
        public void run() {
            BaseMsgItem item = findMsgItem(mMsg);
            if (item != null) {
                item.updateMsgState(mMsg);
            }
        }
    }

    /**
     * 聊天列表 adapter。
     */
    private class ChatListAdapter extends BaseAdapter {

        /**
         * 图片加载工具。
         */
        private ImageLoader loader;

        /**
         * This is the same object as mMessageList, and getItemViewType and getView read
         * mMessageList directly, so the two must stay the same instance.
         */
        private List<MessageModel> mData = null;
        private int mWidth = DEFAULT_COMPRESS_WIDTH;
        private int mHeight = DEFAULT_COMPRESS_HEIGHT;


        /**
         * 构造方法。
         *
         * @param data data which be known message list.
         */
        public ChatListAdapter(List<MessageModel> data) {
            mData = data;
            // The loader is a shared instance built on the application context; its memory cache
            // is cleared each time an adapter is built, which happens once per onCreateView.
            loader = ImageLoader.getInstance(getActivity().getApplicationContext());
            loader.clearMemoryCache();
        }


        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return (mData == null) ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift whenever a message is inserted above a
            // row.
            return position;
        }

        /**
         * 根据 isSend 和msgType 获取每段消息所属的 view 对象类型。
         */
        @Override
        public int getItemViewType(int position) {
            // Maps direction and type (0 text, 1 video, 2 audio) to an ItemType ordinal. For
            // example, a received audio message (isSent false, type 2) yields
            // RECEIVE_AUDIO.ordinal(). Any other type falls through to -1, which equals
            // AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle such rows.
            MessageModel item = mMessageList.get(position);
            boolean isSend = item.isSent();
            int msgType = item.getMsgType();
            if (!isSend) {
                switch (msgType) {
                case 0://MESSAGE_TYPE_TEXT:
                    return BaseMsgItem.ItemType.RECEIVE_TEXT.ordinal();
                case 1://MESSAGE_TYPE_VIDEO:
                    return BaseMsgItem.ItemType.RECEIVE_VIDEO.ordinal();
                case 2://MESSAGE_TYPE_AUDIO:
                    return BaseMsgItem.ItemType.RECEIVE_AUDIO.ordinal();
                default:
                    break;
                }
            } else {
                switch (msgType) {
                    case 0://MESSAGE_TYPE_TEXT:
                        return BaseMsgItem.ItemType.SEND_TEXT.ordinal();
                    case 1: //MESSAGE_TYPE_VIDEO:
                        return BaseMsgItem.ItemType.SEND_VIDEO.ordinal();
                    case 2: //MESSAGE_TYPE_AUDIO:
                        return BaseMsgItem.ItemType.SEND_AUDIO.ordinal();
                    default:
                        break;
                }
            }
            return -1;
        }

        /**
         * ListView 中的 view 会被复用，view 的 tag 中只保存 BaseMsgItem 对象，每次刷新 view 数据时
         * 重新调用 BaseMsgItem::bindView() 绑定当前消息。
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses or creates a row, binds it to the message at this position, registers it in
            // the matching map and loads the avatar.
            View view = null;
            BaseMsgItem item = null;
            MessageModel curMessage = null;
            MessageModel prevMessage = null;
            int viewType = getItemViewType(position);
            curMessage = mMessageList.get(position);

            // A fresh row gets an item created for its view type and the blocked flag. If no item
            // is created, null is returned and logged.
            if (convertView == null) {

                // 每个item根据类型的不同创建相应的item对象
                item = ItemCreator.createItem(viewType, BaseChatFragment.this, getFriendIsBlocked());
                if (item == null) {
                    Log.e(TAG, "BaseMsgItem is null.");
                    return view;
                }
                // 以消息所属对象创建对应的 View 对象
                view = item.newView(getActivity(), curMessage.isSent());

                // 设置 View 的私有对象，此处存储的是 BaseMsgItem 对象
                view.setTag(item);
            } else {
                // A recycled row's item is still registered under the id of the message it showed
                // before. That entry is removed first, so the maps never point an old message id
                // at a row that now shows another message.
                item = (BaseMsgItem) convertView.getTag();
                MessageModel message = item.getMessageModel();
                removeMsgItem(message);
                view = convertView;
            }

            // bindView receives the preceding message, or null for the first row.
            if (position > 0) {
                prevMessage = mMessageList.get(position - 1);
            }
            item.bindView(getActivity(), prevMessage, curMessage);
            // Registers the item under the message id in the map for its direction; findMsgItem
            // and MsgItemUpdateRunnable rely on this entry.
            if (curMessage.isSent()) {
                mSendMsgItemMap.put(curMessage.getMsgId(), item);
            } else {
                mRevMsgItemMap.put(curMessage.getMsgId(), item);
            }
            String path = curMessage.getPhotoPath();
            // The avatar is reloaded on every bind, with default_head as the placeholder.
            loader.displayImage(path, item.getThumbNailView(), R.drawable.default_head);

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Equals the number of ItemType constants, so every ordinal returned by
            // getItemViewType falls within [0, count).
            return BaseMsgItem.ItemType.values().length;
        }

        /**
         * Loads the avatar the same way getView does; loadThubmnail calls this for an already
         * bound item.
         */
        public void showThumnail(BaseMsgItem item, MessageModel curMessage, boolean force) {
            String path = curMessage.getPhotoPath();
            loader.displayImage(path, item.getThumbNailView(), R.drawable.default_head);
        }
    }


    /**
     * 查询聊天历史消息，提供了异步查询的功能
     */
    private MessageProxy.MessageListCallback mListCallback  = new MessageProxy.MessageListCallback() {

        @Override
        public void onLocalGet(ArrayList<MessageModel> receivedList, int start, int size) {
            if (receivedList == null) {
                mHandler.sendEmptyMessage(MSG_NO_DATA_LOADED);
            } else {
                // Each message is later placed by its timestamp, so the reversal only affects the
                // order among messages with equal timestamps, because an equal timestamp is
                // inserted after the existing ones.
                Collections.reverse(receivedList);
                // Posted so that the list, the page counter and the cap change on the handler's
                // thread, where the adapter reads them.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCurrentPage++;
                        // The first page onto an empty list keeps the cap; a load-more with 20
                        // messages shown raises it to 40 before the new page is inserted.
                        if (mMessageList.size() > 0) {
                            mMaxListSize += QUERY_PAGE_SIZE;
                        }
                        mMessageList.setMaxSize(mMaxListSize);
                        // Size before insertion; LOAD_MORE_MESSAGE_SUCCESS selects size minus this
                        // value, the number of rows added. With 20 before and 40 after, row 20 is
                        // placed at the top.
                        currentsize = mMessageList.size();
                        // insertNewMsg skips messages without a timestamp and some repeated ids,
                        // so fewer than a full page may be added.
                        for (final MessageModel msg : receivedList) {
                            insertNewMsg(msg);
                        }

                        // A load-more keeps the reader's place; the first load refreshes and jumps
                        // to the newest message.
                        if (isgetMoreData) {
                            mHandler.sendEmptyMessage(LOAD_MORE_MESSAGE_SUCCESS);
                        } else {
                            notifyDatachanged(true);
                            moveToBottom();
                        }
                    }
                });
            }
        }
    };

    /**
     * 用于控制 UI 相关操作的 Handler
     */
    private Handler mHandler;

    private void initHandler() {
        // A Handler built without a looper binds to the current thread's looper; onCreateView runs
        // on the main thread, so UI work lands there.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_MORE_MESSAGE_SUCCESS:
                        mListAdapter.notifyDataSetChanged();
                        mListView.setSelectionFromTop(mMessageList.size() - currentsize, 0);
                        // Both the top and the bottom refresh indicators are ended.
                        mListView.onRefreshComplete();
                        mListView.onRefreshBottomComplete();
                        break;
                    case MSG_LIST_REFRESH:
                        mListAdapter.notifyDataSetChanged();
                        boolean moveToBottom = false;
                        // obj carries the Boolean set by notifyDatachanged; a null obj is treated
                        // as false.
                        if (msg.obj != null) {
                            moveToBottom = (Boolean) msg.obj;
                        }
                        if (moveToBottom) {
                            moveToBottom();
                        }
                        break;
                    case MSG_NO_DATA_LOADED:
                        mListView.onRefreshComplete();
                        mListView.onRefreshBottomComplete();
                        break;

                    default:
                        break;

                }

            }
        };
    }

    /**
     * List size before the last page was inserted; it is set by getData(false) and by onLocalGet.
     */
    private int currentsize;

    private LayoutInflater layoutInflater;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read before any message can be composed, so outgoing text messages carry the avatar
        // path.
        ProfileModel account = AccountListCache.getInstance(mContext.getApplicationContext()).getActiveProfile();
        if (account != null) {
            mSelfPhotoPath = account.getLocalPhotoPath();
        }
        mRootView = (ChatLayout) inflater.inflate(R.layout.chat_history_layout, null);

        // The order matters: the handler must exist before the views and the proxy, whose
        // callbacks post to it, and getData needs mMessageProxy from initMessageProxy.
        initHandler();

        initViews();

        initSelectedBar();

        initMessageProxy();

        getData(false);
        mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        layoutInflater = inflater;
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observers exist only once initMessageProxy has run, hence the null checks.
        if (mMsgReceivedObserver != null) {
            mMessageProxy.unRegisterMessageReceivedObserver(mMsgReceivedObserver);
        }
        if (mMsgStatusObserver != null) {
            mMessageProxy.unRegisterMessageStatusObserver(mMsgStatusObserver);
        }
        // The cleared items belong to the destroyed view hierarchy; the maps are refilled as rows
        // bind after the view is recreated.
        mSendMsgItemMap.clear();
        mRevMsgItemMap.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With ALWAYS_HIDDEN the keyboard is not shown again when the window regains focus.
        setKeyboardAlwaysHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the session thread as read each time the fragment resumes, provided the session id
        // is non-empty.
        if (!this.getSessionId().isEmpty()) {
            mMessageProxy.setThreadStateToRead(this.getSessionId());
        }
    }

    /**
     * Id of the peer in this session; it is compared with the sender of each received message and
     * used as the single recipient.
     */
    protected abstract String getSessionId();

    protected abstract String getSessiontName();

    /**
     * When true, the input area is hidden and each row item is created with the blocked flag.
     */
    protected abstract boolean getFriendIsBlocked();

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case MSG_REPLY_MESSAGE:

            break;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Picks the map that matches the message's direction; it returns null for a null message or
     * for a message with no bound row.
     */
    private BaseMsgItem findMsgItem(MessageModel msg) {
        BaseMsgItem msgItem = null;
        if (msg != null) {
            long id = msg.getMsgId();
            if (msg.isSent() && mSendMsgItemMap.containsKey(id)) {
                msgItem = mSendMsgItemMap.get(id);
            } else if (!msg.isSent() && mRevMsgItemMap.containsKey(id)) {
                msgItem = mRevMsgItemMap.get(id);
            }
        }

        return msgItem;
    }

    /**
     * Inserts in timestamp order. With entries at 100, 200 and 300 ms, a message at 250 passes 100
     * and 200 and breaks at 300, so it goes to index 2. A message at exactly 200 goes after the
     * existing 200. A repeated id is caught only among entries scanned before the break, which are
     * those not later than the new message.
     */
    public void insertNewMsg(MessageModel msg) {

        String timeStr = msg.getMsgTimestamp();
        // A message without a timestamp is dropped.
        if (timeStr == null) {
            return;
        }
        long time = DateUtil.getMillisTime(timeStr);

        int pos = 0;
        // 将消息按时间顺序插到对应的位置
        for (MessageModel msgnew : mMessageList) {
            if (msg.getMsgId() == msgnew.getMsgId()) {
                return;
            }
            if (time < DateUtil.getMillisTime(msgnew.getMsgTimestamp())) {
                break;
            }
            pos++;
        }
        mMessageList.add(pos, msg);
    }

    /**
     * When the list is at its cap, this message's id is first removed from the item maps, then the
     * message is inserted.
     */
    private void addMessageToList(MessageModel msg) {
        if (mMessageList.size() == mMessageList.getMaxSize()) {
            removeMsgItem(msg);
        }
        insertNewMsg(msg);

    }

    /**
     * 错误图标点击事件
     */
    @Override
    public void onErrIconClicked(MessageModel msg,BaseMsgItem msgItem) {

    }

    /**
     * 消息发送失败。
     *
     * @param msg the message send failed.
     */
    @Override
    public void onSentMessageErr(int errCode, MessageModel msg,BaseMsgItem msgItem) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getSessiontName());

        // One is subtracted from the adapter-view position to index mMessageList, which assumes a
        // single row comes before the messages in the list view.
        mContextMenuMessageModel = mMessageList.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position - 1);
        if (mContextMenuMessageModel.isMediaMessage()) {
        }
    }




    /**
     * 输入区选择状态切换。
     *
     * @param type input area status.
     */
    private void setInputType(InputAreaType type) {
        // Applies the visibilities first, then records the state that onClick toggles on.
        type.showView(mSwitchButton, mChatOperateArea,
                mInputEditText, mSendButton,
                mCancelButton, mChatOperateBtnAreaButton);
        mCurrentStatus = type;
    }

    private void initViews() {
        mListView = (StrengthenListView) mRootView.findViewById(R.id.chat_list_history);
        mInputEditText = (EditText) mRootView.findViewById(R.id.chat_edit_input);
        mInputEditText.setOnClickListener(this);
        mInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the operate panel when the editor gains focus, so the panel and the
                // keyboard are not shown together.
                if (hasFocus && mChatOperateArea.getVisibility() == View.VISIBLE) {
                    mChatOperateArea.setVisibility(View.GONE);
                }
            }
        });
        mSwitchButton = (ImageButton) mRootView.findViewById(R.id.chat_btn_switch);
        mTextArea = (LinearLayout) mRootView.findViewById(R.id.chat_text_area);
        LinearLayout mInputArea = (LinearLayout) mRootView.findViewById(R.id.chat_input_area);

        // For a blocked friend the whole input area is hidden, so nothing can be typed or sent.
        if(getFriendIsBlocked()) {
            mInputArea.setVisibility(View.GONE);
        }

        mSendButton = (TextView) mRootView.findViewById(R.id.chat_btn_send);
        mChatOperateArea = (RelativeLayout) mRootView.findViewById(R.id.chat_operate_area);
        mCancelButton = (TextView) mRootView.findViewById(R.id.chat_audio_cancel);
        mChatOperateBtnAreaButton = (RelativeLayout) mRootView.findViewById(R.id.chat_operate_btn_area);

        mSwitchButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        setInputType(InputAreaType.TEXT);
        mListView.setonRefreshListener(new StrengthenListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
        // Returning false lets the list still handle the touch for scrolling and clicks after the
        // keyboard is hidden.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        // The adapter shares mMessageList itself, so list changes appear on the next notify.
        mListAdapter = new ChatListAdapter(mMessageList);
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onClick(View v) {
        String message = "";
        switch (v.getId()) {
            case R.id.chat_btn_switch:
                // Toggles between the panel and text input; going back to TEXT also toggles the
                // keyboard.
                switch (mCurrentStatus) {
                    case TEXT:
                        setInputType(InputAreaType.OPERATE_MENU);
                        hideKeyboard();
                        break;
                    case OPERATE_MENU:
                        setInputType(InputAreaType.TEXT);
                        showOrHideKeyboard();
                        break;

                    default:
                        break;
                }
                break;

            case R.id.chat_edit_input:
                // Tapping the editor while the panel is open switches back to the text layout.
                if (mCurrentStatus == InputAreaType.OPERATE_MENU) {
                    setInputType(InputAreaType.TEXT);
                }
                break;

            case R.id.chat_btn_send:
                // Text is trimmed, so whitespace-only input is rejected with a toast.
                message = mInputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(message)) {
                    DialogUtil.toast(mContext,"内容为空不能发送");
                    return;
                }
                sendChatMessage(message, 0);
                // The editor is cleared even when sendMessage reports failure.
                mInputEditText.setText(null);
                break;

            default:
                break;

        }
    }


    /**
     * Returns null by default, which getFriendIds treats as a single-person chat; a subclass can
     * return the group members.
     */
    protected List<FriendModel> getFriendModels() {
        return null;
    }

    private void initSelectedBar() {
        getFriendModels();
    }

    private void initMessageProxy() {
        Log.w(TAG, "initMessageProxy:" + this);
        mMessageProxy = MessageProxy.getInstance(mContext);
        if (!getSessionId().isEmpty()) {
            mMessageProxy.setThreadStateToRead(this.getSessionId());
        }
        // Observers are created once and reused, and registered again each time the view is
        // recreated after onDestroyView unregistered them.
        if (mMsgStatusObserver == null) {
            mMsgStatusObserver = new MessageProxy.MessageStatusObserver() {


                @Override
                public void onMessageStatusChanged(int event, MessageModel msg, int extra) {
                    // The status change is posted so the row update runs on the handler's thread.
                    mHandler.post(new MsgItemUpdateRunnable(msg));
                }
            };
        }
        mMessageProxy.registerMessageStatusObserver(mMsgStatusObserver);

        if (mMsgReceivedObserver == null) {
            mMsgReceivedObserver = new MessageProxy.MessageReceivedObserver() {

                @Override
                public void onMessageReceived(FriendModel user, final MessageModel message) {
                    // Only messages whose sender matches this session are shown; the thread is
                    // marked read as they arrive.
                    if (TextUtils.equals(getSessionId(), user.getSysUserId())) {
                        if (!getSessionId().isEmpty()) {
                            mMessageProxy.setThreadStateToRead(getSessionId());
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Computed before insertion. With one header row and 20 messages,
                                // the last message row is position 20; if it is visible, the list
                                // counts as at the bottom and will scroll to the new message.
                                mIsListBottom = mListView.getLastVisiblePosition()
                                        >= mListView.getHeaderViewsCount() + mMessageList.size() - 1;
                                mListAdapter.notifyDataSetInvalidated();
                                addMessageToList(message);
                                notifyDatachanged(mIsListBottom);
                            }
                        });
                    }
                }
            };
        }
        mMessageProxy.registerMessageReceivedObserver(mMsgReceivedObserver);
    }

    /**
     * With a null session id and no friend models the result is null; a non-null friend list gives
     * their ids; otherwise the result holds just the session id.
     */
    @Override
    public ArrayList<String> getFriendIds() {
        ArrayList<String> friendIds;
        if (getSessionId() == null && (getFriendModels() == null || getFriendModels().size() == 0)) {
            friendIds = null;
        } else if (getFriendModels() != null) {
            // 多人聊天
            friendIds = getFriendIds(getFriendModels());
        } else {
            // 单人聊天
            friendIds = new ArrayList<String>();
            friendIds.add(getSessionId());
        }
        return friendIds;
    }

    /**
     * Returns null for null input and otherwise one system user id per friend, in order.
     */
    public ArrayList<String> getFriendIds(List<FriendModel> friends) {
        ArrayList<String> friendIds = null;
        if (friends != null) {
            friendIds = new ArrayList<String>();
            for (FriendModel friend : friends) {
                friendIds.add(friend.getSysUserId());
            }
        }
        return friendIds;
    }

    /**
     * 发送文本、语音或者视频消息
     *
     * @param content message content.
     * @param msgType message type.
     */
    private void sendChatMessage(final String content, final int msgType) {
        // With an empty or null session id nothing is sent.
        if (TextUtils.isEmpty(getSessionId())) {

            return;
        }

        mListAdapter.notifyDataSetInvalidated();
        switch (msgType) {
        case 0: // text
            sendTextMessage(content);
            break;
        case 1: // video
            sendVideoMessage();
            break;
        case 2: // audio
            sendAudioMessage();
            break;
        default:
            break;

        }
    }

    /**
     * 发送文本消息。
     *
     * @param textMsg text message content.
     */
    private void sendTextMessage(String textMsg) {

        if (!TextUtils.isEmpty(textMsg)) {

            // Timestamp and create time share one string; the id comes from the proxy, so the row
            // can be matched later by id.
            final MessageModel aypMsgToSend = new MessageModel();
            aypMsgToSend.setMsgContent(textMsg);
            aypMsgToSend.setMsgType(0); // text
            String currentTimeStr = DateUtil.getCurrentDateStr();
            aypMsgToSend.setMsgTimestamp(currentTimeStr);
            aypMsgToSend.setCreateTime(currentTimeStr);
            aypMsgToSend.setMsgId(mMessageProxy.createMsgId());
            aypMsgToSend.setPhotoPath(mSelfPhotoPath);

            // 发送消息
            if (mMessageProxy.sendMessage(getFriendIds(), aypMsgToSend)) {
                addMessageToList(aypMsgToSend);
            }

            // 通知ListView数据更新
            notifyDatachanged(true);
        }
    }

    /**
     * 生成音频消息对象，录音文件复制失败时返回 null。
     */
    private MessageModel generateAudioModel() {
        final MessageModel videoMsg = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATER);
        String name = sdf.format(new Date(System.currentTimeMillis()));
        final String dir = FileUtil.getAudioDirectory(getActivity());
        // The directory string is joined directly to the name, so it must end with a path
        // separator.
        String destName = dir + name;
        boolean isCopied = false;
        if (!TextUtils.isEmpty(mTempRecordFilePath)) {
            // The extension, with its dot, is taken from the temp path; a temp path without a dot
            // would make substring(-1) throw.
            destName += mTempRecordFilePath.substring(mTempRecordFilePath.lastIndexOf("."));
            isCopied = FileUtil.copyFile(new File(mTempRecordFilePath),
                    new File(destName));
        }

        // Without a recording or after a failed copy the method returns null, and sendAudioMessage
        // then sends nothing.
        if (isCopied) {
            MessageModel audioMessageModel = new MessageModel();
            audioMessageModel.setMsgType(2); // audio
            audioMessageModel.setSourcePath(destName);
            String currentTimeStr = DateUtil.getCurrentDateStr();
            audioMessageModel.setMsgTimestamp(currentTimeStr);
            audioMessageModel.setMsgId(mMessageProxy.createMsgId());
            // The duration field is narrowed from long to int.
            audioMessageModel.setDuration((int) mAudioDuration);
            audioMessageModel.setSize(FileUtil.getFileSize(destName));
            audioMessageModel.setDescription(" ");

            audioMessageModel.setAvatarCode("Sketch");
            audioMessageModel.setName("Sketch");
            audioMessageModel.setCreateTime(currentTimeStr);

            return audioMessageModel;
        }
        return videoMsg;
    }

    /**
     * 发送音频消息
     */
    private void sendAudioMessage() {
        // On a null model the temp path is kept; once a model is built it is reset whatever the
        // send result.
        MessageModel audioMessageModel = generateAudioModel();
        if (audioMessageModel != null) {
            if (mMessageProxy.sendMessage(getFriendIds(), audioMessageModel)) {
                addMessageToList(audioMessageModel);
            }

            // 通知ListView数据更新
            notifyDatachanged(true);
            mTempRecordFilePath = null;
        }
    }

    /**
     * 发送视频消息
     */
    private void sendVideoMessage() {
        // With no pending video model nothing happens; the model gets a fresh id on each send.
        if (mVideoMessageModel != null) {
            mVideoMessageModel.setMsgType(1); // video
            mVideoMessageModel.setMsgId(mMessageProxy.createMsgId());

            // An empty description is replaced by a single space, the same value used for audio.
            mVideoMessageModel.setDescription(TextUtils.isEmpty(mVideoMessageModel.getDescription()) ? " "
                    : mVideoMessageModel.getDescription());

            // 发送媒体消息
            if (mMessageProxy.sendMessage(getFriendIds(), mVideoMessageModel)) {
                addMessageToList(mVideoMessageModel);
            }

            // 通知ListView数据更新
            notifyDatachanged(true);
            // Cleared so the same model is not sent twice.
            mVideoMessageModel = null;
        }
    }


    /**
     * Removing any pending refresh coalesces rapid calls into one, and the latest flag wins: a
     * queued true followed by a false results in one refresh that does not scroll.
     */
    private void notifyDatachanged(boolean moveToBottom) {
        mHandler.removeMessages(MSG_LIST_REFRESH);
        Message message = mHandler.obtainMessage(MSG_LIST_REFRESH);
        message.obj = moveToBottom;
        message.sendToTarget();
    }

    private void moveToBottom() {
        // Uses the list size as the target, which is the last message row when one row precedes
        // the messages.
        mListView.setSelectionFromTop(mMessageList.size(), 0);
    }

    private void removeMsgItem(MessageModel message) {
        if (message != null) {

            if (message.isSent() && mSendMsgItemMap.containsKey(message.getMsgId())) {
                mSendMsgItemMap.remove(message.getMsgId());
            } else if (!message.isSent() && mRevMsgItemMap.containsKey(message.getMsgId())) {
                mRevMsgItemMap.remove(message.getMsgId());
            }
        }
    }

    /**
     * Every request uses mCurrentPage, which onLocalGet advances only on a non-null result, so a
     * pull after an empty result asks for the same page again.
     */
    private void getData(boolean isUploadClear) {
        isgetMoreData = isUploadClear;
        // Only the first load resets the limit here. onLocalGet records the baseline used to
        // restore the position after a load-more.
        if (isUploadClear == false) {
            currentsize = mMaxListSize;
            mMessageList.setMaxSize(mMaxListSize);
        }
        mMessageProxy.getMessageList(getSessionId(), QUERY_PAGE_SIZE, mCurrentPage, mListCallback);
    }

    @Override
    public void loadThubmnail(BaseMsgItem item, MessageModel msg) {
        mListAdapter.showThumnail(item, msg, true);
    }


    protected void showOrHideKeyboard() {
        UIUtil.showOrHideKeyboard(getActivity(), mInputEditText);
    }

    protected void hideKeyboard() {
        UIUtil.hideSoftInput(getActivity(), mInputEditText);
    }

    private void setKeyboardAlwaysHidden() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private long mAudioDuration;

    private AlertDialog mReSendConfirmDialog;

    /**
     * The clip is labelled "Text Message"; mClipboardManager must already be set by onCreateView.
     */
    private void copyToClipBoard(CharSequence charSequence) {
        ClipData newPlainText = ClipData.newPlainText("Text Message", charSequence);
        mClipboardManager.setPrimaryClip(newPlainText);
    }
}
