/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.service;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.xmpp.XmppConnectionChangeListener;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

import java.util.ArrayList;

/**
 * Owns the library's own XMPP connection to KFInterfaces.HOST:KFInterfaces.Port (plain TCP, no
 * TLS, legacy non-SASL auth). Used from KFMainService's handler thread only.
 */
public class KFXmppManager {

	private static final String RESOURCE = "KF";

	private XMPPConnection mConnection;

	private ArrayList<XmppConnectionChangeListener> mListeners = new ArrayList<XmppConnectionChangeListener>();

	public void registerConnectionChangeListener(XmppConnectionChangeListener listener) {
		mListeners.add(listener);
	}

	XMPPConnection getConnection() {
		return mConnection;
	}

	boolean isLoggedIn() {
		return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
	}

	/**
	 * Connects and logs in; when the login is refused the account is made by in-band registration
	 * and the login tried once more. The listeners hear of the connection before the first
	 * presence goes out, so no message stored on the server is missed.
	 */
	boolean login(String username, String password) {
		disconnect();

		ConnectionConfiguration config = new ConnectionConfiguration(KFInterfaces.HOST, KFInterfaces.Port);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(false);
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);

		XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			try {
				connection.login(username, password, RESOURCE);
			} catch (Exception e) {
				KFLog.d("login refused, registering " + username + ": " + e);
				connection.getAccountManager().createAccount(username, password);
				connection.login(username, password, RESOURCE);
			}
		} catch (Exception e) {
			KFLog.d("login failed: " + e);
			connection.disconnect();
			return false;
		}

		mConnection = connection;
		for (XmppConnectionChangeListener listener : mListeners) {
			listener.newConnection(connection);
		}
		connection.sendPacket(new Presence(Presence.Type.available));
		return true;
	}

	void disconnect() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}
}
