/*
 * Lists the questions the server returns for the active user, ten per page, without reading the
 * local table first. Each successful page is appended to the item list. The whole list is then
 * converted into thread models, written to the question table and shown through a new adapter, and
 * the scroll position is kept for later pages. Scrolling to the bottom requests the next page;
 * pulling down clears everything and starts again at page 1. Tapping a row opens
 * RequestAnswerActivity with the item's server id.
 */
package com.dalnovex.goutong.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.MyQuestionAnswerAdapter;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.QuestionDbAdapter;
import com.dalnovex.goutong.model.MyRequestAnswerResponse;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QuestionThreadModel;
import com.dalnovex.goutong.net.RemotePostService;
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

/**
 * 我的问题-列表
 *
 */
public class MyRequestAnswer extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Resources resources;
    private StrengthenListView lvContent;
    private MyQuestionAnswerAdapter adapter;
    private String mUserId;
    private Gson gson = new Gson();
    /**
     * One-based page number sent to the server; reset to 1 by pull-to-refresh.
     */
    private int pageNo = 1;
    /**
     * 0 until the first successful response, which lets the next request through the paging gate
     * in queryMyQuestion.
     */
    private int totalPageNo = 0;
    private int totalRecords = 0;
    private final int pageSize = 10;
    private boolean isReshing = false;
    private static final String TAG = MyRequestAnswer.class.getSimpleName();

    /**
     * Accumulates raw server items across pages; its indexes match the adapter rows because the
     * thread models are built from it in the same order.
     */
    private List<MyRequestAnswerResponse.RequestAnswerItem> list;

    private void initViews() {
        lvContent = (StrengthenListView) findViewById(R.id.lvContent);
        lvContent.setOnItemClickListener(this);
        lvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

            @Override
            public void onRefreshBottom() {
                // The page number is advanced before the gate check, so it can pass the known
                // total and then show "no more data".
                pageNo++;
                queryMyQuestion();
            }
        });
        lvContent.setonRefreshListener(new StrengthenListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // All three values are reset together so the gate in queryMyQuestion passes again
                // and page 1 is not merged into old rows.
                pageNo = 1;
                list.clear();
                totalPageNo = 0;
                queryMyQuestion();
            }
        });
        queryMyQuestion();
    }

    private void queryMyQuestion() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("USER_ID", mUserId);
        parameters.put("pageSize", String.valueOf(pageSize));
        parameters.put("pageNo", String.valueOf(pageNo));
        // Requests go out while the total is unknown (0) or pageNo is within it; for example, with
        // 2 total pages, pageNo 3 goes to the else branch.
        if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
            isReshing = true;
            RemotePostService remotePostService = new RemotePostService(this, new RemotePostService.IPostTask() {
                @Override
                public void callBack(String head, String body) {
                    lvContent.onRefreshBottomComplete();
                    lvContent.onRefreshComplete();
                    LogUtil.log(TAG, body);
                    LogUtil.log(TAG, head);
                    isReshing = false;
                    try {
                        JSONObject jsonObjectHead = new JSONObject(head);
                        String rtnCode = jsonObjectHead.getString("rtnCode");
                        // rtnMsg is read but not shown; a non-success code leaves the list and
                        // adapter unchanged without a message.
                        jsonObjectHead.getString("rtnMsg");

                        if ("000000".equals(rtnCode)) {
                            //返回正确的数据，做处理
                            MyRequestAnswerResponse myRequestAnswerResponse = gson.fromJson(body,
                                    MyRequestAnswerResponse.class);
                            totalPageNo = myRequestAnswerResponse.totalPage;
                            totalRecords = myRequestAnswerResponse.totalRecord;

                            List<MyRequestAnswerResponse.RequestAnswerItem> requestAnswerItems = myRequestAnswerResponse.resultList;
                            //在这里处理数据
                            if (requestAnswerItems != null && requestAnswerItems.size() > 0) {
                                list.addAll(requestAnswerItems);
                                // The adapter shows thread models; they are stored too, since
                                // RequestAnswerActivity reads its question from the table.
                                List<QuestionThreadModel> threads = new ArrayList<QuestionThreadModel>();
                                // Loops over the whole accumulated list, not just the new page, so
                                // after two full pages 20 models are built and stored.
                                for (MyRequestAnswerResponse.RequestAnswerItem item : list) {
                                    QuestionThreadModel thread = new QuestionThreadModel();
                                    thread.setPeer("question" + item.id);
                                    thread.setSystemUid(item.user_id);
                                    thread.setNickName(item.show_name);
                                    thread.setOwnerMsisdn(item.phone_num);
                                    thread.setQuestionTitle(item.content);
                                    thread.setLastTextContent(item.last_answer);
                                    thread.setCreateTime(item.submit_time);
                                    thread.setModifiedTime(item.update_time);
                                    thread.setSortTime(item.update_time);
                                    thread.setQuestionStatus(item.status);
                                    threads.add(thread);
                                }
                                QuestionDbAdapter.getInstance(MyRequestAnswer.this).IUMultiQuestionThread(threads);
                                // The first visible position is captured before the adapter is
                                // replaced, because setAdapter would otherwise return the view to
                                // the top; it is restored only for pages after the first.
                                int firstVisible = lvContent.getFirstVisiblePosition();
                                adapter = new MyQuestionAnswerAdapter(MyRequestAnswer.this, threads);
                                lvContent.setAdapter(adapter);
                                if (pageNo > 1) {
                                    lvContent.setSelection(firstVisible);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogUtil.toast(MyRequestAnswer.this, "数据错误");
                    }
                }
            });

            remotePostService.execute(GTServerConfig.getDrawUrl(),
                    "CW0205",
                    "{}",
                    gson.toJson(parameters));
        } else {
            lvContent.onRefreshBottomComplete();
            lvContent.onRefreshComplete();
            DialogUtil.toast(MyRequestAnswer.this, "没有更多数据");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen uses the plain list layout, which has no placeholder image.
        View contentView = localinflater.inflate(R.layout.strengthenlistview, null);
        llMainContainer.addView(contentView);
        resources = getResources();
        // The list and mUserId must exist before initViews, because initViews starts the first
        // query and the refresh listeners touch the list.
        list = new ArrayList<MyRequestAnswerResponse.RequestAnswerItem>();
        ProfileModel pf = AccountListCache.getInstance(this).getActiveProfile();
        if (pf != null) {
            mUserId = pf.getSysUserId();
        }
        initViews();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        if (position >= 1 && position - 1 < list.size()) {
            Intent intent = new Intent(this, RequestAnswerActivity.class);
            // The server id as a String, as MyQuestionActivity passes it.
            intent.putExtra("qid", String.valueOf(list.get(position - 1).id));
            startActivity(intent);
        }
    }
}
