package com.dalnovex.goutong.imagetools;

import static com.dalnovex.goutong.fragment.MeTabTest.near;
import static com.dalnovex.goutong.fragment.MeTabTest.post;
import static com.dalnovex.goutong.fragment.MeTabTest.profile;
import static com.dalnovex.goutong.fragment.MeTabTest.pushed;
import static com.dalnovex.goutong.fragment.MeTabTest.shownColor;
import static com.dalnovex.goutong.fragment.MeTabTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.activity.MutilTouchImageActivity;
import com.dalnovex.goutong.activity.NewMutilTouchImageActivity;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.fragment.MeTabTest;
import com.dalnovex.goutong.fragment.NewSelfFragment;
import com.dalnovex.goutong.friend.FriendListItemView;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.utils.GTServerConfig;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Images from the backend through ImageLoader: avatars in friends' screens, the large viewers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTabImagesTest {

	/**
	 * Distinct hues, so a colour shifted a little by JPEG is still told apart from the other two.
	 */
	static final int BLUE = Color.rgb(30, 60, 200), GREEN = Color.rgb(30, 180, 60), YELLOW = Color.rgb(230, 200, 20);

	/** A picture of one colour as the app uploads it: JPEG, Base64. */
	static String jpeg(int color) {
		// JPEG at quality 90 shifts the colour slightly, which is why the checks use near rather
		// than equality.
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps line breaks out, because the string goes inside a JSON string literal
		// where a raw newline would break the body.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** A friend request, accepted. */
	static void befriend(String from, String to) throws Exception {
		// The request goes from `from` to `to`; the accept must come after it and names the
		// receiver as USERNAME.
		post("CW0301", "{\"USERNAME\":\"" + from + "\",\"ROSTERNAME\":\"" + to + "\",\"REMARKS\":\"\",\"SOURCE\":\"1\"}");
		post("CW0304", "{\"USERNAME\":\"" + to + "\",\"ROSTERNAME\":\"" + from + "\"}");
	}

	static MainActivity logIn(String phone) throws Exception {
		TestServers.startApp();
		return Robolectric.buildActivity(MainActivity.class, TestServers.mainStarted(TestServers.logIn(phone, "secret1")))
				.setup().get();
	}

	/** The friends list's row of that name, once the list shows it. */
	static FriendListItemView friendRow(ListView list, String name) throws Exception {
		// Returning null means the row is not shown yet, so waitFor keeps polling. Only rows
		// currently laid out are searched.
		return TestServers.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// Other kinds of row in the list are skipped.
				if (row instanceof FriendListItemView
						&& name.equals(((TextView) row.findViewById(R.id.friend_name)).getText().toString())) {
					return (FriendListItemView) row;
				}
			}
			return null;
		});
	}

	/** The large viewer that a tap started, with its image loaded; returns the colour it shows. */
	static int largeView(MainActivity main) throws Exception {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call needs a
		// new tap.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MutilTouchImageActivity.class.getName(), intent.getComponent().getClassName());
		ImageView large = (ImageView) Robolectric.buildActivity(MutilTouchImageActivity.class, intent).setup().get()
				.findViewById(R.id.mutil_iv);
		// A colour of 0 counts as not loaded yet and becomes null, so waitFor keeps polling.
		return TestServers.waitFor(() -> shownColor(large) != 0 ? shownColor(large) : null);
	}

	@Test
	public void anAvatarUploadedByOneUserShowsInAnotherUsersFriendListProfileAndLargeView() throws Exception {
		String phone = TestServers.newPhone(), friend = TestServers.newPhone(), noAvatar = TestServers.newPhone();
		for (String p : new String[] { phone, friend, noAvatar }) {
			TestServers.registerUser(p, "secret1");
		}
		// The avatar is uploaded before this user logs in, so the friends list sees it on its
		// first load.
		post("CW0114", "{\"USER_ID\":\"" + profile(friend).getString("userId") + "\",\"IMAGE_STR\":\"" + jpeg(BLUE) + "\"}");
		MainActivity main = logIn(phone);
		// The others accept this user's friend requests; the server's notice adds them to the list.
		befriend(phone, friend);
		befriend(phone, noAvatar);
		FriendsDbAdapter friends = FriendsDbAdapter.getInstance(main);
		String at = "@" + GTServerConfig.getXmppAddress();
		// Local friends are keyed by JID, which is the phone number, then "@", then the XMPP
		// address.
		TestServers.waitFor(() -> friends.getFriendByJid(friend + at) != null && friends.getFriendByJid(noAvatar + at) != null);
		// Android tells the list's query of a change to its parent table; Robolectric's resolver
		// doesn't, so the test does.
		main.getContentResolver().notifyChange(friends.getAddedFriendsUri(), null);
		main.findViewById(R.id.rlContact).performClick();
		ListView list = TestServers.waitFor(() -> (ListView) main.findViewById(R.id.friends_list));
		FriendListItemView row = friendRow(list, profile(friend).getString("nickName"));
		// The photo loads asynchronously, so the test waits for the colour instead of checking
		// once.
		TestServers.waitFor(() -> near(shownColor(row.getFriendPhotoView()), BLUE));
		// A friend without an avatar keeps the placeholder.
		FriendListItemView plain = friendRow(list, profile(noAvatar).getString("nickName"));
		assertEquals(R.drawable.default_head, shadowOf(plain.getFriendPhotoView().getDrawable()).getCreatedFromResId());

		// The position comes from the row itself, because the list's children need not start at
		// position 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
		FriendProfileFragment card = pushed(main, FriendProfileFragment.class);
		ImageView head = (ImageView) view(card, R.id.fp_head);
		TestServers.waitFor(() -> near(shownColor(head), BLUE));
		head.performClick();
		assertTrue(near(largeView(main), BLUE));

		// The large view of a user without an avatar shows the placeholder picture.
		main.getSupportFragmentManager().popBackStackImmediate();
		// The row is looked up again after the back navigation, because the list may have rebound
		// its children.
		FriendListItemView plainRow = friendRow(list, profile(noAvatar).getString("nickName"));
		list.performItemClick(plainRow, list.getPositionForView(plainRow), 0);
		view(pushed(main, FriendProfileFragment.class), R.id.fp_head).performClick();
		// The resource's centre pixel stands for the placeholder.
		Bitmap placeholder = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_head);
		assertEquals(placeholder.getPixel(placeholder.getWidth() / 2, placeholder.getHeight() / 2), largeView(main));
	}

	@Test
	public void aQuestionsPhotosCanBeSwipedThrough() throws Exception {
		String phone = TestServers.newPhone();
		TestServers.registerUser(phone, "secret1");
		// Both pictures go in one IMAGE_STR, joined by a comma. The Base64 alphabet has no comma,
		// so the split is unambiguous.
		post("CW0235", "{\"USER_ID\":\"" + profile(phone).getString("userId") + "\",\"CONTENT\":\"这是哪里？\",\"IMAGE_STR\":\""
				+ jpeg(GREEN) + "," + jpeg(YELLOW) + "\"}");
		MainActivity main = logIn(phone);
		NewSelfFragment me = MeTabTest.meTab(main);
		GridView photos = TestServers.waitFor(() -> {
			ListView list = (ListView) view(me, R.id.slvContent);
			for (int i = 0; i < list.getChildCount(); i++) {
				View grid = list.getChildAt(i).findViewById(R.id.glPictures);
				// The test waits until the grid has laid out both pictures.
				if (grid != null && ((GridView) grid).getChildCount() == 2) {
					return (GridView) grid;
				}
			}
			return null;
		});
		// Waiting for the second picture means the first one's click opens a viewer whose pictures
		// are already loaded.
		TestServers.waitFor(() -> near(shownColor((ImageView) photos.getChildAt(1)), YELLOW));
		photos.getChildAt(0).performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		NewMutilTouchImageActivity viewer = Robolectric.buildActivity(NewMutilTouchImageActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp);
		LinearLayout dots = (LinearLayout) viewer.findViewById(R.id.llPoint);
		// There is one dot per photo.
		assertEquals(2, dots.getChildCount());
		TestServers.waitFor(() -> near(shownColor(page(pager, 0)), GREEN));
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		// After the swipe, the second dot shows the current-page drawable.
		assertEquals(R.drawable.round_ball_green, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		TestServers.waitFor(() -> near(shownColor(page(pager, 1)), YELLOW));
	}

	static ImageView page(ViewPager pager, int index) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// ViewPager's child order is not page order. Page i sits at a left offset of i times
			// the width, so the page is found by its offset. The result is null if that page is
			// not laid out.
			if (child.getLeft() == index * pager.getWidth()) {
				return (ImageView) child;
			}
		}
		return null;
	}

	/** A finger dragged from right to left across the pager. */
	static void swipeLeft(ViewGroup pager) {
		long down = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f;
		// Several MOVE events are needed to pass the touch slop before the pager starts dragging.
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		// There are ten steps of 8% of the width, 10 ms apart, ending at 10% of the width. That is
		// 80% leftwards, well past half a page, so the pager settles on the next page.
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					from - i * pager.getWidth() * 0.08f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP,
				from - pager.getWidth() * 0.8f, y, 0));
	}
}
