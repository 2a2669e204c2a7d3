/*
 * Keeps one process-wide session and hands out agents bound to it. init stores or updates the
 * session, and getInstance returns a lazily created singleton. Each getter builds a new agent
 * around the shared session. Because sSession stays null until init runs, init should be called
 * before any agent is requested.
 */
package com.dalnovex.goutong.serveragent;

import android.util.Log;

public class ServerAgent {

	private static final String TAG = "ServerAgent";

	private static ServerAgent sAgent;

	private static UserSession sSession;

	private ServerAgent() {

	}

	/**
	 * Returns null when isSessionAvailable reports false. Otherwise it creates the instance on the
	 * first call and reuses it afterwards.
	 */
	public static ServerAgent getInstance() {
		Log.d("xmppb619", "serverAgent getinstance check session available");
		ServerAgent agent = null;
		if (isSessionAvailable()) {
			Log.d("xmppb619", "serverAgent getinstance sAgent?=null");
			if (sAgent == null) {
				Log.d("xmppb619", "serverAgent getinstance sAgent==null");
				sAgent = new ServerAgent();
			}
			agent = sAgent;
		}

		return agent;
	}

	/**
	 * Ignores a null session. The first call copies the user and device ids into a new session.
	 * Later calls update that same object in place through copySession, so any agent holding this
	 * reference sees the new values.
	 */
	public static synchronized void init(UserSession session) {
		if (session != null) {
			Log.d("serverinit","init username=" + session.mUserId);
			if (sSession == null) {
				Log.d("serverinit","init 1");
				sSession = new UserSession(session.mUserId, session.mDeviceId);

			} else {
				Log.d("serverinit","init 2");
				sSession.copySession(session);

			}
		}

	}

	private static boolean isSessionAvailable() {
		boolean available = true;
		// TODO Check the session availability
		return available;
	}

	public FriendAgent getFriendAgent() {
		FriendAgent agent = null;
		if (isSessionAvailable()) {
			agent = new FriendAgent(sSession);
		}

		return agent;
	}

	public MessageAgent getMessageAgent() {
		MessageAgent agent = null;
		if (isSessionAvailable()) {
			agent = new MessageAgent(sSession);
		}

		return agent;
	}

	public ProfileAgent getProfileAgent() {
		ProfileAgent agent = null;
		if (isSessionAvailable()) {
			agent = new ProfileAgent(sSession);
		}

		return agent;
	}
}
