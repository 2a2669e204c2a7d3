/*
 * Shows a paged list of city questions, filled by a remote query when the network is available and
 * from the local main question table when not. findView wires the pull-down and bottom-load
 * listeners and starts the first load through refreshThreadList, which shows the current list and
 * then lets getRemoteList pick the online or offline path. Both paths feed every question through
 * insertNewMsg into the one shared list, which keeps pinned rows first and each group newest
 * first, while pageNo advances only after a page actually brought rows. Tapping a row opens the
 * detail screen with request code 100, and onActivityResult writes the returned answer count back
 * into the list and the database.
 */
package com.dalnovex.goutong.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.activity.SendCityQuestionActivity;
import com.dalnovex.goutong.adapter.CityQuestionListAdapter;
import com.dalnovex.goutong.adapter.NewCityBusinessListAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.dbadpter.MainCityQuestionDbAdapter;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.friend.SelfProfileFragment;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.CityQuestionThreadList;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.serveragent.AgentElements;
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

public class NewCityBusinessFragment extends BaseFragment
		implements
			AdapterView.OnItemClickListener,
			View.OnClickListener,
			CityQuestionListAdapter.RequestItemEventListener {

	private final static String TAG = NewCityBusinessFragment.class
			.getSimpleName();
	/**
	 * Row restored with setSelection after loads: 0 after a pull-down refresh, or the old list
	 * size after a bottom load, so the view stays where the new rows begin.
	 */
	private int currentPosintion;
	private LinearLayout flContent;
	private RelativeLayout ivDefault;
	private StrengthenListView lvContent;
	private NewCityBusinessListAdapter adapter;
	private LayoutInflater mInflater;
	private String mUserId;
	private String mcithyCode;
	private LinearLayout ll;

	private Gson gson = new Gson();
	/**
	 * The single list shared by the adapter, both load paths and insertNewMsg; it is kept ordered
	 * and free of duplicate peers by insertNewMsg.
	 */
	private CityQuestionThreadList<CityQuestionModel> list = new CityQuestionThreadList<CityQuestionModel>();
	/**
	 * 1-based number of the next page to fetch; it grows by one only after a page, remote or
	 * local, returned at least one question.
	 */
	private int pageNo = 1;// 当前页码
	/**
	 * Set from each successful response; 0 means no response has arrived yet, which
	 * queryTreasureList treats as permission to request.
	 */
	private int totalPageNo = 0;// 总页数
	private int totalRecords = 0;// 总记录数
	private final int pageSize = 10;// 分页大小

	/**
	 * Set true when a remote request starts and false when its callback runs.
	 */
	private boolean isReshing = false;

	private boolean isqueryFromNetEnd = false;
	/**
	 * Passed to RemotePostService as its progress flag; it starts true and is set false once the
	 * list holds rows, and nothing here sets it back.
	 */
	private boolean mIsProgress = true;

	/*
	 * 从数据库按页读取本地保存的问题列表并插入到显示列表中
	 */
	private void getLocalQuestions(int page) {
		// Local pages are 0-based while pageNo is 1-based, so pageNo 1 reads database page 0; a
		// page below 1 reads nothing.
		int mainPage = page - 1;
		if (mainPage >= 0) {
			MainCityQuestionDbAdapter mainDb = MainCityQuestionDbAdapter
					.getInstance(mContext);
			List<CityQuestionModel> cityQuestions = mainDb
					.getMainQuestionThreadByPage(mainPage, pageSize);
			if (cityQuestions != null) {
				for (CityQuestionModel question : cityQuestions) {
					insertNewMsg(question);
				}
				if (cityQuestions.size() > 0) { // 如果相应本地存储中存在未问题数据，则页码加一
					pageNo++;
				}
			}

		}
	}

	/**
	 * isScroll is true only for a pull-down refresh. Online, this only starts the request and the
	 * callback fills the list; offline, the next local page is read at once and the refresh
	 * indicators are closed here.
	 */
	private void getRemoteList(boolean isScroll) {
		AppContext appAApp = (AppContext) mContext.getApplicationContext();
		if (appAApp.getNetworkAvailable()) {
			queryTreasureList(isScroll);
			lvContent.setSelection(currentPosintion);
		} else {
			getLocalQuestions(pageNo);
			if (list != null && list.size() > 0) {
				// The adapter is created on the first data and reused later, since it holds this
				// same list and notifyDataSetChanged shows later inserts.
				if (adapter == null) {
					adapter = new NewCityBusinessListAdapter(mContext, list, this);
					lvContent.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}
			showDefaultImage();
			lvContent.onRefreshBottomComplete();
			lvContent.onRefreshComplete();
			lvContent.setSelection(currentPosintion);
		}
	}

	private void queryTreasureList(final boolean isScroll) {
		Map<String, String> map = new HashMap<String, String>();
		StringBuffer sb = new StringBuffer();
		// A pull-down refresh restarts at page 1; whether the old rows are dropped is decided in
		// the callback.
		if (isScroll && list != null) {
			pageNo = 1;
		}
		map.put("USER_ID", mUserId);
		map.put("CITY_CODE", mcithyCode);
		map.put("pageSize", String.valueOf(pageSize));
		map.put("pageNo", String.valueOf(pageNo));
		map.put("REMOTE_INCLUSION", "");
		// Requests only while the total is unknown (0) or pageNo has not passed it; with totalPage
		// 3, pages 1 to 3 are fetched, and at pageNo 4 the else branch just closes the refresh
		// indicators.
		if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
			isReshing = true;
			if (list != null && list.size() > 0) {
				mIsProgress = false;
			}
			RemotePostService mPostService = new RemotePostService(mContext,
					mIsProgress, new RemotePostService.IPostTask() {

						@Override
						public void callBack(String result, String body) {
							lvContent.onRefreshBottomComplete();
							lvContent.onRefreshComplete();
							LogUtil.log(TAG, "body" + body);
							LogUtil.log(TAG, result);
							isReshing = false;
							// An empty result only adds a toast; parsing it below then fails and
							// lands in the catch, so the list is not changed.
							if (TextUtils.isEmpty(result)) {
								DialogUtil.toast(mContext, "网络异常");
							}
							// 解析
							try {
								JSONObject json = new JSONObject(result);
								String rtnCode = json.getString("rtnCode");
								String rtnMsg = json.getString("rtnMsg");
								// Only rtnCode 000000 is handled; any other code leaves the list
								// and pageNo untouched, though the indicators were already closed
								// above.
								if ("000000".equals(rtnCode)) {
									CityQuestionDetailActivity.RequestCityAnswerResponse queryAnswerResp = gson
											.fromJson(
													body,
													CityQuestionDetailActivity.RequestCityAnswerResponse.class);
									// 总页数
									totalPageNo = queryAnswerResp.totalPage;
									// 总记录数
									totalRecords = queryAnswerResp.totalRecord;
									List<CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion> cityQuestions = queryAnswerResp.resultListOrEmpty();
									List<CityQuestionModel> questionThreads = new ArrayList<CityQuestionModel>();
									// A pull-down that returns no rows keeps the old rows instead
									// of clearing to an empty list.
									if (isScroll && cityQuestions != null
											&& cityQuestions.size() > 0) {// 如果是下拉刷新则 把所有本地的数据清空
										list.clear();
									}
									for (CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion question : cityQuestions) {
										CityQuestionModel questionThread = new CityQuestionModel();
										questionThread.setPeer(String
												.valueOf(question.id));
										questionThread
												.setSystemUid(question.user_id);
										questionThread
												.setQuestionTitle(question.content);
										questionThread
												.setReviewStatus(question.review_status);
										questionThread.setUnreadCount(0);
										questionThread
												.setCreateTime(question.create_time);
										questionThread
												.setSolveStatus(question.solve_status);
										questionThread.setPrice(question.price);
										questionThread
												.setNickName(question.nick_name);
										questionThread
												.setOwnerMsisdn(question.phone_num);
										// An avatar path is built from the phone number only when
										// one exists; otherwise none is set.
										if (!TextUtils.isEmpty(question.phone_num)) {
											questionThread
													.setOwnerAvatarPath(FileUtil
															.getLocalAvatarPath(
																	mContext
																			.getApplicationContext(),
																	question.phone_num,
																	FileUtil.INDEX_SMALL));
										}
										questionThread
												.setOwnerAddress(question.city_name);
										questionThread
												.setModifiedTime(question.create_time);

										// Pinned questions sort by topUpdateTime when the server
										// sends one, others by create_time, and insertNewMsg
										// orders rows by this sort time.
										if (question.topUpdateTime == null) {
											questionThread
													.setSortTime(question.create_time);
										} else {
											questionThread
													.setSortTime(question.topUpdateTime);
										}

										questionThread.setAddress(question.address);
										questionThread
												.setPushCount(question.pushCount);
										questionThread
												.setQuestionScope(question.question_scope);
										// These per-user flags are zeroed for every server row in
										// this list.
										questionThread
												.setIsMyQuestion(0);
										questionThread
												.setIsSos(0);
										questionThread
												.setIsMyanswer(0);
										questionThread
												.setLocalAnswer(0);
										questionThread
												.setIsTop(question.isTop);
										questionThread
												.setTimeRemaining(question.timeRemaining);
										questionThread
												.setImgUrls(question.image_url);
										questionThread
												.setAnswerCount(question.answer_count);

										questionThreads.add(questionThread);
										// Each row goes through insertNewMsg, so a repeated peer
										// is replaced or skipped and the order rule holds, rather
										// than rows being appended in server order.
										insertNewMsg(questionThread);
									}
									// Only a page that produced rows is stored in the main
									// question table and advances pageNo, so an empty or failed
									// page is requested again on the next load.
									if (questionThreads.size() > 0) {
										MainCityQuestionDbAdapter.getInstance(
												mContext)
												.updateMainQuestionThreadList(
														questionThreads);
										pageNo++;
										if (list != null && list.size() > 0) {
											if (adapter == null) {
												adapter = new NewCityBusinessListAdapter(
														mContext, list,
														NewCityBusinessFragment.this);
												lvContent.setAdapter(adapter);
											}
											adapter.notifyDataSetChanged();
										}
									}
									lvContent.onRefreshBottomComplete();
									lvContent.onRefreshComplete();

									// 如果刷新没数据，则显示默认图片
									showDefaultImage();

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			// Sent with operation code CW0234, an empty JSON object and the parameter map
			// serialized by Gson.
			String opUrl = GTServerConfig.getDrawUrl();
			mPostService.execute(opUrl, "CW0234",
					"{}", gson.toJson(map));
		} else {
			showDefaultImage();
			lvContent.onRefreshBottomComplete();
			lvContent.onRefreshComplete();
		}
	}

	/**
	 * refreshThreadList:刷新线程的list. <br/>
	 * 
	 * @param useCache
	 *            是否为下拉刷新（从第一页重新查询）
	 */
	private void refreshThreadList(boolean useCache) {
		// 先用当前列表去显示
		if (list != null && list.size() > 0) {
			// Shows whatever is already in list before any load; an existing adapter is rebound to
			// the view and pointed back at list.
			if (adapter == null) {
				adapter = new NewCityBusinessListAdapter(mContext, list, this);
				lvContent.setAdapter(adapter);
			} else {
				lvContent.setAdapter(adapter);
				adapter.setDataSource(list);

			}
			adapter.notifyDataSetChanged();
		}
		getRemoteList(useCache);
	}

	/***
	 * Method: showDefaultImage
	 * <p>
	 * Description:显示 默认图片
	 * </p>
	 * void
	 */
	private void showDefaultImage() {
		// Exactly one of the placeholder and the list view is visible, chosen only by whether list
		// has rows.
		if (list != null && list.size() > 0) {
			ivDefault.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
		} else {
			ivDefault.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
		}
	}

	// view friend profile

	private void viewFriend(FriendModel friend) {
		// Replaces the main container with the friend's profile and puts it on the back stack, so
		// Back returns here; commitAllowingStateLoss lets the commit go through even after the
		// activity has saved its state.
		FriendProfileFragment friendProfileFragment = new FriendProfileFragment(
				friend.getMsisdn(), friend.getFriendStatus());
		FragmentTransaction fragmentTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack("friendprofilefragment");
		fragmentTransaction.replace(R.id.fragment_container,
				friendProfileFragment);
		fragmentTransaction.commitAllowingStateLoss();

	}

	/**
	 * Same as viewFriend, for a number with no cached friend, opened with the NOTFRIEND status.
	 */
	private void viewNoFriend(String phoneNumber) {
		FriendProfileFragment friendProfileFragment = new FriendProfileFragment(
				phoneNumber, AgentElements.FriendStatus.NOTFRIEND);
		FragmentTransaction fragmentTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack("friendprofilefragment");
		fragmentTransaction.replace(R.id.fragment_container,
				friendProfileFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void viewSelfProfile() {
		SelfProfileFragment selfProfileFragment = new SelfProfileFragment();
		FragmentTransaction fragmentTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack("selfprofilefragment");
		fragmentTransaction.replace(R.id.fragment_container,
				selfProfileFragment);
		fragmentTransaction.commitAllowingStateLoss();

	}

	/**
	 * 隐藏键盘
	 * 
	 * @param activity
	 */
	protected void dismissSoftKeyboard(Activity activity) {

		// Any failure, such as the activity having no focused view, is caught and printed instead
		// of reaching the back-key handler.
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void findView() {
		ivDefault = (RelativeLayout) flContent.findViewById(R.id.ivDefault);
		lvContent = (StrengthenListView) flContent.findViewById(R.id.lvContent);
		lvContent.setOnItemClickListener(this);
		lvContent.setonRefreshListener(new StrengthenListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				AppContext appAApp = (AppContext) mContext
						.getApplicationContext();
				if (appAApp.getNetworkAvailable()) {// 在网路连接的情况下 刷新
					// A pull-down refresh scrolls back to the top after loading.
					currentPosintion = 0;
					// Pinned flags on current rows are reset to 0, so a row stays pinned only if
					// the refreshed server data marks it top again; a differing flag also makes
					// insertNewMsg replace the row.
					for (CityQuestionModel threadModel : list) {
						if (threadModel.getIsTop() == 1) {
							threadModel.setIsTop(0);
						}
					}
					refreshThreadList(true);
				} else {
					// Offline, the pull is cancelled with a toast and the indicators closed,
					// leaving the list as it is.
					DialogUtil.toast(getActivity(), "网络未连接，请稍后再试");
					lvContent.onRefreshBottomComplete();
					lvContent.onRefreshComplete();
				}

			}
		});

		lvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

			@Override
			public void onRefreshBottom() {
				// Remembers where the next page's rows will start, then loads on without resetting
				// pageNo.
				currentPosintion = list.size();
				refreshThreadList(false);

			}
		});
		// 加载本地数据 （默认加载第一页）
		AppContext appAApp = (AppContext) mContext.getApplicationContext();
		// Offline, the first local page is loaded here; refreshThreadList then reads again at
		// whatever pageNo this call left.
		if (!appAApp.getNetworkAvailable()) {
			getLocalQuestions(pageNo);
		}
		refreshThreadList(false);

	}

	@Override
	protected void setListener() {
		flContent.findViewById(R.id.btn_topright).setOnClickListener(this);
		flContent.findViewById(R.id.btn_topright2).setOnClickListener(this);
		flContent.findViewById(R.id.tvrequest).setOnClickListener(this);
		flContent.findViewById(R.id.tvBusinessMsg).setOnClickListener(this);
	}

	@Override
	public String getUmsAgentPageName() {
		return "城事_@我";
	}

	/**
	 * 
	 * Method: insertNewMsg 插入
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param question
	 */
	public void insertNewMsg(CityQuestionModel question) {
		String sortTime = question.getSortTime();
		// A question without a sort time is ignored, since its position can't be computed.
		if (sortTime != null) {
			long modifiedMillis = DateUtil.getMillisTime(sortTime);
			// 先移除本地保存的相简单的questionThread列表数据（避免重复）
			for (CityQuestionModel item : list) {
				// Peers match ignoring case; an identical copy (same pin flag, sort time and
				// answer count) returns with no change, while a changed copy is removed and the
				// new one is inserted below.
				if (question.getPeer().equalsIgnoreCase(item.getPeer())) {
					// 先判断是否是非同一条的消息，如果是 则从list中移除
					if (question.getIsTop() != item.getIsTop()
							|| !question.getSortTime()
									.equals(item.getSortTime())
							|| question.getAnswerCount() != item
									.getAnswerCount()) {
						list.removeQuestionThread(item);
						break;
					} else {
						return;
					}
				}
			}
			// Finds where the question belongs: pinned rows come before unpinned ones, and within
			// the same pin state newer sort times come first, with an equal time placed before the
			// existing row.
			int insertIndex = 0;
			// 应该先判断 置顶的
			int mIsTop = question.getIsTop();
			// Example: list [pinned 100, normal 90, normal 50] and a new normal question at 70:
			// the pinned row is skipped (index 1), 70 < 90 moves on (index 2), 70 >= 50 stops, so
			// it lands between 90 and 50.
			for (CityQuestionModel threadInList : list) {// 查找插入位置
				long modifiedTimeMillsInList = DateUtil.getMillisTime(threadInList
						.getSortTime());
				int mIsTopInList = threadInList.getIsTop();
				// A pinned question stops at the first unpinned row.
				if (mIsTop > mIsTopInList) {
					break;
				}
				if (mIsTop == mIsTopInList && mIsTop == 1) {// 同时为1时

					if (modifiedMillis >= modifiedTimeMillsInList) {
						break;
					}
					insertIndex++;
				} else if (mIsTop < mIsTopInList) {
					insertIndex++;
				} else {
					if (modifiedMillis >= modifiedTimeMillsInList) {
						break;
					}
					insertIndex++;
				}
			}
			list.addAllQuestionThread(insertIndex, question);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 100 is the request code onItemClick uses to open the detail screen.
		case 100:
			// HelpHerActivity's 101 (from a card) carries no data.
			if (resultCode == 101 && data != null) {
				List<CityQuestionModel> changedThreads = new ArrayList<CityQuestionModel>();
				// The returned answer count, 0 when the extra is missing, replaces the count on
				// the first row with that question id, and only that row is saved to the main
				// table.
				String questionId = data.getStringExtra("question_id");
				int answerCount = data.getIntExtra("answer_count", 0);
				// 回显详细页面返回的已答数量
				for (CityQuestionModel threadModel : list) {
					if (questionId.equals(threadModel.getPeer())) {
						threadModel.setAnswerCount(answerCount);
						changedThreads.add(threadModel);
						break;
					}
				}
				if (changedThreads.size() > 0) {
					MainCityQuestionDbAdapter.getInstance(mContext)
							.updateMainQuestionThreadList(changedThreads);
				}
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.mInflater = mInflater;
		// 获取 用户 userId,cityCode
		ProfileModel activeProfile = AccountListCache.getInstance(mContext)
				.getActiveProfile();
		// Without an active profile, the user id and city code stay null in every request map.
		if (activeProfile != null) {
			mUserId = activeProfile.getSysUserId();
			// The city code sent with each request is the profile's getCountry value.
			mcithyCode = activeProfile.getCountry();
		}
		flContent = (LinearLayout) mInflater.inflate(R.layout.new_city_business_list_layout, container, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		flContent.setLayoutParams(lp);
		return flContent;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mContext, CityQuestionDetailActivity.class);
		// Adapter position p maps to list index p-1, so position 1 opens list.get(0).
		CityQuestionModel questionModel = list.get(position-1);
		intent.putExtra("qid", String.valueOf(questionModel.getPeer()));
		CityQuestionDbAdapter cityQuestionDbAdapter = CityQuestionDbAdapter.getInstance(getActivity());
		// The whole model is attached only when the question table has no thread for this peer;
		// otherwise only qid is sent.
		if(cityQuestionDbAdapter.getQuestionThreadModel(questionModel.getPeer()) == null){
			intent.putExtra("threadModel", questionModel);
		}

		((MainActivity) mContext).startActivityForResult(intent,100);
	}

	// 监听返回键
	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissSoftKeyboard(getActivity());
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			// With one back stack entry or none the activity finishes; otherwise the top entry is
			// popped.
			if (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() <= 1) {
				getActivity().finish();
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		case R.id.btn_topright:
			// Opens the tag settings screen in the shared container, with Back returning here.
			SetLikeTagFragment setLikeTagFragment = new SetLikeTagFragment();
			FragmentTransaction fragmentTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container,
					setLikeTagFragment);
			fragmentTransaction.addToBackStack("SetLikeTagFragment");
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case R.id.btn_topright2:// 问城事
			startActivity(new Intent(mContext, SendCityQuestionActivity.class));
			break;
		case R.id.tvrequest:// @我: 求助我的问题
		case R.id.tvBusinessMsg:// 帮帮Ta: 城事卡片
			// Both tabs share one transaction chain: the clicked view's id picks the fragment, and
			// the back stack entry has no name.
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, v.getId() == R.id.tvrequest
							? new SosQuestionListFragment() : new CityBusinessFragment())
					.addToBackStack(null).commitAllowingStateLoss();
			break;

		default:
			break;
		}

	}

	@Override
	public void onAvatarClicked(boolean clickByMe, String phoneNumber) {
		if (clickByMe) {// 点击的是自己的头像
			viewSelfProfile();
		} else {
			// Friends are cached under the phone number, "@" and the XMPP address; a hit opens the
			// profile with the cached friend status, a miss opens it as not a friend.
			FriendModel friend = FriendListCache.getInstance(
					getActivity().getApplicationContext()).getFriendByKey(
					phoneNumber + "@" + GTServerConfig.getXmppAddress());
			if (friend != null) {
				viewFriend(friend);
			} else {
				viewNoFriend(phoneNumber);
			}
		}
	}

}
