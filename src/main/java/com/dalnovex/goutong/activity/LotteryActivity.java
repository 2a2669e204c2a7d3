/*
 * Runs a balloon-popping lottery screen that a background thread draws on a SurfaceView.
 * RenderCanvas stores touches and the back key, and its render thread reads them in drawScreen and
 * posts message codes to the main-thread handler. The handler either simulates a result in
 * testing_mode or calls getLottery. The network callback fills got_result, prizeString and
 * got_msg; the render thread polls these in STATE_WATING and then moves to STATE_FLOATING or
 * STATE_PRICE, where WinPrice shows the prize and later asks for the share menu. The remaining
 * click count is shown in tvClickNum and cached in SharedPreferences.
 */
package com.dalnovex.goutong.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.goutong.NetworkStateReceiver;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.ShareGridViewAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.model.LotteryResponseModel;
import com.dalnovex.goutong.model.MarqeeMessage;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.share.ShareTools;
import com.dalnovex.goutong.share.ShareUtil;
import com.dalnovex.goutong.utils.CommonUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.ImageSet;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.MarqueeTextView;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.ZeroClickMenu2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽Q活动主界面
 */
public class LotteryActivity extends BaseActivity implements NetworkStateReceiver.NetworkObserver, View.OnClickListener{

    // surfaceView 的上级容器控件[抽奖模块控制器，放了弹出气球的surfaceView以及抽中不同奖励时对应显示的不同view]
    private FrameLayout flSharedContainer;
    // 好友圈，好友，短信view
    private View priceView;
    // 点击次数用完时弹出的菜单
    private ZeroClickMenu2 zeroClickMenu;

    /**
     * Result category written by the getLottery callback or by simulatePrize, and read by
     * drawScreen once the marked balloon pops. Its values match RESULT_EMPTY, RESULT_QUESTION,
     * RESULT_JOKE and RESULT_PRICE (0 to 3). A server type of 1, 2 or 3 passes straight through,
     * and any other type becomes 0.
     */
    private transient int got_result;
    /**
     * Signal from the main thread to the render thread. Zero means nothing is pending, and
     * drawScreen resets it to zero after acting. GOT_NORMAL (1) pops the marked balloon. Any other
     * non-zero value, as set by every failure path (MSG_NET_COMMUNINATE, 2), unmarks the balloon
     * and returns the game to floating.
     */
    private transient int got_msg;
    //获取服务器抽Q结果的时候，通过这个字段来控制不可以再次点抽。直到结果返回。变为true
    private boolean canClick = true;

    /**
     * Idle value of got_msg; drawScreen compares got_msg against the literal 0 rather than this
     * name.
     */
    static final int GOT_NONE = 0;
    /**
     * 获得普通的奖品
     */
    static final int GOT_NORMAL = 1;
    /**
     * 未抽Q的时候点击弹出组合框内容。
     */
    static final int GOT_REFUSE = 2;
    public static final int BACK_FROM_WINNINGGIFT = 2293;
    /**
     * When true, nothing goes to the network. initGoldNum shows 100 clicks, the handler decrements
     * the label and picks the result with simulatePrize after a random 500 to 1500 ms delay, the
     * share items only toast, and onStart skips the marquee request.
     */
    static boolean testing_mode = false;
    /**
     * Chooses where setup happens. When true, surfaceCreated calls loadImages and surfaceChanged
     * calls initResource on the main thread. When false, run() does both on its second loop pass
     * (index == 1).
     */
    static boolean load_image_on_main = true;

    /**
     * Log tag shared by every Log call in this class, including the nested render classes.
     */
    static final String TAG = "AnimaFragment";
    private TextView tvClickNum;
    /**
     * Reference layout size. surfaceChanged sets width_factor to surface width / 800 and
     * height_factor to height / 1134; these scale balloon rise speed and WinPrice particle motion.
     * A 1080x1920 surface gives 1.35 and about 1.693.
     */
    static final float STD_WIDTH = 800f;
    static final float STD_HEIGHT = 1134f;
    static float width_factor;
    static float height_factor;

    /**
     * Gates the debug logging in the testing-mode handler branch and in run().
     */
    static boolean printLog = false;
    /**
     * 计算sp相对px的放大值
     */
    static float spToPx = 1.0f;
    /**
     * 最新获奖记录
     */
    private ArrayList<MarqeeMessage> mlist;
    /**
     * 当前游戏状态
     */
    private transient int gameState = 0;
    /**
     * gameState values. In FLOATING, balloons rise and taps are hit-tested. In WATING, the scene
     * is frozen under an overlay until got_msg is set. In PRICE, the WinPrice overlay is shown and
     * only its close button and text react.
     */
    static final int STATE_FLOATING = 0;
    static final int STATE_WATING = 1;
    static final int STATE_PRICE = 2;

    /**
     * 气球数目
     */
    public final int BALLOONNUM = 7;
    /**
     * 获奖内容
     */
    private String prizeString;
    /**
     * SurfaceView控件
     */
    private SurfaceView surfaceView;

    /**
     * Click-count container. findView registers it to open GetCoinsActivity. It is hidden when no
     * cached count exists and, in testing mode, after a prize.
     */
    private RelativeLayout rlGold;

    /**
     * No-network banner; showNoNetwork always shows either this or llMarquee, never both.
     */
    private RelativeLayout llNoNetWork;

    private LinearLayout llMarquee;

    //显示滚动公告
    private MarqueeTextView mtvNotice;
    /**
     * One instance for the activity's lifetime. Its running flag tells onResume whether the
     * surface callbacks still need to be attached.
     */
    private final RenderCanvas renderCanvas = new RenderCanvas();
    /**
     * Set when each render thread starts. MSG_RETURN is ignored until 800 ms after this time.
     */
    private long resumeTime;
    /**
     * Stays null when no active profile exists; string concatenation then builds the cache key
     * "sp_clicknumpre" followed by "null".
     */
    private String mUserId;

    public NumButton btn_topleft;
    public NumButton btn_topright;
    public TextView tvTitle;

    /**
     * SharedPreferences key for the cached click count. It is built in onCreate from
     * SP_CLICKNUMPRE and mUserId, so counts are kept per user.
     */
    private String spclickNumName;
    /**
     * Handler message codes. drawScreen posts the literal 2 for a balloon tap, which is
     * MSG_NET_COMMUNINATE. The same number also serves as the "no pop" value of got_msg.
     */
    static final int MSG_NET_COMMUNINATE = 2;
    static final int MSG_TREASURE_BOX_CLICKED = 3;
    static final int MSG_SHOW_SHARED_VIEW = 4;
    static final int MSG_CLOSE_PRIZE_WINDOW = 5;
    static final int MSG_SHOW_GOLD_NUM = 6;
    static final int MSG_SHOW_GITF_ACTIVITY = 7;
    static final int MSG_RETURN = 8;
    static final int MSG_PRICE_DETIAL = 9;

    /**
     * Filled from the last lottery response. giftname feeds the share message, and giftid is
     * passed to GiftActivity as "prize_certificatenum".
     */
    private String giftname;
    private String giftid;
    /**
     * True while priceView is attached to flSharedContainer. Together with a finished WinPrice
     * animation, it lets the render thread pause.
     */
    private boolean menuShowed;
    /**
     * Set once by initResource after the first balloons, the treasure box and the title bar are
     * added. Until then clearCanvas paints only white, drawScreen draws nothing and no balloons
     * are spawned. Because it lives on the activity, a recreated surface does not add these
     * objects again.
     */
    private boolean canvasInited;
    /**
     * Last marquee text shown. getMarqeeMessage always reloads it from the cache before display.
     */
    private String marqueeText = "";
    /** 标识网络状况  */
    private boolean hasNetWork = true;


    /**
     * Reached through MSG_RETURN, which covers both the drawn back arrow and the hardware back
     * key.
     */
    private void btn_topLeft() {
        finish();
    }


    /**
     * Must run after setContentView. Later code uses these views without null checks, except
     * showNoNetwork, which checks llNoNetWork.
     */
    private final void findView(){
        mtvNotice= (MarqueeTextView) findViewById(R.id.mtvNotice);
        tvClickNum = (TextView) findViewById(R.id.tvClickNum);
        rlGold = (RelativeLayout) findViewById(R.id.rlGold);
        rlGold.setOnClickListener(this);
        llNoNetWork = (RelativeLayout) findViewById(R.id.llNoNetWork);
        llMarquee = (LinearLayout) findViewById(R.id.llMarquee);
        flSharedContainer = (FrameLayout) findViewById(R.id.flSharedContainer);
    }

