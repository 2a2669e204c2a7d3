package com.dalnovex.goutong.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnovex.goutong.app.AppContext;

/**
 * Where the backend and the XMPP server are. The hosts come from the settings
 * GTPreferenceProperties.PROP_REST_SERVER, PROP_XMPP_SERVER_HOST and PROP_XMPP_SERVER_PORT; unset,
 * they point at this machine.
 */
public class GTServerConfig {
	public static final String PRODUCTION_HTTP_SERVER = "http://localhost:8180/";
	public static String DEFAULT_XMPP_ADDRESS = "localhost";
	public static final int DEFAULT_XMPP_PORT = 5222;

	private static String restServer;
	private static String xmppAddress;
	private static int xmppPort;

	/** Reads the server settings. */
	public static synchronized void init(Context context) {
		// Settings are read only here, so changes apply after the next init.
		SharedPreferences sp = context.getSharedPreferences(GTPreferenceProperties.APP_PREFERENCE,
				Context.MODE_PRIVATE);
		restServer = sp.getString(GTPreferenceProperties.PROP_REST_SERVER, PRODUCTION_HTTP_SERVER);
		// With the slash ensured, rest() gives "…/basic/" whether or not the setting ended in '/'.
		if (!restServer.endsWith("/")) {
			restServer += "/";
		}
		xmppAddress = sp.getString(GTPreferenceProperties.PROP_XMPP_SERVER_HOST, DEFAULT_XMPP_ADDRESS);
		try {
			// The port is stored as a string; a non-numeric value falls back to 5222.
			xmppPort = Integer.parseInt(sp.getString(GTPreferenceProperties.PROP_XMPP_SERVER_PORT,
					String.valueOf(DEFAULT_XMPP_PORT)));
		} catch (NumberFormatException e) {
			xmppPort = DEFAULT_XMPP_PORT;
		}
	}

	private static synchronized void ensureInit() {
		// While the application context is null nothing is read, callers get the defaults, and the
		// next call tries again.
		if (restServer == null && AppContext.appContext != null) {
			init(AppContext.appContext);
		}
	}

	private static String rest(String path) {
		ensureInit();
		return (restServer == null ? PRODUCTION_HTTP_SERVER : restServer) + path;
	}

	public static String getBasicUrl() {
		return rest("basic/");
	}

	public static String getDrawUrl() {
		return rest("draw/");
	}

	public static String getVerifyUrl() {
		return rest("verify/");
	}

	public static String getRosterUrl() {
		return rest("roster/");
	}

	public static String getAvatarUrl() {
		return rest("avatar/");
	}

	public static String getImageUri() {
		return rest("img/");
	}

	public static String getUpdateUrl() {
		return rest("apk/goutong.apk");
	}

	public static String getRazorUrl() {
		return rest("razor");
	}

	/** The XMPP host, which is also the XMPP domain. */
	public static String getXmppAddress() {
		ensureInit();
		return xmppAddress == null ? DEFAULT_XMPP_ADDRESS : xmppAddress;
	}

	public static int getXmppPort() {
		ensureInit();
		// Tests xmppAddress because init sets both together; before init xmppPort is still 0.
		return xmppAddress == null ? DEFAULT_XMPP_PORT : xmppPort;
	}
}
