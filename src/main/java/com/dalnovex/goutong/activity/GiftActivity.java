/*
 * Shows the details of one won prize, identified by the prize_certificatenum extra of the
 * launching intent. onCreate picks the source: the server request CW0211 when the network is
 * available, otherwise the local gift table. A local row without an end date falls back to the
 * server. Either path ends in setValue, which fills the views and reveals the hidden page. A
 * successful server reply is also written back to the table and announced by broadcast. The
 * receiver's callback re-runs the local query, and the share text built in setValue is what makes
 * the share button work.
 */
package com.dalnovex.goutong.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.GiftDbAdapter;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.TreasureBoxItem;
import com.dalnovex.goutong.model.TreasureItemDetailModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.receiver.GiftDBUpdateReceiver;
import com.dalnovex.goutong.share.ShareTools;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.widget.WinningGiftMenu;
import com.google.gson.Gson;
import com.wbtech.ums.UmsAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GiftActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = GiftActivity.class.getSimpleName();
	private TextView tvTitle;// 礼品标题
	private TextView tvTime;// 中奖时间
	private ImageView ivImg;// 兑奖用的二维码图
	private TextView tvExchangeTime;// 兑奖日期
	private ImageView ivExchangeStatus;// 兑奖状态,可兑奖，已过期，已兑奖等图
	private TextView tvAboutExchange;// 关于兑奖
	private TextView tvAboutPrize;// 关于奖品
	private ImageView ivAdv;// 广告图
	private LinearLayout llAdv;// 广告
	private Button btBottom;// 便民进行兑奖或咨询
	private TextView tvContent;
	private TextView tvPrizeHint;
	private WinningGiftMenu menu;
	/**
	 * Stays null until setValue builds it, so onClick ignores share taps made before any prize has
	 * been rendered.
	 */
	private String shareText;
	private Gson gson = new Gson();
	/**
	 * The inflated gift layout; onCreate hides it and only setValue makes it visible, so the page
	 * stays blank until a prize has been shown.
	 */
	View main;
	/**
	 * Built in onCreate with a callback that re-reads the gift locally; onDestroy unregisters it.
	 */
	private GiftDBUpdateReceiver receiver;
	private ImageLoader loader;
	private Resources resources;
	/**
	 * Key for both the local lookup and the server request, read once from the intent in onCreate.
	 */
	private String prize_certificatenum;

	/**
	 * 和同城客服聊吧
	 */
	private void chatWithCityContact() {
		// Every tap on the bottom button ends here, whichever label setValue gave that button.
		KFInterfaces.startChat(this, "888", "答应团队", null, false,
				"");
	}

	/**
	 * 本地查询本礼品信息
	 */
	private void queryGiftByKey() {
		// The callback handles at most the first row: after one pass it closes the cursor and
		// breaks out of the loop.
		GiftDbAdapter.getInstance(this).queryGiftByKey(prize_certificatenum,
				new DatabaseCallback.CursorQueryerCallBack() {
					@Override
					public void onQueryComplete(Cursor cursor) {
						if (cursor != null) {
							while (cursor.moveToNext()) {

								// A stored row with no prize_end_date is treated as incomplete, so
								// the full details are fetched from the server instead of
								// rendering it.
								if (TextUtils.isEmpty(cursor.getString(cursor
										.getColumnIndex("prize_end_date")))) {
									queryPrizeDetail(prize_certificatenum);
								} else {
									// Copies each stored column by name into a TreasureBoxItem, so
									// setValue renders a local row the same way as a server
									// result.
									TreasureBoxItem item = new TreasureBoxItem();
									item.img_url = cursor.getString(cursor
											.getColumnIndex("img_url")); // 图片地址
									item.user_id = cursor.getString(cursor
											.getColumnIndex("user_id")); // 用户ID
									item.certificatenum_url = cursor
											.getString(cursor
													.getColumnIndex("certificatenum_url")); // 二维码地址
									item.activity_id =  cursor
											.getInt(cursor
													.getColumnIndex("activity_id")); // 活动ID
									item.id =  cursor.getInt(cursor
											.getColumnIndex("id")); // 自增id
									item.prize_certificatenum = cursor
											.getString(cursor
													.getColumnIndex("prize_certificatenum")); // 奖品证件号码
									item.prize_cost =  cursor.getInt(cursor
											.getColumnIndex("prize_cost")); // 奖品消耗
									item.prize_description = cursor
											.getString(cursor
													.getColumnIndex("prize_description")); // 奖品说明
									item.prize_id =  cursor.getInt(cursor
											.getColumnIndex("prize_id")); // 奖品ID
									item.prize_name = cursor
											.getString(cursor
													.getColumnIndex("prize_name")); // 奖品名称
									item.read_flag =  cursor.getInt(cursor
											.getColumnIndex("read_flag")); // 阅读标记
									item.winprize_description = cursor
											.getString(cursor
													.getColumnIndex("winprize_description")); // 领取奖品推荐说明
									item.winprize_time = cursor
											.getString(cursor
													.getColumnIndex("winprize_time")); // 领取时间
									item.expiry_result = cursor
											.getString(cursor
													.getColumnIndex("expiry_result")); // 过期结果
									item.expiry_date = cursor.getString(cursor
											.getColumnIndex("expiry_date")); // 过期日期
									item.prize_end_date = cursor
											.getString(cursor
													.getColumnIndex("prize_end_date")); // 结束日期
									item.prize_start_date = cursor
											.getString(cursor
													.getColumnIndex("prize_start_date")); // 开始日期
									item.activity_id =  cursor
											.getInt(cursor
													.getColumnIndex("activity_id")); // 活动id
									item.is_virtual =  cursor
											.getInt(cursor
													.getColumnIndex("is_virtual")); // 是否虚拟

									setValue(item);
								}
								cursor.close();
								break;

							}
						}
					}
				});
	}

	private void queryPrizeDetail(final String prize_certificatenum) {
		AppContext application = (AppContext) getApplicationContext();

		// Offline, only a toast appears and main stays hidden; when reached from the local-row
		// fallback, this leaves an empty page.
		if (!application.getNetworkAvailable()) {

			DialogUtil.toast(this, "网络未连接，请稍后再试");
		}

		else {

			Map<String, String> params = new HashMap<String, String>();
			params.put("prize_certificatenum", prize_certificatenum);
			// Posts the certificate number as JSON under code CW0211; callBack gets the envelope
			// in rspBody and the payload in productCode.
			new RemotePostService(this, new RemotePostService.IPostTask() {
				@Override
				public void callBack(String rspBody, String productCode) {
					LogUtil.log(TAG, "body" + productCode);

					LogUtil.log(TAG, rspBody);
					try {
						JSONObject object = new JSONObject(rspBody);
						String rtnCode = object.getString("rtnCode");
						String rtnMsg = object.getString("rtnMsg");
						// Only an rtnCode of "000000" renders and stores the payload; any other
						// code shows the network error toast and closes the activity.
						if ("000000".equals(rtnCode)) {
							TreasureItemDetailModel detailModel = gson.fromJson(
									productCode,
									TreasureItemDetailModel.class);

							TreasureBoxItem item = detailModel.UserWinPrizeInfo;

							// The expiry flag lives on the outer model, not the nested item, so it
							// is copied in before rendering and saving; read_flag is reset to 0.
							item.expiry_result = detailModel.expiry_result;
							item.read_flag = 0;

							setValue(item);

							// 更新数据库
							GiftDbAdapter.getInstance(GiftActivity.this)
									.updateWholeGift(prize_certificatenum, item);
							// 发送礼品更新广播
							Intent giftIntent = new Intent(
									"com.dalnovex.goutong.action.GIFTUPDATE");
							giftIntent.putExtra("prize_certificatenum",
									item.prize_certificatenum);
							sendBroadcast(giftIntent);

						} else {
							DialogUtil
									.toast(getApplicationContext(),
											getResources().getString(
													R.string.net_error));
							finish();

						}

					} catch (Exception e) {
						// A parse failure shows a toast but leaves the activity open, with main
						// still hidden unless setValue had already run.
						e.printStackTrace();
						DialogUtil.toast(GiftActivity.this, "数据错误");
					}

				}
			}).execute(GTServerConfig.getDrawUrl(), "CW0211", "{}",
					gson.toJson(params));
		}

	}

	/**
	 * Fills every view from the item, builds the share text for the menu, and finally makes main
	 * visible.
	 */
	private void setValue(TreasureBoxItem item) {
		tvTitle.setText(item.prize_name);
		tvTime.setText(DateUtil.doGoutongTime(item.winprize_time));
		ShareTools tools = new ShareTools(this);
		shareText = tools.shareMessage(item.prize_name);
		menu.setShareText(shareText);
		String startData = item.prize_start_date;
		String endData = item.prize_end_date;
		Calendar c = Calendar.getInstance();
		// With a null end date the calendar keeps the current time, so the range then ends on the
		// day one second before now.
		if (endData != null) {
			c.setTime(DateUtil.formatStrToDate(endData));
		}

		// If the end value is the first instant of a day, subtracting one second puts it in the
		// previous day, and that earlier day is what the range shows.
		c.setTimeInMillis(c.getTimeInMillis() - 1000);// 减去一秒
		endData = DateUtil.dateToStr_yyyyMMdd(c.getTime());

		StringBuffer sb = new StringBuffer();
		sb.append(DateUtil.strToShotDate(startData)).append("-")
				.append(endData);
		// 可兑奖为0 过期为1
		if ("0".equals(item.expiry_result)) {
			ivExchangeStatus.setImageResource(R.drawable.duijiang);
			ivExchangeStatus.setVisibility(View.VISIBLE);
		} else if ("1".equals(item.expiry_result)) {
			ivExchangeStatus.setImageResource(R.drawable.expired);
			ivExchangeStatus.setVisibility(View.VISIBLE);
		} else {
			// Any expiry_result other than "0" or "1", including null, hides the status badge.
			ivExchangeStatus.setVisibility(View.GONE);
		}
		tvExchangeTime.setText(sb.toString());
		tvAboutExchange.setText(item.winprize_description);// 关于兑奖
		tvAboutPrize.setText(item.prize_description);// 关于奖品
		// An empty or null img_url hides the whole ad block; otherwise the URL is appended to the
		// server image base.
		if (TextUtils.isEmpty(item.img_url)) {
			llAdv.setVisibility(View.GONE);
		} else {
			llAdv.setVisibility(View.VISIBLE);
			loader.displayImage(GTServerConfig.getImageUri() + item.img_url,
					ivAdv, R.drawable.failed_load_image);
		}
		main.setVisibility(View.VISIBLE);
		// 只有虚拟奖品显示兑奖二维码
		if (item.is_virtual == 0) {
			ivImg.setVisibility(View.GONE);
			tvPrizeHint.setVisibility(View.GONE);

			// 可兑奖为0
			if ("1".equals(item.expiry_result)
					|| "0".equals(item.expiry_result)) {
				// Items with expiry_result "0" or "1" get the consult label, and all other values
				// get the redeem label; both still open the same chat.
				btBottom.setText("我要在线咨询");
			} else {
				btBottom.setText("我要在线兑奖");
			}
			btBottom.setVisibility(View.VISIBLE);
		} else {
			// Virtual prizes show the QR code, loaded from the image base plus certificatenum_url
			// with qr_default as the fallback image.
			ivImg.setVisibility(View.VISIBLE);
			tvPrizeHint.setVisibility(View.VISIBLE);
			loader.displayImage(GTServerConfig.getImageUri()
					+ item.certificatenum_url, ivImg, R.drawable.qr_default);

			btBottom.setText("我要在线咨询");
			btBottom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 确认分享
	 */
	private void toShare() {
		LogUtil.log(TAG, "toShare");
		// Anchored to main at the bottom; the menu already holds the share text that setValue gave
		// it.
		menu.showAtLocation(main, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Must run after main is added to llMainContainer, because findViewById only finds views
	 * already attached to the activity.
	 */
	public void initViews() {
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setOnClickListener(this);

		btn_topright.setVisibility(View.VISIBLE);
		btn_topright.setText("");
		btn_topright.setBackgroundResource(R.drawable.share);
		btn_topright.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvAboutExchange = (TextView) findViewById(R.id.tvAboutExchange);
		tvAboutPrize = (TextView) findViewById(R.id.tvAboutPrize);
		tvExchangeTime = (TextView) findViewById(R.id.tvExchangeTime);
		tvTime = (TextView) findViewById(R.id.tvTime);
		ivImg = (ImageView) findViewById(R.id.ivImg);
		ivExchangeStatus = (ImageView) findViewById(R.id.ivExchangeStatus);
		ivAdv = (ImageView) findViewById(R.id.ivAdv);
		llAdv = (LinearLayout) findViewById(R.id.llAdv);
		btBottom = (Button) findViewById(R.id.bottom_button);
		btBottom.setOnClickListener(this);
		tvPrizeHint = (TextView) findViewById(R.id.prize_hint);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topright:
			// An empty or null shareText means no prize has been rendered yet, so the tap is
			// ignored.
			if (!TextUtils.isEmpty(shareText))
				toShare();
			break;
		case R.id.btn_topleft:
			finish();
			break;
		case R.id.bottom_button:
			chatWithCityContact();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears pending notifications of both exchange subtypes, because this page already shows
		// what they pointed to.
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_EXCHANGE.getInt(), "");
		NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_EXCHANGE_LIST.getInt(), "");
		// The layout is attached before initViews looks up its views, and it stays hidden until
		// setValue fills it.
		main = localinflater.inflate(R.layout.gift_activity, null);
		llMainContainer.addView(main);
		main.setVisibility(View.GONE);
		loader = ImageLoader.getInstance(this);
		resources = this.getResources();
		initViews();
		setTitle("奖品详情");
		prize_certificatenum = getIntent().getStringExtra(
				"prize_certificatenum");
		// Created after initViews, and only setValue and toShare use it, so it exists before any
		// data arrives.
		menu = new WinningGiftMenu(this);
		menu.setOutsideTouchable(false);
		menu.showCancelButton(true);
		menu.setFocusable(true);

		receiver = new GiftDBUpdateReceiver(this, new GiftDBUpdateReceiver.Function() {
			@Override
			public void doit(Object obj) {
				queryGiftByKey();
			}
		});
		AppContext application = (AppContext) getApplicationContext();
		// Online, the server is tried first and the local table is not read here; offline, the
		// local row is used, which may in turn call back into queryPrizeDetail.
		if (application.getNetworkAvailable()) {
			queryPrizeDetail(prize_certificatenum);
		}

		else {
			queryGiftByKey();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果菜单显示则底下显示的activity返回按钮无效
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the share menu is open, Back only closes the menu and the activity stays.
			if (menu != null && menu.isShowing()) {
				menu.dismiss();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with UmsAgent.onResume so the analytics library can time the page visit.
		UmsAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UmsAgent.onResume(this, "活动_奖品详情");
	}
}
