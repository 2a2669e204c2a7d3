/*
 * Builds the signed-in user's personal page: a header with avatar, nickname, id, city and coin
 * count, and three tabs (own questions, own answers, prize records) that share one pull-to-refresh
 * list. Each tab keeps its own list, page number, total page count and adapter. Switching tabs
 * sets currIndex, which refreshListData, showDefaultImage and the click handlers read to choose
 * the adapter, the empty message and the target screen. First-page question loads show rows from
 * CityQuestionDbAdapter before asking the server, whose pages are written back to that table.
 * Prize loads read a page from GiftDbAdapter, send its certificate numbers to the server, store
 * the reply and read the page back.
 */
package com.dalnovex.goutong.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.activity.GetCoinsActivity;
import com.dalnovex.goutong.activity.GiftActivity;
import com.dalnovex.goutong.activity.NewMutilTouchImageActivity;
import com.dalnovex.goutong.adapter.CityQuestionListAdapter;
import com.dalnovex.goutong.adapter.MyCityAnswerListAdapter;
import com.dalnovex.goutong.adapter.MyCityQuestionListAdapter;
import com.dalnovex.goutong.adapter.TreasureBoxAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.db.dao.AreaTableDao;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.GiftDbAdapter;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.friend.SelfProfileFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.CityQuestionThreadList;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.TreasureBoxItem;
import com.dalnovex.goutong.model.TreasureListResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.thread.ThreadObserver;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.CircularImageView;
import com.dalnovex.goutong.widget.StickyLayout;
import com.dalnovex.goutong.widget.StrengthenListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心Fragment
 */
