/*
 * Base screen for the app: it binds a shared layout with a title bar and main container, registers
 * an XMPP message observer in onCreate and removes it in onDestroy, and pushes itself onto the
 * AppContext activity stack while alive. On a conflict event from XMPP, or on logout, it runs
 * logoutAccount and then deactiveAccount: the first cancels network work and ends the
 * customer-service and XMPP sessions and clears stored login state, and the second marks the
 * active profile inactive and empties the in-memory caches. It then returns to SplashActivity,
 * passing an extra flag that says which dialog to show.
 */
package com.dalnovex.goutong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.fragment.CityBusinessFragment;
import com.dalnovex.goutong.friend.SyncContactService;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.serveragent.GTHttpClient;
import com.dalnovex.goutong.serveragent.GTHttpDownloader;
import com.dalnovex.goutong.utils.GTThreadsPool;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.io.File;

public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Built once by showInvalidTokenDialog and reused, so repeated invalid-token calls show a
     * single dialog rather than stacking new ones.
     */
    private AlertDialog mInvalidTokenDialog = null;

    /**
     * Assigned in onCreate; deactiveAccount only updates the profile database when this is
     * non-null, so before onCreate that step is skipped.
     */
    private ProfileDbAdapter mProfileDbAdapter;

    /**
     * Filled by deactiveAccount with the msisdn of the profile being deactivated, so it still
     * holds the last account after the caches are cleared.
     */
    public String mAccount;
    
    /**
     * These public views are bound by initViews from activity_base; subclasses such as
     * CityContactActivity use them right after super.onCreate returns.
     */
    public BaseFragment currentFragment;
    public LinearLayout llMainContainer;
    public LinearLayout llTitlebar;
    public TextView tvTitle;
    public NumButton btn_topleft;
    public NumButton btn_topleft2;
    public NumButton btn_topright;
    public LayoutInflater localinflater;

    /**
     * Only conflict events are acted on; the message callback is an empty body.
     */
    private XmppProxy.XmppMessageObserver mXmppMessageObserver = new XmppProxy.XmppMessageObserver() {

        @Override
        public void onReceivedMessage(String payloadMessageId, MessageModel message) {

        }

        @Override
        public void onReceivedConflict(final String action) {
            Log.d(TAG,"Receive Conflict!");
            // runOnUiThread runs the block at once if already on the UI thread and posts it
            // otherwise, so the logout and navigation happen on the UI thread whichever thread
            // delivers the event.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logoutAccount();
                    deactiveAccount();
                    // Any action other than "blackuser" or "conflict" still logs out and
                    // deactivates the account but leaves this activity open with no dialog.
                    if(action.equals("blackuser")) {
                    	showBlackDlg();
                    }
                    else if(action.equals("conflict")) {
                    	showConflictDlg();
                    }
                }
            });

        }
    };

    private void clearNetWorkTask() {
        // The cancellation runs as a local task on the shared pool rather than on the caller's
        // thread. It first drops pool tasks that have not started, then aborts requests already
        // running in the downloader and HTTP client.
        GTThreadsPool.getInstanse().executeLocalTask(new Runnable() {
            @Override
            public void run() {
                GTThreadsPool.getInstanse().cancelAllNotScheduledTasks();
                GTHttpDownloader.getInstance().abortAllRequests();
                GTHttpClient.getInstance().abortAllRequests();
            }
        });
    }

    private void initViews() {
        llMainContainer = (LinearLayout) findViewById(R.id.llMainContainer);
        llTitlebar = (LinearLayout) findViewById(R.id.top_title);
        tvTitle = (TextView) findViewById(R.id.tv_toptitle);
        btn_topleft = (NumButton) findViewById(R.id.btn_topleft);
        btn_topleft2 = (NumButton) findViewById(R.id.btn_back);
        btn_topright = (NumButton) findViewById(R.id.btn_topright);
    }

    /**
     * The active profile is read from AccountListCache before that cache is cleared further down.
     * Reversing the order would make getActiveProfile return nothing, and the profile would stay
     * marked active in the database.
     */
    public void deactiveAccount() {
        //Clear active account
        if (mProfileDbAdapter != null) {
            ProfileModel profileModel = AccountListCache.getInstance(
                    getApplicationContext()).getActiveProfile();
            if (profileModel != null) {
                mAccount = profileModel.getMsisdn();
                ProfileDbAdapter.getInstance(getApplicationContext())
                        .setUserActiveStatus(profileModel.getSysUserId(), false);
            }
        }
        //Clear friend list
        FriendListCache.getInstance(getApplicationContext()).clearAllFriend();
        //Clear account list
        AccountListCache.getInstance(getApplicationContext()).clearAllAccount();
        //Clear image cache
         ImageLoader.getInstance(getApplicationContext()).clearMemoryCache();
    }
    
    public void deleteCityBusiness() {
    	// The directory comes from formatting CityBusinessFragment.databasepath with this package
    	// name, and the cache file name is appended to it. The file is deleted only when both the
    	// directory and the file exist, and the delete result is ignored.
    	String dataBasePath = String.format(CityBusinessFragment.databasepath,getApplicationInfo().packageName);
    	dataBasePath = dataBasePath + "/" + CityBusinessFragment.CITYBUSINESSFILE;
    	
    	File checkfile = new File(String.format(CityBusinessFragment.databasepath,getApplicationInfo().packageName));
    	if(checkfile.exists()) {
    		File file = new File(dataBasePath);
    		if(file.exists()) {
    			file.delete();
    		}
    	}
    }

    /**
     * Order matters: network work and sessions end first, then the local account state is cleared,
     * and finally SplashActivity starts while this activity finishes.
     */
    public void logout() {
        logoutAccount();
        deactiveAccount();
        restartApp();
    }

    /**
     * Pending and running network work is cancelled before the session data is cleared. The stored
     * password is overwritten, and the nickname tip and tag-fetch time preferences are removed so
     * they start fresh for the next account.
     */
    public void logoutAccount() {
        clearNetWorkTask();
        //Logout account
        KFInterfaces.ClearAccountInfo(getApplicationContext());
        //这个方法只是个执行退出客服资源的一个过程名称
        KFInterfaces.Logout(getApplicationContext());
        //Clear all system notifications
        XmppProxy.getInstance(getApplicationContext()).cancelAllSystemNotification();
        XmppProxy.getInstance(getApplicationContext()).logout();
        PropertiesDbAdapter.getInstance(getApplicationContext()).updateProperty("prop_password", "");
        //Clear tip status
        SpUtils.remove(getApplicationContext(), "first_set_nick_name");
        //Clear get tags time
        SpUtils.remove(getApplicationContext(), "last_get_tags_time");
        //删除城市服务号缓存数据
        deleteCityBusiness();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, because Android rejects
        // window feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_base);
        XmppProxy.getInstance(this).registerMessageObserver(mXmppMessageObserver);
        localinflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // initViews must follow setContentView, since findViewById searches the layout that has
        // just been set.
        initViews();
        mProfileDbAdapter = ProfileDbAdapter.getInstance(this);

        AppContext appContext = (AppContext) this.getApplicationContext();
		appContext.pushContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same observer instance registered in onCreate is removed here, so the XMPP proxy no
        // longer calls into a destroyed activity.
        XmppProxy.getInstance(getApplicationContext()).unregisterMessageObserver(mXmppMessageObserver);
        ((AppContext) getApplicationContext()).popContext(this);
    }

    public void restartApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    protected void setTitle(String title) {
        tvTitle.setText(title);
    }

    protected void setTopLeftClickListener(View.OnClickListener listener) {
        btn_topleft.setOnClickListener(listener);
    }

    protected void setTopRightClickListener(View.OnClickListener listener) {
        btn_topright.setOnClickListener(listener);
    }

    public void showBlackDlg() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("show_black_dialog", true);
        startActivity(intent);
        finish();
    }
    
    public void showConflictDlg() {
        Intent intent = new Intent(this, SplashActivity.class);
        //If it is a user conflict log will show dialog
        intent.putExtra("show_conflict_dialog",
                true);
        startActivity(intent);
        finish();
    }

    /**
     * Nothing happens while the activity is finishing. The first call cancels network work, logs
     * out (without deactiveAccount) and builds a non-cancelable dialog; later calls only show that
     * dialog again if it is hidden. The OK handler is empty, so the button just closes the dialog.
     */
    public void showInvalidTokenDialog() {
        if(!isFinishing()) {
            if (mInvalidTokenDialog == null) {
                clearNetWorkTask();
                logoutAccount();
                mInvalidTokenDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                        .setMessage(R.string.login_in_another_device)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }).create();
            }
            if (!mInvalidTokenDialog.isShowing()) {
                mInvalidTokenDialog.show();
            }
        }

    }

    public void starContactService() {
		startService(new Intent(this, SyncContactService.class));
	}
    
    protected void startActivity(Class<?> clazz) {
        startActivity(clazz, null);
    }

    /**
     * The bundle's extras are copied into the intent only when it is non-null;
     * startActivity(clazz) passes null.
     */
    protected void startActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void stopContactService() {
    	// The stop intent names SyncContactService and also carries the action "stop_self".
    	Intent intent = new Intent(this, SyncContactService.class);
		intent.setAction("stop_self");
		stopService(intent);
	}
}
