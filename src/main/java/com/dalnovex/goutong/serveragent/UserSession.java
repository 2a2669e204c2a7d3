package com.dalnovex.goutong.serveragent;

/**
 * Who the agents speak for: the user id and the credential that came with it.
 */
public class UserSession {
	public String mUserId;
	public String mDeviceId;

	public UserSession(String userId, String deviceId) {
		mUserId = userId;
		mDeviceId = deviceId;
	}

	/**
	 * Overwrites this instance in place, so everyone holding it sees the new session.
	 */
	public void copySession(UserSession session) {
		mUserId = session.mUserId;
		mDeviceId = session.mDeviceId;
	}
}
