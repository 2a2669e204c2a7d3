package com.dalnovex.goutong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.activity.CityQuestionTest;
import com.dalnovex.goutong.activity.ContactUsActivity;
import com.dalnovex.goutong.activity.IntroduceActivity;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.activity.SplashActivity;
import com.dalnovex.goutong.db.AssetAreaDBManager;
import com.dalnovex.goutong.model.AddressItem;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The me tab: dashboard, personal info and its edits, settings, about, and the network notice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTabTest {

	/** A code of the backend through the app's transport; returns the reply's body. */
	public static JSONObject post(String code, String body) throws Exception {
		JSONObject reply = new JSONObject(HttpUtils.doPost(GTServerConfig.getBasicUrl(), code, "{}", body));
		// The head's rtnCode must be exactly "000000", stricter than a substring match.
		assertEquals(reply.toString(), "000000", reply.getJSONObject("head").getString("rtnCode"));
		// A body that is not an object (such as a bare number) is wrapped as {"v": body};
		// dashboardCoinsAndCountsMatchTheBackend reads coins that way.
		return reply.optJSONObject("body") == null ? new JSONObject().put("v", reply.get("body")) : reply.getJSONObject("body");
	}

	public static JSONObject profile(String phone) throws Exception {
		return post("CW0137", "{\"PHONE_NUM\":\"" + phone + "\"}").getJSONObject("user");
	}

	/** The me tab, shown. */
	public static NewSelfFragment meTab(MainActivity main) throws Exception {
		main.findViewById(R.id.rlSelf).performClick();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_contains);
		// The me tab is the pager's fifth page, index 4.
		NewSelfFragment me = (NewSelfFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(4);
		TestServers.waitFor(() -> me.getView() != null && me.getView().isShown());
		return me;
	}

	/** The screen of that type pushed into fragment_container, once its view is up. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T pushed(MainActivity main, Class<T> type) throws Exception {
		return TestServers.waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// Requiring isResumed keeps a screen that is on its way out from being returned as the
			// current one.
			return type.isInstance(f) && f.getView() != null && f.isResumed() ? (T) f : null;
		});
	}

	public static View view(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	public static String text(Fragment f, int id) {
		return ((TextView) view(f, id)).getText().toString();
	}

	/** The colour in the middle of the picture that an image view shows, or 0 if it shows none. */
	public static int shownColor(ImageView v) {
		Drawable d = v.getDrawable();
		if (!(d instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// The middle pixel stays clear of any edge rounding or border the image view draws.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	public static boolean near(int color, int expected) {
		// Each channel must be within 23 of the expected one, leaving room for scaling and
		// re-encoding; e.g. (210, 20, 50) passes for (200, 30, 40).
		return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
	}

	static void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((AddressItem) list.getAdapter().getItem(i)).getAddressName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	/** Rows of the dashboard's list, without the pull-to-refresh header and footer. */
	static int rows(NewSelfFragment me) {
		ListView list = (ListView) view(me, R.id.slvContent);
		if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
			return 0;
		}
		// The cast holds because the pull-to-refresh list wraps its adapter with a header and
		// footer; 0 while the list is hidden or has no adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void profileEditsShowOnTheMeTabAndComeBackAfterANewLogin() throws Exception {
		String phone = TestServers.newPhone();
		MainActivity main = TestServers.newUserOnMainScreen(phone);
		NewSelfFragment me = meTab(main);
		ImageView head = (ImageView) view(me, R.id.rivHead);
		// No avatar uploaded yet: the placeholder stays.
		assertEquals(R.drawable.default_head, shadowOf(head.getDrawable()).getCreatedFromResId());
		head.performClick();
		PersonalInfoFragment info = pushed(main, PersonalInfoFragment.class);

		// Nickname: an empty one is refused by the client.
		view(info, R.id.llNickName).performClick();
		UpdateNicknameFragment nick = pushed(main, UpdateNicknameFragment.class);
		((EditText) view(nick, R.id.etNickName)).setText("  ");
		view(nick, R.id.btnSave).performClick();
		assertEquals(" 昵称不能为空", ShadowToast.getTextOfLatestToast());
		// The refused save must leave this same screen up, not push or pop one.
		assertSame(nick, pushed(main, UpdateNicknameFragment.class));
		((EditText) view(nick, R.id.etNickName)).setText("新名字");
		view(nick, R.id.btnSave).performClick();
		info = pushed(main, PersonalInfoFragment.class);
		assertEquals("新名字", text(info, R.id.tvNickName));

		view(info, R.id.llSex).performClick();
		ChangeGenderFragment gender = pushed(main, ChangeGenderFragment.class);
		view(gender, R.id.female_panel).performClick();
		// The server must hold the new sex ("1") before going back, so the later login proves it
		// was saved.
		TestServers.waitFor(() -> profile(phone).getString("sex").equals("1"));
		view(gender, R.id.btn_topleft).performClick();
		info = pushed(main, PersonalInfoFragment.class);
		assertEquals("女", text(info, R.id.tvSex));

		view(info, R.id.llAddress).performClick();
		AddressListFragment address = pushed(main, AddressListFragment.class);
		ListView places = (ListView) view(address, R.id.address_list);
		// Province first, then city; only the city shows afterwards.
		clickRow(places, "广东省");
		clickRow(places, "深圳市");
		info = pushed(main, PersonalInfoFragment.class);
		assertEquals("深圳市", text(info, R.id.tvAddress));

		// Avatar: from the picker, through the cropper, to the backend (CW0114).
		view(info, R.id.llHead).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.select_pic_bt).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked URI only has to reach the cropper request; the picture itself comes from the
		// crop result below.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A solid colour makes the uploaded avatar recognisable by shownColor after a round trip
		// through the server.
		Bitmap picture = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 30, 40));
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// Back on the me tab: the new name, address and avatar show.
		view(info, R.id.btn_topleft).performClick();
		TestServers.waitFor(() -> near(shownColor(head), Color.rgb(200, 30, 40)));
		assertEquals("新名字", text(me, R.id.tvName));
		assertEquals("深圳市", text(me, R.id.tvAddress));

		// A new login, with nothing kept on the device: all of it comes back from the server.
		view(me, R.id.ivSetting).performClick();
		view(pushed(main, SelfFragment.class), R.id.quit).performClick();
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Application app = RuntimeEnvironment.getApplication();
		for (String db : app.databaseList()) {
			// The area table copied from the assets stays, as its copied flag in the settings does.
			if (!db.equals(AssetAreaDBManager.DATABASEFILENAME)) {
				app.deleteDatabase(db);
			}
		}
		TestServers.startApp();
		MainActivity again = Robolectric.buildActivity(MainActivity.class,
				TestServers.mainStarted(TestServers.logIn(phone, "secret1"))).setup().get();
		NewSelfFragment me2 = meTab(again);
		ImageView head2 = (ImageView) view(me2, R.id.rivHead);
		TestServers.waitFor(() -> near(shownColor(head2), Color.rgb(200, 30, 40)));
		assertEquals("新名字", text(me2, R.id.tvName));
		assertEquals("深圳市", text(me2, R.id.tvAddress));
		head2.performClick();
		PersonalInfoFragment info2 = pushed(again, PersonalInfoFragment.class);
		assertEquals("女", text(info2, R.id.tvSex));
		assertEquals("深圳市", text(info2, R.id.tvAddress));
	}

	@Test
	public void dashboardCoinsAndCountsMatchTheBackend() throws Exception {
		String phone = TestServers.newPhone(), other = TestServers.newPhone();
		TestServers.registerUser(phone, "secret1");
		TestServers.registerUser(other, "secret1");
		String mine = profile(phone).getString("userId"), theirs = profile(other).getString("userId");
		post("CW0235", "{\"USER_ID\":\"" + mine + "\",\"CONTENT\":\"附近哪里能修自行车？\"}");
		post("CW0235", "{\"USER_ID\":\"" + mine + "\",\"CONTENT\":\"哪家早点铺好吃？\"}");
		String asked = post("CW0235", "{\"USER_ID\":\"" + theirs + "\",\"CONTENT\":\"周末去哪儿？\"}").getString("citything_id");
		post("CW0222", "{\"CITYTHING_ID\":\"" + asked + "\",\"ANSWER_USER_ID\":\"" + mine + "\",\"ANSWER_CONTENT\":\"去公园\"}");
		// The seed's draw cycle gives a prize on the third draw.
		for (int i = 0; i < 3; i++) {
			post("CW0204", "{\"USER_ID\":\"" + mine + "\"}");
		}
		TestServers.startApp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				TestServers.mainStarted(TestServers.logIn(phone, "secret1"))).setup().get();
		NewSelfFragment me = meTab(main);

		String user = "{\"USER_ID\":\"" + mine + "\"";
		String coins = post("CW0123", user + "}").get("v").toString();
		TestServers.waitFor(() -> coins.equals(text(me, R.id.tvCoins)));
		int[] tabs = { R.id.llSubTab1, R.id.llSubTab2, R.id.llSubTab3 };
		String[] codes = { "CW0229", "CW0230", "CW0233" };
		// Two questions asked, one answer given, and one from the three draws above.
		int[] expected = { 2, 1, 1 };
		for (int i = 0; i < tabs.length; i++) {
			view(me, tabs[i]).performClick();
			// The server's total is read first; the tab's rows must then match it, and pageSize 10
			// covers them all.
			int total = post(codes[i], user + ",\"pageSize\":\"10\",\"pageNo\":\"1\",\"REMOTE_INCLUSION\":\"\"}").getInt("totalRecord");
			assertEquals(expected[i], total);
			TestServers.waitFor(() -> rows(me) == total);
		}
	}

	@Test
	public void eachAnsweredQuestionShowsOnceAfterANewAnswerToTheOlderOne() throws Exception {
		String phone = TestServers.newPhone(), other = TestServers.newPhone();
		TestServers.registerUser(phone, "secret1");
		TestServers.registerUser(other, "secret1");
		String mine = profile(phone).getString("userId"), theirs = profile(other).getString("userId");
		// The phone number makes both titles unique to this run on a shared server.
		String[] questions = { "哪里能游泳？" + phone, "哪里能打球？" + phone };
		for (String q : questions) {
			String id = post("CW0235", "{\"USER_ID\":\"" + theirs + "\",\"CONTENT\":\"" + q + "\"}").getString("citything_id");
			post("CW0222", "{\"CITYTHING_ID\":\"" + id + "\",\"ANSWER_USER_ID\":\"" + mine + "\",\"ANSWER_CONTENT\":\"去体育馆\"}");
			// The second question is the newer one.
			Thread.sleep(1100);
		}
		TestServers.startApp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				TestServers.mainStarted(TestServers.logIn(phone, "secret1"))).setup().get();
		NewSelfFragment me = meTab(main);
		view(me, R.id.llSubTab2).performClick();
		TestServers.waitFor(() -> titles(me).equals(List.of(questions[1], questions[0])));

		// A new answer to the older question, from its detail.
		ListView list = (ListView) view(me, R.id.slvContent);
		// One past the headers is the second data row, the older question.
		int row = list.getHeaderViewsCount() + 1;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		CityQuestionDetailActivity detail = Robolectric.buildActivity(CityQuestionDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) detail.findViewById(R.id.chat_bottom_edittext)).setText("也可以去公园");
		detail.findViewById(R.id.chat_bottom_sendbutton).performClick();
		TestServers.waitFor(() -> CityQuestionTest.shows(detail.findViewById(R.id.chat_list), "也可以去公园"));
		detail.findViewById(R.id.btn_topleft).performClick();
		// Shown again: the rows of the device, then those of the server, each question once.
		view(me, R.id.llSubTab2).performClick();
		// Waiting only for the newer question on top, then comparing the whole list, catches a
		// question listed twice.
		TestServers.waitFor(() -> titles(me).indexOf(questions[1]) == 0);
		assertEquals(List.of(questions[1], questions[0]), titles(me));
	}

	static List<String> titles(NewSelfFragment me) {
		List<String> titles = new ArrayList<>();
		ListView list = (ListView) view(me, R.id.slvContent);
		for (int i = 0; list.getAdapter() != null && i < ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount(); i++) {
			titles.add(((CityQuestionModel) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i)).getQuestionTitle());
		}
		return titles;
	}

	@Test
	public void aboutShowsTheVersionAndLeadsToTheGuideAndContactUs() throws Exception {
		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		view(meTab(main), R.id.ivSetting).performClick();
		view(pushed(main, SelfFragment.class), R.id.llAbout).performClick();
		AboutFragment about = pushed(main, AboutFragment.class);
		// The separator is a full-width colon preceded by a space.
		assertEquals(main.getString(R.string.app_name) + " ：1.0", text(about, R.id.tvVersionNum));

		ListView entries = (ListView) view(about, R.id.lvContent);
		Class<?>[] screens = { IntroduceActivity.class, ContactUsActivity.class };
		String[] titles = { "新手指南", "联系我们" };
		for (int i = 0; i < screens.length; i++) {
			entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
			assertEquals(titles[i], ((TextView) screen.findViewById(R.id.tv_toptitle)).getText().toString());
		}
	}

	@Test
	public void theMessagesTabSaysWhenTheNetworkGoes() throws Exception {
		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		View notice = main.findViewById(R.id.llNoNetWork);
		assertEquals(View.GONE, notice.getVisibility());
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline broadcast.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network is what the app reads as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestServers.waitFor(() -> notice.getVisibility() == View.VISIBLE);
		shadowOf(cm).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestServers.waitFor(() -> notice.getVisibility() == View.GONE);
	}
}
