package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.dbadpter.CityContactDbAdapter;
import com.dalnovex.goutong.fragment.CityContactDetailFragment;
import com.dalnovex.goutong.fragment.CityServiceDetailFragment;
import com.dalnovex.goutong.friend.FriendsListFragment;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFChatActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * City contacts and services from the friends tab (seed city 110100), and the customer-service chat
 * with a contact, whose workgroup account is a plain XMPP client here.
 */
@RunWith(RobolectricTestRunner.class)
public class CityContactsTest {

	/**
	 * Created by runKfService on the first intent aimed at the engine, then reused; tearDown
	 * destroys it so no test's engine runs on into the next.
	 */
	private ServiceController<KFMainService> kfService;
	private XMPPConnection workgroup;

	@After
	public void tearDown() {
		if (kfService != null) {
			kfService.destroy();
		}
		if (workgroup != null) {
			workgroup.disconnect();
		}
	}

	@Test
	public void contactsOfTheUsersCityShowAndOneOpens() throws Exception {
		// Header 0 of the friends list opens the city contacts; cityServicesShowAndOneOpens uses
		// header 1 for the services.
		CityContactActivity city = openFromFriendsTab(TestServers.newUserOnMainScreen(TestServers.newPhone()), 0);
		assertEquals("城市联系人", ((TextView) city.findViewById(R.id.tv_toptitle)).getText().toString());
		ListView list = (ListView) city.findViewById(R.id.friends_list);
		// Rows are read only once the list holds exactly two, so the check on 张街道 runs against a
		// fully loaded list.
		String rows = TestServers.waitFor(() -> list.getCount() == 2 ? texts(list) : null);
		assertTrue(rows, rows.contains("王社区") && rows.contains("李物业") && !rows.contains("张街道"));

		View detail = openContact(city, "王社区");
		assertEquals("社区主任", ((TextView) detail.findViewById(R.id.tvDuty)).getText().toString());
		assertEquals("马上联系TA", ((TextView) detail.findViewById(R.id.btnSend)).getText().toString());
		// Back to the list; a contact that has no chat yet is urged to open one (CW0125).
		detail.findViewById(R.id.btn_topleft).performClick();
		// The old detail fragment must be gone first, or openRow would return it from the
		// container instead of the new one.
		TestServers.waitFor(() -> city.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null);
		TextView urge = (TextView) openContact(city, "李物业").findViewById(R.id.btnSend);
		assertEquals("催促TA开通", urge.getText().toString());
		urge.performClick();
		TestServers.waitFor(() -> "您已催他开通，我们会及时反馈！".equals(ShadowToast.getTextOfLatestToast()));
		// Urging only shows a toast; no screen is started.
		assertNull(shadowOf(city).getNextStartedActivity());
	}

	@Test
	public void chatWithAContactReachesTheWorkgroupAndTheReplyShows() throws Exception {
		// The workgroup logs in and starts collecting before anything is sent; a collector only
		// gathers messages that arrive after it is created.
		workgroup = workgroupClient("110001");
		PacketCollector received = workgroup.createPacketCollector(new PacketTypeFilter(Message.class));
		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		// Delivers the engine intents queued while the user logged in, so the engine is running
		// before the chat opens.
		runKfService();
		CityContactActivity city = openFromFriendsTab(main, 0);
		ListView cityList = (ListView) city.findViewById(R.id.friends_list);
		TestServers.waitFor(() -> cityList.getCount() == 2);
		// The app looks a workgroup's contact up by number (a URI "#"), or waits for it forever.
		assertEquals("110001", CityContactDbAdapter.getInstance(city).queryCityContactItemByID("1").getCustomerNumber());
		openContact(city, "王社区").findViewById(R.id.btnSend).performClick();

		Intent started = shadowOf(city).getNextStartedActivity();
		assertEquals(KFChatActivity.class.getName(), started.getComponent().getClassName());
		KFChatActivity chat = Robolectric.buildActivity(KFChatActivity.class, started).setup().get();
		assertEquals("王社区", ((TextView) chat.findViewById(R.id.zaltetro_titlebar_title_textview)).getText().toString());
		((EditText) chat.findViewById(R.id.zaltetro_inputbar_edittext)).setText("你好，请问社区几点开门？");
		chat.findViewById(R.id.zaltetro_inputbar_plus).performClick();
		// Robolectric does not run started services by itself, so the send reaches the engine only
		// when this runs again.
		runKfService();

		// Waits up to 10 seconds. On timeout nextResult gives null and the cast and getBody fail
		// the test.
		Message asked = (Message) received.nextResult(10000);
		assertEquals("你好，请问社区几点开门？", asked.getBody());
		// Replies to the sender's full address so the answer reaches the chatting session.
		Message reply = new Message(asked.getFrom(), Message.Type.chat);
		reply.setBody("早上八点开门");
		workgroup.sendPacket(reply);

		ListView messages = (ListView) chat.findViewById(R.id.zaltetro_message_content_listview);
		TestServers.waitFor(() -> texts(messages).contains("早上八点开门"));
		assertTrue(texts(messages).contains("你好，请问社区几点开门？"));
		ListView threads = (ListView) main.findViewById(R.id.thread_list);
		String conversations = TestServers.waitFor(() -> texts(threads).contains("早上八点开门") ? texts(threads) : null);
		assertTrue(conversations, conversations.contains("王社区"));
		// The conversation opens that chat again, and is read: its count goes.
		int row = rowOf(threads, "王社区");
		// Before the thread is opened, its unread count shows.
		assertEquals(View.VISIBLE, threads.getAdapter().getView(row, null, threads).findViewById(R.id.friend_unread_count).getVisibility());
		threads.performItemClick(threads.getAdapter().getView(row, null, threads), row, threads.getAdapter().getItemId(row));
		// Reopening goes by the workgroup's number, passed as "workgroup".
		assertEquals("110001", shadowOf(main).getNextStartedActivity().getStringExtra("workgroup"));
		TestServers.waitFor(() -> threads.getAdapter().getView(rowOf(threads, "王社区"), null, threads)
				.findViewById(R.id.friend_unread_count).getVisibility() == View.GONE);
	}

