/*
 * Stand-in for org.jivesoftware.smackx.ping.PingManager of the Android build of Smack (asmack),
 * which no registry here serves; built on Smack 3.2.1. XEP-0199: sends
 * <iq type='get'><ping xmlns='urn:xmpp:ping'/></iq> to the server and waits for the reply with
 * the same id. Every ping interval (setDefaultPingInterval, seconds) it pings an authenticated
 * connection by itself. A ping without an answer tells the PingFailedListeners. One manager per
 * connection, dropped when the connection closes.
 */
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Smack's, this manager never answers pings that the server sends.
 */
public class PingManager {
	private static final Map<Connection, PingManager> INSTANCES = Collections
			.synchronizedMap(new WeakHashMap<Connection, PingManager>());
	private static final Timer TIMER = new Timer("Smack ping", true);
	private static int sDefaultPingInterval = 30 * 60;

	private final Connection mConnection;
	private final CopyOnWriteArrayList<PingFailedListener> mPingFailedListeners = new CopyOnWriteArrayList<PingFailedListener>();
	private final TimerTask mPingTask;
	private volatile long mLastSuccessfulPing = -1;

	/** Interval, in seconds, of the periodic ping of managers made from now on. */
	public static void setDefaultPingInterval(int seconds) {
		sDefaultPingInterval = seconds;
	}

	public static synchronized PingManager getInstanceFor(Connection connection) {
		PingManager manager = INSTANCES.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			INSTANCES.put(connection, manager);
		}
		return manager;
	}

	private PingManager(Connection connection) {
		mConnection = connection;

		mPingTask = new TimerTask() {
			@Override
			public void run() {
				if (mConnection.isAuthenticated()) {
					pingMyServer();
				}
			}
		};
		long period = sDefaultPingInterval * 1000L;
		// A default interval of zero or less makes schedule throw IllegalArgumentException here,
		// where Smack skips the periodic ping.
		TIMER.schedule(mPingTask, period, period);

		connection.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void connectionClosed() {
				stop();
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				stop();
			}
		});
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		mPingFailedListeners.addIfAbsent(listener);
	}

	/** Pings the server, waiting at most the packet reply timeout. */
	public boolean pingMyServer() {
		return pingMyServer(SmackConfiguration.getPacketReplyTimeout());
	}

	/** Pings the server, waiting at most timeout ms; false, and the listeners told, without reply. */
	public boolean pingMyServer(long timeout) {
		if (ping(timeout)) {
			mLastSuccessfulPing = System.currentTimeMillis();
			return true;
		}
		for (PingFailedListener listener : mPingFailedListeners) {
			listener.pingFailed();
		}
		return false;
	}

	/** Time in ms of the last answered ping, -1 if none was answered yet. */
	public long getLastSuccessfulPing() {
		return mLastSuccessfulPing;
	}

	private boolean ping(long timeout) {
		IQ ping = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<ping xmlns='urn:xmpp:ping'/>";
			}
		};
		ping.setType(IQ.Type.GET);
		ping.setTo(mConnection.getServiceName());

		PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		try {
			mConnection.sendPacket(ping);
			return collector.nextResult(timeout) != null;
		} catch (IllegalStateException e) {
			// not connected
			return false;
		} finally {
			collector.cancel();
		}
	}

	private void stop() {
		mPingTask.cancel();
		synchronized (PingManager.class) {
			if (INSTANCES.get(mConnection) == this) {
				INSTANCES.remove(mConnection);
			}
		}
	}
}
