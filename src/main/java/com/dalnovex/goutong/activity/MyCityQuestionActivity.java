/*
 * Lists the active profile's own city questions, newest first, by merging a local database cache
 * with paged results from a remote service. On create and on each bottom pull, refreshThreadList
 * reads one page from the database into the shared list and then calls querTreasureList. That
 * method posts a request for the next page, and its callback turns each record into a
 * CityQuestionModel, saves the batch to the database and merges it into the same list.
 * insertNewMsg is the only code that changes that list: it replaces an entry with the same peer id
 * or inserts the new one by sort time. onResume rereads every loaded page from the database
 * without a remote call, and tapping a row opens the detail screen.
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

public class MyCityQuestionActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String             TAG             = MyCityQuestionActivity.class.getSimpleName();

	private ThreadObserver                  mObserver;

	private View                            ivDefault;
	private StrengthenListView              lvContent;
	/**
	 * Created lazily the first time the list is non-empty, either from the database read or from
	 * the remote callback.
	 */
	private MyCityQuestionListAdapter      adapter;

	private Resources                       resources;
	private Gson                            gson            = new Gson();
	/**
	 * Next page to fetch, starting at 1; it advances after a remote page returns rows, or when
	 * getRemoteList finds no network.
	 */
	private int                             pageNo          = 1;
	/**
	 * Stays 0 until the first remote response, which means "unknown" to the guard in
	 * querTreasureList; after that it caps pageNo.
	 */
	private int                             totalPageNo     = 0;
	private int                             totalRecords    = 0;
	private final int                       pageSize        = 10;
	private boolean                         isReshing       = false;
	private LayoutInflater                  mInflater;
	private FrameLayout flContent;
	private LinearLayout ll;
	/**
	 * Handed to the adapter as the same object, so in-place changes made by insertNewMsg appear
	 * after notifyDataSetChanged.
	 */
	private CityQuestionThreadList<CityQuestionModel>    list            = new CityQuestionThreadList<CityQuestionModel>();
	private boolean	sendQuestion	=	false;
	private String mUserId;

    @Override
    public void onClick(View view) {
	      switch (view.getId()) {
		      case R.id.btn_topleft:
			       finish();
			      break;
	          default:
	              break;
		  }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = localinflater.inflate(R.layout.my_city_question_list, null);
		llMainContainer.addView(view);
		llMainContainer.setBackgroundResource(R.color.white);
		resources = getResources();
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// With no active profile, mUserId stays null and is still put into the request map as
		// USER_ID.
		ProfileModel profile = AccountListCache.getInstance(this).getActiveProfile();
		if(null != profile){
			mUserId = profile.getSysUserId();
		}
		initViews();
        // Loads local page 1 and then requests remote page 1; onResume also runs right after this
        // and rereads the cache, but insertNewMsg replaces rows by peer, so nothing is duplicated.
        refreshThreadList(true,false);
	}

    /**
     * 从远程获取数据
     */
    private void getRemoteList() {
        if (((AppContext) getApplicationContext()).getNetworkAvailable()) {
            querTreasureList();
        } else {
            // Offline, the remote step is skipped but the page still advances, so the next bottom
            // pull reads the following database page (pageNo 1 becomes 2, and the next startIndex
            // is 1).
            pageNo++;
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
        ivDefault = findViewById(R.id.ivDefault);
        lvContent = (StrengthenListView)findViewById(R.id.lvContent);
        lvContent.setOnItemClickListener(this);
	  	lvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {
	  		@Override
	  		public void onRefreshBottom() {
		        refreshThreadList(false,false);
	  		}});

		tvTitle.setText("我的提问");
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setOnClickListener(this);
		btn_topright.setVisibility(View.GONE);
	}

    /**
     * 分页查询我的提问
     */
    private void querTreasureList() {
        Map<String,String> remoteParams        = new HashMap<String,String>();
        remoteParams.put("USER_ID", mUserId);
        remoteParams.put("pageSize", String.valueOf(pageSize));
        remoteParams.put("pageNo", String.valueOf(pageNo));
        // Requests go out while totalPageNo is unknown (0) or pageNo is within it; with
        // totalPageNo 2 and pageNo 3 the else branch ends the refresh and reports no more data.
        if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
            isReshing   = true;
            RemotePostService remoteService = new RemotePostService(MyCityQuestionActivity.this,
                    new RemotePostService.IPostTask() {
                        @Override
                        public void callBack(String session, String response) {
                            // Both refresh indicators are cleared first, whatever the response
                            // holds.
                            lvContent.onRefreshBottomComplete();
                            lvContent.onRefreshComplete();
                            LogUtil.log(TAG, "body" + response);
                            LogUtil.log(TAG, session);
                            isReshing = false;
                            if (TextUtils.isEmpty(session)) {
                                DialogUtil.toast(MyCityQuestionActivity.this, "网络异常");
                            }
                            try {
                                JSONObject sessionJson = new JSONObject(session);
                                String rtnCode = sessionJson.getString("rtnCode");
                                String rtnMsg = sessionJson.getString("rtnMsg");

                                // Only this rtnCode leads to parsing the body; for any other code
                                // the callback does nothing beyond the completion calls above.
                                if ("000000".equals(rtnCode)) {
                                    CityQuestionDetailActivity.RequestCityAnswerResponse result = gson.fromJson(response, CityQuestionDetailActivity.RequestCityAnswerResponse.class);
                                    totalPageNo = result.totalPage;
                                    totalRecords = result.totalRecord;
                                    // resultListOrEmpty lets an empty or missing result run the
                                    // loop zero times.
                                    List<CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion> resultList = result.resultListOrEmpty();
                                    List<CityQuestionModel> insertList = new ArrayList<>();
                                    for (CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion cq : resultList) {
                                        CityQuestionModel model = new CityQuestionModel();
                                        model.setPeer(String.valueOf(cq.id));
                                        model.setSystemUid(cq.user_id);
                                        model.setQuestionTitle(cq.content);
                                        model.setReviewStatus(cq.review_status);
                                        // Every remotely fetched question is marked as the user's
                                        // own, with no unread messages and not SOS or a local
                                        // answer.
                                        model.setUnreadCount(0);
                                        model.setCreateTime(cq.create_time);
                                        model.setSolveStatus(cq.solve_status);
                                        model.setPrice(cq.price);
                                        model.setNickName(cq.nick_name);
                                        model.setOwnerMsisdn(cq.phone_num);
                                        // A null or empty phone_num leaves the avatar path unset.
                                        if (!TextUtils.isEmpty(cq.phone_num)) {
                                            model.setOwnerAvatarPath(FileUtil.getLocalAvatarPath(getApplicationContext(), cq.phone_num, FileUtil.INDEX_SMALL));
                                        }
                                        model.setOwnerAddress(cq.city_name);
                                        model.setModifiedTime(cq.create_time);
                                        // Sort time is the creation time, which is the key
                                        // insertNewMsg uses for newest-first order.
                                        model.setSortTime(cq.create_time);
                                        model.setAddress(cq.address);
                                        model.setPushCount(cq.pushCount);
                                        model.setQuestionScope(cq.question_scope);
                                        model.setIsMyQuestion(1);
                                        model.setIsSos(0);
                                        model.setIsMyanswer(0);
                                        model.setLocalAnswer(0);
                                        model.setTimeRemaining(cq.timeRemaining);
                                        model.setImgUrls(cq.image_url);
                                        model.setAnswerCount(cq.answer_count);
                                        insertList.add(model);
                                        insertNewMsg(model);
                                    }
                                    // pageNo advances only when the page had rows, so an empty
                                    // page is asked for again on the next pull.
                                    if(insertList.size()>0){
                                        CityQuestionDbAdapter.getInstance(MyCityQuestionActivity.this).updateCityQuestionThreadList(insertList);
                                        pageNo++;
                                        if (list != null && list.size() > 0) {
                                            // The adapter may not exist yet if the database had
                                            // nothing when the screen opened.
                                            if (adapter == null) {
                                                adapter = new MyCityQuestionListAdapter(MyCityQuestionActivity.this, list);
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
                                DialogUtil.toast(MyCityQuestionActivity.this, "数据错误");
                            }
                        }
                    });
            // The parameter map is sent as Gson JSON in the last argument; the fixed service code
            // and the empty JSON object go before it.
            remoteService.execute(GTServerConfig.getDrawUrl(),
                    "CW0229",
                    "{}", gson.toJson(remoteParams));
        } else {
            showDefaultImage();
        	lvContent.onRefreshBottomComplete();
            lvContent.onRefreshComplete();
            DialogUtil.toast(MyCityQuestionActivity.this, "没有更多数据");
        }
    }

    private void refreshThreadList(boolean isFirstRefresh,boolean noNeedQueryRemoteData){
    	List<CityQuestionModel> remainList;
        // pageNo is 1-based, so page 3 gives startIndex 2, and the call below is
        // getMyQuestionThreadByPage(2, 10).
        int startIndex = pageNo - 1;
	    if(noNeedQueryRemoteData){
	    	// Rereads everything loaded so far from the start: with pageNo 3 it asks for (0, 30),
	    	// and a model returned again replaces its old entry rather than being added twice.
	    	remainList = CityQuestionDbAdapter.getInstance(this).getMyQuestionThreadByPage(0, pageNo * pageSize);
	    }else{
	    	remainList = CityQuestionDbAdapter.getInstance(this).getMyQuestionThreadByPage(startIndex, pageSize);
	    }

        if (remainList != null) {
            for (CityQuestionModel q : remainList) {
                insertNewMsg(q);
            }
        }
        if (list != null && list.size() > 0) {
            if (adapter == null) {
                adapter = new MyCityQuestionListAdapter(MyCityQuestionActivity.this, list);
                lvContent.setAdapter(adapter);
            } else {
                // Passes the same list again so an existing adapter is pointed at current data
                // before it is notified.
                adapter.setDataSource(list);
            }
            adapter.notifyDataSetChanged();
        }
        if (!noNeedQueryRemoteData) {
            getRemoteList();
        }

    }

    private void showDefaultImage(){
    	// Switches between the placeholder view and the list depending on whether any question is
    	// loaded.
    	if(list.size() <= 0){
    		ivDefault.setVisibility(View.VISIBLE);
    		lvContent.setVisibility(View.GONE);
    	}else{
    		ivDefault.setVisibility(View.GONE);
    		lvContent.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Keeps list ordered by sort time, newest first, with at most one entry per peer id (compared
     * without case); a model whose sort time is null is ignored.
     */
    public void insertNewMsg(CityQuestionModel newQuestion) {
        String sortTime = newQuestion.getSortTime();
        if (sortTime != null) {
            long newMsgTime = DateUtil.getMillisTime(sortTime);
            int index = 0;
            int insertAt = -1;
            // The scan goes on after a slot is found, so a duplicate peer further down is still
            // caught and replaced instead of being added.
            for (CityQuestionModel q : list) {
                if (newQuestion.getPeer().equalsIgnoreCase(q.getPeer())) {
                    /* 如果已经存在thread列表中了则替换 */
                    list.remove(index);
                    list.add(index, newQuestion);
                    // Returning right after changing the list means the for-each never steps on
                    // after that change.
                    return;
                }
                if (insertAt < 0 && newMsgTime > DateUtil.getMillisTime(q.getSortTime())) {
                    insertAt = index;
                }
                index++;
            }
            // With sort times [10, 8, 5], a new 7 gets insertAt 2, giving [10, 8, 7, 5]; a new 3
            // finds no older entry and is appended at index 3, and an equal time goes after the
            // existing entries.
            list.add(insertAt < 0 ? index : insertAt, newQuestion);
        }
    }

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	// Positions are shifted by one, presumably for a header row in StrengthenListView, so
	    	// position 0 maps to index -1, which this check skips.
	    	if (list != null && list.size() > 0 && position > 0 && position - 1<list.size()) {
	    		Intent intent = new Intent(MyCityQuestionActivity.this, CityQuestionDetailActivity.class);
	    		// getPeer() holds the question id, which the remote path sets from cq.id.
	    		intent.putExtra("qid", list.get(position - 1).getPeer());
	    		startActivity(intent);
	    	}
	  }

    @Override
    protected void onResume() {
        super.onResume();
        // A cache-only reread so that changes saved to the database while this screen was hidden
        // appear without fetching another page.
        refreshThreadList(false,true);
    }
}
