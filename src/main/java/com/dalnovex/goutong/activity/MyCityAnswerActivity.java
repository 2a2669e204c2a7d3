/*
 * Lists the city questions the current user has answered, paging through a local database and the
 * server. refreshThreadList reads one page from CityQuestionDbAdapter, merges it into list with
 * insertNewMsg and refreshes the adapter. When the network is up it then calls querTreasureList,
 * which posts a page request with code "CW0230". The server rows are turned into CityQuestionModel
 * entries, merged into list, written back to the database, and pageNo is advanced. pageNo and
 * totalPageNo are shared by both paths, and list is the adapter's data source, kept newest first
 * with one entry per peer. A pull at the bottom loads the next page; tapping a row opens
 * CityQuestionDetailActivity.
 */
package com.dalnovex.goutong.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.MyCityAnswerListAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.CityQuestionThreadList;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.thread.ThreadObserver;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.widget.StrengthenListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyCityAnswerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = MyCityAnswerActivity.class
			.getSimpleName();

	private FrameLayout flContent;
	private View ivDefault;
	private StrengthenListView lvContent;
	private MyCityAnswerListAdapter adapter;
	private Resources resources;
	private LinearLayout ll;
	private Gson gson = new Gson();
	private String mUserId;
	/**
	 * Next server page, counted from 1; the database read uses pageNo - 1 as a page index counted
	 * from 0.
	 */
	private int pageNo = 1;
	/**
	 * Stays 0 until the first successful reply, and 0 is treated as "unknown", which still allows
	 * a request.
	 */
	private int totalPageNo = 0;
	private int totalRecords = 0;
	private final int pageSize = 10;
	private boolean isReshing = false;
	/**
	 * Merged results from both the database and the server; the adapter is built on this instance.
	 */
	private CityQuestionThreadList<CityQuestionModel> list = new CityQuestionThreadList<CityQuestionModel>();
	private ThreadObserver mObserver;
	private LayoutInflater mInflater;
	private boolean sendQuestion = false;

	private void initViews() {

		ivDefault = findViewById(R.id.ivDefault);
		lvContent = (StrengthenListView) findViewById(R.id.lvContent);
		lvContent.setOnItemClickListener(this);
		// A bottom pull reads the next database page and then asks the server for the same page.
		lvContent
				.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

					@Override
					public void onRefreshBottom() {
						refreshThreadList(false);

					}
				});
		tvTitle.setText("我的回答");
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setOnClickListener(this);
		btn_topright.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends USER_ID, pageSize and pageNo as a JSON map; the reply updates list, the totals and
	 * pageNo asynchronously.
	 */
	private void querTreasureList() {
		Map<String, String> data = new HashMap<String, String>();
		data.put("USER_ID", mUserId);
		data.put("pageSize", String.valueOf(pageSize));
		data.put("pageNo", String.valueOf(pageNo));

		// Requests only while the total is unknown or pageNo is still within it; for example, with
		// totalPageNo 3 and pageNo 4 the else branch shows the no-more-data toast instead.
		if ((totalPageNo > 0 && pageNo <= totalPageNo) || 0 == totalPageNo) {
			isReshing = true;

			RemotePostService service = new RemotePostService(this,
					new RemotePostService.IPostTask() {

						@Override
						public void callBack(String response, String body) {
							// Both indicators are stopped first, so they also end on the
							// empty-response return just below.
							lvContent.onRefreshBottomComplete();
							lvContent.onRefreshComplete();
							LogUtil.log(TAG, "body" + body);
							LogUtil.log(TAG, response);
							isReshing = false;
							if (TextUtils.isEmpty(response)) {
								DialogUtil.toast(MyCityAnswerActivity.this,
										"网络异常");
								return;
							}

							try {
								JSONObject json = new JSONObject(response);
								String rtnCode = json.getString("rtnCode");
								// The value is discarded, but a missing rtnMsg throws and ends in
								// the catch below.
								json.getString("rtnMsg");
								if ("000000".equals(rtnCode)) {
									CityQuestionDetailActivity.RequestCityAnswerResponse resp = gson
											.fromJson(
													body,
													CityQuestionDetailActivity.RequestCityAnswerResponse.class);
									// Every successful reply overwrites the totals, so the page
									// check above follows the server's latest count.
									totalPageNo = resp.totalPage;
									totalRecords = resp.totalRecord;
                                    List<CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion> dataList = resp.resultListOrEmpty();
									List<CityQuestionModel> l = new ArrayList<CityQuestionModel>();
									for (CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion cityQuestion : dataList) {
										// Each row becomes an entry marked as this user's answer
										// (isMyanswer 1, isMyQuestion 0, isSos -1), with no unread
										// count and the question id as peer.
										CityQuestionModel model = new CityQuestionModel();
										model.setPeer(String
												.valueOf(cityQuestion.id));
										model.setSystemUid(cityQuestion.user_id);
										model.setQuestionTitle(cityQuestion.content);
										model.setReviewStatus(cityQuestion.review_status);
										model.setUnreadCount(0);
										model.setCreateTime(cityQuestion.create_time);
										model.setSolveStatus(cityQuestion.solve_status);
										model.setPrice(cityQuestion.price);
										model.setNickName(cityQuestion.nick_name);
										model.setOwnerMsisdn(cityQuestion.phone_num);
										// The avatar path is set only when phone_num is present.
										if (!TextUtils.isEmpty(cityQuestion.phone_num)) {
											model.setOwnerAvatarPath(FileUtil
													.getLocalAvatarPath(
															getApplicationContext(),
															cityQuestion.phone_num,
															FileUtil.INDEX_SMALL));
										}
										model.setOwnerAddress(cityQuestion.city_name);
										// create_time also serves as modified and sort time, so
										// insertNewMsg orders these entries by creation.
										model.setModifiedTime(cityQuestion.create_time);
										model.setSortTime(cityQuestion.create_time);
										model.setAddress(cityQuestion.address);
										model.setPushCount(cityQuestion.pushCount);
										model.setQuestionScope(cityQuestion.question_scope);
										model.setIsMyQuestion(0);
										model.setIsSos(-1);
										model.setIsMyanswer(1);
										model.setLocalAnswer(0);
										model.setTimeRemaining(cityQuestion.timeRemaining);
										model.setImgUrls(cityQuestion.image_url);
										model.setAnswerCount(cityQuestion.answer_count);
										l.add(model);
										// Merged at once, so a server row replaces any entry with
										// the same peer that was loaded from the database.
										insertNewMsg(model);
									}
									// pageNo advances only on a non-empty page; an empty page
									// leaves it unchanged, so the next bottom pull asks for the
									// same page again.
									if (l.size() > 0) {
										CityQuestionDbAdapter
												.getInstance(
														MyCityAnswerActivity.this)
												.updateCityQuestionThreadList(
														l);
										pageNo++;
										if (list != null && list.size() > 0) {

											// The adapter is created lazily, on the first time
											// list has entries; after that only
											// notifyDataSetChanged is called here.
											if (adapter == null) {
												adapter = new MyCityAnswerListAdapter(
														MyCityAnswerActivity.this,
														list, null);
												lvContent.setAdapter(adapter);
											}

											adapter.notifyDataSetChanged();
										}
									}
									lvContent.onRefreshBottomComplete();
									lvContent.onRefreshComplete();

									// Also runs after an empty page, so the placeholder appears
									// when nothing has been loaded at all.
									showDefaultImage();
								}
							} catch (Exception e) {
								e.printStackTrace();
								DialogUtil.toast(MyCityAnswerActivity.this,
										"数据错误");
							}
						}
					});
			service.execute(GTServerConfig.getDrawUrl(), "CW0230", "{}",
					gson.toJson(data));
		} else {
			showDefaultImage();
			lvContent.onRefreshBottomComplete();
			lvContent.onRefreshComplete();
			DialogUtil.toast(MyCityAnswerActivity.this, "没有更多数据");
		}

	}

	/**
	 * isRefresh true reads database page 0; otherwise it reads pageNo - 1. For example, after
	 * server pages 1 and 2 have returned rows, pageNo is 3, so a bottom pull reads database index
	 * 2 and then requests server page 3.
	 */
	private void refreshThreadList(boolean isRefresh) {
		int index = isRefresh ? 0 : pageNo - 1;
		List<CityQuestionModel> l = CityQuestionDbAdapter.getInstance(this)
				.getAttendQuestionThreadByPage(index, pageSize);

		if (l != null) {
			for (CityQuestionModel model : l) {
				insertNewMsg(model);
			}
		}

		if (list != null && list.size() > 0) {
			if (adapter == null) {
				adapter = new MyCityAnswerListAdapter(MyCityAnswerActivity.this,
						list, null);
				lvContent.setAdapter(adapter);
			} else {
				// An existing adapter is handed list again before being notified.
				adapter.setDataSource(list);
			}
			adapter.notifyDataSetChanged();
			lvContent.onRefreshBottomComplete();
			lvContent.onRefreshComplete();
			showDefaultImage();
		}

		// Offline, pageNo is advanced here because no server callback will do it, so the next pull
		// reads the next database page.
		if (((AppContext) getApplicationContext()).getNetworkAvailable()) {
			querTreasureList();
		} else {
			pageNo++;
		}
	}

	private void showDefaultImage() {
		// The placeholder shows only when list is empty; otherwise the list view is shown.
		if (list != null && list.size() <= 0) {
			ivDefault.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
		} else {
			ivDefault.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
		}
	}

	// Keeps the list ordered newest first; an entry with the same peer is replaced in place
	public void insertNewMsg(CityQuestionModel msg) {
		int index = 0;
		String sortTime = msg.getSortTime();
		if (null != sortTime) {
			// Walks the list until it finds the same peer, which is replaced at that index;
			// otherwise msg goes before the first entry older than it. For example, with sort
			// times 5, 3, 1 a new time 4 goes in at index 1. Equal times go after the existing
			// ones. A msg with no sort time is dropped.
			long thisTime = DateUtil.getMillisTime(sortTime);
			int insertAt = -1;
			for (CityQuestionModel cfi : list) {
				// Peers are compared ignoring case, and msg.getPeer() must not be null, since it
				// is called on every pass.
				if (msg.getPeer().equalsIgnoreCase(cfi.getPeer())) {
					// The method returns right after changing list, so the for-each loop never
					// continues over the modified list.
					list.remove(index);
					list.add(index, msg);
					return;
				}
				// Only the first older entry is recorded, but the scan goes on, because a matching
				// peer further down must still be replaced rather than duplicated.
				if (insertAt < 0 && thisTime > DateUtil.getMillisTime(cfi.getSortTime())) {
					insertAt = index;
				}
				index++;
			}
			// If no entry is older, insertAt stays -1 and msg is appended, as index then equals
			// the list size.
			list.add(insertAt < 0 ? index : insertAt, msg);
		}
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View conView = localinflater.inflate(R.layout.my_city_answer_list,
				null);
		llMainContainer.addView(conView);
		llMainContainer.setBackgroundResource(R.color.white);
		resources = getResources();
		conView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		ProfileModel mProfileModel = AccountListCache.getInstance(this)
				.getActiveProfile();
		if (mProfileModel != null) {
			// mUserId stays null when there is no active profile.
			mUserId = mProfileModel.getSysUserId();
		}

		initViews();
		// The first load reads database page 0 and then requests server page 1.
		refreshThreadList(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is shifted down by one to index list; position 0 and positions past the end do
		// nothing.
		if (list != null && list.size() > 0 && position > 0 && position - 1 < list.size()) {
			Intent intent = new Intent(MyCityAnswerActivity.this,
					CityQuestionDetailActivity.class);
			// The detail screen receives the question id (the peer) under "qid".
			intent.putExtra("qid", list.get(position - 1).getPeer());
			startActivity(intent);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