	@Test
	public void cityServicesShowAndOneOpens() throws Exception {
		CityContactActivity city = openFromFriendsTab(TestServers.newUserOnMainScreen(TestServers.newPhone()), 1);
		assertEquals("城市服务号", ((TextView) city.findViewById(R.id.tv_toptitle)).getText().toString());
		ListView list = (ListView) city.findViewById(R.id.friends_list);
		String rows = TestServers.waitFor(() -> list.getCount() == 2 ? texts(list) : null);
		assertTrue(rows, rows.contains("抢Q") && rows.contains("赚金币"));

		Fragment detail = openRow(city, "赚金币");
		assertTrue(detail instanceof CityServiceDetailFragment);
		assertEquals("赚金币", ((TextView) detail.getView().findViewById(R.id.tv_toptitle)).getText().toString());
		String url = shadowOf((android.webkit.WebView) detail.getView().findViewById(R.id.city_service_webview)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/home/wap/coin.html"));
		// A new user's first use of a service that pays points gets them (CW0127).
		String paid = TestServers.waitFor(() -> ShadowToast.getLatestToast() == null ? null : texts(ShadowToast.getLatestToast().getView()));
		assertTrue(paid, paid.contains("使用赚金币") && paid.contains("+2"));
	}

	/** Taps the header at the given place in the friends tab's list and starts the screen it asks for. */
	private static CityContactActivity openFromFriendsTab(MainActivity main, int header) throws Exception {
		main.findViewById(R.id.rlContact).performClick();
		TestServers.waitFor(() -> true);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_contains);
		// Page 1 of the main pager is the friends tab.
		ListView friends = ((FriendsListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)).getListView();
		View headerView = friends.getAdapter().getView(header, null, friends);
		// A header may handle the click itself. If it does not, the list's item click is used,
		// with the header's place as both position and id.
		if (!headerView.performClick()) {
			friends.performItemClick(headerView, header, header);
		}
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CityContactActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(CityContactActivity.class, started).setup().get();
	}

	/** Taps the row that shows name in the city screen's list; returns what it opens over the list. */
	private static Fragment openRow(CityContactActivity city, String name) throws Exception {
		ListView list = (ListView) city.findViewById(R.id.friends_list);
		int row = rowOf(list, name);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Returns whatever the container holds at that moment, which need not be a fragment this
		// tap opened.
		Fragment opened = TestServers.waitFor(() -> city.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
		assertTrue(opened.getView().isShown());
		return opened;
	}

	private static View openContact(CityContactActivity city, String name) throws Exception {
		Fragment detail = openRow(city, name);
		assertTrue(detail instanceof CityContactDetailFragment);
		assertEquals(name, ((TextView) detail.getView().findViewById(R.id.tvName)).getText().toString());
		return detail.getView();
	}

	/** Runs the customer-service engine as Android would: each intent started for it reaches onStartCommand. */
	private void runKfService() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every queued service intent. Intents for other services are taken off the queue
		// and dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (KFMainService.class.getName().equals(i.getComponent().getClassName())) {
				if (kfService == null) {
					// One engine instance serves the whole test. Later intents only reach
					// onStartCommand, as they would on a running service.
					kfService = Robolectric.buildService(KFMainService.class, i).create();
				}
				kfService.withIntent(i).startCommand(0, 0);
			}
		}
	}

	/** The workgroup's account on the customer-service port, registered in-band on first use. */
	private static XMPPConnection workgroupClient(String name) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5333, "localhost");
		// No SASL and no TLS on the customer-service port.
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		try {
			// A first login fails for an account that does not exist yet; it is then registered
			// in-band and logged in again. The password is always the name plus "pw", with
			// resource "test".
			c.login(name, name + "pw", "test");
		} catch (Exception e) {
			c.getAccountManager().createAccount(name, name + "pw");
			c.login(name, name + "pw", "test");
		}
		return c;
	}

	private static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static String texts(View v) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			StringBuilder sb = new StringBuilder();
			// A list with no adapter yields an empty string; each row's text ends with a newline.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
			}
			return sb.toString();
		}
		if (v instanceof TextView) {
			// Each text is followed by a space so neighbouring views' texts do not run together in
			// contains checks.
			return ((TextView) v).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
