/*
 * Runs a balloon-tapping draw screen. Once the balloon field is first laid out, findView's layout
 * listener works out all sizes and spawn columns and builds the balloons. Each balloon then moves
 * itself upward from its own onDraw. A tap freezes the field, shows an enlarged copy of the
 * balloon and posts a draw request. The response callback restores the field, updates the shared
 * counter text and cache, and plays the animation for the result type. The two flags
 * balloonClickable and canClick are shared by these methods and decide whether a tap is accepted.
 * onStart and onStop add and remove balloons, and onResume refreshes the counter and the network
 * banner.
 */
package com.dalnovex.goutong.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.NetworkStateReceiver;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.DetailActivity;
import com.dalnovex.goutong.activity.GetCoinsActivity;
import com.dalnovex.goutong.activity.TreasureBoxActivity;
import com.dalnovex.goutong.activity.WinningGiftActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.GiftDbAdapter;
import com.dalnovex.goutong.dbadpter.JokesDbAdapter;
import com.dalnovex.goutong.dbadpter.QuestionDbAdapter;
import com.dalnovex.goutong.model.JokeItem;
import com.dalnovex.goutong.model.LotteryResponseModel;
import com.dalnovex.goutong.model.MarqeeMessage;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QuestionThreadModel;
import com.dalnovex.goutong.model.RequestAnswerResponse;
import com.dalnovex.goutong.model.TreasureBoxItem;
import com.dalnovex.goutong.model.TreasureItemDetailModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.ClickBallMenu;
import com.dalnovex.goutong.widget.MarqueeTextView;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.ZeroClickMenu2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the header buttons, the gold area and the treasure box itself, and registers
 * with AppContext as a network observer so it can swap the no-network panel for the marquee.
 */