    /**
     * Runs on the main thread for MSG_NET_COMMUNINATE and has three outcomes. If clicks are used
     * up (canClick false), it shows the zero-click menu. If there is no network, it toasts.
     * Otherwise it posts a draw request. The first two set got_msg to MSG_NET_COMMUNINATE at once,
     * so the render thread unmarks the tapped balloon on its next frame.
     */
    private void getLottery(){
        if(!canClick){
            // The menu is created lazily on first need and reused afterwards.
            if(zeroClickMenu==null){
                zeroClickMenu=new ZeroClickMenu2(LotteryActivity.this);
            }
            zeroClickMenu.showAtLocation(flSharedContainer, Gravity.NO_GRAVITY, 0, 0);
            got_msg=MSG_NET_COMMUNINATE;
        }else if (!hasNetWork) {
            DialogUtil.toast(LotteryActivity.this, "网络未连接，请稍后再试");
            got_msg = MSG_NET_COMMUNINATE;
        } else {
            // The only field sent is USER_ID, serialized to a JSON object by Gson as the last
            // execute argument.
            Map<String, String> removeMap = new HashMap<String, String>();
            removeMap.put("USER_ID", mUserId);
            new RemotePostService(LotteryActivity.this, new RemotePostService.IPostTask() {

                @Override
                public void callBack(String result, String data) {
                    // Every branch below sets got_msg to a non-zero value, including the catch.
                    // This is what releases the render thread from STATE_WATING once the callback
                    // runs.
                    Gson gson=new Gson();
                    boolean failed = false;
                    try {
                        JSONObject obj = new JSONObject(result);
                        String rtnCode = obj.getString("rtnCode");
                        @SuppressWarnings("unused")
                        String rtnMsg = obj.getString("rtnMsg");
                        // Only this return code parses data as a LotteryResponseModel; every other
                        // code takes an error branch that resets canClick so the user can tap
                        // again.
                        if ("000000".equals(rtnCode)) {
                            LotteryResponseModel lrm = gson.fromJson(data, LotteryResponseModel.class);
                            if(lrm!=null){
                                switch (lrm.type) {
                                    case 1:// 获得趣味问答
                                        got_result = 1;
                                        break;
                                    case 2:// 获得搞笑内容
                                        got_result = 2;
                                        break;
                                    case 3:// 获得实物奖品
                                        got_result = 3;
                                        // A real prize hides the marquee so it does not sit over
                                        // the prize overlay; MSG_CLOSE_PRIZE_WINDOW shows it
                                        // again.
                                        llMarquee.setVisibility(View.INVISIBLE);
                                        break;
                                    default:// 未获奖
                                        got_result = 0;
                                        break;
                                }
                                giftid=lrm.info_id;
                                giftname = lrm.title;
                                // Html.fromHtml(...).toString() drops the bold tag and turns <br>
                                // into a newline, which WinPrice splits into two centered lines. A
                                // non-empty prize_cost adds the count before the name. A null
                                // prize_cost throws here and lands in the catch.
                                if(lrm.prize_cost.isEmpty()) {
                                    prizeString = Html.fromHtml("<B>恭喜您，获得了<br>" + giftname + "</B>").toString();
                                }else {
                                    prizeString = Html.fromHtml("<B>恭喜您，获得了<br>" + lrm.prize_cost + "枚" + giftname + "</B>").toString();
                                }
                                // A draw is awarded only if clicks were still allowed. canClick
                                // then becomes whether clicks remain; for example, click_count 0
                                // makes the next tap open the zero-click menu instead of sending a
                                // request.
                                if(canClick){
                                    got_msg=GOT_NORMAL;
                                    canClick=lrm.click_count>0;
                                }else{
                                    got_msg=MSG_NET_COMMUNINATE;
                                }
                                // The server count is trusted as is: it is written to the label
                                // and to the per-user cache.
                                String goldNum = String.valueOf(lrm.click_count);
                                tvClickNum.setText(goldNum);
                                SpUtils.putValueToSp(LotteryActivity.this, spclickNumName, goldNum);
                            } else {
                                got_msg = MSG_NET_COMMUNINATE;
                            }
                        } else if (String.valueOf(10005).equals(rtnCode)) {
                            Log.i(TAG, "超时");
                            DialogUtil.toast(LotteryActivity.this, getResources().getString(R.string.net_error));
                            canClick=true;
                            got_msg=MSG_NET_COMMUNINATE;
                            failed = true;
                        }else if(String.valueOf(10006).equals(rtnCode)){
                            DialogUtil.toast(LotteryActivity.this, "请求异常，请稍后再试");
                            canClick=true;
                            got_msg=MSG_NET_COMMUNINATE;
                            failed = true;
                        }else{
                            DialogUtil.toast(LotteryActivity.this, "请求异常，请稍后再试");
                            canClick=true;
                            got_msg=MSG_NET_COMMUNINATE;
                            failed = true;
                        }
                    } catch (Exception e) {
                        canClick = true;
                        got_msg = MSG_NET_COMMUNINATE;
                        failed = true;
                    }
                    if(failed) {
                        Log.i(TAG, "Error!!!");
                    }
                }

            }, false, false, 0).execute(GTServerConfig.getDrawUrl(), "CW0204", "{}", gson.toJson(removeMap));
        }
    }

