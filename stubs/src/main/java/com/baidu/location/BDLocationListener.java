/*
 * Stand-in for com.baidu.location.BDLocationListener of the Baidu location SDK (locSDK), which no
 * registry here serves. Only the members the app calls.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
