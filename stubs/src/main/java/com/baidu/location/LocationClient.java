/*
 * Stand-in for com.baidu.location.LocationClient of the Baidu location SDK (locSDK), which no
 * registry here serves. Only the members the app calls. Instead of locating the device it reports
 * one location taken from the SharedPreferences file "amsg_prefrence": string settings
 * "stub_latitude" and "stub_longitude" (default 0) and "stub_address" (default ""). The location
 * is delivered on the main thread after start() and after each requestLocation().
 */
package com.baidu.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private static final String PREFERENCE = "amsg_prefrence";

	private Context mContext;
	private BDLocationListener mListener;
	private boolean mStarted;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListener = listener;
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		mStarted = true;
		report();
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Always 0 here; the Baidu SDK returns nonzero codes, as when not started or with no listener.
	 */
	public int requestLocation() {
		report();
		return 0;
	}

	private void report() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
				double latitude = Double.parseDouble(sp.getString("stub_latitude", "0"));
				double longitude = Double.parseDouble(sp.getString("stub_longitude", "0"));
				mListener.onReceiveLocation(new BDLocation(latitude, longitude, sp.getString("stub_address", "")));
			}
		});
	}
}