    // 更新跑马灯滚动效果
    private void getMarqeeMessage() {
        // Posts a request with an empty body. On the matching return code, it joins each
        // MarqeeMessage's toMsg() into one string and stores it under "marqee_memory_name".
        new RemotePostService(LotteryActivity.this, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String result, String data) {
                LogUtil.log(TAG, data);
                Gson gson = new Gson();
                try {
                    JSONObject obj = new JSONObject(result);
                    String rtnCode = obj.getString("rtnCode");
                    if ("000000".equals(rtnCode)) {
                        mlist = gson.fromJson(data, new TypeToken<List<MarqeeMessage>>() {
                        }.getType());
                        //不为空，则保存在sp中
                        if (mlist != null) {
                            StringBuffer sb = new StringBuffer();
                            Iterator<MarqeeMessage> iterator = mlist.iterator();
                            while (iterator.hasNext()) {
                                MarqeeMessage temp = iterator.next();
                                sb.append(temp.toMsg());
                            }
                            marqueeText = sb.toString();
                            SpUtils.putValueToSp(LotteryActivity.this, "marqee_memory_name", marqueeText);
                        }
                    }
                } catch (Exception e) {

                }
                // Runs whether or not the request succeeded, so a failure shows the last cached
                // text.
                marqueeText = SpUtils.getStringToSp(LotteryActivity.this, "marqee_memory_name");
                mtvNotice.setText(marqueeText);
                mtvNotice.invalidate();
                mtvNotice.refreshDrawableState();
            }
        }, false, false, 0).execute(GTServerConfig.getDrawUrl(), "CW0201", "{}", "{}");
    }

    /**
     * Shared generator used only for the balloon x position; the other random choices use
     * Math.random.
     */
    private static final Random random = new Random();

    /**
     * Outcome codes stored in got_result; drawScreen branches on them to choose the burst effect.
     */
    private static final int RESULT_EMPTY = 0;
    private static final int RESULT_QUESTION = 1;
    private static final int RESULT_JOKE = 2;
    private static final int RESULT_PRICE = 3;


    /**
     * 跳往奖品详情界面
     */
    private void toActivityDetail() {
        Intent intent = new Intent(LotteryActivity.this, DetailActivity.class);
        startActivity(intent);
    }

    /**
     * Maps a result code to a label; any code outside 0 to 3 throws RuntimeException.
     */
    private static String getResultString(int code) {
        String what = null;
        switch (code) {
            case RESULT_QUESTION:
                what = "Question";
                break;

            case RESULT_JOKE:
                what = "Joke";
                break;

            case RESULT_PRICE:
                what = "Price";
                break;

            case RESULT_EMPTY:
                what = "empty";
                break;

            default:
                throw new RuntimeException();
        }
        return what;
    }

    /**
     * Runs on every onResume to refresh the click count. In testing mode it sets 100 only before
     * the canvas is first initialized, so later resumes keep the decremented count.
     */
    private void initGoldNum() {
        //测试模式打开
        if (testing_mode) {
            if(canvasInited==false) {
                canClick = true;
                rlGold.setVisibility(View.VISIBLE);
                tvClickNum.setText(String.valueOf(100));
            }
        } else {
            Map<String, String> removeMap = new HashMap<String, String>();
            removeMap.put("USER_ID", mUserId);
            new RemotePostService(LotteryActivity.this, new RemotePostService.IPostTask() {

                @Override
                public void callBack(String result, String data) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        String rtnCode = obj.getString("rtnCode");
                        if ("000000".equals(rtnCode)) {
                            SpUtils.putValueToSp(LotteryActivity.this, spclickNumName, data);
                            // The reply data is the raw count string; only "0" disables clicking,
                            // and any other value enables it. Whichever runs last, this callback
                            // or the canClick = true in onResume, decides canClick.
                            if ("0".equals(data)) {
                                canClick = false;
                            } else {
                                canClick = true;
                            }
                            rlGold.setVisibility(View.VISIBLE);
                            tvClickNum.setText(data);

                        } else if ("100006".equals(rtnCode)) {
                            //获取不到点击几率，不做处理，用缓存覆盖,不影响抽Q
                            String clickStr = SpUtils.getStringToSp(LotteryActivity.this, spclickNumName);
                            if (TextUtils.isEmpty(clickStr)) {
                                rlGold.setVisibility(View.GONE);
                            } else {
                                rlGold.setVisibility(View.VISIBLE);
                            }
                            tvClickNum.setText(clickStr);
                        } else {
                            //默认服务器异常，不影响抽Q
                            //获取不到点击几率，不做处理，用缓存覆盖,不影响抽Q
                            String clickStr = SpUtils.getStringToSp(LotteryActivity.this, spclickNumName);
                            if (TextUtils.isEmpty(clickStr)) {
                                rlGold.setVisibility(View.GONE);
                            } else {
                                rlGold.setVisibility(View.VISIBLE);
                            }
                            tvClickNum.setText(clickStr);
                        }
                    } catch (JSONException e) {
                        //获取不到点击几率，不做处理，用缓存覆盖,不影响抽Q
                        tvClickNum.setText(SpUtils.getStringToSp(LotteryActivity.this, spclickNumName));
                        e.printStackTrace();
                    }
                }

            }, false, false, 0).execute(GTServerConfig.getBasicUrl(), "CW0123", "{}", gson.toJson(removeMap));
        }
    }

    /**
     * 初始化中奖后显示的分享菜单
     */
    private void initMenu() {
        int[] iconIds = {R.drawable.icon_weixin, R.drawable.icon_friends, R.drawable.icon_sms};
        String[] names = {"微信好友", "微信朋友圈", "短信"};
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.winning_gift_menu,
                null);
        priceView = layout.findViewById(R.id.llContent);
        // 底部弹出效果去掉，就可以直接使用shareView作为menu的内容
        layout.removeView(priceView);
        GridView gvContainer = (GridView) priceView.findViewById(R.id.gvContainer);
        gvContainer.setAdapter(new ShareGridViewAdapter(this, iconIds, names));
        gvContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppContext app = (AppContext) getApplicationContext();
                IWXAPI api = AppContext.api;

                if (testing_mode) {
                    switch (position) {
                        case 0:
                            Toast.makeText(LotteryActivity.this, "分享给微信好友", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(LotteryActivity.this, "分享到微信朋友圈", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(LotteryActivity.this, "分享到短信", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            // The share text is built from giftname at click time, so it names the
                            // most recent prize.
                            ShareUtil.sendToWXSceneSession(api,new ShareTools(LotteryActivity.this).shareMessage(giftname));
                            break;
                        case 1:
                            ShareUtil.sendToFriendLine(api,new ShareTools(LotteryActivity.this).shareMessage(giftname));
                            break;
                        case 2:
                            ShareUtil.sendSMS(new ShareTools(LotteryActivity.this).shareMessage(giftname), LotteryActivity.this);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Does nothing if llNoNetWork is null. Showing the banner hides the marquee and the other way
     * round. Calling it with false makes the marquee visible even after a prize hid it, which
     * onResume corrects afterwards.
     */
    private final void showNoNetwork(boolean show) {
        if (llNoNetWork != null){
            if (show) {
                llNoNetWork.setVisibility(View.VISIBLE);
                llMarquee.setVisibility(View.GONE);
            } else {
                llNoNetWork.setVisibility(View.GONE);
                llMarquee.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Splits Math.random into four equal bands: below 0.25 gives 0, below 0.5 gives 1, below 0.75
     * gives 2, and the rest gives 3. For example, 0.6 gives 2, a joke.
     */
    private static int simulatePrize() {
        double randomValue = Math.random();
        int which;
        if (randomValue < 0.25) {
            which = 0;
        } else if (randomValue < 0.5) {
            which = 1;
        } else if (randomValue < 0.75) {
            which = 2;
        } else {
            which = 3;
        }
        return which;
    }

    /**
     * 跳往赚取页面
     */
    private void toGetCoins() {
        // Opens the page reached by tapping the click-count area.
        Intent intent = new Intent(LotteryActivity.this, GetCoinsActivity.class);
        startActivity(intent);
    }

    /**
     * 跳往宝箱页面
     */
    private void toTreasureBox() {
        // Opens the treasure-box page; also reached when the render thread reports a tap on the
        // drawn box.
        Intent intent = new Intent(LotteryActivity.this, TreasureBoxActivity.class);
        startActivity(intent);
    }

    /**
     * findView registers only rlGold with this listener, so the other ids respond only if
     * something registers them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlGold:
                toGetCoins();
                break;
            case R.id.ivTreasure:
                toTreasureBox();
                break;
            case R.id.btn_topleft:
                finish();
                break;
            case R.id.btn_topright:
                toActivityDetail();
                break;

            default:
                break;
        }
    }
    /**
     * Shared Gson that serializes the request body in initGoldNum; getLottery and its callback
     * create their own instances.
     */
    private Gson gson=new Gson();
    /**
     * BaseActivity hook; this screen responds by closing itself.
     */
    @Override
    public void showConflictDlg() {
        finish();
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there. The
     * render thread only posts what codes to it and never touches views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Testing mode reads the count back from the label, so tvClickNum text must hold
                // an integer. With 3 shown, it becomes 2, got_msg becomes GOT_NORMAL and
                // got_result is random. A 0 shows the zero-click menu and leaves the balloon
                // unpopped.
                case MSG_NET_COMMUNINATE:
                    if (testing_mode) {
                        if (printLog) {
                            Log.i(TAG, "Retrive the click number from tvClickNum");
                        }
                        String temp = tvClickNum.getText().toString();
                        int clickCount = Integer.parseInt(temp);
                        if (printLog) {
                            Log.i(TAG, "clickCount = " + clickCount);
                        }
                        if (clickCount == 0) {
                            if (zeroClickMenu == null) {
                                zeroClickMenu = new ZeroClickMenu2(LotteryActivity.this);
                            }
                            zeroClickMenu.showAtLocation(flSharedContainer, Gravity.NO_GRAVITY, 0, 0);
                            got_msg = MSG_NET_COMMUNINATE;
                        } else {
                            clickCount--;
                            got_msg = GOT_NORMAL;
                            got_result = simulatePrize();
                            // A simulated real prize hides the count and sets a fixed two-line
                            // prize text.
                            if (got_result == 3) {
                                rlGold.setVisibility(View.INVISIBLE);
                                prizeString = "您获得了\n3个Q币";
                            }
                        }
                        temp = String.valueOf(clickCount);
                        tvClickNum.setText(temp);
                    } else {
                        //调用网络获取抽奖结果，点击次数由服务器返回
                        getLottery();
                    }
                    break;
                case MSG_TREASURE_BOX_CLICKED:
                    toTreasureBox();
                    break;
                // Sent once per prize by WinPrice when its particle animation ends. The menu is
                // built and anchored to the bottom the first time, then added again on each prize.
                case MSG_SHOW_SHARED_VIEW:
                    if (priceView == null) {
                        initMenu();
                        priceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                    }
                    flSharedContainer.addView(priceView);
                    menuShowed = true;
                    break;

                // Sent when the prize overlay's close button is hit; it detaches the share menu
                // and clears menuShowed.
                case MSG_CLOSE_PRIZE_WINDOW:
                    flSharedContainer.removeView(priceView);
                    llMarquee.setVisibility(View.VISIBLE);
                    menuShowed = false;
                    break;
                case MSG_SHOW_GOLD_NUM:
                    rlGold.setVisibility(View.VISIBLE);
                    break;
                //进入领奖页面
                case MSG_SHOW_GITF_ACTIVITY:
                    Intent intentToGift = new Intent(LotteryActivity.this, GiftActivity.class);
                    intentToGift.putExtra("prize_certificatenum", giftid);
                    startActivity(intentToGift);
                    break;
                //点击返回按钮或按返回键时收到该消息
                case MSG_RETURN:
                    long curtime = SystemClock.elapsedRealtime();
                    if (curtime - resumeTime > 800) {
                        //隐藏抽Q滚动跑马灯
                        llMarquee.setVisibility(View.INVISIBLE);
                        btn_topLeft();
                    }
                    break;
                // drawScreen also clears running after posting this, so the render loop ends
                // before the detail page opens.
                case MSG_PRICE_DETIAL:
                    toActivityDetail();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Order matters. ImageSet.init must load bitmaps before the surface callbacks use them. spToPx
     * takes the display density for text sizes. The cache key needs mUserId, and findView needs
     * the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppContext) getApplicationContext()).registerNetworkObserver(this);

        ProfileModel profile = AccountListCache.getInstance(this).getActiveProfile();
        if (profile != null) {
            mUserId = profile.getSysUserId();
        }

        spToPx = getResources().getDisplayMetrics().density;
        ImageSet.init(getResources());

        spclickNumName = SP_CLICKNUMPRE + mUserId;

        setContentView(R.layout.lotteryfragment2);
        findView();

    }


    /**
     * Prefix of the per-user click-count cache key.
     */
    public static final String SP_CLICKNUMPRE = "sp_clicknumpre";
    /**
     * The back key goes to renderCanvas.onKey, which fakes a tap on the drawn back arrow while the
     * render thread runs; super is not called for back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return renderCanvas.onKey(null, keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A network type of 0 is treated as no connection; any other type counts as connected.
     */
    @Override
    public void onNetworkChanged(int networkType) {
        if (networkType == 0) {// 网络不存在
        	showNoNetwork(true);
            hasNetWork = false;
        } else {// 网络存在
        	showNoNetwork(false);
            hasNetWork = true;
        }
    }

    /**
     * Sets canClick to true right after starting the count request. Attaches the surface callbacks
     * again only when the render thread is not running, for example after the detail-page tap
     * stopped it.
     */
    @Override
    public void onResume() {
        super.onResume();
        initGoldNum();
        if (((AppContext) getApplicationContext()).getNetworkAvailable()) {

            showNoNetwork(false);
        } else {

            showNoNetwork(true);

        }
        canClick = true;
        //通过renderCanvas.running判断渲染线程是否已在运行
        if (renderCanvas.running == false) {
            surfaceView = (SurfaceView) findViewById(R.id.flLottery);
            surfaceView.getHolder().addCallback(renderCanvas);
            surfaceView.setOnTouchListener(renderCanvas);
            surfaceView.requestFocus();
        }

        //如果中了实物，关掉公告。
        if (gameState == STATE_PRICE) {
            llMarquee.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches marquee text on each start, except in testing mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!testing_mode) {
            getMarqeeMessage();
        }
    }

    private static final float PERIOD = .04f;

    /**
     * Paces the render loop. update() sleeps until at least period ms have passed since the last
     * frame; with the 40 ms set in surfaceCreated, a frame finishing after 15 ms sleeps 25 ms.
     */
    private static final class FrameTimeControl {
        private long lastTime;
        private float delayTime;
        private float runningTime;
        private long period = 16;
        private boolean firstLoop = true;

        public float getDelayTime() {
            return delayTime;
        }

        public long getPeriod() {
            return period;
        }

        public float getRunningTime() {
            return runningTime;
        }

        /**
         * Zeroes all timers and makes the next update() only stamp the start time.
         */
        public void reset() {
            lastTime = 0;
            runningTime = lastTime;
            delayTime = 0;
            firstLoop = true;
        }

        // in milliseconds
        public void setPeriod(long period) {
            this.period = period;
        }

        /**
         * Calls this method each frame. The frequency of frame is controlled by method
         * setPeriod(long period).
         */
        public void update() {
            // After the first call, curTime is read before sleeping. delayTime is therefore the
            // seconds elapsed since that read, which is roughly the sleep just taken, and
            // runningTime sums these values.
            if (!firstLoop) {
                long curTime = SystemClock.elapsedRealtime();
                long passTime = curTime - lastTime;
                // A period of zero or less turns pacing off; an interrupted sleep just ends early.
                if (period > 0 && passTime < period) {
                    // Sleep the time more
                    try {
                        Thread.sleep(period - passTime);
                    } catch (InterruptedException e) {
                    }
                }

                lastTime = curTime;

                delayTime = (float) (SystemClock.elapsedRealtime() - lastTime) * 0.001f;
                runningTime += delayTime;

            } else {
                // The Canvas is ready from now.
                firstLoop = false;
                // The first call only records the start time, so no sleep happens before the first
                // frame.
                lastTime = SystemClock.elapsedRealtime();
            }
        }

        /**
         * Called when a paused thread wakes, so the time spent waiting is not counted as frame
         * time.
         */
        public void updateLastTime() {
            lastTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Contract used by drawRenderables: draw is called first, then invisiable(screen); a false
     * result removes the object from the list. contain is the hit test used by drawScreen.
     */
    private interface Renderable {

        public void draw(Canvas canvas, Paint paint);

        public boolean contain(int x, int y);

        // 返回结果为true的时候，表示该图标进入到该屏幕可见范围。
        public boolean invisiable(Rect rect);
    }

    /**
     * Inner, not static, because draw reads gameState. The bitmap is drawn into dst, which draw
     * updates each frame until the balloon is marked; after that dst keeps the last position,
     * which is used as the burst center.
     */
    private final class Balloon implements Renderable {

        final Rect dst = new Rect();
        int width;
        int height;

        int posX;
        int posY;
        int speed;
        Bitmap img;

        private boolean marked;

        private long timeMark;
        private Matrix matrix;

        /**
         * Pulse with an 800 ms cycle. In the first 400 ms the scale grows from 1.0 to 1.2. At 400
         * ms v becomes 0 and the scale is 1.0; at 600 ms v is -0.5, giving 0.9; near 800 ms it
         * nears 0.8.
         */
        private final float interpolateScale(long delta) {
            final long anim_period = 400;
            final long full_period = anim_period * 2;
            float result;
            if ((delta % full_period) < anim_period) {
                float v = (delta % full_period) / (float) anim_period;
                result = v * 1.2f + (1f - v) * 1f;
            } else {
                float v = 1f - (float) (delta % full_period) / anim_period;
                result = v * 1.2f + (1f - v) * 1f;
            }
            return result;
        }

        void clearMark() {
            marked = false;
        }

        @Override
        public boolean contain(int x, int y) {
            return dst.contains(x, y);
        }

        /**
         * Moves only while floating. posY is an int, so a speed of 3 with height_factor 1.5 takes
         * 100 to 95.
         */
        @Override
        public void draw(Canvas canvas, Paint paint) {
            Bitmap img = this.img;
            if (!marked) {
                if (gameState == STATE_FLOATING) {
                    posY -= (speed * height_factor);
                }

                dst.set(posX, posY, posX + width, posY + height);
                canvas.drawBitmap(img, null, dst, paint);
            } else {
                float scale = interpolateScale(SystemClock.elapsedRealtime() - timeMark);
                matrix.reset();
                // The bitmap's bottom-center goes to the origin before scaling and back
                // afterwards, so the marked balloon pulses about its base.
                matrix.setTranslate(-img.getWidth() * 0.5f, -img.getHeight());
                matrix.postScale(scale, scale);
                matrix.postTranslate(posX + img.getWidth() * 0.5f, posY + img.getHeight());
                canvas.drawBitmap(img, matrix, paint);
            }
        }

        /**
         * Kept while dst overlaps the screen. A balloon that rose past the top is dropped, and so
         * is one drawn before its first move, whose top sits exactly on the bottom edge.
         */
        @Override
        public boolean invisiable(Rect rect) {
            return Rect.intersects(rect, dst);
        }

        boolean isMarked() {
            return marked;
        }

        /**
         * Records the mark time for the pulse and creates the matrix on first use.
         */
        void mark() {
            marked = true;
            timeMark = SystemClock.elapsedRealtime();
            if (matrix == null) {
                matrix = new Matrix();
            }
        }

    };

    /**
     * Burst image centered on the balloon's center. invisiable ignores the screen and keeps it for
     * 800 ms of wall-clock time.
     */
    static final class BallExplosion implements Renderable {
        static final int LIFE_TIME = 800;
        final int posX;
        final int posY;
        final long startTime;
        final Bitmap explosion;

        public BallExplosion(Bitmap explosion, int centerX, int centerY) {
            this.explosion = explosion;
            this.posX = centerX - explosion.getWidth() / 2;
            this.posY = centerY - explosion.getHeight() / 2;
            startTime = System.currentTimeMillis();
        }

        @Override
        public boolean contain(int x, int y) {
            return false;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            Bitmap explosion = this.explosion;
            canvas.drawBitmap(explosion, posX, posY, paint);
        }

        @Override
        public boolean invisiable(Rect rect) {
            return System.currentTimeMillis() - startTime < LIFE_TIME;
        }

    };

    /**
     * Moves an image's center from (posX, posY) by (distanceX, distanceY) while scaling it, and
     * removes it after duration ms.
     */
    private static final class DisapearAnimation implements Renderable {

        final Matrix matrix = new Matrix();

        float fromScale;

        float toScale;

        float distanceX;

        float distanceY;

        float posX;

        float posY;

        long startTime;

        long duration;

        Bitmap image;

        public DisapearAnimation(float fromScale, float toScale, float distanceX, float distanceY, float posX, float posY, long duration,
                                 Bitmap image) {
            super();
            this.fromScale = fromScale;
            this.toScale = toScale;
            this.distanceX = distanceX;
            this.distanceY = distanceY;
            this.posX = posX;
            this.posY = posY;
            this.startTime = SystemClock.elapsedRealtime();
            this.duration = duration;
            this.image = image;
        }

        /**
         * Quadratic easing is used only when the scale changes. For the 1 to 0.5 fly icon at 300
         * of 600 ms, percent 0.5 eases to 0.25, giving scale 0.875 and a quarter of the path.
         */
        private float getInterpolation(float percent) {
            return fromScale != toScale ? percent * percent : percent;
        }

        private float linear(float percent, float from, float to) {
            return from * (1f - percent) + to * percent;
        }

        @Override
        public boolean contain(int x, int y) {
            return false;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // percent is not clamped. Because removal is checked after drawing, the final frame
            // can draw at slightly past the end point.
            float percent = (float) (SystemClock.elapsedRealtime() - startTime) / duration;
            percent = getInterpolation(percent);

            float scale = linear(percent, fromScale, toScale);
            float curX = posX + linear(percent, 0, distanceX);
            float curY = posY + linear(percent, 0, distanceY);

            matrix.reset();
            matrix.setTranslate(-image.getWidth() * 0.5f, -image.getHeight() * 0.5f);
            matrix.postScale(scale, scale);
            matrix.postTranslate(curX, curY);

            canvas.drawBitmap(image, matrix, paint);
        }

        @Override
        public boolean invisiable(Rect rect) {
            return SystemClock.elapsedRealtime() - startTime < duration;
        }

    };

    /**
     * Fixed image near the bottom-left. Its center is the target of the question and joke fly
     * icons, it is never removed, and its hit test includes the edges.
     */
    private static final class TreasureBox implements Renderable {

        Bitmap image;
        int posX;
        int posY;

        public TreasureBox(Bitmap image, int posX, int posY) {
            this.image = image;
            this.posX = posX;
            this.posY = posY;
        }

        public int centerx() {
            return posX + image.getWidth() / 2;
        }

        public int centery() {
            return posY + image.getHeight() / 2;
        }

        @Override
        public boolean contain(int x, int y) {

            return x >= posX && x <= posX + image.getWidth() && y >= posY && y <= posY + image.getHeight();
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {

            canvas.drawBitmap(image, posX, posY, paint);
        }

        @Override
        public boolean invisiable(Rect rect) {
            return true;
        }

    }

    /**
     * Title bar drawn into the surface itself. contain sets touchResult, which drawScreen reads
     * right after the hit test; rightRect is empty until the first draw measures it.
     */
    private static final class TopTitle implements Renderable {

        private static final int TITLE_BACK_COLOR = 0xFF1FC160;

        private static final String TITLE_NAME = "抢气球";
        private static final int TITLE_FONT_SIZE = 20;

        private static final String DETAIL_STRING = "奖品详情";
        private static final int DETEAIL_FONT_SIZE = 18;

        final Rect leftRect = new Rect();
        final Rect rightRect = new Rect();
        final Rect titleRect = new Rect();

        // 0: 未点中, 1: 返回按钮, 2: 奖品详情
        int touchResult;

        boolean hasMesuredRect = false;

        Bitmap back;

        float width;
        float height;

        public TopTitle(float width, float height, Bitmap back) {
            super();
            this.width = width;
            this.height = height;
            this.back = back;

            final int leftPadding = 20;
            // Centers the back icon vertically with 20 px of left padding. onKey's synthetic tap
            // at 5 px inside this rect's top-left corner depends on this geometry.
            int leftTop = (int) ((height - this.back.getHeight()) * 0.5f);
            leftRect.set(leftPadding, leftTop, back.getWidth() + leftPadding, back.getHeight() + leftTop);
        }

        @Override
        public boolean contain(int x, int y) {
            touchResult = 0;
            if (leftRect.contains(x, y)) {
                touchResult = 1;
            } else if (rightRect.contains(x, y)) {
                touchResult = 2;
            }
            return touchResult != 0;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            paint.setColor(TITLE_BACK_COLOR);
            canvas.drawRect(0, 0, width, height, paint);

            Rect leftRect = this.leftRect;
            Bitmap btn_back = this.back;
            canvas.drawBitmap(btn_back, leftRect.left, leftRect.top, paint);

            // Text bounds are measured once, on the first draw, because measuring needs the Paint.
            if (!hasMesuredRect) {
                hasMesuredRect = true;

                paint.setTextSize(spToPx * TITLE_FONT_SIZE);
                paint.setAntiAlias(true);
                paint.getTextBounds(TITLE_NAME, 0, TITLE_NAME.length(), titleRect);

                // Centers the title horizontally and places its bounds at 0.45 × (bar height +
                // text height); for a 150 px bar and 50 px text that gives 90.
                final int titleX = (int) ((width - titleRect.width()) * 0.5f);
                final int titleY = (int) ((height + titleRect.height()) * 0.45f);
                titleRect.offset(titleX, titleY);

                paint.setTextSize(spToPx * DETEAIL_FONT_SIZE);
                paint.getTextBounds(DETAIL_STRING, 0, DETAIL_STRING.length(), rightRect);

                // The detail text ends 20 px from the right edge and uses the title's height for
                // its vertical offset, so both texts line up.
                final int rightX = (int) (width - rightRect.width() - 20);
                final int rightY = (int) ((height + titleRect.height()) * 0.45f);
                rightRect.offset(rightX, rightY);
            }

            paint.setTextSize(spToPx * TITLE_FONT_SIZE);
            paint.setColor(0xffffffff);
            canvas.drawText(TITLE_NAME, titleRect.left, titleRect.bottom, paint);

            paint.setTextSize(spToPx * DETEAIL_FONT_SIZE);
            canvas.drawText(DETAIL_STRING, rightRect.left, rightRect.bottom, paint);
        }

        @Override
        public boolean invisiable(Rect rect) {
            return true;
        }

    };

    /**
     * Prize overlay. For 900 ms it shows prices_bg[0] with a wobbling gift. Then prices_bg[1],
     * particles, the close button and the prize text appear; once 2900 ms have passed, it posts
     * MSG_SHOW_SHARED_VIEW once. It stays until isClosed is set.
     */
    private static final class WinPrice implements Renderable {

        private float maxvy;

        private static final int FONT_SIZE = 25;

        private float posX;
        private float posY;

        private float closePosX;
        private float closePosY;

        private final Bitmap close;

        private final Matrix matrix;

        private final Bitmap[] bitmapArray;
        private final Bitmap gift;
        private final Bitmap[] prices_bg;

        private Rect strRect;
        private String priceStr;
        private Rect screenRect;

        private int[] strWidth;

        private final int bits;

        private final float bit_px[];

        private final float bit_py[];

        private final float bit_vx[];

        private final float bit_vy[];

        private final int bit_index[];

        private final Handler handler;

        boolean isClosed;

        private final long startTime;

        private final long duration0 = 900;

        private final long duration = duration0 + 2000;

        private boolean hasSendSharedMSG;

        public WinPrice(Handler handler, Bitmap[] bitmapArray, Bitmap[] prices_bg, Bitmap gift, Bitmap close, Rect screenRect, String priceStr) {
            super();
            // Terminal fall speed of the particles in px per frame, scaled to the screen height.
            this.maxvy = 20f * height_factor;
            this.matrix = new Matrix();
            this.handler = handler;
            this.bitmapArray = bitmapArray;
            this.gift = gift;
            this.prices_bg = prices_bg;
            this.close = close;
            this.screenRect = screenRect;
            this.priceStr = priceStr;

            float midX = screenRect.width() * 0.5f;
            float midY = screenRect.height() * 0.5f;

            posX = midX - gift.getWidth() * 0.5f;
            posY = midY - gift.getHeight() * 0.5f;

            this.closePosX = screenRect.width() - this.close.getWidth() - 10;
            this.closePosY = 10;

            // Creates between 30 and 49 particles. Each starts at the screen center with vx in
            // [-100, 100) and vy in [-100, 0) (upward), scaled by the factors. bit_index picks one
            // of four bitmaps, so bitmapArray needs at least 4 entries.
            bits = (int) (Math.random() * 20 + 30);

            bit_px = new float[bits];
            bit_py = new float[bits];
            bit_vx = new float[bits];
            bit_vy = new float[bits];
            bit_index = new int[bits];
            for (int i = 0; i < bits; i++) {
                bit_px[i] = midX;
                bit_py[i] = midY;
                bit_vx[i] = (float) (Math.random() * 200 - 100) * width_factor;
                bit_vy[i] = (float) (Math.random() * 100 - 100) * height_factor;
                bit_index[i] = (int) (Math.random() * 4);
            }

            this.startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Repeats every 120 ms. In the first 60 ms the angle goes from -10 to 10 degrees; in the
         * second half v runs from 0 to -1, so the angle goes from -10 toward -30.
         */
        private final float interpolateRotate(long delta) {
            final long anim_period = 60;
            final long full_period = anim_period * 2;
            float v = ((delta % full_period) < anim_period) ? (delta % full_period)
                    / (float) anim_period : 1f - (float) (delta % full_period) / anim_period;
            float result = v * 10 + (1f - v) * (-10);
            return result;
        }

        @Override
        public boolean contain(int x, int y) {
            // Hit test for the close button in the top-right corner; the right and bottom edges
            // are excluded.
            return x >= closePosX && x < closePosX + close.getWidth() && y >= closePosY && y < closePosY + close.getHeight();
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // On the first draw, measures each line. strRect becomes a box as wide as the widest
            // line and as tall as the sum of the line heights plus 3 px each. Its bottom is
            // shifted to 43% of the screen height, and the box is centered horizontally. The box
            // is also the gift hit area.
            if(strRect == null) {
                strRect = new Rect();

                paint.setColor(0xFFE33539);
                paint.setTextSize(spToPx * FONT_SIZE);
                paint.setTypeface(Typeface.DEFAULT_BOLD);

                String[] strs = priceStr.split("\n");
                strWidth = new int[strs.length];
                int totalHeight = 0;
                int maxWidht = 0;

                for(int i = 0; i < strs.length; i++) {
                    paint.getTextBounds(strs[i], 0, strs[i].length(), strRect);
                    strWidth[i] = strRect.width();
                    maxWidht = Math.max(maxWidht, strRect.width());
                    totalHeight += strRect.height() + 3;

                }

                strRect.right = strRect.left + maxWidht;
                strRect.top = strRect.bottom;
                strRect.top -= totalHeight;

                int x = (screenRect.width() - maxWidht)/2;
                int y = (int) (screenRect.height() * 0.430f);
                strRect.offset(x, y);
                paint.setTypeface(Typeface.DEFAULT);
            }

            long delta = SystemClock.elapsedRealtime() - startTime;
            if (delta < duration0) {
                canvas.drawBitmap(prices_bg[0], null, screenRect, paint);
                float angle = interpolateRotate(delta);

                matrix.reset();
                matrix.setTranslate(-gift.getWidth() * 0.5f, -gift.getHeight());
                matrix.postRotate(angle);
                matrix.postTranslate(posX + gift.getWidth() * 0.5f, posY + gift.getHeight());

                canvas.drawBitmap(gift, matrix, paint);
            } else {
                // Particle motion is per frame, not per time. Each frame vx shrinks by 20%, and vy
                // grows by 5 × height_factor up to maxvy. With a factor of 1, -60 climbs to the
                // cap of 20 after 16 frames.
                boolean runAnimation = (delta < duration) ? true : false;

                canvas.drawBitmap(prices_bg[1], null, screenRect, paint);

                if (runAnimation) {// Render animation
                    for (int i = 0; i < bits; i++) {
                        bit_vx[i] *= 0.8;
                        bit_vy[i] += 5f * height_factor;
                        if (bit_vy[i] > maxvy) {
                            bit_vy[i] = maxvy;
                        }

                        bit_px[i] += bit_vx[i];
                        bit_py[i] += bit_vy[i];

                        Bitmap bitmap = this.bitmapArray[bit_index[i]];
                        canvas.drawBitmap(bitmap, bit_px[i], bit_py[i], paint);
                    }
                } else {
                    // hasSendSharedMSG limits the share-menu request to one per prize.
                    if (!hasSendSharedMSG) {
                        hasSendSharedMSG = true;
                        // Open shared view
                        handler.sendEmptyMessage(MSG_SHOW_SHARED_VIEW);
                    }
                }

                canvas.drawBitmap(close, closePosX, closePosY, paint);

                paint.setColor(0xFFE33539);
                paint.setTextSize(spToPx * FONT_SIZE);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                int x;
                int y;
                // Lines are drawn bottom-up: line i counted from the end sits i/n of the box
                // height above strRect.bottom. With two lines in an 80 px box, the baselines are
                // at bottom and bottom - 40.
                String[] strs = priceStr.split("\n");
                for(int i = 0; i < strs.length; i++) {
                    x = (screenRect.width() - strWidth[strs.length - i - 1])/2;
                    y = (int) (strRect.bottom - (float)strRect.height() * i / strs.length);
                    canvas.drawText(strs[strs.length - i - 1], x, y, paint);
                }
                paint.setTypeface(Typeface.DEFAULT);
            }
        }

        @Override
        public boolean invisiable(Rect rect) {
            // The overlay stays listed until drawScreen sets isClosed after a close-button tap.
            return isClosed ? false : true;
        }

        /**
         * True only after the full 2900 ms; drawScreen uses it to decide when the thread may
         * pause.
         */
        public boolean isAnimationEnd() {
            long delta = SystemClock.elapsedRealtime() - startTime;
            return delta > duration;
        }

        /**
         * strRect is set on the first draw, and drawScreen calls this only after drawRenderables
         * has drawn the overlay.
         */
        public boolean isGiftTouched(int x, int y) {
            return strRect.contains(x, y);
        }

    };

    /**
     * Owns the surface, the render thread and the renderable list. Main-thread callbacks write
     * hasNewTouched, touchPoint and running, and the render thread reads them each frame. After
     * the prize animation ends and the share menu is up, the thread waits on threadObj until a
     * touch, the back key or a surface callback wakes it.
     */
    private final class RenderCanvas implements SurfaceHolder.Callback, Runnable, View.OnTouchListener, View.OnKeyListener {
        /**
         * Monitor used for pausing and waking the render thread.
         */
        final Object threadObj = new Object();
        SurfaceHolder holder;
        Thread renderThread;
        int width;
        int height;
        boolean running;
        FrameTimeControl ftc = new FrameTimeControl();

        /**
         * Cloud bitmap rect at the top, scaled to the surface width while keeping the bitmap's
         * aspect ratio.
         */
        final Rect cloundRect = new Rect();
        int treasure_boxx; // 宝箱在屏幕上位置x坐标
        int treasure_boxy; // 宝箱在屏幕上位置y坐标
        /**
         * Drawing follows list order. New balloons go to the front, so they sit behind; the box
         * and title are appended later and stay on top.
         */
        LinkedList<Renderable> balls = new LinkedList<Renderable>();

        /**
         * Initialized true and not reassigned in this class, so the pause path is always active.
         */
        boolean using_paused_strategy = true;
        /**
         * Set by drawScreen; run() clears it and waits once the current frame has been posted.
         */
        transient boolean needPaused;
        transient boolean isPaused;

        /**
         * One-shot touch flag. Floating frames clear it every time, and every move from waiting
         * back to floating clears it, so taps made while waiting are discarded.
         */
        transient boolean hasNewTouched;
        WinPrice currPrice;

        /**
         * Only acts on a paused thread. It notifies under the lock and restarts frame timing so
         * the pause is not counted as elapsed time.
         */
        void wakeupRender() {
            if (using_paused_strategy && isPaused) {
                final Object threadObj = this.threadObj;
                synchronized (threadObj) {
                    threadObj.notify();
                    isPaused = false;
                    ftc.updateLastTime();
                }
            }
        }

        /**
         * Called directly from onKeyDown with a null view. It returns false when the thread is not
         * running, so the key is not consumed here.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if (running && keyCode == KeyEvent.KEYCODE_BACK) {
                Log.i(TAG, "onKey");
                // 模拟点击标题栏的返回按钮
                final int offset = 5;
                int x = offset + 20;

                // The fake point is (25, 5 + (50dp − icon height) / 2), 5 px inside TopTitle's
                // back-icon rect. TopTitle.contain therefore reports 1, and the normal MSG_RETURN
                // path runs, including its 800 ms guard.
                int y =offset+(int) ((CommonUtil.dip2px(LotteryActivity.this, 50) - ImageSet.btn_back.getHeight()) * 0.5f);
                hasNewTouched = true;
                touchPoint.set(x, y);

                wakeupRender();

                result = true;
            }
            return result;
        }

        final Paint paint = new Paint();
        final Rect screenBounds = new Rect();
        final Point touchPoint = new Point();

        /**
         * Stores only down events, rounded to the nearest pixel (12.6 becomes 13), but wakes the
         * thread on any event. Returning false leaves the event to other handlers.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (running) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    hasNewTouched = true;
                    touchPoint.set((int) (event.getX() + 0.5f), (int) (event.getY() + 0.5f));
                }
                wakeupRender();
            }
            return false;
        }

        /**
         * Paints the whole canvas white each frame, then adds the cloud once resources exist.
         */
        private void clearCanvas(Canvas canvas) {
            Paint paint = this.paint;

            // Clear canvas background
            paint.setColor(0xffffffff);
            canvas.drawPaint(paint);

            if (canvasInited) {
                canvas.drawBitmap(ImageSet.clound, null, cloundRect, paint);
            }
        }

        /**
         * Per-frame state machine. It draws everything, then handles the pending tap or network
         * result and may change gameState.
         */
        private void drawScreen(Canvas canvas) {

            if (canvasInited) {
                //气球漂浮状态
                if (gameState == STATE_FLOATING) {
                    drawRenderables(canvas);

                    // After the loop, showed holds the last hit object in list order, which is the
                    // topmost balloon, unless the box or title was hit first.
                    Renderable showed = null;

                    if (hasNewTouched) {
                        // 宝箱和标题栏优先，其余取最后一个被点中的对象
                        for (Renderable renderable : balls) {
                            boolean hit = renderable.contain(touchPoint.x, touchPoint.y);
                            if (hit) {
                                showed = renderable;
                                if (renderable instanceof TreasureBox || renderable instanceof TopTitle) {
                                    break;
                                }
                            }
                        }
                    }
                    hasNewTouched = false;
                    if (showed != null) {
                        // A balloon hit freezes play and posts what = 2 (MSG_NET_COMMUNINATE) to
                        // ask for a result. Testing mode adds a 500 to 1500 ms delay to mimic the
                        // network.
                        if (showed instanceof Balloon) {
                            gameState = STATE_WATING;
                            Balloon touched = (Balloon) showed;
                            touched.mark(); // 标记被点中的气球
                            if (testing_mode) {
                                int delay = (int) (Math.random() * 1000 + 500);
                                handler.sendEmptyMessageDelayed(2, delay);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        } else if (showed instanceof TreasureBox) {
                            handler.sendEmptyMessage(MSG_TREASURE_BOX_CLICKED);
                        } else if (showed instanceof TopTitle) {
                            TopTitle topTitle = (TopTitle) showed;
                            if (topTitle.touchResult == 1) {
                                handler.sendEmptyMessage(MSG_RETURN);
                            } else if (topTitle.touchResult == 2) {
                                handler.sendEmptyMessage(MSG_PRICE_DETIAL);//toActivityDetail
                                // Clearing running ends the loop after this frame; onResume then
                                // attaches the surface callbacks again when the activity returns.
                                running = false;
                            }
                        }
                    }
                }
                //等待抽奖结果状态
                else if (gameState == STATE_WATING) {
                    drawRenderables(canvas);

                    // Overlay color drawn over the frozen scene while waiting.
                    canvas.drawColor(0x903C3C3C);

                    Balloon balloon = null;
                    // Runs once per result. GOT_NORMAL removes the marked balloon to burst it; any
                    // other value unmarks it and resumes floating. got_msg is then cleared here on
                    // the render thread.
                    if (got_msg != 0) {
                        final LinkedList<Renderable> balls = this.balls;
                        Iterator<Renderable> iterator = this.balls.iterator();
                        while (iterator.hasNext()) {
                            Renderable next = iterator.next();
                            if (next instanceof Balloon) {
                                Balloon temp = (Balloon) next;
                                if (temp.isMarked()) {
                                    if (got_msg == GOT_NORMAL) {
                                        balloon = temp;
                                        iterator.remove();
                                    } else {
                                        temp.clearMark();
                                        gameState = STATE_FLOATING;
                                        hasNewTouched = false;
                                    }

                                    break;
                                }

                            }
                        }

                        got_msg = 0;

                        if (balloon != null) {
                            // The explosion is found by bitmap identity, so ImageSet.bitmaps[i]
                            // must pair with ImageSet.explosions[i].
                            Bitmap explosion = getCorrespondExplosion(balloon.img);
                            int balloonCenterX = balloon.dst.centerX();
                            int balloonCenterY = balloon.dst.centerY();
                            balls.add(new BallExplosion(explosion, balloonCenterX, balloonCenterY));

                            // 创建一个扑灭特效[减号]
                            DisapearAnimation interation = new DisapearAnimation(1f, 1f, 0, -50, balloonCenterX, balloonCenterY, 800, ImageSet.minus);
                            balls.add(interation);

                            if (got_result == RESULT_QUESTION || got_result == RESULT_JOKE) {
                                //得到问答或者笑话的话，图标飞往宝箱
                                Bitmap flyBitmap = null;
                                if (got_result == RESULT_QUESTION) {
                                    flyBitmap =  ImageSet.icon_qa ;
                                } else {
                                    flyBitmap =  ImageSet.icon_message;
                                }
                                int fromx = balloon.dst.centerX();
                                int fromy = balloon.dst.centerY();
                                //图标缩小到0.5
                                DisapearAnimation flyIcon = new DisapearAnimation(1f, 0.5f, treasure_boxx - fromx, treasure_boxy - fromy, fromx, fromy, 600, flyBitmap);
                                balls.add(flyIcon);
                                gameState = STATE_FLOATING;
                                hasNewTouched = false;

                            } else if (got_result == RESULT_PRICE) {
                                //得到实物奖品
                                currPrice = new WinPrice(handler, ImageSet.fragments,ImageSet.price_bg, ImageSet.icon_gift,
                                        ImageSet.icon_close, screenBounds, prizeString);
                                balls.add(currPrice);
                                gameState = STATE_PRICE;
                                hasNewTouched = false;
                            } else {
                                gameState = STATE_FLOATING;
                                hasNewTouched = false;
                            }

                        }
                    }
                }
                //中了实物，在这里显示
                else if (gameState == STATE_PRICE) {
                    drawRenderables(canvas);
                    if (hasNewTouched) {
                        WinPrice price = currPrice;
                        if (price.contain(touchPoint.x, touchPoint.y)) {
                            price.isClosed = true;
                            handler.sendEmptyMessage(MSG_CLOSE_PRIZE_WINDOW);
                            gameState = STATE_FLOATING;
                        } else if (price.isGiftTouched(touchPoint.x, touchPoint.y)) {
                            handler.sendEmptyMessage(MSG_SHOW_GITF_ACTIVITY);
                        }
                        hasNewTouched = false;
                    } else if (using_paused_strategy) {
                        // After the animation and with the menu shown, nothing else moves, so the
                        // thread pauses on the last frame until a touch wakes it.
                        if (currPrice.isAnimationEnd() && menuShowed) {
                            needPaused = true;
                        }
                    }
                }
            }
        }

        /**
         * Returns null when img is not one of ImageSet.bitmaps.
         */
        private Bitmap getCorrespondExplosion(Bitmap img) {
            Bitmap result = null;
            for (int i = 0; i < ImageSet.bitmaps.length; i++) {
                if (img == ImageSet.bitmaps[i]) {
                    result = ImageSet.explosions[i];
                    break;
                }
            }
            return result;
        }

        /**
         * Draws each item, then removes those whose invisiable reports false. Since the check
         * follows the draw, an expiring item appears once more.
         */
        private void drawRenderables(Canvas canvas) {
            LinkedList<Renderable> balls = this.balls;
            Iterator<Renderable> iterator = balls.iterator();

            Rect screenBounds = this.screenBounds;
            Paint paint = this.paint;

            while (iterator.hasNext()) {
                Renderable ball = iterator.next();
                ball.draw(canvas, paint);
                if (!ball.invisiable(screenBounds)) {
                    // Remove the renderable
                    iterator.remove();
                }
            }
        }

        /**
         * size counts every renderable, including the permanent box and title. The refill of 2 to
         * 4 balloons therefore starts once fewer than three other items remain.
         */
        private void addNewBalloons() {
            if (balls.size() < 5) {
                int n = (int) (Math.random() * 3 + 2);
                for (int i = 0; i < n; i++) {
                    addBalloo();
                }
            }
        }

        /**
         * Picks a random balloon bitmap and places it at the bottom edge with a speed of 2 to 4.
         * random.nextInt needs width − size > 0, where size is the bitmap width plus 0 to 4 px, or
         * it throws.
         */
        void addBalloo() {
            int bitmapIndex = (int) (Math.random() * ImageSet.bitmaps.length);
            Bitmap img = ImageSet.bitmaps[bitmapIndex];

            int randomLength = (int) (Math.random() * 5);
            int size = img.getWidth() + randomLength;

            Balloon ball = new Balloon();
            ball.posX = random.nextInt(width - size);
            ball.posY = height;
            ball.img = img;
            ball.speed = (int) (Math.random() * 3 + 2);
            ball.width = img.getWidth();
            ball.height = img.getHeight();
            balls.addFirst(ball);
        }

        /**
         * Empties the renderable list.
         */
        public void dispose() {
            this.balls.clear();
        }

        /**
         * Each pass locks the canvas and paces the frame while holding holder's lock. It may set
         * up resources on the second pass, draws and spawns balloons, posts the canvas, and then
         * pauses if drawScreen asked for it.
         */
        @Override
        public void run() {

            running = true;
            resumeTime = SystemClock.elapsedRealtime();
            Canvas canvas = null;
            int index = 0;
            boolean firstLoadResource = !load_image_on_main;

            while (running) {
                try {
                    // lockCanvas can return null when the surface is not ready; the frame is then
                    // skipped, but index still advances.
                    canvas = holder.lockCanvas();
                    // surfaceChanged runs initResource under the same holder lock, so bounds and
                    // lists are not rebuilt in the middle of a frame.
                    synchronized (holder) {
                        ftc.update();

                        if (firstLoadResource && canvasInited == false && index == 1) {
                            if (printLog) {
                                Log.e(TAG, "Beginning init Resource on the render thread.");
                            }
                            loadImages();
                            initResource();
                            if (printLog) {
                                Log.e(TAG, "Init Resource on the render thread.");
                            }
                        }

                        if (canvas != null) {
                            clearCanvas(canvas);
                            drawScreen(canvas);
                            if (canvasInited) {
                                addNewBalloons();
                            }
                        }
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                    index++;
                }

                // Waits only while running is still true, and surfaceDestroyed sets running false
                // and notifies under the same lock, so a destroyed surface cannot leave the thread
                // waiting.
                if (using_paused_strategy) {
                    if (needPaused) {
                        needPaused = false;
                        final Object threadObj = this.threadObj;
                        synchronized (threadObj) {
                            try {
                                if (running) {
                                    isPaused = true;
                                    threadObj.wait();
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }

        /**
         * Records the size and scale factors. When load_image_on_main is set, it reruns
         * initResource, which resizes the bounds each time but adds the starting objects only
         * once.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;
            width_factor = width / (float) STD_WIDTH;
            height_factor = height / (float) STD_HEIGHT;

            if (load_image_on_main) {
                synchronized (holder) {
                    initResource();
                }
            }
        }

        /**
         * Starts a new render thread only if none is running, with a 40 ms period (at most 25
         * frames per second); otherwise it wakes a paused thread.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!running) {
                this.holder = holder;
                ftc.setPeriod(40);
                if (load_image_on_main) {
                    loadImages();
                }
                renderThread = new Thread(this);
                renderThread.start();
            } else {
                if (isPaused) {
                    wakeupRender();
                }
            }
        }

        /**
         * Clears running and notifies so a waiting thread exits, then joins and retries if
         * interrupted. The thread must be done with the surface before this returns.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            boolean joined = false;
            synchronized (threadObj) {
                running = false;
                threadObj.notify();
            }

            wakeupRender();

            while (!joined) {
                try {
                    renderThread.join();
                    joined = true;
                } catch (InterruptedException e) {
                    joined = false;
                }
            }
        }

        void loadImages() {
            // 图片已在onCreate中通过ImageSet.init加载
        }

        /**
         * Seeds five balloons at the bottom edge when resources are first set up.
         */
        void initBalloon() {
            for (int i = 0; i < 5; i++) {
                addBalloo();
            }
        }

        /**
         * Every call resets screenBounds and the cloud rect. The first call only adds balloons,
         * the box 15dp from the left and bottom edges (45 px at density 3), and a 50dp title bar
         * last so it draws on top.
         */
        void initResource() {
            screenBounds.set(0, 0, this.width, this.height);

            float clound_width_factor = width / (float) ImageSet.clound.getWidth();
            cloundRect.set(0, 0, this.width, (int) (clound_width_factor * ImageSet.clound.getHeight()));

            if (LotteryActivity.this.canvasInited == false) {
                initBalloon();

                float density = getResources().getDisplayMetrics().density;
                int x = (int) (15 * density);
                int y = height - ImageSet.treasure_box.getHeight() - (int) (15 * density);

                TreasureBox treasureBox = new TreasureBox(ImageSet.treasure_box, x, y);
                treasure_boxx = treasureBox.centerx();
                treasure_boxy = treasureBox.centery();
                balls.add(treasureBox);

                TopTitle topTitle = new TopTitle(width, CommonUtil.dip2px(LotteryActivity.this, 50), ImageSet.btn_back);
                balls.add(topTitle);
                LotteryActivity.this.canvasInited = true;
            }
        }
    }
}
