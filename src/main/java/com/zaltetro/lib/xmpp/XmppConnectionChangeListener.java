package com.zaltetro.lib.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Told by the XMPP manager each time it has made a new connection.
 */
public interface XmppConnectionChangeListener {
	/**
	 * Receives each connection the manager makes; it replaces any connection passed here before.
	 */
	void newConnection(XMPPConnection connection);
}
