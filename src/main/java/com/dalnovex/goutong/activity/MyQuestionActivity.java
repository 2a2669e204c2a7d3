/*
 * Shows the signed-in user's question threads. Each page is first read from the local
 * question-thread table, then requested from the server, written back to the table and reread into
 * the shared list. Every read path sends its rows through insertNewMsg, which keeps one row per
 * peer, ordered newest first, and the adapter wraps that same list. Scrolling to the bottom
 * advances pageNo and repeats the local-then-server cycle. A content observer on the table reloads
 * the current page whenever the table changes, except while the send-question screen is open; the
 * first page is reloaded when that screen returns.
 */
package com.dalnovex.goutong.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.MyQuestionAnswerAdapter;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.DBTableMyQuestionThread;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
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
 * 我的问题-列表
 *
 */
public class MyQuestionActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Resources resources;
    private LayoutInflater mInflater;
    private StrengthenListView lvContent;
    private MyQuestionAnswerAdapter adapter;
    private FrameLayout flContent;
    private ImageView ivDefault;
    private LinearLayout ll;
    private String mUserId;
    private Gson gson = new Gson();
    /**
     * One-based page counter shared by the local query (converted to zero-based there) and the
     * server request parameters.
     */
    private int pageNo = 1;
    /**
     * Stays 0 until the first successful server response sets it; 0 means "unknown" and lets the
     * next request through the paging gate in querTreasureList2.
     */
    private int totalPageNo = 0;
    private int totalRecords = 0;
    private final int pageSize = 10;
    ;
    private ThreadObserver mObserver;
    /**
     * Set to true when a server request is issued and back to false in its callback.
     */
    private boolean isReshing = false;
    private static final String TAG = MyQuestionActivity.class.getSimpleName();

    /**
     * The one list that every database and server callback merges into and that the adapter
     * displays, so its order is the on-screen order.
     */
    private QuestionThreadList<QuestionThreadModel> list = new QuestionThreadList();

    private void getQueryParameterFromDatabase(int pageNO, int pageSize) {
        //从数据库里的查
        QuestionDbAdapter.getInstance(this).queryMyQuestionThreadByPage(pageNO - 1, pageSize, new DatabaseCallback.CursorQueryerCallBack() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                LogUtil.log(TAG, "onQueryComplete" + cursor.getCount());
                if (cursor != null) {
                    // Rows are merged rather than appended, so a peer already in the list is
                    // replaced instead of duplicated.
                    while (cursor.moveToNext()) {
                        QuestionThreadModel newQuestionThread = convertToQuestionThread(cursor);
                        insertNewMsg(newQuestionThread);
                    }
                    cursor.close();

                    // An empty cache shows the placeholder image right away; showDefaultImage
                    // switches back to the list once the server fills it.
                    if (list.size() == 0) {
                        ivDefault.setImageResource(R.drawable.default_noquestion);
                        ivDefault.setVisibility(View.VISIBLE);
                        lvContent.setVisibility(View.GONE);
                    }
                    // The cached page is shown first, and only then is the same page fetched from
                    // the server.
                    querTreasureList2("");
                }
            }
        });
    }

    protected void getAllData() {
        lvContent.setOnItemClickListener(this);
        lvContent.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

            @Override
            public void onRefreshBottom() {
                // pageNo is advanced before the query, so the local read and the server request
                // that follows it both use the new page number.
                pageNo++;
                getQueryParameterFromDatabase(pageNo, 10);
            }
        });
        getQueryParameterFromDatabase(pageNo, 10);
    }

    /**
     * Maps one table row onto a thread model by column name; the cursor must already be positioned
     * on a row, and any of these columns missing from the cursor would fail in getColumnIndex.
     */
    private QuestionThreadModel convertToQuestionThread(Cursor cursor) {
        if (cursor == null) {
            Log.e(TAG, "cursor is null in convertToQuestion");
            return null;
        }
        QuestionThreadModel newQuestionThread = new QuestionThreadModel();
        newQuestionThread.setPeer(cursor.getString(cursor.getColumnIndex("peer")));
        newQuestionThread.setSystemUid(cursor.getString(cursor.getColumnIndex("system_user_id")));
        newQuestionThread.setNickName(cursor.getString(cursor.getColumnIndex("nick_name")));
        newQuestionThread.setOwnerMsisdn(cursor.getString(cursor.getColumnIndex("owner_msisdn")));
        newQuestionThread.setCreateTime(cursor.getString(cursor.getColumnIndex("created_time")));
        newQuestionThread.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread_count")));
        newQuestionThread.setOwnerAvatarPath(cursor.getString(cursor.getColumnIndex("owner_avatar_path")));
        newQuestionThread.setQuestionTitle(cursor.getString(cursor.getColumnIndex("question_title")));
        newQuestionThread.setLastTextContent(cursor.getString(cursor.getColumnIndex("last_text_content")));
        newQuestionThread.setModifiedTime(cursor.getString(cursor.getColumnIndex("modified_time")));
        newQuestionThread.setSortTime(cursor.getString(cursor.getColumnIndex("sort_time")));
        newQuestionThread.setIsMyQuestion(cursor.getInt(cursor.getColumnIndex("is_my_question")));
        newQuestionThread.setQuestionStatus(cursor.getInt(cursor.getColumnIndex("question_status")));
        newQuestionThread.setHaveRequested(cursor.getInt(cursor.getColumnIndex("have_requested")));
        return newQuestionThread;
    }

    private void initViews() {
        ivDefault = (ImageView) findViewById(R.id.ivDefault);
        lvContent = (StrengthenListView) findViewById(R.id.lvContent);
        // Title and top buttons come from BaseActivity; both buttons route to onClick in this
        // activity.
        tvTitle.setText("我的答•应");
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topleft.setOnClickListener(this);
        btn_topright.setVisibility(View.VISIBLE);
        btn_topright.setText("抛问题");
        btn_topright.setOnClickListener(this);
    }


    /**
     * True from opening the send-question screen until its result comes back; while set, the table
     * observer skips its reload.
     */
    private boolean sendQuestion = false;

    private void toSendQuestion() {
        sendQuestion = true;
        Intent i = new Intent(MyQuestionActivity.this, SendQuestionActivity.class);
        // Any result from this request code triggers onActivityResult, which reloads the first
        // page.
        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first page is reloaded whatever the result code, and only afterwards are observer
        // reloads allowed again.
        refreshThreadList(true);
        sendQuestion = false;
    }

    private void querTreasureList2(String keyWord) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("USER_ID", mUserId);
        parameters.put("pageSize", String.valueOf(pageSize));
        parameters.put("pageNo", String.valueOf(pageNo));
        // Requests go out while the total is unknown (0) or pageNo is within it; for example, with
        // 3 total pages, pageNo 4 takes the else branch and shows "no more data".
        if ((totalPageNo > 0 && pageNo <= totalPageNo) || totalPageNo == 0) {
            isReshing = true;
            RemotePostService remotePostService = new RemotePostService(this, new RemotePostService.IPostTask() {
                @Override
                public void callBack(String head, String body) {
                    // Both refresh indicators are stopped before any parsing, so they end whatever
                    // the outcome.
                    lvContent.onRefreshBottomComplete();
                    lvContent.onRefreshComplete();
                    LogUtil.log(TAG, "body" + body);
                    LogUtil.log(TAG, head);
                    isReshing = false;
                    if (TextUtils.isEmpty(head)) {
                        DialogUtil.toast(MyQuestionActivity.this, "网络异常");
                    }


                    try {
                        JSONObject jsonObjectHead = new JSONObject(head);
                        String rtnCode = jsonObjectHead.getString("rtnCode");
                        String rtnMsg = jsonObjectHead.getString("rtnMsg");

                        // Only the rtnCode "000000" is treated as success; any other code shows
                        // rtnMsg as a toast and redraws whatever the list already holds.
                        if ("000000".equals(rtnCode)) {
                            //返回正确的数据，做处理
                            MyRequestAnswerResponse myRequestAnswerResponse = gson.fromJson(body,
                                    MyRequestAnswerResponse.class);
                            totalPageNo = myRequestAnswerResponse.totalPage;
                            totalRecords = myRequestAnswerResponse.totalRecord;

                            List<MyRequestAnswerResponse.RequestAnswerItem> requestAnswerItems = myRequestAnswerResponse.resultList;
                            //在这里处理数据
                            LogUtil.log(TAG, "queryJokeList2  " + requestAnswerItems.size());
                            List<QuestionThreadModel> tmp = new ArrayList<QuestionThreadModel>();
                            for (MyRequestAnswerResponse.RequestAnswerItem requestAnswerItem : requestAnswerItems) {
                                if (requestAnswerItem != null) {
                                    // Peers are built as "question" plus the server id, for
                                    // example id 42 becomes "question42". look_time becomes the
                                    // sort time, and saveMessageToDb falls back to update_time
                                    // when it is null.
                                    QuestionThreadModel model = saveMessageToDb("question" + requestAnswerItem.id,
                                            requestAnswerItem.content,
                                            requestAnswerItem.last_answer,
                                            requestAnswerItem.submit_time,
                                            requestAnswerItem.update_time,
                                            requestAnswerItem.look_time,
                                            requestAnswerItem.phone_num,
                                            requestAnswerItem.user_id,
                                            requestAnswerItem.status,
                                            requestAnswerItem.show_name,
                                            0);
                                    tmp.add(model);
                                }
                            }
                            //更新数据库
                            QuestionDbAdapter.getInstance(MyQuestionActivity.this).IUMultiQuestionThread(tmp);
                            QuestionDbAdapter.getInstance(MyQuestionActivity.this).insertMyQuestionThread(tmp);

                            //更新页面
                            QuestionDbAdapter.getInstance(MyQuestionActivity.this).queryMyQuestionThreadByPage(pageNo - 1, pageSize, new DatabaseCallback.CursorQueryerCallBack() {
                                @Override
                                public void onQueryComplete(Cursor cursor) {
                                    LogUtil.log(TAG, "onQueryComplete 2 " + cursor.getCount());
                                    while (cursor.moveToNext()) {
                                        QuestionThreadModel newQuestionThread = convertToQuestionThread(cursor);
                                        insertNewMsg(newQuestionThread);
                                    }
                                    cursor.close();
                                    // The adapter is built lazily on the first non-empty result
                                    // and then only notified, since it wraps the shared list.
                                    if (list != null && list.size() > 0) {
                                        if (adapter == null) {
                                            adapter = new MyQuestionAnswerAdapter(MyQuestionActivity.this, list);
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
                            DialogUtil.toast(MyQuestionActivity.this, rtnMsg);
                            if (list != null && list.size() > 0) {
                                if (adapter == null) {
                                    adapter = new MyQuestionAnswerAdapter(MyQuestionActivity.this, list);
                                    lvContent.setAdapter(adapter);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            showDefaultImage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogUtil.toast(MyQuestionActivity.this, "数据错误");
                    }
                }
            });

            // Posts the parameter map as JSON under the same request code MyRequestAnswer uses.
            remotePostService.execute(GTServerConfig.getDrawUrl(),
                    "CW0205",
                    "{}",
                    gson.toJson(parameters));
        } else {
            showDefaultImage();
            lvContent.onRefreshBottomComplete();
            lvContent.onRefreshComplete();
            DialogUtil.toast(MyQuestionActivity.this, "没有更多数据");
        }
    }

    /**
     * Builds a thread model from server fields without touching the database; the caller stores
     * the models in bulk.
     */
    private QuestionThreadModel saveMessageToDb(String peer,
                                                String title,
                                                String textContent,
                                                String createdTime,
                                                String modifiedTime,
                                                String sortTime,
                                                String ownerMsisdn,
                                                String systemUid,
                                                int status,
                                                String nickName,
                                                int is_my_q
    ) {

        QuestionThreadModel questionThread = null;
        // The avatar path stays an empty string when no phone number is given; otherwise it is the
        // small-size local path that FileUtil derives from the number.
        String ownerAvatarPath = "";
                if (ownerMsisdn != null) {
                    ownerAvatarPath = FileUtil.getLocalAvatarPath(this,
                            ownerMsisdn, FileUtil.INDEX_SMALL);
                }
        questionThread = new QuestionThreadModel();
        questionThread.setCreateTime(createdTime);
        questionThread.setQuestionTitle(title);
        questionThread.setLastTextContent(textContent);
        questionThread.setNickName(nickName);
        questionThread.setPeer(peer);
        // Server-built threads always start with answer id 0, unread count 0 and requested flag 0.
        questionThread.setLastAnswerID(0);
        questionThread.setOwnerMsisdn(ownerMsisdn);
        questionThread.setOwnerAvatarPath(ownerAvatarPath);
        questionThread.setUnreadCount(0);
        questionThread.setIsMyQuestion(is_my_q);
        questionThread.setSystemUid(systemUid);
        questionThread.setQuestionStatus(status);
        questionThread.setHaveRequested(0);
        questionThread.setModifiedTime(modifiedTime);
        // A null sort time falls back to the modification time, so the row still gets a place in
        // insertNewMsg, which drops rows without a sort time.
        if (sortTime == null) {
            questionThread.setSortTime(modifiedTime);
        } else {
            questionThread.setSortTime(sortTime);
        }
        return questionThread;
    }

    /**
     * Inserts into the list and keeps it in descending sort-time order. A row with the same peer
     * (case-insensitive) is removed first, and qt is placed by its own sort time. A row with a null
     * sort time is ignored.
     */
    public void insertNewMsg(QuestionThreadModel qt) {
        int pos = 0;
        String strModifiedTime = qt.getSortTime();
        if (strModifiedTime == null) {
            return;
        }
        // qt's sort time in milliseconds, compared below against each existing row's sort time.
        long modifiedTime = DateUtil.getMillisTime(strModifiedTime);

        for (int i = 0; i < list.size(); i++) {
            // Only the first matching peer is removed before the ordered scan.
            if (qt.getPeer().equalsIgnoreCase(list.get(i).getPeer())) {
                list.remove(i);
                break;
            }
        }
        // The scan stops at the first row older than qt, which becomes the insertion point. Any
        // earlier row with the same peer has already been removed above.
        for (QuestionThreadModel qtm : list) {
            // A further row with the same peer, if the list held two, is replaced in place;
            // returning straight after the remove and add keeps the loop's iterator from moving
            // over the changed list.
            if (qt.getPeer().equalsIgnoreCase(qtm.getPeer())) {
                list.remove(pos);
                list.add(pos, qt);
                return;
            } else {
                strModifiedTime = qtm.getSortTime();
                long modifiedTime2 = DateUtil.getMillisTime(strModifiedTime);
                // Strictly greater, so qt lands after rows with an equal time. For example, with
                // sort times 300, 200 and 100, a qt of 250 stops at index 1 and is inserted
                // between 300 and 200.
                if (modifiedTime > modifiedTime2) {
                    break;
                }
            }
            pos++;
        }
        // If no older row is found, pos equals the list size and qt is appended at the end.
        list.add(pos, qt);
    }

    private void refreshThreadList(final boolean isFirstPage) {
        // The first page is index 0; otherwise the current page is used, for example pageNo 3
        // reads index 2.
        int pageNO = isFirstPage ? 0 : pageNo - 1;

        QuestionDbAdapter.getInstance(this).queryMyQuestionThreadByPage(pageNO, 10, new DatabaseCallback.CursorQueryerCallBack() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                LogUtil.log(TAG, "onQueryComplete" + cursor.getCount());
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        QuestionThreadModel newQuestionThread = convertToQuestionThread(cursor);
                        insertNewMsg(newQuestionThread);
                    }
                    cursor.close();
                    if (list != null && list.size() > 0) {
                        if (adapter == null) {
                            adapter = new MyQuestionAnswerAdapter(MyQuestionActivity.this, list);
                            lvContent.setAdapter(adapter);
                        } else {
                            // The adapter is handed the same shared list again before being
                            // notified.
                            adapter.setDataSource(list);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list layout is inflated into BaseActivity's container and stretched to fill it.
        View contentView = localinflater.inflate(R.layout.treasureboxlist, null);
        llMainContainer.addView(contentView);
        llMainContainer.setBackgroundResource(R.color.white);
        resources = getResources();
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // With no active profile, mUserId stays null and is sent as a null USER_ID.
        ProfileModel pf = AccountListCache.getInstance(this).getActiveProfile();
        if (pf != null) {
            mUserId = pf.getSysUserId();
        }
        initViews();
        // The first load starts before the observer is registered, so table writes from that load
        // may also trigger observer reloads.
        getAllData();
        registerObserver();
    }

    private void showDefaultImage() {
        // Toggles between the placeholder image and the list, based only on whether the shared
        // list is empty.
        if (list.size() <= 0) {
            ivDefault.setImageResource(R.drawable.default_noquestion);
            ivDefault.setVisibility(View.VISIBLE);
            lvContent.setVisibility(View.GONE);
        } else {
            ivDefault.setVisibility(View.GONE);
            lvContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        if (list != null && list.size() > 0 && position >= 1 && position - 1 < list.size()) {
            Intent i = new Intent(this, RequestAnswerActivity.class);
            String qid = list.get(position - 1).getPeer();
            // strip the "question" prefix from the peer
            i.putExtra("qid", qid.substring(8, qid.length()));
            startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen; the top-right button opens the send-question screen.
        switch (v.getId()) {
            case R.id.btn_topleft:
                finish();
                break;
            case R.id.btn_topright:
                toSendQuestion();
                break;
        }
    }

    private void unregisterObserver() {
        // mObserver is null only if registerObserver never ran.
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    private void registerObserver() {
        // The Handler is created in onCreate, so messages are handled on the main thread. Only
        // message code 0 triggers a reload of the current page; other codes are ignored.
        mObserver = new ThreadObserver(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (sendQuestion) {
                            return;
                        }
                        refreshThreadList(false);
                        break;
                }
            }
        });
        // Registered for descendant URIs too (true), so changes under the table URI also notify
        // the observer.
        getContentResolver().registerContentObserver(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD,
                true, mObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the observer stops
        // reloading once the activity is gone.
        unregisterObserver();
    }
}
