/*
 * Shows one prize certificate, named by the intent extra "prize_certificatenum", and lets the user
 * redeem it. queryPrizeDetail fills the screen from the server reply, and expiry_result sets the
 * status stamp and whether the top-right redeem button is shown. toExchangePrize sends the same
 * certificate number. Its reply switches the screen to the redeemed state. Both callbacks write to
 * views, so initViews must run before either request.
 */
package com.dalnovex.goutong.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ExchangePrizeResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExchangePrizeActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = ExchangePrizeActivity.class
			.getSimpleName();
	/**
	 * The inflated screen layout, added to the base activity's container.
	 */
	View main;

	private TextView tvTitle, tvAboutExchange, tvAboutGift, tvUserId,
			tvNickName, tvPhoneNum, tvWinPrizeTime;
	private ImageView ivAdv, ivPrizeStatus;
	private ImageLoader loader;
	/**
	 * Read once from the intent and reused by both the detail query and the redeem request.
	 */
	private String prize_certificatenum;

	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = localinflater.inflate(R.layout.exchange_prize_activity, null);
		llMainContainer.addView(main);
		loader = ImageLoader.getInstance(this);
		prize_certificatenum = getIntent().getStringExtra(
				"prize_certificatenum");
		// Must come before queryPrizeDetail, whose callback writes to the views assigned here.
		initViews();
		queryPrizeDetail(prize_certificatenum);
	}

	private void queryPrizeDetail(String prize_certificatenum) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("prize_certificatenum", prize_certificatenum);
		RemotePostService.IPostTask iPostTask = new RemotePostService.IPostTask() {
			@Override
			public void callBack(String result, String body) {
				LogUtil.log(TAG, "body" + body);
				LogUtil.log(TAG, result);
				try {
					JSONObject objRes = new JSONObject(result);
					String rtnCode = objRes.getString("rtnCode");
					String rtnMsg = objRes.getString("rtnMsg");
					// Any rtnCode other than this one or "010002" is ignored, leaving the views as
					// the layout defines them.
					if ("000000".equals(rtnCode)) {
						ExchangePrizeResponse userWinPrizeInfo = gson
								.fromJson(
										body,
										ExchangePrizeResponse.class);
						tvTitle.setText(userWinPrizeInfo.UserWinPrizeInfo.prize_name);

						// 设置关于兑奖的描述， 包括兑奖时间， 兑奖说明
						StringBuffer expiryBuffer = new StringBuffer();
						String prizeStartDate = userWinPrizeInfo.UserWinPrizeInfo.prize_start_date;
						Calendar c = Calendar.getInstance();
						Date date = DateUtil
								.formatStrToDate(userWinPrizeInfo.UserWinPrizeInfo.prize_end_date);
						c.setTime(date);
						// Taking one second off moves an end time at the very start of a day back
						// to the last second of the day before. The date shown is then the last
						// full day of the exchange window.
						c.setTimeInMillis(c.getTimeInMillis() - 1000);

						// 截止时间减去一秒后取日期
						Date endDate = c.getTime();
						String prizeEndDate = DateUtil
								.dateToStr_yyyyMMdd(endDate);
						// The text reads: winning description, a blank line, then "兑奖时间：" followed
						// by start-end.
						expiryBuffer.append(userWinPrizeInfo.UserWinPrizeInfo.winprize_description).append("\r\n\r\n");

						expiryBuffer.append("兑奖时间：");
						expiryBuffer
								.append(DateUtil.strToShotDate(prizeStartDate))
								.append("-")
								.append(prizeEndDate);
						tvAboutExchange.setText(expiryBuffer.toString());

						tvAboutGift
								.setText(userWinPrizeInfo.UserWinPrizeInfo.prize_description);
						String imgPath = userWinPrizeInfo.UserWinPrizeInfo.img_url;
						// An empty image path hides the image; otherwise the server image prefix
						// is joined with the path, and default_img is used as the placeholder.
						if (TextUtils.isEmpty(imgPath)) {
							ivAdv.setVisibility(View.GONE);
						} else {
							loader.displayImage(GTServerConfig.getImageUri()
									+ imgPath, ivAdv, R.drawable.default_img);
						}

						tvUserId.setText(userWinPrizeInfo.User.communityCode);
						tvNickName.setText(userWinPrizeInfo.User.nickName);
						tvPhoneNum.setText(userWinPrizeInfo.User.phoneNum);
						String showDate = userWinPrizeInfo.UserWinPrizeInfo.winprize_time;
						tvWinPrizeTime.setText(showDate);

						String expiry_result = userWinPrizeInfo.expiry_result;
						// "0" and "1" show a stamp and hide the button. "2" shows a toast and
						// hides the button without changing the stamp. Any other value, including
						// null, hides the stamp and shows the button; this is the only path that
						// offers redemption.
						if ("0".equals(expiry_result)) {
							// 已兑现印章
							ivPrizeStatus.setVisibility(View.VISIBLE);
							ivPrizeStatus.setImageResource(R.drawable.duijiang);
							// 隐藏兑奖按钮
							btn_topright.setVisibility(View.GONE);
						} else if ("1".equals(expiry_result)) {
							// 已过期印章
							ivPrizeStatus.setVisibility(View.VISIBLE);
							ivPrizeStatus.setImageResource(R.drawable.expired);
							// 隐藏兑奖按钮
							btn_topright.setVisibility(View.GONE);
						} else if ("2".equals(expiry_result)) {
							// 距兑奖还有几天
							StringBuffer tipBuffer = new StringBuffer();
							tipBuffer.append("距离兑奖开始时间还有").append(
									DateUtil.timeToNow(prizeStartDate));
							DialogUtil.toast(ExchangePrizeActivity.this,
									tipBuffer.toString());

							// 不在兑奖时间
							btn_topright.setVisibility(View.GONE);
						} else {
							// 未兑奖
							ivPrizeStatus.setVisibility(View.GONE);
							// 提供兑换功能
							btn_topright.setVisibility(View.VISIBLE);
						}
					} else if ("010002".equals(rtnCode)) {
						// 二维码错误， 提示并退出此UI
						DialogUtil.toast(getApplicationContext(), "二维码错误");
						finish();
					}
				} catch (Exception e) {
					// Malformed JSON, a missing rtnCode or rtnMsg, or a null nested object all end
					// here with the "数据错误" toast.
					e.printStackTrace();
					DialogUtil.toast(ExchangePrizeActivity.this, "数据错误");
				}

			}
		};

		// Sends the request code with {"prize_certificatenum": ...} as the JSON body.
		new RemotePostService(this, iPostTask, false, true, 0).execute(
				GTServerConfig.getDrawUrl(), "CW0215", "{}",
				gson.toJson(map));
	}

	/**
	 * Sends the stored certificate number for redemption. Only rtnCode "000000" changes the
	 * screen; other codes give the user no feedback.
	 */
	private void toExchangePrize() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("prize_certificatenum", prize_certificatenum);
		RemotePostService.IPostTask iPostTask = new RemotePostService.IPostTask() {
			@Override
			public void callBack(String result, String body) {
				LogUtil.log(TAG, "body" + body);
				LogUtil.log(TAG, result);
				try {
					JSONObject objRes = new JSONObject(result);
					String rtnCode = objRes.getString("rtnCode");
					String rtnMsg = objRes.getString("rtnMsg");
					if ("000000".equals(rtnCode)) {
						// 兑奖成功提醒
						DialogUtil.toast(getApplicationContext(),
								"恭喜您，兑奖成功！");
						// Shows the same redeemed stamp as expiry_result "0" and hides the button,
						// so the redeem request cannot be sent again from this screen.
						ivPrizeStatus.setImageResource(R.drawable.duijiang);
						// 显示已兑奖图标
						ivPrizeStatus.setVisibility(View.VISIBLE);
						// 隐藏兑奖按钮
						btn_topright.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
					DialogUtil.toast(ExchangePrizeActivity.this, "数据错误");
				}

			}
		};

		new RemotePostService(this, iPostTask).execute(
				GTServerConfig.getDrawUrl(), "CW0216", "{}",
				gson.toJson(map));
	}

	public void initViews() {
		setTitle("兑奖");
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setOnClickListener(this);

		// The button is labelled here, but whether it is shown is decided by the query callback.
		btn_topright.setText("兑奖");
		btn_topright.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvAboutExchange = (TextView) findViewById(R.id.tvAboutExchange);
		tvAboutGift = (TextView) findViewById(R.id.tvAboutGift);

		ivAdv = (ImageView) findViewById(R.id.ivAdv);

		tvUserId = (TextView) findViewById(R.id.tvUserId);
		tvNickName = (TextView) findViewById(R.id.tvNickName);
		tvPhoneNum = (TextView) findViewById(R.id.tvPhoneNum);
		tvWinPrizeTime = (TextView) findViewById(R.id.tvWinPrizeTime);

		ivPrizeStatus = (ImageView) findViewById(R.id.ivPrizeStatus);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			finish();
			break;
		case R.id.btn_topright:
			toExchangePrize();
		}
	}

}
