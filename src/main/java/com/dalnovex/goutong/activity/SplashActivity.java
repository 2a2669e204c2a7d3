/*
 * Runs the launch screen, which chooses between the guide, the login form and automatic login, and
 * then opens MainActivity. onCreate shows SplashFragment and posts FINISHSPLASH to mHandler after
 * 500 ms. mHandler then steps through its states: start or skip a version check, check the guide,
 * wait for checkVersionISOK, and run LOGIN_BUSINESS. xmppLogin's callback and getProfileInfo's
 * callback post their results back to mHandler as message codes. mUserAccount, mPassword and
 * mProfileModel are shared between those handler cases and callbacks.
 */
package com.dalnovex.goutong.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.AssetAreaDBManager;
import com.dalnovex.goutong.dbadpter.AccountPropertiesDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.fragment.GuideFrament;
import com.dalnovex.goutong.fragment.LoginFragment;
import com.dalnovex.goutong.fragment.SplashFragment;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.serveragent.ServerAgent;
import com.dalnovex.goutong.serveragent.UserSession;
import com.dalnovex.goutong.update.UpdateUtil;
import com.dalnovex.goutong.utils.Constants;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.xmpp.IXmppLoginStatusCallback;
import com.dalnovex.goutong.xmpp.XmppDaemonService;
import com.dalnovex.goutong.xmpp.XmppProxy;
import com.google.gson.Gson;
import com.wbtech.ums.UmsAgent;

/**
 * 
 * 启动界面
 * 
 */

public class SplashActivity extends BaseActivity {
	private static final String TAG = "SplashActivity";
	// =============================================================================
	// 状态
	// =============================================================================
	// 自动登录
	private static final int AUTOLOGIN = 11;
	// 手动登录
	private static final int LOGIN = 12;
	// 登录成功返回
	private static final int LOGIN_SUCCESS = 13;
	// 登录失败
	private static final int LOGIN_FAIL = 14;
	// 获取用户信息成功
	private static final int GET_PROFILE_SUCCESS = 15;
	// 获取用户信息失败
	private static final int GET_PROFILE_FAILED = 16;
	/**
	 * Posted from the login callback's onError: error code 5 maps to 18 and code 2 maps to 26.
	 */
	private static final int LOGIN_FAIL_NO_NETWORK = 18;
	private static final int LOGIN_FAIL_BAD_NETWORK = 26;
	/**
	 * Posted when the profile fetch fails with flag 2020.
	 */
	private static final int NOT_USER = 19;
	private static final int HIGDDIALOG = 20;
	private static final int FINISHSPLASH = 21;
	/**
	 * Posted by onError code 6, and by onStart when the intent asked for the blacklist dialog.
	 */
	private static final int BLACKUSER = 22;
	/**
	 * The value 23 is also matched as a bare literal in mHandler, so both spellings reach the same
	 * wait-for-version case.
	 */
	private static final int CHECKVERSION = 23;
	/**
	 * Reached by fall-through from FINISHSPLASH, or when the message is posted directly.
	 */
	private static final int GUIDE_BUSINESS = 24;
	private static final int LOGIN_BUSINESS = 25;

	/**
	 * Set from intent extras, which may be null, and later overwritten by xmppLogin or by the
	 * cached active profile; TextUtils.isEmpty treats null and "" alike.
	 */
	private String mUserAccount = "";
	private String mPassword = "";

	/**
	 * 登陆状态提示框
	 */
	private ProgressDialog pd;
	private AccountListCache accountsCache;
	private Gson gson = new Gson();
	/**
	 * Static, so an area set by one instance is seen by later instances in the same process.
	 */
	private static String areaName;
	private static int areaCode;

	private SplashFragment sf;
	private LoginFragment lf;
	/**
	 * Null means no profile is known; the no-network and bad-network handlers use this to choose
	 * between MainActivity and the login form.
	 */
	private ProfileModel mProfileModel;
	/**
	 * Created only in the login success callback, which comes before the LOGIN_SUCCESS path into
	 * getProfileInfo.
	 */
	private ProfileProxy mProfileProxy;
	private String mUserId;

	/**
	 * When true, loginSuccess sends the registration notice for the logged-in number.
	 */
	private boolean noticeRegist = false;

	public Bitmap mRegistAvatar;

	public Bitmap getmRegistAvatar() {
		return mRegistAvatar;
	}

	public void setmRegistAvatar(Bitmap mRegistAvatar) {
		this.mRegistAvatar = mRegistAvatar;
	}

