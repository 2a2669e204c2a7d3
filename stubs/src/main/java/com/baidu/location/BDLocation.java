/*
 * Stand-in for com.baidu.location.BDLocation of the Baidu location SDK (locSDK), which no
 * registry here serves. Only the members the app calls.
 */
package com.baidu.location;

public class BDLocation {
	private double mLatitude;
	private double mLongitude;
	private String mAddrStr;

	/**
	 * Package-private here; the SDK's class has a public no-argument constructor and setters for
	 * these values instead.
	 */
	BDLocation(double latitude, double longitude, String addrStr) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAddrStr = addrStr;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
