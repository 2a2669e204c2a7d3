package com.dalnovex.goutong.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.dbadpter.ContactsDbAdapter;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.fragment.ChangeFriendNameFragment;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The friends tab against the servers: add by number, accept, remark names, the phone book. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Test
	public void addsAUserByPhoneNumberAndSeesThemOnceAccepted() throws Exception {
		String a = TestServers.newPhone(), b = TestServers.newPhone();
		TestServers.registerUser(b, "secret1");
		MainActivity main = TestServers.newUserOnMainScreen(a);
		FriendsListFragment list = friendsTab(main);
		list.getView().findViewById(R.id.btn_topright).performClick();
		AddContactFragment add = shown(main, AddContactFragment.class);

		search(add, a);
		TestServers.waitFor(() -> "不能添加自己为好友".equals(ShadowToast.getTextOfLatestToast()));
		search(add, TestServers.newPhone());
		TestServers.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		search(add, b);
		TextView send = (TextView) shown(main, FriendProfileFragment.class).getView().findViewById(R.id.send_or_add);
		assertEquals("加为好友", send.getText().toString());
		send.performClick();
		TestServers.waitFor(() -> "请求已发送".equals(ShadowToast.getTextOfLatestToast()));
		// B's roster as the server sends it must now hold A's request.
		assertTrue(post("CW0305", "{\"USERNAME\":\"" + b + "\",\"TIMESTAMP\":\"0\"}").contains(a));

		// B accepts on the server; the push makes B A's friend.
		post("CW0304", "{\"USERNAME\":\"" + b + "\",\"ROSTERNAME\":\"" + a + "\",\"SUBASK\":\"1\",\"NICKNAME\":\"x\"}");
		// The expected name is "n" plus B's number from its eighth character on; e.g. 13812345678
		// gives "n5678".
		TestServers.waitFor(() -> names(list).equals(List.of("n" + b.substring(7) + "/ADDED")));

		// Row, profile, "more": delete the friend on both sides.
		list.getListView().performItemClick(null, list.getListView().getHeaderViewsCount(), 0);
		View profile = shown(main, FriendProfileFragment.class).getView();
		assertEquals("发送消息", ((TextView) profile.findViewById(R.id.send_or_add)).getText().toString());
		profile.findViewById(R.id.more_icon).performClick();
		shown(main, MoreProfileFragment.class).getView().findViewById(R.id.send_or_add).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServers.waitFor(() -> names(list).isEmpty());
		assertTrue(!post("CW0305", "{\"USERNAME\":\"" + b + "\",\"TIMESTAMP\":\"0\"}").contains(a));
	}

	@Test
	public void acceptsRequestsSortedAndSetsARemarkName() throws Exception {
		String a = TestServers.newPhone(), c = TestServers.newPhone(), b = TestServers.newPhone();
		TestServers.registerUser(a, "secret1");
		TestServers.registerUser(c, "secret1");
		post("CW0113", "{\"USER_ID\":\"" + a + "\",\"NICK_NAME\":\"张三\"}");
		post("CW0113", "{\"USER_ID\":\"" + c + "\",\"NICK_NAME\":\"Bob\"}");
		MainActivity main = TestServers.newUserOnMainScreen(b);
		FriendsListFragment list = friendsTab(main);
		for (String from : new String[] { a, c }) {
			post("CW0301", "{\"USERNAME\":\"" + from + "\",\"ROSTERNAME\":\"" + b
					+ "\",\"SUBASK\":\"0\",\"REMARKS\":\"hi\",\"SOURCE\":\"x\",\"NICKNAME\":\"x\"}");
		}
		// Bob sorts before 张三, and both stay invitations until accepted.
		TestServers.waitFor(() -> names(list).equals(List.of("Bob/INVITED", "张三/INVITED")));
		FriendListItemView first = row(list, 0);
		assertEquals("好友请求", ((TextView) first.findViewById(R.id.friends_item_header_text)).getText().toString());
		// Row 0 is taken each time: the assertion requires a pending request to sort ahead of
		// accepted friends until none is left.
		for (int i = 0; i < 2; i++) {
			View accept = row(list, 0).findViewById(R.id.friend_request_accept);
			assertEquals(View.VISIBLE, accept.getVisibility());
			accept.performClick();
			// The lambda needs an effectively final copy of the count.
			final int accepted = i + 1;
			TestServers.waitFor(() -> names(list).stream().filter(n -> n.endsWith("/ADDED")).count() == accepted);
		}
		assertEquals(List.of("Bob/ADDED", "张三/ADDED"), names(list));
		// Row 1 is 张三, whose section header shows "Z".
		assertEquals("Z", ((TextView) row(list, 1).findViewById(R.id.friends_item_header_text)).getText().toString());
		// A's roster on the server must show the request as accepted.
		assertTrue(post("CW0305", "{\"USERNAME\":\"" + a + "\",\"TIMESTAMP\":\"0\"}").contains("\"subAsk\":\"1\""));
		// A card opened and closed with Back: the tab takes the next Back, which closes its search.
		list.getListView().performItemClick(null, list.getListView().getHeaderViewsCount(), 0);
		shown(main, FriendProfileFragment.class);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestServers.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
		list.getView().findViewById(R.id.start_search_panel).performClick();
		((EditText) list.getView().findViewById(R.id.friends_search_view)).setText("bo");
		TestServers.waitFor(() -> names(list).equals(List.of("Bob/ADDED")));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestServers.waitFor(() -> names(list).size() == 2);

		// A remark name through the long-press menu.
		ListView lv = list.getListView();
		// The position handed to the listener counts the headers, while row() indexes the adapter.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 1), 1 + lv.getHeaderViewsCount(), 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		Fragment rename = shown(main, ChangeFriendNameFragment.class);
		((EditText) rename.getView().findViewById(R.id.etNickName)).setText("老张");
		rename.getView().findViewById(R.id.send_or_add).performClick();
		TestServers.waitFor(() -> names(list).equals(List.of("Bob/ADDED", "老张/ADDED")));
		assertTrue(post("CW0305", "{\"USERNAME\":\"" + b + "\",\"TIMESTAMP\":\"0\"}").contains("老张"));
	}

	@Test
	public void matchesThePhoneBookAndInvitesTheOthers() throws Exception {
		String a = TestServers.newPhone(), c = TestServers.newPhone(), d = TestServers.newPhone();
		TestServers.registerUser(c, "secret1");
		TestServers.registerUser(d, "secret1");
		// Registered before the main screen starts, so the app and its sync service read this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		contact(1, "Carol", c);
		// A formatted number with country code; the invite must send it as 13800001111.
		contact(2, "Dave", "+86 138-0000-1111");
		contact(3, "Eve", "13900002222");
		MainActivity main = TestServers.newUserOnMainScreen(a);
		friendsTab(main).getView().findViewById(R.id.btn_topright).performClick();
		shown(main, AddContactFragment.class).getView().findViewById(R.id.btn_upload_contacts).performClick();
		PhoneBookListFragment book = shown(main, PhoneBookListFragment.class);
		ListView lv = (ListView) book.getView().findViewById(R.id.friends_list);
		// The list is disabled until matching ends; three contacts mean three rows.
		TestServers.waitFor(() -> lv.isEnabled() && lv.getAdapter().getCount() == 3);

		View carol = lv.getAdapter().getView(0, null, lv);
		assertEquals("Carol", ((TextView) carol.findViewById(R.id.contact_name)).getText().toString());
		assertEquals(View.VISIBLE, carol.findViewById(R.id.add_contact_bt).getVisibility());
		View dave = lv.getAdapter().getView(1, null, lv);
		assertEquals(View.VISIBLE, dave.findViewById(R.id.invite_contact_bt).getVisibility());
		dave.findViewById(R.id.invite_contact_bt).performClick();
		Intent sms = TestServers.waitFor(() -> shadowOf(main).getNextStartedActivity());
		assertEquals("smsto:13800001111", sms.getDataString());
		assertEquals(1, ContactsDbAdapter.getInstance(main).getSingleContact(c).getIsUser());

		// The sync service that the main screen starts matches contacts added later.
		Intent started;
		// Other services started by the app are skipped; if the sync service never started,
		// started becomes null and the loop fails.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!SyncContactService.class.getName().equals(started.getComponent().getClassName()));
		Robolectric.buildService(SyncContactService.class, started).create().startCommand(0, 1);
		// Added only after the service runs, so only the service can match Dan.
		contact(4, "Dan", d);
		TestServers.waitFor(() -> {
			com.dalnovex.goutong.model.ContactModel m = ContactsDbAdapter.getInstance(main).getSingleContact(d);
			return m != null && m.getIsUser() == 1;
		});
	}

	private static String post(String code, String body) throws Exception {
		// Codes starting CW03 are roster calls; all others go to the basic URL.
		String url = code.startsWith("CW03") ? GTServerConfig.getRosterUrl() : GTServerConfig.getBasicUrl();
		String reply = HttpUtils.doPost(url, code, "{}", body);
		assertTrue(reply, reply.contains("000000"));
		return reply;
	}

	private static FriendsListFragment friendsTab(MainActivity main) throws Exception {
		main.findViewById(R.id.rlContact).performClick();
		return TestServers.waitFor(() -> (FriendsListFragment) main.currentFragment);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T shown(MainActivity main, Class<T> type) throws Exception {
		return TestServers.waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// Unlike MeTabTest.pushed, this does not wait for the fragment to resume.
			return type.isInstance(f) && f.getView() != null ? (T) f : null;
		});
	}

	private static void search(AddContactFragment add, String number) {
		((EditText) add.getView().findViewById(R.id.search_contacts_view)).setText(number);
		add.getView().findViewById(R.id.btn_invite).performClick();
	}

	/**
	 * The list's rows as "name/status". Android tells a cursor on friends/display/... of changes to
	 * friends/...; Robolectric's resolver does not, so the test passes the change on.
	 */
	private static List<String> names(FriendsListFragment list) {
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
				FriendsDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getAddedFriendsUri(), null);
		List<String> names = new ArrayList<>();
		FriendsListAdapter adapter = list.getAdapter();
		// Before the first load the cursor is null and the list reads as empty.
		for (int i = 0; adapter.getCursor() != null && i < adapter.getCount(); i++) {
			names.add(adapter.getFriendModel(i).getNickName() + "/" + adapter.getFriendModel(i).getFriendStatus());
		}
		return names;
	}

	private static FriendListItemView row(FriendsListFragment list, int position) {
		return (FriendListItemView) list.getAdapter().getView(position, null, list.getListView());
	}

	private static void contact(long id, String name, String number) {
		ContentValues v = new ContentValues();
		v.put(Phone.CONTACT_ID, id);
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		v.put(Phone.SORT_KEY_ALTERNATIVE, name);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
	}

	/** Robolectric has no contacts provider: the phone rows that the app reads, in a table. */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, new for each provider.
			db = SQLiteDatabase.create(null);
			// The columns are those that Phone.CONTACT_ID, DISPLAY_NAME, NUMBER and
			// SORT_KEY_ALTERNATIVE name.
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id, display_name, data1, sort_key_alt)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI is ignored: every query reads the one table.
			return db.query("data", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = ContentUris.withAppendedId(uri, db.insert("data", null, values));
			// Without this change notice, an observer of the phone book would never see a contact
			// added later.
			getContext().getContentResolver().notifyChange(uri, null);
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes change nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