	/**
	 * Polled every 200 ms by the thread started in the CHECKVERSION case; message codes 254653445,
	 * 254653565 and 32153565 set it true, and 23443565 sets it false.
	 */
	private boolean checkVersionISOK = false;
	/**
	 * Both flags are read in onStart.
	 */
	private boolean showConflict = false;
	private boolean showBlack = false;
	private LinearLayout llMain;
	private Dialog dialog;
	private boolean hasInitAccessAnalysis = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startDaemonService();
		initAccessAnalysis();
		XmppProxy.getInstance(getApplicationContext()).init();
		setContentView(R.layout.linearlayout);
		// llMain, the container that every fragment below replaces into, is found in this copy
		// added to llMainContainer.
		View main = localinflater.inflate(R.layout.linearlayout, null);
		llMainContainer.addView(main);
		llMain = (LinearLayout) main.findViewById(R.id.llMain);
		Intent intent = getIntent();
		// When both extras are present, LOGIN_BUSINESS logs in with them instead of the cached
		// profile.
		mUserAccount = intent.getStringExtra("phoneNumber");
		mPassword = intent.getStringExtra("password"); // 抽取密码
		showConflict = intent.getBooleanExtra("show_conflict_dialog", false);
		showBlack = intent.getBooleanExtra("show_black_dialog", false);

