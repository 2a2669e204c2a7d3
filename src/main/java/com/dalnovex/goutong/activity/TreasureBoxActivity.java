/*
 * Shows three tabs (prizes, question and answer, deals) inside the base activity's main container.
 * Each tab click puts a new fragment into flContent and updates the title and tab icons. Each
 * switch also raises that tab's browse counter in shared preferences; the counters are loaded once
 * in onCreate. A content observer on the question thread table calls setUnreadNotice whenever the
 * table changes, and onDestroy unregisters it. toShare opens a share popup from the bottom of the
 * screen.
 */
package com.dalnovex.goutong.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.DBTableQuestionThread;
import com.dalnovex.goutong.dbadpter.JokesDbAdapter;
import com.dalnovex.goutong.fragment.JokeListFragment;
import com.dalnovex.goutong.fragment.QuestionAnswerListFragment;
import com.dalnovex.goutong.fragment.TreasureBoxListFragment;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.thread.ThreadObserver;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.WinningGiftMenu;

public class TreasureBoxActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = TreasureBoxActivity.class.getSimpleName();
    Fragment treasureFragment;
    Fragment questionFragment;
    Fragment jokeFragment;
    private FrameLayout flContent;
    private ImageView nivTreasure, nivJoke, nivQuestion;
    private RelativeLayout rlTreasure, rlJoke, rlQuestion;
    private TextView tvTreasureNo, tvQuestionNo, tvJokefNo;
    private String mMsisdn;
    private String userid;
    private ThreadObserver mObserver;
    private int currIndex = 0;
    View main;
    SpannableString mTitleHead;
    // 抢到奖品
    private int mGiftBrTimes;
    // 答问
    private int mQaBrTimes;
    // 聚优惠
    private int mJokeBrTimes;
    public static int unreadQuestionCount = 0;
    public static int unreadJokeNum = 0;
    public  boolean showQuestionNotice, showJokeNotice, showTreasureNotice;

    /**
     * 手机分享编辑 Menu
     */
    public WinningGiftMenu menu;
    private boolean mFromMain = false;

    /**
     * Must run after onCreate has added the inflated layout to llMainContainer, or every lookup
     * below returns null.
     */
    private void initViews() {
        setTopTitle("百宝箱-抢到的奖品");
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topleft.setOnClickListener(this);

        flContent = (FrameLayout) llMainContainer.findViewById(R.id.flContent);
        nivTreasure = (ImageView) llMainContainer.findViewById(R.id.nivTreasure);
        nivQuestion = (ImageView) llMainContainer.findViewById(R.id.nivQuestion);
        nivJoke = (ImageView) llMainContainer.findViewById(R.id.nivJoke);
        rlTreasure = (RelativeLayout) llMainContainer.findViewById(R.id.rlTreasure);
        rlQuestion = (RelativeLayout) llMainContainer.findViewById(R.id.rlQuestion);
        rlJoke = (RelativeLayout) llMainContainer.findViewById(R.id.rlJoke);
        rlJoke.setOnClickListener(this);
        rlQuestion.setOnClickListener(this);
        rlTreasure.setOnClickListener(this);
        // The three badge views are looked up through the activity's window rather than
        // llMainContainer, so they are found anywhere in the attached hierarchy.
        tvQuestionNo = (TextView) findViewById(R.id.tvQuestionNo);
        tvJokefNo = (TextView) findViewById(R.id.tvJokefNo);
        tvTreasureNo = (TextView) findViewById(R.id.tvTreasureNo);
    }

    private void registerObserver() {
        // The Handler is created while onCreate runs, so messages are handled on that thread; only
        // what == 0 triggers setUnreadNotice and any other code is ignored.
        mObserver = new ThreadObserver(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        setUnreadNotice();

                        break;
                }

            }
        });
        // notifyForDescendants is true, so changes to any URI under the question thread table also
        // reach the observer.
        this.getContentResolver().registerContentObserver(DBTableQuestionThread.URI_TABLE_QUESTION_THREAD, true,
                mObserver);

    }

    private void setTopTitle(String str) {
        tvTitle.setText(str);
    }

    /**
     * Converts sp to pixels using the font scale; the + 0.5f rounds positive results to the
     * nearest pixel, e.g. 15 sp at scaledDensity 1.5 gives 22.5 + 0.5 = 23.
     */
    public static int sp2px(Context mContext, int sp) {
        final float scale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The switch has only a default branch, so every selected page index is stored in
            // currIndex.
            switch (position) {
                default:
                    currIndex = position;
                    break;
            }
        }
    }

    /**
     * Builds a fresh fragment on every click rather than reusing the field's earlier instance.
     */
    private void toJoke() {
        setTopTitle("百宝箱-聚优惠");
        jokeFragment = new JokeListFragment();
        FragmentTransaction ft5 = getSupportFragmentManager().beginTransaction();
        ft5.replace(R.id.flContent, jokeFragment);
        // commitAllowingStateLoss does not throw if the activity state is already saved, but the
        // replacement may then be lost if the activity is restored.
        ft5.commitAllowingStateLoss();
        nivTreasure.setImageResource(R.drawable.treasure_unselect);
        nivJoke.setImageResource(R.drawable.joke_select);
        nivQuestion.setImageResource(R.drawable.question_unselect);
        // Pre-increment stores the new count, e.g. a loaded 3 is saved as 4.
        SpUtils.putValueToSp(TreasureBoxActivity.this, "joke_br_times", ++mJokeBrTimes);
        tvJokefNo.setVisibility(View.GONE);
        // Runs after the badge is hidden, so the stored unread state of the deals matches the
        // cleared badge.
        JokesDbAdapter.getInstance(this).updateUnreadStatus();
 
    }

    private void toQuestion() {
        setTopTitle("百宝箱-答•应");
        questionFragment = new QuestionAnswerListFragment();
        FragmentTransaction ft4 = getSupportFragmentManager()
                .beginTransaction();
        ft4.replace(R.id.flContent, questionFragment);
        ft4.commitAllowingStateLoss();

        nivTreasure.setImageResource(R.drawable.treasure_unselect);
        nivJoke.setImageResource(R.drawable.joke_unselect);
        nivQuestion.setImageResource(R.drawable.question_select);

        // Unlike the deals tab, this path leaves the question badge as it is.
        SpUtils.putValueToSp(TreasureBoxActivity.this, "qa_br_times", ++mQaBrTimes);
    }

    private void toSendQuestion() {
        Intent intent = new Intent(this, SendQuestionActivity.class);
        startActivity(intent);
    }

    /**
     * Also resets the back button exactly as initViews does, because onCreate opens this tab
     * first.
     */
    private void toTreasure() {
        setTopTitle("百宝箱");
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topleft.setOnClickListener(this);

        treasureFragment = new TreasureBoxListFragment();
        FragmentTransaction ft3 = getSupportFragmentManager().beginTransaction();
        ft3.replace(R.id.flContent, treasureFragment);
        ft3.commitAllowingStateLoss();
        nivTreasure.setImageResource(R.drawable.treasure_select);
        nivJoke.setImageResource(R.drawable.joke_unselect);
        nivQuestion.setImageResource(R.drawable.question_unselect);
        SpUtils.putValueToSp(TreasureBoxActivity.this, "gift_br_times", ++mGiftBrTimes);
        // Zeroes the stored unread prize count when this tab is shown.
        SpUtils.putValueToSp(TreasureBoxActivity.this, "unread_gift_num", 0);
    }

    /**
     * Also receives back button clicks, since initViews and toTreasure set this activity as
     * btn_topleft's listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlJoke:
                toJoke();
                break;
            case R.id.rlQuestion:
                toQuestion();
                break;
            case R.id.rlTreasure:
                toTreasure();
                break;
        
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
        // The counters must be loaded before toTreasure runs below, or its increment would start
        // from 0 and overwrite the stored value.
        mGiftBrTimes = SpUtils.getIntToSp(TreasureBoxActivity.this, "gift_br_times");
        mQaBrTimes = SpUtils.getIntToSp(TreasureBoxActivity.this, "qa_br_times");
        mJokeBrTimes = SpUtils.getIntToSp(TreasureBoxActivity.this, "joke_br_times");
        // The layout is inflated without a parent and attached on the next line, so initViews can
        // then find its views.
        main = localinflater.inflate(R.layout.treasure_box_activity, null);

        llMainContainer.addView(main);
        initViews();
        registerObserver();
        menu = new WinningGiftMenu((TreasureBoxActivity) this);
        menu.setOutsideTouchable(false);
        menu.showCancelButton(true);
        menu.setFocusable(true);
        // mMsisdn and userid stay null when no active profile exists; setUnreadNotice retries the
        // number later.
        ProfileModel profile = AccountListCache.getInstance(getApplicationContext()).getActiveProfile();

        if (profile != null) {
            mMsisdn = profile.getMsisdn();
            userid = profile.getSysUserId();
        }

        // Clears pending notifications of both exchange subtypes with an empty relative key when
        // the box is opened.
        NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(GTMessage.SubType.NEW_EXCHANGE.getInt(), "");
        NotificationProxy.getInstance(this).deleteNotificationByRelativeKey(GTMessage.SubType.NEW_EXCHANGE_LIST.getInt(), "");
        // Opens the prize tab by default, so each opening of the activity counts one prize browse.
        toTreasure();
 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard avoids unregistering when onCreate did not get as far as registering the
        // observer.
        if (mObserver != null)
            getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only fills in mMsisdn from the active profile when it is null or empty; it does not change
     * any badge view.
     */
    public void setUnreadNotice() {
        if (mMsisdn == null || mMsisdn.isEmpty()) {
            ProfileModel profile = AccountListCache.getInstance(getApplicationContext()).getActiveProfile();

            if (profile != null) {
                mMsisdn = profile.getMsisdn();
            }
        }

    }

    /**
     * 手机分享选择页面
     */
    public void toShare(String shareText) {
        LogUtil.log(TAG, "toShare");
        menu.setTitleText("独乐乐不如众乐乐");
        menu.setShareText(shareText);
        // Anchored to the parent of llMainContainer at the bottom with no offset, so the popup
        // spans the bottom of that parent.
        menu.showAtLocation((View) llMainContainer.getParent(), Gravity.BOTTOM, 0, 0);
    }

}
