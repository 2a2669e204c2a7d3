package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.fragment.QuestionAnswerListFragment;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Fun questions: ask, draw one in the lottery and answer it, read the thread, reply, close. */
@RunWith(RobolectricTestRunner.class)
public class FunQuestionTest {

	/** A draw-server call as another user makes it through the app's transport; returns the body. */
	private static JsonObject call(String code, String body) throws Exception {
		JsonObject reply = JsonParser.parseString(HttpUtils.doPost(GTServerConfig.getDrawUrl(), code, "{}", body))
				.getAsJsonObject();
		// Any rtnCode other than "000000" fails the test, with the whole reply as the message.
		assertEquals(reply.toString(), "000000", reply.getAsJsonObject("head").get("rtnCode").getAsString());
		return reply.getAsJsonObject("body");
	}

	/** Draws balloons for the user until the lottery hands out that question. */
	private static void drawQuestion(String phone, String qid) throws Exception {
		// The lottery may hand out another question or another kind of prize. Ten draws bound the
		// wait before the test fails.
		for (int i = 0; i < 10; i++) {
			JsonObject won = call("CW0204", "{\"USER_ID\":\"" + phone + "\"}");
			// Only type 1 with this question's id counts as the question being drawn.
			if (won.get("type").getAsInt() == 1 && won.get("info_id").getAsString().equals(qid)) {
				return;
			}
		}
		throw new AssertionError("question " + qid + " never drawn");
	}

	private static String myLatestQuestion(String phone) throws Exception {
		return call("CW0205", "{\"USER_ID\":\"" + phone + "\",\"pageSize\":\"10\",\"pageNo\":\"1\"}")
				.getAsJsonArray("resultList").get(0).getAsJsonObject().get("id").getAsString();
	}

