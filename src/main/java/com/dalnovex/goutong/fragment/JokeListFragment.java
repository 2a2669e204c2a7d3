/*
 * Shows a paged list of jokes that are read from a local database and refreshed from the server
 * with request code CW0212. Loading starts in setListener. When the network is up and the app-wide
 * syncJoke flag is set, getqueryParameter reads a local page and joins its joke ids, then hands
 * them to queryJokeList2, which posts them and, on success, stores the returned jokes and reads
 * the same page back from the database; otherwise queryLocalJoke shows only the stored page.
 * Scrolling to the bottom advances pageNo and repeats the local-then-server path. Every path
 * appends to the shared list behind the adapter and ends by updating the empty-state image and the
 * list's refresh indicators.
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
import com.dalnovex.goutong.activity.JokeActivity;
import com.dalnovex.goutong.adapter.JokeListAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.JokesDbAdapter;
import com.dalnovex.goutong.model.JokeItem;
import com.dalnovex.goutong.model.JokeListResponse;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.StrengthenListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 百宝箱列表页面
 */
public class JokeListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private static final String TAG = JokeListFragment.class.getSimpleName();
	private Gson gson = new Gson();
	private String mUserId;

	private LayoutInflater mInflater;
	private JokeListAdapter adapter;
	/**
	 * Rows shown by the adapter; created in setListener and otherwise only appended to, except
	 * when the server path reloads page 1 and clears it first.
	 */
	private List<JokeItem> list;
	/**
	 * Jokes from the most recent database read, kept so the failure branches of queryJokeList2 can
	 * still show that local page.
	 */
	private List<JokeItem> tempitems;
	/**
	 * One-based page number sent to the server; every database read uses pageNo - 1, so pageNo 1
	 * reads database page 0.
	 */
	private int pageNo = 1;
	/**
	 * Total pages reported by the server; 0 means no reply has set it yet, and while it is 0 any
	 * page may be requested.
	 */
	private int totalPageNo = 0;
	private int totalRecords = 0;
	private final int pageSize = 5;
	private int currentPosintion;


	/**
	 * True while a server request is in flight; reset at the start of its callback.
	 */
	private boolean isReshing = false;
	/**
	 * Parent container captured in onCreateView; showDefaultImage changes its background.
	 */
	private ViewGroup mContainer;

	private LinearLayout ll;
	private StrengthenListView lvContent;
	private FrameLayout flContent;
	private ImageView ivDefault;

	/**
	 * Reads one database page and joins the joke ids with commas, so ids 7, 9 and 12 become
	 * "7,9,12", then passes that to queryJokeList2; an empty page passes an empty string. The rows
	 * go into tempitems and are not shown here.
	 */
	private void getqueryParameter(int pageNo, int pageSize) {
		JokesDbAdapter.getInstance(mContext).queryJokeByPage(pageNo, pageSize, new DatabaseCallback.CursorQueryerCallBack() {
			@Override
			public void onQueryComplete(Cursor cursor) {
                LogUtil.log(TAG,"onQueryComplete" + cursor.getCount());
                StringBuffer stringBuffer = new StringBuffer();
				tempitems = new ArrayList<>();
				while (cursor.moveToNext()){
					JokeItem item = new JokeItem();

					item.content = cursor.getString(cursor.getColumnIndex("content"));
					item.create_time = cursor.getString(cursor.getColumnIndex("create_time"));
					item.img_url = cursor.getString(cursor.getColumnIndex("img_url"));
					item.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
					item.title = cursor.getString(cursor.getColumnIndex("title"));
					item.joke_id = cursor.getInt(cursor.getColumnIndex("joke_id"));
                    stringBuffer.append(item.joke_id).append(",");
                    tempitems.add(item);
				}
                // Closed once every row is copied, before the server call starts.
                cursor.close();
                if(stringBuffer.length()>0){
                    // 去掉末尾的逗号
                    String jokeids = stringBuffer.substring(0,stringBuffer.length()-1);
                    queryJokeList2(jokeids);
                }else
                    queryJokeList2("");

			}
		});
	}

	/**
	 * Requests the current page from the server without local ids and appends the returned
	 * resultList straight to the list, then asks the list view to scroll to the bottom.
	 */
	private void queryJokeList() {
		Map<String, String> bodyMap = new HashMap<String, String>();
		bodyMap.put("USER_ID", mUserId);
		bodyMap.put("pageSize", String.valueOf(pageSize));
		bodyMap.put("pageNo", String.valueOf(pageNo));
		// Allows the request before any total is known (0) or while pageNo is within it; with
		// totalPageNo 3, pageNo 4 takes the else branch and shows the no-more-data toast.
		if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
			isReshing = true;
			new RemotePostService(mContext,
					new RemotePostService.IPostTask() {
						@Override
						public void callBack(String response, String requestBody) {
							// 响应
							lvContent.onRefreshBottomComplete();
							lvContent.onRefreshComplete();
							LogUtil.log(TAG, "body" + requestBody);
							LogUtil.log(TAG, response);
							isReshing = false;
							try {
								JSONObject obj = new JSONObject(response);
								String rtnCode = obj.getString("rtnCode");
								obj.getString("rtnMsg");
								if ("000000".equals(rtnCode)) {
									// Paging totals and rows are parsed from requestBody, the
									// callback's second string.
									JokeListResponse jokeListResponse = gson
											.fromJson(requestBody,
													JokeListResponse.class);
									totalPageNo = jokeListResponse.totalPage;
									totalRecords = jokeListResponse.totalRecord;
									List<JokeItem> items = jokeListResponse.resultList;
									if (items != null && items.size() > 0) {
										list.addAll(items);
										if (adapter == null) {
											adapter = new JokeListAdapter(
													mContext, list);
											lvContent.setAdapter(adapter);
										}
										adapter.notifyDataSetChanged();
										lvContent.setSrollBottom(true);
									}
									showDefaultImage();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, false, false, 0).execute(GTServerConfig.getDrawUrl(),
					"CW0212", "{}",
					gson.toJson(bodyMap));
		} else {
			showDefaultImage();
			lvContent.onRefreshBottomComplete();
			lvContent.onRefreshComplete();
			DialogUtil.toast(mContext, "没有更多数据");
		}
	}

	/**
	 * Posts the current page with the local joke ids as REMOTE_INCLUSION. When there is no
	 * network, the server returns an error code, or the reply cannot be parsed, it appends
	 * tempitems, the page that getqueryParameter read just before. On success it stores the
	 * returned jokes and fills the list by reading the page back from the database.
	 */
	private void queryJokeList2(final String jokeids) {
		// Checked before the request is built, so no post is made while offline.
		if (!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()) {
			DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			if (tempitems != null && tempitems.size() > 0) {
				list.addAll(tempitems);
				if (adapter == null) {
					adapter = new JokeListAdapter(mContext, list);
					lvContent.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}
			showDefaultImage();
			lvContent.onRefreshBottomComplete();
			lvContent.onRefreshComplete();
		}else {
			Map<String, String> bodyMap = new HashMap<>();
			bodyMap.put("USER_ID", mUserId);
			bodyMap.put("pageSize", String.valueOf(pageSize));
			bodyMap.put("pageNo", String.valueOf(pageNo));
            bodyMap.put("REMOTE_INCLUSION",jokeids);
            // Same bound as queryJokeList: requests pass until totalPageNo is known, then only
            // while pageNo does not exceed it.
            if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
				isReshing = true;
				new RemotePostService(mContext,
						new RemotePostService.IPostTask() {
							@Override
							public void callBack(String response, String requestBody) {
								// 响应
								lvContent.onRefreshBottomComplete();
								lvContent.onRefreshComplete();
								LogUtil.log(TAG, "body" + requestBody);
								LogUtil.log(TAG, response);
								isReshing = false;
								// An empty reply shows a toast here and then fails JSON parsing
								// below, so the catch block's local fallback also runs.
								if (TextUtils.isEmpty(response)) {
									DialogUtil.toast(mContext, "网络异常");
								}
								try {
									JSONObject obj = new JSONObject(response);
									String rtnCode = obj.getString("rtnCode");
									String rtnMsg = obj.getString("rtnMsg");
									if ("000000".equals(rtnCode)) {
										final JokeListResponse jokeListResponse = gson
												.fromJson(requestBody,
														JokeListResponse.class);
										totalPageNo = jokeListResponse.totalPage;
										totalRecords = jokeListResponse.totalRecord;
										List<com.dalnovex.goutong.model.JokeItem> items = jokeListResponse.resultList;
										// 获取到最新数据后  将同步状态置为false
                                        ((AppContext) getActivity().getApplicationContext()).syncJoke = false;
                                        LogUtil.log(TAG,"queryJokeList2  "+items.size());
										// Returned rows are stored first and the same page is read
										// back below, so the list is filled from the database
										// rather than from resultList.
										JokesDbAdapter.getInstance(mContext).insertJokes(items);

										// 开始查询
										JokesDbAdapter.getInstance(mContext).queryJokeByPage(pageNo - 1, pageSize, new DatabaseCallback.CursorQueryerCallBack() {
											@Override
											public void onQueryComplete(Cursor cursor) {
                                                LogUtil.log(TAG,"onQueryComplete 2 "+cursor.getCount());
												tempitems = new ArrayList<>();
												while (cursor.moveToNext()) {
													JokeItem item = new JokeItem();

													item.content = cursor.getString(cursor.getColumnIndex("content"));
													item.create_time = cursor.getString(cursor.getColumnIndex("create_time"));
													item.img_url = cursor.getString(cursor.getColumnIndex("img_url"));
													item.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
													item.title = cursor.getString(cursor.getColumnIndex("title"));
													item.joke_id = cursor.getInt(cursor.getColumnIndex("joke_id"));
													tempitems.add(item);
                                                }
                                                cursor.close();
												if (tempitems != null && tempitems.size() > 0) {
                                                    // On page 1 the list is replaced instead of appended
                                                    // to, so reloading the first page does not repeat
                                                    // rows.
                                                    if(pageNo==1)
                                                        list.clear();
													list.addAll(tempitems);
													if (adapter == null) {
														adapter = new JokeListAdapter(mContext, list);
														lvContent.setAdapter(adapter);
													}
													adapter.notifyDataSetChanged();
                                                }

												showDefaultImage();
												lvContent.onRefreshBottomComplete();
												lvContent.onRefreshComplete();
											}
										});

									} else {
										// 请求失败 需要 从本地数据库中添加到列表中
                                        ((AppContext) getActivity().getApplicationContext()).syncJoke = true;

										// The server's rtnMsg is shown; syncJoke was set true just
										// above, so the next initial load tries the server again.
										DialogUtil.toast(mContext, rtnMsg);
										if (tempitems != null && tempitems.size() > 0) {
											list.addAll(tempitems);
											if (adapter == null) {
												adapter = new JokeListAdapter(mContext, list);
												lvContent.setAdapter(adapter);
                                            }
											adapter.notifyDataSetChanged();
										}
										showDefaultImage();
									}
								} catch (Exception e) {
									// Any exception, including a failed parse of an empty reply,
									// shows the locally read page instead.
									if (tempitems != null && tempitems.size() > 0) {
										list.addAll(tempitems);
										if (adapter == null) {
											adapter = new JokeListAdapter(mContext, list);
											lvContent.setAdapter(adapter);
                                        }
										adapter.notifyDataSetChanged();
									}
									showDefaultImage();

									e.printStackTrace();
								}
							}
						}, false, false, 0).execute(GTServerConfig.getDrawUrl(),
						"CW0212", "{}",
						gson.toJson(bodyMap));
			} else {
				showDefaultImage();
				lvContent.onRefreshBottomComplete();
				lvContent.onRefreshComplete();
				DialogUtil.toast(mContext, "没有更多数据");
			}
        }

    }

	/**
	 * Shows database page pageNo - 1 with no server request; used for the initial load when
	 * offline or when syncJoke is false.
	 */
	private void queryLocalJoke(){
		// 开始查询
		JokesDbAdapter.getInstance(mContext).queryJokeByPage(pageNo - 1, pageSize, new DatabaseCallback.CursorQueryerCallBack() {
			@Override
			public void onQueryComplete(Cursor cursor) {
                LogUtil.log(TAG,"onQueryComplete 2 "+cursor.getCount());
                tempitems = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JokeItem item = new JokeItem();

                    item.content = cursor.getString(cursor.getColumnIndex("content"));
                    item.create_time = cursor.getString(cursor.getColumnIndex("create_time"));
                    item.img_url = cursor.getString(cursor.getColumnIndex("img_url"));
                    item.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.joke_id = cursor.getInt(cursor.getColumnIndex("joke_id"));
                    tempitems.add(item);
                }
                cursor.close();
                if (tempitems != null && tempitems.size() > 0) {
                    list.addAll(tempitems);
                    if (adapter == null) {
                        adapter = new JokeListAdapter(mContext, list);
                        lvContent.setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                }

                showDefaultImage();
                lvContent.onRefreshBottomComplete();
                lvContent.onRefreshComplete();

            }
        });
    }
	
	/**
	 * Decides by list size alone: any row hides the no-jokes image and uses the grey background,
	 * and an empty list shows the image on white.
	 */
	private void showDefaultImage() {
		if (list.size() > 0) {
			ivDefault.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
			mContainer.setBackgroundResource(R.color.light_bg_gry);
		} else {
			ivDefault.setImageResource(R.drawable.default_nojoke);
			ivDefault.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
			mContainer.setBackgroundResource(R.color.white);
		}
	}

	@Override
	protected void findView() {
		// flContent is inflated in onCreateView, so this must run after it.
		ivDefault = (ImageView) flContent.findViewById(R.id.ivDefault);
		lvContent = (StrengthenListView) (flContent.findViewById(R.id.lvContent));
		lvContent.setBackgroundColor(mContext.getResources().getColor(
				R.color.light_bg_gry));

	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	/**
	 * Takes the active profile's user id for requests, which stays null when there is no active
	 * profile. Inflates the layout without attaching it and pads the parent 10 dp left and right,
	 * converted to pixels by dip2px.
	 */
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer,
			Bundle savedInstanceState) {
		this.mInflater = mInflater;
		ProfileModel ps = AccountListCache.getInstance(mContext)
				.getActiveProfile();
		if (null != ps) {
			mUserId = ps.getSysUserId();
		}
		flContent = (FrameLayout) mInflater.inflate(R.layout.treasureboxlist,
				mContainer, false);
		int padding = UIUtil.dip2px(mContext, 10);
		mContainer.setPadding(padding, 0, padding, 0);
		mContainer.setBackgroundResource(R.color.light_bg_gry);
		this.mContainer = mContainer;
		return flContent;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The list index is one below the click position, so position 1 opens list.get(0); the id
		// goes to JokeActivity as a string extra.
		int joke_id = list.get(position - 1).joke_id;
		Intent intent = new Intent(mContext, JokeActivity.class);
		intent.putExtra("JOKEID", String.valueOf(joke_id));
		startActivity(intent);

	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void setListener() {
		// Created before either initial query below starts, because every query callback appends
		// to it.
		list = new ArrayList<JokeItem>();
		lvContent.setOnItemClickListener(this);
		lvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

			@Override
			public void onRefreshBottom() {
				// pageNo is advanced before the read, so the first scroll gives pageNo 2, which
				// reads database page 1 and requests server page 2.
				pageNo++;
				currentPosintion = list.size();
				getqueryParameter(pageNo - 1, pageSize);

			}
		});
		// 检查一下网络是否可用
        if (((AppContext) getActivity().getApplicationContext()).getNetworkAvailable() && ((AppContext) getActivity().getApplicationContext()).syncJoke) {
        	// Initial load: with network available and syncJoke set, database page 0 is read and
        	// synced with the server; otherwise only the database is used.
        	getqueryParameter(0, pageSize);
		}else
		{
			// 本地数据库查询
			queryLocalJoke();
		}



	}
}
