/*
 * Runs a balloon-popping lottery screen: a SurfaceView render thread animates rising balloons, a
 * treasure box and a title bar, and tapping a balloon asks the server for a draw whose result
 * picks an explosion, a flying icon or a full-screen prize window. The UI thread and the render
 * thread talk through shared fields. Touches and the back key set hasNewTouched and touchPoint,
 * network callbacks set got_msg, got_result and prizeString, and the render thread posts Handler
 * messages back for activity launches, the share panel and navigation. gameState goes from
 * floating to waiting on a balloon tap, then back to floating or on to the prize state once
 * got_msg is set, and closing the prize returns it to floating. Images and sizes are prepared in
 * onCreateView and surfaceChanged, and the render thread is started in surfaceCreated and joined
 * in surfaceDestroyed.
 */
package com.dalnovex.goutong.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.goutong.NetworkStateReceiver;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.DetailActivity;
import com.dalnovex.goutong.activity.GetCoinsActivity;
import com.dalnovex.goutong.activity.GiftActivity;
import com.dalnovex.goutong.activity.TreasureBoxActivity;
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
 * Implements NetworkObserver so that onNetworkChanged can update hasNetWork and the no-network
 * banner; it is registered in onCreate and unregistered in onDestroyView.
 */
public class LotteryFragment2 extends BaseFragment implements View.OnClickListener, NetworkStateReceiver.NetworkObserver {

    public static final int BACK_FROM_WINNINGGIFT = 2293;
    public static final String SP_CLICKNUMPRE = "sp_clicknumpre";
    /**
     * Values of gameState, which the render thread reads and writes in drawScreen and onResume
     * reads to keep the marquee hidden while a prize is on screen.
     */
    static final int STATE_FLOATING = 0;
    static final int STATE_WATING = 1;
    static final int STATE_PRICE = 2;
    /**
     * Handler message codes; render-thread code posts them so that view changes and activity
     * launches run on the handler's thread.
     */
    static final int MSG_TREASURE_BOX_CLICKED = 3;
    /**
     * Also stored into got_msg on every failed or refused draw: its value 2 is neither GOT_NONE
     * nor GOT_NORMAL, so drawScreen treats it as a refusal and releases the marked balloon.
     */
    static final int MSG_NET_COMMUNINATE = 2;
    static final int MSG_SHOW_SHARED_VIEW = 4;
    static final int MSG_CLOSE_PRIZE_WINDOW = 5;
    static final int MSG_SHOW_GOLD_NUM = 6;
    static final int MSG_SHOW_GITF_ACTIVITY = 7;
    static final int MSG_RETURN = 8;
    static final int MSG_PRICE_DETIAL = 9;
    /**
     * Values of got_msg: GOT_NONE keeps drawScreen waiting, GOT_NORMAL bursts the marked balloon,
     * and any other value releases it.
     */
    static final int GOT_NONE = 0;
    static final int GOT_NORMAL = 1;
    static final int GOT_REFUSE = 2;
    static final String TAG = "AnimaFragment";
    private static final float PERIOD = 0.04F;

    /**
     * Reference screen size; surfaceChanged divides the real surface size by these to get
     * width_factor and height_factor, which scale balloon speed and particle motion. For example a
     * 1080 by 1920 surface gives factors 1.35 and about 1.69.
     */
    static final float STD_WIDTH = 800f;
    static final float STD_HEIGHT = 1134f;
    static float width_factor;
    static float height_factor;

    /**
     * Display density, set in onCreateView and multiplied by the WinPrice and TopTitle font sizes
     * to get pixel text sizes.
     */
    static float spToPx = 1f;

    public final int BALLOONNUM = 7;

    /* Test Relateds */
    static boolean testing_mode = false;
    /**
     * When true, surfaceChanged builds the scene on the main thread; when false, the render thread
     * builds it on its second loop.
     */
    static boolean load_image_on_main = true;
    static boolean printLog = false;
    /**
     * Shared generator whose nextGaussian places new balloons horizontally.
     */
    private static final Random random = new Random();
    /**
     * Draw result kinds; getLottery maps the server's type field onto them and drawScreen picks
     * the animation from them.
     */
    private static final int RESULT_EMPTY = 0;
    private static final int RESULT_QUESTION = 1;
    private static final int RESULT_JOKE = 2;
    private static final int RESULT_PRICE = 3;

    /**
     * Owns the render thread and the list of renderables; created once per fragment instance.
     */
    private final RenderCanvas renderCanvas;
    private SurfaceView surfaceView;

    /**
     * SharedPreferences key for the cached click count: the prefix plus the user id, set in
     * onCreateView.
     */
    private String spclickNumName;

    /**
     * Share panel that initMenu detaches from its inflated root; the handler adds it to and
     * removes it from flSharedContainer.
     */
    private View priceView;
    private FrameLayout flSharedContainer;

    /**
     * Prize text built by getLottery; each newline-separated line becomes a separate centred line
     * in WinPrice.
     */
    private String prizeString;
    /**
     * Written by network callbacks or the test handler, then consumed and reset to GOT_NONE by the
     * render thread in STATE_WATING.
     */
    private transient int got_msg;
    private transient int got_result;

    /**
     * Current phase of the render state machine, one of the STATE_ constants; its default 0 is
     * STATE_FLOATING.
     */
    private transient int gameState;

    private RelativeLayout rlGold;
    private RelativeLayout llNoNetWork;
    private TextView tvClickNum;
    private LinearLayout llMarquee;

    public TextView tvTitle;
    public NumButton btn_topleft;
    public NumButton btn_topright;

    /**
     * True once initResource has built the balloons, treasure box and title; dispose resets it so
     * the next surface rebuilds them.
     */
    private boolean canvasInited;
    private MarqueeTextView mtvNotice;
    private ArrayList<MarqeeMessage> mlist;
    private Gson gson = new Gson();
    /**
     * Time the render thread last started; MSG_RETURN ignores back requests that come within 800
     * ms of it.
     */
    private long resumeTime;
    private ZeroClickMenu2 zeroClickMenu;
    /**
     * Becomes false when the server reports a negative click count or initGoldNum reads the string
     * 0, and getLottery then shows the zero-click popup instead of drawing; onResume sets it back
     * to true.
     */
    private boolean canClick = true;
    /**
     * Set while the share panel is inside flSharedContainer; drawScreen pauses the render thread
     * only when it is true.
     */
    private boolean menuShowed;
    /**
     * Prize id from the last draw, passed to GiftActivity as prize_certificatenum; giftname is the
     * text initMenu shares.
     */
    private String giftid;
    private String giftname;
    private String marqueeText = "";
    private LinearLayout contentView;
    /**
     * Kept in step by onNetworkChanged; getLottery sends no request while it is false.
     */
    private boolean hasNetWork = true;
    private String mUserId;

    public LotteryFragment2() {
        renderCanvas = new RenderCanvas();
    }

