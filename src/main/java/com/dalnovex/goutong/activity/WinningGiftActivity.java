/*
 * Plays a prize celebration: the gift box shakes, then is hidden while the background changes, the
 * prize text scales in and fireworks play on a SurfaceView. The prize id, name and cost arrive as
 * intent extras. When the fireworks finish, the callback sends message 5 to updateBarHandler,
 * which adds a share bar at the bottom. Tapping the prize text opens GiftActivity with the id, and
 * the close button finishes the activity. Grid positions 0 to 2 send a share message built from
 * the prize name through two ShareUtil channels or SMS.
 */
package com.dalnovex.goutong.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.ShareGridViewAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.control.DrawFirework;
import com.dalnovex.goutong.share.ShareTools;
import com.dalnovex.goutong.share.ShareUtil;
import com.dalnovex.goutong.widget.WinningGiftMenu;

public class WinningGiftActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra keys; any of them may be absent, in which case the matching field is null.
     */
    public static final String GIFTID = "giftid";
    public static final String GIFTNAME = "giftname";
    public static final String PRIZECOST = "prize_cost";
    private FrameLayout flWindow;
    private GridView gvContainer;
    private ImageButton ibClose;
    private TextView tvGiftName;
    private SurfaceView svExplosion;
    private ImageView ivGiftBox;
    private LinearLayout llmenu;
    public LayoutInflater localinflater;
    /** 礼品名、id和数量 */
    private String giftname, giftid, prizecost;

    /**
     * Makes the pre-draw listener pass the surface to the firework drawer only once.
     */
    private boolean hasMeasured = false;
    private DrawFirework dra;
    private ShareGridViewAdapter adapter;
    private static final String TAG = WinningGiftActivity.class.getSimpleName();

    /**
     * The content row is removed from its inflated parent because a view can have only one parent;
     * otherwise adding it to flWindow later would throw.
     */
    private void initMenu() {
        LinearLayout llContainer = (LinearLayout) localinflater.inflate(R.layout.winning_gift_menu, null);
        llmenu = (LinearLayout) llContainer.findViewById(R.id.llContent);
        llContainer.removeView(llmenu);
        gvContainer = (GridView) llmenu.findViewById(R.id.gvContainer);
        // Grid positions follow the order of WinningGiftMenu's static icon arrays, which the
        // position switch below relies on.
        adapter = new ShareGridViewAdapter(this, WinningGiftMenu.iconIds, WinningGiftMenu.iconNames);
        gvContainer.setAdapter(adapter);

        gvContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than 0, 1 and 2 do nothing.
                switch (position) {
                    case 0:
                        AppContext mAppContext = (AppContext) getApplicationContext();
                        // 分享微信朋友
                        ShareUtil.sendToWXSceneSession(AppContext.api, new ShareTools((WinningGiftActivity) WinningGiftActivity.this).shareMessage(giftname));
                        break;
                    case 1:

                        AppContext mAppContext2 = (AppContext) getApplicationContext();
                        // 分享微信朋友圈
                        ShareUtil.sendToFriendLine(AppContext.api, new ShareTools((WinningGiftActivity) WinningGiftActivity.this).shareMessage(giftname));

                        break;

                    case 2:
                        // Sends the same prize text through SMS, using this activity as the
                        // context.
                        ShareUtil.sendSMS(new ShareTools((WinningGiftActivity) WinningGiftActivity.this).shareMessage(giftname), (WinningGiftActivity) WinningGiftActivity.this);
                        break;
                }

            }
        });

    }

    private void initViews() {
        ibClose = (ImageButton) findViewById(R.id.ibClose);
        tvGiftName = (TextView) findViewById(R.id.tvGiftName);
        svExplosion = (SurfaceView) findViewById(R.id.svExplosion);
        ivGiftBox = (ImageView) findViewById(R.id.ivGiftBox);
        ibClose.setOnClickListener(this);
        // A null or empty cost shows only the name; a cost of "50" with name X shows "50枚X" on the
        // second line, all in bold.
        if (prizecost == null || prizecost.isEmpty()) {
            tvGiftName.setText(Html.fromHtml("<B>恭喜您，获得了<br>" + giftname + "</B>"));
        } else {
            tvGiftName.setText(Html.fromHtml("<B>恭喜您，获得了<br>" + prizecost + "枚" + giftname + "</B>"));
        }

        tvGiftName.setOnClickListener(this);

        setShadowAnimation(ivGiftBox);
        // Pre-draw runs before every frame. dra is created in onCreate after initViews, and the
        // first pre-draw comes after onCreate returns, so dra is set by then.
        svExplosion.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (!hasMeasured) {

                    hasMeasured = true;
                    dra.setSurfaceView(svExplosion);
                }
                // Returning true lets each frame draw normally.
                return true;
            }
        });

    }

    private void setShadowAnimation(final View view) {
        // Swings from -10 to 10 degrees around a pivot at the horizontal centre and 90% of the
        // height. At 60 ms per run, 15 reversing repeats give 16 runs, about 960 ms of shaking.
        RotateAnimation ra = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
        ra.setDuration(60);
        ra.setRepeatMode(Animation.REVERSE);
        ra.setRepeatCount(15);
        ra.setFillAfter(false);

        ScaleAnimation sa = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        sa.setDuration(60);
        sa.setRepeatMode(Animation.REVERSE);
        sa.setRepeatCount(15);
        sa.setFillAfter(false);

        // The end of the shake starts the reveal, so the fireworks begin only after the box is
        // hidden.
        ra.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.clearAnimation();
                flWindow.setBackgroundResource(R.drawable.bg_explosion2);
                tvGiftName.setVisibility(View.VISIBLE);
                // Grows the text from nothing to full size over 500 ms, with the pivot at 30% of
                // the parent's width and 10% of its height.
                ScaleAnimation sa = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_PARENT, 0.3f, Animation.RELATIVE_TO_PARENT, 0.1f);
                sa.setDuration(500);
                sa.setFillAfter(false);
                tvGiftName.startAnimation(sa);
                svExplosion.setVisibility(View.VISIBLE);
                // Starts only after the surface is made visible on the line above.
                dra.begin();
            }

        });

        // false keeps each child's own interpolator instead of a shared one.
        AnimationSet as = new AnimationSet(false);
        as.addAnimation(ra);

        as.setFillAfter(false);
        view.startAnimation(as);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvGiftName:
                Intent intent = new Intent(WinningGiftActivity.this, GiftActivity.class);
                // GiftActivity receives the prize id under the key "prize_certificatenum", not
                // GIFTID.
                intent.putExtra("prize_certificatenum", giftid);
                startActivity(intent);
                break;
            case R.id.ibClose:
                finish();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        flWindow = (FrameLayout) localinflater.inflate(R.layout.winning_gift_activity, null);
        setContentView(flWindow);
        Intent rec = getIntent();
        giftid = rec.getStringExtra(GIFTID);
        giftname = rec.getStringExtra(GIFTNAME);
        prizecost = rec.getStringExtra(PRIZECOST);

        initViews();

        initMenu();

        // The finish callback posts message 5 rather than touching views directly, so the share
        // bar is added on the thread that owns updateBarHandler.
        dra = new DrawFirework(new DrawFirework.ExplosionFinished() {

            @Override
            public void finished() {
                updateBarHandler.sendEmptyMessage(5);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the drawer's cached memory when the activity is destroyed.
        dra.clearMemoryCache();
    }

    Handler updateBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Places the detached share row full width at the bottom of the window, over the
            // celebration.
            if (msg.what == 5) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                llmenu.setLayoutParams(lp);
                flWindow.addView(llmenu);

            }

        }
    };

}
