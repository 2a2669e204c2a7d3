/*
 * Stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK (locSDK), which
 * no registry here serves. Only the members the app calls; the options change nothing in the
 * stand-in LocationClient.
 */
package com.baidu.location;

public class LocationClientOption {

	/**
	 * The Baidu SDK also has Battery_Saving and Device_Sensors, absent here.
	 */
	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
