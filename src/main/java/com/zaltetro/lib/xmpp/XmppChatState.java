/*
 * Lazily created singleton. Once registerListener has been called, each new XMPP connection from
 * KFXmppManager is stored in a static field and passed to Smack's ChatStateManager.getInstance,
 * which sets up chat-state handling on that connection.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFXmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ChatStateManager;

public class XmppChatState {

	private static XMPPConnection sConnection;
	
	private static XmppChatState sXmppChatState;
	
	public XmppChatState(Context context) {
	}
	
	public static XmppChatState getInstance(Context context) {
		if (null == sXmppChatState) {
			sXmppChatState = new XmppChatState(context);
		}
		
		return sXmppChatState;
	}
	
	public void registerListener(KFXmppManager xmppManager) {
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {

			public void newConnection(XMPPConnection connection) {
				sConnection = connection;
				ChatStateManager.getInstance(sConnection);
			}
			
		};
		
		xmppManager.registerConnectionChangeListener(listener);
	}
}
