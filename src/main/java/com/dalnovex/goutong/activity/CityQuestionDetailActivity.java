/*
 * Shows one city question with its answers and lets the current user reply, report an answer or
 * accept one. onCreate fills the header from the intent's CityQuestionModel, or from the database
 * if the intent lacks it. It then loads the answers from the server (CW0227), or from the local
 * database when offline, into mAnswerList. insertNewMsg keeps that list ordered, and
 * setAnswerCount refreshes the helper count. Replies (CW0222), accepts (CW0223) and reports
 * (CW0224) go through RemotePostService callbacks, which update the list, the question row and
 * broadcasts. An XMPP observer registered in onCreate and removed in onDestroy re-queries the
 * answers when a new one arrives.
 */
package com.dalnovex.goutong.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.CityQuestionListAdapter;
import com.dalnovex.goutong.adapter.GalleryListAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.chat.ChatLayout;
import com.dalnovex.goutong.chat.SingleChatFragment;
import com.dalnovex.goutong.dbadpter.CityAnswerDbAdapter;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.fragment.CityBusinessFragment;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.friend.SelfProfileFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.AnswerQuestionResponse;
import com.dalnovex.goutong.model.CityAnswerLinkedList;
import com.dalnovex.goutong.model.CityAnswerModel;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QuestionModel;
import com.dalnovex.goutong.model.SendOrAnswerQtResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.MessageProxy;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.RoundCornerImageView;
import com.dalnovex.goutong.xmpp.XmppProxy;
import com.google.gson.Gson;
import com.wbtech.ums.UmsAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 同城问答详情页
 *
 */
