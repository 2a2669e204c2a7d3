package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.GiftDbAdapter;
import com.dalnovex.goutong.dbadpter.JokesDbAdapter;
import com.dalnovex.goutong.dbadpter.QuestionDbAdapter;
import com.dalnovex.goutong.fragment.LotteryFragment;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;
import com.dalnovex.goutong.widget.ZeroClickMenu2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltetro.lib.ui.activity.KFChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The balloon lottery on the events tab (draws, their follow-ups, the prize's share, the daily
 * quota) and the treasure box (won prizes and their redeeming, won jokes and their sharing).
 */
@RunWith(RobolectricTestRunner.class)
public class LotteryTest {

	/** Natively drawn: the celebration's fireworks draw bitmaps partly off their canvas. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void balloonsDrawAJokeAQuestionAndAPrizeUntilNoClicksAreLeft() throws Exception {
		MainActivity main = onLotteryTab(TestServers.newPhone());
		TextView clicks = (TextView) tab(main).findViewById(R.id.tvClickNum);
		Set<String> seen = new HashSet<>();
		// Each draw waits for the counter text to change, so every pass uses up one click before
		// the loop checks again.
		while (!"0".equals(clicks.getText().toString())) {
			seen.add(draw(main));
		}
		// The set goes in the message so a failure shows which outcomes did come.
		assertTrue(seen.toString(), seen.contains("joke") && seen.contains("question") && seen.contains("prize"));
		// Each came with its follow-up, stored for the treasure box.
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(JokesDbAdapter.getInstance(app).queryJokeUnreadCount() > 0);
		assertTrue(QuestionDbAdapter.getInstance(app).getQuestionThreadCount() > 0);
		assertTrue(GiftDbAdapter.getInstance(app).queryGiftUnreadCount() > 0);

		// No clicks left: a balloon says so, and the backend refuses a draw too.
		balloon(main).performClick();
		PopupWindow zero = shadowOf(app).getLatestPopupWindow();
		assertTrue(zero instanceof ZeroClickMenu2 && zero.isShowing());
		String uid = AccountListCache.getInstance(app).getActiveProfile().getSysUserId();
		assertTrue(HttpUtils.doPost(GTServerConfig.getDrawUrl(), "CW0204", "{}",
				"{\"USER_ID\":\"" + uid + "\"}").contains("010010"));
		// Its way out goes to the city tab of the main screen, which stays.
		zero.getContentView().findViewById(R.id.tvSendQuestion).performClick();
		TestServers.waitFor(() -> ((ViewPager) main.findViewById(R.id.vp_contains)).getCurrentItem() == 2);
		assertFalse(main.isFinishing());
	}

	@Test
	public void prizeListAndHowToEarnCoinsComeFromTheBackend() throws Exception {
		MainActivity main = onLotteryTab(TestServers.newPhone());
		tab(main).findViewById(R.id.btn_topright).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		DetailActivity prizes = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		TextView title = (TextView) prizes.findViewById(R.id.ad_title);
		TestServers.waitFor(() -> title.getText().length() > 0);
		assertEquals("新春抢Q，好礼送不停", title.getText().toString());
		assertEquals("1、新春抢Q", ((TextView) ((ListView) prizes.findViewById(R.id.ad_item_listview))
				.getAdapter().getView(0, null, null).findViewById(R.id.act_name)).getText().toString());

		tab(main).findViewById(R.id.rlGold).performClick();
		GetCoinsActivity coins = Robolectric.buildActivity(GetCoinsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals(GTServerConfig.getBasicUrl().replace("basic/", "home/wap/coin.html"),
				shadowOf((WebView) coins.findViewById(R.id.get_coin_webview)).getLastLoadedUrl());
	}

	/**
	 * Returns only once the counter is not "0" and a balloon is in place, so the caller can click
	 * straight away.
	 */
	static MainActivity onLotteryTab(String phone) throws Exception {
		MainActivity main = TestServers.newUserOnMainScreen(phone);
		main.findViewById(R.id.rlLottery).performClick();
		TextView clicks = (TextView) tab(main).findViewById(R.id.tvClickNum);
		TestServers.waitFor(() -> !"0".equals(clicks.getText().toString()) && balloon(main) != null);
		return main;
	}

