/*
 * Lazily created singleton. Once registerListener has been called, every new XMPP connection gets
 * Smack's automatic delivery receipts enabled. The static addReceiptPacket asks for a receipt on
 * an outgoing message.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFXmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

public class XmppDeliveryReceipt {
	
	private static Context sContext;
	
	private static XmppDeliveryReceipt sXmppDeliveryReciept;
	
	private static XMPPConnection sConnection;

	public XmppDeliveryReceipt(Context context) {
		sContext = context;
	}
	
	/**
	 * Only the first call's context is kept in the instance; later calls return the same instance.
	 */
	public static XmppDeliveryReceipt getInstance(Context context) {
		if (null == sXmppDeliveryReciept) {
			sXmppDeliveryReciept = new XmppDeliveryReceipt(context);
		}
		
		return sXmppDeliveryReciept;
	}
	
	public void registerListener(KFXmppManager xmppManager) {
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {

			public void newConnection(XMPPConnection connection) {
				sConnection = connection;
				DeliveryReceiptManager.getInstanceFor(sConnection).enableAutoReceipts();
			}
		};
		
		xmppManager.registerConnectionChangeListener(listener);
	}
	
	/**
	 * Works without an instance or a connection: it only adds a receipt request to the given
	 * message packet.
	 */
	public static void addReceiptPacket(Message messagePacket) 
	{
		DeliveryReceiptManager.addDeliveryReceiptRequest(messagePacket);
	}
}