public class CityQuestionDetailActivity extends BaseActivity implements View.OnClickListener, DatabaseCallback.ListQueryerCallBack, CityQuestionListAdapter.RequestItemEventListener,
		XmppProxy.XmppQuestionObserver,AdapterView.OnItemClickListener{
	private final String TAG = CityQuestionDetailActivity.class.getSimpleName();
	private TextView tvTitle;// 标题
	private TextView tvTime;// 时间或者距离
	private TextView tvAnswerCount;// 回答人数
	private ScrollView scContent;// 内容滚动视图
	private TextView tvHelpCount;// 帮助人数
	private TextView tvReward;// 赏金
	private ImageView ivReward;// 赏金图标
	private TextView tvContent;// 内容
	private LinearLayout mAnswerProgress;
	private Button chat_bottom_sendbutton;
	private EditText chat_bottom_edittext;
	private LinearLayout chat_bottom_linear;
	private TextView tvQuestionOwner;// 问题拥有者姓名
	private TextView tvOWnerAddress;// 来自哪里
	private GridView glPictures;// 图片列表
	private RoundCornerImageView rivIcon;// 问题拥有者头像
	private ListView chat_list;// 问题回复列表
	private ImageLoader loader;
	private Resources resources;
	private ChatLayout mRootView;
	private int mTopbarHeight;// TopBar所占的高度
	private Gson gson = new Gson();
	/**
	 * Passed unchanged, with to and layout, into every CityQuestionListAdapter built here; how the
	 * three arrays pair up is decided by that adapter.
	 */
	String[] from = { "image", "text" };
	int[] to = { R.id.chatlist_image_me, R.id.chatlist_text_me,
			R.id.chatlist_image_other, R.id.chatlist_text_other };
	int[] layout = { R.layout.formclient_city_answer_chat_in,
			R.layout.formclient_city_answer_chat_in };
	private CityQuestionListAdapter adapter;
	private PopupWindow mAnswerMenuWindow; // 局部回复列表的popup
	private CityQuestionDbAdapter mQuestionDbAdapter; // 数据库访问接口
	private CityAnswerDbAdapter mAnswerDbAdapter; // 数据库访问接口
	/**
	 * Answers in display order. Every insert goes through insertNewMsg so the order holds:
	 * accepted first, then pinned ones, then the rest, newest first.
	 */
	CityAnswerLinkedList<CityAnswerModel> mAnswerList = new CityAnswerLinkedList<CityAnswerModel>(); // 回复列表
	private TextView mChatPopThreeLeft;
	private TextView mChatPopThreeMid;
	private TextView mChatPopThreeRight;
	private String mUserId;
	private String mNickName;
	private String phoneNum;// 当前用户号码
	private String qid;// 问题ID
	private String qUserId;// 问题所有者用户ID
	private int status;
	private CityQuestionModel threadModel;
	/**
	 * Answer under the popup menu. onItemClick sets it, and the popup buttons and the accept
	 * callback read it later, so it must still refer to that answer when CW0223 returns.
	 */
	private CityAnswerModel menuAnswerModel = null;
	/**
	 * Set by MSG_ANSWER_SUCCESS; finish returns a result to the caller only when it is true.
	 */
	private boolean hasAnswered = false;
	/**
	 * True when the current user's system id equals the question owner's; it picks the "我" or "Ta"
	 * wording of the helper count.
	 */
	private boolean IsMyQuestion = false;
	private String questionStr;
	/**
	 * Latch that keeps the over-length toast to one showing per crossing of the limit.
	 */
	private boolean displayToast = true;

	TextWatcher watcher = new TextWatcher() {
		private int num = 500;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// num is how many characters remain. For example, 500 characters gives num 0, so the
			// toast shows once and displayToast becomes false; further typing adds no toast, and
			// deleting back to 499 makes num 1 and re-arms it.
			num = 500 - chat_bottom_edittext.getText().length();
			if (num > 0) {
				if (displayToast == false)
					displayToast = true;
			} else {
				if (displayToast == true) {
					DialogUtil.toast(CityQuestionDetailActivity.this,
							"回复内容不能超过500字");
					displayToast = false;
				}
			}
			// The send button takes clicks only while the field holds at least one character.
			if (chat_bottom_edittext.getText().toString().length() > 0)
				chat_bottom_sendbutton.setClickable(true);
			else
				chat_bottom_sendbutton.setClickable(false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * 采纳回复
	 * @param userID
	 * @param answerID
	 * @param cityThingID
     */
	private void acceptAnswer(String userID, final String answerID, String cityThingID) {
		// Without a network, the accept request is never sent and the list is left as it is.
		AppContext appContext = (AppContext) getApplicationContext();
		if (!appContext.getNetworkAvailable()) {
			DialogUtil.toast(this, "网络未连接，请稍后再试");
		} else {
			Map<String, String> data = new HashMap<String, String>();
			data.put("USER_ID",userID);
			data.put("ANSWER_ID",answerID);
			data.put("CITYTHING_ID",cityThingID);
			new RemotePostService(this, new RemotePostService.IPostTask() {
				@Override
				public void callBack(String pub, String pri) {
					LogUtil.log(TAG, pri);
					LogUtil.log(TAG, pub);
					try {
						JSONObject rsp = new JSONObject(pub);
						String rtnCode = rsp.getString("rtnCode");
						String rtnMsg = rsp.getString("rtnMsg");
						// Only rtnCode "000000" counts as success; any other code, or a result of
						// false, leaves the list and the question unchanged.
						if("000000".equals(rtnCode)){
							JSONObject jsonDetail = new JSONObject(pri);
							Boolean success = jsonDetail.getBoolean("result");
							int points = jsonDetail.getInt("points");
							if (success) {

							// Removes the accepted answer, matched by answer ID ignoring case, so
							// that re-inserting it below places it among the accepted answers at
							// the top.
							int index = 0;
							for (CityAnswerModel msg : mAnswerList) {
								// 如果找到该回复，先移除
								if (answerID.equalsIgnoreCase(String.valueOf(msg.getAnswerID()))) {
									mAnswerList.remove(index);
									break;
								} else {
									index++;
								}
							}

							// 添加到LinkedList中
							menuAnswerModel.setIsAccepted(1);
							// points from the reply becomes the answer's coin count before
							// insertNewMsg re-sorts it with isAccepted now 1.
							menuAnswerModel.setCoinCount(points);
							insertNewMsg(menuAnswerModel);


								adapter.notifyDataSetChanged();
								// Solve status 1 is written to the question row. The broadcast
								// then goes to the asked-questions table if the current phone owns
								// the question, otherwise to the answered-questions table.
								threadModel.setSolveStatus(1);
								mQuestionDbAdapter.updateQuestionThread(threadModel);
								if(threadModel.getOwnerMsisdn().equalsIgnoreCase(phoneNum))
								{
									Intent pushIntent = new Intent(
											"com.dalnovex.goutong.action.UPDATEQUESTIONTABLE");
									getApplication().sendBroadcast(
											pushIntent);
								}
								else
								{
									Intent pushIntent = new Intent(
											"com.dalnovex.goutong.action.UPDATE_ANSWER_TABLE");
									getApplication().sendBroadcast(
											pushIntent);
								}
							}
						}
					} catch (Exception e) {
						// A parse failure still redraws the list and the count, so the screen
						// matches whatever state mAnswerList reached.
						adapter.notifyDataSetChanged();
						UIUtil.setListViewHeight(chat_list);
						setAnswerCount();
						e.printStackTrace();
					}
				}
			}, false, false, 0).execute(GTServerConfig.getDrawUrl(), "CW0223", "{}",
					gson.toJson(data));
		}
	}

	/**
	 * Every answer added here is placed by insertNewMsg, and the helper count is refreshed after
	 * each insert.
	 */
	private void addQuestionToList(CityAnswerModel msg) {
		insertNewMsg(msg);
		setAnswerCount();
	}

	/**
	 * 回复提问
	 * @param content
     */
	private void answerQuestion(final String content) {
		// Shows the progress bar first; each path of the callback below sends a message that hides
		// it again.
		mRefreshHandler.sendEmptyMessage(MSG_START_ANSWER);
		if (content.length() >500){
			DialogUtil.toast(this, "回复内容不能超过500字");
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("ANSWER_CONTENT", content);
		data.put("CITYTHING_ID", qid);
		data.put("ANSWER_USER_ID", mUserId);
		// Local copy of the reply with isSending 1; it has no answer ID until the server returns
		// one.
		final CityAnswerModel myAnswer = new CityAnswerModel();
		final String sendTime = DateUtil.now("yyyy-MM-dd HH:mm:ss");
		myAnswer.setPeer(qid);
		myAnswer.setCreateTime(sendTime);
		myAnswer.setIsRead(0);
		myAnswer.setIsSending(1);
		myAnswer.setNickname(mNickName);
		myAnswer.setOwnerAvatarPath(phoneNum == null ? ""
				: FileUtil.getLocalAvatarPath(getApplicationContext(),
				phoneNum, FileUtil.INDEX_SMALL));
		myAnswer.setOwnerMsisdn(phoneNum);
		myAnswer.setCoinCount(0);
		myAnswer.setSrType(0);
		myAnswer.setSystemUid(mUserId);
		myAnswer.setTextContent(content);
		// The callback sets the answer ID and clears isSending on success. It adds the reply to
		// the list only after that, so a failed reply never appears in mAnswerList.
		new RemotePostService(this, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String para1, String para2) {
				LogUtil.log(TAG, para2);
				LogUtil.log(TAG, para1);
				try {
					JSONObject rsp = new JSONObject(para1);
					String rtnCode = rsp.getString("rtnCode");
					String rtnMsg = rsp.getString("rtnMsg");
					if("000000".equals(rtnCode)){
						// This static time feeds the ten-second check in onClick; only successful
						// replies move it.
						CityBusinessFragment.lastAnswerTime = Calendar
								.getInstance().getTimeInMillis();
						AnswerQuestionResponse msg = gson.fromJson(para2,
								AnswerQuestionResponse.class);
						// The answer_id string from the reply is parsed to an int; a value that
						// does not parse ends in the catch block.
						Integer answerID = Integer.parseInt(msg.getAnswer_id());
						myAnswer.setAnswerID(answerID);
						myAnswer.setIsSending(0);
						adapter.notifyDataSetChanged();
						UIUtil.setListViewHeight(chat_list);
						setAnswerCount();
						// 更新问题表中回复数显示
						if (threadModel.getOwnerMsisdn().equalsIgnoreCase(
								phoneNum)) {

							// The question owner's own reply raises the count and stores a
							// "已有N条回复" system message with the new count, which is why the count
							// is saved first.
							int answerCount = threadModel.getAnswerCount() + 1;
							threadModel.setAnswerCount(answerCount);
							mQuestionDbAdapter
									.updateQuestionThread(threadModel);
							// 保存系统消息
							saveMessageToDb(qid);
							// 发送广播到SQ界面
							Intent pushIntent = new Intent(
									"com.dalnovex.goutong.action.UPDATEQUESTIONTABLE");
							getApplication()
									.sendBroadcast(pushIntent);
						} else {
							// For someone else's question the row is marked as answered by this
							// user, and its sort time becomes now so it lists first.
							threadModel.setIsMyanswer(1);
							int answerCount = threadModel.getAnswerCount() + 1;
							threadModel.setAnswerCount(answerCount);
							// 将该问题排到最前面
							threadModel.setSortTime(DateUtil.now("yyyy-MM-dd HH:mm:ss"));
							mQuestionDbAdapter
									.updateQuestionThread(threadModel);
							Intent pushIntent = new Intent(
									"com.dalnovex.goutong.action.UPDATE_ANSWER_TABLE");
							getApplication().sendBroadcast(
									pushIntent);
						}
						if (msg!=null) {
							DialogUtil.imgtoast(CityQuestionDetailActivity.this,
									"回复成功", msg.getPoints());
						}
						else {
							DialogUtil.imgtoast(CityQuestionDetailActivity.this,
									"回复成功","");
						}
						// The stored copy and the list entry are the same object, now with its
						// server answer ID.
						mAnswerDbAdapter.updateCityAnswer(myAnswer);
						addQuestionToList(myAnswer);
						// The adapter is rebuilt here only if no adapter exists yet.
						if (adapter == null) {
							adapter = new CityQuestionListAdapter(
									CityQuestionDetailActivity.this,
									mAnswerList, layout, from, to,
									CityQuestionDetailActivity.this);
							chat_list.setAdapter(adapter);
						}
						adapter.notifyDataSetChanged();
						UIUtil.setListViewHeight(chat_list);
						setAnswerCount();
						moveToTop();
						mRefreshHandler
								.sendEmptyMessage(MSG_ANSWER_SUCCESS);
					}else{
						// A non-success code puts the text back into the field that onClick
						// emptied, so the user can resend it.
						chat_bottom_edittext.setText(content);
						mRefreshHandler
								.sendEmptyMessage(MSG_ANSWER_FAIL);
					}
				} catch (Exception e) {
					// isSending 2 is set on the local model, and the typed text is restored.
					myAnswer.setIsSending(2);
					chat_bottom_edittext.setText(content);
					adapter.notifyDataSetChanged();
					UIUtil.setListViewHeight(chat_list);
					setAnswerCount();
					e.printStackTrace();
					mRefreshHandler.sendEmptyMessage(MSG_ANSWER_FAIL);
				}
			}
		}, false, false, 0).execute(GTServerConfig.getDrawUrl(), "CW0222", "{}",
				gson.toJson(data));

	}

	/**
	 * What values mRefreshHandler handles: 1 shows the progress bar, 2 hides it and marks
	 * hasAnswered, 3 hides it and shows the failure toast.
	 */
	public static final int MSG_START_ANSWER = 1;
	public static final int MSG_ANSWER_SUCCESS = 2;
	public static final int MSG_ANSWER_FAIL = 3;
	/**
	 * Built in onCreate by createRefreshHandler. answerQuestion and reportAnswer post to it, so
	 * they must not run before onCreate has made it.
	 */
	private Handler mRefreshHandler;

	/**
	 * 创建Handler
	 */
	private void createRefreshHandler() {
		// Handler bound to the thread that calls createRefreshHandler, which is onCreate's UI
		// thread, so the view changes below run there.
		mRefreshHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_START_ANSWER: {
						mAnswerProgress.setVisibility(View.VISIBLE);
						break;
					}
					case MSG_ANSWER_SUCCESS: {
						mAnswerProgress.setVisibility(View.GONE);
						// reportAnswer also sends this message on success, so a successful report
						// sets hasAnswered too.
						hasAnswered = true;
						break;
					}

					case MSG_ANSWER_FAIL: {
						mAnswerProgress.setVisibility(View.GONE);
						DialogUtil.toast(CityQuestionDetailActivity.this,
								"回复问题失败");
						break;
					}
					default: {
						break;
					}
				}
			}
		};
	}

	@Override
	public void finish() {
		if (hasAnswered) {
			LogUtil.logD(TAG, "hasAnswered finish &&&&&&&&");
			Intent data = new Intent();
			data.putExtra("question_id", threadModel.getPeer());
			// The caller receives the larger of the stored count and the visible list size. For
			// example, a stored 4 with 6 listed gives 6.
			data.putExtra("answer_count", (threadModel.getAnswerCount() > mAnswerList
					.size()) ? threadModel.getAnswerCount() : mAnswerList.size());
			// Result code 101 with question_id and answer_count is set only after a reply (or
			// report) succeeded; otherwise the default result stands.
			setResult(101, data);
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The inflated layout goes inside the base activity's container, so findViewById in
		// initViews searches it.
		mRootView = (ChatLayout) localinflater.inflate(
				R.layout.city_question_detail_activity, null);

		llMainContainer.addView(mRootView);
		loader = ImageLoader.getInstance(this);
		resources = this.getResources();
		initViews();
		// The title bar's height at this point becomes the margin haveEnoughSpace uses when
		// placing the popup.
		mTopbarHeight = llTitlebar.getHeight();

		// The active profile supplies the phone, system id and nickname that mark the user's own
		// answers, own question and replies.
		ProfileModel profile = AccountListCache.getInstance(
				getApplicationContext()).getActiveProfile();
		phoneNum = profile.getMsisdn();
		mUserId = profile.getSysUserId();
		mNickName = profile.getNickName();
		mQuestionDbAdapter = CityQuestionDbAdapter.getInstance(this);
		mAnswerDbAdapter = CityAnswerDbAdapter.getInstance(this);

		// 获取从列表传来的问题详情数据并封装到threadModel
		qid = getIntent().getStringExtra("qid");
		setTitle("详情");
		// An intent without the parcelable falls back to the database row for qid. If both are
		// missing, the header block is skipped.
		threadModel = (CityQuestionModel) getIntent().getParcelableExtra(
				"threadModel");
		if(null== threadModel){
			threadModel = mQuestionDbAdapter.getQuestionThreadModel(qid);
		}
		if (threadModel != null) {
			questionStr = threadModel.getQuestionTitle();
			tvContent.setText(threadModel.getQuestionTitle());

			// 显示提问人
			String displayName = "";
			// Friend cache keys are phone plus "@" plus the XMPP address. A cached friend gives
			// their nickname only when the status is ADDED, and the name stays empty otherwise;
			// with no cache entry the question's own nickname is used.
			FriendModel user = FriendListCache.getInstance(this)
					.getFriendByKey(threadModel.getOwnerMsisdn() + "@" + GTServerConfig.getXmppAddress());
			if (user != null) {
				if (user.getFriendStatus() == AgentElements.FriendStatus.ADDED)
				{
					displayName = user.getNickName();
				}
			} else {
				displayName = threadModel.getNickName();
			}
			tvQuestionOwner.setText(displayName);

			// 显示帮助我的人数
			if (mUserId.equals(threadModel.getSystemUid()))
			{
				IsMyQuestion = true;
				tvHelpCount.setText("已有" + threadModel.getAnswerCount() + "人帮助我");
				tvOWnerAddress.setText("我来自" + threadModel.getOwnerAddress());
			}
			else {
				IsMyQuestion = false;
				tvHelpCount.setText("已有" + threadModel.getAnswerCount() + "人帮助Ta");
				tvOWnerAddress.setText("Ta来自" + threadModel.getOwnerAddress());
			}
			// The reward icon and amount show only for a positive price.
			if(threadModel.getPrice()>0)
			{
				ivReward.setVisibility(View.VISIBLE);
				tvReward.setVisibility(View.VISIBLE);
				tvReward.setText("" + threadModel.getPrice());
			}
			else{
				ivReward.setVisibility(View.GONE);
				tvReward.setVisibility(View.GONE);
			}
			// 显示相片
			String urls = threadModel.getImgUrls();
			// Image URLs arrive as one comma-separated string, and each piece becomes one grid
			// cell.
			if (urls != null && !urls.isEmpty()) {
				String[] newImgUrl = urls.split(",");
				GalleryListAdapter imageSelectAdapter = new GalleryListAdapter(
						this, newImgUrl);
				glPictures.setAdapter(imageSelectAdapter);

			}
			tvTime.setText(DateUtil.doGoutongTime(
					threadModel.getCreateTime()));
			if ((threadModel.getOwnerMsisdn() != null)
					&& (!threadModel.getOwnerMsisdn().isEmpty())) {

				// An owner phone equal to this fixed number gets the bundled system_icon image
				// instead of a downloaded head photo; an empty owner phone leaves the icon unset.
				if (threadModel.getOwnerMsisdn().equalsIgnoreCase(
						"99999999999")) {

					rivIcon.setImageResource(R.drawable.system_icon);
				} else {
					loader.displayImage(ImageUtil
									.getHeadPhotoImgUrl(this,
											threadModel.getOwnerMsisdn()),
							rivIcon, R.drawable.default_head);
				}
			}
			qUserId = threadModel.getSystemUid();
			status = threadModel.getSolveStatus();
		}

		// Answers load only when a question ID came in the intent.
		if (!TextUtils.isEmpty(qid)) {

			AppContext appContext = (AppContext) getApplicationContext();
			// Offline, the answers come from the local database and the user is told the network
			// is down.
			if (!appContext.getNetworkAvailable()) {
				List<CityAnswerModel> msgList = mAnswerDbAdapter
						.getAllCityAnswer(qid);
				if (msgList != null) {
					for (CityAnswerModel msg : msgList) {
						addQuestionToList(msg);
					}
				}
				adapter = new CityQuestionListAdapter(
						CityQuestionDetailActivity.this, mAnswerList, layout,
						from, to, CityQuestionDetailActivity.this);
				chat_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				UIUtil.setListViewHeight(chat_list);
				setAnswerCount();
				moveToTop();
				DialogUtil.toast(this, "网络未连接，请稍后再试");
			} else {
				queryQuestionDetail();
			}
		}
		// Must be paired with the unregister in onDestroy; onReceivedQuestion only acts on this
		// qid.
		XmppProxy.getInstance(this).registerQuestionObserver(this);
		// Created after the first queries start. Only the reply and report callbacks use it, and
		// those run later, after user actions.
		createRefreshHandler();
		// Delete the notifications of this question.
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_CITY_ANSWER.getInt(), qid);
		// Clears the notifications for this question under all three subtypes, keyed by qid.
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_CITY_ANSWER_LIST.getInt(), qid);
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_SOS_QUESTION.getInt(), qid);

		// The message thread for this question is keyed "cityquestion" plus qid, the same receiver
		// key saveMessageToDb uses.
		MessageProxy.getInstance(CityQuestionDetailActivity.this)
				.setThreadStateToRead("cityquestion" + qid);
	}
	/**
	 * Binds the views and their listeners. onCreate calls it before reading the title bar height
	 * or filling any text.
	 */
	public void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvAnswerCount = (TextView) findViewById(R.id.tvAnswerCount);
		scContent = (ScrollView) findViewById(R.id.svContent);
		tvHelpCount = (TextView) findViewById(R.id.help_count_tx);
		tvReward = (TextView) findViewById(R.id.tvReward);
		ivReward = (ImageView) findViewById(R.id.ivReward);
		tvContent = (TextView) findViewById(R.id.tvContent);
		// 回复问题进度条
		mAnswerProgress = (LinearLayout) findViewById(R.id.answer_progress_bar);
		chat_bottom_sendbutton = (Button) findViewById(R.id.chat_bottom_sendbutton);
		chat_bottom_edittext = (EditText) findViewById(R.id.chat_bottom_edittext);
		chat_bottom_edittext.addTextChangedListener(watcher);
		chat_bottom_linear = (LinearLayout) findViewById(R.id.chat_bottom_linear);
		tvQuestionOwner = (TextView) findViewById(R.id.tvQuestionOwner);
		tvOWnerAddress = (TextView) findViewById(R.id.tvOWnerAddress);
		glPictures = (GridView) findViewById(R.id.glPictures);
		rivIcon = (RoundCornerImageView) findViewById(R.id.rivIcon);
		rivIcon.setOnClickListener(this);
		chat_list = (ListView) findViewById(R.id.chat_list);
		// 隐藏键盘
		chat_list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				// Returns false so the list still scrolls and handles item clicks after the
				// keyboard is hidden.
				return false;
			}
		});
		chat_list.setOnItemClickListener(this);
		chat_bottom_sendbutton.setOnClickListener(this);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setOnClickListener(this);
		btn_topright.setOnClickListener(this);
		// While the keyboard shows, the list keeps its last rows in view and the page scrolls to
		// the top; when it hides, auto-scroll is turned off.
		mRootView.setOnKeyboardChangeListener(new ChatLayout.KeyboardStatusListener() {
			@Override
			public void onKeyBoardStateChanged(ChatLayout.KeyboardStatus status) {
				if (status == ChatLayout.KeyboardStatus.KEYBOARD_SHOW) {
					chat_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					moveToTop();
				} else {
					chat_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				}
			}
		});
		chat_bottom_edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {

			}
		});
		// An empty adapter exists from the start, so the callbacks' notifyDataSetChanged has an
		// adapter to call.
		if (adapter == null) {
			adapter = new CityQuestionListAdapter(this,
					mAnswerList, layout, from, to, this);
			chat_list.setAdapter(adapter);
		}
	}

	/**
	 * Fetches every answer to qid through CW0227 and rebuilds mAnswerList from the reply. It then
	 * stores the answers and the new count in the database.
	 */
	private void queryQuestionDetail() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("CITYTHING_ID", qid);
			new RemotePostService(this, new RemotePostService.IPostTask() {
				@Override
				public void callBack(String pub, String pri) {
					LogUtil.log(TAG, pri);
					LogUtil.log(TAG, pub);
					try {
						JSONObject rsp = new JSONObject(pub);
						String rtnCode = rsp.getString("rtnCode");
						String rtnMsg = rsp.getString("rtnMsg");
						// Only a success code is parsed, and parse errors are only logged, so a
						// bad reply leaves the current list on screen.
						if("000000".equals(rtnCode)){
						RequestCityAnswerResponse models = gson.fromJson(pri,
								RequestCityAnswerResponse.class);
						// acnv carries the answers; size carries the server's answer count.
						List<RequestCityAnswerResponse.CityAnswer> answers = models.acnv;

						if (answers != null) {
							// The list is cleared before refilling, so answers deleted on the
							// server also vanish here.
							mAnswerList.clear();
							for (RequestCityAnswerResponse.CityAnswer answer : answers) {
								CityAnswerModel answerModel = new CityAnswerModel();
								answerModel.setPeer(qid);
								answerModel.setAnswerID(answer.id);
								answerModel.setSystemUid(answer.user_id);
								answerModel.setOwnerMsisdn(answer.phone_num);
								answerModel.setCreateTime(answer.create_time);
                                answerModel.setIsAccepted(answer.is_accept);
								answerModel.setIsTop(answer.is_top);
								answerModel.setTopTime(answer.top_time);
								answerModel.setScreening_number(answer.screening_number);
								answerModel.setCoinCount(answer.price);

								// srType 0 marks the current user's own answers, 1 everyone
								// else's.
								if (mUserId.equals(answer.user_id)) {
									answerModel.setSrType(0);
								} else
									answerModel.setSrType(1);
								answerModel.setIsRead(0);
								answerModel.setOwnerAvatarPath(answer.phone_num == null ? ""
										: FileUtil.getLocalAvatarPath(
										getApplicationContext(), answer.phone_num,
										FileUtil.INDEX_SMALL));
								answerModel.setTextContent(answer.answer_content);
								answerModel.setNickname(answer.nick_name);
								answerModel.setIsSending(0);
								addQuestionToList(answerModel);
							}
							// 更新本地数据库
							mAnswerDbAdapter.insertOrUpdateCityAnwsers(qid, mAnswerList);
							// 更新问题表中回复数显示
							int size = models.size;
							// The row takes the server count and its unread count resets to 0. The
							// broadcast fires only if the count changed. For example, 3 stored and
							// 5 returned sends one; 5 and 5 sends none.
							if (null != threadModel) {
								int answerCount = threadModel.getAnswerCount();
								threadModel.setAnswerCount(size);
								threadModel.setUnreadCount(0);
								mQuestionDbAdapter.updateQuestionThread(threadModel);
								// 如果回复数目变动，则通知刷新
								if (answerCount != size) {
									if (threadModel.getOwnerMsisdn().equalsIgnoreCase(
											phoneNum)) {
										Intent pushIntent = new Intent(
												"com.dalnovex.goutong.action.UPDATEQUESTIONTABLE");
										getApplication().sendBroadcast(
												pushIntent);
									} else {
										Intent pushIntent = new Intent(
												"com.dalnovex.goutong.action.UPDATE_ANSWER_TABLE");
										getApplication().sendBroadcast(
												pushIntent);
									}
								}
							}
							// qid was already checked before the request, so this refresh runs
							// whenever answers were returned.
							if (!TextUtils.isEmpty(qid)) {
								adapter.notifyDataSetChanged();
								UIUtil.setListViewHeight(chat_list);
								setAnswerCount();
								moveToTop();
							}
						}
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			}).execute(GTServerConfig.getDrawUrl(), "CW0227", "{}",
					gson.toJson(data));
	}

	/**
	 * 回复举报
	 *
	 * @param userID
	 * @param byReportUserID
	 * @param answerID
	 */
	private void reportAnswer(String userID, String byReportUserID,
							  String answerID) {
		// The reporter is the current user; BYREPORT_USER_ID is the author of the reported answer.
		Map<String, String> data = new HashMap<String, String>();
		data.put("USER_ID", userID);
		data.put("BYREPORT_USER_ID", byReportUserID);
		data.put("ANSWER_ID", answerID);

		new RemotePostService(this, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String para1, String para2) {
				LogUtil.log(TAG, para2);
				LogUtil.log(TAG, para1);
				try {
					JSONObject rsp = new JSONObject(para1);
					String rtnCode = rsp.getString("rtnCode");
					String rtnMsg = rsp.getString("rtnMsg");
					if("000000".equals(rtnCode)){
					SendOrAnswerQtResponse msg = gson.fromJson(para2,
							SendOrAnswerQtResponse.class);
					// Success and failure reuse the reply messages, so a failed report shows the
					// "回复问题失败" toast.
					mRefreshHandler.sendEmptyMessage(MSG_ANSWER_SUCCESS);
					}else{
						mRefreshHandler.sendEmptyMessage(MSG_ANSWER_FAIL);
					}
				} catch (Exception e) {
					adapter.notifyDataSetChanged();
					UIUtil.setListViewHeight(chat_list);
					setAnswerCount();
					e.printStackTrace();
				}
			}
		}, false, false, 0).execute(GTServerConfig.getDrawUrl(), "CW0224", "{}",
				gson.toJson(data));
	}

	/**
	 * Inserts msg where the list order wants it, or replaces in place an entry with the same
	 * answer ID. An answer without a create time is neither inserted nor replaced.
	 */
	public void insertNewMsg(CityAnswerModel msg) {
		String createTime = msg.getCreateTime();
		String topTime = msg.getTopTime();
		int isTop = msg.getIsTop();
        int isAccepted = msg.getIsAccepted();
		if (createTime != null) {
			long millisTime = DateUtil.getMillisTime(createTime);
			// A missing top time counts as 0, so such an answer is treated as pinned earliest.
			long millisTopTime = (topTime != null)?DateUtil.getMillisTime(topTime): 0;
			int index = 0;
			for (CityAnswerModel tmp : mAnswerList) {
				// 如果找到该回复，更新之
				if (msg.getAnswerID() == tmp.getAnswerID()) {
					// Same ID: the entry is swapped at its index, keeping its position even if its
					// flags changed.
					mAnswerList.remove(index);
					mAnswerList.add(index, msg);
					return;
				}

				int tmpAccepted = tmp.getIsAccepted();
				long tmpMillisTime = 0;
				String tmpTime = tmp.getCreateTime();
				if (tmpTime != null) {
					tmpMillisTime = DateUtil.getMillisTime(tmp.getCreateTime());
				}

				long tmpMillisTopTime = 0;
				String tmpTopTime = tmp.getTopTime();
				if (tmpTopTime != null) {
					tmpMillisTopTime = DateUtil.getMillisTime(tmp
							.getTopTime());
				}
				int tmpIsTop = tmp.getIsTop();

				// An accepted answer goes before the first entry that is not accepted.
				if (isAccepted > tmpAccepted) {
					break;
				} else if (tmpAccepted == 1 && isAccepted < tmpAccepted) {
					// A non-accepted answer moves past every accepted one.
					index++;
                    continue;
                } else if (isTop > tmpIsTop) {
					// With acceptance equal, a pinned answer goes before the first one that is not
					// pinned.
					break;
                } else if ((isTop == tmpIsTop) && (isTop == 1)) {
                    // 都已置顶，比较置顶时间
                    // 新消息置顶时间较早，则置后
                    if (millisTopTime < tmpMillisTopTime) {
						// Both pinned: an earlier top time moves further down. An equal or later
						// one stops here, so the latest pin comes first.
						index++;
                        continue;
                    }
                } else if (isTop < tmpIsTop) {
					// An unpinned answer moves past all pinned ones.
					index++;
                    continue;
                } else if (millisTime < tmpMillisTime) {
					// Same rank: older answers move further down. For example, with [accepted A,
					// pinned B, plain C at 09:00], a plain answer at 09:30 passes A and B and
					// stops before C, landing at index 2.
					index++;
					continue;
				}
				// Reaching this point means msg outranks tmp or ties with it, so it goes in before
				// tmp.
				break;
			}

			// If no entry stopped the loop, index equals the list size and msg is appended at the
			// end.
			mAnswerList.add(index, msg);
		}
	}

	/**
	 * 保存回复数的系统消息
	 */
	private void saveMessageToDb(String questionId) {
		// Creation and message timestamps share one current time string.
		String currentTime = DateUtil.getCurrentDateStr();
		MessageModel message = new MessageModel();
		message.setCreateTime(currentTime);
		message.setMsgTimestamp(currentTime);
		message.setMsgType(6);
		// The text uses the row's count as it stands, so callers raise the count before calling.
		message.setMsgContent("已有" + threadModel.getAnswerCount() + "条回复");
		message.setRead(true);
		if (message != null) {
			message.setReceiver("cityquestion" + questionId);
			message.setMsgStatus(13);
			MessagesDbAdapter.getInstance(this).insertMessage(message);
		}
	}

	/**
	 * Shows the larger of the stored count and the listed answers. For example, stored 2 with 3
	 * listed shows "已有3人帮助我" on one's own question. threadModel must not be null here.
	 */
	private void setAnswerCount() {
		// threadModel.getAnswerCount():数据库存储的回复数据,mAnswerList.size()是实际看到的回复数
		int totalCount = 0;
		if (threadModel.getAnswerCount() < mAnswerList.size()) {
			totalCount = mAnswerList.size();
		} else {
			totalCount = threadModel.getAnswerCount();
		}

		StringBuffer strAnswerCount = new StringBuffer();
		if(IsMyQuestion)
		{
			strAnswerCount.append("已有").append(totalCount).append("人帮助我");
		}
		else {
			strAnswerCount.append("已有").append(totalCount).append("人帮助Ta");
		}
		tvHelpCount.setText(strAnswerCount.toString());
	}

	/**
	 * Start a new Single Chat Fragment
	 *
	 */
	private void startChatFragment(ArrayList<FriendModel> friendList) {
		// The chat replaces the fragment container without a back stack entry, unlike the profile
		// views below.
		SingleChatFragment fragment = new SingleChatFragment(friendList);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		// commitAllowingStateLoss lets the commit proceed even after the activity's state was
		// saved, accepting that it may not be restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 查看好友资料
	 */
	private void viewFriend(FriendModel friMsg) {
		// The friend's stored status goes along with their phone so the profile can reflect it.
		FriendProfileFragment fragment = new FriendProfileFragment(
				friMsg.getMsisdn(), friMsg.getFriendStatus());
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("friendprofilefragment");
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Used for anyone not found in the friend cache; the profile opens with status NOTFRIEND.
	 */
	private void viewNoFriend(String phone) {
		FriendProfileFragment fragment = new FriendProfileFragment(phone,
				com.dalnovex.goutong.serveragent.AgentElements.FriendStatus.NOTFRIEND);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("friendprofilefragment");
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

	private void viewSelfProfile() {
		SelfProfileFragment fragment = new SelfProfileFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("selfprofilefragment");
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Scrolls the outer content view to its top edge; the list's scroll position is untouched.
	 */
	private void moveToTop() {
		scContent.scrollTo(0, 0);
	}

	/**
	 * Called by the list adapter for an avatar tap: the user's own opens their own profile,
	 * others' are looked up in the friend cache by phone.
	 */
	@Override
	public void onAvatarClicked(boolean isSender, String sender) {
		if (isSender) {
			viewSelfProfile();
		} else {
			FriendModel friMsg = FriendListCache.getInstance(
					getApplicationContext()).getFriendByKey(
					sender + "@" + GTServerConfig.getXmppAddress());
			if (friMsg != null) {
				viewFriend(friMsg);
			} else {
				viewNoFriend(sender);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XmppProxy.getInstance(this).unregisterQuestionObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmsAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics page label is sent on each resume and matched by the onPause call.
		UmsAgent.onResume(this, "城事_正文");
	}

	/**
	 * Adds each returned answer through insertNewMsg and replaces the adapter with one over the
	 * updated list. A null list changes nothing.
	 */
	@Override
	public void onQueryComplete(List list) {
		if (list != null) {
			for (CityAnswerModel msg : (List<CityAnswerModel>) list) {
				addQuestionToList(msg);
			}
			adapter = new CityQuestionListAdapter(this, mAnswerList, layout,
					from, to, this);
			chat_list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			UIUtil.setListViewHeight(chat_list);
			setAnswerCount();
			moveToTop();
		}
	}

	@Override
	public void onReceivedConflict(String conflict) {
	}

	@Override
	public void onReceivedQuestion(String from, QuestionModel question) {
		// A new answer to this question: its answers are read again.
		if (("cityquestion" + qid).equals(question.getPeer())) {
			// The XMPP callback may run on another thread, so the query is moved onto the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					queryQuestionDetail();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat_bottom_sendbutton: {
				AppContext appContext = (AppContext) getApplicationContext();
				// The length check uses the trimmed text, and emoji stripping happens after it.
				if (!appContext.getNetworkAvailable()) {
					DialogUtil.toast(this, "网络未连接，请稍后再试");
				} else {
					String origin = chat_bottom_edittext.getText().toString().trim();
					if (origin.length() > 500) {
						Toast.makeText(this, "回复内容超过500字符！", Toast.LENGTH_SHORT).show();
					} else {
						// Every emoji match is removed. Text made up only of such characters ends
						// up empty and is rejected below with "暂不支持".
						String result = emoji.matcher(origin).replaceAll("")
								.trim();
						if (!TextUtils.isEmpty(result)) {
							hideKeyboard();

							long currentTimeInMillis = Calendar.getInstance()
									.getTimeInMillis();
							// Replies closer than ten seconds to the last successful one are
							// refused. For example, a click 8000 ms after it gives 8000 ≤ 10000,
							// so the toast shows and the text stays in the field.
							long deltaTime = currentTimeInMillis
									- CityBusinessFragment.lastAnswerTime;
							if (deltaTime <= 10 * 1000) {
								DialogUtil.toast(this, "您的答题速度太快了，休息一下！");
								return;
							}
							answerQuestion(result);
							// The field is cleared as soon as the request starts; a failed reply's
							// text is put back into it.
							chat_bottom_edittext.setText("");
						} else {
							// The raw field tells the two empty cases apart: nothing typed, or
							// only stripped characters.
							if (chat_bottom_edittext.getText().toString().isEmpty()) {
								DialogUtil.toast(this, "回复内容不能为空");
							} else {
								DialogUtil.toast(this, "您的输入内容暂不支持");
							}
						}
					}
				}
				break;
			}

			// 查看提问者资料
			case R.id.rivIcon: {
				// The question owner opens their own profile; anyone else gets the owner's friend
				// profile or a non-friend profile.
				if (mUserId.equals(qUserId)) {
					viewSelfProfile();
				} else {
					FriendModel friMsg = FriendListCache.getInstance(
							getApplicationContext()).getFriendByKey(
							threadModel.getOwnerMsisdn() + "@" + GTServerConfig.getXmppAddress());
					if (friMsg != null) {
						viewFriend(friMsg);
					} else {
						viewNoFriend(threadModel.getOwnerMsisdn());
					}
				}
				break;
			}

			// 回复详情菜单左边按钮点击事件
			case R.id.chat_pop_three_left_btn: {

				if (menuAnswerModel != null) {
					String senderID = menuAnswerModel.getSystemUid();
					String senderPhoneNumber = menuAnswerModel.getOwnerMsisdn();
					// The left button opens the author's profile for one's own answer. It starts a
					// chat with an ADDED friend, and otherwise opens a non-friend profile.
					if (mUserId.equals(senderID)) {
						viewSelfProfile();
					} else {

						FriendModel friMsg = FriendListCache.getInstance(
								getApplicationContext()).getFriendByKey(
								senderPhoneNumber + "@" + GTServerConfig.getXmppAddress());
						if (friMsg != null
								&& friMsg.getFriendStatus() == com.dalnovex.goutong.serveragent.AgentElements.FriendStatus.ADDED) {
							ArrayList<FriendModel> friendList = new ArrayList<FriendModel>();
							friendList.add(friMsg);
							startChatFragment(friendList);
						} else {
							viewNoFriend(menuAnswerModel.getOwnerMsisdn());
						}
					}
				}
				// Every popup button closes the popup after acting, even if no answer is selected.
				if (mAnswerMenuWindow.isShowing()) {
					mAnswerMenuWindow.dismiss();
				}
				break;
			}

			// 回复详情菜单中间按钮点击事件
			case R.id.chat_pop_three_mid_btn: {
				if (menuAnswerModel != null) {
					String senderId = menuAnswerModel.getSystemUid();
					String answerId = String.valueOf(menuAnswerModel
							.getAnswerID());

					// A report is sent only when the reporter id, the author id and the answer id
					// are all non-empty.
					if (!mUserId.isEmpty() && !senderId.isEmpty() && !answerId.isEmpty()) {
						reportAnswer(mUserId, senderId, answerId);
					}
				}
				if (mAnswerMenuWindow.isShowing()) {
					mAnswerMenuWindow.dismiss();
				}
				break;
			}
			// 回复详情菜单右边按钮点击事件
			case R.id.chat_pop_three_right_btn: {
				if (menuAnswerModel != null) {

					// The answer's peer is the question ID set when the list was filled, and it is
					// sent as CITYTHING_ID.
					String pushId = menuAnswerModel.getPeer();
					String answerId = String.valueOf(menuAnswerModel
							.getAnswerID());
					if (!mUserId.isEmpty() && !pushId.isEmpty() && !answerId.isEmpty()) {

						acceptAnswer(mUserId, answerId, pushId);
					}
				}
				if (mAnswerMenuWindow.isShowing()) {
					mAnswerMenuWindow.dismiss();
				}
				break;
			}
			case R.id.btn_topleft: {
				finish();
				break;
			}
			default:
				break;
		}
	}

	private void hideKeyboard() {
		UIUtil.hideSoftInput(this, chat_bottom_edittext);
	}

	/**
	 * Characters that onClick strips from a reply before sending: the two surrogate-pair ranges
	 * and the BMP range written here.
	 */
	public static Pattern emoji = Pattern
			.compile(
					"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
					Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

	/**
	 * Gson target for the CW0227 reply. Its field names follow the JSON keys, and
	 * queryQuestionDetail reads only acnv and size.
	 */
	public class RequestCityAnswerResponse {

		public int pageNo;
		public int pageSize;
		public int totalPage;
		public int totalRecord;
		public CityQuestion cnv;
		public List<CityAnswer> acnv;
		public int size;
		public List<CityQuestion> resultList;

		/** The page's questions; a reply without a result list gives an empty one. */
		public List<CityQuestion> resultListOrEmpty() {
			return resultList == null ? new ArrayList<CityQuestion>() : resultList;
		}

		/**
		 * One question entry as the server sends it; the fields are copied as named, with no
		 * conversion.
		 */
		public class CityQuestion {
			public String show_count;
			public String question_scope;
			public int id;
			public String user_id;
			public String phone_num;
			public String nick_name;
			public String city_name;
			public String content;
			public String address;
			public String x;
			public String y;
			public int pushCount;
			public int isTop;
			public String topUpdateTime;
			public int is_accept;
			public int price;
			public String image_url;
			public int solve_status;
			public int review_status;
			public String create_time;
			public int simple_question;
			public String timeRemaining;
			public int answer_count;
		}
		/**
		 * One answer entry. id becomes the answer ID, and is_accept and is_top drive the order in
		 * insertNewMsg.
		 */
		public class CityAnswer {
			public int id;
			public String user_id;
			public String phone_num;
			public String nick_name;
			public String city_name;
			public String answer_content;
			public String create_time;
			public int is_accept;
			public int price;
			public int screening_number;
			public int is_top;
			public String top_time;
			public int user_type;
			public int citything_id;
		}
	}

	/**
	 * 创建回复列表的局部菜单
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// List positions include header rows; subtracting them gives the adapter index, and taps
		// on a header give a negative one and are ignored.
		int adpaterPosition = i - chat_list.getHeaderViewsCount();
		if(adpaterPosition >= 0) {
			final CityAnswerModel msg = (CityAnswerModel) adapter
					.getItem(adpaterPosition);
			menuAnswerModel = msg;

			// menuAnswerModel is set before this check, so a null item also clears it.
			if (msg == null || threadModel == null) {
				return;
			}
			// No menu opens for an answer from the fixed number once the question is solved.
			if(("99999999999".equalsIgnoreCase(msg.getOwnerMsisdn())&&threadModel.getSolveStatus()==1)){
				return;
			}
			// Other answers get a menu, and so do the fixed number's answers when the current
			// user's phone owns the question.
			if(!("99999999999".equalsIgnoreCase(msg.getOwnerMsisdn())) || threadModel.getOwnerMsisdn().equalsIgnoreCase(phoneNum))
			{
				// A new popup is built only when none is showing.
				if (mAnswerMenuWindow == null || !(mAnswerMenuWindow.isShowing())) {

					int[] layout = new int[2];
					view.getLocationInWindow(layout);
					// offset is the popup height minus its arrow, the room needed above the item.
					int offset = (int) (getResources().getDimension(R.dimen.chat_pop_height) - getResources().getDimension(R.dimen.chat_pop_arrow_height));
					boolean enoughSpaceFlag = haveEnoughSpace(layout[1], offset);

					View layer = localinflater.inflate(R.layout.chat_copy_forward_delete_layout, null);
					// The question owner's own answers get the one-button layout; everyone else's
					// get the full menu.
					if(msg.getSystemUid().equalsIgnoreCase(threadModel.getSystemUid())) {
						initPopupMenuLayout(layer, false);
					} else {
						initPopupMenuLayout(layer, true);
					}

					mAnswerMenuWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					mAnswerMenuWindow.setContentView(layer);

					mAnswerMenuWindow.setFocusable(true);
					mAnswerMenuWindow.setOutsideTouchable(true);
					// A background is set because focusable, outside-touch dismissal relies on it
					// on older platform versions.
					mAnswerMenuWindow.setBackgroundDrawable(new BitmapDrawable());

					int offSetY = 0;
					// With room above, the popup is lifted by the item height plus popup height
					// minus arrow. For example, an item 100 tall, popup 60 and arrow 10 give
					// offSetY 150, so the y offset is -145. Without room, it is lifted by only the
					// arrow height.
					if (enoughSpaceFlag) {

						offSetY = (int) (view.getHeight() + getResources().getDimension(R.dimen.chat_pop_height) - getResources().getDimension(R.dimen.chat_pop_arrow_height));
					} else {
						offSetY = (int) getResources().getDimension(R.dimen.chat_pop_arrow_height);
					}
					mAnswerMenuWindow.showAsDropDown(view, 0, (-offSetY + 5));
				}
			}
		}
	}

	/**
	 * True when the item's window y lies below the title bar plus the popup's height.
	 */
	private boolean haveEnoughSpace(int absY, int offset) {
		return (absY > (offset + mTopbarHeight));
	}

	/**
	 * Wires the popup buttons. isReveice true wires all three and hides some; false wires only the
	 * left button and hides the right.
	 */
	private void initPopupMenuLayout(View layer, boolean isReveice) {


		if (isReveice) {
			// 显示三个按钮
			mChatPopThreeLeft = (TextView) layer.findViewById(R.id.chat_pop_three_left_btn);
			mChatPopThreeMid = (TextView) layer.findViewById(R.id.chat_pop_three_mid_btn);
			mChatPopThreeRight = (TextView) layer.findViewById(R.id.chat_pop_three_right_btn);

			mChatPopThreeLeft.setOnClickListener(this);
			mChatPopThreeMid.setOnClickListener(this);
			mChatPopThreeRight.setOnClickListener(this);

			// Answers from the fixed number lose the profile/chat button.
			if("99999999999".equalsIgnoreCase(menuAnswerModel.getOwnerMsisdn()))
			{
				mChatPopThreeLeft.setVisibility(View.GONE);
			}
			else if(!mUserId.equalsIgnoreCase(qUserId))
			{
				// Only the question's owner may accept, so others never see the right button.
				mChatPopThreeRight.setVisibility(View.GONE);

			}
			else if(threadModel.getSolveStatus()==0)
			{
				// The owner sees accept only while the question is unsolved (status 0).
				mChatPopThreeRight.setVisibility(View.VISIBLE);
			}
			else {
				mChatPopThreeRight.setVisibility(View.GONE);
			}
		} else {
			// The middle button gets no listener in this layout, so tapping it does nothing.
			mChatPopThreeLeft = (TextView) layer.findViewById(R.id.chat_pop_three_left_btn);
			mChatPopThreeMid = (TextView) layer.findViewById(R.id.chat_pop_three_mid_btn);
			mChatPopThreeRight = (TextView) layer.findViewById(R.id.chat_pop_three_right_btn);

			mChatPopThreeLeft.setOnClickListener(this);
			mChatPopThreeRight.setVisibility(View.GONE);
		}
	}
}