	/** The events tab's view. */
	static View tab(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_contains);
		// Index 3 is the events tab, as in MainActivityTest's tab order. This relies on getItem
		// handing back the attached fragment, whose view is then non-null.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView();
	}

	static View balloon(MainActivity main) {
		ViewGroup lottery = (ViewGroup) tab(main).findViewById(R.id.flLottery);
		for (int i = 0; i < lottery.getChildCount(); i++) {
			// The first balloon found is used. Null means none is laid out yet, which onLotteryTab
			// waits out.
			if (lottery.getChildAt(i) instanceof LotteryFragment.BalloonImageView) {
				return lottery.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Clicks a balloon and lets its animations end. Returns what the screen showed: a prize's
	 * celebration (shared to WeChat, then closed), a joke's or a question's icon, or nothing.
	 */
	static String draw(MainActivity main) throws Exception {
		TextView clicks = (TextView) tab(main).findViewById(R.id.tvClickNum);
		String before = clicks.getText().toString();
		balloon(main).performClick();
		TestServers.waitFor(() -> !before.equals(clicks.getText().toString()));
		// Two seconds of looper time let the burst animation end and post any activity start
		// before it is read.
		idle(2);
		// Only a prize starts another screen. A joke or a question shows an icon instead.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			assertEquals(WinningGiftActivity.class.getName(), next.getComponent().getClassName());
			WinningGiftActivity win = Robolectric.buildActivity(WinningGiftActivity.class, next).setup().get();
			idle(2);
			GridView share = TestServers.waitFor(() -> (GridView) win.findViewById(R.id.gvContainer));
			// The first cell of the share grid is the WeChat share, whose text must name the
			// prize.
			share.performItemClick(share.getChildAt(0), 0, 0);
			assertTrue(AppContext.api.getLastSharedText().contains(next.getStringExtra(WinningGiftActivity.GIFTNAME)));
			win.findViewById(R.id.ibClose).performClick();
			// The win screen was built apart from main, so closing it returns nothing. Main gets
			// the cancel by hand before the next draw.
			shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
			idle(2);
			return "prize";
		}
		ImageView logo = (ImageView) tab(main).findViewById(R.id.flLottery).findViewById(R.id.ivLogo);
		// No logo gives 0, which matches neither icon, so the draw counts as "nothing".
		int icon = logo == null ? 0 : shadowOf(logo.getDrawable()).getCreatedFromResId();
		return icon == R.drawable.icon_message ? "joke" : icon == R.drawable.icon_qa ? "question" : "nothing";
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void prizeShowsInTheBoxAndIsRedeemedOnlyOnce() throws Exception {
		Map<Integer, JsonObject> won = new HashMap<>();
		TreasureBoxActivity box = openBox(won);
		// Keys are the draws' type values: 3 is the prize here and 2 the joke.
		String prize = won.get(3).get("title").getAsString();
		View row = row(box, prize);
		ListView list = (ListView) box.findViewById(R.id.lvContent);
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent gift = shadowOf(box).getNextStartedActivity();
		String certificate = gift.getStringExtra("prize_certificatenum");
		// The certificate the box hands to the gift screen is the draw's info_id.
		assertEquals(won.get(3).get("info_id").getAsString(), certificate);
		GiftActivity detail = Robolectric.buildActivity(GiftActivity.class, gift).setup().get();
		TestServers.waitFor(() -> prize.equals(((TextView) detail.findViewById(R.id.tvTitle)).getText().toString()));
		assertEquals("2024.01.01-2099.12.30", ((TextView) detail.findViewById(R.id.tvExchangeTime)).getText().toString());
		// Its consult opens the customer-service chat.
		detail.findViewById(R.id.bottom_button).performClick();
		assertEquals(KFChatActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// The merchant redeems it once; the stamp shows and the button goes.
		ExchangePrizeActivity redeem = exchange(certificate);
		TestServers.waitFor(() -> redeem.btn_topright.getVisibility() == View.VISIBLE);
		redeem.btn_topright.performClick();
		TestServers.waitFor(() -> "恭喜您，兑奖成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, redeem.findViewById(R.id.ivPrizeStatus).getVisibility());
		assertEquals(View.GONE, redeem.btn_topright.getVisibility());
		// Looked up again it is redeemed, and the backend refuses a second redeem.
		ExchangePrizeActivity again = exchange(certificate);
		TestServers.waitFor(() -> prize.equals(((TextView) again.findViewById(R.id.tvTitle)).getText().toString()));
		assertEquals(View.VISIBLE, again.findViewById(R.id.ivPrizeStatus).getVisibility());
		assertEquals(View.GONE, again.btn_topright.getVisibility());
		again.btn_topright.performClick();
		TestServers.waitFor(() -> "该奖品已兑换".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong number is a wrong QR code.
		ExchangePrizeActivity wrong = exchange("000000000000");
		TestServers.waitFor(() -> "二维码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(wrong.isFinishing());
	}

	@Test
	public void jokeShowsInTheJokesTabAndIsSharedBySms() throws Exception {
		Map<Integer, JsonObject> won = new HashMap<>();
		TreasureBoxActivity box = openBox(won);
		box.findViewById(R.id.rlJoke).performClick();
		assertEquals(R.drawable.joke_select, icon(box, R.id.nivJoke));
		String joke = won.get(2).get("description").getAsString();
		String shared = joke + "\n" + box.getString(R.string.downloadAdress);
		View row = row(box, joke);
		// The row's share button, by SMS.
		row.findViewById(R.id.ivShare).performClick();
		assertEquals(shared, sms(box).getStringExtra("sms_body"));
		// The row opens the joke, which shares the same text.
		ListView list = (ListView) box.findViewById(R.id.lvContent);
		list.performItemClick(row, list.getPositionForView(row), 0);
		JokeActivity read = Robolectric.buildActivity(JokeActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
		TestServers.waitFor(() -> joke.equals(((TextView) read.findViewById(R.id.tvContent)).getText().toString()));
		read.btn_topright.performClick();
		assertEquals(shared, sms(read).getStringExtra("sms_body"));

		// Back on the prizes tab its icon is selected again.
		box.findViewById(R.id.rlTreasure).performClick();
		assertEquals(R.drawable.treasure_select, icon(box, R.id.nivTreasure));
		assertEquals(R.drawable.joke_unselect, icon(box, R.id.nivJoke));
	}

	/**
	 * A new user whose first three draws (made through the backend; the seed's cycle gives a joke,
	 * a fun question and a prize) are put in won by type; the box opened from the events tab.
	 */
	static TreasureBoxActivity openBox(Map<Integer, JsonObject> won) throws Exception {
		MainActivity main = onLotteryTab(TestServers.newPhone());
		String uid = AccountListCache.getInstance(RuntimeEnvironment.getApplication()).getActiveProfile().getSysUserId();
		// The draws go straight to the backend, with no balloon animation. A repeated type would
		// overwrite the earlier entry in won.
		for (int i = 0; i < 3; i++) {
			JsonObject draw = JsonParser.parseString(HttpUtils.doPost(GTServerConfig.getDrawUrl(), "CW0204", "{}",
					"{\"USER_ID\":\"" + uid + "\"}")).getAsJsonObject().getAsJsonObject("body");
			won.put(draw.get("type").getAsInt(), draw);
		}
		tab(main).findViewById(R.id.ivTreasure).performClick();
		return Robolectric.buildActivity(TreasureBoxActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The box's list row that shows text. */
	static View row(Activity box, String text) throws Exception {
		return TestServers.waitFor(() -> {
			ViewGroup list = (ViewGroup) box.findViewById(R.id.lvContent);
			// The list may not exist or be filled yet. Returning null keeps the wait going.
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				// Prize rows and joke rows show their text in different views, so both are
				// checked.
				for (int id : new int[] { R.id.tvTitle, R.id.tvContent }) {
					TextView tv = (TextView) list.getChildAt(i).findViewById(id);
					if (tv != null && text.equals(tv.getText().toString())) {
						return list.getChildAt(i);
					}
				}
			}
			return null;
		});
	}

	static ExchangePrizeActivity exchange(String certificate) {
		return Robolectric.buildActivity(ExchangePrizeActivity.class,
				new Intent().putExtra("prize_certificatenum", certificate)).setup().get();
	}

	static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Picks SMS in the share menu that the screen just opened; returns the SMS intent. */
	static Intent sms(Activity screen) {
		// The app's latest popup, so this must run right after the screen opened its menu.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		GridView grid = (GridView) menu.getContentView().findViewById(R.id.gvContainer);
		// Position 2 is taken as the SMS cell, and no cell view is passed.
		grid.performItemClick(null, 2, 2);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		return sms;
	}
}