		// 通过Intent传过来的包名
		Constants.packgeName = intent.getStringExtra("wakeupid");
		accountsCache = AccountListCache
				.getInstance(getApplicationContext());
		llTitlebar.setVisibility(View.GONE);
		initSplash();
		// The 500 ms delay keeps the splash fragment on screen; the message runs on the thread
		// that created mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					Thread.currentThread().sleep(500);
					mHandler.obtainMessage(FINISHSPLASH).sendToTarget();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// Copies the area database in the background unless the preference flag is already set.
		if (!SpUtils.getBooleanToSp(this,
				AssetAreaDBManager.SP_ISAREADBCOPYED110)) {
			new CopyareaDataThread().start();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog's window does not outlive the activity; the network-failure
		// paths that finish the activity rely on this.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The current fragment gets the back key first, and returning true consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentFragment != null) {
			if (currentFragment.onkeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String account = intent.getStringExtra("phoneNumber");
		String password = intent.getStringExtra("password");
		showConflict = intent.getBooleanExtra("show_conflict_dialog", false);
		showBlack = intent.getBooleanExtra("show_black_dialog", false);
		// Without both credentials, only the dialog flags are updated. With them, FINISHSPLASH is
		// skipped and CHECKVERSION is posted directly, so the guide check is skipped and no new
		// version check is started here; the wait then depends on checkVersionISOK as last set.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			mUserAccount = account;
			mPassword = password;

			// 通过Intent传过来的包名
			Constants.packgeName = intent.getStringExtra("wakeupid");
			initSplash();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
						Thread.currentThread().sleep(500);
						mHandler.obtainMessage(CHECKVERSION).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked on each start, so the dialog shows whenever the activity becomes visible while a
		// flag is set.
		if (showConflict) {
			stopKfChat();
			showInvalidTokenDialog();
		}
		if (showBlack) {
			if (mHandler != null) {
				mHandler.obtainMessage(BLACKUSER).sendToTarget();
			}
		}
	}

	class CopyareaDataThread extends Thread {

		@Override
		public void run() {
			AssetAreaDBManager.getInstance(getApplicationContext())
					.copyDatabase();
		}

	}

	public void setArea(String name, int code) {
		areaName = name;
		areaCode = code;
	}

	public String getAreaname() {
		return areaName;
	}

	public int getAreaCode() {
		return areaCode;
	}

	/**
	 * State machine for the whole launch flow; every async result arrives here as a message code.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// No-op.
			case AUTOLOGIN:
				break;
			case LOGIN:
				xmppLogin(mUserAccount, mPassword);
				break;
			case LOGIN_SUCCESS:
				loginSuccess();
				break;
			case LOGIN_FAIL_NO_NETWORK:
				loginFailNoNetwork();
				break;
			case LOGIN_FAIL_BAD_NETWORK:
				loginFailBadNetwork();
				break;
			case LOGIN_FAIL:
				loginFail(); // 登录失败
				break;
			// By now the fetched profile is in mProfileModel and the cache, so loginSuccess goes
			// on to MainActivity.
			case GET_PROFILE_SUCCESS:
				loginSuccess();
				break;
			case NOT_USER:
				loginFailNotUser();
				break;
			// Retries the profile fetch.
			case GET_PROFILE_FAILED:
				getProfileInfo();
				break;
			case BLACKUSER:
				blackuserloginFail();
				break;
			case HIGDDIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case FINISHSPLASH: 
				//如果有网络，就检测版本
				if(((AppContext) getApplicationContext()).getNetworkAvailable()&&AppContext.haveNewVersion==false){
					UpdateUtil utilUpdate = new UpdateUtil();
					utilUpdate.initUpdateUtil(SplashActivity.this);
					utilUpdate.checkVersion(false, mHandler);
				}else{
					mHandler.obtainMessage(254653445).sendToTarget();
				}
				// 继续执行引导页判断
			case GUIDE_BUSINESS:
				// A stored value of 0, which is also the default when the property is missing,
				// shows the guide and hands it mHandler; any other value posts CHECKVERSION.
				if (AccountPropertiesDbAdapter.getInstance(SplashActivity.this)
						.getPropertyIntValue("guideisfinish", 0) == 0) {
					initGuide();
				} else {
					mHandler.obtainMessage(CHECKVERSION).sendToTarget();
				}
				break;
			case 23:
			case 87787656:
				// 等待版本检测结束后再进入登录流程
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Looper.prepare();
							synchronized (this) {
								while (checkVersionISOK == false) {
									Thread.sleep(200);
								}
								mHandler.obtainMessage(LOGIN_BUSINESS)
										.sendToTarget();
							}
						} catch (Exception e) {
							mHandler.obtainMessage(LOGIN_BUSINESS)
									.sendToTarget();
							e.printStackTrace();
						}
					}
				}).start();
				break;
			case 23443565:
				checkVersionISOK = false;
				break;
			case 254653445:
			case 254653565:
			case 32153565:
				checkVersionISOK = true;
				break;
			// If the intent carried both credentials and a session is already active, that account
			// is logged out and deactivated and "Killself" is broadcast; then loginStyle is set to
			// 1 and the intent credentials are used. Otherwise the active cached profile supplies
			// the number and token. If the connection is already up, it goes straight to
			// MainActivity; if not, xmppLogin("", "") reloads the same profile. With no profile,
			// the login form opens, prefilled with the last saved account.
			case LOGIN_BUSINESS:
				if (!TextUtils.isEmpty(mUserAccount)
						&& !TextUtils.isEmpty(mPassword)) {
					Log.d("xb619", "SplashActivity DFH登录");
					if (XmppProxy.getInstance(getApplicationContext()).isLogin()) {
						AccountListCache
								.getInstance(getApplicationContext())
								.getActiveProfile();
						logoutAccount();
						deactiveAccount();
						Intent i = new Intent("Killself");
						sendBroadcast(i);
					}
					Constants.loginStyle = 1;
					xmppLogin(mUserAccount, mPassword);
				} else {
					Log.d("xb619", "SplashActivity 正常登陆");
					String springAccount = SpUtils.getStringToSp(
							SplashActivity.this, "prop_userjid");
					ProfileModel pm = AccountListCache.getInstance(
							getApplicationContext()).getActiveProfile();
					if (pm != null) {
						mUserAccount = pm.getMsisdn();
						mPassword = pm.getToken();
						if (XmppProxy.getInstance(getApplicationContext())
								.isLogin()) {
							Log.d("xb619", "SplashActivity 自动登录   已登录");

							ServerAgent.init(new UserSession(mUserAccount,
									mPassword));
							startMainActivity();
						} else {
							Log.d("xb619", "SplashActivity 自动登录   开始登录");
							xmppLogin("", "");
						}
					} else if (!springAccount.isEmpty()) {
						showLogin(springAccount);
					} else {
						showLogin("");
					}
				}
	
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The progress dialog is dismissed only while the activity is not finishing, and the login
	 * form is shown only if it is not already up.
	 */
	private void blackuserloginFail() {
		if (!isFinishing() && pd != null)
			pd.dismiss();
		DialogUtil.toast(SplashActivity.this, "您已被加入黑名单,如有疑问请联系:13000000000");
		if (lf == null)
			showLogin("");
	}

	// 获取用户信息
	private void getProfileInfo() {
		Log.d("xb619", "SplashActivity get profile info");
		// Flag 2020 becomes NOT_USER; any other flag, or a null profile, becomes
		// LOGIN_FAIL_BAD_NETWORK. A fetched profile is adopted and given the password as its token
		// when none is held; an existing one takes only gender and nickname. Either way it is
		// cached before GET_PROFILE_SUCCESS is posted.
		mProfileProxy.getProfileByCW0137(new ProfileProxy.ProfileCallback() {

			@Override
			public void onFailed(int flag) {
				if (flag == 2020) {
					mHandler.sendEmptyMessage(NOT_USER);
				} else {
					mHandler.sendEmptyMessage(LOGIN_FAIL_BAD_NETWORK); // 获取失败，返回登录
				}
				Log.d(TAG, "get profile failed status:" + flag);
			}

			@Override
			public void onSuccess(ProfileModel profile) {
				if (profile == null) {
					mHandler.sendEmptyMessage(LOGIN_FAIL_BAD_NETWORK); // 获取失败，返回登录
					return;
				}
				if (mProfileModel == null) {
					mProfileModel = profile;
					mProfileModel.setToken(mPassword);
				} else {
					mProfileModel.setGender(profile.getGender());
					mProfileModel.setNickName(profile.getNickName());
				}
				accountsCache.putProfile(mProfileModel);
				mHandler.sendEmptyMessage(GET_PROFILE_SUCCESS);
			}
		});
	}

	public void xmppLogin(String account, String password) {
		// If either value is blank, both are replaced from the active cached profile. For example,
		// xmppLogin("", "") with a cached profile uses its msisdn and token. If only an account
		// results, the login form opens prefilled with it.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			mProfileModel = AccountListCache.getInstance(
					getApplicationContext()).getActiveProfile();
			if (mProfileModel != null) {
				account = mProfileModel.getMsisdn();
				password = mProfileModel.getToken();
			}
		}

		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			mUserAccount = account;
			mPassword = password;

