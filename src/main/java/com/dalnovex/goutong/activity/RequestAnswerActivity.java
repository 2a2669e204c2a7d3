/*
 * Shows one question thread, lists its answers, lets the user post an answer and lets the asker
 * close the question. Every table lookup uses the peer key "question" plus qid. onCreate reads the
 * thread row. If the row was never fetched from the server, queryQuestionDetail downloads the
 * answers, stores them and reloads them. Otherwise the answers are read straight from the
 * database, and in both cases the results arrive in onQueryComplete. answerQuestion and
 * onReceivedQuestion both add items to the shared questions list, which is kept newest first, and
 * the progress overlay is driven by messages posted to mRefreshHandler.
 */
package com.dalnovex.goutong.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.MyChatAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.chat.ChatLayout;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.dbadpter.QuestionDbAdapter;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.friend.SelfProfileFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.Answer;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QuestionModel;
import com.dalnovex.goutong.model.QuestionThreadModel;
import com.dalnovex.goutong.model.RequestAnswerResponse;
import com.dalnovex.goutong.model.SendOrAnswerQtResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.MessageProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.xmpp.XmppProxy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 答疑页面
 */
@SuppressWarnings("deprecation")
public class RequestAnswerActivity extends BaseActivity implements
        View.OnClickListener, DatabaseCallback.ListQueryerCallBack, MyChatAdapter.RequestItemEventListener, XmppProxy.XmppQuestionObserver {

    /**
     * Message codes handled by mRefreshHandler: start shows the answer progress overlay, success
     * hides it, and fail hides it and shows a toast.
     */
    public static final int MSG_START_ANSWER = 1;
    public static final int MSG_ANSWER_SUCCESS = 2;
    public static final int MSG_ANSWER_FAIL = 3;

    private final String TAG = RequestAnswerActivity.class.getSimpleName();
    private ImageLoader loader;
    private Resources resources;
    private Gson gson = new Gson();

    /*
     * 界面控件
     */
    private ChatLayout mRootView;
    private EditText chat_bottom_edittext;
    private Button chat_bottom_sendbutton;
    private LinearLayout chat_bottom_linear;
    private TextView tvTitle, tvTime, tvAnswerCount, tvContent;
    private ScrollView scContent;
    private LinearLayout mAnswerProgress;

    private ListView chat_list;
    private MyChatAdapter adapter;

    /**
     * Copy of the question title, set once in onCreate.
     */
    private String questionStr;
    /*
     * 消息数据
     */
    String[] from = new String[] { "image", "text" };
    /**
     * The from, to and layout arrays are only passed through to MyChatAdapter in the places where
     * it is built.
     */
    int[] to = new int[] { R.id.chatlist_image_me, R.id.chatlist_text_me,
            R.id.chatlist_image_other, R.id.chatlist_text_other };
    int[] layout = new int[] { R.layout.formclient_chat_in,
            R.layout.formclient_chat_in };

    /** 问题和答案 */
    ArrayList<QuestionModel> questions = new ArrayList<QuestionModel>();//第一次加载界面的时候问题的数据
    /**
     * Null until createRefreshHandler runs. onCreate creates it on every path, including the early
     * return when there is no network, so answerQuestion can post to it.
     */
    private Handler mRefreshHandler;//答题过程中会向服务器发送数据（相当于访问网络），所以需要加载进度
    private String qid;//问题的qid
    private String qUserId;//提问人的id
    private String mUserId;//答题人的uid
    /**
     * A value of 2 means the question is closed; setCloseButton and toCloseQuestion both rely on
     * this.
     */
    private int status;//问题状态
    private QuestionThreadModel threadModel;
    /**
     * Shared singleton used for every question table read and write in this screen.
     */
    private QuestionDbAdapter mQuestionDbAdapter;
    private String mNickName;
    private String phoneNum;

    /**
     * Order matters: initViews must run before the thread fields fill the views, and the profile
     * must be read before setCloseButton compares mUserId with qUserId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated layout is added to the container provided by BaseActivity, so findViewById
        // in initViews finds its views.
        mRootView = (ChatLayout) localinflater.inflate(
                R.layout.requestansweractivity, null);
        llMainContainer.addView(mRootView);
        loader = ImageLoader.getInstance(this);
        resources = getResources();
        initViews();
        // The active account's phone number, user id and nickname become the author fields of any
        // reply posted here.
        ProfileModel profileModel = AccountListCache.getInstance(getApplicationContext()).getActiveProfile();
        phoneNum = profileModel.getMsisdn();
        mUserId = profileModel.getSysUserId();
        mNickName = profileModel.getNickName();
        mQuestionDbAdapter = QuestionDbAdapter.getInstance(this);

        //传入的qid
        qid = getIntent().getStringExtra("qid");
        //从问题表中查出这个问题
        threadModel = mQuestionDbAdapter.getQuestionThreadModel("question"+qid);

        //设置活动标题
        setTitle(threadModel.getNickName());
        questionStr = threadModel.getQuestionTitle();
        tvContent.setText(threadModel.getQuestionTitle());//问题内容
        tvTime.setText(DateUtil.doGoutongTime(threadModel.getCreateTime()));

        if(threadModel.getOwnerMsisdn() != null && !threadModel.getOwnerMsisdn().isEmpty()) {}
        // The asker's id, compared with mUserId to decide who may close the question.
        qUserId = threadModel.getSystemUid();
        status = threadModel.getQuestionStatus();
        setCloseButton(qUserId, status);

        if (!TextUtils.isEmpty(qid)) {
            // A flag of 0 means the answers were never downloaded; queryQuestionDetail sets it to
            // 1 after a successful fetch, so later visits read only the local table.
            if (threadModel.getHaveRequested() == 0) {//该问题还未向服务器请求过
                //判断网络是否通畅，网络不通畅则发出提醒，不查找
                if(!((AppContext) this.getApplicationContext()).getNetworkAvailable()) {
                    DialogUtil.toast(this, "网络未连接，请稍后再试");
                    // The handler is still created before this early return, but in this case the
                    // XMPP observer is never registered.
                    createRefreshHandler();
                    return;
                }
                //网络通畅查找
                queryQuestionDetail();//当前类的函数，获得问题的具体信息
            } else {
                // Asynchronous; the rows come back through onQueryComplete because this activity
                // is the callback.
                mQuestionDbAdapter.getAllQuestionByPeer("question" + qid, this);//获得所有记录
                mQuestionDbAdapter.setQuestionStateToRead("question" + qid);//设为已读
                mQuestionDbAdapter.setQuestionThreadStateToRead("question" + qid);//设为已读
                MessageProxy.getInstance(this).setThreadStateToRead("question" + qid);//设为已读
            }
            // Runs in both branches, so the "my questions" entry is marked read even when the
            // download is still pending.
            mQuestionDbAdapter.setMyQuestionThreadStateToRead("question" + qid);//设为已读
        }

        // Paired with unregisterQuestionObserver in onDestroy, so incoming answers stop reaching a
        // destroyed activity.
        XmppProxy.getInstance(this).registerQuestionObserver(this);
        createRefreshHandler();
    }

    /**
     * Looks up the views from the inflated layout, wires the click, touch and keyboard listeners,
     * and creates the adapter around the current questions list.
     */
    public void initViews() {

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvAnswerCount = (TextView) findViewById(R.id.tvAnswerCount);
        scContent = (ScrollView) findViewById(R.id.svContent);
        tvContent = (TextView) findViewById(R.id.tvContent);
        mAnswerProgress = (LinearLayout) findViewById(R.id.answer_progress_bar);

        chat_bottom_sendbutton = (Button) findViewById(R.id.chat_bottom_sendbutton);
        chat_bottom_edittext = (EditText) findViewById(R.id.chat_bottom_edittext);
        chat_bottom_linear = (LinearLayout) findViewById(R.id.chat_bottom_linear);
        chat_list = (ListView) findViewById(R.id.chat_list);
        //listview滑动时关闭键盘
        chat_list.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the list still scrolls after the
                // keyboard is hidden.
                hideKeyboard();
                return false;
            }
        });
        //设置按钮
        chat_bottom_sendbutton.setOnClickListener(this);
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topleft.setOnClickListener(this);
        btn_topright.setOnClickListener(this);//关闭问题

        mRootView.setOnKeyboardChangeListener(new ChatLayout.KeyboardStatusListener() {

            @Override
            public void onKeyBoardStateChanged(ChatLayout.KeyboardStatus status) {

                // Transcript mode 2 is ListView's always-scroll mode and 0 disables it. The list
                // follows new rows only while the keyboard is up, and the outer scroll view
                // returns to the top.
                if (status == ChatLayout.KeyboardStatus.KEYBOARD_SHOW) {
                    chat_list.setTranscriptMode(2);
                    moveToTop();
                } else {
                    chat_list.setTranscriptMode(0);
                }

            }
        });

        chat_bottom_edittext
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                });

        // The adapter wraps the questions list by reference. onQueryComplete later swaps both the
        // list and the adapter together.
        if (adapter == null) {
            adapter = new MyChatAdapter(this, questions, layout, from, to, this);
            chat_list.setAdapter(adapter);
        }
    }

    /***
     * 创建用来刷新列表的handler
     */
    private void createRefreshHandler() {
        // A Handler built with no Looper binds to the creating thread. That thread is the UI
        // thread in onCreate, so handleMessage can touch views even when posted from a network
        // callback.
        mRefreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_START_ANSWER:
                    mAnswerProgress.setVisibility(View.VISIBLE);
                    break;
                case MSG_ANSWER_SUCCESS:
                    mAnswerProgress.setVisibility(View.GONE);
                    break;
                case MSG_ANSWER_FAIL:
                    mAnswerProgress.setVisibility(View.GONE);
                    DialogUtil.toast(RequestAnswerActivity.this, "回复问题失败");
                    break;
                }
            }
        };
    }

    /**隐藏键盘*/
    private void hideKeyboard() {
        UIUtil.hideSoftInput(this, chat_bottom_edittext);
    }

    /**获取问题详细*/
    private void queryQuestionDetail(){
        // Gson turns this map into the JSON request body, for example {"QUESTION_ID":"17"}.
        Map map = new HashMap();
        map.put("QUESTION_ID", qid);
        RemotePostService task = new RemotePostService(this, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String resultStr, String content) {
                LogUtil.log(TAG, content);
                LogUtil.log(TAG, resultStr);
                try {
                    // resultStr carries the rtnCode/rtnMsg wrapper and content carries the
                    // payload. The payload is parsed only when rtnCode equals "000000".
                    JSONObject wrapperJson = new JSONObject(resultStr);
                    String rtnCode = wrapperJson.getString("rtnCode");
                    String rtnMsg = wrapperJson.getString("rtnMsg");

                    if ("000000".equals(rtnCode) ) {

                        RequestAnswerResponse response = gson.fromJson(content,
                                RequestAnswerResponse.class);

                        // When answer is null nothing is stored and the requested flag stays 0, so
                        // the next visit tries the download again.
                        List<Answer> answerList = response.answer;
                        if (answerList != null) {
                            List<QuestionModel> list = new ArrayList<QuestionModel>();

                            // Each server answer becomes one list row. It is marked unread and
                            // given a small local avatar path, or an empty string when it has no
                            // phone number.
                            for (Answer answer : answerList) {
                                QuestionModel question = new QuestionModel();
                                question.setPeer("question" + qid);
                                question.setAnswerID(answer.id);
                                question.setCreateTime(answer.create_time);
                                question.setIsRead(0);
                                question.setNickname(answer.show_name);
                                String ownerAvatarPath = "";
                                if (answer.phone_num != null) {
                                    ownerAvatarPath = FileUtil.getLocalAvatarPath(getApplicationContext(), answer.phone_num, FileUtil.INDEX_SMALL);
                                }
                                question.setOwnerAvatarPath(ownerAvatarPath);
                                question.setOwnerMsisdn(answer.phone_num);
                                // srType 0 marks the current user's own answers and 1 marks
                                // everyone else's; with mUserId "42", an answer whose user_id is
                                // "42" gets 0.
                                if (mUserId.equals(answer.user_id)) {
                                    question.setSrType(0);
                                } else {
                                    question.setSrType(1);
                                }
                                question.setSystemUid(answer.user_id);
                                question.setTextContent(answer.answer_content);
                                list.add(question);
                            }
                            // The answers are stored first, then the thread is marked as requested
                            // with zero unread and given the server's update time. Together these
                            // make the next visit take the database branch in onCreate.
                            mQuestionDbAdapter.insertQuestionList(list);//问题的答案
                            threadModel.setHaveRequested(1);
                            threadModel.setUnreadCount(0);
                            threadModel.setModifiedTime(response.question.update_time);
                            mQuestionDbAdapter.updateQuestionThread(threadModel);
                            // The list is reloaded from the table rather than using the local
                            // list, so the screen shows rows in stored form through
                            // onQueryComplete.
                            if (!TextUtils.isEmpty(qid)) {
                                mQuestionDbAdapter.getAllQuestionByPeer("question" + qid, RequestAnswerActivity.this);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.toast(RequestAnswerActivity.this, "数据错误");
                }

            }
        });
        // The arguments are the server URL, a service code, an empty JSON object and the request
        // body.
        task.execute(GTServerConfig.getDrawUrl(), "CW0206", "{}", gson.toJson(map));
    }

    /**回复问题*/
    private void answerQuestion() {

        // The overlay is shown before any work; the callback or the catch block hides it again.
        mRefreshHandler.sendEmptyMessage(MSG_START_ANSWER);
        //数据确定
        Map map = new HashMap();
        map.put("QUESTION_ID", qid);
        map.put("USER_ID", mUserId);
        map.put("ANSWER_CONTENT", chat_bottom_edittext.getText().toString());
        // Answer only gathers the fields used to build the local row; the request itself sends the
        // map.
        Answer answer = new Answer();
        answer.answer_content = chat_bottom_edittext.getText().toString();
        answer.question_id = String.valueOf(qid);
        answer.phone_num = phoneNum;
        answer.user_id = mUserId;
        answer.create_time = DateUtil.now("yyyy-MM-dd HH:mm:ss");

        // The reply is shown right away with the sending flag set to 1, before the server
        // answers; the callback keeps this same object, updates it in place and stores it once the
        // server has given its answer ID.
        final QuestionModel question = new QuestionModel();
        question.setPeer("question" + qid);
        question.setCreateTime(answer.create_time);
        question.setIsRead(0);
        question.setIsSending(1);
        question.setNickname(mNickName);
        String ownerAvatarPath = "";
        if (answer.phone_num != null) {
            ownerAvatarPath = FileUtil.getLocalAvatarPath(getApplicationContext(), answer.phone_num, FileUtil.INDEX_SMALL);
        }
        question.setOwnerAvatarPath(ownerAvatarPath);
        question.setOwnerMsisdn(answer.phone_num);
        question.setSrType(0);
        question.setSystemUid(answer.user_id);
        question.setTextContent(answer.answer_content);
        // Index 0 because the list is ordered newest first and this reply has the current time.
        questions.add(0,question);

        if (adapter == null) {
            adapter = new MyChatAdapter(this, questions, layout, from, to, this);
            chat_list.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        UIUtil.setListViewHeight(chat_list);
        setAnswerCount();
        // The outer scroll view moves to the top, where the newest reply is shown.
        moveToTop();
        //更新问题的时间
        if(threadModel != null) {
            // The thread row gets the new reply as its latest text and time. It is written back
            // before the server responds, so the thread lists show it right away.
            if(1 == threadModel.getIsMyQuestion()) {
                threadModel.setIsMyQuestion(2);
            }
            threadModel.setLastTextContent(question.getTextContent());
            threadModel.setLastAnswerID(question.getAnswerID());
            threadModel.setModifiedTime(question.getCreateTime());
            threadModel.setSortTime(question.getCreateTime());
            mQuestionDbAdapter.updateQuestionThread(threadModel);

            // Type "1" makes insertQuestionOwner record the entry as a QUESTION when it first
            // creates the friend row.
            insertQuestionOwner("question"+qid, threadModel.getQuestionTitle(), "1", threadModel.getQuestionStatus(), threadModel.getOwnerMsisdn());

            //更新Messages表
            MessageModel msg = new MessageModel();
            msg.setCreateTime(question.getCreateTime());
            msg.setMsgTimestamp(question.getCreateTime());
            msg.setMsgType(6);
            msg.setMsgContent(question.getTextContent());
            msg.setRead(true);
            if (msg != null) {
                msg.setReceiver(question.getPeer());
                msg.setMsgStatus(13);
                MessagesDbAdapter.getInstance(this).insertMessage(msg);
            }

        }
        // The "my questions" copy of the thread, if there is one, gets the same latest text.
        QuestionThreadModel model = QuestionDbAdapter.getInstance(this).getMyQuestionThreadModel("question" + qid);
        if (model != null) {
            //同步更新我的问题列表中的最新回复
            model.setLastTextContent(question.getTextContent());
            model.setLastAnswerID(question.getAnswerID());
            QuestionDbAdapter.getInstance(this).updateMyQuestionThread(model);
        }
        RemotePostService task = new RemotePostService(this, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String resultStr,String content) {
                LogUtil.log(TAG, content );
                LogUtil.log(TAG, resultStr );
                try {
                    JSONObject wrapperJson = new JSONObject(resultStr);
                    String rtnCode = wrapperJson.getString("rtnCode");
                    String rtnMsg = wrapperJson.getString("rtnMsg");
                    if("000000".equals(rtnCode) ) {

                        SendOrAnswerQtResponse response = gson.fromJson(content, SendOrAnswerQtResponse.class);
                        // parseInt throws when answer_id is missing or not numeric, and that sends
                        // control to the catch block below.
                        Integer answerid = Integer.parseInt(response.answer_id);

                        question.setAnswerID(answerid);//回复成功后记录answerID
                        question.setIsSending(0);
                        //插入数据库
                        mQuestionDbAdapter.updateQuestion(question);

                        adapter.notifyDataSetChanged();
                        UIUtil.setListViewHeight(chat_list);
                        setAnswerCount();

                        // The success toast includes the points count from ptv when the server
                        // sends one, and an empty string otherwise.
                        if(response.ptv != null) {
                            DialogUtil.imgtoast(RequestAnswerActivity.this, "回复成功", response.ptv.points_count);
                        } else {
                            DialogUtil.imgtoast(RequestAnswerActivity.this, "回复成功", "");
                        }

                        mRefreshHandler.sendEmptyMessage(MSG_ANSWER_SUCCESS);
                    } else {
                        // A non-success rtnCode only hides the overlay and shows the failure toast
                        // through the handler.
                        mRefreshHandler.sendEmptyMessage(MSG_ANSWER_FAIL);
                    }
                } catch (Exception e) {
                    // Sending flag 2 tells the adapter to draw this row as failed, and the list
                    // and count are refreshed so it shows.
                    question.setIsSending(2);
                    adapter.notifyDataSetChanged();
                    UIUtil.setListViewHeight(chat_list);
                    setAnswerCount();

                    e.printStackTrace();
                    mRefreshHandler.sendEmptyMessage(MSG_ANSWER_FAIL);
                }
            }

        }, false, false, 0);
        task.execute(GTServerConfig.getDrawUrl(), "CW0208", "{}", gson.toJson(map));

    }
    /**
     * 插入问题提问人的信息
     * */
    private void insertQuestionOwner(String questionID, String title, String questionType, int questionStatus, String ownerMsisdn) {
        // Keeps the part of the key before any "/", so "question17/x" becomes "question17" and
        // "question17" stays as is.
        String trueFriendId = questionID;
        if (trueFriendId != null && !trueFriendId.isEmpty()) {
            trueFriendId = questionID.split("/")[0];
        }
        // A friend row is written only when the cache has no entry for this key; existing entries
        // are left unchanged.
        FriendModel friendModel = FriendListCache.getInstance(getApplicationContext()).getFriendByKey(trueFriendId);

        String thumbnailPath = "";
        if (ownerMsisdn != null) {
            thumbnailPath = FileUtil.getLocalAvatarPath(getApplicationContext(), ownerMsisdn, FileUtil.INDEX_SMALL);
        }
        if (friendModel == null) //如果还没有则插入数据库
        {
            FriendModel model = new FriendModel();
            model.setFriendJid(trueFriendId);
            model.setSysUserId(trueFriendId);

            model.setMsisdn(ownerMsisdn);
            model.setIsBlocked(false);
            model.setFriendStatus(AgentElements.FriendStatus.ADDED);
            model.setThumbnailPath(thumbnailPath);
            // The question title is stored as the row's nickname, and the key is used as both jid
            // and user id.
            model.setNickName(title);
            model.setIsSystemFriend(false);
            if ("1".equals(questionType)) {
                model.setQuestionType(AgentElements.QuestionType.QUESTION);
            } else {
                model.setQuestionType(AgentElements.QuestionType.ANSWER);
            }
            model.setQuestionStatus(questionStatus);
            model.setGender(0);
            FriendsDbAdapter.getInstance(this).updateFriend(model);
        }
    }

    /**
     * Scrolls the outer scroll view to its top, where the question text and the newest answers
     * are.
     */
    private void moveToTop() {
        scContent.scrollTo(0, 0);
    }
    /**
     * 操作顶部的关闭按钮
     *         status 为 2 表示问题已关闭
     * @param qUserId 提问人的id
     * @param status 问题状态
     */
    private void setCloseButton(String qUserId,int status){
        // There are four cases. For the asker, a closed question hides the input and greys a "已关闭"
        // label, while an open one shows the input and a blue "关闭" button. For others, a closed
        // question hides both the input and the button, while an open one shows the input and
        // greys a "已关闭" label without changing the button's visibility.
        if(mUserId.equals(qUserId)){
            if(status==2){
                chat_bottom_linear.setVisibility(View.GONE);
                btn_topright.setText("已关闭");
                btn_topright.setTextColor(getResources().getColor(R.color.text_gray_hint));
            }else{
                chat_bottom_linear.setVisibility(View.VISIBLE);
                btn_topright.setText("关闭");
                btn_topright.setVisibility(View.VISIBLE);
                btn_topright.setTextColor(getResources().getColor(R.color.text_blue));
            }
        }else{
            if(status==2){
                chat_bottom_linear.setVisibility(View.GONE);
                btn_topright.setText("关闭");
                btn_topright.setVisibility(View.GONE);
            }else{
                chat_bottom_linear.setVisibility(View.VISIBLE);
                btn_topright.setText("已关闭");
                btn_topright.setTextColor(getResources().getColor(R.color.text_gray_hint));
            }
        }

    }
    /**
     * 关闭问题
     * */
    private void toCloseQuestion(){
        // Sends the question id and the current user id. Nothing local changes until the server
        // returns "000000".
        Map map = new HashMap();
        map.put("QUESTION_ID", qid);
        map.put("USER_ID", mUserId);

        RemotePostService task = new RemotePostService(this, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String resultStr, String content) {
                LogUtil.log(TAG, content);
                LogUtil.log(TAG, resultStr);
                try {
                    JSONObject wrapperJson = new JSONObject(resultStr);
                    String rtnCode = wrapperJson.getString("rtnCode");
                    String rtnMsg = wrapperJson.getString("rtnMsg");

                    if ( "000000".equals(rtnCode) ) {
                        DialogUtil.toast(RequestAnswerActivity.this, "问题已关闭");

                        // On success the closed status 2 is written to the thread row, the "my
                        // questions" row and, if cached, the friend row keyed by the thread's
                        // peer.
                        if (null != threadModel) {
                            threadModel.setQuestionStatus(2);//已关闭
                            mQuestionDbAdapter.updateQuestionThread(threadModel);
                            mQuestionDbAdapter.updateMyQuestionThread(threadModel);
                            FriendModel friendModel = FriendListCache.getInstance(getApplicationContext()).getFriendByKey(threadModel.getPeer());
                            if(friendModel != null) {
                                friendModel.setQuestionStatus(2);
                                FriendsDbAdapter.getInstance(RequestAnswerActivity.this).updateFriend(friendModel);
                            }

                        }
                        // Called with 2 so the input bar is hidden right away, without reloading
                        // the thread.
                        setCloseButton(qUserId,2);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.toast(RequestAnswerActivity.this, "数据错误");
                }
            }
        });
        task.execute(GTServerConfig.getDrawUrl(), "CW0214", "{}", gson.toJson(map));
    }


    /**
     * A null result is ignored and the current list stays on screen.
     */
    @Override
    public void onQueryComplete(List items) {
        if (null == items) {
            return;
        }
        // The result replaces the list reference, so a new adapter must be built around it; the
        // old adapter would keep showing the old list. The cast assumes the query returns an
        // ArrayList.
        questions = (ArrayList<QuestionModel>) items;// 直接赋值
        adapter = new MyChatAdapter(this, questions, layout, from, to, this);
        chat_list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        UIUtil.setListViewHeight(chat_list);
        setAnswerCount();
        moveToTop();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_topleft:
            finish();
            break;
        case R.id.btn_topright:
            hideKeyboard();
            toCloseQuestion();
            break;
        case R.id.chat_bottom_sendbutton:
            // Text that is only whitespace is rejected with a toast.
            if(!TextUtils.isEmpty(chat_bottom_edittext.getText().toString().trim())) {
                hideKeyboard();
                // answerQuestion reads the edit text, so it must run before the field is cleared
                // on the next line.
                answerQuestion();
                chat_bottom_edittext.setText("");
            }
            else{
                DialogUtil.toast(this, "回复内容不能为空");
            }
            break;
        case R.id.rivIcon:
            // A tap on the asker's icon opens the user's own profile when the user is the asker.
            if (mUserId.equals(qUserId)) {
                viewSelfProfile();
            } else {
                // Friends are keyed by the phone number plus "@" and the XMPP domain.
                FriendModel friend = FriendListCache.getInstance(getApplicationContext()).getFriendByKey(threadModel.getOwnerMsisdn() + "@" + GTServerConfig.getXmppAddress());
                if (friend != null) {
                    viewFriend(friend);
                } else {
                    viewNoFriend(threadModel.getOwnerMsisdn());
                }

            }
            break;

        default:
            break;
        }
    }
    /**设置答案条数*/
    private void setAnswerCount() {
        // The count covers every row in the list, pending and failed replies included; three
        // stored answers plus one being sent show "目前已有4条回复".
        StringBuffer sb = new StringBuffer();
        sb.append("目前已有").append(questions.size()).append("条回复");
        tvAnswerCount.setVisibility(View.VISIBLE);
        tvAnswerCount.setText(sb.toString());
    }

    @Override
    public void onAvatarClicked(boolean isSelf, String toWhom) {
        if(isSelf){
            viewSelfProfile();
        }else{
            FriendModel friend=FriendListCache.getInstance(getApplicationContext()).getFriendByKey(toWhom+ "@" + GTServerConfig.getXmppAddress());
            if(friend!=null){
                viewFriend(friend);
            }else{
                viewNoFriend(toWhom);
            }
        }
    }

    @Override
    public void onReceivedQuestion(String questionID, final QuestionModel msgModel) {
        if (TextUtils.equals("question" + qid, msgModel.getPeer())) {
            //接收的回复在界面线程中加入列表
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Nothing is added while the adapter is null. When it exists, the answer is
                    // merged, the list redrawn and the thread marked read, since the user is
                    // looking at it.
                    if (adapter != null) {
                        adapter.notifyDataSetInvalidated();
                        UIUtil.setListViewHeight(chat_list);

                        addQuestionToList(msgModel);
                        adapter.notifyDataSetChanged();

                        UIUtil.setListViewHeight(chat_list);
                        moveToTop();

                        mQuestionDbAdapter.setQuestionStateToRead("question" + qid);
                        mQuestionDbAdapter.setQuestionThreadStateToRead("question" + qid);
                        MessageProxy.getInstance(RequestAnswerActivity.this).setThreadStateToRead("question" + qid);
                    }
                }
            });
        }
    }


    /**
     * 接收到的回复加入列表并更新回复条数
     * @param questionModel
     */
    private void addQuestionToList(final QuestionModel questionModel) {
        insertNewMsg(questionModel);
        setAnswerCount();
    }
    /**
     * 接受到消息，加入消息列表中适当的位置
     *
     * @param question
     */
    public void insertNewMsg(final QuestionModel question){
        // An answer with no create time is dropped without being added.
        final String sentTime = question.getCreateTime();
        if (sentTime != null) {
            long newMsgTimestamp =  DateUtil.getMillisTime(sentTime);

            //search for the new next smallest position
            int i;

            // Walks the newest-first list and stops at the first item that is not newer than the
            // incoming one. An item with the same answer ID ends the insert, so duplicates are
            // skipped.
            for (i=0; i<questions.size(); i++) {
                QuestionModel model = questions.get(i);
                if (question.getAnswerID() == model.getAnswerID()) //check if it exists already
                {
                    return;
                }
                if (newMsgTimestamp >= DateUtil.getMillisTime(model.getCreateTime())) {
                    break;
                }
            }
            // With times 10:05, 10:00 and 9:50, a new answer at 10:02 stops at i=1 and goes
            // between the first two. One older than every item ends with i equal to the size and
            // is appended.
            questions.add(i, question);
        }
    }

    @Override
    public void onReceivedConflict(String durationSinceLastConnection) {
    }

    @Override
    protected void onDestroy() {
        // The observer registered in onCreate is removed here so incoming answers no longer reach
        // this activity.
        super.onDestroy();
        XmppProxy.getInstance(this).unregisterQuestionObserver(this);
    }
    /**
     * Replaces fragment_container with the friend's profile and adds it to the back stack, so Back
     * returns to the thread. The commit is also allowed after the activity state has been saved.
     */
    private void viewFriend(FriendModel friendModel) {
        FriendProfileFragment fragment = new FriendProfileFragment(friendModel.getMsisdn(),friendModel.getFriendStatus());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("friendprofilefragment");
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * View the profile of someone who is NOT my friend.
     * @param msisdn
     */
    private void viewNoFriend(String msisdn) {
        // Same as viewFriend, but built from a phone number with NOTFRIEND status for people who
        // are not in the friend cache.
        FriendProfileFragment fragment = new FriendProfileFragment(msisdn,AgentElements.FriendStatus.NOTFRIEND);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("friendprofilefragment");
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    private void viewSelfProfile() {
        // Opens the user's own profile in the same container, also on the back stack.
        SelfProfileFragment fragment = new SelfProfileFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("selfprofilefragment");
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

}
