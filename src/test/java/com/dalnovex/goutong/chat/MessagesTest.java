/*
 * Drives the chat screens end to end against the local backend and XMPP server: the app logs in as
 * user A while the test connects user B, and for the broadcast case the system account, as plain
 * Smack clients. Each test sets up accounts over HTTP, sends real messages and polls the UI
 * through TestServers.waitFor until the expected rows, badges, notifications or started intents
 * appear. Row text is read by redrawing each adapter row and joining its visible TextViews, so
 * assertions match on strings such as "1|nickname|text|". Every Smack connection opened goes into
 * a shared list that is disconnected after each test.
 */
package com.dalnovex.goutong.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.activity.ChatActivity;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;
import com.dalnovex.goutong.utils.JsonFactory;
import com.dalnovex.goutong.utils.SHA1;
import com.dalnovex.goutong.xmpp.XmppNotification;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Messages against the servers: user A in the app, user B and the system account as plain Smack
 * clients in the test.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Filled by xmpp() before each connect, so a connection whose login then fails is still closed
	 * after the test.
	 */
	private final ArrayList<XMPPConnection> clients = new ArrayList<>();
	/**
	 * Every Message stanza B receives lands here from the listener added in the first test;
	 * fromUser takes entries out one at a time.
	 */
	private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

	@After
	public void disconnect() {
		for (XMPPConnection c : clients) {
			c.disconnect();
		}
	}

	@Test
	public void chatWithBThenTheConversationListAndTheNotification() throws Exception {
		String a = TestServers.newPhone(), bPhone = TestServers.newPhone();
		TestServers.registerUser(a, "secret1");
		TestServers.registerUser(bPhone, "secret1");
		// A asked, B accepted: the push that waits for A says what the list A fetches says.
		post(GTServerConfig.getRosterUrl(), "CW0301", "{\"USERNAME\":\"" + a + "\",\"ROSTERNAME\":\"" + bPhone + "\"}");
		post(GTServerConfig.getRosterUrl(), "CW0304", "{\"USERNAME\":\"" + bPhone + "\",\"ROSTERNAME\":\"" + a + "\"}");
		// B logs in only after both roster calls, with the backend's login ticket as the XMPP
		// password.
		XMPPConnection b = xmpp(bPhone, ticket(bPhone));
		// The listener goes on before the app starts, so nothing A sends can reach B before it is
		// listening.
		b.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
		// With auto receipts on, B answers each receipt request that A's messages carry.
		DeliveryReceiptManager.getInstanceFor(b).enableAutoReceipts();
		TestServers.startApp();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				TestServers.mainStarted(TestServers.logIn(a, "secret1"))).setup();
		// Friends are keyed by full JID, here bPhone@localhost; this waits until the app's roster
		// fetch has cached B.
		FriendModel friendB = TestServers.waitFor(() -> FriendListCache.getInstance(RuntimeEnvironment.getApplication())
				.getFriendByKey(bPhone + "@localhost"));

		// A opens the chat with B, as B's card does, and sends: an empty text is refused.
		ArrayList<FriendModel> peer = new ArrayList<>();
		peer.add(friendB);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(main.get(), ChatActivity.class).putExtra(ChatActivity.FRIENDID, peer)).setup();
		View view = shown(chat.get(), SingleChatFragment.class);
		EditText input = (EditText) view.findViewById(R.id.chat_edit_input);
		input.setText("   ");
		view.findViewById(R.id.chat_btn_send).performClick();
		assertEquals("内容为空不能发送", ShadowToast.getTextOfLatestToast());
		input.setText("hello B");
		view.findViewById(R.id.chat_btn_send).performClick();
		// The body is A's JSON message, which JsonFactory turns back into a GTMessage.
		Message got = TestServers.waitFor(() -> fromUser(a));
		GTMessage sent = new JsonFactory.MessageParser().parse(got.getBody());
		assertEquals(GTMessage.MsgType.TEXT, sent.getType());
		assertEquals("hello B", sent.getMsgContent());
		assertNotNull(got.getExtension("request", "urn:xmpp:receipts"));

		// B's reply shows in the open chat, and raises no notification.
		reply(b, a, "hi A");
		ListView history = (ListView) view.findViewById(R.id.chat_list_history);
		TestServers.waitFor(() -> texts(history).contains("hi A"));
		assertTrue(texts(history).contains("hello B"));
		// Turned, the screen is made again and the chat with B comes back.
		chat.recreate();
		ListView again = (ListView) shown(chat.get(), SingleChatFragment.class).findViewById(R.id.chat_list_history);
		TestServers.waitFor(() -> texts(again).contains("hi A"));
		NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification may exist yet, because both of B's messages so far arrived while the
		// chat was open.
		assertEquals(0, shadowOf(nm).size());
		chat.pause().stop().destroy();

		// With the chat closed, the next one is unread in the conversation list and on the tab,
		// and raises a notification that opens the chat with B.
		reply(b, a, "are you there");
		ListView threads = (ListView) main.get().findViewById(R.id.thread_list);
		int pos = TestServers.waitFor(() -> at(threads, "are you there"));
		String row = texts(threads).split("\n")[pos];
		// A row's first visible text comes first, so "1|" means the row begins with a text of
		// exactly 1; the row itself is the assertion message.
		assertTrue(row, row.startsWith("1|") && row.contains(friendB.getNickName()));
		// The other unread one is the welcome broadcast.
		TextView badge = (TextView) main.get().findViewById(R.id.tvMsgNo);
		TestServers.waitFor(() -> "2".equals(badge.getText().toString()) && badge.isShown());
		Notification n = TestServers.waitFor(() -> shadowOf(nm).getNotification(XmppNotification.NEW_MESSAGE_SYSTEM_NOTIFICATION));
		// The notification's content intent is handed back to MainActivity, which must then start
		// ChatActivity for B.
		main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(friendB.getFriendJid(), chatPeer(shadowOf(main.get()).getNextStartedActivity()).getFriendJid());

		// Tapping B's thread opens the chat too.
		tap(threads, pos);
		assertEquals(friendB.getFriendJid(), chatPeer(shadowOf(main.get()).getNextStartedActivity()).getFriendJid());
	}

	@Test
	public void aBroadcastFromTheSystemAccountShowsInTheBroadcastView() throws Exception {
		String a = TestServers.newPhone();
		MainActivity main = TestServers.newUserOnMainScreen(a);
		JsonObject system = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
				"UTF-8")).getAsJsonObject().getAsJsonObject("systemAccount");
		// The system account logs in with the name and password read from the backend's seed file.
		XMPPConnection admin = xmpp(system.get("name").getAsString(), system.get("password").getAsString());
		Message m = new Message(a + "@localhost", Message.Type.chat);
		// msgType 4 with a fresh nanoTime id; the thread row must then carry 广播 and open the
		// broadcast view.
		m.setBody("{\"msgType\":4,\"msgContent\":\"停水通知\",\"msgId\":" + System.nanoTime() + "}");
		admin.sendPacket(m);

		// The system account's thread shows it; a tap opens the broadcast view.
		ListView threads = (ListView) main.findViewById(R.id.thread_list);
		int pos = TestServers.waitFor(() -> at(threads, "停水通知"));
		assertTrue(texts(threads).split("\n")[pos].contains("广播"));
		tap(threads, pos);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertTrue(chatPeer(open).getIsSystemFriend());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView list = (ListView) shown(chat, BroadcastFragment.class).findViewById(R.id.chat_list_history);
		TestServers.waitFor(() -> texts(list).contains("停水通知"));
	}

	/**
	 * Waits for any fragment in fragment_container, asserts its class and returns its root view
	 * for findViewById.
	 */
	private static View shown(FragmentActivity activity, Class<?> type) throws Exception {
		Fragment f = TestServers.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
		assertTrue(type.isInstance(f));
		return f.getView();
	}

	@SuppressWarnings("unchecked")
	private static FriendModel chatPeer(Intent intent) {
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		return ((ArrayList<FriendModel>) intent.getSerializableExtra(ChatActivity.FRIENDID)).get(0);
	}

	/**
	 * Returns and removes the first queued message from phone@ that has a body, or null when there
	 * is none yet; stanzas without a body are left in place.
	 */
	private Message fromUser(String phone) {
		for (Message m : inbox) {
			if (m.getFrom().startsWith(phone + "@") && m.getBody() != null) {
				inbox.remove(m);
				return m;
			}
		}
		return null;
	}

	/**
	 * Sends a TEXT-type (msgType 0) chat to to@localhost; the text goes into the JSON as is, so
	 * callers pass words without quotes or backslashes.
	 */
	private static void reply(XMPPConnection from, String to, String text) {
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setBody("{\"msgType\":0,\"msgContent\":\"" + text + "\",\"msgId\":" + System.nanoTime() + "}");
		from.sendPacket(m);
	}

	/** The texts of each row of a list as its adapter draws them, a line a row, "|" after each. */
	private static String texts(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			all.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return all.toString();
	}

	/**
	 * Recurses depth first: a visible TextView, which includes EditText and Button, yields its
	 * text plus "|", a hidden one yields nothing, and a view that is neither a TextView nor a
	 * ViewGroup yields "".
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}

	/** The position of the first row that shows text, or null. */
	private static Integer at(ListView list, String text) {
		String[] rows = texts(list).split("\n");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(text)) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Clicks a freshly drawn row view, with the position also passed as the item id.
	 */
	private static void tap(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * Calls HttpUtils.doPost with "{}" as its third argument, and fails the test, showing the
	 * whole reply, unless the reply contains 000000.
	 */
	private static String post(String url, String code, String body) throws Exception {
		String reply = HttpUtils.doPost(url, code, "{}", body);
		assertTrue(reply, reply.contains("000000"));
		return reply;
	}

	/** A user's XMPP password: the access ticket that the backend's login hands out. */
	private static String ticket(String phone) throws Exception {
		// The password is sent as the SHA1 digest of "secret1", the password that registerUser
		// sets in the first test.
		String reply = post(GTServerConfig.getBasicUrl(), "CW0129", "{\"USERNAME\":\"" + phone + "\",\"PASSWORD\":\""
				+ SHA1.getDigestOfString("secret1".getBytes()) + "\",\"DEVICECODE\":\"test\",\"DEVICETYPE\":\"0\"}");
		// Keeps only the accessTicket value: a reply containing "accessTicket":"abc" gives abc; if
		// the pattern does not match, the whole reply comes back unchanged.
		return reply.replaceAll(".*\"accessTicket\":\"([^\"]*)\".*", "$1");
	}

	private XMPPConnection xmpp(String user, String password) throws Exception {
		// Plain connection to localhost:5222 with service name localhost; SASL and TLS are turned
		// off, and every login uses resource "test".
		ConnectionConfiguration cfg = new ConnectionConfiguration("localhost", 5222, "localhost");
		cfg.setSASLAuthenticationEnabled(false);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(cfg);
		clients.add(c);
		c.connect();
		c.login(user, password, "test");
		return c;
	}
}