			// Skipped while finishing; any exception from showing the dialog is swallowed so login
			// still proceeds.
			try {
				if (!isFinishing()) {
					if (pd == null)
						pd = new ProgressDialog(this);
					pd.setCanceledOnTouchOutside(false);
					pd.show();
					pd.setContentView(R.layout.progress);
				}
			} catch (Exception e) {
			}

			XmppProxy.getInstance(getApplicationContext()).login(account,
					password, "GT",
					new IXmppLoginStatusCallback.Stub() {
						@Override
						public void onSuccess() throws RemoteException {
							ServerAgent.init(new UserSession(mUserAccount,
									mPassword));
							mProfileProxy = new ProfileProxy(SplashActivity.this);

							// Credentials are saved and the cached profile is marked active before
							// LOGIN_SUCCESS. If no cached profile matches, mProfileModel stays
							// null and loginSuccess fetches it.
							saveXmppLoginInfo(mUserAccount, mPassword);
							mProfileModel = AccountListCache
									.getInstance(getApplicationContext())
									.getProfileByMsisdn(mUserAccount);
							if (mProfileModel != null) {
								mProfileModel.setIsActive(true);
								AccountListCache
										.getInstance(getApplicationContext())
										.putProfile(mProfileModel);
							}
							((AppContext) getApplicationContext()).syncQuestion = true;
							((AppContext) getApplicationContext()).syncJoke = true;
							((AppContext) getApplicationContext()).syncTreasure = true;
							mHandler.obtainMessage(LOGIN_SUCCESS).sendToTarget();
						}

						@Override
						public void onError(int i) throws RemoteException {
							// Codes 2, 5 and 6 map to bad network, no network and blacklist; every
							// other code is treated as wrong credentials.
							if (i == 2) {
								mHandler.obtainMessage(LOGIN_FAIL_BAD_NETWORK)
										.sendToTarget();
							} else if (i == 5) {
								mHandler.obtainMessage(LOGIN_FAIL_NO_NETWORK)
										.sendToTarget();
							} else if (i == 6) {
								mHandler.obtainMessage(BLACKUSER)
										.sendToTarget();
							} else {
								mHandler.obtainMessage(LOGIN_FAIL)
										.sendToTarget();
							}
						}
					});
		} else if (!TextUtils.isEmpty(account)) {
			showLogin(account);
		} else
			showLogin("");
	}

	/**
	 * Requires a profile: it is taken from the cache by number, and if it is still missing the
	 * profile fetch runs and this method returns until GET_PROFILE_SUCCESS. The user id and city
	 * are stored in preferences, and the communication id is passed to KFInterfaces before
	 * MainActivity opens.
	 */
	private void loginSuccess() {
		if (mProfileModel == null) {
			mProfileModel = accountsCache.getProfileByMsisdn(mUserAccount);
			if (mProfileModel == null) {
				getProfileInfo();
				return;
			}
		}
		String ckfAccount = mProfileModel.getCommunicationId();
		// 储存当前登录人的系统ID
		mUserId=mProfileModel.getSysUserId();
		SpUtils.putValueToSp(getApplicationContext(), "current_user_id", mUserId);
		// 储存当前用户的城市
		String cityCode=mProfileModel.getCountry();
		SpUtils.putValueToSp(getApplicationContext(), "current_city_code", cityCode);
		KFInterfaces.loginWithUserID(ckfAccount, getApplicationContext());
		KFInterfaces.setTagNickname(ckfAccount);

		if (noticeRegist) {
			XmppProxy.getInstance(getApplicationContext()).notifyRegistInfo(
					mProfileModel.getMsisdn());
		}
		startMainActivity();
	}

	public void setNoticeRegist(boolean flag) {
		noticeRegist = flag;
	}

	/**
	 * Keeps an already shown login form rather than replacing it.
	 */
	private void loginFail() {
		if (!isFinishing() && pd != null)
			pd.dismiss();
		DialogUtil.toast(this, "用户名或密码不正确，请重新输入！");

		if (lf == null)
			showLogin("");
	}
	/**
	 * 断网时调用
	 */
	private void loginFailNoNetwork(){
		DialogUtil.toast(this, getResources().getString(R.string.no_network));
		if(mProfileModel!=null){
			startActivity(new Intent(this, MainActivity.class));
			this.finish();
		}else{
			if (!isFinishing() && pd != null){
				pd.dismiss();
			}
			if (lf == null){
				showLogin("");
			}
		}
	}
	
	/**
	 * Same choice as the no-network case, with a different message.
	 */
	private void loginFailBadNetwork(){
		DialogUtil.toast(this, getResources().getString(R.string.net_error));
		if(mProfileModel!=null){
			startActivity(new Intent(this, MainActivity.class));
			this.finish();
		}else{
			
			if (!isFinishing() && pd != null){
				pd.dismiss();
			}
			if (lf == null){
				showLogin("");
			}
		}
	}

	private void loginFailNotUser() {
		if (!isFinishing() && pd != null)
			pd.dismiss();
		DialogUtil.toast(this, "用户不存在!");

		if (lf == null)
			showLogin("");

	}

	private void startDaemonService() {
		Intent intent = new Intent();
		intent.setClass(SplashActivity.this, XmppDaemonService.class);
		startService(intent);
	}

	/**
	 * Finishing removes the splash from the back stack.
	 */
	private void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * The account goes to both preferences and the properties database; the preference copy
	 * prefills the login form in LOGIN_BUSINESS.
	 */
	private void saveXmppLoginInfo(String account, String password) {
		SpUtils.putValueToSp(getApplicationContext(), "prop_userjid", account);
		PropertiesDbAdapter pdb = PropertiesDbAdapter
				.getInstance(getApplicationContext());
		pdb.updateProperty("prop_password", password);
		pdb.updateProperty("prop_userjid", account);
	}

	private void stopKfChat() {
		// 结束客服所在的XMPP服务
		Intent logoutIntent = new Intent(
				"com.zaltetro.lib.action.action.XMPP.goutong.conflict");
		sendBroadcast(logoutIntent);

	}

	/**
	 * Must run before the analytics agent reports; it sets the base URL, error capture and report
	 * policy, then posts client data.
	 */
	private void initAccessAnalysis() {
		// UMS 相关初始化
		UmsAgent.setBaseURL(GTServerConfig.getRazorUrl());
		UmsAgent.onError(this);
		UmsAgent.setDefaultReportPolicy(this, 0);
		UmsAgent.postClientData(this);

		hasInitAccessAnalysis = true;
	}

	/**
	 * commitAllowingStateLoss lets the replace happen even after state is saved, for example when
	 * a delayed message arrives, at the cost of the change not being restored.
	 */
	private void initSplash() {
		sf = new SplashFragment();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.llMain, sf);
		ft.commitAllowingStateLoss();
	}

	private void initGuide() {
		GuideFrament guideFrameMent = new GuideFrament();
		guideFrameMent.setHandler(mHandler);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.llMain, guideFrameMent);
		ft.commitAllowingStateLoss();
	}

	/**
	 * A new fragment is created on each call and assigned to lf, so the failure handlers
	 * afterwards see the form as shown; exceptions are swallowed.
	 */
	private void showLogin(String userName) {
		try {
			lf = new LoginFragment(userName);
			lf.setLoginListener(new LoginListener());
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.llMain, lf);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {

		}
	}

	/**
	 * Blank input from the form is ignored, so xmppLogin never falls back to the cached profile
	 * from here.
	 */
	private class LoginListener implements LoginFragment.LoginFragmentListener {
		@Override
		public void onLoginInfoEntered(String account, String password) {
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
				xmppLogin(account, password);
			}
		}
	}
}
