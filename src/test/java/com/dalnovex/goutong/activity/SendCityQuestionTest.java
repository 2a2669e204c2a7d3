package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Asking a city question from the city tab (CW0235). */
@RunWith(RobolectricTestRunner.class)
public class SendCityQuestionTest {

	/** The city tab's ask button starts the ask screen, which is then run. */
	static SendCityQuestionActivity openAsk(MainActivity main) throws Exception {
		main.findViewById(R.id.rlCityBusiness).performClick();
		TestServers.waitFor(() -> true);
		main.findViewById(R.id.btn_topright2).performClick();
		// Other starts may come before the ask screen. Each one is consumed and dropped until its
		// intent shows up.
		Intent next = TestServers.waitFor(() -> {
			Intent i = shadowOf(main).getNextStartedActivity();
			return i != null && SendCityQuestionActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
		});
		return Robolectric.buildActivity(SendCityQuestionActivity.class, next).setup().get();
	}

	/** Types the text, taps send and waits for the screen to close. */
	static void send(SendCityQuestionActivity ask, String text) throws Exception {
		((EditText) ask.findViewById(R.id.etQuestion)).setText(text);
		ask.findViewById(R.id.btn_send_city_question).performClick();
		TestServers.waitFor(ask::isFinishing);
	}

	/** The user's newest question, as the backend's "my city questions" (CW0229) gives it. */
	private static JsonObject myNewestQuestion(MainActivity main) throws Exception {
		String userId = AccountListCache.getInstance(main).getActiveProfile().getSysUserId();
		// CW0229 goes to the same URL as the draws. Page 1 of 10 is read and its first entry taken
		// as the newest.
		String reply = HttpUtils.doPost(GTServerConfig.getDrawUrl(), "CW0229", "{}",
				"{\"USER_ID\":\"" + userId + "\",\"pageSize\":\"10\",\"pageNo\":\"1\"}");
		return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("body")
				.getAsJsonArray("resultList").get(0).getAsJsonObject();
	}

	@Test
	public void askTheCityWithAPhotoFromTheCityTab() throws Exception {
		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		SendCityQuestionActivity ask = openAsk(main);
		// The add-picture cell opens the gallery; it returns a picture.
		GridView pictures = (GridView) ask.findViewById(R.id.glPictures);
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		Intent gallery = shadowOf(ask).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/1");
		// Any real PNG will do as the picked picture's bytes.
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/bt_add_img.png").toPath());
		// The content resolver serves those bytes for the gallery's URI, so the screen can read
		// the picture.
		shadowOf(ask.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
		shadowOf(ask).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
		// The picked picture plus the add cell.
		assertEquals(2, pictures.getAdapter().getCount());

		// The fresh number makes the text unique, so the feed match can only be this run's
		// question.
		String text = "Where is the nearest post office? " + TestServers.newPhone();
		send(ask, text);
		JsonObject q = myNewestQuestion(main);
		assertEquals(text, q.get("content").getAsString());
		// Scope "0" with no friend picked. The friend test below expects "1".
		assertEquals("0", q.get("question_scope").getAsString());
		assertTrue(q.get("image_url").getAsString().endsWith(".jpg"));
		// The next start's city feed shows it, with its picture.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		again.findViewById(R.id.rlCityBusiness).performClick();
		ViewPager pager = (ViewPager) again.findViewById(R.id.vp_contains);
		View feed = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
		TestServers.waitFor(() -> {
			ArrayList<View> shown = new ArrayList<>();
			feed.findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
			return !shown.isEmpty();
		});
	}

	@Test
	public void anEmptyQuestionIsRefusedAndAFriendsQuestionReachesTheFriend() throws Exception {
		String friend = TestServers.newPhone();
		TestServers.registerUser(friend, "secret1");
		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		SendCityQuestionActivity ask = openAsk(main);
		((EditText) ask.findViewById(R.id.etQuestion)).setText("   ");
		ask.findViewById(R.id.btn_send_city_question).performClick();
		assertEquals("请填写问题", ShadowToast.getTextOfLatestToast());
		assertFalse(ask.isFinishing());

		// What FriendsPickerFragment hands back when one friend is picked.
		ask.selectedFriend = friend;
		ask.selectedNameStr = "f";
		ask.selectedFriendCount = 1;
		ask.refreshFriendList();
		send(ask, "Any good noodles near here?");
		JsonObject q = myNewestQuestion(main);
		assertEquals("1", q.get("question_scope").getAsString());
		// One push for the one friend picked.
		assertEquals(1, q.get("pushCount").getAsInt());
	}
}