public class LotteryFragment extends BaseFragment implements View.OnClickListener,
        NetworkStateReceiver.NetworkObserver {
	private static final String TAG = "LotteryFragment";
	// 顶部视图
	public TextView tvTitle;// 标题
	public NumButton btn_topleft;// 左边按钮
	public NumButton btn_topright;// 右边按钮
	private RelativeLayout llNoNetWork;
	private LinearLayout llMarquee;
	private LayoutInflater mInflater;
	// 顶部公告视图
	private MarqueeTextView mtvNotice;// 滚动公告
	// 倒计时视图
	private ImageView ivTreasure;// 左下角宝箱
	// 气球视图
	private AbsoluteLayout flLottery;
	/**
	 * Number of balloons each initBalloonArray call creates. It also sizes bivArray and shadowView
	 * and bounds the removal loop in onStop.
	 */
	public final int BALLOONNUM = 7;
	private BalloonImageView[] bivArray;
	/**
	 * Set by the first global layout pass. It keeps later passes from adding a second set of
	 * balloons, and onStart reads it to rebuild balloons only once sizes are known.
	 */
	private boolean hasMeasured = false;
	private static final int MINUSID=12413;
	private View minusTips;
	// 底部View
	private TextView tvText;// 底部文字提示
	private TextView tvClickNum;// 可点击次数
	// 主布局
	private LinearLayout ll;
	// 图片提示
	private View flTips;
	private TextView tvAdv;// 广告或者金牌会员信息
	private int flHight;
	private int flWidth;
	private Gson gson = new Gson();
	
	/**
	 * Request code for WinningGiftActivity. onActivityResult matches it to run giftBack, whatever
	 * result code comes back.
	 */
	public static final int BACK_FROM_WINNINGGIFT = 2293;
	private String mUserId;
	/**
	 * Prefix of the per-user cache key for the counter text. onCreateView appends the user id, so
	 * a user id of 42 gives "sp_clicknumpre42".
	 */
	public static final String SP_CLICKNUMPRE = "sp_clicknumpre";
	private String spclickNumName;
	private RelativeLayout rlGold;
	
	// 预加载
	private ImageView ivLogo;
	// 宝箱座标
	private static final int TREASUREID=23213;
	/**
	 * Number of evenly spaced x columns in initPosition where balloons can spawn.
	 */
	private static final int BIRTHPOINTNUM=9;
	private static final int TVCLICKNUMID=2323213;
	/**
	 * Box position, computed once in the layout callback. treasureX and treasureY copy it and are
	 * the target toTreasure flies result icons toward.
	 */
	private int boxX;
	private int boxY;
	private int treasureX;
	private int treasureY;
	/**
	 * Placeholder sizes until the layout callback replaces them with a sixth of the field width
	 * and four thirds of that.
	 */
	private int ballWidth = 120;
	private int ballHight = 160;
	private int treasureWidth;
	private int treasureHight;
	private int giftWidth;
	private int giftHight;
	private ImageView[] shadowView;
	private boolean isFalseHSowing;
	private int deadLineHight;

	/**
	 * balloonClickable is false while a tap is being handled. It is set back by the error paths,
	 * the minus-badge end, toTreasure's end or onResume. canClick follows whether the last known
	 * count is above zero.
	 */
	private boolean balloonClickable = true;
	private boolean canClick = true;
	/**
	 * X offsets of the spawn columns. They are filled in the layout callback, and every
	 * BalloonImageView constructor and respawn reads them, so no balloon can be built before this
	 * array exists.
	 */
	private int[] initPosition;
	private ClickBallMenu clickMenu;
	private ZeroClickMenu2 zeroClickMenu;
	
	/**
	 * Looks up the header, notice, field, counter, treasure and gold views inside ll. onCreateView
	 * must therefore have inflated ll before this runs.
	 */
	@Override
	protected void findView() {
		// 顶部
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("抢气球");
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft
				.setBackgroundResource(R.drawable.btn_back);
		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		btn_topright.setText("奖品详情");
		btn_topright.setVisibility(View.VISIBLE);

		mtvNotice = (MarqueeTextView) ll.findViewById(R.id.mtvNotice);
		flLottery = (AbsoluteLayout) ll.findViewById(R.id.flLottery);

		tvClickNum = (TextView) ll.findViewById(R.id.tvClickNum);
		ivTreasure = (ImageView) ll.findViewById(R.id.ivTreasure);
		rlGold = (RelativeLayout) ll.findViewById(R.id.rlGold);
		ivTreasure.setOnClickListener(this);

		// 无网络的界面
		llNoNetWork = (RelativeLayout) ll.findViewById(R.id.llNoNetWork);
		llMarquee = (LinearLayout) ll.findViewById(R.id.llMarquee);
		// The field's size is unknown until layout, so all geometry is derived in the first global
		// layout callback instead of here.
		ViewTreeObserver viewTreeObserver = flLottery.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (!hasMeasured) {
					flHight = flLottery.getMeasuredHeight();
					flWidth = flLottery.getMeasuredWidth();
					mtvNotice.setMwidth(flWidth);
					// Integer arithmetic throughout. With flWidth 720 the box is 144 wide and
					// 144/3*2 = 96 high.
					treasureWidth = flWidth / 5;
					treasureHight = treasureWidth / 3 * 2;
					ballWidth = flWidth / 6;
					// ballWidth / 3 is integer division before the multiply. For ballWidth 120
					// that gives 40*4 = 160, and for a 721-wide field ballWidth is still 120.
					ballHight = (int) (ballWidth / 3 * 4);
					deadLineHight = ballHight;
					giftWidth = ballWidth;
					giftHight = ballWidth;
					// Column step leaves room for one balloon at the right. With flWidth 720 and
					// ballWidth 120, d = 600/9 = 66, so the columns run 0, 66 … 528, and 528+120
					// stays inside 720.
					int d = (flWidth-ballWidth) / (BIRTHPOINTNUM);
					initPosition = new int[BIRTHPOINTNUM];
					for(int i = 0;i<BIRTHPOINTNUM;i++){
						initPosition[i] = d*i;
					}					
					initBalloonArray();
					// 设置宝箱位置
					boxX = 10;
					// Places the box 10 px from the left edge and 20 px above the bottom of the
					// field.
					boxY = flHight - treasureHight - 20;
					treasureX = boxX;
					treasureY = boxY;
					hasMeasured = true;
					// Speed factor from field height, using integer division. flHight 1100 gives
					// 1, 1600 gives 2 and 2700 gives 3. Each step above 1 adds 5 px per frame to
					// balloon speed.
					Correctspeed = (flHight+500)/1024;
				}
			}
		});
		// Returns true, so every frame still draws; it changes nothing else.
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				return true;
			}
		});
	}
	private int[] iconArray = new int[]{};
	/**
	 * Height-based speed factor, used as (Correctspeed-1)*5 in every speed formula. It stays 1
	 * until the layout callback sets it.
	 */
	private int Correctspeed = 1;
	@Override
	public String getUmsAgentPageName() {
		return "活动";
	}

	/**
	 * The arrays are allocated once and reused. Each call creates fresh balloons and shadow
	 * overlays and adds them to flLottery, overwriting the array slots. onStop removes only the
	 * balloons from the field.
	 */
	public void initBalloonArray() {
		if (bivArray == null) {
			bivArray = new BalloonImageView[BALLOONNUM];
		}
		if (shadowView == null) {
			shadowView = new ImageView[BALLOONNUM];
		}
		for (int i = 0; i < BALLOONNUM; i++) {
			// top is flHight - 11, so balloons start just above the field's bottom edge and rise
			// from there.
			bivArray[i] = new BalloonImageView(mContext, flHight - 11,
					(int) ballWidth, (int) ballHight);
			// Base speed is 2, 3 or 4 px per frame plus the height bonus. With Correctspeed 2 that
			// gives 7 to 9 px.
			bivArray[i].speed = new Random().nextInt(3)+2+(Correctspeed-1)*5;
			flLottery.addView(bivArray[i]);
			// Balloon-sized overlay paired with balloon i. startClickAnimation loads the tapped
			// balloon's color into it and pulses it, and endClickAnimation hides it again.
			shadowView[i] = new ImageView(mContext);
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int) ballWidth,
					(int) ballHight, 0, 0);
			shadowView[i].setLayoutParams(lp);
			flLottery.addView(shadowView[i]);
			// 添加点击监听
			bivArray[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 在气球被点击后执行气球爆炸动画，屏幕变灰，复原气球动画
					LogUtil.logE("speed", ((BalloonImageView)v).speed+"");
					// invalidate here starts each balloon's draw loop, because onDraw moves the
					// view and invalidates itself again.
					startClickAnimation(v);
				}
			});
			// 开启动画
			bivArray[i].invalidate();
		}
	}

	/**
	 * An ImageView that animates itself. While isMove is true, each onDraw lowers its Y by speed
	 * and requests another draw. x and y are set only in the constructor and resetData, so
	 * getPosition reports the spawn point rather than the drawn position, which getX/getY give.
	 */
	public class BalloonImageView extends ImageView {
		private Context mContext;
		public float ballHight;
		public float ballWidth;
		int x = 0;
		int y = 0;
		public int initX = 0;
		public int initY = 0;
		private boolean isMove = true;
		/**
		 * Self reference used inside the animation listener in start, where this would mean the
		 * listener.
		 */
		private BalloonImageView biv;
		public int speed = 5;
		public BalloonImageView(Context context, int top, int ballWidth,
				int ballHight) {
			super(context);
			mContext = context;
			biv = this;
			biv.ballHight = ballHight;
			biv.ballWidth = ballWidth;
			// Picks a random spawn column, which requires initPosition to be filled first.
			int pi =  new Random().nextInt(initPosition.length);
			initX = initPosition[pi];
			initY = top;
			x = initX;
			y = initY;
			// One index picks both the balloon image and, in explosion, the matching burst image.
			// balloonId and explosionId must stay the same length and order.
			resouse_index = new Random().nextInt(balloonId.length);
			setImageResource(balloonId[resouse_index]);
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(ballWidth, ballHight,
					initPosition[pi], top);
			biv.setLayoutParams(lp);
		}

		public int resouse_index;

		public void explosion() {
			biv.setImageResource(explosionId[resouse_index]);
		}

		public int[] getPosition() {
			int[] position = { x, y };
			return position;
		}

		public boolean isMove() {
			return isMove;
		}

		// 拦截绘制
		@Override
		protected void onDraw(Canvas canvas) {
			// isMove为true时才进行气球的运动绘制
			if (isMove) {
				// Movement goes through getY/setY, which include the translation, so the layout
				// params keep the original spawn spot.
				float y = getY();
				y -= speed;
				// Respawns once the balloon is fully above the top by a 100 px margin. With
				// ballHight 160 that happens when y drops below -260. The balloon then returns to
				// a random bottom column with new speed and color, and the setX/setY calls
				// schedule the next draw.
				if (y < (0 - ballHight - 100)) {
					biv.setImageBitmap(null);
					// 复原
					int pi =  new Random().nextInt(initPosition.length);
					biv.setX(initPosition[pi]);
					biv.speed = new Random().nextInt(3)+2+(Correctspeed-1)*5;
					biv.setY(biv.initY);
					biv.isMove = true;
					resouse_index = new Random().nextInt(balloonId.length);
					biv.setImageResource(balloonId[resouse_index]);
					return;
				} else {
					// 继续运动
					setY(y);
					invalidate();
				}
			}
			// Reached both while moving and while frozen. When frozen nothing calls invalidate, so
			// the balloon stays put until setMove(true) and a later redraw.
			super.onDraw(canvas);
		};

		/**
		 * Stops movement and picks a new column and color, but only updates the stored spawn
		 * fields and does not move the view.
		 */
		public void resetData() {
			isMove = false;
			int pi =  new Random().nextInt(initPosition.length);
			initX = initPosition[pi];
			x = initX;
			y = initY;
			resouse_index = new Random().nextInt(balloonId.length);
			setImageResource(balloonId[resouse_index]);
		}

		public void setMove(boolean isMove) {
			this.isMove = isMove;
		}

		/**
		 * Shows the burst image, then uses a 300 ms animation as a timer whose end returns the
		 * balloon to a random bottom column with a new color. It is frozen until then; the new
		 * speed is picked right away.
		 */
		public void start(boolean isWin) {
			// 开启复原动画
			explosion();
			isMove = false;
			clearAnimation();
			speed = new Random().nextInt(3)+2+(Correctspeed-1)*5;
			// A zero-distance translation, so the view does not move; only its 300 ms duration and
			// end callback matter.
			TranslateAnimation t = new TranslateAnimation(0, 0, 0, 0);
			t.setDuration(300);
			t.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					biv.setImageBitmap(null);
					// 复原
					int pi =  new Random().nextInt(initPosition.length);
					biv.setX(initPosition[pi]);
					biv.setY(biv.initY);
					biv.isMove = true;
					resouse_index = new Random().nextInt(balloonId.length);
					biv.setImageResource(balloonId[resouse_index]);
				}
			});
			biv.startAnimation(t);
		}
	}

	/**
	 * Parallel to explosionId, both indexed by resouse_index; 5 entries each.
	 */
	public int[] balloonId = new int[] { R.drawable.balloon_blue,
			R.drawable.balloon_green, R.drawable.balloon_orange,
			R.drawable.balloon_read, R.drawable.balloon_purple };
	public int[] explosionId = new int[] { R.drawable.explosion_blue,
			R.drawable.explosion_green, R.drawable.explosion_orange,
			R.drawable.explosion_red, R.drawable.explosion_purple };

	/**
	 * 获取用户可点击次数
	 */
	private void InitClickNum() {
		// Posts CW0202 for this user. On rtnCode "000000" it caches and shows the returned count
		// and sets canClick from whether it equals "0". Any other code or a JSON failure shows the
		// cached text instead.
		Map<String, String> putData = new HashMap<String, String>();
		putData.put("USER_ID", mUserId);
		new RemotePostService(mContext, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String responseJsonStrHead,
					String responseJsonStrBody) {
				Gson gson = new Gson();
				try {
					// 解析返回报文
					JSONObject head = new JSONObject(responseJsonStrHead);
					String rtnCode = head.getString("rtnCode");
					if ("000000".equals(rtnCode)) {
						JSONObject responseObj = new JSONObject(
								responseJsonStrBody);
						String count = responseObj.getString("count");
						// 获取点击次数
						SpUtils.putValueToSp(mContext, spclickNumName,
								count);
						// Only the exact string "0" disables taps, and any other value enables
						// them.
						if ("0".equals(count)) {
							canClick = false;
						} else {
							canClick = true;

						}
						
						tvClickNum.setText(count);
					} else if ("100006".equals(rtnCode)) {
						// 从登陆token失效重新登陆过来时
						String stringToSp = SpUtils.getStringToSp(mContext,
								spclickNumName);
						tvClickNum.setText(stringToSp);
					} else {

						String stringToSp = SpUtils.getStringToSp(mContext,
								spclickNumName);
						tvClickNum.setText(stringToSp);
					}
				} catch (JSONException e) {
					String stringToSp = SpUtils.getStringToSp(mContext,
							spclickNumName);
					tvClickNum.setText(stringToSp);
					e.printStackTrace();

				}
			}
		}, false, false, 0).execute(
				GTServerConfig.getDrawUrl(), "CW0202",
				"{}", gson.toJson(putData));
	}

	/**
	 * 获取用户金币数
	 */
	private void InitGoldNum() {
		// Posts CW0123 for this user. Its result goes to the same cache key, canClick flag and
		// tvClickNum as the click count, so whichever response arrives last sets what is shown.
		Map<String, String> putData = new HashMap<String, String>();
		putData.put("USER_ID", mUserId);
		new RemotePostService(mContext, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String responseJsonStrHead,
					String responseJsonStrBody) {
				Gson gson = new Gson();
				try {
					// 解析返回报文
					JSONObject head = new JSONObject(responseJsonStrHead);
					String rtnCode = head.getString("rtnCode");
					if ("000000".equals(rtnCode)) {
						// 获取点击次数
						SpUtils.putValueToSp(mContext, spclickNumName,
								responseJsonStrBody);
						// The whole body string is cached and displayed as is, so this response is
						// read as a bare value rather than a JSON object.
						if ("0".equals(responseJsonStrBody)) {
							canClick = false;
						} else {
							canClick = true;

						}
						rlGold.setVisibility(View.VISIBLE);
						tvClickNum.setText(responseJsonStrBody);
					} else if ("100006".equals(rtnCode)) {
						// 从登陆token失效重新登陆过来时
						String stringToSp = SpUtils.getStringToSp(mContext,
								spclickNumName);
						// On a non-success code the gold area stays visible only if an earlier
						// value is cached for this user.
						if (TextUtils.isEmpty(stringToSp)) {
							rlGold.setVisibility(View.GONE);
						}else {
							rlGold.setVisibility(View.VISIBLE);
						}
						tvClickNum.setText(stringToSp);
					} else {
						String stringToSp = SpUtils.getStringToSp(mContext,
								spclickNumName);
						if (TextUtils.isEmpty(stringToSp)) {
							rlGold.setVisibility(View.GONE);
						}else {
							rlGold.setVisibility(View.VISIBLE);
						}
						tvClickNum.setText(stringToSp);
					}
				} catch (JSONException e) {
					// A parse failure shows the cached text but leaves rlGold's visibility as it
					// was.
					String stringToSp = SpUtils.getStringToSp(mContext,
							spclickNumName);
					tvClickNum.setText(stringToSp);
					e.printStackTrace();

				}
			}
		}, false, false, 0).execute(
				GTServerConfig.getBasicUrl(), "CW0123",
				"{}", gson.toJson(putData));
	}

	/**
	 * Undoes the tap freeze: every balloon may move and is visible again, all shadows are hidden
	 * and the tap menu is dismissed. It is reached from the lottery response and from the end of
	 * the grow animation, and it needs bivArray to exist.
	 */
	private void endClickAnimation() {
		// 气球可以继续滚动了
		for (int i = 0; i < bivArray.length; i++) {
			bivArray[i].setMove(true);
			bivArray[i].setVisibility(View.VISIBLE);
			shadowView[i].clearAnimation();
			shadowView[i].setVisibility(View.GONE);
		}
		// 关闭气球状态
		clickMenu.dismiss();

	}
	/**
	 * 获得抽奖结果
	 */
	private void getLottery(final BalloonImageView biv) {
		// 请求抽奖号码
		if (canClick) {
			// Posts CW0204 only while canClick holds. The callback always ends the freeze first.
			// On success it updates the counter, bursts the tapped balloon and shows the result.
			// On success balloonClickable is restored later by the minus badge or, for gifts, by
			// toTreasure.
			Map<String, String> putData = new HashMap<String, String>();
			putData.put("USER_ID", mUserId);
			new RemotePostService(mContext, new RemotePostService.IPostTask() {

				@Override
				public void callBack(String responseJsonStrHead,
						String responseJsonStrBody) {
					// 关闭气球状态
					Gson gson = new Gson();
					// Runs before any parsing, so the field resumes even if the response cannot be
					// read.
					endClickAnimation();
					try {
						JSONObject head = new JSONObject(responseJsonStrHead);
						String rtnCode = head.getString("rtnCode");
						String rtnMsg = head.getString("rtnMsg");
						if ("000000".equals(rtnCode)) {
							// 返回成功
							LotteryResponseModel lotteryResponseModel = gson
									.fromJson(responseJsonStrBody,
											LotteryResponseModel.class);
							if (lotteryResponseModel != null) {
								// click_count 1 shows "1" and keeps taps on; 0 shows "0" and turns
								// canClick off. After that, startClickAnimation sees "0" in the
								// counter and opens zeroClickMenu instead of requesting.
								String nuNum = "";
								// 先进行次数处理和恢复
								if (lotteryResponseModel.click_count <= 0) {
									canClick = false;
									nuNum = String.valueOf(lotteryResponseModel
											.click_count);
								}else {
									canClick = true;
									nuNum = String.valueOf(lotteryResponseModel
											.click_count);
								}
								// 设置可点击次数
								tvClickNum.setText(nuNum);
								SpUtils.putValueToSp(mContext, spclickNumName,
										nuNum);
								// 活动结果类型（1: 趣问 2:脑筋急转弯 3:精美礼品 4:金牌会员
								// 5:谢谢参与），使用动画显示提示信息
								float x = biv.getX();
								float y = biv.getY();
								// The position is read first because start's end callback moves
								// the balloon back to a bottom column; the tip must appear where
								// the balloon burst.
								biv.start(false);
								showTips(x, y, lotteryResponseModel);
								// Type 3 gets no minus badge; its flow goes through
								// WinningGiftActivity and giftBack instead.
								if(lotteryResponseModel.type!=3){
									showMinusTips(x+20,y-20);
								}
							}
						}
						else if (String.valueOf(10005).equals(
								rtnCode)) {
							// Codes 10005 and 10006 show the network-error toast, and every
							// non-success path sets both flags back so the next tap is accepted.
							DialogUtil.toast(
									mContext,
									mContext.getResources()
											.getString(R.string.net_error));
							canClick = true;
							balloonClickable = true;
						} else if (String.valueOf(10006).equals(
								rtnCode)) {
							DialogUtil.toast(
									mContext,
									mContext.getResources()
											.getString(R.string.net_error));
							canClick = true;
							balloonClickable = true;
						} else {
							canClick = true;
							balloonClickable = true;
						}
					} catch (Exception e) {
						canClick = true;
						balloonClickable = true;
					}
				}
			}, false, false, 0).execute(
					GTServerConfig.getDrawUrl(), "CW0204",
					"{}", gson.toJson(putData));
		} else {
			DialogUtil.toast(mContext, "您当前可点击次数为0"
					);
		}
	}

	/**
	 * If the counter shows "0", opens the zero-count menu. Otherwise it ignores the tap while
	 * another is pending or a result tip is still on screen. It then freezes all balloons, swaps
	 * the tapped one for a pulsing copy, shows clickMenu and requests the result.
	 */
	private void startClickAnimation(final View v) {
		if("0".equals(tvClickNum.getText().toString())){
			zeroClickMenu.showAtLocation(ll, Gravity.NO_GRAVITY, 0, 0);
		}else{			
			// A visible flTips means an earlier result is still animating; tips hidden with GONE
			// no longer block taps.
			if (!balloonClickable || (flTips != null && flTips.getVisibility()!=View.GONE)) {
				return;
			} else {
				balloonClickable = false;
			}
			// 屏幕变灰，气球爆炸
			for (int i = 0; i < bivArray.length; i++) {
				// 不可移动
				bivArray[i].setMove(false);
				// 点击到的气球执行的动画
				if ((BalloonImageView) v == bivArray[i]) {
					// The overlay takes the tapped balloon's current on-screen position and color,
					// so the pulsing copy lands exactly where the hidden balloon was.
					ImageView view = shadowView[i];
					AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(ballWidth,
							ballHight, (int) v.getX(), (int) v.getY());
					view.setLayoutParams(lp);
					int resouse_index = ((BalloonImageView) v).resouse_index;
					view.setImageResource(balloonId[resouse_index]);
					view.setVisibility(View.VISIBLE);
					setGrowAnimation(view);
					v.setVisibility(View.INVISIBLE);
				}
			}
			// 开启提示
			clickMenu.show(ll);
			getLottery((BalloonImageView)v);
		}
	}

	public void setAnimation(final BalloonImageView v) {
		// Raises the balloon by flHight - deadLineHight, for example 1000 - 160 = 840 px, then
		// shows the burst image at the end.
		TranslateAnimation t = new TranslateAnimation(0, 0, 0, 0 - flHight
				+ deadLineHight);
		t.setFillAfter(false);
		t.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			// 气球动画结束后爆炸
			public void onAnimationEnd(Animation animation) {
				v.explosion();
				v.clearAnimation();
			}
		});
		v.startAnimation(t);
	}

	public void setGrowAnimation(final View view) {
		view.clearAnimation();
		// Pivot is the horizontal center and bottom edge, so the copy swells upward from its base.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 1);
		// REVERSE with 25 repeats gives 26 passes of 400 ms, about 10.4 s of pulsing from 1 to 1.2
		// and back.
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		// 动画持续时长
		scaleAnimation.setDuration(400);
		// 动画重复次数
		scaleAnimation.setRepeatCount(25);
		// 是否保持动画结束时的状态
		scaleAnimation.setFillAfter(false);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				repetcount = 0;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				repetcount++;
			}

			// 结束时隐藏放大的气球并恢复气球滚动
			@Override
			public void onAnimationEnd(Animation animation) {
				// Ending the pulse also ends the freeze, so the field resumes even if no response
				// arrives in that time.
				view.setVisibility(View.GONE);
				endClickAnimation();
			}
		});

		view.startAnimation(scaleAnimation);
	}

	/**
	 * 动画重复次数
	 */
	private int repetcount = 0;

	public LotteryFragment() {
	}

	protected void setListener() {
		rlGold.setOnClickListener(this);
		btn_topleft.setOnClickListener(this);
		btn_topright.setOnClickListener(this);
	}

	/**
	 * Returning from WinningGiftActivity always runs giftBack, whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case BACK_FROM_WINNINGGIFT:
			giftBack();
			break;
		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlGold:
			// 金币点击进入获取金币界面
			toGetCoins();
			break;
		case R.id.ivTreasure:
			// 左下角宝箱点击
			toTreasureBox();
			break;
		case R.id.btn_topleft:
			// Back leaves this screen by popping the fragment back stack.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.btn_topright:
			// 详情
			toActivityDetail();
			break;
		}
	}

	/**
	 * Registers for network changes. The matching unregister is in onDestroyView, not onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 网络变化监听
		((AppContext) getActivity().getApplicationContext())
				.registerNetworkObserver(this);
	}

	/**
	 * With no active profile mUserId stays null, and string concatenation then makes the cache key
	 * "sp_clicknumpre" + "null".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		ProfileModel profileModel = AccountListCache.getInstance(mContext).getActiveProfile();
		if(profileModel!=null){
			mUserId = profileModel.getSysUserId();
		}
		spclickNumName = SP_CLICKNUMPRE+mUserId;
		ll = (LinearLayout) inflater.inflate(R.layout.lotteryfragment,
				container, false);
		
		// Created once per view: clickMenu covers ll while a tap is pending, and zeroClickMenu
		// opens when the counter reads "0".
		clickMenu = new ClickBallMenu(mContext);
		zeroClickMenu = new ZeroClickMenu2(mContext);
		zeroClickMenu.setFocusable(true);
		return ll;
	}

	@Override
	public void onDestroyView() {
		LogUtil.log(TAG, "onDestroyView()");
		((AppContext) getActivity().getApplicationContext())
				.unregisterNetworkObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onNetworkChanged(int networkType) {
		// Network type 0 is treated as no connection.
		if (networkType == 0) {
			showNoNetwork(true);
		} else {
			showNoNetwork(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Refreshes the gold number and syncs the no-network banner. It then sets both tap flags back
	 * and detaches any leftover result tip from the field.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 获取金币数
		InitGoldNum();
		// 提示网络变化
		if (((AppContext) mContext.getApplicationContext()).getNetworkAvailable()) {
			showNoNetwork(false);
		} else {
			showNoNetwork(true);
		}
		balloonClickable = true;
		canClick = true;
		if (flTips!=null) {
			flLottery.removeView(flTips);
		}
		LogUtil.log(TAG, "onResume()");
	}
	
	@Override
	public void onStart() {
		LogUtil.log(TAG, "onStart");
		super.onStart();
		getMarqeeMessage();
		// Rebuilds balloons only when sizes are already known; on the first start the layout
		// callback builds them instead. It also detaches the minus badge.
		if (hasMeasured) {
			// 气球自动进入
			initBalloonArray();
			getMinusTips();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (minusTips!=null) {
			flLottery.removeView(minusTips);
		}
		// Detaches the current balloons so onStart can add a fresh set. This needs bivArray to
		// have been built.
		for (int i = 0; i < BALLOONNUM; i++) {
			flLottery.removeView(bivArray[i]);
		}
	}

	/**
	 * DetailActivity
	 */
	private void toActivityDetail() {
		startActivity(new Intent(getActivity(), DetailActivity.class));
	}
	private void getMinusTips() {
		// Detaching first lets showMinusTips add the badge again; adding a view that still has a
		// parent throws IllegalStateException. The badge is created lazily on first use.
		flLottery.removeView(minusTips);
		if (minusTips==null) {
			minusTips = new ImageView(mContext);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			minusTips.setLayoutParams(layoutParams);
			minusTips.setBackgroundResource(R.drawable.minus);
			minusTips.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载提示视图，并将其添加至布局中
	 * 1: 趣问 2:脑筋急转弯 3:精美礼品 4:金牌会员 5:谢谢参与）
	 */
	private void getTips(int type) {
		// Replaces the current tip view. Types 1 to 3 inflate the icon layout and capture ivLogo,
		// type 4 inflates a field-sized ad layout and captures tvAdv, and 5 or any other type
		// leaves flTips null. The casts require each layout's root to be that view type.
		flLottery.removeView(flTips);
		flTips = null;
		switch (type) {
		case 1:
			flTips = (ImageView) mInflater.inflate(
					R.layout.image_layout, null);
			ivLogo = (ImageView) flTips.findViewById(R.id.ivLogo);
			break; 
		case 2:
			flTips = (ImageView) mInflater.inflate(
					R.layout.image_layout, null);
			ivLogo = (ImageView) flTips.findViewById(R.id.ivLogo);
			break;
		case 3:
			flTips = (ImageView) mInflater.inflate(
					R.layout.image_layout, null);
			ivLogo = (ImageView) flTips.findViewById(R.id.ivLogo);
			break;
		case 4: 
			flTips = (RelativeLayout) mInflater.inflate(R.layout.adv_layout,
					null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(flWidth,
					flHight);
			flTips.setLayoutParams(lp);
			tvAdv = (TextView) flTips.findViewById(R.id.tvAdv);
			break;
		case 5:
			flTips = null;
			break;
		}
		if (flTips!=null) {
			flLottery.addView(flTips);
		}
	}
	/**
	 * 增加扣除次数提示
	 * @param x
	 */
	private void showMinusTips(float x,float y) {
		// Shows the minus badge at (x, y) and lifts it 50 px over 300 ms. Its end re-enables
		// balloon taps and detaches the badge, so this is where a successful non-gift tap gives
		// back control.
		getMinusTips();
		flLottery.addView(minusTips);
		minusTips.setX(x);
		minusTips.setY(y);
		minusTips.setVisibility(View.VISIBLE);
		TranslateAnimation t = new TranslateAnimation(0, 0, 0, -50);
		t.setDuration(300);
		t.setFillAfter(false);
		t.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				balloonClickable = true;
				minusTips.clearAnimation();
				minusTips.setVisibility(View.GONE);
				flLottery.removeView(minusTips);
				flLottery.invalidate();
			}
		});
		minusTips.startAnimation(t);
	}

	/**
	 * 展示提示信息
	 * @param lotteryResponseModel
	 */
	private void showTips(float x,float y,LotteryResponseModel lotteryResponseModel) {
			// Dispatches on the result type. Types 1 and 2 fetch and store the prize content and
			// fly the icon into the box. Type 3 stores the gift, hides the icon and opens
			// WinningGiftActivity for a result. Type 4 shows the description for one second.
			if (lotteryResponseModel != null) {
				// 加载提示视图，并将其添加至布局中
				getTips(lotteryResponseModel.type);
				if (flTips!=null) {
					switch (lotteryResponseModel.type) {
					case 1:
						queryQuestionDetail(lotteryResponseModel);
						flTips.setX(x);
						flTips.setY(y);
						ivLogo.setImageResource(R.drawable.icon_qa);
						// toTreasure's end hides the icon and sets balloonClickable back to true.
						toTreasure(flTips);
						break;
					case 2:
						queryJokeDetail(
								lotteryResponseModel.info_id,
								lotteryResponseModel.create_time);
						flTips.setX(x);
						flTips.setY(y);
						ivLogo.setImageResource(R.drawable.icon_message);
						toTreasure(flTips);
						break;
					case 3:
						queryGiftDetail(lotteryResponseModel.info_id);
						flTips.setX(x);
						flTips.setY(y);
						// Stays hidden until giftBack makes it visible and flies it to the box
						// after the gift screen returns.
						flTips.setVisibility(View.GONE);
						ivLogo.setImageResource(R.drawable.icon_gift_small);
						Intent intent = new Intent(mContext,
								WinningGiftActivity.class);
						intent.putExtra("giftid",
								lotteryResponseModel.info_id);
						intent.putExtra("giftname",
								lotteryResponseModel.title);
						intent.putExtra("prize_cost",
								lotteryResponseModel.prize_cost);
						startActivityForResult(intent, BACK_FROM_WINNINGGIFT);
						break;
					case 4:
						tvAdv.setVisibility(View.VISIBLE);
						tvAdv.setText(lotteryResponseModel.description);
						setHoldAnimation(flTips);
						break;
					}
				}
			}
	}

	/**
	 * 请求问题详情
	 * 
	 * @param lotteryResponseModel
	 *            抽奖返回模型
	 */
	private void queryQuestionDetail(
			final LotteryResponseModel lotteryResponseModel) {
		// Posts CW0206 with the result's info_id. On success it builds a thread marked unread and
		// owned, saves it through updateQuestionThread and bumps the unread counter. Failures are
		// only printed.
		Map<String, String> putData = new HashMap<String, String>();
		putData.put("QUESTION_ID", lotteryResponseModel.info_id);
		new RemotePostService(mContext, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String responseJsonStrHead,
					String responseJsonStrBody) {
				LogUtil.log(TAG, responseJsonStrBody);
				LogUtil.log(TAG, responseJsonStrHead);
				try {
					JSONObject head = new JSONObject(responseJsonStrHead);
					String rtnCode = head.getString("rtnCode");
					String rtnMsg = head.getString("rtnMsg");
					if ("000000".equals(rtnCode)) {
						RequestAnswerResponse requestAnswerResponse = gson
								.fromJson(responseJsonStrBody,
										RequestAnswerResponse.class);
						String avatarPath = "";
						if (!TextUtils.isEmpty(requestAnswerResponse.question.phone_num)) {
							avatarPath = FileUtil.getLocalAvatarPath(getActivity(),
									requestAnswerResponse.question.phone_num, FileUtil.INDEX_SMALL);
						}

						QuestionThreadModel threadModel = new QuestionThreadModel();

						threadModel
								.setCreateTime(requestAnswerResponse.question.submit_time);
						threadModel
								.setModifiedTime(requestAnswerResponse.question.update_time);
						threadModel.setSortTime(lotteryResponseModel.create_time);
						threadModel
								.setQuestionTitle(requestAnswerResponse.question.content);
						threadModel
								.setLastTextContent(requestAnswerResponse.question.last_answer);

						threadModel
								.setNickName(requestAnswerResponse.question.show_name);

						// Thread key is "question" followed by the question id, so id 57 gives
						// "question57".
						threadModel.setPeer("question"+requestAnswerResponse.question.id);
						threadModel.setLastAnswerID(0);
						threadModel
								.setOwnerMsisdn(requestAnswerResponse.question.phone_num);
						threadModel.setOwnerAvatarPath(avatarPath);
						threadModel.setUnreadCount(1);
						threadModel.setIsMyQuestion(1);
						threadModel
								.setSystemUid(requestAnswerResponse.question.user_id);
						threadModel
								.setQuestionStatus(requestAnswerResponse.question.status);
						threadModel.setHaveRequested(0);
						QuestionDbAdapter.getInstance(mContext)
						.updateQuestionThread(threadModel);
						
						// Unread counter is read, incremented and written back, so a stored 3
						// becomes 4.
						int unreadCount = SpUtils
								.getIntToSp(mContext, "unread_qa_num");
						unreadCount = unreadCount + 1;
						SpUtils.putValueToSp(mContext, "unread_qa_num",
								unreadCount);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false, false, 0).execute(
				GTServerConfig.getDrawUrl(), "CW0206",
				"{}", gson.toJson(putData));
	}

	/**
	 * 请求笑话详情
	 * 
	 * @param joke_key
	 *            笑话ID
	 * @param createTime
	 *            笑话生成时间
	 */
	private void queryJokeDetail(final String joke_key, final String createTime) {
		// Posts CW0209 and stores the joke with joke_id and create_time taken from the lottery
		// result rather than the response. A non-numeric key makes parseInt throw, which the catch
		// swallows, and nothing is stored.
		Map<String, String> putData = new HashMap<String, String>();
		putData.put("joke_id", joke_key);
		new RemotePostService(mContext, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String responseJsonStrHead,
					String responseJsonStrBody) {
				LogUtil.log(TAG, "body" + responseJsonStrBody);
				LogUtil.log(TAG, responseJsonStrHead);
				try {
					JSONObject head = new JSONObject(responseJsonStrHead);
					String rtnCode = head.getString("rtnCode");
					String rtnMsg = head.getString("rtnMsg");
					if ("000000".equals(rtnCode)) {
						JokeItem joke = gson.fromJson(responseJsonStrBody,
								JokeItem.class);
						// 设置key, 与生成时间替换至joke
						joke.joke_id = Integer.parseInt(joke_key);
						joke.create_time = createTime;
						// 设置生成时间
						JokesDbAdapter.getInstance(mContext).insertJoke(joke);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false, false, 0).execute(
				GTServerConfig.getDrawUrl(), "CW0209",
				"{}", gson.toJson(putData));
	}

	/**
	 * 礼品展示
	 * 
	 * @param id
	 *            礼品id
	 */
	private void queryGiftDetail(final String id) {
		// Posts CW0211 with the certificate number. It copies an expiry flag of "0" onto the
		// nested win record, sets read_flag, inserts it and bumps unread_gift_num. A null
		// expiry_result throws inside the try and nothing is stored.
		Map<String, String> putData = new HashMap<String, String>();
		putData.put("prize_certificatenum", id);
		new RemotePostService(mContext, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String responseJsonStrHead,
					String responseJsonStrBody) {
				LogUtil.log(TAG, "body" + responseJsonStrBody);
				LogUtil.log(TAG, responseJsonStrHead);
				try {
					JSONObject head = new JSONObject(responseJsonStrHead);
					String rtnCode = head.getString("rtnCode");
					String rtnMsg = head.getString("rtnMsg");
					if ("000000".equals(rtnCode)) {
						TreasureItemDetailModel giftItem = gson.fromJson(
								responseJsonStrBody,
								TreasureItemDetailModel.class);
						// 失效标识
						TreasureBoxItem UserWinPrizeInfo = giftItem.UserWinPrizeInfo;
						if (giftItem.expiry_result.equalsIgnoreCase("0")) {
							UserWinPrizeInfo.expiry_result = "0";
						}
						UserWinPrizeInfo.read_flag = 1;//未读
						GiftDbAdapter.getInstance(mContext).insertGift(
								UserWinPrizeInfo);

						Intent intent = new Intent(
								"com.dalnovex.goutong.action.UPDATE_TREASURE_TABLE");
						// Sends the UPDATE_TREASURE_TABLE action so any receiver registered for it
						// can reload the gift list.
						mContext.sendBroadcast(intent);

						int unreadCount = SpUtils
								.getIntToSp(mContext, "unread_gift_num");
						unreadCount = unreadCount + 1;
						SpUtils.putValueToSp(mContext, "unread_gift_num",
								unreadCount);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false, false, 0).execute(
				GTServerConfig.getDrawUrl(), "CW0211",
				"{}", gson.toJson(putData));
	}

	/**
	 * 进入获取金币界面
	 */
	private void toGetCoins() {
		startActivity(new Intent(mContext, GetCoinsActivity.class));
	}

	private void toTreasureBox() {
		startActivity(new Intent(getActivity(), TreasureBoxActivity.class));
	}

	/**
	 * Returns false, reporting the key as not handled by this fragment.
	 */
	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * 从中奖礼品界面返回后，将礼品图标移入宝箱
	 */
	private void giftBack() {
		//消失时渐隐
		balloonClickable = false;//禁止再抢
		// Needs flTips to still be the gift icon that showTips hid; taps stay off until toTreasure
		// finishes.
		flTips.setVisibility(View.VISIBLE);
		toTreasure(flTips);
	}

	
	/**
	 * Over one second, with acceleration, the view moves toward the box, shrinks to half and fades
	 * out. The end hides it and sets balloonClickable back to true.
	 */
	public void toTreasure(final View flv) {
		flv.clearAnimation();
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f,
				ScaleAnimation.ABSOLUTE, flv.getX(),
				ScaleAnimation.ABSOLUTE, flv.getY());
		// The offsets are doubled. With the box at (10, 900) and a 120 px view at (300, 400), x =
		// (10-300-120)*2 = -820 and y = (900-400+120)*2 = 1240.
		float x = treasureX - flv.getX() - flv.getWidth();
		x *= 2;
		float y = treasureY - flv.getY() + flv.getHeight();
		y *= 2;
		TranslateAnimation t = new TranslateAnimation(0, x, 0, y);
		Animation alphaAnimation = new AlphaAnimation(1f, 0f);
		Animation.AnimationListener AnimationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				flv.clearAnimation();
				flv.setVisibility(View.GONE);
				// 恢复点击事件
				balloonClickable = true;
			}
		};
		// true shares the set's interpolator, and the duration set below also applies to all three
		// child animations.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setFillAfter(false);
		animationSet.addAnimation(t);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(1000);
		animationSet.setInterpolator(new AccelerateInterpolator());
		animationSet.setAnimationListener(AnimationListener);
		flv.startAnimation(animationSet);
	}

	private void setHoldAnimation(final View v) {
		// A zero-distance translation used as a one-second timer. Hiding the ad tip at its end
		// lets startClickAnimation accept taps again.
		TranslateAnimation t = new TranslateAnimation(0, 0, 0, 0);
		t.setDuration(1000);
		t.setFillAfter(false);
		t.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.startAnimation(t);
	}

	/**
	 * Posts CW0201 with an empty body. On success it concatenates each message's toMsg text and
	 * caches the result. The text shown is always read back from the cache, so a failed fetch
	 * keeps the last text that was saved.
	 */
	private void getMarqeeMessage() {
		// 请求抽奖公告
		new RemotePostService(mContext, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String responseJsonStrHead,
					String responseJsonStrBody) {
				LogUtil.log(TAG, responseJsonStrBody);
				// 设置跑马灯宽度
				mtvNotice.setMwidth(flWidth);
				// flWidth is still 0 if this response arrives before the first layout pass.
				Gson gson = new Gson();
				try {
					// 解析返回报文
					JSONObject head = new JSONObject(responseJsonStrHead);
					String rtnCode = head.getString("rtnCode");
					if ("000000".equals(rtnCode)) {
						mlist = (ArrayList<MarqeeMessage>) gson.fromJson(
								responseJsonStrBody,
								new TypeToken<List<MarqeeMessage>>() {
								}.getType());
						if (mlist != null) {

							StringBuffer sb = new StringBuffer();
							for (MarqeeMessage m : mlist) {
								sb.append(m.toMsg());
							}
							marqueeText = sb.toString();
							SpUtils.putValueToSp(mContext,
									"marqee_memory_name",
									marqueeText);
						}

					}
				} catch (Exception e) {
				}
				// 加载保存的文字
				marqueeText = SpUtils.getStringToSp(mContext,
						"marqee_memory_name");
				// Uses the cached value rather than the fresh string, so success and failure share
				// one display path.
				mtvNotice.setText(marqueeText);
				mtvNotice.invalidate();
				mtvNotice.refreshDrawableState();
			}
		}, false, false, 0).execute(
				GTServerConfig.getDrawUrl(), "CW0201",
				"{}", "{}");
	}

	private String marqueeText = "";
	private ArrayList<MarqeeMessage> mlist;

	public void showNoNetwork(boolean visible) {
		// Observer callbacks can arrive after onCreate registers this fragment but before findView
		// assigns the views, hence the null check.
		if (llNoNetWork != null) {
			if (visible) {
				llNoNetWork.setVisibility(View.VISIBLE);
				llMarquee.setVisibility(View.GONE);
			} else {
				llNoNetWork.setVisibility(View.GONE);
				llMarquee.setVisibility(View.VISIBLE);
			}
		}
	}
}
