/*
 * Shows the active user's treasure box items as a paged list that grows each time the user pulls
 * past the bottom, backed by a local gift database that is synchronised with a remote service.
 * With the network available, each page is first read from the database and its certificate
 * numbers are sent with the page request. The response rows are then inserted into the database,
 * and the same page is read back and appended. Offline, the database page is appended directly.
 * The fields pageNo, tempitems, list and currentPosintion carry state between these asynchronous
 * callbacks, so onCreateView must run before findView, which starts the first load. A broadcast
 * receiver replaces a single row in place when its database entry changes.
 */
package com.dalnovex.goutong.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.GiftActivity;
import com.dalnovex.goutong.adapter.TreasureBoxAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.GiftDbAdapter;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.TreasureBoxItem;
import com.dalnovex.goutong.model.TreasureListResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.receiver.GiftDBUpdateReceiver;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.widget.StrengthenListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TreasureBoxListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private static final String TAG = TreasureBoxListFragment.class
			.getSimpleName();
	private LinearLayout ll;
	private StrengthenListView lvContent;
	private ImageView ivDefault;
	private TreasureBoxAdapter adapter;
	private LayoutInflater mInflater;
	private Gson gson = new Gson();
	/**
	 * One-based number of the page last requested. Database queries use pageNo - 1 as a zero-based
	 * page index, and onRefreshBottom increments it before each further load.
	 */
	private int pageNo = 1;
	private String mUserId;
	private FrameLayout flContent;
	private GiftDBUpdateReceiver receiver;
	/**
	 * Page total from the last successful response. It is 0 until one arrives, and that value lets
	 * the first request through.
	 */
	private int totalPageNo = 0;
	private int totalRecords = 0;
	private final int pageSize = 10;
	/**
	 * Rows of the page being loaded, as read from the database. Every load path fills it and then
	 * appends it to list.
	 */
	private List<TreasureBoxItem> tempitems;
	/**
	 * All rows shown so far, in page order. It is created in findView and backs every adapter
	 * built here.
	 */
	private List<TreasureBoxItem> list;
	/**
	 * Row to scroll to after a load: list.size() before the new page is appended, so with 10 rows
	 * already shown it is 10, the first row of the new page.
	 */
	private int currentPosintion;
	private boolean isReshing = false;

	/**
	 * Reads one page of gifts from the local database and joins their certificate numbers with
	 * commas. For example, rows A1 and B2 build "A1,B2," and the trailing comma is cut off. An
	 * empty page passes an empty string. The query is asynchronous, so the remote request starts
	 * only from its callback, after tempitems holds this page.
	 */
	private void getQueryParameterFromDatabase(int pageNumber, int rowCount) {
		GiftDbAdapter.getInstance(mContext).queryGiftByPage(pageNumber - 1,
				rowCount, new DatabaseCallback.CursorQueryerCallBack() {

					@Override
					public void onQueryComplete(Cursor cursor) {
						LogUtil.log(TAG, "onQueryComplete" + cursor.getCount());
						tempitems = new ArrayList<TreasureBoxItem>();
						StringBuffer sf = new StringBuffer();
						while (cursor.moveToNext()) {
							TreasureBoxItem items = new TreasureBoxItem();
							items.img_url = cursor.getString(cursor
									.getColumnIndex("img_url"));
							items.user_id = cursor.getString(cursor
									.getColumnIndex("user_id"));
							items.activity_id = cursor.getInt(cursor
									.getColumnIndex("activity_id"));
							items.id = cursor.getInt(cursor
									.getColumnIndex("id"));
							items.prize_certificatenum = cursor
									.getString(cursor
											.getColumnIndex("prize_certificatenum"));
							items.prize_cost = cursor.getInt(cursor
									.getColumnIndex("prize_cost"));
							items.prize_description = cursor.getString(cursor
									.getColumnIndex("prize_description"));
							items.prize_id = cursor.getInt(cursor
									.getColumnIndex("prize_id"));
							items.prize_name = cursor.getString(cursor
									.getColumnIndex("prize_name"));
							items.read_flag = cursor.getInt(cursor
									.getColumnIndex("read_flag"));
							items.winprize_description = cursor.getString(cursor
									.getColumnIndex("winprize_description"));
							items.winprize_time = cursor.getString(cursor
									.getColumnIndex("winprize_time"));
							items.expiry_result = cursor.getString(cursor
									.getColumnIndex("expiry_result"));
							sf.append(items.prize_certificatenum).append(",");
							tempitems.add(items);
						}
						// The cursor is closed once all rows are copied, before the remote request
						// is started.
						cursor.close();
						if (sf.length() > 0) {
							String REMOTE_INCLUSION = sf.substring(0,
									sf.length() - 1);
							querTreasureList2(REMOTE_INCLUSION);
						} else {

							querTreasureList2("");
						}
					}
				});
	}

	/**
	 * Requests page pageNo from the remote service, passing the comma-joined certificate numbers
	 * as REMOTE_INCLUSION. Offline, it only shows the page already in tempitems.
	 */
	private void querTreasureList2(String REMOTE_INCLUSION) {
		if (!((AppContext) getActivity().getApplicationContext())
				.getNetworkAvailable()) {
			// No remote callback will end the bottom refresh on this offline path, so it is ended
			// here.
			lvContent.onRefreshBottomComplete();
			DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			// Offline, the page just read from the database is shown as it is.
			if (tempitems != null && tempitems.size() > 0) {
				list.addAll(tempitems);
				adapter = new TreasureBoxAdapter(mContext, list);
				lvContent.setAdapter(adapter);
				lvContent.setSelection(currentPosintion);
				adapter.notifyDataSetChanged();
			}
			showDefaultImage();
		} else {
			Map<String, String> root = new HashMap<String, String>();
			root.put("USER_ID", mUserId);
			root.put("pageSize", String.valueOf(pageSize));
			root.put("pageNo", String.valueOf(pageNo));
			root.put("REMOTE_INCLUSION", REMOTE_INCLUSION);
			// totalPageNo is 0 until a successful response sets it, so the first request is sent
			// whatever pageNo is. With 3 pages known, pageNo 4 goes to the no-more-data branch
			// instead.
			if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
				isReshing = true;
				new RemotePostService(mContext, new RemotePostService.IPostTask() {
					@Override
					public void callBack(String message, String data) {
						lvContent.onRefreshBottomComplete();
						LogUtil.log(TAG, "body" + data);
						LogUtil.log(TAG, message);
						isReshing = false;
						// An empty message still reaches the JSON parse below. The parse throws,
						// so the catch branch shows the page read from the database.
						if (TextUtils.isEmpty(message)) {
							DialogUtil.toast(mContext, "网络异常");
						}
						JSONObject json = null;
						String code = null;
						String msg = null;
						try {
							json = new JSONObject(message);
							code = json.getString("rtnCode");
							msg = json.getString("rtnMsg");
							// Only rtnCode 000000 counts as success. Any other code shows rtnMsg
							// as a toast and falls back to the database page.
							if ("000000".equals(code)) {
								TreasureListResponse jokeListJson = gson
										.fromJson(data,
												TreasureListResponse.class);

								totalPageNo = jokeListJson.totalPage;
								totalRecords = jokeListJson.totalRecord;
								List<TreasureBoxItem> resultList = jokeListJson.resultList;
								((AppContext) getActivity()
										.getApplicationContext()).syncTreasure = false;
								LogUtil.log(TAG,
										"queryJokeList2  " + resultList.size());

								// The response rows are written to the database, and the page is
								// then read back from it rather than taken from resultList. The
								// shown rows therefore have the database's columns and order.
								GiftDbAdapter.getInstance(mContext)
										.insertGifts(resultList);
								GiftDbAdapter
										.getInstance(mContext)
										.queryGiftByPage(
												pageNo - 1,
												pageSize,
												new DatabaseCallback.CursorQueryerCallBack() {

													@Override
													public void onQueryComplete(
															Cursor cursor) {
														LogUtil.log(
																TAG,
																"onQueryComplete 2 "
																		+ cursor.getCount());
														// Replaces the rows read before the request with the
														// database rows of the same page.
														tempitems = new ArrayList<TreasureBoxItem>();

														while (cursor
																.moveToNext()) {
															TreasureBoxItem items = new TreasureBoxItem();
															items.img_url = cursor
																	.getString(cursor
																			.getColumnIndex("img_url"));
															items.user_id = cursor
																	.getString(cursor
																			.getColumnIndex("user_id"));
															items.activity_id = cursor
																	.getInt(cursor
																			.getColumnIndex("activity_id"));
															items.id = cursor
																	.getInt(cursor
																			.getColumnIndex("id"));
															items.prize_certificatenum = cursor
																	.getString(cursor
																			.getColumnIndex("prize_certificatenum"));
															items.prize_cost = cursor
																	.getInt(cursor
																			.getColumnIndex("prize_cost"));
															items.prize_description = cursor
																	.getString(cursor
																			.getColumnIndex("prize_description"));
															items.prize_id = cursor
																	.getInt(cursor
																			.getColumnIndex("prize_id"));
															items.prize_name = cursor
																	.getString(cursor
																			.getColumnIndex("prize_name"));
															items.read_flag = cursor
																	.getInt(cursor
																			.getColumnIndex("read_flag"));
															items.winprize_description = cursor
																	.getString(cursor
																			.getColumnIndex("winprize_description"));
															items.winprize_time = cursor
																	.getString(cursor
																			.getColumnIndex("winprize_time"));
															items.expiry_result = cursor
																	.getString(cursor
																			.getColumnIndex("expiry_result"));
															tempitems
																	.add(items);
														}
														cursor.close();
														if (tempitems != null
																&& tempitems
																		.size() > 0) {
															// Rows are appended, not replaced, so earlier pages
															// stay above. A new adapter over the whole list is
															// set, and the view jumps to currentPosintion, the
															// first row of this page.
															list.addAll(tempitems);
															adapter = new TreasureBoxAdapter(
																	mContext, list);
															lvContent
																	.setAdapter(adapter);
															lvContent
																	.setSelection(currentPosintion);
															adapter.notifyDataSetChanged();
														}
														showDefaultImage();
														lvContent
																.onRefreshBottomComplete();
														lvContent
																.onRefreshComplete();
													}
												});
							} else {

								// Failure code: the message is shown and the list falls back to
								// the page read before the request.
								DialogUtil.toast(mContext, msg);
								((AppContext) getActivity()
										.getApplicationContext()).syncTreasure = true;
								if (tempitems != null && tempitems.size() > 0) {
									list.addAll(tempitems);

									adapter = new TreasureBoxAdapter(mContext,
											list);
									lvContent.setAdapter(adapter);
									lvContent.setSelection(currentPosintion);
									adapter.notifyDataSetChanged();
								}
								showDefaultImage();
							}
						} catch (Exception e) {
							if (tempitems != null && tempitems.size() > 0) {
								// On the first page the list is cleared before appending, so a
								// failed first load does not stack on rows already shown. Later
								// pages are appended as usual.
								if (pageNo == 1) {
									list.clear();// 清空列表数据
								}
								list.addAll(tempitems);

								adapter = new TreasureBoxAdapter(mContext, list);
								lvContent.setAdapter(adapter);
								lvContent.setSelection(currentPosintion);
								adapter.notifyDataSetChanged();
							}
							showDefaultImage();
							e.printStackTrace();
						}
					}
				}, false, false, 0).execute(
						GTServerConfig.getDrawUrl(),
						"CW0233", // operation id
						"{}", gson.toJson(root));
			} else {
				// pageNo has already passed totalPageNo, so no request is sent and only the
				// refresh state is ended.
				lvContent.onRefreshBottomComplete();
				DialogUtil.toast(mContext, "没有更多数据");
			}
		}
	}

	/**
	 * Offline loader used by findView. It reads the page at pageNo straight from the database,
	 * appends it and ends both refresh states, with no remote call.
	 */
	private void queryLocalTreasure() {
		GiftDbAdapter.getInstance(mContext).queryGiftByPage(pageNo - 1,
				pageSize, new DatabaseCallback.CursorQueryerCallBack() {

					@Override
					public void onQueryComplete(Cursor cursor) {
						LogUtil.log(TAG,
								"onQueryComplete 2 " + cursor.getCount());
						tempitems = new ArrayList<TreasureBoxItem>();

						while (cursor.moveToNext()) {
							TreasureBoxItem items = new TreasureBoxItem();
							items.img_url = cursor.getString(cursor
									.getColumnIndex("img_url"));
							items.user_id = cursor.getString(cursor
									.getColumnIndex("user_id"));
							items.activity_id = cursor.getInt(cursor
									.getColumnIndex("activity_id"));
							items.id = cursor.getInt(cursor
									.getColumnIndex("id"));
							items.prize_certificatenum = cursor
									.getString(cursor
											.getColumnIndex("prize_certificatenum"));
							items.prize_cost = cursor.getInt(cursor
									.getColumnIndex("prize_cost"));
							items.prize_description = cursor.getString(cursor
									.getColumnIndex("prize_description"));
							items.prize_id = cursor.getInt(cursor
									.getColumnIndex("prize_id"));
							items.prize_name = cursor.getString(cursor
									.getColumnIndex("prize_name"));
							items.read_flag = cursor.getInt(cursor
									.getColumnIndex("read_flag"));
							items.winprize_description = cursor.getString(cursor
									.getColumnIndex("winprize_description"));
							items.winprize_time = cursor.getString(cursor
									.getColumnIndex("winprize_time"));
							items.expiry_result = cursor.getString(cursor
									.getColumnIndex("expiry_result"));
							tempitems.add(items);
						}
						cursor.close();
						if (tempitems != null && tempitems.size() > 0) {
							list.addAll(tempitems);

							adapter = new TreasureBoxAdapter(mContext, list);
							lvContent.setAdapter(adapter);
							lvContent.setSelection(currentPosintion);
							adapter.notifyDataSetChanged();
						}
						showDefaultImage();
						lvContent.onRefreshBottomComplete();
						lvContent.onRefreshComplete();
					}
				});
	}

	/**
	 * Shows the placeholder image instead of the list while list is empty, and the list otherwise.
	 * Each load path calls it after appending.
	 */
	private void showDefaultImage() {
		if (list.size() <= 0) {
			ivDefault.setImageResource(R.drawable.default_notreasure);
			ivDefault.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
		} else {
			ivDefault.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens GiftActivity for one gift, identified by its certificate number passed as an extra.
	 */
	private void toShowTreasureInfo(String prize_certificatenum) {
		Intent intent = new Intent(mContext, GiftActivity.class);
		intent.putExtra("prize_certificatenum", prize_certificatenum);
		startActivity(intent);
	}

	/**
	 * Copies the next cursor row into a new item and also appends that item to tempitems. It
	 * returns null when the cursor has no further row. The receiver callback uses it for a
	 * single-row lookup by certificate number.
	 */
	public TreasureBoxItem ConversionCursorToTreasureBoxItem(Cursor cursor) {
		TreasureBoxItem items = null;
		if (cursor.moveToNext()) {
			items = new TreasureBoxItem();
			items.img_url = cursor.getString(cursor.getColumnIndex("img_url"));
			items.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
			items.activity_id = cursor.getInt(cursor
					.getColumnIndex("activity_id"));
			items.id = cursor.getInt(cursor.getColumnIndex("id"));
			items.prize_certificatenum = cursor.getString(cursor
					.getColumnIndex("prize_certificatenum"));
			items.prize_cost = cursor.getInt(cursor.getColumnIndex("prize_cost"));
			items.prize_description = cursor.getString(cursor
					.getColumnIndex("prize_description"));
			items.prize_id = cursor.getInt(cursor.getColumnIndex("prize_id"));
			items.prize_name = cursor.getString(cursor
					.getColumnIndex("prize_name"));
			items.read_flag = cursor.getInt(cursor.getColumnIndex("read_flag"));
			items.winprize_description = cursor.getString(cursor
					.getColumnIndex("winprize_description"));
			items.winprize_time = cursor.getString(cursor
					.getColumnIndex("winprize_time"));
			items.expiry_result = cursor.getString(cursor
					.getColumnIndex("expiry_result"));
			tempitems.add(items);
		}
		return items;
	}

	@Override
	protected void findView() {
		// Views are looked up inside flContent, so onCreateView must have inflated it before this
		// runs.
		ivDefault = (ImageView) flContent.findViewById(R.id.ivDefault);
		lvContent = (StrengthenListView) flContent.findViewById(R.id.lvContent);
		lvContent.setDivider(null);
		lvContent.setOnItemClickListener(this);
		list = new ArrayList<TreasureBoxItem>();
		// Each bottom pull moves to the next page and records list.size() as the row to select. It
		// always goes through the database-then-remote path, whatever the network state;
		// querTreasureList2 handles the offline case.
		lvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

			@Override
			public void onRefreshBottom() {
				pageNo++;
				currentPosintion = list.size();
				getQueryParameterFromDatabase(pageNo, pageSize);

			}
		});
		// The first page uses the remote sync when the network is available and comes straight
		// from the database otherwise.
		if (((AppContext) getActivity().getApplicationContext())
				.getNetworkAvailable()) {
			LogUtil.logE(TAG, "getQueryParameterFromDatabase ##########");
			getQueryParameterFromDatabase(pageNo, pageSize);
		} else {
			queryLocalTreasure();
		}
	}

	@Override
	public String getUmsAgentPageName() {
		return "活动_百宝箱";
	}

	/**
	 * Before inflating, removes pending notifications of the two exchange subtypes and calls
	 * updateUnreadStatus on the gift database. mUserId is taken from the active profile and stays
	 * null when there is none.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NotificationProxy.getInstance(getActivity()).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_EXCHANGE.getInt(), "");
		NotificationProxy.getInstance(getActivity()).deleteNotificationByRelativeKey(
				GTMessage.SubType.NEW_EXCHANGE_LIST.getInt(), "");
		GiftDbAdapter.getInstance(mContext).updateUnreadStatus();
		mInflater = inflater;
		ProfileModel model = AccountListCache.getInstance(mContext)
				.getActiveProfile();
		if (model != null) {
			mUserId = model.getSysUserId();
		}
		flContent = (FrameLayout) inflater.inflate(R.layout.treasureboxlist,
				container, false);
		int w = LinearLayout.LayoutParams.MATCH_PARENT;
		int h = LinearLayout.LayoutParams.MATCH_PARENT;
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
		flContent.setLayoutParams(p);
		// Padding and background are changed on the parent container, not on this fragment's own
		// view.
		container.setPadding(0, 0, 0, 0);// 去掉边距
		container.setBackgroundResource(R.color.white);// 设置空间背景颜色
		// When the receiver reports a changed certificate number, that gift is read again by key.
		// The matching row in list is replaced at the same index, and a number not in list changes
		// nothing.
		receiver = new GiftDBUpdateReceiver(mContext, new GiftDBUpdateReceiver.Function() {

			@Override
			public void doit(Object object) {
				final String prize_certificatenum = (String) object;
				GiftDbAdapter.getInstance(mContext).queryGiftByKey(
						prize_certificatenum, new DatabaseCallback.CursorQueryerCallBack() {

							@Override
							public void onQueryComplete(Cursor cursor) {
								TreasureBoxItem item = ConversionCursorToTreasureBoxItem(cursor);
								cursor.close();
								for (TreasureBoxItem temp : list) {
									if (temp.prize_certificatenum
											.equals(prize_certificatenum)) {
										int index = list.indexOf(temp);
										list.remove(temp);
										list.add(index, item);
										// The loop stops after the first match. Continuing a
										// for-each loop after list was changed would throw
										// ConcurrentModificationException.
										adapter.notifyDataSetChanged();
										break;
									}
								}
							}
						});
			}

		});
		return flContent;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver created in onCreateView is unregistered from the same context when the view
		// is destroyed.
		mContext.unregisterReceiver(receiver);
	}

	@Override
	protected void setListener() {
		// Registers the same item click listener that findView already sets.
		lvContent.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is shifted down by one before indexing list, so position 1 opens
		// the first row.
		toShowTreasureInfo(list.get(position - 1).prize_certificatenum);
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		// Returns false, leaving every key event unhandled by this fragment.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
