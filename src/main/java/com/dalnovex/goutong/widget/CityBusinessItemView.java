/*
 * Builds one list row for a hometown question: the constructor inflates the row layout, binds the
 * model through setValue and wires taps on the avatar, the card body, blank space in the picture
 * grid and the help button. Avatar taps swap a friend profile fragment into the host's fragment
 * container, while body and blank-grid taps copy the model's fields into a CityQuestionModel and
 * open the detail activity for a result with request code 100. Attaching the row to a window loads
 * the head photo and starts a countdown, and detaching cancels it. The host must be a MainActivity
 * that is also a FragmentActivity, because the listeners cast the stored activity to both.
 */
package com.dalnovex.goutong.widget;

import com.dalnovex.goutong.utils.GTServerConfig;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.activity.HelpHerActivity;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.adapter.GalleryListAdapter;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.fragment.CityBusinessFragment;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityBusinessModel;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.ImageUtil;

import java.util.Calendar;

/**
 * 家乡小贴士显示item
 */
public class CityBusinessItemView extends LinearLayout {

	private LayoutInflater inflater;
	private LinearLayout ll;

	private Activity mContext;
	private RoundCornerImageView ivHead;
	private ImageView ivReward;// 问题奖励图标
	private TextView tvName;
	private LinearLayout llCountdownTime;
	private TextView tvTime;
	private TextView tvDescription;
	private TextView tvQuestion;
	private TextView tvReward;
	private TextView tvAskTime;
	private ExtendPhotoGridView glPictures;
	private RelativeLayout rlAskor;
	private FrameLayout flcitybusiness;
	private Button btnHelpHer;
	private CityBusinessModel dataModel;// 当前显示的数据项的内容
	private ImageLoader loader;
	private boolean viewIsShowing = false;// item是否在屏幕中显示出来
	/**
	 * Set true when startCountDownTimer starts a timer, and false when the timer finishes or no
	 * time is left.
	 */
	private boolean timeIsReduce = false;// 此项问题倒计时开始后，在屏幕中时开始倒计时,此处标志倒计时是否在运行中。

	/**
	 * Timer created in startCountDownTimer on each attach and cancelled on detach; stays null if
	 * no attach has started one.
	 */
	private TimeCount tc;

	/**
	 * 点击好友头像 跳转到好友详情页面
	 * */
	OnClickListener toFriendDetail = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Friend cache key: phone number plus "@" plus the XMPP address, the same form
			// setValue uses.
			String imsi = dataModel.getPhone_num() + "@" + GTServerConfig.getXmppAddress();