    /**
     * Same action as the btn_topleft click: pops this fragment off the activity back stack.
     */
    private void btn_topLeft() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Asks the server for one draw after a balloon tap and turns the reply into got_msg,
     * got_result and prizeString for the render thread. Every exit path sets got_msg to a non-zero
     * value, because drawScreen stays in STATE_WATING under the grey overlay for as long as
     * got_msg is GOT_NONE.
     */
    private void getLottery() {
        // No clicks left: show the zero-click popup and report a refusal so the marked balloon is
        // released.
        if (!canClick) {
            if (zeroClickMenu == null) {
                zeroClickMenu = new ZeroClickMenu2(mContext);
            }
            // 设置layout在PopupWindow中显示的位置
            zeroClickMenu.showAtLocation(flSharedContainer, Gravity.NO_GRAVITY, 0, 0);
            got_msg = MSG_NET_COMMUNINATE;
            return;
        }

        // Offline: show a toast and refuse without sending, for the same reason.
        if (!hasNetWork) {
            DialogUtil.toast(mContext, "网络未连接，请稍后再试");
            got_msg = MSG_NET_COMMUNINATE;
            return;
        }

        Map<String,String> msg = new HashMap<String, String>();
        msg.put("USER_ID", mUserId);

        // The callback parses data as a JSON envelope carrying rtnCode and rtnMsg, and datas as
        // the payload JSON.
        new RemotePostService(mContext, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String data, String datas) {
                boolean isWrong = false;
                Gson gson = new Gson();
                try {
                    JSONObject json = new JSONObject(data);
                    final String rtnCode = json.getString("rtnCode");
                    final String rtnMsg = json.getString("rtnMsg");
                    // Only rtnCode 000000 counts as success; 10005, 10006 and every other code
                    // show a toast, re-enable clicks and report a refusal.
                    if ("000000".equals(rtnCode)) {
                        try {
                            // Any exception while reading the model or its fields below is caught
                            // by the inner catch and counts as a refusal.
                            LotteryResponseModel model = gson.fromJson(datas, LotteryResponseModel.class);
                            if (model != null) {
                                // Type values outside the three cases fall through to
                                // RESULT_EMPTY, which bursts the balloon with no extra animation.
                                switch (model.type) {
                                    case RESULT_JOKE:
                                        got_result = RESULT_JOKE;
                                        break;
                                    case RESULT_QUESTION:
                                        got_result = RESULT_QUESTION;
                                        break;
                                    case RESULT_PRICE:
                                        got_result = RESULT_PRICE;
                                        // hide the marquee while the prize is shown
                                        llMarquee.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        got_result = RESULT_EMPTY;
                                }
                                giftid = model.info_id;
                                giftname = model.title;
                                // Without a cost the text is just the prize name; with one, the
                                // cost and unit come before the name. Html.fromHtml turns the br
                                // tag into a newline and toString drops the bold styling, so
                                // WinPrice receives two plain lines.
                                if (model.prize_cost.isEmpty()) {
                                    prizeString = Html.fromHtml("<B>恭喜您，获得了<br>" + giftname + "</B>").toString();
                                } else {
                                    prizeString = Html.fromHtml("<B>恭喜您，获得了<br>" + model.prize_cost + "枚" + giftname + "</B>").toString();
                                }

                                String goldnum;
                                // A negative count disables further draws and refuses this one;
                                // zero or more bursts the balloon, since got_msg 1 equals
                                // GOT_NORMAL.
                                if (model.click_count < 0) {
                                    canClick = false;
                                    goldnum = String.valueOf(model.click_count);
                                    got_msg = MSG_NET_COMMUNINATE;
                                } else {
                                    got_msg = 1;
                                    canClick = true;
                                    goldnum = String.valueOf(model.click_count);
                                }

                                tvClickNum.setText(goldnum);

                                // Cached so that initGoldNum can show this count when the count
                                // request fails.
                                SpUtils.putValueToSp(mContext, spclickNumName, goldnum);
                            } else {
                                got_msg = MSG_NET_COMMUNINATE;
                            }
                        } catch (final Exception ex) {
                            isWrong = true;
                            canClick = true;
                            got_msg = MSG_NET_COMMUNINATE;
                        }

                    } else if (String.valueOf(10005).equals(rtnCode)) {
                        Log.i(TAG, "超时");
                        isWrong = true;
                        DialogUtil.toast(mContext, mContext.getResources().getString(R.string.net_error));
                        canClick = true;
                        got_msg = MSG_NET_COMMUNINATE;
                    } else if (String.valueOf(10006).equals(rtnCode)) {
                        isWrong = true;
                        DialogUtil.toast(mContext, "请求异常，请稍后再试");
                        canClick = true;
                        got_msg = MSG_NET_COMMUNINATE;
                    } else {
                        isWrong = true;
                        DialogUtil.toast(mContext, "请求异常，请稍后再试");
                        canClick = true;
                        got_msg = MSG_NET_COMMUNINATE;

                    }
                } catch (Exception ex) {
                    // A malformed envelope or any other failure while parsing is also reported as
                    // a refusal.
                    isWrong = true;
                    canClick = true;
                    got_msg = MSG_NET_COMMUNINATE;

                }

                if (isWrong) {
                    Log.i(TAG, "Error!!!");
                }

            }
        }, false, false, 0)
                .execute(GTServerConfig.getDrawUrl(), "CW0204", "{}", gson.toJson(msg));
    }

    /**
     * Fetches the marquee messages, joins each message's toMsg text into one string and caches it.
     * The view is filled from the cache after every attempt, so a failed request or a non-success
     * code shows the last cached text.
     */
    private void getMarqeeMessage() {
        new RemotePostService(mContext, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String data, String datas) {
                LogUtil.log(TAG, datas);
                Gson gson = new Gson();
                try {
                    JSONObject json = new JSONObject(data);
                    String rtnCode = json.getString("rtnCode");
                    if ("000000".equals(rtnCode)) {
                        // A null list leaves the cached text untouched.
                        mlist = gson.fromJson(datas, new TypeToken<List<MarqeeMessage>>() {}.getType());
                        if (mlist != null) {
                            StringBuffer stringBuffer = new StringBuffer();
                            for (MarqeeMessage info : mlist) {
                                stringBuffer.append(info.toMsg());
                            }
                            marqueeText = stringBuffer.toString();
                            SpUtils.putValueToSp(mContext, "marqee_memory_name", marqueeText);
                        }
                    }
                } catch (Exception ex) {}
                marqueeText = SpUtils.getStringToSp(mContext, "marqee_memory_name");
                mtvNotice.setText(marqueeText);
                mtvNotice.invalidate();
                mtvNotice.refreshDrawableState();
            }
        }, false, false, 0)
                .execute(GTServerConfig.getDrawUrl(), "CW0201", "{}", "{}");
    }

    /**
     * Debug label for a result constant; a value outside the four RESULT_ constants throws a
     * RuntimeException.
     */
    private static String getResultString(int rst) {
        String str;
        switch (rst) {
            case RESULT_EMPTY:
                str = "empty";
                break;
            case RESULT_QUESTION:
                str = "Question";
                break;
            case RESULT_JOKE:
                str = "Joke";
                break;
            case RESULT_PRICE:
                str = "Price";
                break;
            default:
                throw new RuntimeException();
        }
        return str;
    }
    /**
     * Loads the remaining click count into tvClickNum and sets canClick from it. In test mode it
     * shows a fixed 100, and only before the scene is first built. Otherwise a success caches and
     * shows the server value, while code 100006, other codes and JSON errors fall back to the
     * cached value, hiding the gold button when nothing is cached.
     */
    private void initGoldNum() {

        if (testing_mode) {
            if (!canvasInited) {
                canClick = true;
                rlGold.setVisibility(View.VISIBLE);
                tvClickNum.setText(String.valueOf(100));
            }
            return;
        }

        Map<String,String> map = new HashMap<String, String>();
        map.put("USER_ID", mUserId);
        new RemotePostService(mContext, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String data, String datas) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    String rtnCode = jsonObj.getString("rtnCode");
                    if ("000000".equals(rtnCode)) {
                        /**保存点击次数到缓存中**/
                        SpUtils.putValueToSp(mContext, spclickNumName, datas);
                        // Only the exact string 0 blocks clicking here; every other value enables
                        // it.
                        if ("0".equals(datas)) {
                            canClick = false;
                        } else {
                            canClick = true;
                        }
                        rlGold.setVisibility(View.VISIBLE);

                        tvClickNum.setText(datas);
                    } else if ("100006".equals(rtnCode)) {
                        String clickNum = SpUtils.getStringToSp(mContext, spclickNumName);
                        if (TextUtils.isEmpty(clickNum)) {
                            rlGold.setVisibility(View.GONE);
                        } else {
                            rlGold.setVisibility(View.VISIBLE);
                        }
                        tvClickNum.setText(clickNum);
                    } else {
                        String clickNum = SpUtils.getStringToSp(mContext, spclickNumName);
                        /** 当点击次数为空的时候则隐藏金币按钮**/
                        if (TextUtils.isEmpty(clickNum)) {
                            rlGold.setVisibility(View.GONE);
                        } else {
                            rlGold.setVisibility(View.VISIBLE);
                        }
                        tvClickNum.setText(clickNum);
                    }
                } catch (JSONException jsonEx) {
                    // On a JSON error the cached count is shown and the gold button's visibility
                    // is left unchanged.
                    String clickNum = SpUtils.getStringToSp(mContext, spclickNumName);
                    tvClickNum.setText(clickNum);
                    jsonEx.printStackTrace();
                }

            }
        }, false, false, 0)
                .execute(GTServerConfig.getBasicUrl(), "CW0123", "{}", gson.toJson(map));
    }

    /**
     * Builds the share panel once: llContent is removed from its inflated root so that it has no
     * parent and can be added to flSharedContainer later. Grid positions 0, 1 and 2 follow the
     * image and name arrays and share the prize name to a WeChat session, the WeChat timeline or
     * SMS; test mode only shows a toast.
     */
    private void initMenu() {
        int[] image = { R.drawable.icon_weixin,
                R.drawable.icon_friends,
                R.drawable.icon_sms};
        String[] name = { "微信好友", "微信朋友圈", "短信" };

        LinearLayout root = (LinearLayout) View.inflate(getActivity(), R.layout.winning_gift_menu, null);
        priceView = root.findViewById(R.id.llContent);
        root.removeView(priceView);
        // 分享GridView
        GridView gridView = (GridView) priceView.findViewById(R.id.gvContainer);
        ShareGridViewAdapter gridViewAdapter = new ShareGridViewAdapter(getActivity(), image, name);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppContext appContext;
                appContext = (AppContext) getActivity().getApplicationContext();
                IWXAPI api = AppContext.api;
                switch (position) {
                    case 0:
                        if (!testing_mode) {
                            ShareUtil.sendToWXSceneSession(api, new ShareTools(mContext).shareMessage(giftname));
                        } else {
                            Toast.makeText(getActivity(), "分享给微信好友", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        if (!testing_mode) {
                            ShareUtil.sendToFriendLine(api, new ShareTools(mContext).shareMessage(giftname));
                        } else {
                            Toast.makeText(getActivity(), "分享到微信朋友圈", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        if (!testing_mode) {
                            ShareUtil.sendSMS(new ShareTools(mContext).shareMessage(giftname), mContext);
                        } else {
                            Toast.makeText(getActivity(), "分享到短信", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates the
     * fragment; the render thread posts here for everything that touches views or starts
     * activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_TREASURE_BOX_CLICKED:
                    toTreasureBox();
                    break;
                // Outside test mode this sends the real draw request; in test mode it simulates
                // one from the count shown in tvClickNum.
                case MSG_NET_COMMUNINATE:
                    if (!testing_mode) {
                        getLottery();
                    } else {
                        if (printLog) {
                            Log.i(TAG, "Retrive the click number from tvClickNum");
                        }
                        // The displayed text has to be an integer here, which holds after
                        // initGoldNum's test branch sets 100.
                        int clickCount = Integer.parseInt(tvClickNum.getText().toString());
                        if (printLog) {
                            Log.i(TAG, "clickCount = " + clickCount);
                        }
                        // Zero clicks: show the popup and refuse, so the balloon is released.
                        if (clickCount == 0) {
                            // 分享页面
                            if (zeroClickMenu == null) {
                                zeroClickMenu = new ZeroClickMenu2(mContext);
                            }
                            // 设置layout在PopupWindow中显示的位置
                            zeroClickMenu.showAtLocation(flSharedContainer, Gravity.NO_GRAVITY, 0, 0);

                            got_msg = MSG_NET_COMMUNINATE;
                        } else {
                            // Otherwise spend one click and pick a random result; a prize hides
                            // the gold button and uses a fixed two-line prize text.
                            clickCount--;
                            got_msg = GOT_NORMAL;
                            got_result = simulatePrize();
                            if (got_result == RESULT_PRICE) {
                                rlGold.setVisibility(View.INVISIBLE);
                                prizeString = "您获得了\n3个Q币";
                            }
                        }
                        tvClickNum.setText(String.valueOf(clickCount));
                    }
                    break;
                case MSG_SHOW_SHARED_VIEW:
                    // Built lazily on first use; the layout params anchor the panel to the bottom
                    // of the frame.
                    if (priceView == null) {
                        initMenu();
                        priceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                    }
                    // WinPrice posts this once per prize after its particle phase; setting
                    // menuShowed lets drawScreen pause rendering.
                    flSharedContainer.addView(priceView);
                    menuShowed = true;
                    break;
                case MSG_CLOSE_PRIZE_WINDOW:
                    // Posted when the prize's close button is tapped; brings back the marquee that
                    // getLottery hid for the prize.
                    flSharedContainer.removeView(priceView);
                    llMarquee.setVisibility(View.VISIBLE);
                    menuShowed = false;
                    break;
                case MSG_SHOW_GOLD_NUM:
                    rlGold.setVisibility(View.VISIBLE);
                    break;
                case MSG_SHOW_GITF_ACTIVITY:
                    Intent intent = new Intent(getActivity(), GiftActivity.class);
                    intent.putExtra("prize_certificatenum", giftid);
                    startActivity(intent);
                    break;
                case MSG_RETURN:
                    // Back requests within 800 ms of the render thread starting are ignored;
                    // otherwise the content is hidden before the back stack is popped.
                    if (SystemClock.elapsedRealtime() - resumeTime > 800) {
                        llMarquee.setVisibility(View.INVISIBLE);
                        contentView.setVisibility(View.INVISIBLE);
                        btn_topLeft();
                    }
                    break;
                case MSG_PRICE_DETIAL:
                    toActivityDetail();
                    break;
            }
        };
    };

    /**
     * Test-mode result picker: each of the four results has a 25% chance, for example a roll of
     * 0.6 gives RESULT_JOKE.
     */
    private static int simulatePrize() {
        final double rst = Math.random();
        if (rst < 0.25) {
            return RESULT_EMPTY;
        } else if (rst < 0.5) {
            return RESULT_QUESTION;
        } else if (rst < 0.75) {
            return RESULT_JOKE;
        } else {
            return RESULT_PRICE;
        }
    }

    /**
     * Shows the no-network banner in place of the marquee, or the reverse; it does nothing until
     * findView has assigned llNoNetWork.
     */
    private void showNoNetwork(boolean flag) {
        if (llNoNetWork != null) {
            if (flag) {
                llNoNetWork.setVisibility(View.VISIBLE);
                llMarquee.setVisibility(View.GONE);
            } else {
                llNoNetWork.setVisibility(View.GONE);
                llMarquee.setVisibility(View.VISIBLE);
            }
        }
    }

    private void toActivityDetail() {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        startActivity(intent);
    }

    private void toGetCoins() {
        Intent intent = new Intent(mContext, GetCoinsActivity.class);
        startActivity(intent);
    }

    private void toTreasureBox() {
        Intent intent = new Intent(getActivity(), TreasureBoxActivity.class);
        startActivity(intent);
    }

    /**
     * Looks up views inside contentView, so it depends on onCreateView having inflated it first.
     */
    @Override
    protected void findView() {
        View view = contentView;
        mtvNotice = (MarqueeTextView) view.findViewById(R.id.mtvNotice);
        tvClickNum = (TextView) view.findViewById(R.id.tvClickNum);
        rlGold = (RelativeLayout) view.findViewById(R.id.rlGold);
        llNoNetWork = (RelativeLayout) view.findViewById(R.id.llNoNetWork);
        llMarquee = (LinearLayout) view.findViewById(R.id.llMarquee);
        flSharedContainer = (FrameLayout) view.findViewById(R.id.flSharedContainer);
    }

    @Override
    public String getUmsAgentPageName() {
        return "#vpcontent活动";
    }

    /**
     * Routes clicks by view id; setListener registers only rlGold with this listener.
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
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.btn_topright:
                toActivityDetail();
                break;
        }
    }

    /**
     * Paired with the unregister call in onDestroyView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register self as a listener for changes in the network
        ((AppContext) getActivity().getApplicationContext()).registerNetworkObserver(this);
    }

    /**
     * Resolves the user id from the active profile before building spclickNumName, so with no
     * profile mUserId stays null and the key ends in the text null. spToPx and ImageSet are
     * prepared here, before the surface callbacks that read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProfileModel profile = AccountListCache.getInstance(mContext).getActiveProfile();
        if (profile != null) {
            mUserId = profile.getSysUserId();
        }
        spToPx = getResources().getDisplayMetrics().density;
        ImageSet.init(getResources());
        spclickNumName = LotteryFragment2.SP_CLICKNUMPRE + mUserId;
        contentView = (LinearLayout) inflater.inflate(R.layout.lotteryfragment2, container, false);
        return contentView;
    }

    /**
     * dispose empties the renderables and clears canvasInited, so the next surface rebuilds the
     * scene in initResource.
     */
    @Override
    public void onDestroyView() {
        renderCanvas.dispose();
        if (printLog) {
            LogUtil.log(TAG, "onDestroyView()");
        }
        ((AppContext) getActivity().getApplicationContext()).unregisterNetworkObserver(this);
        super.onDestroyView();
    }

    /**
     * Type 0 means no connection; every other type counts as connected.
     */
    @Override
    public void onNetworkChanged(int networkType) {
        if (networkType == 0) {
            showNoNetwork(true);
            hasNetWork = false;
        } else {
            showNoNetwork(false);
            hasNetWork = true;
        }
    }

    /**
     * Each time the fragment returns, it refreshes the count and the network banner and re-enables
     * clicking. The surface callback and touch listener are attached only while the render thread
     * is not running, since surfaceCreated starts the thread and the listener feeds it touches.
     */
    @Override
    public void onResume() {
        super.onResume();
        initGoldNum();
        if (((AppContext) mContext.getApplicationContext()).getNetworkAvailable()) {
            showNoNetwork(false);
        } else {
            showNoNetwork(true);
        }
        canClick = true;
        if (!renderCanvas.running) {
            surfaceView = (SurfaceView) contentView.findViewById(R.id.flLottery);
            surfaceView.getHolder().addCallback(renderCanvas);
            surfaceView.setOnTouchListener(renderCanvas);
            surfaceView.requestFocus();
        }
        // A prize that is still showing keeps the marquee hidden.
        if (gameState == STATE_PRICE) {
            llMarquee.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // init Marquee
        if (!testing_mode) {
            // Test mode makes no marquee request.
            getMarqeeMessage();
        }
    }

    /**
     * RenderCanvas.onKey turns the back key into a simulated tap on the title bar's back button.
     */
    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        return renderCanvas.onKey(null, keyCode, event);
    }

    @Override
    protected void setListener() {
        rlGold.setOnClickListener(this);
    }

    /**
     * Anything drawn on the surface each frame. contain is the hit test for taps, and invisiable
     * returning false tells drawRenderables to drop the item after drawing it.
     */
    private interface Renderable {
        void draw(Canvas canvas, Paint paint);

        boolean contain(int x, int y);

        boolean invisiable(Rect screen);
    }

    /**
     * Surface callbacks start and stop a dedicated render thread, and run draws frames about 40 ms
     * apart until running becomes false. The touch and key listeners run on the UI thread and only
     * set hasNewTouched and touchPoint, which drawScreen reads on the next frame. Once the prize
     * animation has ended and the share panel is showing, the thread waits on threadObj until
     * wakeupRender or surfaceDestroyed notifies it.
     */
    private final class RenderCanvas
            implements SurfaceHolder.Callback,
            Runnable,
            View.OnTouchListener,
            View.OnKeyListener
    {
        /**
         * Monitor that the render thread waits on while paused.
         */
        final Object threadObj = new Object();
        int width;
        int height;
        /**
         * Set by onTouch or onKey and cleared by drawScreen once a frame has checked it.
         */
        transient boolean hasNewTouched;
        transient boolean isPaused;
        transient boolean needPaused;
        SurfaceHolder holder;
        Thread renderThread;
        boolean running;
        FrameTimeControl ftc = new FrameTimeControl();
        final Rect cloundRect = new Rect();
        /**
         * Draw list, painted front to back so later items appear on top. Balloons are inserted at
         * the head, while the treasure box, title bar, explosions and animations are appended.
         */
        LinkedList<Renderable> balls = new LinkedList<Renderable>();
        /**
         * When true, the thread stops drawing once the prize screen has settled, until the next
         * touch or surface creation wakes it.
         */
        boolean using_paused_strategy = true;

        /**
         * Centre of the treasure box; question and joke icons fly to this point.
         */
        int treasure_boxx;
        int treasure_boxy;

        final Paint paint = new Paint();
        final Rect screenBounds = new Rect();
        final Point touchPoint = new Point();
        /**
         * Prize window shown in STATE_PRICE; drawScreen hit-tests its close and gift areas.
         */
        WinPrice currPrice;

        /**
         * Tops up the sky: when the list holds fewer than 5 items it adds 2 to 4 balloons. Once
         * initResource has added the treasure box and title bar, those two stay in the list and
         * count toward the 5, so refilling starts when at most two balloons or animations remain.
         */
        private void addNewBalloons() {
            if (balls.size() < 5) {
                int count = (int) (Math.random() * 3 + 2);
                for (int i = 0; i < count; i++) {
                    addBalloo();
                }
            }
        }

        /**
         * Fills with white first, then draws the cloud background stretched into cloundRect once
         * the scene exists.
         */
        private void clearCanvas(Canvas canvas) {
            paint.setColor(Color.WHITE);
            canvas.drawPaint(paint);
            // draw backgound
            if (canvasInited) {
                canvas.drawBitmap(ImageSet.clound, null, cloundRect, paint);
            }
        }

        /**
         * Draws every item and then drops any whose invisiable returns false; removing through the
         * iterator keeps the loop valid.
         */
        private void drawRenderables(Canvas canvas) {
            Iterator<Renderable> it = balls.iterator();
            while (it.hasNext()) {
                Renderable b = it.next();
                b.draw(canvas, paint);
                if (!b.invisiable(screenBounds)) {
                    it.remove();
                }
            }
        }

        /**
         * Runs one frame of the game state machine on the render thread; nothing is drawn until
         * initResource has finished.
         */
        private void drawScreen(Canvas canvas) {
            if (!canvasInited) {
                return;
            }

            if (gameState == STATE_FLOATING) {
                drawRenderables(canvas);
                Renderable selected = null;
                // Checks every item under the tap: a treasure box or title bar wins at once,
                // otherwise the last matching item in the list, the one drawn on top, is kept.
                if (hasNewTouched) {
                    Iterator<Renderable> it = balls.iterator();
                    while (it.hasNext()) {
                        Renderable b = it.next();
                        if (b.contain(touchPoint.x, touchPoint.y)) {
                            if (b instanceof TreasureBox || b instanceof TopTitle) {
                                selected = b;
                                break;
                            }
                            selected = b;
                        }
                    }
                }
                // The tap is consumed even when it hits nothing.
                hasNewTouched = false;

                if (selected != null) {
                    if (selected instanceof Balloon) {
                        // Marking freezes the balloon in a pulsing scale, and the state switch
                        // stops every balloon moving while the draw is resolved.
                        gameState = STATE_WATING;
                        ((Balloon) selected).mark();
                        if (testing_mode) {
                            final int interval = (int) (Math.random() * 1000 + 500);
                            // Test mode delays the simulated answer by 500 to 1499 ms.
                            handler.sendEmptyMessageDelayed(MSG_NET_COMMUNINATE, interval);
                        } else {
                            handler.sendEmptyMessage(MSG_NET_COMMUNINATE);
                        }
                    } else if (selected instanceof TreasureBox) {
                        handler.sendEmptyMessage(MSG_TREASURE_BOX_CLICKED);
                    } else if (selected instanceof TopTitle) {
                        TopTitle tp = (TopTitle) selected;
                        // The contain call in the loop above set touchResult: 1 means the back
                        // area, 2 the detail text.
                        if (tp.touchResult == 1) {
                            handler.sendEmptyMessage(MSG_RETURN);
                        } else if (tp.touchResult == 2) {
                            handler.sendEmptyMessage(MSG_PRICE_DETIAL);
                            // Ending the loop lets surfaceCreated start a fresh thread later,
                            // since it only starts one while running is false.
                            running = false;
                        }
                    }
                }
            } else if (gameState == STATE_WATING) {
                drawRenderables(canvas);
                // Translucent grey overlay over the frozen balloons while the answer is pending.
                canvas.drawColor(0x903C3C3C);

                // check for state transfer
                if (got_msg == GOT_NONE) {
                    // No answer yet: keep waiting and leave got_msg for a later frame.
                    return;
                }

                Balloon drawtarget = null;

                Iterator<Renderable> it = balls.iterator();
                while (it.hasNext()) {
                    Renderable b = it.next();
                    if (b instanceof Balloon) {
                        Balloon bb = (Balloon) b;
                        if (bb.isMarked()) {
                            // GOT_NORMAL removes the marked balloon so it can burst; any other
                            // answer unmarks it and returns to floating.
                            if (got_msg == GOT_NORMAL) {
                                it.remove();
                                drawtarget = bb;
                            } else {
                                bb.clearMark();
                                gameState = STATE_FLOATING;
                                hasNewTouched = false;
                                break; // clear the mark.
                            }
                        }
                    }
                }

                if (drawtarget != null) {
                    // The explosion bitmap is the one at the same index as the balloon's image in
                    // ImageSet.bitmaps.
                    Bitmap explosion = getCorrespondExplosion(drawtarget.img);
                    final int px = drawtarget.dst.centerX();
                    final int py = drawtarget.dst.centerY();

                    BallExplosion exp = new BallExplosion(explosion, px, py);

                    balls.add(exp);

                    // A minus sign rises 50 px from the burst point over 800 ms at constant scale.
                    DisapearAnimation minus = new DisapearAnimation(1.0f, 1.0f, 0, -50, px, py, 800, ImageSet.minus);
                    balls.add(minus);

                    if (got_result == RESULT_QUESTION || got_result == RESULT_JOKE) {
                        Bitmap bitmap = (got_result == RESULT_QUESTION) ? ImageSet.icon_qa : ImageSet.icon_message;
                        final int x = drawtarget.dst.centerX();
                        final int y = drawtarget.dst.centerY();
                        // The result icon shrinks from full to half size while flying to the
                        // treasure box centre in 600 ms.
                        DisapearAnimation disapear = new DisapearAnimation(1.0f, 0.5f, treasure_boxx - x, treasure_boxy
                                - y, x, y, 600, bitmap);
                        balls.add(disapear);

                        gameState = STATE_FLOATING;
                        hasNewTouched = false;
                    } else if (got_result == RESULT_PRICE) {
                        // Show the price!
                        currPrice = new WinPrice(handler, ImageSet.fragments, ImageSet.price_bg, ImageSet.icon_gift,
                                ImageSet.icon_close, screenBounds, prizeString);
                        // The prize window covers the screen; the state stays STATE_PRICE until
                        // its close button is tapped.
                        balls.add(currPrice);
                        gameState = STATE_PRICE;
                        hasNewTouched = false;
                    } else {
                        gameState = STATE_FLOATING;
                        hasNewTouched = false;
                    }
                }
                // Reset so that the next tap waits for a fresh answer.
                got_msg = GOT_NONE;
            } else if (gameState == STATE_PRICE) {
                drawRenderables(canvas);
                // The close button is checked first; a tap on the prize text opens GiftActivity
                // without leaving the state.
                if (hasNewTouched) {
                    WinPrice wp = currPrice;
                    if (wp.contain(touchPoint.x, touchPoint.y)) {
                        wp.isClosed = true;
                        handler.sendEmptyMessage(MSG_CLOSE_PRIZE_WINDOW);
                        gameState = STATE_FLOATING;
                    } else if (wp.isGiftTouched(touchPoint.x, touchPoint.y)) {
                        handler.sendEmptyMessage(MSG_SHOW_GITF_ACTIVITY);
                    }
                    hasNewTouched = false;
                } else {
                    // Once the particle phase is over and the share panel is up, ask run to pause
                    // after this frame.
                    if (using_paused_strategy && currPrice.isAnimationEnd() && menuShowed) {
                        needPaused = true;
                    }
                }
            }
        }

        /**
         * Matches by identity of the bitmap object, and returns null for an image that is not in
         * ImageSet.bitmaps.
         */
        private Bitmap getCorrespondExplosion(Bitmap img) {
            for (int i = 0; i < ImageSet.bitmaps.length; i++) {
                if (img == ImageSet.bitmaps[i]) {
                    return ImageSet.explosions[i];
                }
            }
            return null;
        }

        /**
         * Creates a balloon with a random image whose top starts at the bottom edge, with a speed
         * of 2 to 4. bound is the image width plus 0 to 4 extra pixels.
         */
        void addBalloo() {
            final int index = (int) (Math.random() * ImageSet.bitmaps.length);
            Bitmap bitmap = ImageSet.bitmaps[index];

            // random bound
            int bound = bitmap.getWidth() + (int) (Math.random() * 5);

            Balloon balloo = new Balloon();
            // Horizontal position is bound + (width - 2 * bound) * (1 - g) for a Gaussian g, so g
            // = 0 gives width - bound; for example width 800 and bound 100 give 700.
            balloo.posX = bound + (int) ((width - bound * 2) * (1 - random.nextGaussian()));
            balloo.posY = height;

            balloo.img = bitmap;

            balloo.speed = (int) (Math.random() * 3 + 2);
            balloo.width = bitmap.getWidth();
            balloo.height = bitmap.getHeight();

            // Inserted at the head so balloons draw beneath the title bar, the treasure box and
            // the animations.
            balls.addFirst(balloo);
        }

        public void dispose() {
            balls.clear();
            canvasInited = false;
        }

        void initBalloon() {
            for (int i = 0; i < 5; i++) {
                addBalloo();
            }
        }

        /**
         * Sizes screenBounds and the cloud to the current surface on every call, but creates the
         * balloons, treasure box and title only while canvasInited is false. Example: a 1080 px
         * wide surface and a 540 by 300 cloud give scale 2 and a cloud rect of 1080 by 600.
         */
        void initResource() {

            screenBounds.set(0, 0, width, height);

            // init backgound
            float scale = (float) width / ImageSet.clound.getWidth();
            cloundRect.set(0, 0, width, (int) (scale * ImageSet.clound.getHeight()));
            if (!canvasInited) {
                initBalloon();

                float dp = LotteryFragment2.this.getActivity().getResources().getDisplayMetrics().density;
                // The treasure box sits 15 dp from the left and bottom edges.
                TreasureBox treasureBox = new TreasureBox(ImageSet.treasure_box, (int) (dp * 15),
                        height - ImageSet.treasure_box.getHeight() - (int) (dp * 15));
                treasure_boxx = treasureBox.centerx();
                treasure_boxy = treasureBox.centery();
                balls.add(treasureBox);
                // add TopTitle balls
                TopTitle tp = new TopTitle(width, CommonUtil.dip2px(mContext, 50), ImageSet.btn_back);
                // The title bar spans the width at a 50 dp height and is appended after the
                // balloons, so it draws over them.
                balls.add(tp);

                canvasInited = true;
            }
        }

        void loadImages() {}

        /**
         * Only while running, turns the back key into a tap at (25, dy), inside the title bar's
         * back rect, which starts at x 20. dy is half the gap between title height and button
         * height, plus 5: a 100 px bar and a 40 px button give 35, which is 5 px below the rect's
         * top at 30.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (running) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.i(TAG, "onKey");
                    // simulate a touch on the back button of the title bar
                    int dy = (int) ((CommonUtil.dip2px(mContext, 50) - ImageSet.btn_back.getHeight()) * 0.5f) + 5;
                    hasNewTouched = true;
                    touchPoint.set(25, dy);
                    wakeupRender();
                    handled = true;
                }
            }
            return handled;
        }

        /**
         * Records only the press position, rounded to the nearest pixel, but every event while
         * running wakes a paused thread; returning false leaves the event unconsumed.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (running) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    hasNewTouched = true;
                    touchPoint.set((int) (event.getX() + 0.5f), (int) (event.getY() + 0.5f));
                }
                wakeupRender();
            }
            return false;
        }

        /**
         * Each pass locks the canvas, paces and draws under the holder monitor, then posts; the
         * finally block posts only a canvas it obtained, since lockCanvas can return null.
         */
        @Override
        public void run() {
            running = true;
            // Start time used by the MSG_RETURN guard.
            resumeTime = SystemClock.elapsedRealtime();
            int n = 0;
            Canvas canvas = null;
            while (running) {
                try {
                    canvas = holder.lockCanvas();
                    synchronized (holder) {
                        ftc.update();
                        if (!load_image_on_main && !canvasInited) {
                            // With load_image_on_main false, the scene is built on the second
                            // pass, when n is 1.
                            if (n == 1) {
                                if (printLog) {
                                    Log.e(TAG, "Beginning init Resource on the render thread.");
                                }

                                loadImages();
                                initResource();

                                if (printLog) {
                                    Log.e(TAG, "Init Resource on the render thread.");
                                }
                            }
                        }

                        if (canvas != null) {
                            clearCanvas(canvas);
                            drawScreen(canvas);
                            addNewBalloons();
                        }
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                n++;

                // Pauses only after the current frame is posted; running is checked again under
                // the lock so that a stop from surfaceDestroyed is not missed.
                if (using_paused_strategy && needPaused) {
                    needPaused = false;
                    synchronized (threadObj) {
                        try {
                            if (running) {
                                isPaused = true;
                                threadObj.wait();
                            }
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }

        /**
         * Stores the size and the scale factors, then builds the scene under the holder monitor so
         * that it does not interleave with a frame being drawn on the render thread.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;

            width_factor = this.width / STD_WIDTH;
            height_factor = this.height / STD_HEIGHT;

            if (load_image_on_main) {
                synchronized (holder) {
                    initResource();
                }
            }
        }

        /**
         * Starts the render thread with a 40 ms frame period when none is running; if one is alive
         * and paused, it wakes it instead.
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
                if (isPaused) { // wakeup the render thread
                    wakeupRender();
                }
            }
        }

        /**
         * Stops the loop under threadObj and notifies so that a paused thread leaves its wait,
         * then joins, retrying after interruptions, so the thread has finished before the surface
         * goes away.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (threadObj) {
                running = false;
                threadObj.notify();
            }

            wakeupRender();

            boolean retry = true;
            while (retry) {
                try {
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException e) {}
            }
        }

        /**
         * Resetting the frame clock on wake keeps the paused time from counting as the next
         * frame's elapsed time.
         */
        void wakeupRender() {
            if (using_paused_strategy && isPaused) {
                synchronized (threadObj) {
                    threadObj.notify();
                    isPaused = false;

                    ftc.updateLastTime();
                }
            }
        }
    }

    /**
     * Paces the render loop: update sleeps out whatever is left of the period since the previous
     * call. With period 40, 15 ms elapsed gives a 25 ms sleep and 50 ms gives none. lastTime is
     * taken before the sleep, so delayTime is the sleep length in seconds, here about 0.025, and
     * runningTime adds it up.
     */
    private static final class FrameTimeControl {
        private long lastTime;
        private float delayTime;
        private float runningTime;
        /**
         * Default period; surfaceCreated sets 40 before starting the thread.
         */
        private long period = 16;
        private boolean firstLoop = true;

        public float getDelayTime() {
            return delayTime;
        }

        public final long getPeriod() {
            return period;
        }

        public float getRunningTime() {
            return runningTime;
        }

        /**
         * Clears the clock so that the next update only records a start time.
         */
        public void reset() {
            runningTime = 0;
            lastTime = 0;
            delayTime = 0;
            firstLoop = true;
        }

        public final void setPeriod(long period) {
            this.period = period;
        }

        public void update() {
            if (firstLoop) {
                lastTime = SystemClock.elapsedRealtime();
                firstLoop = false;
            } else {
                final long nowTime = SystemClock.elapsedRealtime();
                final long timePass = nowTime - lastTime;

                if (period > 0 && timePass < period) {
                    try {
                        Thread.sleep(period - timePass);
                    } catch (InterruptedException e) {}
                }

                lastTime = nowTime;
                delayTime = 0.001f * (SystemClock.elapsedRealtime() - lastTime);
                runningTime += delayTime;
            }
        }

        public void updateLastTime() {
            lastTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Rises by speed times height_factor each frame while the game is floating, and the int
     * position truncates the step: speed 3 with factor 0.95 moves it from 1000 to 997.
     */
    private final class Balloon implements Renderable {
        private boolean marked;
        int posX;
        int posY;
        int width;
        int height;
        Bitmap img;
        int speed;
        private long timeMark;
        /**
         * Last drawn bounds, used for hit tests, visibility and the burst point; they are not
         * updated while the balloon is marked.
         */
        final Rect dst = new Rect();
        private Matrix matrix;

        @Override
        public boolean contain(int x, int y) {
            return dst.contains(x, y);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            if (!marked) {
                if (gameState == STATE_FLOATING) {
                    posY -= speed * height_factor;
                }
                dst.set(posX, posY, posX + width, posY + height);
                canvas.drawBitmap(img, null, dst, paint);
            } else {
                float scale = interpolateScale(SystemClock.elapsedRealtime() - timeMark);
                matrix.reset();
                matrix.setTranslate(-0.5f * img.getWidth(), -img.getHeight());
                matrix.postScale(scale, scale);
                matrix.postTranslate(posX + 0.5f * img.getWidth(), posY + img.getHeight());
                canvas.drawBitmap(img, matrix, paint);
            }
        }

        /**
         * Triangle wave with a 400 ms half period: at 500 ms, extra is 100 and it is in the second
         * half, so rate is 0.75 and scale 1.15.
         */
        private final float interpolateScale(long currTime) {
            float from = 1.0f;
            float to = 1.2f;
            long period = 400;
            final long extra = currTime % period;
            final boolean reversed = ((currTime % (2 * period)) < period) ? false : true;
            float rate;
            if (reversed) {
                rate = 1 - extra / (float) period;
            } else {
                rate = extra / (float) period;
            }
            return from + (to - from) * rate;
        }

        /**
         * Intersecting the screen means the balloon is kept. A balloon added while not floating
         * still has posY equal to the surface height when first drawn, so its rect only touches
         * the bottom edge, does not intersect, and is dropped.
         */
        @Override
        public boolean invisiable(Rect drawArea) {
            return Rect.intersects(drawArea, dst);
        }

        boolean isMarked() {
            return marked;
        }

        /**
         * Starts the pulse clock; the matrix is created on the first mark and reused after that.
         */
        void mark() {
            marked = true;
            timeMark = SystemClock.elapsedRealtime();
            if (matrix == null) {
                matrix = new Matrix();
            }
        }

        void clearMark() {
            marked = false;
        }
    }

    /**
     * Bitmap centred on the burst point and kept for 800 ms of wall-clock time; contain always
     * returns false, so taps pass through it.
     */
    static final class BallExplosion implements Renderable {
        final int posX;
        final int posY;
        final static int LIFE_TIME = 800;
        final long startTime;
        final Bitmap explosion;

        public BallExplosion(Bitmap img, int px, int py) {
            this.explosion = img;

            posX = px - explosion.getWidth() / 2;
            posY = py - explosion.getHeight() / 2;

            startTime = System.currentTimeMillis();
        }

        @Override
        public boolean contain(int x, int y) {
            return false;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.drawBitmap(explosion, posX, posY, paint);
        }

        @Override
        public boolean invisiable(Rect screen) {
            return System.currentTimeMillis() - startTime < LIFE_TIME;
        }
    }
    /**
     * Moves an image from (posX, posY) by the given distance while scaling it about its centre,
     * over duration ms. When the two scales differ, progress is squared, so at half time it has
     * covered 25%, which for 1.0 to 0.5 means scale 0.875.
     */
    private static final class DisapearAnimation implements Renderable {
        long duration;
        long startTime;
        final Matrix matrix = new Matrix();

        float fromScale;
        float toScale;
        float distanceX;
        float distanceY;
        float posX;
        float posY;

        Bitmap image;

        public DisapearAnimation(float fromScale, float toScale, float distanceX, float distanceY, float posX,
                float posY, long duration, Bitmap image) {
            super();
            this.fromScale = fromScale;
            this.toScale = toScale;
            this.distanceX = distanceX;
            this.distanceY = distanceY;
            this.posX = posX;
            this.posY = posY;
            startTime = SystemClock.elapsedRealtime();
            this.duration = duration;
            this.image = image;
        }

        private float getInterpolation(float input) {
            if (fromScale != toScale)
                return input * input;
            else
                return input;
        }

        private float linear(float rate, float from, float to) {
            return (1 - rate) * from + rate * to;
        }

        @Override
        public boolean contain(int x, int y) {
            return false;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            final float interpolation = getInterpolation((SystemClock.elapsedRealtime() - startTime) / (float) duration);
            // scale
            final float scale = linear(interpolation, fromScale, toScale);

            // move
            final float tx = linear(interpolation, 0, distanceX) + posX;
            final float ty = linear(interpolation, 0, distanceY) + posY;

            matrix.reset();
            matrix.setTranslate(-0.5f * image.getWidth(), -0.5f * image.getHeight());
            matrix.postScale(scale, scale);
            matrix.postTranslate(tx, ty);

            canvas.drawBitmap(image, matrix, paint);
        }

        @Override
        public boolean invisiable(Rect screen) {
            return SystemClock.elapsedRealtime() - startTime < duration;
        }
    }
    /**
     * Fixed image that stays in the list until dispose clears it; its hit test includes the right
     * and bottom edges.
     */
    private static final class TreasureBox implements Renderable {
        Bitmap image;
        int posX;
        int posY;

        public TreasureBox(Bitmap image, int posX, int posY) {
            super();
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
        public boolean invisiable(Rect screen) {
            return true;
        }
    }

    /**
     * Full-screen prize window: for 900 ms it shows a faded background with the gift rocking, then
     * a second background with 30 to 49 falling particles until 2900 ms, after which it posts
     * MSG_SHOW_SHARED_VIEW once. The close button and prize text appear in the second phase, and
     * drawScreen does the tap handling. bitmapArray must hold at least 4 bitmaps and prices_bg at
     * least 2.
     */
    private static final class WinPrice implements Renderable {
        boolean isClosed;
        private static final int FONT_SIZE = 25;
        private final long duration0 = 900;
        private final long duration = 2900;
        private final Bitmap gift;
        private final Bitmap close;
        private final int bits;
        private final float[] bit_px;
        private final float[] bit_py;
        private final float[] bit_vx;
        private final float[] bit_vy;
        private final int[] bit_index;
        /**
         * Cap on falling speed, taken from height_factor when the window is created.
         */
        private float maxvy = 20.0f * LotteryFragment2.height_factor;
        private float posX;
        private float posY;
        private float closePosX;
        private float closePosY;
        private boolean hasSendSharedMSG;
        private final Matrix matrix = new Matrix();
        private final long startTime;
        private final Handler handler;
        private final Bitmap[] bitmapArray;
        private final Bitmap[] prices_bg;
        private Rect screenRect;
        private String priceStr;
        private Rect strRect;
        private int[] strWidth;

        public WinPrice(Handler handler, Bitmap[] bitmapArray, Bitmap[] prices_bg, Bitmap gift, Bitmap close,
                Rect screenRect, String priceStr) {
            this.handler = handler;
            this.bitmapArray = bitmapArray;
            this.gift = gift;
            this.prices_bg = prices_bg;
            this.close = close;
            this.screenRect = screenRect;
            this.priceStr = priceStr;
            final float px = 0.5f * screenRect.width();
            final float py = 0.5f * screenRect.height();

            posX = px - gift.getWidth() * 0.5f;
            posY = py - gift.getHeight() * 0.5f;

            closePosX = screenRect.width() - this.close.getWidth() - 10;
            closePosY = 10;

            // random init particles
            bits = (int) (Math.random() * 20 + 30);
            bit_px = new float[bits];
            bit_py = new float[bits];
            bit_vx = new float[bits];
            bit_vy = new float[bits];
            bit_index = new int[bits];

            for (int i = 0; i < bits; i++) {
                bit_px[i] = px;
                bit_py[i] = py;

                // Horizontal speed is -100 to 100 and vertical speed -100 to 0, upward, both
                // scaled to the screen; the index picks one of 4 fragment images.
                bit_vx[i] = (float) (Math.random() * 200 - 100) * LotteryFragment2.width_factor;
                bit_vy[i] = (float) (Math.random() * 100 - 100) * LotteryFragment2.height_factor;
                bit_index[i] = (int) (Math.random() * 4);
            }

            startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Triangle wave between -10 and +10 degrees with a 60 ms half period; for example 15 ms
         * gives rate 0.25 and -5 degrees.
         */
        private final float interpolateRotate(long currTime) {
            float from = -10f;
            float to = +10f;
            long period = 60;

            final long extra = currTime % period;
            boolean reversed = ((currTime % (period * 2)) < period) ? false : true;
            float rate;
            if (reversed) {
                rate = 1 - extra / (float) period;
            } else {
                rate = extra / (float) period;
            }
            return from * (1 - rate) + to * rate;
        }

        /**
         * Hit test for the close button at the top right, 10 px in from the edges.
         */
        @Override
        public boolean contain(int x, int y) {
            return x >= closePosX && x < closePosX + close.getWidth() && y >= closePosY
                    && y < closePosY + close.getHeight();
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {

            // Measured once. Each line adds its height plus 3 px to tHeight, and strRect becomes a
            // box tWidth wide and tHeight tall whose bottom is the last line's bounds bottom,
            // centred horizontally and shifted down by 43% of the screen height.
            if (strRect == null) {
                strRect = new Rect();
                // init the strRect
                paint.setColor(0xFFE33539);
                paint.setTextSize(LotteryFragment2.spToPx * FONT_SIZE);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                final String[] lines = priceStr.split("\n");
                strWidth = new int[lines.length];
                int tWidth = 0;
                int tHeight = 0;
                for (int i = 0; i < lines.length; i++) {
                    paint.getTextBounds(lines[i], 0, lines[i].length(), strRect);
                    strWidth[i] = strRect.width();
                    tWidth = Math.max(tWidth, strRect.width());
                    tHeight = tHeight + strRect.height() + 3;
                }

                strRect.right = strRect.left + tWidth;
                strRect.top = strRect.bottom - tHeight;

                final int dx = (screenRect.width() - tWidth) / 2;
                final int dy = (int) (screenRect.height() * 0.43f);

                strRect.offset(dx, dy);
                paint.setTypeface(Typeface.DEFAULT);
            }

            final long currTime = SystemClock.elapsedRealtime() - startTime;
            if (currTime < duration0) {
                // the first duration, draw faded background and spinning gift
                canvas.drawBitmap(prices_bg[0], null, screenRect, paint);

                final float rotate = interpolateRotate(currTime);
                matrix.reset();
                matrix.setTranslate(-gift.getWidth() * 0.5f, -gift.getHeight());
                matrix.postRotate(rotate);
                matrix.postTranslate(posX + 0.5f * gift.getWidth(), posY + gift.getHeight());
                canvas.drawBitmap(gift, matrix, paint);
            } else {
                final boolean drawbits = currTime < duration;
                canvas.drawBitmap(prices_bg[1], null, screenRect, paint);

                if (drawbits) {
                    for (int i = 0; i < bits; i++) {
                        // Each frame horizontal speed drops by 20% and gravity adds 5 scaled units
                        // up to maxvy; with factor 1, a particle at -80 reaches the cap of 20
                        // after 20 frames.
                        bit_vx[i] *= 0.8;
                        bit_vy[i] += 5.0f * LotteryFragment2.height_factor;
                        if (bit_vy[i] > maxvy) {
                            bit_vy[i] = maxvy;
                        }
                        bit_px[i] += bit_vx[i];
                        bit_py[i] += bit_vy[i];

                        canvas.drawBitmap(bitmapArray[bit_index[i]], bit_px[i], bit_py[i], paint);
                    }
                } else if (!hasSendSharedMSG) {
                    hasSendSharedMSG = true;
                    handler.sendEmptyMessage(MSG_SHOW_SHARED_VIEW);
                }
                // draw close rect
                canvas.drawBitmap(close, closePosX, closePosY, paint);
                paint.setColor(0xFFE33539);
                paint.setTextSize(LotteryFragment2.spToPx * FONT_SIZE);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                final String[] lines = priceStr.split("\n");
                // Lines are drawn from the last one upward: the line i places from the bottom sits
                // at strRect.bottom minus i times the box height over the line count, so two lines
                // in a 70 px box are 35 px apart.
                for (int i = 0; i < lines.length; i++) {
                    final int px = (screenRect.width() - strWidth[lines.length  - i - 1]) / 2;
                    final int py = (int) (strRect.bottom
                            - (float) strRect.height() * i / lines.length);
                    canvas.drawText(lines[lines.length  - i - 1], px, py, paint);
                }
                paint.setTypeface(Typeface.DEFAULT);
            }
        }

        /**
         * Stays in the list until the close button sets isClosed.
         */
        @Override
        public boolean invisiable(Rect screen) {
            return !isClosed;
        }

        /**
         * True after 2900 ms, the end of the particle phase.
         */
        public boolean isAnimationEnd() {
            return SystemClock.elapsedRealtime() - startTime > duration;
        }

        /**
         * Relies on strRect, which the first draw creates; drawScreen draws the list before it
         * hit-tests.
         */
        public boolean isGiftTouched(int x, int y) {
            return strRect.contains(x, y);
        }
    }
    /**
     * Green bar across the top with a back button at x 20, a centred title and a detail label 20
     * px from the right. Text bounds are measured on the first draw, so rightRect is empty and
     * cannot be hit before then. contain records which part was hit in touchResult for drawScreen
     * to read.
     */
    private static final class TopTitle implements Renderable {
        private static final int TITLE_BACK_COLOR = 0xFF1FC160;
        int touchResult;
        final Rect leftRect = new Rect();
        final Rect rightRect = new Rect();
        final Rect titleRect = new Rect();
        boolean hasMesuredRect = false;
        float width;
        float height;
        Bitmap back;
        private static final String TITLE_NAME = "抢气球";
        private static final int TITLE_FONT_SIZE = 20;
        // detail string
        private static final String DETAIL_STRING = "奖品详情";
        private static final int DETEAIL_FONT_SIZE = 18;

        public TopTitle(float width, float height, Bitmap back) {
            super();
            this.width = width;
            this.height = height;
            this.back = back;

            // Centres the back button vertically in the bar.
            int dy = (int) ((height - this.back.getHeight()) * 0.5f);
            leftRect.set(20, dy, 20 + this.back.getWidth(), dy + this.back.getHeight());
        }
        @Override
        public boolean contain(int x, int y) {
            touchResult = 0;
            if (leftRect.contains(x, y)) {
                touchResult = 1;
            } else if (rightRect.contains(x, y)) {
                touchResult = 2;
            }
            return touchResult == 0 ? false : true;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {

            paint.setColor(TITLE_BACK_COLOR);
            canvas.drawRect(0, 0, width, height, paint);

            // draw back button
            canvas.drawBitmap(back, leftRect.left, leftRect.top, paint);

            if (!hasMesuredRect) {
                hasMesuredRect = true;
                paint.setTextSize(LotteryFragment2.spToPx * TITLE_FONT_SIZE);
                paint.setAntiAlias(true);
                paint.getTextBounds(TITLE_NAME, 0, TITLE_NAME.length(), titleRect);

                int dx = (int) ((width - titleRect.width()) * 0.5f);
                // Both texts share a baseline at 45% of the bar height plus the title text height.
                int dy = (int) ((height + titleRect.height()) * 0.45f);

                titleRect.offset(dx, dy);

                paint.setTextSize(LotteryFragment2.spToPx * DETEAIL_FONT_SIZE);
                paint.getTextBounds(DETAIL_STRING, 0, DETAIL_STRING.length(), rightRect);
                dx = (int) (width - rightRect.width() - 20);
                dy = (int) ((height + titleRect.height()) * 0.45f);

                rightRect.offset(dx, dy);
            }

            paint.setTextSize(LotteryFragment2.spToPx * TITLE_FONT_SIZE);
            paint.setColor(Color.WHITE);
            canvas.drawText(TITLE_NAME, titleRect.left, titleRect.bottom, paint);

            paint.setTextSize(LotteryFragment2.spToPx * DETEAIL_FONT_SIZE);
            canvas.drawText(DETAIL_STRING, rightRect.left, rightRect.bottom, paint);
        }

        @Override
        public boolean invisiable(Rect screen) {
            return true;
        }
    }
}
