/*
 * Exercises city questions end to end. Users other than the one on screen act through direct
 * backend calls made by call and ask. The logged-in user clicks through the feed, the detail
 * screen, the self tab, @me, the cards and the tag page. The static helpers find shown text, tap
 * list rows, build the activities that get started, and pass results back to MainActivity.
 * backendLogged reads the shared backend's log file to confirm that a call reached the server.
 * @Before resets a static timestamp that otherwise carries over between tests.
 */
package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.chat.SingleChatFragment;
import com.dalnovex.goutong.fragment.CityBusinessFragment;
import com.dalnovex.goutong.utils.GTPreferenceProperties;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;
import com.dalnovex.goutong.xmpp.XmppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** City questions: the feed, the detail (answer, report, accept), the "my" lists, the cards, @me, tags. */
@RunWith(RobolectricTestRunner.class)
public class CityQuestionTest {

	/** A call to the backend as another user (or another phone) would make it: the reply. */
	static JsonObject call(String code, String body) throws Exception {
		// Posts to the draw URL with an empty head and returns the parsed reply, whose head and
		// body objects the callers read.
		return JsonParser.parseString(HttpUtils.doPost(GTServerConfig.getDrawUrl(), code, "{}", body)).getAsJsonObject();
	}

	/** The tab's view, once it shows text (if any). */
	static View tab(MainActivity main, int tab, int index, String text) throws Exception {
		main.findViewById(tab).performClick();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_contains);
		View v = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
		// A null text returns as soon as the tab is clicked.
		TestServers.waitFor(() -> text == null || shows(v, text));
		return v;
	}

	/**
	 * Only views on screen count. findViewsWithText matches text that contains the string,
	 * ignoring case, and isShown rejects views inside hidden parents.
	 */
	public static boolean shows(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown()) {
				return true;
			}
		}
		return false;
	}

	/** Taps the row or cell of list that shows text. */
	static void tap(AdapterView<?> list, String text) throws Exception {
		// Searches only the children now laid out, so the row must be on screen to be found.
		int i = TestServers.waitFor(() -> {
			for (int c = 0; c < list.getChildCount(); c++) {
				if (shows(list.getChildAt(c), text)) {
					return c;
				}
			}
			return null;
		});
		// Child index plus the first visible position gives the adapter position: with position 5
		// at the top, child 2 is position 7.
		int p = list.getFirstVisiblePosition() + i;
		list.performItemClick(list.getChildAt(i), p, p);
	}

	/** Taps the answer in the list, then the button of its menu. */
	static void answerMenu(AdapterView<?> answers, String answer, int button) throws Exception {
		tap(answers, answer);
		// The answer's menu opens as a popup window, so its button is looked up in the
		// application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	static <T extends Activity> T started(Activity from, Class<T> cls) throws Exception {
		// Waits for the next activity started from `from`, checks its class, and builds that
		// activity from the same intent.
		Intent i = TestServers.waitFor(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The screen closes and its result goes back to the main screen that started it. */
	static void returnResult(MainActivity main, Activity screen) {
		// Hands the screen's result code and intent to main, as if the screen had finished and
		// returned to it.
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The registered user logs in from the app's start: the main screen. */
	static MainActivity logIn(String phone) throws Exception {
		TestServers.startApp();
		// Logs in from the splash screen and builds the main screen from the intent it starts.
		Intent main = TestServers.mainStarted(TestServers.logIn(phone, "secret1"));
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	static String ask(String phone, String question, String friends) throws Exception {
		// Posts a question from phone through CW0235. An empty friends string gives scope 0;
		// otherwise scope is 1 with those numbers. Returns the new citything_id.
		JsonObject r = call("CW0235", "{\"USER_ID\":\"" + phone + "\",\"CONTENT\":\"" + question
				+ "\",\"QUESTION_SCOPE\":\"" + (friends.isEmpty() ? 0 : 1) + "\",\"FRIENDS\":\"" + friends + "\"}");
		return r.getAsJsonObject("body").get("citything_id").getAsString();
	}

	/** The shared backend logged a successful call of code naming ref. */
	static boolean backendLogged(String code, String ref) throws Exception {
		// The log is read from GOUTONG_DATA_DIR, or from /tmp/goutong-servers when it is unset. A
		// line counts if it starts with the code and contains both ref and "000000".
		String dir = System.getenv().getOrDefault("GOUTONG_DATA_DIR", "/tmp/goutong-servers");
		for (String line : Files.readAllLines(new File(dir, "backend.log").toPath())) {
			if (line.startsWith(code) && line.contains(ref) && line.contains("000000")) {
				return true;
			}
		}
		return false;
	}

	static JsonArray answersOf(String qid) throws Exception {
		// The answers come back in the body's acnv array.
		return call("CW0227", "{\"CITYTHING_ID\":\"" + qid + "\"}").getAsJsonObject("body").getAsJsonArray("acnv");
	}

	/** A new start of the app: no answer just now (the class, and its static fields, outlive a test). */
	@Before
	public void noAnswerJustNow() {
		CityBusinessFragment.lastAnswerTime = 0;
	}

	@Test
	public void bAnswersAQuestionFromTheFeedAndFindsItInHisAnswers() throws Exception {
		String a = TestServers.newPhone();
		TestServers.registerUser(a, "secret1");
		// The asker's number in the text keeps text searches from matching rows left by other
		// tests on the same backend.
		String question = "Which bus goes to the zoo? " + a;
		ask(a, question, "");

		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		View feed = tab(main, R.id.rlCityBusiness, 2, question);
		tap((AdapterView<?>) feed.findViewById(R.id.lvContent), question);
		CityQuestionDetailActivity detail = started(main, CityQuestionDetailActivity.class);
		TestServers.waitFor(() -> shows(detail.findViewById(R.id.tvContent), question));
		// The asker's profile.
		detail.findViewById(R.id.rivIcon).performClick();
		// The expected name is "n" plus the number from its eighth digit on: for 13912345678, that
		// is n5678.
		TestServers.waitFor(() -> shows(detail.findViewById(R.id.fragment_container), "n" + a.substring(7)));
		detail.getSupportFragmentManager().popBackStackImmediate();
		EditText input = (EditText) detail.findViewById(R.id.chat_bottom_edittext);
		// With the backend out of reach the reply fails, and its text is back in the input.
		detail.getSharedPreferences(GTPreferenceProperties.APP_PREFERENCE, 0).edit()
				.putString(GTPreferenceProperties.PROP_REST_SERVER, "http://localhost:9/").commit();
		// init is called after each change to the preferences, so the new server setting is read
		// before the send.
		GTServerConfig.init(detail);
		input.setText("The 332, from the corner.");
		detail.findViewById(R.id.chat_bottom_sendbutton).performClick();
		TestServers.waitFor(() -> "回复问题失败".equals(ShadowToast.getTextOfLatestToast()));
		detail.getSharedPreferences(GTPreferenceProperties.APP_PREFERENCE, 0).edit()
				.remove(GTPreferenceProperties.PROP_REST_SERVER).commit();
		GTServerConfig.init(detail);
		assertEquals("The 332, from the corner.", input.getText().toString());
		detail.findViewById(R.id.chat_bottom_sendbutton).performClick();
		TestServers.waitFor(() -> shows(detail.findViewById(R.id.chat_list), "The 332, from the corner."));
		// Back in the feed, the row counts the answer.
		detail.findViewById(R.id.btn_topleft).performClick();
		// Passing the result to main lets the feed refresh the row's answer count.
		returnResult(main, detail);
		TestServers.waitFor(() -> shows(feed, "回复(1)"));

		View me = tab(main, R.id.rlSelf, 4, null);
		// The self tab's second sub tab must list the question this user just answered.
		me.findViewById(R.id.llSubTab2).performClick();
		TestServers.waitFor(() -> shows(me, question));
	}

	@Test
	public void aSeesTheAnswerArriveReportsItAndAcceptsIt() throws Exception {
		String a = TestServers.newPhone();
		String b = TestServers.newPhone();
		TestServers.registerUser(a, "secret1");
		TestServers.registerUser(b, "secret1");
		// They are friends: A asked, B agreed.
		call("CW0301", "{\"USERNAME\":\"" + a + "\",\"ROSTERNAME\":\"" + b + "\"}");
		call("CW0304", "{\"USERNAME\":\"" + b + "\",\"ROSTERNAME\":\"" + a + "\"}");
		MainActivity main = logIn(a);
		String question = "Where can I fix a bike? " + b;
		// A asks through the app's own ask screen, using the helpers of SendCityQuestionTest.
		SendCityQuestionTest.send(SendCityQuestionTest.openAsk(main), question);

		View me = tab(main, R.id.rlSelf, 4, null);
		me.findViewById(R.id.llSubTab1).performClick();
		tap((AdapterView<?>) me.findViewById(R.id.slvContent), question);
		CityQuestionDetailActivity detail = started(main, CityQuestionDetailActivity.class);
		// The detail screen was opened with the question's id in its qid extra.
		String qid = detail.getIntent().getStringExtra("qid");
		// Its answers have been read (none yet); B's answer comes after, through the server's push.
		TestServers.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		call("CW0222", "{\"ANSWER_USER_ID\":\"" + b + "\",\"CITYTHING_ID\":\"" + qid + "\",\"ANSWER_CONTENT\":\"Next to the station.\"}");
		AdapterView<?> answers = (AdapterView<?>) detail.findViewById(R.id.chat_list);
		JsonObject answer = answersOf(qid).get(0).getAsJsonObject();
		// A report body as A's client would build it: A's system user id, the answer's user_id and
		// the answer's id.
		String report = "{\"USER_ID\":\"" + AccountListCache.getInstance(main).getActiveProfile().getSysUserId()
				+ "\",\"BYREPORT_USER_ID\":\"" + answer.get("user_id").getAsString() + "\",\"ANSWER_ID\":\""
				+ answer.get("id").getAsString() + "\"}";

		// The answer's menu: report, then accept.
		answerMenu(answers, "Next to the station.", R.id.chat_pop_three_mid_btn);
		// The app's report must appear in the backend log before the same report is sent directly.
		TestServers.waitFor(() -> backendLogged("CW0224", answer.get("id").getAsString()));
		// Repeating the app's report must return "010023" instead of the success code.
		assertEquals("010023", call("CW0224", report).getAsJsonObject("head").get("rtnCode").getAsString());
		answerMenu(answers, "Next to the station.", R.id.chat_pop_three_right_btn);
		// Acceptance is checked on the server through is_accept of the first answer.
		TestServers.waitFor(() -> answersOf(qid).get(0).getAsJsonObject().get("is_accept").getAsInt() == 1);
		// B finds it in his answers, accepted.
		JsonObject his = call("CW0230", "{\"USER_ID\":\"" + b + "\",\"pageSize\":\"10\",\"pageNo\":\"1\"}")
				.getAsJsonObject("body").getAsJsonArray("resultList").get(0).getAsJsonObject();
		assertEquals(question, his.get("content").getAsString());
		assertEquals(1, his.get("is_accept").getAsInt());
		// A chats with B, a friend, from the answer's menu.
		answerMenu(answers, "Next to the station.", R.id.chat_pop_three_left_btn);
		TestServers.waitFor(() -> detail.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SingleChatFragment);
	}

	@Test
	public void aFriendsQuestionIsInAtMeAndACardTakesAQuickAnswer() throws Exception {
		String a = TestServers.newPhone();
		TestServers.registerUser(a, "secret1");
		String b = TestServers.newPhone();
		MainActivity main = TestServers.newUserOnMainScreen(b);
		String question = "Who can lend me a ladder? " + a;
		// B is named in FRIENDS, so the question is pushed to B.
		String qid = ask(a, question, b);
		// The push brings a notification; @me lists the question.
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		// The push must show as a notification with the id NEW_SOS_SYSTEM_NOTIFICATION before @me
		// is opened.
		TestServers.waitFor(() -> shadowOf(nm).getNotification(XmppNotification.NEW_SOS_SYSTEM_NOTIFICATION) != null);
		View feed = tab(main, R.id.rlCityBusiness, 2, null);
		feed.findViewById(R.id.tvrequest).performClick();
		View pushed = main.findViewById(R.id.fragment_container);
		TestServers.waitFor(() -> shows(pushed, question));
		pushed.findViewById(R.id.btn_topleft).performClick();
		// Back from @me empties the back stack without finishing the main screen.
		TestServers.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
		assertFalse(main.isFinishing());

		// The cards: "help her" on the question's card.
		feed.findViewById(R.id.tvBusinessMsg).performClick();
		TestServers.waitFor(() -> shows(pushed, question));
		ViewPager cards = (ViewPager) pushed.findViewById(R.id.vpContent);
		View card = cards.getChildAt(cards.getCurrentItem());
		// It counts down the day that the question takes answers.
		TestServers.waitFor(() -> ((TextView) card.findViewById(R.id.tvTime)).getText().toString().matches("23:\\d\\d:\\d\\d"));
		card.findViewById(R.id.btnHelpHer).performClick();
		HelpHerActivity help = started(main, HelpHerActivity.class);
		((EditText) help.findViewById(R.id.etAnswer)).setText("Ask the caretaker.");
		help.findViewById(R.id.btnSend).performClick();
		// HelpHerActivity finishes itself once the answer is sent; its result then goes to main.
		TestServers.waitFor(help::isFinishing);
		returnResult(main, help);
		assertEquals("Ask the caretaker.", answersOf(qid).get(0).getAsJsonObject().get("answer_content").getAsString());
		// Once answered, the question leaves the cards.
		TestServers.waitFor(() -> !shows(pushed, question));
	}

	@Test
	public void aFriendsQuestionSentWhileTheFriendIsLoggedOutIsInAtMeAfterLogin() throws Exception {
		String a = TestServers.newPhone();
		String b = TestServers.newPhone();
		TestServers.registerUser(a, "secret1");
		TestServers.registerUser(b, "secret1");
		String question = "Is the pool open on Monday? " + a;
		ask(a, question, b);
		// The XMPP server keeps the push until B logs in; @me reads what has arrived when it opens.
		MainActivity main = logIn(b);
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		TestServers.waitFor(() -> shadowOf(nm).getNotification(XmppNotification.NEW_SOS_SYSTEM_NOTIFICATION) != null);
		tab(main, R.id.rlCityBusiness, 2, null).findViewById(R.id.tvrequest).performClick();
		TestServers.waitFor(() -> shows(main.findViewById(R.id.fragment_container), question));
	}

	@Test
	public void tagsThatAreSetComeBack() throws Exception {
		String u = TestServers.newPhone();
		TestServers.registerUser(u, "secret1");
		// One tag set on another phone.
		call("CW0135", "{\"USER_ID\":\"" + u + "\",\"LIKE_TYPE_IDS\":\"1\"}");
		MainActivity main = logIn(u);
		View feed = tab(main, R.id.rlCityBusiness, 2, null);
		feed.findViewById(R.id.btn_topright).performClick();
		View pushed = main.findViewById(R.id.fragment_container);
		TestServers.waitFor(() -> shows(pushed, "美食"));
		GridView grid = (GridView) ((ViewGroup) pushed.findViewById(R.id.container)).getChildAt(0);
		// The tag set on another phone shows in one text color and an unset tag in another; after
		// saving, both show the first color.
		assertEquals(0xff1fc160, cell(grid, "美食").getCurrentTextColor());
		assertEquals(0xff777777, cell(grid, "租房").getCurrentTextColor());
		tap(grid, "租房");
		pushed.findViewById(R.id.btnSave).performClick();
		// CW0137 reads the user's tags back; two entries mean the new tag was added next to the
		// old one.
		TestServers.waitFor(() -> call("CW0137", "{\"PHONE_NUM\":\"" + u + "\"}").getAsJsonObject("body")
				.getAsJsonArray("userLike").size() == 2);
		// Opened again, both are set.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestServers.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
		feed.findViewById(R.id.btn_topright).performClick();
		TestServers.waitFor(() -> shows(pushed, "租房"));
		GridView again = (GridView) ((ViewGroup) pushed.findViewById(R.id.container)).getChildAt(0);
		assertEquals(0xff1fc160, cell(again, "租房").getCurrentTextColor());
		assertEquals(0xff1fc160, cell(again, "美食").getCurrentTextColor());
	}

	/**
	 * Compares a cell's whole text, unlike shows, which matches text containing the string; fails
	 * the test if no cell matches.
	 */
	static TextView cell(GridView grid, String text) {
		for (int c = 0; c < grid.getChildCount(); c++) {
			if (((TextView) grid.getChildAt(c)).getText().toString().equals(text)) {
				return (TextView) grid.getChildAt(c);
			}
		}
		throw new AssertionError(text);
	}
}