public class NewSelfFragment extends BaseFragment implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener,
		com.dalnovex.goutong.widget.StickyLayout.OnGiveUpTouchEventListener,
		CityQuestionListAdapter.RequestItemEventListener {
	private ImageView ivMyTreaBox;
	private View ivDefault;
	private static final String TAG = "NewSelfFragment";
	// 顶部信息
	private TextView tvName;
	private TextView tvCoins;
	private TextView tvId;
	private TextView tvNoCityMessage;
	private TextView tvAddress;
	private CircularImageView rivHead;

	// 顶部tab
	private ImageView ivMyAsk;
	private ImageView ivMyAnswer;
	private TextView tvMyAsk;
	private TextView tvMyAnswer;
	private ImageView ivSetting;
	private TextView tvMyTreaBox;
	private LinearLayout llSubTab1;
	private LinearLayout llSubTab2;
	private LinearLayout llSubTab3;
	/**
	 * Selected tab: 0 for own questions, 1 for own answers, 2 for prize records. refreshListData,
	 * showDefaultImage, onItemClick and the bottom-refresh listener all branch on it, and
	 * onActivityCreated reopens the tab it names.
	 */
	public int currIndex = 0; // 当前tab页索引

	public LinearLayout llMainContainer;
	private StrengthenListView slvContent; // 中部内容
	private StickyLayout stickyLayout;
	private LinearLayout llRoot; // root layout

	private ProfileModel profileModel;

	/**
	 * Serializes each request's parameter map into the body sent by RemotePostService and parses
	 * the reply data into response objects.
	 */
	Gson gson = new Gson();
	private String mUserId;
	/**
	 * Kept newest first by insertNewAnswerMsg and insertNewAskMsg, with one entry per question
	 * peer, so merging local and server pages does not duplicate threads.
	 */
	private CityQuestionThreadList<CityQuestionModel> answerList = new CityQuestionThreadList<CityQuestionModel>();
	private CityQuestionThreadList<CityQuestionModel> askList = new CityQuestionThreadList<CityQuestionModel>();
	/**
	 * Rows shown on the prize tab. Pages are appended to it; only tab entry, a first-page load or
	 * a full reload empties it.
	 */
	private List<TreasureBoxItem> treasureList = new ArrayList<TreasureBoxItem>();

	private LayoutInflater mInflater;

	// 手动刷新我的提问
	private int askPageNo = 1;
	/**
	 * Total pages from the last server reply. 0 means no reply yet, which lets the first request
	 * through the page guard in querAskList.
	 */
	private int askTotalPageNo = 0;
	private int askTotalRecords = 0;
	/**
	 * List sizes recorded just before a load-more, so refreshListData can scroll back to the last
	 * row already shown; each is reset to 0 after use.
	 */
	int currentAskIndex, currentPageIndex;
	private final int askPageSize = 10;
	/**
	 * Set true while an ask request is in flight and back to false when its callback runs.
	 */
	private boolean askIsReshing = false;
	private MyCityQuestionListAdapter askAdapter;

	// 手动刷新我的回答
	private int answerPageNo = 1;
	private int answerTotalPageNo = 0;
	private int answerTotalRecords = 0;
	private final int answerPageSize = 10;
	private boolean answerIsReshing = false;
	private MyCityAnswerListAdapter answerAdapter;

	private boolean sendQuestion = false;

	/**
	 * Server paging for prize records starts at 1, while GiftDbAdapter pages start at 0, so local
	 * reads of the current page use treasurePageNo - 1.
	 */
	private int treasurePageNo = 1;
	private int treasureTotalPageNo = 0;
	private int treasureTotalRecords = 0;
	private final int treasurePageSize = 10;
	private boolean treasureIsReshing = false;
	private TreasureBoxAdapter treasureAdapter;
	/**
	 * Shared-preferences key for the cached coin count, built per user in initHeadViewData;
	 * initGoldNum reads and writes it.
	 */
	private String spclickNumName;
	private ImageLoader loader;
	private AreaTableDao areaDbAdapter;
	/**
	 * First visible row captured before a prize load-more or full reload, restored by
	 * refreshListData.
	 */
	private int currentTreasurePosintion = 0; // 中奖信息当前item位置
	/**
	 * Last batch of prize rows read from the local gift table. Each database callback replaces it,
	 * and querTreasureList2 shows it when the server reply carries another rtnCode or cannot be
	 * parsed.
	 */
	private List<TreasureBoxItem> tempitems;// 中奖信息暂存
	private ThreadObserver mObserver;

	/**
	 * Page name string handed back to the base fragment.
	 */
	@Override
	public String getUmsAgentPageName() {
		return "我";
	}

	/**
	 * Returns false, so key events are not consumed here.
	 */
	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Routes header and tab clicks. The tab entries reset that tab's paging and reload it from its
	 * first page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rivHead:
			toPersonalPage();
			break;
		case R.id.ivSetting:
			toSetting();
			break;
		case R.id.tvCoins:
			toGetCoins();
			break;
		case R.id.llSubTab1:
			toPageMyAsk();
			break;
		case R.id.llSubTab2:
			toPageAnswer();
			break;
		case R.id.llSubTab3:
			toPageTreaBox();
			break;
		default:
			break;
		}
	}

	// ==============Database================

	// 读取本地中奖记录，拼接凭证号后请求网络数据
	private void getQueryParameterFromDatabase(final int pagerNo,
			final int pageSize) {
		// Turns the page number, which starts at 1, into the local page index, which starts at 0.
		// For example, pagerNo 3 with pageSize 10 asks GiftDbAdapter for page index 2.
		GiftDbAdapter.getInstance(mContext).queryGiftByPage(pagerNo - 1,
				pageSize, new DatabaseCallback.CursorQueryerCallBack() {

					@Override
					public void onQueryComplete(Cursor arg0) {

						LogUtil.log(TAG, "onQueryComplete" + arg0.getCount());
						// tempitems is replaced, not appended to, so it holds only this page;
						// querTreasureList2 falls back to it when the reply is not usable.
						tempitems = new ArrayList<TreasureBoxItem>();
						StringBuffer buffer = new StringBuffer();
						while (arg0.moveToNext()) {
							TreasureBoxItem temp = new TreasureBoxItem();

							temp.img_url = arg0.getString(arg0
									.getColumnIndex("img_url"));
							temp.user_id = arg0.getString(arg0
									.getColumnIndex("user_id"));
							temp.activity_id = arg0.getInt(arg0
									.getColumnIndex("activity_id"));
							temp.id  = arg0.getInt(arg0
									.getColumnIndex("id"));
							temp.prize_certificatenum = arg0
									.getString(arg0
											.getColumnIndex("prize_certificatenum"));
							temp.prize_cost = arg0.getInt(arg0
									.getColumnIndex("prize_cost"));
							temp.prize_description = arg0
									.getString(arg0
											.getColumnIndex("prize_description"));
							temp.prize_id = arg0.getInt(arg0
									.getColumnIndex("prize_id"));
							temp.prize_name = arg0
									.getString(arg0
											.getColumnIndex("prize_name"));
							temp.read_flag = arg0.getInt(arg0
									.getColumnIndex("read_flag"));
							temp.winprize_description = arg0
									.getString(arg0
											.getColumnIndex("winprize_description"));
							temp.winprize_time = arg0
									.getString(arg0
											.getColumnIndex("winprize_time"));
							temp.expiry_result = arg0
									.getString(arg0
											.getColumnIndex("expiry_result"));
							// Each certificate number is followed by a comma. For example, rows A
							// and B build "A,B,", and the substring below trims it to "A,B" for
							// REMOTE_INCLUSION.
							buffer.append(temp.prize_certificatenum).append(",");
							tempitems.add(temp);

						}
						// The cursor is closed before the network request starts, so the request
						// never holds the database result open.
						arg0.close();
						// An empty local page still triggers the request, with an empty
						// REMOTE_INCLUSION value.
						if (buffer.length() > 0){
						String tempreq = buffer.substring(0, buffer.length() - 1);

						// 获取网络数据
						querTreasureList2(tempreq);
						} else {
							//请求第一页数据
							querTreasureList2("");	
						}
					}

				});
	}

	/**
	 * Fetches only the question list, and only when the app context reports the network as
	 * available.
	 */
	private void getRemoteList() {
		if (((AppContext) mContext.getApplicationContext()).getNetworkAvailable()) {

			querAskList();

		}
	}

	/**
	 * Requests the coin count for the active user. It needs profileModel and spclickNumName to be
	 * set first, which initHeadViewData does in that order.
	 */
	private void initGoldNum() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("USER_ID", profileModel.getSysUserId());
		new RemotePostService(mContext, new RemotePostService.IPostTask() {

			@Override
			public void callBack(String str, String data) {
				try {
					JSONObject jsonObject = new JSONObject(str);
					String code = jsonObject.getString("rtnCode");
					// rtnCode "000000": the returned data is cached under spclickNumName and shown
					// as the count.
					if ("000000".equals(code)) {
						SpUtils.putValueToSp(mContext, spclickNumName, data);
						tvCoins.setText(data);
					} else if ("100006".equals(code)) {
						if (TextUtils.isEmpty(SpUtils.getStringToSp(mContext,
								spclickNumName)))
							tvCoins.setVisibility(View.GONE);
						else
							tvCoins.setVisibility(View.VISIBLE);
					}else{
						// Any other code shows the cached count, or hides the view when nothing is
						// cached.
						if (TextUtils.isEmpty(SpUtils.getStringToSp(mContext,
								spclickNumName)))
							tvCoins.setVisibility(View.GONE);
						else
							tvCoins.setVisibility(View.VISIBLE);
						tvCoins.setText(SpUtils.getStringToSp(mContext,
								spclickNumName));
					}

				} catch (JSONException e) {
					// A reply that is not valid JSON falls back to the cached count text.
					tvCoins.setText(SpUtils.getStringToSp(mContext,
							spclickNumName));
					e.printStackTrace();
				}

			}
		}, false, false, 0).execute(GTServerConfig.getBasicUrl(), "CW0123",
				"{}", gson.toJson(params));
	}

	/**
	 * Reads the active profile from AccountListCache and fills the header. With no active profile
	 * only the image loader is set, and the coin request is skipped.
	 */
	private void initHeadViewData() {
		loader = ImageLoader.getInstance(getActivity()
				.getApplicationContext());
		profileModel = AccountListCache.getInstance(
				getActivity().getApplicationContext()).getActiveProfile();

		if (null != profileModel) {
			mUserId = profileModel.getSysUserId();

			if (null != rivHead) {
				String url = GTServerConfig.getAvatarUrl() + profileModel.getLocalPhotoPath();
				
				// The cached image for this URL is cleared first, so a changed avatar stored under
				// the same path is downloaded again.
				loader.clearCacheById(url);
				loader.displayImage(url, rivHead, R.drawable.default_head);
			}

			tvName.setText(profileModel.getNickName());
			tvId.setText(profileModel.getCommunicationId());

			// 加载local城市地址
			String orgCode = profileModel.getCountry();
			// The profile's country field is parsed as an area code. Non-numeric or missing values
			// leave the address text as it was, because every exception is swallowed.
			try {
				int cityCode = Integer.parseInt(orgCode);
				String addressText = areaDbAdapter
						.querySingleAreaNameBycode(cityCode);
				tvAddress.setText(addressText);
			} catch (Exception e) {
			}
			// The key is the fixed prefix plus the user id, for example user id "42" gives
			// "sp_clicknumpre42", so each account has its own cached count.
			spclickNumName = "sp_clicknumpre"
					+ profileModel.getSysUserId();
			
			initGoldNum();
		}

	}

	/**
	 * Fetches one page of questions the user answered, converts them to CityQuestionModel, stores
	 * them locally and merges them into answerList.
	 */
	private void querAnswerList() {
		// The dialog flag passed to RemotePostService is true only while answerList is empty, so
		// later pages load without it.
		boolean dialog = false;
		if (answerList == null || answerList.size() <= 0) {
			dialog = true;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("USER_ID", mUserId);
		params.put("pageSize", String.valueOf(answerPageSize));
		params.put("pageNo", String.valueOf(answerPageNo));

		// Page guard: the request goes ahead when no total is known (0) or answerPageNo is within
		// it. For example, total 3 with page 4 falls to the else branch and shows the no-more-data
		// toast.
		if (answerTotalPageNo > 0 && answerPageNo <= answerTotalPageNo
				|| answerTotalPageNo == 0) {
			answerIsReshing = true;
			new RemotePostService(mContext, new RemotePostService.IPostTask() {

				@Override
				public void callBack(String str, String data) {
					// Refresh indicators are stopped first, so they end even if parsing below
					// fails.
					slvContent.onRefreshBottomComplete();
					slvContent.onRefreshComplete();
					LogUtil.log(TAG, "body" + data);
					LogUtil.log(TAG, str);
					answerIsReshing = false;
					// An empty reply shows the network toast; the JSONObject constructor below
					// then throws and the catch ends the callback.
					if (TextUtils.isEmpty(str)) {
						DialogUtil.toast(mContext, "网络异常");
					}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(str);
						String code = jsonObject.getString("rtnCode");
						String msg = jsonObject.getString("rtnMsg");
						if ("000000".equals(code)) {
							// Answered questions are parsed with the response type that
							// CityQuestionDetailActivity uses; resultListOrEmpty lets the loop run
							// on a reply with no list.
							CityQuestionDetailActivity.RequestCityAnswerResponse respon = gson.fromJson(
									data, CityQuestionDetailActivity.RequestCityAnswerResponse.class);
							answerTotalPageNo = respon.totalPage;
							answerTotalRecords = respon.totalRecord;
							List<CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion> list = respon.resultListOrEmpty();
							 List<CityQuestionModel> models = new ArrayList<CityQuestionModel>();
							for (CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion question : list) {
								CityQuestionModel model = new CityQuestionModel();
								model.setPeer(String.valueOf(question.id));
								model.setSystemUid(question.user_id);
								model.setQuestionTitle(question.content);
								model.setReviewStatus(question.review_status);
								model.setUnreadCount(0);
								model.setCreateTime(question.create_time);
								model.setSolveStatus(question.solve_status);
								model.setPrice(question.price);
								model.setNickName(question.nick_name);
								model.setOwnerMsisdn(question.phone_num);
								if (!TextUtils.isEmpty(question.phone_num)) {

									String mavate = FileUtil
											.getLocalAvatarPath(
													mContext.getApplicationContext(),
													question.phone_num,
													FileUtil.INDEX_SMALL);

									model.setOwnerAvatarPath(mavate);
								}
								model.setOwnerAddress(question.city_name);
								model.setModifiedTime(question.create_time);
								model.setSortTime(question.create_time);
								model.setAddress(question.address);
								model.setPushCount(question.pushCount);
								model.setQuestionScope(question.question_scope);
								// Marks the thread as one this user answered rather than asked.
								// The sort time is the creation time, which orders the list.
								model.setIsMyQuestion(0);
								model.setIsSos(-1);
								model.setIsMyanswer(1);
								model.setLocalAnswer(0);
								model.setIsAccepted(question.is_accept);
								model.setTimeRemaining(question.timeRemaining);
								model.setImgUrls(question.image_url);
								model.setAnswerCount(question.answer_count);
								models.add(model);
								
								// Merging here replaces any copy of the same question loaded
								// earlier from the local table.
								insertNewAnswerMsg(model);
							}
							if (models.size()>0) {
							// Writing to the local table lets refreshAnswerList page through these
							// threads later when offline.
							CityQuestionDbAdapter.getInstance(mContext).updateCityQuestionThreadList(
									models);
								// The adapter is attached only when the merged list is non-empty;
								// refreshListData then sets it on the list view.
								if (null != answerList&&answerList.size()>0) {
									if (answerAdapter == null)
										answerAdapter = new MyCityAnswerListAdapter(
												mContext, answerList, NewSelfFragment.this);
									refreshListData();
								}
							}

							slvContent.onRefreshBottomComplete();
							slvContent.onRefreshComplete();
							showDefaultImage();
						}

					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			}, false, dialog, 0)
					.execute(GTServerConfig.getDrawUrl(), "CW0230", "{}",
							gson.toJson(params));
		} else {
			showDefaultImage();
			slvContent.onRefreshBottomComplete();
			slvContent.onRefreshComplete();
			DialogUtil.toast(mContext, "没有更多数据");
		}
	}

	/**
	 * Same flow as querAnswerList for the user's own questions, sent as "CW0229" instead of
	 * "CW0230", with its own page counters and adapter.
	 */
	private void querAskList() {
		boolean dialog = false;
		if (askList == null || askList.size() <= 0) {
			dialog = true;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("USER_ID", mUserId);
		params.put("pageSize", String.valueOf(askPageSize));
		params.put("pageNo", String.valueOf(askPageNo));

		if (askTotalPageNo > 0 && askPageNo <= askTotalPageNo
				|| askTotalPageNo == 0) {
			askIsReshing = true;
			new RemotePostService(mContext, new RemotePostService.IPostTask() {

				@Override
				public void callBack(String str, String data) {
					slvContent.onRefreshBottomComplete();
					slvContent.onRefreshComplete();
					LogUtil.log(TAG, "body" + data);
					LogUtil.log(TAG, str);
					askIsReshing = false;
					if (TextUtils.isEmpty(str)) {
						DialogUtil.toast(mContext, "网络异常");
					}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(str);
						String code = jsonObject.getString("rtnCode");
						String msg = jsonObject.getString("rtnMsg");
						if ("000000".equals(code)) {
							CityQuestionDetailActivity.RequestCityAnswerResponse respon = gson.fromJson(
									data, CityQuestionDetailActivity.RequestCityAnswerResponse.class);
							askTotalPageNo = respon.totalPage;
							askTotalRecords = respon.totalRecord;
							List<CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion> list = respon.resultListOrEmpty();
							 List<CityQuestionModel> models = new ArrayList<CityQuestionModel>();
							for (CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion question : list) {
								CityQuestionModel model = new CityQuestionModel();
								model.setPeer(String.valueOf(question.id));
								model.setSystemUid(question.user_id);
								model.setQuestionTitle(question.content);
								model.setReviewStatus(question.review_status);
								model.setUnreadCount(0);
								model.setCreateTime(question.create_time);
								model.setSolveStatus(question.solve_status);
								model.setPrice(question.price);
								model.setNickName(question.nick_name);
								model.setOwnerMsisdn(question.phone_num);
								if (!TextUtils.isEmpty(question.phone_num)) {

									String mavate = FileUtil
											.getLocalAvatarPath(mContext,
													question.phone_num,
													FileUtil.INDEX_SMALL);
									model.setOwnerAvatarPath(mavate);
								}
								model.setOwnerAddress(question.city_name);
								model.setModifiedTime(question.create_time);
								model.setSortTime(question.create_time);
								model.setAddress(question.address);
								model.setPushCount(question.pushCount);
								model.setQuestionScope(question.question_scope);
								// Own questions are flagged isMyQuestion 1, and their accepted
								// state is set to 0 whatever the reply says.
								model.setIsMyQuestion(1);
								model.setIsSos(0);
								model.setIsMyanswer(0);
								model.setLocalAnswer(0);
								model.setIsAccepted(0);
								model.setTimeRemaining(question.timeRemaining);
								model.setImgUrls(question.image_url);
								model.setAnswerCount(question.answer_count);
								models.add(model);
								insertNewAskMsg(model);

							}
							if(models.size()>0) {
								CityQuestionDbAdapter.getInstance(mContext).updateCityQuestionThreadList(
									models);
							if (null != askList&&askList.size()>0) {
								// The adapter is created and attached on the first non-empty
								// result; later pages only notify it.
								if (askAdapter == null) {
									askAdapter = new MyCityQuestionListAdapter(
											mContext, askList);
									slvContent.setAdapter(askAdapter);
								}
								askAdapter.notifyDataSetChanged();
								showDefaultImage();
							}}
							slvContent.onRefreshBottomComplete();
							slvContent.onRefreshComplete();
							showDefaultImage();
						}

					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			}, false, dialog, 0)
					.execute(GTServerConfig.getDrawUrl(), "CW0229", "{}",
							gson.toJson(params));
		} else {
			showDefaultImage();
			slvContent.onRefreshBottomComplete();
			slvContent.onRefreshComplete();
			DialogUtil.toast(mContext, "没有更多数据");
		}
	}

	/**
	 * Fetches one page of prize records, sending the comma-joined certificate numbers of the local
	 * page as REMOTE_INCLUSION.
	 */
	private void querTreasureList2(final String compare) {
		// Offline: stops both indicators, updates the placeholder, shows a toast and returns
		// without a request.
		if (!((AppContext) getActivity().getApplicationContext())
				.getNetworkAvailable()) {
			slvContent.onRefreshBottomComplete();
			slvContent.onRefreshComplete();
			showDefaultImage();
			DialogUtil.toast(mContext, "网络未连接，请稍后再试");

			return;
		}
		boolean dialog = false;
		if (treasureList == null || treasureList.size() <= 0) {
			dialog = true;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("USER_ID", mUserId);
		params.put("pageSize", String.valueOf(treasurePageSize));
		params.put("pageNo", String.valueOf(treasurePageNo));
		params.put("REMOTE_INCLUSION", compare);

		// Same page guard as the question lists, using the prize counters.
		if (treasureTotalPageNo > 0 && treasurePageNo <= treasureTotalPageNo
				|| treasureTotalPageNo == 0) {

			treasureIsReshing = true;
			new RemotePostService(mContext, new RemotePostService.IPostTask() {

				@Override
				public void callBack(String str, String data) {
					// Only the bottom indicator is stopped here; both indicators are stopped again
					// at the end of the callback.
					slvContent.onRefreshBottomComplete();
					LogUtil.log(TAG, "body" + data);
					LogUtil.log(TAG, str);
					treasureIsReshing = false;
					if (TextUtils.isEmpty(str)) {
						DialogUtil.toast(mContext, "网络异常");
					}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(str);
						String code = jsonObject.getString("rtnCode");
						String msg = jsonObject.getString("rtnMsg");
						if ("000000".equals(code)) {
							TreasureListResponse respon = gson.fromJson(data,
									TreasureListResponse.class);
							treasureTotalPageNo = respon.totalPage;
							treasureTotalRecords = respon.totalRecord;

							// The reply's rows are stored locally and the same page is then read
							// back from the table, so the list shows table rows rather than the
							// raw reply. syncTreasure on the app context is cleared on this path
							// and set on the other codes.
							List<TreasureBoxItem> models = respon.resultList;
							
							((AppContext) getActivity()
									.getApplicationContext()).syncTreasure = false;

							LogUtil.log(TAG,
									"queryJokeList2 " + " " + models.size());

							// 写入数据库后重新按页读取
							GiftDbAdapter.getInstance(mContext).insertGifts(
									models);
							// Reads back local page treasurePageNo - 1 with 10 rows; for example,
							// page 2 reads local page index 1.
							GiftDbAdapter.getInstance(mContext).queryGiftByPage(
									treasurePageNo-1, 10,
									new DatabaseCallback.CursorQueryerCallBack() {

										@Override
										public void onQueryComplete(Cursor arg0) {
											LogUtil.log(TAG,
													"onQueryComplete 2 " + arg0.getCount());
											tempitems = new ArrayList<TreasureBoxItem>();
											while (arg0.moveToNext()) {
												TreasureBoxItem temp = new TreasureBoxItem();
												temp.img_url = arg0.getString(arg0
														.getColumnIndex("img_url"));
												temp.user_id = arg0.getString(arg0
														.getColumnIndex("user_id"));
												temp.activity_id = arg0.getInt(arg0
														.getColumnIndex("activity_id"));
												temp.id = arg0.getInt(arg0
														.getColumnIndex("id"));
												temp.prize_certificatenum = arg0
														.getString(arg0
																.getColumnIndex("prize_certificatenum"));
												temp.prize_cost = arg0.getInt(arg0
														.getColumnIndex("prize_cost"));
												temp.prize_description = arg0
														.getString(arg0
																.getColumnIndex("prize_description"));
												temp.prize_id = arg0.getInt(arg0
														.getColumnIndex("prize_id"));
												temp.prize_name = arg0
														.getString(arg0
																.getColumnIndex("prize_name"));
												temp.read_flag = arg0.getInt(arg0
														.getColumnIndex("read_flag"));
												temp.winprize_description = arg0
														.getString(arg0
																.getColumnIndex("winprize_description"));
												temp.winprize_time = arg0
														.getString(arg0
																.getColumnIndex("winprize_time"));
												temp.expiry_result = arg0
														.getString(arg0
																.getColumnIndex("expiry_result"));
											
												tempitems.add(temp);
												// 解析完成。
											}

											arg0.close();
											if (tempitems != null
													&& tempitems.size() > 0) {
												// Rows are appended, so page 2 follows page 1;
												// refreshTreasureList clears treasureList for a
												// first-page load.
												treasureList.addAll(tempitems);
												treasureAdapter.setDataSource(treasureList);
												refreshListData();
											} else {
												showDefaultImage();
											}
										}
									});

						} else {
							// Any other rtnCode shows the server message and displays the rows
							// read earlier by getQueryParameterFromDatabase.
							DialogUtil.toast(mContext, msg);
							((AppContext) getActivity()
									.getApplicationContext()).syncTreasure = true;
							if (tempitems != null&&tempitems.size() > 0) {
								treasureList.addAll(tempitems);
								treasureAdapter.setDataSource(treasureList);
								refreshListData();
							}
							showDefaultImage();
						}

					} catch (Exception e) {
						// On a parse failure the rows read from the local table are shown; page 1
						// first empties the list.
						if (tempitems != null&&tempitems.size() > 0) {
							if(treasurePageNo==1)
								treasureList.clear();
							treasureList.addAll(tempitems);
							treasureAdapter.setDataSource(treasureList);
							refreshListData();
						}
						showDefaultImage();
						e.printStackTrace();

					}
					// Runs after every parsed or failed reply, ending both refresh indicators.
					slvContent.onRefreshBottomComplete();
					slvContent.onRefreshComplete();
				}
			}, false, dialog, 0)
					.execute(GTServerConfig.getDrawUrl(), "CW0233", "{}",
							gson.toJson(params));
		} else {
			// Past the last known page only the bottom indicator is stopped before the
			// no-more-data toast.
			slvContent.onRefreshBottomComplete();
			showDefaultImage();

			DialogUtil.toast(mContext, "没有更多数据");
		}
	}
	
	/**
	 * Reads prize rows straight from the local table, for offline loads and full reloads. Unlike
	 * getQueryParameterFromDatabase, it passes the page index through unchanged.
	 */
	private void queryLocalTreasure(final int pagerNo,
			final int pageSize) {
		if (mContext == null)
			return;

		GiftDbAdapter.getInstance(mContext).queryGiftByPage(pagerNo,
				pageSize, new DatabaseCallback.CursorQueryerCallBack() {

					@Override
					public void onQueryComplete(Cursor arg0) {
						LogUtil.log(TAG,
								"onQueryComplete 2 " + arg0.getCount());
						tempitems = new ArrayList<TreasureBoxItem>();
						while (arg0.moveToNext()) {
							TreasureBoxItem temp = new TreasureBoxItem();
							temp.img_url = arg0.getString(arg0
									.getColumnIndex("img_url"));
							temp.user_id = arg0.getString(arg0
									.getColumnIndex("user_id"));
							temp.activity_id = arg0.getInt(arg0
									.getColumnIndex("activity_id"));
							temp.id = arg0.getInt(arg0
									.getColumnIndex("id"));
							temp.prize_certificatenum = arg0
									.getString(arg0
											.getColumnIndex("prize_certificatenum"));
							temp.prize_cost = arg0.getInt(arg0
									.getColumnIndex("prize_cost"));
							temp.prize_description = arg0
									.getString(arg0
											.getColumnIndex("prize_description"));
							temp.prize_id = arg0.getInt(arg0
									.getColumnIndex("prize_id"));
							temp.prize_name = arg0
									.getString(arg0
											.getColumnIndex("prize_name"));
							temp.read_flag = arg0.getInt(arg0
									.getColumnIndex("read_flag"));
							temp.winprize_description = arg0
									.getString(arg0
											.getColumnIndex("winprize_description"));
							temp.winprize_time = arg0
									.getString(arg0
											.getColumnIndex("winprize_time"));
							temp.expiry_result = arg0
									.getString(arg0
											.getColumnIndex("expiry_result"));
						
							tempitems.add(temp);
							// 解析完成。
						}

						arg0.close();
						// Rows are appended, and refreshListData runs even with none, so the
						// placeholder still updates.
						if (tempitems != null && tempitems.size() > 0) {
							treasureList.addAll(tempitems);
						}
						refreshListData();
						slvContent.onRefreshBottomComplete();
						slvContent.onRefreshComplete();
					}
				});
	}
	
	/**
	 * loadType 0 restarts from page 1, 1 loads the next page, and any other value reloads every
	 * loaded page from the local table.
	 */
	private void refreshAnswerList(int loadType) {
		List<CityQuestionModel> cityquestionlist = null;
		int newPagerno = 0;
		currentPageIndex = 0;
		if (mContext == null) {
			return;
		}
		// First page: clears the list, shows local rows at once and later asks the server for page
		// 1 if online.
		if (loadType == 0) {
			answerPageNo = 1;
			currentPageIndex = 0;
			answerList.clear();
			cityquestionlist = CityQuestionDbAdapter
					.getInstance(mContext)
					.getAttendQuestionThreadByPage(newPagerno, 10);
		} else if (loadType == 1) {
			// answerPageNo is advanced before the request, so querAnswerList asks for the next
			// page. For example, after page 1 it sends pageNo 2, while offline it reads local page
			// index 1.
			answerPageNo++;
			// The old size is kept so the list can scroll back to the last row shown before the
			// new page.
			currentPageIndex = answerList.size();
			newPagerno = answerPageNo - 1;
			if (!((AppContext) mContext.getApplicationContext())
					.getNetworkAvailable()) {		
				cityquestionlist = CityQuestionDbAdapter
						.getInstance(mContext)
						.getAttendQuestionThreadByPage(newPagerno, 10);
			} else {
					// Online load-more returns here; the server callback merges and shows the
					// page.
					querAnswerList();
				return;
			}

		} else {
			// Full reload reads from local page 0 with answerPageNo * 10 rows; for example, 3
			// loaded pages give 30 rows in one query.
			newPagerno = 0;
			cityquestionlist = CityQuestionDbAdapter
					.getInstance(mContext)
					.getAttendQuestionThreadByPage(newPagerno , answerPageNo*10);
		}
		if (cityquestionlist != null) {
			for (CityQuestionModel newThread : cityquestionlist) {

				// 依据时间排序
				insertNewAnswerMsg(newThread);
			}
		}
		if (answerAdapter == null)
			answerAdapter = new MyCityAnswerListAdapter(mContext,
					answerList, NewSelfFragment.this);
		else {
			answerAdapter.setDataSource(answerList);
		}
		if (null != answerList||answerList.size()>=0) {
			refreshListData();
		} else {
			showDefaultImage();
		}

		slvContent.onRefreshBottomComplete();
		slvContent.onRefreshComplete();
		// Only the first-page load asks the server, after local rows are already shown.
		if (((AppContext) mContext.getApplicationContext())
				.getNetworkAvailable()) {
			if (loadType == 0) {
				querAnswerList();
			}
		}
	}
	
	/**
	 * Same three load types as refreshAnswerList, for own questions. loadType 0 does not clear
	 * askList, so callers clear it first, as toPageMyAsk does.
	 */
	private void refreshAskList(int loadType) {
		List<CityQuestionModel> cityquestionlist = null;
		// Local page index for askPageNo. toPageMyAsk sets askPageNo to 1, so a first load reads
		// local page 0.
		int start_pageno = askPageNo - 1;
		currentAskIndex = 0;
		if (mContext == null)
			return;
		boolean isNetWorkAvailable = ((AppContext)mContext.getApplicationContext()).getNetworkAvailable();
		if (loadType == 0) {
			currentAskIndex = 0;
			cityquestionlist = CityQuestionDbAdapter
					.getInstance(mContext)
					.getMyQuestionThreadByPage(start_pageno, 10);
		} else if (loadType == 1) {
			askPageNo++;
			start_pageno = askPageNo - 1;
			currentAskIndex = askList.size();
			if (!isNetWorkAvailable) {
			cityquestionlist = CityQuestionDbAdapter
					.getInstance(mContext)
					.getMyQuestionThreadByPage(start_pageno, 10);
			} else
			{
				querAskList();
				return;
			}
		} else { // 刷新当前page的数据,默认start_pageno = 0
			// Reloads askPageNo * askPageSize rows from page 0; for example, 2 loaded pages give
			// 20 rows.
			start_pageno = 0;
			cityquestionlist = CityQuestionDbAdapter
					.getInstance(mContext)
					.getMyQuestionThreadByPage(start_pageno, askPageNo
							* askPageSize);
		}
		if (cityquestionlist != null) {
			for (CityQuestionModel newThread : cityquestionlist) {

				// 依据时间排序
				insertNewAskMsg(newThread);
			}
		}

		// An empty list shows the placeholder without creating or attaching the adapter.
		if (null != askList&&askList.size()>0) {
			if (askAdapter == null)
				askAdapter = new MyCityQuestionListAdapter(mContext,
						askList);
			else
				askAdapter.setDataSource(askList);
			
			refreshListData();
		} else {
			showDefaultImage();
		}

		slvContent.onRefreshBottomComplete();
		slvContent.onRefreshComplete();
		// After the local rows of a first load, getRemoteList fetches page 1 from the server.
		if (isNetWorkAvailable) {
			if (loadType == 0)
				getRemoteList();
		}
	}

	/**
	 * Attaches the current tab's adapter, restores the scroll position and refreshes the rows. The
	 * adapter for that tab must already exist.
	 */
	private void refreshListData() {
		if (currIndex == 0) {
			slvContent.setAdapter(askAdapter);
			// After a load-more the index holds the old list size, so selecting index - 1 keeps
			// the last previously shown row in view; for example, 10 rows plus a new page selects
			// row 9.
			if (currentAskIndex != 0) {
				slvContent.setSelection(currentAskIndex - 1);
				currentAskIndex = 0;
			}
			askAdapter.notifyDataSetChanged();
		} else if (currIndex == 1) {
			slvContent.setAdapter(answerAdapter);
			if (currentPageIndex != 0) {
				slvContent.setSelection(currentPageIndex - 1);
				currentPageIndex = 0;
			}
			answerAdapter.notifyDataSetChanged();
		} else if (currIndex == 2) {
			// Tells the list view whether the prize list holds at least one full page of 10 rows.
			slvContent.setDataNull(treasureList.size() >= 10);
			slvContent.setAdapter(treasureAdapter);
			slvContent.setSelection(currentTreasurePosintion);
			treasureAdapter.notifyDataSetChanged();
		}
		showDefaultImage();
	}
	
	/**
	 * Prize loads: 0 restarts at page 1, 1 appends the next page, and other values reload all
	 * loaded pages from the local table only. treasureAdapter must exist, which toPageTreaBox
	 * ensures.
	 */
	private void refreshTreasureList(int loadType) {
		if (mContext == null)
			return;
		currentTreasurePosintion = 0;
		
		boolean isNetWorkAvailable = ((AppContext) mContext
				.getApplicationContext()).getNetworkAvailable();
		if (loadType == 0) {
			treasurePageNo = 1;
			int start_pageno = treasurePageNo - 1;
			treasureList.clear();
			if (!isNetWorkAvailable) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
				queryLocalTreasure(start_pageno, 10);

			} else {
				// getQueryParameterFromDatabase takes the page number starting at 1 and subtracts
				// one itself.
				getQueryParameterFromDatabase(treasurePageNo, 10);

			}
		} else if (loadType == 1) {
			treasurePageNo++;
			int start_pageno = treasurePageNo - 1;
			// The scroll position is kept so the appended page does not jump the list back to the
			// top.
			currentTreasurePosintion = slvContent.getFirstVisiblePosition();
			if (!isNetWorkAvailable) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
				queryLocalTreasure(start_pageno, 10);
			} else {
				getQueryParameterFromDatabase(treasurePageNo, 10);

			}
		} else {// all
			int start_pageno = 0;
			// Covers every loaded page in one read; for example, treasurePageNo 3 reads 30 rows.
			// refreshListData(2) clears treasureList first, so rows are not doubled.
			int end_pageno = treasurePageNo * 10;
			currentTreasurePosintion = slvContent.getFirstVisiblePosition();
				queryLocalTreasure(start_pageno, end_pageno);
		}
		
	}

	 /**
	  * The user's own avatar opens the self profile. Other avatars look up the friend cache by
	  * address joined with "@" and the XMPP address, opening a friend profile with the stored
	  * status or a not-friend profile.
	  */
	 @Override
	 public void onAvatarClicked(boolean isSelf, String address) {
	 if(isSelf)
		{
			//查看自己
			viewSelfProfile();
		}
		else
		{
		FriendModel friend = FriendListCache.getInstance(
				getActivity().getApplicationContext()).getFriendByKey(
				address + "@" + GTServerConfig.getXmppAddress());
			if (null != friend) {
				// 是朋友查看过去
				viewFriend(friend);
			} else {
				viewNoFriend(address);
			}
		}
	 
	 }

	/**
	 * Returns true only when list row 0 is the first visible row and its top is at or below the
	 * list's top edge, that is, the list is scrolled to its start. With no child view it returns
	 * false.
	 */
	@Override
	public boolean giveUpTouchEvent(MotionEvent event) {
		boolean falg = false;
		int index = slvContent.getFirstVisiblePosition();
		if (index == 0) {
			View itemview = slvContent.getChildAt(index);
			int top;
			if (itemview != null) {
				top = itemview.getTop();
				if (top >= 0) {
					falg = true;
				}
			}
		}
		return falg;
	}

	// 按时间倒序插入，已存在的同一问题则替换
	public void insertNewAnswerMsg(CityQuestionModel model) {
		// Models without a sort time are dropped.
		String sortTime = model.getSortTime();
		if (sortTime == null)
			return;
		long millisTime = DateUtil.getMillisTime(sortTime);
		// Removes every entry with the same peer, compared ignoring case, so a reloaded question
		// replaces its old copy.
		for (Iterator<CityQuestionModel> it = answerList.iterator(); it.hasNext();) {
			if (model.getPeer().equalsIgnoreCase(it.next().getPeer()))
				it.remove();
		}
		// Counts entries at least as new as the model and inserts before the first older one. For
		// example, times 10, 8, 5 with a new 7 give position 2, and an equal time goes after the
		// existing equals.
		int position = 0;
		for (CityQuestionModel item : answerList) {
			if (millisTime > DateUtil.getMillisTime(item.getSortTime()))
				break;
			position++;
		}
		answerList.add(position, model);
	}

	// 按时间倒序插入，已存在的同一问题则替换
	public void insertNewAskMsg(CityQuestionModel model) {
		// Same rules as insertNewAnswerMsg, applied to askList.
		String sortTime = model.getSortTime();
		if (sortTime == null)
			return;
		long millisTime = DateUtil.getMillisTime(sortTime);
		for (Iterator<CityQuestionModel> it = askList.iterator(); it.hasNext();) {
			if (model.getPeer().equalsIgnoreCase(it.next().getPeer()))
				it.remove();
		}
		int position = 0;
		for (CityQuestionModel item : askList) {
			if (millisTime > DateUtil.getMillisTime(item.getSortTime()))
				break;
			position++;
		}
		askList.add(position, model);
	}

	/**
	 * Reloads every loaded page of one tab from local storage; index 0 is questions, 1 answers and
	 * 2 prizes.
	 */
	public void refreshListData(final int index) {
		try {
			// Blocks the calling thread for one second before reloading.
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		switch (index) {
		case 0:
			LogUtil.log(TAG, "refreshAskList");
			// askList is not cleared; insertNewAskMsg replaces entries by peer, so reloaded rows
			// do not duplicate.
			refreshAskList(2);
			break;
		case 1:
			LogUtil.log(TAG, "refreshAnswerList");
			// The answer and prize lists are emptied before their full reload, so only rows still
			// in the local table reappear.
			answerList.clear();
			refreshAnswerList(2);
			break;
		case 2:
			treasureList.clear();
			refreshTreasureList(2);
			break;
		}
	}

	/**
	 * Reloads the profile and refreshes avatar, nickname and address. It uses the image loader set
	 * in initHeadViewData, so it must run after the views are bound.
	 */
	public void refreshHead() {
		if (getActivity() == null
				|| AccountListCache.getInstance(getActivity()
						.getApplicationContext()) == null)
			return;
		profileModel = AccountListCache.getInstance(
				getActivity().getApplicationContext()).getActiveProfile();

		if (null != profileModel) {
			if (null != rivHead) {

				String url = GTServerConfig.getAvatarUrl() + profileModel.getLocalPhotoPath();
				loader.clearCacheById(url);
				loader.displayImage(url, rivHead, R.drawable.default_head);

			}
			if (tvName != null) {
				tvName.setText(profileModel.getNickName());
				// The address may have changed too (AddressListFragment).
				try {
					tvAddress.setText(areaDbAdapter.querySingleAreaNameBycode(Integer.parseInt(profileModel.getCountry())));
				} catch (NumberFormatException e) {
				}
			}
		}

	}

	/**
	 * Restores the tab stored in currIndex, which reloads it from its first page.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.logE(TAG, "onActivityCreated");
		switch (currIndex) {
		case 0:
			toPageMyAsk();
			break;
		case 1:
			toPageAnswer();
			break;
		case 2:
			toPageTreaBox();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.mInflater = inflater;

		// The root must be a LinearLayout; findView looks up every header and list view inside it.
		llRoot = (LinearLayout) inflater.inflate(R.layout.new_selffragment,
				container, false);

		// Created here because initHeadViewData uses it to turn the country code into a city name.
		areaDbAdapter = AreaTableDao.getInstance(mContext);

		return llRoot;
	}
	
	/**
	 * Opens a profile for an address with no friend entry, replacing the current fragment and
	 * adding it to the back stack.
	 */
	private void viewNoFriend(String address) {
		FriendProfileFragment selfProfileFragment = new FriendProfileFragment(
				address, AgentElements.FriendStatus.NOTFRIEND);
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		trans.addToBackStack("friendprofilefragment");
		trans.replace(R.id.fragment_container, selfProfileFragment);
		// commitAllowingStateLoss lets the swap go through even after the activity has saved its
		// state, at the cost of the change not being kept in that saved state.
		trans.commitAllowingStateLoss();
	}


	/**
	 * Opens a friend's profile with the number and status stored in the friend cache.
	 */
	private void viewFriend(FriendModel friendAddr) {
		FriendProfileFragment friendProfileFragment = new FriendProfileFragment(
				friendAddr.getMsisdn(), friendAddr.getFriendStatus());
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack("friendprofilefragment");
		transaction.replace(R.id.fragment_container, friendProfileFragment);
		transaction.commitAllowingStateLoss();
	}

	private void viewSelfProfile() {
		SelfProfileFragment selfProfileFragment = new SelfProfileFragment();
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		trans.addToBackStack("selfprofilefragment");
		trans.replace(R.id.fragment_container, selfProfileFragment);
		trans.commitAllowingStateLoss();
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Binds every view from llRoot, fills the header and installs the bottom-refresh listener.
	 */
	@Override
	protected void findView() {

		tvName = (TextView) llRoot.findViewById(R.id.tvName);
		tvCoins = (TextView) llRoot.findViewById(R.id.tvCoins);
		tvId = (TextView) llRoot.findViewById(R.id.tvId);
		tvNoCityMessage = (TextView) llRoot.findViewById(R.id.tvNoCityMessage);
		ivDefault = llRoot.findViewById(R.id.ivDefault);
		tvAddress = (TextView) llRoot.findViewById(R.id.tvAddress);
		slvContent = (StrengthenListView) llRoot.findViewById(R.id.slvContent);
		stickyLayout = (StickyLayout) llRoot.findViewById(R.id.sticky_layout);
		// listview
		slvContent.setDivider(null);

		// 顶部信息
		rivHead = (CircularImageView) llRoot.findViewById(R.id.rivHead);

		// 顶部tab
		llSubTab1 = (LinearLayout) llRoot.findViewById(R.id.llSubTab1);
		llSubTab2 = (LinearLayout) llRoot.findViewById(R.id.llSubTab2);
		llSubTab3 = (LinearLayout) llRoot.findViewById(R.id.llSubTab3);
		tvMyAsk = (TextView) llRoot.findViewById(R.id.tvMyAsk);
		tvMyAnswer = (TextView) llRoot.findViewById(R.id.tvMyAnswer);
		tvMyTreaBox = (TextView) llRoot.findViewById(R.id.tvMyTreaBox);
		ivSetting = (ImageView) llRoot.findViewById(R.id.ivSetting);
		ivMyAsk = (ImageView) llRoot.findViewById(R.id.ivMyAsk);
		ivMyAnswer = (ImageView) llRoot.findViewById(R.id.ivMyAnswer);
		ivMyTreaBox = (ImageView) llRoot.findViewById(R.id.ivMyTreaBox);
		// initHeadViewData needs tvName, tvId, tvAddress, tvCoins and rivHead, so it runs after
		// they are looked up.
		initHeadViewData();
		slvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

			@Override
			public void onRefreshBottom() {
				// On the question tab, fewer than 10 rows means not even one full page is loaded,
				// so the bottom refresh just ends without paging.
				if (currIndex == 0) {
					if (askList != null && askList.size() < 10) {
						slvContent.onRefreshBottomComplete();
					} else
						refreshAskList(1);
				} else if (currIndex == 1) {
					refreshAnswerList(1);
				} else if (currIndex == 2) {
					refreshTreasureList(1);
				}
			}
		});
	}

	/**
	 * Must run after findView, since every listener target comes from it.
	 */
	@Override
	protected void setListener() {
		llSubTab1.setOnClickListener(this);
		llSubTab2.setOnClickListener(this);
		llSubTab3.setOnClickListener(this);
		ivSetting.setOnClickListener(this);
		rivHead.setOnClickListener(this);
		tvCoins.setOnClickListener(this);
		slvContent.setOnItemClickListener(this);
		stickyLayout.setOnGiveUpTouchEventListener(this);
	}

	// 切换到我的提问页面
	public void toPageMyAsk() {
		// Highlights the question tab, empties askList and reloads it from page 1.
		currIndex = 0;
		tvMyAsk.setTextColor(getResources().getColor(R.color.white));
		tvMyAnswer
				.setTextColor(getResources().getColor(R.color.text_tab_unselect));
		tvMyTreaBox
				.setTextColor(getResources().getColor(R.color.text_tab_unselect));
		ivMyAsk.setImageResource(R.drawable.tab_myask_select);
		ivMyAnswer.setImageResource(R.drawable.tab_myanswer);
		ivMyTreaBox.setImageResource(R.drawable.tab_treabox);
		askList.clear();
		askPageNo = 1;
		refreshAskList(0);
	}

	/**
	 * Removes accepted-answer notifications keyed "cityanswerlist", highlights the answer tab and
	 * reloads it from page 1.
	 */
	public void toPageAnswer() {
		// 删除提问采纳通知，并跳转到提问采纳列表

		NotificationProxy
				.getInstance(getActivity())
				.deleteNotificationByRelativeKey(
						GTMessage.SubType.NEW_ACCEPT_ANSWER.getInt(),
						"cityanswerlist");
		currIndex = 1;
		tvMyAsk.setTextColor(getResources().getColor(R.color.text_tab_unselect));
		tvMyAnswer.setTextColor(getResources().getColor(R.color.white));
		tvMyTreaBox
				.setTextColor(getResources().getColor(R.color.text_tab_unselect));
		ivMyAsk.setImageResource(R.drawable.tab_myask);
		ivMyAnswer.setImageResource(R.drawable.tab_myanswer_select);
		ivMyTreaBox.setImageResource(R.drawable.tab_treabox);

		answerPageNo = 1;
		refreshAnswerList(0);

	}

	// 跳转到中奖页面
	public void toPageTreaBox() {
		currIndex = 2;
		tvMyAsk.setTextColor(getResources().getColor(R.color.text_tab_unselect));
		tvMyAnswer
				.setTextColor(getResources().getColor(R.color.text_tab_unselect));
		tvMyTreaBox.setTextColor(getResources().getColor(R.color.white));
		ivMyAsk.setImageResource(R.drawable.tab_myask);
		ivMyAnswer.setImageResource(R.drawable.tab_myanswer);
		ivMyTreaBox.setImageResource(R.drawable.tab_treabox_select);
		treasurePageNo = 1;
		treasureList.clear();
		// The adapter is created once and reused, so refreshTreasureList and its callbacks can
		// call setDataSource on it.
		if (treasureAdapter == null)
			treasureAdapter = new TreasureBoxAdapter(mContext, treasureList);
		refreshTreasureList(0);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are offset by one, so row 1 maps to data index 0. The qid extra carries
		// the question's peer.
		if (currIndex == 0) {
			if (askList != null && askList.size() > 0) {
				if (position - 1 < askList.size()) {
					Intent intent = new Intent(mContext,
							CityQuestionDetailActivity.class);
					String qId = askList.get(position-1).getPeer();

					intent.putExtra("qid", qId);
					startActivity(intent);
				}

			}
		} else if (currIndex == 1) {
			if (answerList != null && answerList.size() > 0) {
				if (position - 1 < answerList.size()) {
					Intent intent = new Intent(mContext, CityQuestionDetailActivity.class);
					String qId = answerList.get(position-1).getPeer();

					intent.putExtra("qid", qId);
					startActivity(intent);
				}

			}
		} else if (currIndex == 2) {
			// Uses the same offset by one as the other tabs, and ignores positions outside the data.
			if (position >= 1 && position - 1 < treasureList.size())
				toShowTreasureInfo(treasureList.get(position-1).prize_certificatenum);// 中奖记录查看
		}
	}

	/**
	 * Reads at most one row, advancing the cursor, and returns null when no rows remain. It also
	 * appends the item to tempitems, which must already be set.
	 */
	public TreasureBoxItem ConversionCursorToTreasureBoxItem(Cursor cursor){
		TreasureBoxItem result = null;
		if (cursor.moveToNext()) {
			result = new TreasureBoxItem();
			result.img_url = cursor.getString(cursor
					.getColumnIndex("img_url"));
			result.user_id = cursor.getString(cursor
					.getColumnIndex("user_id"));
			result.activity_id = cursor.getInt(cursor
					.getColumnIndex("activity_id"));
			result.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			result.prize_certificatenum = cursor.getString(cursor
					.getColumnIndex("prize_certificatenum"));
			result.prize_cost = cursor.getInt(cursor
					.getColumnIndex("prize_cost"));
			result.prize_description = cursor.getString(cursor
					.getColumnIndex("prize_description"));
			result.prize_id = cursor.getInt(cursor
					.getColumnIndex("prize_id"));
			result.prize_name = cursor.getString(cursor
					.getColumnIndex("prize_name"));
			result.read_flag = cursor.getInt(cursor
					.getColumnIndex("read_flag"));
			result.winprize_description = cursor
					.getString(cursor
							.getColumnIndex("winprize_description"));
			result.winprize_time = cursor.getString(cursor
					.getColumnIndex("winprize_time"));
			result.expiry_result = cursor.getString(cursor
					.getColumnIndex("expiry_result"));
			
			tempitems.add(result);
		}
	
		return result;
		
	}

	/**
	 * Shows the list only when the current tab has rows and an adapter; otherwise it hides the
	 * list and shows the placeholder with that tab's empty message.
	 */
	private void showDefaultImage() {
		if (currIndex == 0) {
			if (askList.size() > 0 && askAdapter != null) {
				slvContent.setVisibility(View.VISIBLE);
				ivDefault.setVisibility(View.GONE);
			} else {
				slvContent.setVisibility(View.GONE);
				ivDefault.setVisibility(View.VISIBLE);
				tvNoCityMessage.setText("暂时没有提问信息");
			}
		} else if (currIndex == 1) {
			if (answerList.size() > 0 && answerAdapter != null) {
				slvContent.setVisibility(View.VISIBLE);
				ivDefault.setVisibility(View.GONE);
			} else {
				slvContent.setVisibility(View.GONE);
				ivDefault.setVisibility(View.VISIBLE);
				tvNoCityMessage.setText("暂时没有回答信息");
			}
		} else if (currIndex == 2) {
			if (treasureList.size() > 0 && treasureAdapter != null) {
				slvContent.setVisibility(View.VISIBLE);
				ivDefault.setVisibility(View.GONE);
			} else {
				slvContent.setVisibility(View.GONE);
				ivDefault.setVisibility(View.VISIBLE);
				tvNoCityMessage.setText("暂时没有中奖信息");
			}
		}
	}

	/**
	 * Opens the settings fragment in the shared container, on the back stack.
	 */
	private void toSetting() {
		SelfFragment fragment = new SelfFragment();
		FragmentManager fmgr = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fmgr.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.addToBackStack("selfFragment");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Opens the full-screen image viewer with the avatar URL as a one-element array; profileModel
	 * must be set.
	 */
	private void showHead() {
		Intent intent = new Intent(mContext, NewMutilTouchImageActivity.class);
		intent.putExtra(NewMutilTouchImageActivity.PIC_URL, new String[] { GTServerConfig.getAvatarUrl()
				+ profileModel.getLocalPhotoPath() });
		startActivity(intent);
	}

	/**
	 * Opens the coin activity.
	 */
	private void toGetCoins() {
		Intent intent = new Intent(mContext,
				GetCoinsActivity.class);
		startActivity(intent);

	}

	/**
	 * Opens the personal info fragment in the shared container, on the back stack.
	 */
	private void toPersonalPage() {
		PersonalInfoFragment personalInfoFragment = new PersonalInfoFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, personalInfoFragment);
		transaction.addToBackStack("PersonalFragment");
		transaction.commitAllowingStateLoss();
	}

	// 中奖记录查看
	 private void toShowTreasureInfo(String certificatenum) {
		 // Opens the prize detail activity for one certificate number passed as an extra.
		 Intent intent = new Intent(mContext,
		  GiftActivity.class);
		 
		 intent.putExtra("prize_certificatenum", certificatenum);
		 
		 startActivity(intent);
		}
}