			FriendModel fm = FriendListCache.getInstance(
					mContext.getApplicationContext()).getFriendByKey(imsi);
			// A cached contact opens with its stored status; anyone not cached goes through
			// viewNoFriend as NOTFRIEND.
			if (fm != null) {
				FriendProfileFragment friendProfileFragment = new FriendProfileFragment(
						fm.getMsisdn(), fm.getFriendStatus());
				FragmentTransaction fragmentTransaction = ((FragmentActivity) mContext)
						.getSupportFragmentManager().beginTransaction();

				// The back stack entry lets Back pop the profile and return to the list.
				fragmentTransaction.addToBackStack("friendprofilefragment");
				fragmentTransaction.replace(R.id.fragment_container,
						friendProfileFragment);
				// commitAllowingStateLoss lets the commit run even after the activity has saved
				// its state, at the cost of losing this change if that state is restored.
				fragmentTransaction.commitAllowingStateLoss();
			} else {
				viewNoFriend(dataModel.getPhone_num());
			}
		}
	};

	/**
	 * 倒计时
	 * 
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发

			// INVISIBLE rather than GONE keeps the row's layout height unchanged when the
			// countdown ends.
			tvTime.setText("00:00:00");
			llCountdownTime.setVisibility(View.INVISIBLE);
			timeIsReduce = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Runs once per countDownInterval, 1000 ms as started here, with the time still left.
			tvTime.setText(DateUtil.timeInSeconds(millisUntilFinished));

		}
	}

	/**
	 * Private, so rows can only be built with an activity and a model.
	 */
	private CityBusinessItemView(Context context) {
		super(context);
	}

	public CityBusinessItemView(Activity context, CityBusinessModel qmodel) {
		super(context);
		mContext = context;
		dataModel = qmodel;
		// Captured as final for the help button listener; it keeps this constructor model's id
		// even if setDataModel later swaps the model.
		final int id = qmodel.getId();
		loader = ImageLoader.getInstance(context.getApplicationContext());
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With this as root the layout is attached to this view and inflate returns this view, so
		// ll is the row itself and the lookups below search its children.
		ll = (LinearLayout) inflater.inflate(R.layout.city_business_item, this);
		ivHead = (RoundCornerImageView) ll.findViewById(R.id.ivHead);
		tvName = (TextView) ll.findViewById(R.id.tvName);
		llCountdownTime = (LinearLayout) ll.findViewById(R.id.llCountdownTime);
		tvTime = (TextView) ll.findViewById(R.id.tvTime);
		ivReward = (ImageView) ll.findViewById(R.id.ivReward);
		tvDescription = (TextView) ll.findViewById(R.id.tvDescription);
		tvQuestion = (TextView) ll.findViewById(R.id.tvQuestion);
		tvReward = (TextView) ll.findViewById(R.id.tvReward);
		tvAskTime = (TextView) ll.findViewById(R.id.tvAskTime);
		glPictures = (ExtendPhotoGridView) ll.findViewById(R.id.glPictures);
		rlAskor = (RelativeLayout) ll.findViewById(R.id.rlAskor);
		flcitybusiness = (FrameLayout) ll.findViewById(R.id.flcitybusiness);
		// toDetailListener is declared further down, but field initializers run before the
		// constructor body, so it is already set here.
		flcitybusiness.setOnClickListener(toDetailListener);

		btnHelpHer = (Button) ll.findViewById(R.id.btnHelpHer);
		btnHelpHer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果回答太过频繁，将被惩罚
				if ((Calendar.getInstance().getTimeInMillis() - CityBusinessFragment.lastAnswerTime) <= 10 * 1000) {
					// Reached when at most 10,000 ms have passed since lastAnswerTime; an answer 8
					// s ago blocks, one 11 s ago opens HelpHerActivity.
					DialogUtil.toast(mContext, "您的答题速度太快了，休息一下！");
				} else {
					// 回答问题。描述：回答
					Intent intent = new Intent(mContext,
							HelpHerActivity.class);
					// Sent under "citybusinessid"; request code 100 matches the one the detail
					// listeners use.
					intent.putExtra("citybusinessid", id);
					((MainActivity) mContext).startActivityForResult(
							intent, 100);
				}
			}
		});

		ivHead.setOnClickListener(toFriendDetail);

		// Runs last, once every view it writes to has been found.
		setValue();
	}

	/**
	 * 非好友弹出详情页
	 * 
	 * @param msisdn
	 *            用户号码
	 */
	private void viewNoFriend(String msisdn) {
		FriendProfileFragment friendProfileFragment = new FriendProfileFragment(
				msisdn, AgentElements.FriendStatus.NOTFRIEND);
		FragmentTransaction fragmentTransaction = ((FragmentActivity) mContext)
				.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack("friendprofilefragment");
		fragmentTransaction.replace(R.id.fragment_container,
				friendProfileFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public CityBusinessModel getDataModel() {
		return dataModel;
	}

	/**
	 * 加载item布局完毕时开启倒计时
	 */
	@Override
	protected void onAttachedToWindow() {
		// The head photo is requested again on every attach, with default_head as the placeholder.
		super.onAttachedToWindow();
		
		loader.displayImage(ImageUtil.getHeadPhotoImgUrl(mContext,
				dataModel.getPhone_num()), ivHead, R.drawable.default_head);

		// 开启倒计时
		startCountDownTimer();

	}

	/**
	 * 布局删除
	 * 
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Null when the row was never attached or no time was left when it was.
		if (tc != null) {
			tc.cancel();
		}

	}

	/**
	 * Only swaps the reference; views stay as they are until setValue runs again, and the help
	 * button keeps the old id.
	 */
	public void setDataModel(CityBusinessModel qmodel) {
		dataModel = qmodel;
	}

	/**
	 * 开始倒计时 用当前时间和 获取消息的时间 相比 而显示剩余时间
	 */
	private void startCountDownTimer() {
		try {
			Long nowMs = Calendar.getInstance().getTimeInMillis();
			// Elapsed time since the message arrived is subtracted from the time allowed, e.g.
			// timeRemaining "60000" received 15000 ms ago gives 15000 - 60000 < 0, so a 45000 ms
			// timer ticks each second; received 70000 ms ago, the row shows zero instead.
			Long createMs = dataModel.getGetMsgTime();
			long mscount = (nowMs - createMs);

			if ((mscount - Long.parseLong(dataModel.getTimeRemaining())) < 0) {

				tc = new TimeCount(
						Long.parseLong(dataModel.getTimeRemaining()) - mscount,
						1000);
				tc.start();
				timeIsReduce = true;

			} else {
				tvTime.setText("00:00:00");
				llCountdownTime.setVisibility(View.INVISIBLE);
				timeIsReduce = false;
			}
		} catch (NumberFormatException e) {

		} catch (NullPointerException ne) {

		}

	}

	/**
	 * 设置item的组件内容
	 */
	public void setValue() {
		tvQuestion.setText("" + dataModel.getContent());

		// 当前登录用户的好友设置

		String name = "";

		String imsi = dataModel.getPhone_num() + "@" + GTServerConfig.getXmppAddress();

		// A cached contact with status ADDED shows its cached nickname, a cached contact with any
		// other status gets no name, and anyone not cached shows the model's nickname; an empty
		// name leaves tvName untouched.
		FriendModel fm = FriendListCache.getInstance(mContext)
				.getFriendByKey(imsi);
		if (fm != null) {
			if (fm.getFriendStatus() == AgentElements.FriendStatus.ADDED) {
				name = fm.getNickName();
			}
		} else {
			name = dataModel.getNick_name();
		}
		if (!name.isEmpty()) {
			tvName.setText(name);
		}
		if (!TextUtils.isEmpty(dataModel.getCity_name())) {
			tvDescription.setText("Ta来自" + dataModel.getCity_name());
		} else {
			tvDescription.setText("");
		}
		tvAskTime.setText(DateUtil.doGoutongTimeDate(dataModel
				.getCreate_time()));
		// GONE frees the icon's space when there is no reward, and the amount text is cleared.
		if (dataModel.getPrice() > 0) {
			ivReward.setVisibility(View.VISIBLE);
			tvReward.setText(String.valueOf(dataModel.getPrice()));
		} else {
			ivReward.setVisibility(View.GONE);
			tvReward.setText("");
		}
		try {
			// Hides the countdown row when the remaining time parses to zero or less; a value that
			// fails to parse is ignored and the row keeps its visibility.
			if (Integer.parseInt(dataModel.getTimeRemaining()) <= 0) {
				llCountdownTime.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {

		}

		String img = dataModel.getImage_url();
		if (img != null && !img.isEmpty()) {
			// URLs come comma-separated, e.g. "a.jpg,b.jpg" gives two entries; with no images the
			// grid gets no new adapter.
			String[] urls = img.split(",");

			GalleryListAdapter imagelistadapter = new GalleryListAdapter(
					mContext, urls);
			glPictures.setAdapter(imagelistadapter);

		}

		// A tap on empty grid space opens the same detail screen as a tap on the card body.
		glPictures
				.setOnTouchBlankPositionListener(new HelperButtonListener(""
						+ dataModel.getId()));

	}

	/**
	 * 点击问题详细内容的事件处理
	 * */
	OnClickListener toDetailListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 点击跳转到问题详情页面

			Intent intent = new Intent(mContext,
					CityQuestionDetailActivity.class);
			// The id goes both as the "qid" string and inside the model sent as "threadModel".
			intent.putExtra("qid", String.valueOf(dataModel.getId()));
			CityQuestionModel model = new CityQuestionModel();
			model.setPeer(String.valueOf(dataModel.getId()));
			model.setNickName(dataModel.getNick_name());
			model.setQuestionTitle(dataModel.getContent());
			model.setOwnerAddress(dataModel.getCity_name());
			model.setImgUrls(dataModel.getImage_url());
			model.setCreateTime(dataModel.getCreate_time());
			model.setOwnerMsisdn(dataModel.getPhone_num());
			model.setSolveStatus(dataModel.getSolve_status());
			model.setPrice(dataModel.getPrice());
			model.setPushCount(dataModel.getPushCount());
			model.setAnswerCount(dataModel.getAnswer_count());
			model.setSystemUid(dataModel.getUser_id());
			intent.putExtra("threadModel", model);
			((MainActivity) mContext).startActivityForResult(
					intent, 100);

		}
	};

	/**
	 * 图片区域空白处点击的监听
	 */
	class HelperButtonListener implements
			ExtendPhotoGridView.OnTouchBlankPositionListener {

		private String mPeer;

		HelperButtonListener(String peer) {
			super();
			mPeer = peer;
		}

		@Override
		public void onTouchBlank(MotionEvent event) {

			// 点击跳转到问题详情页面
			Intent intent = new Intent(mContext,
					CityQuestionDetailActivity.class);
			// Builds the same extras as toDetailListener, reading the row's current dataModel.
			intent.putExtra("qid", String.valueOf(dataModel.getId()));
			CityQuestionModel model = new CityQuestionModel();
			model.setPeer(String.valueOf(dataModel.getId()));
			model.setNickName(dataModel.getNick_name());
			model.setQuestionTitle(dataModel.getContent());
			model.setOwnerAddress(dataModel.getCity_name());
			model.setImgUrls(dataModel.getImage_url());
			model.setCreateTime(dataModel.getCreate_time());
			model.setOwnerMsisdn(dataModel.getPhone_num());
			model.setSolveStatus(dataModel.getSolve_status());
			model.setPrice(dataModel.getPrice());
			model.setPushCount(dataModel.getPushCount());
			model.setAnswerCount(dataModel.getAnswer_count());
			model.setSystemUid(dataModel.getUser_id());
			intent.putExtra("threadModel", model);
			((MainActivity) mContext).startActivityForResult(
					intent, 100);

		}
	}

	public void setOntouchLietener(OnTouchListener touchListener) {

	}

}
