/*
 * Shows the current user's question threads as a list, newest sort time first, backed by the local
 * question-thread table and refreshed from the server one page at a time. findView fills the list
 * from the database, then asks the server when the network is up and the app-wide syncQuestion
 * flag is set. queryMyQuestion turns each returned item into a QuestionThreadModel, writes the
 * batch through QuestionDbAdapter and merges a database page back into the list. A content
 * observer on the question-thread URI calls refreshAllThreadList whenever that table changes, and
 * onDestroyView removes it. The in-memory list, pageNo and totalPageNo are shared by all these
 * paths.
 */
package com.dalnovex.goutong.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.RequestAnswerActivity;
import com.dalnovex.goutong.activity.TreasureBoxActivity;
import com.dalnovex.goutong.adapter.MyQuestionAnswerAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.DBTableQuestionThread;
import com.dalnovex.goutong.dbadpter.QuestionDbAdapter;
import com.dalnovex.goutong.model.MyRequestAnswerResponse;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QuestionThreadList;
import com.dalnovex.goutong.model.QuestionThreadModel;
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
 * 我的问答列表显示
 * 
 */
public class QuestionAnswerListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private final static String TAG = QuestionAnswerListFragment.class
			.getSimpleName();
	public LinearLayout llTitlebar;
	private ImageView ivDefault;
	private LayoutInflater mInflater;
	private LinearLayout ll;
	private FrameLayout flContent;
	private String mUserId;
	private MyQuestionAnswerAdapter adapter;
	private StrengthenListView lvContent;
	private ThreadObserver mObserver;

	private Gson gson = new Gson();
	/**
	 * Single in-memory list handed to the adapter; every path changes this object in place and
	 * passes the same instance back through setDataSource.
	 */
	private QuestionThreadList<QuestionThreadModel> list = new QuestionThreadList<QuestionThreadModel>();

	/**
	 * Page number sent to the server, starting at 1; it only grows, on a bottom refresh with the
	 * network up, and is never reset in this class.
	 */
	private int pageNo = 1;
	/**
	 * Zero means no server reply has set it yet, which queryMyQuestion treats as permission to
	 * fetch.
	 */
	private int totalPageNo = 0; // 总页数
	private int totalRecords = 0; // 总条数
	private final int pageSize = 10;// 页数控制

	private int currentPosintion;// 保存刷新前加载位置

	private boolean isReshing = false;

	/**
	 * 初始化所有已存储到数据库中的消息 每次收到新消息后调用
	 */
	private void refreshAllThreadList() {
		// Re-reads pageNo * pageSize rows (30 when pageNo is 3), so every page loaded so far is
		// covered, not only the latest one.
		List<QuestionThreadModel> threadModels = QuestionDbAdapter.getInstance(
				getActivity()).getQuestionThreadByPage(1, 0, pageNo * pageSize);
		if (threadModels != null) {
			// Drops the first list entry for each peer that came back from the database, so
			// insertNewMsg re-places it by its possibly changed sort time instead of keeping a
			// stale copy.
			for (QuestionThreadModel model : threadModels) {
				int i = 0;
				for (QuestionThreadModel model2 : list) {
					if (model.getPeer().equalsIgnoreCase(model2.getPeer())) {
						list.remove(i);
						break;
					}
					i++;
				}
			}

			for (QuestionThreadModel model : threadModels) {
				insertNewMsg(model);
			}
			// With an empty list the adapter is left untouched, so the rows already on screen stay
			// until another change arrives.
			if (list == null || list.size() <= 0)
				return;

			if (this.adapter == null) {
				adapter = new MyQuestionAnswerAdapter(getActivity(), list);
				this.lvContent.setAdapter(adapter);
			} else {
				this.adapter.setDataSource((list));
			}

			this.adapter.notifyDataSetChanged();
		}
	}

	private boolean isqueryFromNetEnd = false;

	/**
	 * Registers the database observer only after a network query has stored its results; a message
	 * arriving before that does nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (isqueryFromNetEnd) {
				// 注册数据库监听
				registerObserver();
			}
		}

	};

	/**
	 * 注册数据库观察者
	 */
	private void registerObserver() {
		// A message with what 0 re-merges the list from the database and, when the host is
		// TreasureBoxActivity, updates its unread notice; other codes are ignored.
		this.mObserver = new ThreadObserver(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					refreshAllThreadList();

					if (getActivity() != null
							&& getActivity() instanceof TreasureBoxActivity) {
						((TreasureBoxActivity) getActivity())
								.setUnreadNotice();
					}
					break;
				default:
					break;
				}
			}
		});

		// Passing true also reports changes to URIs below the table URI, not only the exact one.
		getActivity().getContentResolver().registerContentObserver(
				DBTableQuestionThread.URI_TABLE_QUESTION_THREAD, true,
				this.mObserver);

	}

	/**
	 * Builds, but does not store, a thread model for one server item; the caller persists the
	 * whole batch with IUMultiQuestionThread. Unread count, last answer id and requested flag all
	 * start at 0.
	 */
	private QuestionThreadModel saveMessageToDb(String peer, String subject,
			String content, String createTime, String modifiedTime,
			String sortTime, String ownerMsisdn, String systemUid, int status,
			String nickName, int isMyQuestion) {
		// Without an owner phone number the avatar path is an empty string rather than null.
		String avatarPath = ownerMsisdn != null ? FileUtil
				.getLocalAvatarPath(getActivity(), ownerMsisdn,
						FileUtil.INDEX_SMALL) : "";
		QuestionThreadModel threadModel = new QuestionThreadModel();
		threadModel.setCreateTime(createTime);
		threadModel.setQuestionTitle(subject);
		threadModel.setLastTextContent(content);
		threadModel.setNickName(nickName);
		threadModel.setPeer(peer);
		threadModel.setLastAnswerID(0);
		threadModel.setOwnerMsisdn(ownerMsisdn);
		threadModel.setModifiedTime(modifiedTime);
		threadModel.setSortTime(sortTime);
		threadModel.setOwnerAvatarPath(avatarPath);
		threadModel.setUnreadCount(0);
		threadModel.setIsMyQuestion(isMyQuestion);
		threadModel.setSystemUid(systemUid);
		threadModel.setQuestionStatus(status);
		threadModel.setHaveRequested(0);

		return threadModel;
	}

	/**
	 * Shows the "no question" image in place of the list whenever the list is empty, whether
	 * nothing was loaded or a query failed.
	 */
	private void showDefaultImage() {
		if (list != null && list.size() > 0) {// 有问题列表
			ivDefault.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
		} else {// 无问题列表
			ivDefault.setImageResource(R.drawable.default_noquestion);
			ivDefault.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
		}
	}

	public QuestionAnswerListFragment() {

	}

	@Override
	protected void setListener() {

	}

	@Override
	protected void findView() {
		// flContent is created in onCreateView, so this must run after the view is inflated.
		ivDefault = (ImageView) flContent.findViewById(R.id.ivDefault);
		lvContent = (StrengthenListView) flContent.findViewById(R.id.lvContent);
		lvContent.setOnItemClickListener(this);
		lvContent
				.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

					@Override
					public void onRefreshBottom() {
						// Without network the page number stays put, so the next successful pull
						// asks for the same page again; queryMyQuestion then only shows the
						// offline toast.
						if (((AppContext) getActivity().getApplicationContext())
								.getNetworkAvailable()) {
							pageNo++;
						}
						currentPosintion = list.size();
						queryMyQuestion();
					}
				});

		// Loads the first page from the local table before any network call, so stored threads
		// appear even offline.
		List<QuestionThreadModel> threadModels = QuestionDbAdapter
				.getInstance(getActivity()).getQuestionThreadByPage(1,
						pageNo - 1, pageSize);
		if (threadModels != null) {
			for (QuestionThreadModel model : threadModels) {
				list.add(model);
			}
		}

		if (list != null && list.size() > 0) {
			if (this.adapter == null) {
				adapter = new MyQuestionAnswerAdapter(getActivity(), list);
				this.lvContent.setAdapter(adapter);
			} else {
				this.adapter.setDataSource((list));
			}
			this.adapter.notifyDataSetChanged();
		}

		// 1、判断网络是否可用 2、syncQuestion - 判断是否需要联网

		if (((AppContext) getActivity().getApplicationContext())
				.getNetworkAvailable()
				&& ((AppContext) getActivity().getApplicationContext()).syncQuestion) {// 联网
			// Goes online only while syncQuestion is still set; the flag is cleared after the
			// first reply that carries questions.
			queryMyQuestion();
		}

		// Registered unconditionally, so local database changes refresh the list even when no
		// network query runs.
		registerObserver();

	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	/**
	 * 按照会话创建时间先后顺序依次插入到列表中
	 * 
	 * @param thread
	 */
	public void insertNewMsg(QuestionThreadModel thread) {
		// Threads without a sort time are ignored and never added.
		String time = thread.getSortTime();
		if (time != null) {
			long timeLong = DateUtil.getMillisTime(time);
			int position = 0;
			for (int i = 0; i < list.size(); i++) {
				if (thread.getPeer().equalsIgnoreCase(list.get(i).getPeer())) {
					list.remove(i);
					break;
				}
			}
			for (QuestionThreadModel model : list) {
				// The first entry with the same peer was removed above; a second one, if the list
				// held one, is replaced where it stands.
				if (thread.getPeer().equalsIgnoreCase(model.getPeer())) {
					list.remove(position);
					list.add(position, thread);
					return;
				}
				// Strict greater-than puts the new thread before the first older one and after any
				// with the same time; e.g. with existing 10:00, 09:00, 08:00 a new 09:00 lands at
				// position 2.
				if (timeLong > DateUtil.getMillisTime(model.getSortTime())) {
					list.add(position, thread);
					return;
				}
				position++;
			}

			// Reached when every entry is at least as new, so the thread goes to the end.
			list.add(position, thread);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		ProfileModel activePerson = AccountListCache.getInstance(mContext)
				.getActiveProfile();
		if (null != activePerson) {
			mUserId = activePerson.getSysUserId();
		}
		// Inflated without attaching; -1 means MATCH_PARENT for both width and height.
		flContent = (FrameLayout) inflater.inflate(R.layout.treasureboxlist,
				container, false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				-1, -1);
		flContent.setLayoutParams(layoutParams);

		// Adds a 100-pixel black strip straight into the container before the returned content is
		// attached, and clears the container's padding.
		TextView spaceView = new TextView(mContext);
		LinearLayout.LayoutParams spaceLayParams = new LinearLayout.LayoutParams(
				-1, 100);
		spaceView.setLayoutParams(spaceLayParams);
		spaceView.setBackgroundColor(mContext.getResources().getColor(
				R.color.black));
		container.addView(spaceView);

		container.setPadding(0, 0, 0, 0);
		container.setBackgroundResource(R.color.white);
		return flContent;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The observer exists only after findView or mHandler has registered it, hence the null
		// check.
		if (null != this.mObserver) {
			getActivity().getContentResolver().unregisterContentObserver(
					this.mObserver);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mContext, RequestAnswerActivity.class);
		// The click position is one greater than the list index, so position 1 maps to
		// list.get(0).
		QuestionThreadModel model = list.get(position - 1);
		String qid = model.getPeer();
		// Peers built from server data are "question" plus the id, and the eight-character prefix
		// is cut off here, e.g. "question42" becomes "42".
		qid = qid.substring(8, qid.length());
		intent.putExtra("qid", qid);
		startActivity(intent);
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * 我的问答 查询方法
	 */
	public void queryMyQuestion() {
		// Offline: ends both refresh animations so the list view does not stay in its loading
		// state, and returns without a request.
		if (!((AppContext) getActivity().getApplicationContext())
				.getNetworkAvailable()) {
			// 未打开网络连接
			DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			this.lvContent.onRefreshBottomComplete();
			this.lvContent.onRefreshComplete();
			showDefaultImage();
			return;

		}

		Map<String, String> data = new HashMap<String, String>();
		data.put("USER_ID", mUserId);
		data.put("pageSize", String.valueOf(pageSize));
		data.put("pageNo", String.valueOf(pageNo));
		// Example: after a reply with totalPage 3, pulling up moves pageNo to 4, which stops here
		// with the "no more data" toast; a negative totalPageNo also stops here, while 0 lets the
		// first request through.
		if (totalPageNo <= 0 || pageNo > totalPageNo) {
			if (totalPageNo == 0) {
			} else {
				// 已加载到最后一页，不再联网请求
				showDefaultImage();
				this.lvContent.onRefreshBottomComplete();
				this.lvContent.onRefreshComplete();
				DialogUtil.toast(mContext, "没有更多数据");
				return;
			}

		}
		isReshing = true;
		RemotePostService rps = new RemotePostService(mContext,
				new RemotePostService.IPostTask() {
					@Override
					public void callBack(String response, String data) {
						
						// Both refresh indicators are cleared first, so they stop even when
						// parsing below fails.
						lvContent.onRefreshBottomComplete();
						lvContent.onRefreshComplete();
						LogUtil.log(TAG, data);
						LogUtil.log(TAG, response);
						isReshing = false;
						try {
							JSONObject jsonResponse = new JSONObject(response);
							// getString throws when rtnCode or rtnMsg is missing, which lands in
							// the catch and shows the default image.
							String code = jsonResponse.getString("rtnCode");
							jsonResponse.getString("rtnMsg");
							// Any code other than "000000" leaves the list as it is.
							if (!"000000".equals(code)) {

							} else {
								// The status fields come from the first argument, but the page
								// data is parsed from the second.
								MyRequestAnswerResponse requestResponse = gson
										.fromJson(data,
												MyRequestAnswerResponse.class);
								totalPageNo = requestResponse.totalPage;
								totalRecords = requestResponse.totalRecord;

								List<MyRequestAnswerResponse.RequestAnswerItem> questions = requestResponse.resultList;
								if (questions != null && questions.size() > 0) {
									List<QuestionThreadModel> models = new ArrayList<QuestionThreadModel>();
									for (MyRequestAnswerResponse.RequestAnswerItem question : questions) {
										if (question == null) {
											continue;
										}

										// Peer is "question" plus the server id, matching what
										// onItemClick strips, and look_time becomes the sort time
										// that orders the list.
										models.add(saveMessageToDb(
												"question"
														+ question.question_id,
												question.title,
												question.content,
												question.create_time,
												question.update_time,
												question.look_time,
												question.phone_num,
												question.user_id,
												question.status,
												question.nick_name, 1));
									}

									QuestionDbAdapter.getInstance(getActivity())
											.IUMultiQuestionThread(models);

									// Lets mHandler register the observer when it next gets a
									// message.
									isqueryFromNetEnd = true;

									// Reads back the page at offset pageNo - 1, the same offset
									// used when the list is first filled.
									List<QuestionThreadModel> items = QuestionDbAdapter
											.getInstance(getActivity())
											.getQuestionThreadByPage(1,
													pageNo - 1, pageSize);
									
									// A null page returns before showDefaultImage runs and before
									// syncQuestion is cleared.
									if (items == null) {
										return;
									}
									for (QuestionThreadModel model : items) {
										insertNewMsg(model);
									}
									if (list != null && list.size() > 0) {
										if (adapter == null) {
											adapter = new MyQuestionAnswerAdapter(
													getActivity(), list);
											lvContent.setAdapter(adapter);
										} else {
											adapter.setDataSource((list));
										}
										adapter.notifyDataSetChanged();
									}

									((AppContext) getActivity()
											.getApplicationContext()).syncQuestion = false;
								}
								
							}
							
							showDefaultImage();
						} catch (Exception e) {
							showDefaultImage();
							e.printStackTrace();
						}
					}
				}, false, true, 0);
		// The request body is the JSON form of the map holding USER_ID, pageSize and pageNo.
		rps.execute(GTServerConfig.getDrawUrl(), "CW0213", "{}",
				gson.toJson(data));
	}
}
