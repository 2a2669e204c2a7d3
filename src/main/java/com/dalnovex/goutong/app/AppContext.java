/*
 * Application subclass that holds app-wide state: on creation it stores itself in the static
 * appContext, registers the WeChat API, starts a Baidu location client and creates the
 * network-state receiver. The location listener writes the latest fix into public fields that
 * other code can read. Activities are tracked in a list through pushContext and popContext, so
 * killContext can finish every activity still in it. getExecutor lazily builds one shared pool of
 * low-priority threads. The network methods delegate to the receiver, so they may be called only
 * after onCreate has run.
 */
package com.dalnovex.goutong.app;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalnovex.goutong.NetworkStateReceiver;
import com.dalnovex.goutong.activity.BaseActivity;
import com.dalnovex.goutong.utils.LogUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AppContext extends Application {

	private static final String TAG = "AppContext";

	public static final String XMPP_SUCCESS_LOGIN = "com.dalnovex.goutong.login.success.message.action";
	public static final String XMPP_UP_MESSAGE_ACTION = "com.dalnovex.goutong.chat.up.message.action";

	/**
	 * Created on first use by getFileLock; every caller gets the same list.
	 */
	private ArrayList<String> fileLock;
	private ArrayList<BaseActivity> stackActivity;
	public LocationClient mLocationClient;

	/**
	 * Assigned in onCreate, so it is null until the Application has been created.
	 */
	public static AppContext appContext;

	public static boolean haveNewVersion = false;
	public static boolean isNewVersionClicked = false;

	// 微信SDK
	public static IWXAPI api;
	public static String registName;
	public static String registPsw;
	public static boolean isPhoneRegist;

	/**
	 * True only when building the location options and starting the client did not throw.
	 */
	public boolean initLocationAttribute = false;
	/**
	 * Set to true by either listener callback and never reset here.
	 */
	public boolean isLocationed = false;
	public Double Latitude,Longitude;
	public String address;
	public GeofenceClient mGeofenceClient;

	public static int windowWidth;
	public static int windowHeight;
	public static String vcode;

	/**
	 * Names threads "img thread 1", "img thread 2", and so on, because the counter starts at 1,
	 * and gives each thread minimum priority.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);
		@Override
		public Thread newThread(Runnable r) {
			Thread th = new Thread(r, "img thread " + mCount.getAndIncrement());
			th.setPriority(Thread.MIN_PRIORITY);
			return th;
		}
	};
	private NetworkStateReceiver mNetworkStateReceiver;
	private ExecutorService mExecutorService;

	public static int messageNum = 0;

	// 是否已同步
	public boolean syncQuestion = true;
	public boolean syncJoke = true;
	public boolean syncTreasure = true;

	/**
	 * The pool is built on the first call and reused after that; at most 10 tasks run at once and
	 * any further tasks wait in its queue.
	 */
	public ExecutorService getExecutor() {
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(10, sThreadFactory);
		}
		return mExecutorService;
	}

	public ArrayList<String> getFileLock() {
		if (fileLock == null)
			fileLock = new ArrayList<String>();
		return fileLock;
	}

	/**
	 * Treats network type 0 as no connection, so any other type counts as available.
	 */
	public boolean getNetworkAvailable() {
		return mNetworkStateReceiver.getNetworkType() != 0;
	}

	public void getOffLineMessage() {
	}

	/**
	 * Finishes every activity pushed so far; each leaves the list when it is destroyed.
	 */
	public void killContext() {
		for (BaseActivity activity : stackActivity) {
			activity.finish();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The list is created here, before any activity can be pushed; pushContext still guards
		// against null.
		stackActivity = new ArrayList<BaseActivity>();
		appContext = this;

		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp("YOUR_WX_APP_ID");

		mLocationClient = new LocationClient(this);
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);

		// If any step in this block throws, the catch leaves initLocationAttribute false and no
		// location request is made.
		try {
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("bdll09");// 国测局经纬度坐标系： gcj02; 百度墨卡托坐标系：bd09;百度经纬度坐标系：bd09ll;
			option.setIsNeedAddress(true);
			option.setNeedDeviceDirect(false);
			mLocationClient.setLocOption(option);
			// Set before start(), so a failure inside start() is still undone by the catch.
			initLocationAttribute = true;
			mLocationClient.start();
		} catch (Exception e) {
			initLocationAttribute = false;
		}
		// A fix is requested right away unless the listener has already reported one.
		if (initLocationAttribute && !isLocationed) {
			requestLocation();
		}

		// Created last, so getNetworkAvailable and the observer methods fail if they are called
		// before onCreate finishes.
		mNetworkStateReceiver = new NetworkStateReceiver(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Each activity is added when it is created and removed by popContext when it is destroyed.
	 */
	public void pushContext(BaseActivity activity) {
		if (stackActivity == null)
			stackActivity = new ArrayList<BaseActivity>();
		stackActivity.add(activity);
	}

	public void popContext(BaseActivity activity) {
		if (stackActivity != null)
			stackActivity.remove(activity);
	}

	/**
	 * Adds the observer and then registers the receiver; unregisterNetworkObserver reverses both
	 * steps.
	 */
	public void registerNetworkObserver(NetworkStateReceiver.NetworkObserver o) {
		mNetworkStateReceiver.registerNetworkObserver(o);
		mNetworkStateReceiver.registerReceiver();
	}

	/**
	 * A request is sent only when the client exists and has been started; otherwise the call is
	 * just logged.
	 */
	public void requestLocation() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		} else
			LogUtil.log("LocSDK3", "locClient is null or not started");
	}

	public void unregisterNetworkObserver(NetworkStateReceiver.NetworkObserver o) {
		mNetworkStateReceiver.unregisterNetworkObserver(o);
		mNetworkStateReceiver.unRegisterReceiver();
	}

	/**
	 * Copies each fix into the outer AppContext fields, so readers always see the most recent
	 * result.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Latitude = location.getLatitude();
			Longitude = location.getLongitude();
			address = location.getAddrStr();
			isLocationed = true;
			LogUtil.logE(TAG, "Latitude : (" + Latitude + ") Longitude :("
					+ Longitude + ")");
		};

		/**
		 * Updates only the address; Latitude and Longitude keep their last values.
		 */
		public void onReceivePoi(BDLocation poiLocation) {

			address = poiLocation.getAddrStr();// 获取定位的地址
			isLocationed = true;
		}
	}

	/**
	 * Reads the default display on every call; it does not set the static windowWidth field of the
	 * same name.
	 */
	@SuppressWarnings("deprecation")
	public int windowWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}

	@SuppressWarnings("deprecation")
	public int windowHeight() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		return height;
	}

	/**
	 * Keeps a reference to the listener that was registered with mLocationClient in onCreate.
	 */
	private MyLocationListener mMyLocationListener;

}
