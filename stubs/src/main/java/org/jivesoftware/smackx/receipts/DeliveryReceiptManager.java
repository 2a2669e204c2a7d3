/*
 * Stand-in for org.jivesoftware.smackx.receipts.DeliveryReceiptManager of the Android build of
 * Smack (asmack), which no registry here serves; built on Smack 3.2.1. XEP-0184: once auto
 * receipts are enabled, a message on the connection that asks for a receipt is answered with
 * <received id='its id'/>. Loading this class registers the providers of both extensions.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class DeliveryReceiptManager {
	private static final Map<Connection, DeliveryReceiptManager> INSTANCES = Collections
			.synchronizedMap(new WeakHashMap<Connection, DeliveryReceiptManager>());

	static {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		pm.addExtensionProvider(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceiptRequest.Provider());
	}

	// weak, so that the map entry does not keep its own key alive
	private final WeakReference<Connection> mConnection;
	private volatile boolean mAutoReceipts;

	/**
	 * Unlike Smack's, this manager adds urn:xmpp:receipts to no service discovery features and
	 * passes received receipts to no listener.
	 */
	private DeliveryReceiptManager(Connection connection) {
		mConnection = new WeakReference<Connection>(connection);
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				Connection connection = mConnection.get();
				if (!mAutoReceipts || connection == null || message.getType() == Message.Type.error) {
					return;
				}
				Message receipt = new Message(message.getFrom(), Message.Type.normal);
				receipt.addExtension(new DeliveryReceipt(message.getPacketID()));
				connection.sendPacket(receipt);
			}
		}, new AndFilter(new PacketTypeFilter(Message.class),
				new PacketExtensionFilter(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE)));
	}

	public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
		DeliveryReceiptManager manager = INSTANCES.get(connection);
		if (manager == null) {
			manager = new DeliveryReceiptManager(connection);
			INSTANCES.put(connection, manager);
		}
		return manager;
	}

	/** From now on, answer every receipt request on this connection. */
	public void enableAutoReceipts() {
		mAutoReceipts = true;
	}

	/** Adds a receipt request to a message about to be sent. */
	public static void addDeliveryReceiptRequest(Message message) {
		message.addExtension(new DeliveryReceiptRequest());
	}
}
