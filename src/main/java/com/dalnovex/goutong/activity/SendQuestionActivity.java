/*
 * Lets the user type a question of 5 to 1000 characters, posts it to the server and, on success,
 * records it locally before closing. onCreate reads the active profile's user ID, phone number and
 * nickname, which sendQuestion and the save helpers then use. Two text watchers on the input keep
 * the publish button's clickability, colour and the remaining-character label current. onClick
 * checks the network, the length and duplicates before sending. A successful reply leads to
 * insertQuestionOwner and then saveMessageToDb, which write a friend entry, an optional message
 * record and a question thread under the key "question" plus the returned ID.
 */
package com.dalnovex.goutong.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.dbadpter.QuestionDbAdapter;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QuestionThreadModel;
import com.dalnovex.goutong.model.SendOrAnswerQtResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发布提问页面
 */
public class SendQuestionActivity extends BaseActivity implements
		View.OnClickListener {

	/** 界面 */
	ViewGroup main;
	/** log TAG */
	private static final String TAG = SendQuestionActivity.class
			.getSimpleName();
	/** 输入问题的输入框 */
	private EditText etQuestion;
	/** 剩余文字的个数 */
	private TextView tv_number;
	/** 发送问题的面板 */
	private LinearLayout sendPanel;
	/** 问题 DbAdapter */
	private QuestionDbAdapter mQuestionDbAdapter;

	/** 用户 ID */
	private String mUserId;
	/** 用户手机号, 这个用来做默认头像用 **/
	private String mPhoneNum;
	/** 用户昵称 **/
	private String mNickName;

	/** gson */
	private Gson gson = new Gson();

	/**
	 * 已提交的问题, 点击提交时与输入内容比较, 相同则提示不要重复提交
	 */
	private String nowQuestion;

	// ////////////////////加分动画/////////////////
	/** 气球视图 */
	private ImageView balloonView = null;
	/** 界面元素的容器 */
	private FrameLayout flContainer;

	/** 获取气球背景 */
	private void getBalloonView() {
		// Builds the balloon only on the first call and reuses it afterwards, so it is added to
		// llMainContainer at most once. Its size of 80x100 dp is converted to pixels, and it is
		// centred in the container.
		if (balloonView == null) {
			balloonView = new ImageView(this);
			// 气球布局
			FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(
					UIUtil.dip2px(this, 80F), UIUtil.dip2px(this, 100F),
					Gravity.CENTER);
			// 气球背景
			balloonView.setBackgroundResource(R.drawable.balloon_green);
			// 气球拉伸
			balloonView.setScaleType(ImageView.ScaleType.FIT_XY);
			// 设置参数
			balloonView.setLayoutParams(localLayoutParams);
			llMainContainer.addView(balloonView);
		}
	}

	/** 初始化控件 */
	private void initViews() {
		etQuestion = (EditText) findViewById(R.id.etQuestion);
		// This watcher only toggles whether the publish button is clickable. setEditChangeListener
		// adds a second watcher for the character count and button colour, so both run on every
		// edit.
		etQuestion.addTextChangedListener(watcher); // 监听文本是否改变,改变右上角可点击
		tv_number = (TextView) findViewById(R.id.tv_number);
		setEditChangeListener();
		// 头部设置
		setTitle("抛问题");
		btn_topleft.setOnClickListener(this);
		btn_topleft.setText(""); // 左上角返回
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topright.setText("发布");
		btn_topright.setOnClickListener(this);
		btn_topright.setVisibility(View.VISIBLE);

		// Starts in the same colour the count watcher uses for fewer than 5 characters, which
		// matches the empty input.
		btn_topright.setTextColor(getResources().getColor(
				R.color.text_blue_click));

		sendPanel = (LinearLayout) findViewById(R.id.sendQuestionPanel);
	}

	/**
	 * 问题所有者不在好友列表中时, 插入对应的好友记录
	 */
	private void insertQuestionOwner(String questionId_peer, String title,
			String haveRequested, int questionStatus, String msisdn) {
		// Keeps only the part before the first slash, so "question42/abc" becomes "question42".
		// That trimmed key is used for both the cache lookup and the new record.
		if (questionId_peer != null && !questionId_peer.isEmpty()) {
			questionId_peer = questionId_peer.split("/")[0];
		}

		FriendListCache friendListCache = FriendListCache
				.getInstance(getApplicationContext());
		FriendModel friendModel = friendListCache
				.getFriendByKey(questionId_peer);
		String thumbnailPath = "";
		if (msisdn != null) {
			thumbnailPath = FileUtil.getLocalAvatarPath(getApplicationContext(),
					msisdn, FileUtil.INDEX_SMALL);
		}
		// Nothing is written when the cache already holds a friend with this key, so an existing
		// entry is never overwritten.
		if (friendModel == null) {
			friendModel = new FriendModel();
			friendModel.setFriendJid(questionId_peer);
			friendModel.setSysUserId(questionId_peer);
			friendModel.setMsisdn(msisdn);
			friendModel.setIsBlocked(false);
			friendModel.setFriendStatus(AgentElements.FriendStatus.ADDED);
			friendModel.setThumbnailPath(thumbnailPath);
			friendModel.setNickName(title);
			friendModel.setIsSystemFriend(false);
			// Only the exact string "1" marks the owner as the asker; any other value, null
			// included, falls to ANSWER.
			if ("1".equals(haveRequested)) {
				friendModel.setQuestionType(AgentElements.QuestionType.QUESTION);
			} else {
				friendModel.setQuestionType(AgentElements.QuestionType.ANSWER);
			}
			friendModel.setQuestionStatus(questionStatus);
			friendModel.setGender(0);
			FriendsDbAdapter.getInstance(this).updateFriend(friendModel);
		}
	}

	/**
	 * 保存消息
	 * 
	 * @param sender
	 *            问题会话的 peer
	 * @param title
	 *            问题的标题
	 * @param lastAnsContent
	 *            最后一条内容
	 * @param sortTime
	 *            发布时间
	 * @param msisdn
	 *            提问人电话
	 * @param userId
	 *            用户ID
	 * @param questionStatus
	 *            状态
	 * @param nickName
	 *            昵称
	 * @param questionType
	 *            0 为自己抛出的问题
	 */
	private void saveMessageToDb(String sender, String title,
			String lastAnsContent, String sortTime, String msisdn,
			String userId, int questionStatus, String nickName,
			int questionType) {
		// Only questions of type 0, the user's own, get a message record. The thread below is
		// written for every type.
		if (questionType == 0) {// 自己抛出的问题
			MessageModel messageModel = new MessageModel();
			messageModel.setCreateTime(sortTime);
			messageModel.setMsgTimestamp(sortTime);
			messageModel.setMsgType(6);
			messageModel.setMsgContent(lastAnsContent);
			messageModel.setRead(true);
			// The peer key is stored as the receiver, which ties the message to the same
			// conversation as the thread.
			messageModel.setReceiver(sender);
			messageModel.setMsgStatus(13);
			// 保存消息
			MessagesDbAdapter.getInstance(this).updateMessage(messageModel);
		}
		String thumbnailPath = "";
		if (msisdn != null) {
			thumbnailPath = FileUtil.getLocalAvatarPath(getApplicationContext(),
					msisdn, FileUtil.INDEX_SMALL);
		}

		QuestionThreadModel threadModel = new QuestionThreadModel();
		threadModel.setCreateTime(sortTime);
		threadModel.setSortTime(sortTime);
		threadModel.setQuestionTitle(title);
		threadModel.setLastTextContent(lastAnsContent);
		threadModel.setNickName(nickName);
		threadModel.setPeer(sender);
		// The thread starts with no answers: last answer ID 0, unread count 0 and not requested.
		threadModel.setLastAnswerID(0);
		threadModel.setOwnerMsisdn(msisdn);
		threadModel.setOwnerAvatarPath(thumbnailPath);
		threadModel.setUnreadCount(0);
		threadModel.setIsMyQuestion(questionType);
		threadModel.setSystemUid(userId);
		threadModel.setQuestionStatus(questionStatus);
		threadModel.setHaveRequested(0);
		// The same thread model goes to two writes: updateQuestionThread here and
		// insertMyQuestionThread, wrapped in a one-item list.
		mQuestionDbAdapter.updateQuestionThread(threadModel);
		List<QuestionThreadModel> posyModels = new ArrayList<QuestionThreadModel>();
		posyModels.add(threadModel);
		QuestionDbAdapter.getInstance(this).insertMyQuestionThread(posyModels);
	}

	/** 提交问题 */
	private void sendQuestion() {
		Map<String, String> qtBody = new HashMap<String, String>();

		final String questionContent = etQuestion.getText().toString();
		// Recorded before the request so that a second tap with identical text is rejected while
		// waiting. Both failure branches reset it to null so the same text can be retried.
		nowQuestion = questionContent;

		qtBody.put("USER_ID", mUserId);
		qtBody.put("QUESTION_CONTENT", questionContent);
		RemotePostService postService = new RemotePostService(this,
				new RemotePostService.IPostTask() {

					@Override
					public void callBack(String headData, String bodyData) {
						LogUtil.log(TAG, bodyData);
						LogUtil.log(TAG, headData);
						try {
							JSONObject jsonObj = new JSONObject(headData);
							String code = jsonObj.getString("rtnCode");
							String msg = jsonObj.getString("rtnMsg");

							// A rtnCode of "000000" is the only success path; any other code shows
							// rtnMsg from the head instead.
							if ("000000".equals(code)) {
								// 解析返回的问题信息
								SendOrAnswerQtResponse sendQtRespnse = gson
										.fromJson(bodyData,
												SendOrAnswerQtResponse.class);
								// The points toast appears only when the reply carries a ptv
								// object.
								if (sendQtRespnse.ptv != null) {
									DialogUtil
											.imgtoast(
													SendQuestionActivity.this,
													"提问成功",
													sendQtRespnse.ptv.points_count);
								}
								// 问题 ID
								String questionId = sendQtRespnse.question_id;

								// The local key is "question" plus the server ID, so ID 57 gives
								// "question57", and the same key reaches both helpers. "1" marks
								// the owner as the asker, and status 0 is passed on both calls.
								insertQuestionOwner("question" + questionId,
										questionContent, "1", 0, mPhoneNum);
								// 保存问题
								saveMessageToDb("question" + questionId,
										questionContent, getResources()
												.getString(R.string.no_reply_hint), DateUtil
												.now("yyyy-MM-dd HH:mm:ss"),
										mPhoneNum, mUserId, 0, mNickName, 0);
								// The screen closes only after both local writes have returned.
								finish();
							} else {
								nowQuestion = null;
								DialogUtil.toast(SendQuestionActivity.this, msg);
							}
						} catch (Exception e) {
							// Any exception from reading the head JSON, parsing the body or the
							// local writes lands here, and it frees the text for another attempt.
							e.printStackTrace();
							nowQuestion = null;
							DialogUtil.toast(SendQuestionActivity.this, "数据错误");
						}
					}
				});

		// Sends operation code "CW0207" with an empty JSON head and a JSON body holding the user
		// ID and question text. The reply arrives in callBack above.
		postService.execute(GTServerConfig.getDrawUrl(),
				"CW0207", "{}", gson.toJson(qtBody));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		main = (ViewGroup) localinflater.inflate(
				R.layout.send_question_activity, null);

		// The inflated layout goes inside the base activity's container rather than through
		// setContentView.
		llMainContainer.addView(main);

		mQuestionDbAdapter = QuestionDbAdapter
				.getInstance(SendQuestionActivity.this);

		AccountListCache accountListCache = AccountListCache
				.getInstance(getApplicationContext());

		ProfileModel profileModel = accountListCache.getActiveProfile();

		// Without an active profile the three fields stay null, and a request would then carry a
		// null USER_ID.
		if (profileModel != null) {
			mUserId = profileModel.getSysUserId();
			mPhoneNum = profileModel.getMsisdn();
			mNickName = profileModel.getNickName();
		}
		initViews();
	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before,
				int count) {

			// The button is clickable only while the text is non-empty. onClick still rechecks
			// emptiness and length itself.
			if (etQuestion.getText().toString().length() > 0) {// 输入框有文字

				btn_topright.setClickable(true);
			} else {// 输入框没文字
				btn_topright.setClickable(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	private void setEditChangeListener() {
		etQuestion.addTextChangedListener(new TextWatcher() {
			private int num = 1000;// 能输入的最大内容数

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The remaining count comes from the current length, so 3 characters give 997.
				// Past 1000 it turns negative, and the colour is left as it was.
				num = 1000 - etQuestion.getText().length();
				if (num >= 0) {
					// Below 5 characters the button uses the plain colour; from 5 on it uses the
					// state-list colour, matching onClick's minimum of 5.
					if (etQuestion.getText().length() < 5) {
						btn_topright.setTextColor(getResources().getColor(
								R.color.text_blue_click));
					} else {
						ColorStateList csl = getResources()
								.getColorStateList(
										R.drawable.top_button_font_style);
						btn_topright.setTextColor(csl);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Shows num as computed on the previous change, before this edit applies.
				// afterTextChanged then shows the updated value.
				tv_number.setText("还可以输入" + num + "字");
			}

			@Override
			public void afterTextChanged(Editable s) {
				tv_number.setText("还可以输入" + num + "字");
			}

		});

	}

	/** 成功提示动画: 向右上方移出后隐藏 */
	private void toRightTop(final View view) {
		// Clears any running animation so that a repeated call restarts from the start position.
		view.clearAnimation();

		// Moves from 45% to 100% of the parent width and from 0 to minus one parent height, which
		// is up and to the right.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.45f,
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1f);
		animation.setDuration(3000);// 动画时长
		// With fillAfter off the view would snap back when the animation ends, so the listener
		// below hides it instead.
		animation.setFillAfter(false);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:// 顶部back
			// finish is called first, and the soft keyboard is then hidden through the clicked
			// view's window token.
			finish();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;

		case R.id.btn_topright: // 顶部发送
			// The network is checked before anything else, so no validation message appears while
			// offline.
			if (!((AppContext) getApplicationContext()).getNetworkAvailable()) {
				DialogUtil.toast(this, "网络未连接，请稍后再试");
				return;
			}
			UIUtil.hideSoftInput(this, etQuestion);
			// Checks run in order: empty, shorter than 5, then the same as the last submitted
			// text. For example, "abcd" stops at the second check with the five-character toast.
			if (TextUtils.isEmpty(etQuestion.getText().toString())) {
				DialogUtil.toast(this, "请填写问题");
			} else if (etQuestion.getText().length() < 5) {
				DialogUtil.toast(this, "请输入至少5个字");
			} else if (etQuestion.getText().toString().equals(nowQuestion)) {
				DialogUtil.toast(this, "请不要重复提交问题");
			} else {
				sendQuestion(); // 发起提问
			}
			break;
		default:
			break;
		}

	}
}