	/** A new user, registered and logged in from the app's start (the main screen is not shown). */
	private static void logIn(String phone) throws Exception {
		TestServers.registerUser(phone, "secret1");
		TestServers.startApp();
		// The main screen's intent is only checked, not built; the tests build the screens they
		// need directly.
		TestServers.mainStarted(TestServers.logIn(phone, "secret1"));
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
		Intent next = TestServers.waitFor(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Clicks the list's first row (position 0 is the list's header) once it is there. */
	private static ListView clickFirstRow(Activity a, int listId) throws Exception {
		ListView list = TestServers.waitFor(() -> {
			ListView l = (ListView) a.findViewById(listId);
			// More than one item means at least one row besides the header.
			return l.getAdapter() != null && l.getAdapter().getCount() > 1 ? l : null;
		});
		// Position and id 1 mean the first row after the header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		return list;
	}

	private static void send(Activity a, int editId, String text, int buttonId) {
		((EditText) a.findViewById(editId)).setText(text);
		a.findViewById(buttonId).performClick();
	}

	@Test
	public void emptyShortAndRepeatedQuestionsAreRefused() throws Exception {
		TestServers.startApp();
		SendQuestionActivity ask = Robolectric.buildActivity(SendQuestionActivity.class).setup().get();
		send(ask, R.id.etQuestion, "", R.id.btn_topright);
		assertEquals("请填写问题", ShadowToast.getTextOfLatestToast());
		// Four characters, one short of the minimum of five.
		send(ask, R.id.etQuestion, "四个字啊", R.id.btn_topright);
		assertEquals("请输入至少5个字", ShadowToast.getTextOfLatestToast());
		send(ask, R.id.etQuestion, "一个够长的问题?", R.id.btn_topright);
		// A second click with the same text is refused as a repeat.
		ask.findViewById(R.id.btn_topright).performClick();
		assertEquals("请不要重复提交问题", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void askedQuestionIsAnsweredThenRepliedToAndClosed() throws Exception {
		String a = TestServers.newPhone(), b = TestServers.newPhone();
		TestServers.registerUser(b, "secret1");
		logIn(a);
		MyQuestionActivity mine = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
		mine.findViewById(R.id.btn_topright).performClick();
		SendQuestionActivity ask = started(mine, SendQuestionActivity.class);
		// The phone at the end keeps the question unique, so myLatestQuestion finds this one.
		send(ask, R.id.etQuestion, "谁最会抽气球?" + a, R.id.btn_topright);
		TestServers.waitFor(ask::isFinishing);
		String qid = myLatestQuestion(a);

		drawQuestion(b, qid);
		call("CW0208", "{\"QUESTION_ID\":\"" + qid + "\",\"USER_ID\":\"" + b + "\",\"ANSWER_CONTENT\":\"我\"}");

		mine = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
		clickFirstRow(mine, R.id.lvContent);
		RequestAnswerActivity thread = started(mine, RequestAnswerActivity.class);
		ListView answers = (ListView) thread.findViewById(R.id.chat_list);
		// One row: B's answer.
		TestServers.waitFor(() -> answers.getAdapter().getCount() == 1);
		View row = answers.getAdapter().getView(0, null, answers);
		assertEquals("我", ((TextView) row.findViewById(R.id.formclient_row_msg)).getText().toString());

		send(thread, R.id.chat_bottom_edittext, "谢谢", R.id.chat_bottom_sendbutton);
		// Two answers: B's and A's reply.
		TestServers.waitFor(() -> call("CW0206", "{\"QUESTION_ID\":\"" + qid + "\"}").getAsJsonArray("answer").size() == 2);
		thread.findViewById(R.id.btn_topright).performClick();
		TestServers.waitFor(() -> "已关闭".equals(((TextView) thread.findViewById(R.id.btn_topright)).getText().toString()));
		// Status 2 is what the server keeps after the close button is used.
		assertEquals(2, call("CW0206", "{\"QUESTION_ID\":\"" + qid + "\"}").getAsJsonObject("question").get("status").getAsInt());

		row.findViewById(R.id.iv_userhead).performClick();
		TestServers.waitFor(() -> thread.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FriendProfileFragment);

		// A's lists show it closed: the one kept on the phone and the one read from the server.
		for (Class<? extends Activity> type : Arrays.asList(MyQuestionActivity.class, MyRequestAnswer.class)) {
			Activity list = Robolectric.buildActivity(type).setup().get();
			ListView rows = clickFirstRow(list, R.id.lvContent);
			// ivFlag shows the question as closed in both lists.
			assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.ivFlag).getVisibility());
			// The first row opens the thread of this question, carried as "qid".
			assertEquals(qid, shadowOf(list).getNextStartedActivity().getStringExtra("qid"));
		}
	}

	@Test
	public void drawnQuestionShowsInTheTreasureBoxAndIsAnswered() throws Exception {
		String a = TestServers.newPhone(), b = TestServers.newPhone();
		TestServers.registerUser(a, "secret1");
		call("CW0207", "{\"USER_ID\":\"" + a + "\",\"QUESTION_CONTENT\":\"今天吃什么?" + a + "\"}");
		String qid = myLatestQuestion(a);
		logIn(b);
		drawQuestion(b, qid);

		TreasureBoxActivity box = Robolectric.buildActivity(TreasureBoxActivity.class).setup().get();
		// The Q&A tab, as TreasureBoxActivity.toQuestion shows it.
		box.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new QuestionAnswerListFragment()).commit();
		clickFirstRow(box, R.id.lvContent);
		RequestAnswerActivity thread = started(box, RequestAnswerActivity.class);
		assertEquals("今天吃什么?" + a, ((TextView) thread.findViewById(R.id.tvContent)).getText().toString());
		send(thread, R.id.chat_bottom_edittext, "面条", R.id.chat_bottom_sendbutton);
		TestServers.waitFor(() -> call("CW0206", "{\"QUESTION_ID\":\"" + qid + "\"}").getAsJsonArray("answer").size() == 1);
	}
}
