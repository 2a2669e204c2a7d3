/*
 * Lists the city questions the active user has asked, joining locally stored rows with pages from
 * the server. The layout and user id come from onCreateView, and findView hooks up item clicks and
 * bottom refresh before triggering the first refreshThreadList. Each load shows a page from the
 * database, merges it into list through insertNewMsg, then requests page pageNo from the server;
 * its rows are saved to the database and merged the same way. Both steps share pageNo and
 * totalPageNo to pick the next page, and a click opens the detail screen for the chosen question.
 */
package com.dalnovex.goutong.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.adapter.MyCityQuestionListAdapter;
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

/**
 * 我的城事－我提问的
 * 
 * 
 */
public class MyCityQuestionFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "MyCityQuestionFragment";

	/**
	 * Root layout from onCreateView; findView reads ivDefault and lvContent from it, so
	 * onCreateView has to have run first.
	 */
	private FrameLayout ll;
	/**
	 * Empty-state view, visible only while list holds no rows (see showDefaultImage).
	 */
	private View ivDefault;
	private StrengthenListView lvContent;

	private ThreadObserver mObserver;
	private LayoutInflater mInflater;
	private MyCityQuestionListAdapter adapter;


	private Gson gson = new Gson();
	/**
	 * Server page number starting at 1; the database read uses pageNo - 1. It moves on after a
	 * non-empty server page, or on any load made without network.
	 */
	private int pageNo = 1;
	/**
	 * Total pages from the last successful response; while still 0 the request check always
	 * passes.
	 */
	private int totalPageNo = 0;
	private int totalRecords = 0;
	private final int pageSize = 10;
	private boolean isReshing = false;
	private String mUserId;
	/**
	 * Rows the adapter shows, ordered newest first by sort time with one entry per peer,
	 * maintained only through insertNewMsg.
	 */
	private CityQuestionThreadList<CityQuestionModel> list = new CityQuestionThreadList<CityQuestionModel>();
	private boolean sendQuestion=false;


	/**
	 * 拉取滚动到底部的数据
	 */
	private void getRemoteList() {
		// Without network pageNo is advanced anyway, so the next bottom refresh reads a new local
		// page.
		if (((AppContext) mContext.getApplicationContext()).getNetworkAvailable()) {
			querTreasureList();
		} else {
			pageNo++;
		}
	}

	/**
	 * 从服务器分页查询我提问的城事问题
	 */
	private void querTreasureList() {
		// Request parameters serialized to JSON; USER_ID stays null if no active profile was found
		// when the view was created.
		Map<String, String> m = new HashMap<String, String>();
		m.put("USER_ID", mUserId);
		m.put("pageSize", String.valueOf(pageSize));
		m.put("pageNo", String.valueOf(pageNo));
		// A request goes out while the page count is unknown or pageNo has not passed it. Example:
		// totalPage 2 lets pages 1 and 2 through; at pageNo 3 the else branch runs.
		if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
			isReshing = true;
			new RemotePostService(mContext, new RemotePostService.IPostTask() {

				@Override
				public void callBack(String bizResult, String jsonObj) {
					// Indicators stop before parsing so a thrown exception or a failing rtnCode
					// cannot leave them spinning.
					lvContent.onRefreshBottomComplete();
					lvContent.onRefreshComplete();
					LogUtil.log(TAG, "body" + jsonObj);
					LogUtil.log(TAG, bizResult);
					isReshing = false;

					// An empty result makes the JSONObject constructor below throw too, so the
					// catch adds a data-error toast.
					if (TextUtils.isEmpty(bizResult)) {
						DialogUtil.toast(mContext, "网络异常");
					}

					try {
						JSONObject jsonPackage = new JSONObject(bizResult);

						java.lang.String rtnCode = jsonPackage
								.getString("rtnCode");
						java.lang.String rtnMsg = jsonPackage
								.getString("rtnMsg");

						// Other rtnCode values change nothing: no merge, no page advance and no
						// message.
						if ("000000".equals(rtnCode)) {
							// The response body in jsonObj, not bizResult, holds the paged
							// question data parsed here.
							CityQuestionDetailActivity.RequestCityAnswerResponse response = gson.fromJson(jsonObj,
									CityQuestionDetailActivity.RequestCityAnswerResponse.class);
							totalPageNo = response.totalPage;
							totalRecords = response.totalRecord;
							List<CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion> resultList = response.resultListOrEmpty();

							List<CityQuestionModel> modelList = new ArrayList<CityQuestionModel>();
							for (CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion question : resultList) {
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
								// A null or empty number simply leaves the avatar path unset.
								if (!TextUtils.isEmpty(question.phone_num)) {
									model.setOwnerAvatarPath(FileUtil
											.getLocalAvatarPath(
													mContext.getApplicationContext(),
													question.phone_num,
													FileUtil.INDEX_SMALL));
								}
								model.setOwnerAddress(question.city_name);
								model.setModifiedTime(question.create_time);
								// Sort time is taken from create_time, so the list order follows
								// creation time.
								model.setSortTime(question.create_time);
								model.setAddress(question.address);
								model.setPushCount(question.pushCount);
								model.setQuestionScope(question.question_scope);
								// Flags mark the row as asked by this user; the answered list
								// stores IsMyQuestion 0, IsSos -1 and IsMyanswer 1 instead.
								model.setIsMyQuestion(1);
								model.setIsSos(0);
								model.setIsMyanswer(0);
								model.setLocalAnswer(0);
								model.setTimeRemaining(question.timeRemaining);
								model.setImgUrls(question.image_url);
								model.setAnswerCount(question.answer_count);
								modelList.add(model);
								// Merged into the visible list per row; the batch goes to the
								// database after the loop.
								insertNewMsg(model);
							}
							// No rows means pageNo stays put and the same page is asked for again
							// on the next bottom refresh.
							if (modelList.size() > 0) {
								CityQuestionDbAdapter.getInstance(mContext)
										.updateCityQuestionThreadList(modelList);
								pageNo++;
								if (list != null && list.size() > 0) {
									// The adapter is built only once a result leaves list
									// non-empty.
									if (adapter == null) {
										adapter = new MyCityQuestionListAdapter(
												mContext, list);
										lvContent.setAdapter(adapter);
									}
									adapter.notifyDataSetChanged();
								}
							}
							lvContent.onRefreshBottomComplete();
							lvContent.onRefreshComplete();
							showDefaultImage();
						}

					} catch (Exception e) {
						e.printStackTrace();
						DialogUtil.toast(getActivity(), "数据错误");
					}
				}

			}).execute(GTServerConfig.getDrawUrl(), "CW0229", "{}",
					gson.toJson(m));
		} else {
			// Beyond the known last page there is no request, so indicators stop here and a
			// no-more-data toast appears.
			showDefaultImage();
			lvContent.onRefreshBottomComplete();
			lvContent.onRefreshComplete();
			DialogUtil.toast(getActivity(), "没有更多数据");
		}
	}

	/**
	 * 从数据库读取数据并刷新列表
	 *
	 * @param restore true时从起始读取到当前页的数据；false时按pageNo读取一页并拉取远程数据
	 */
	private void refreshThreadList(boolean refreshThreadsFromPageOne,
			boolean restore) {
		// Local page index sits one below pageNo: pageNo 2 reads local page 1 with pageSize rows.
		int reqStartPage = pageNo - 1;
		List<CityQuestionModel> updateList = null;
		if (restore) {
			// Restore reloads everything up to the current page, e.g. pageNo 2 asks for 20 rows
			// from 0, without contacting the server.
			updateList = CityQuestionDbAdapter.getInstance(mContext)
					.getMyQuestionThreadByPage(0, pageNo * pageSize);
		} else {
			updateList = CityQuestionDbAdapter.getInstance(mContext)
					.getMyQuestionThreadByPage(reqStartPage, pageSize);
		}
		if (updateList != null) {
			// Peers already in list are replaced in place, so rows found both locally and remotely
			// show once.
			for (CityQuestionModel item : updateList) {
				insertNewMsg(item);
			}
		}
		if (list != null && list.size() > 0) {
			if (adapter == null) {
				adapter = new MyCityQuestionListAdapter(mContext, list);
				lvContent.setAdapter(adapter);
			} else {
				// An existing adapter is attached again and given list before it is notified.
				lvContent.setAdapter(adapter);
				adapter.setDataSource(list);
			}
			adapter.notifyDataSetChanged();
		}
		if (!restore) {
			// The server fetch for the same pageNo follows the local display.
			getRemoteList();
		}
	}

	private void showDefaultImage() {
		if (list.size() <= 0) {
			ivDefault.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
		} else {
			ivDefault.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void findView() {
		ivDefault = ll.findViewById(R.id.ivDefault);
		lvContent = (StrengthenListView) ll.findViewById(R.id.lvContent);
		lvContent.setOnItemClickListener(this);
		// A bottom refresh repeats the same local-then-remote load for the next page.
		lvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

			@Override
			public void onRefreshBottom() {
				refreshThreadList(false, false);
			}
		});
		// First load when the view is set up.
		refreshThreadList(true, false);
	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}



	/**
	 * 通过时间比较将该消息加入对应的ThreadList位置，
	 * 已存在相同peer的数据时原位替换
	 */
	public void insertNewMsg(CityQuestionModel question) {

		// Questions with no sort time are skipped and never reach the list.
		String sortTime = question.getSortTime();
		if (sortTime != null) {
			long timeStamp = DateUtil.getMillisTime(sortTime);
			int index = 0;
			int insertAt = -1;
			// The whole list is scanned even after an insert point is found, since a matching peer
			// can sit further down; a match is swapped in at its index and keeps that position.
			for (CityQuestionModel temp : list) {
				if (question.getPeer().equalsIgnoreCase(temp.getPeer())) {
					list.remove(index);
					list.add(index, question);
					return;
				} else if (insertAt < 0 && timeStamp > DateUtil.getMillisTime(temp.getSortTime())) {
					insertAt = index;
				}
				index++;
			}
			// No older row found means the question is appended at the end.
			list.add(insertAt < 0 ? index : insertAt, question);
		}
	}



	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {

		return false;
	}



	@Override
	protected void setListener() {

	}

	@Override
	public void onClick(View v) {
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		ll = (FrameLayout) inflater.inflate(R.layout.my_city_question_list,
				container, false);
		// Without an active profile mUserId stays null.
		ProfileModel account = AccountListCache.getInstance(mContext).getActiveProfile();
		if (account != null) {
			mUserId = account.getSysUserId();
		}
		return ll;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the list header
		if (list != null && list.size() > 0 && position >= 1 && position - 1 < list.size() ) {
			// The qid extra carries the peer, which the server callback fills with the question id
			// as a string.
			Intent i = new Intent(getActivity(), CityQuestionDetailActivity.class);
			String pramam = list.get(position-1).getPeer();
			i.putExtra("qid",pramam);
			startActivity(i);
		}
	}
	
}
