/*
 * Stand-in for the app's backend server, which can't be had.
 * Xmpp: the backend's side of the XMPP server (prosody on localhost:5222, domain "localhost").
 * It makes each user's account by in-band registration (username = phone number, password =
 * the access ticket that CW0129 hands out), and sends the server's pushes as chat messages from
 * the system account (server-protocol.md section 5). Push bodies are GTMessage JSON:
 * {"msgType":int,"msgContent":"..","msgId":long,"createTime":"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"}.
 */
package backend;

import com.google.gson.JsonObject;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class Xmpp {

	// GTMessage.MsgType codes of the pushes.
	static final int UPDATEAVATAR = 6, NEWANSWER = 8, HAVEEXCHANGE = 10, SOSQUESTION = 12,
			CITYANSWER = 13, NEWFRIENDS = 14, ACCEPTANSWER = 15;

	final String host, domain;
	final int port;
	final String systemName, systemPassword;
	private XMPPConnection system;
	private final ExecutorService out = Executors.newSingleThreadExecutor();
	private final AtomicLong msgIds = new AtomicLong(System.currentTimeMillis());

	Xmpp(String host, int port, String domain, String systemName, String systemPassword) {
		this.host = host;
		this.port = port;
		this.domain = domain;
		this.systemName = systemName;
		this.systemPassword = systemPassword;
	}

	private XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration cfg = new ConnectionConfiguration(host, port, domain);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		cfg.setSASLAuthenticationEnabled(false);
		cfg.setReconnectionAllowed(false);
		cfg.setSendPresence(false);
		XMPPConnection c = new XMPPConnection(cfg);
		c.connect();
		return c;
	}

	/**
	 * Makes an account by in-band registration. Returns false when it exists already (the
	 * password is then left as it was).
	 */
	boolean createAccount(String user, String password) throws XMPPException {
		XMPPConnection c = connect();
		try {
			new AccountManager(c).createAccount(user, password);
			System.out.println("XMPP account created: " + user + "@" + domain);
			return true;
		} catch (XMPPException e) {
			if (e.getXMPPError() != null && (e.getXMPPError().getCode() == 409
					|| "conflict".equals(e.getXMPPError().getCondition()))) {
				return false;
			}
			throw e;
		} finally {
			c.disconnect();
		}
	}

	/** Makes (if needed) and logs in the system account; retried until prosody answers. */
	void start() {
		for (int i = 0;; i++) {
			try {
				createAccount(systemName, systemPassword);
				systemConnection();
				System.out.println("XMPP system account online: " + systemName + "@" + domain);
				return;
			} catch (Exception e) {
				if (i % 10 == 0) {
					System.out.println("waiting for the XMPP server at " + host + ":" + port + " (" + e + ")");
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private synchronized XMPPConnection systemConnection() throws XMPPException {
		if (system == null || !system.isConnected() || !system.isAuthenticated()) {
			if (system != null) {
				system.disconnect();
			}
			system = connect();
			system.login(systemName, systemPassword, "backend");
		}
		return system;
	}

	/** Sends a push from the system account to the user with that phone number, in order. */
	void push(final String phone, final int msgType, final String content) {
		final JsonObject body = new JsonObject();
		body.addProperty("msgType", msgType);
		body.addProperty("msgContent", content);
		body.addProperty("msgId", msgIds.incrementAndGet());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		body.addProperty("createTime", f.format(new Date()));
		out.execute(() -> {
			for (int attempt = 0; attempt < 2; attempt++) {
				try {
					Message m = new Message(phone + "@" + domain, Message.Type.chat);
					m.setBody(body.toString());
					systemConnection().sendPacket(m);
					System.out.println("push to " + phone + ": " + body);
					return;
				} catch (Exception e) {
					System.out.println("push to " + phone + " failed: " + e);
					synchronized (this) {
						if (system != null) {
							system.disconnect();
						}
						system = null;
					}
				}
			}
		});
	}
}
