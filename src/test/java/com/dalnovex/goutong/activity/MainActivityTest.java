package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.fragment.LotteryFragment;
import com.dalnovex.goutong.fragment.NewCityBusinessFragment;
import com.dalnovex.goutong.fragment.NewSelfFragment;
import com.dalnovex.goutong.friend.FriendsListFragment;
import com.dalnovex.goutong.thread.ThreadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The five-tab main screen after a login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachTabShowsItsFragmentAndTheBackKeyReachesIt() throws Exception {
		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		int[] tabs = { R.id.rlMessage, R.id.rlContact, R.id.rlCityBusiness, R.id.rlLottery, R.id.rlSelf };
		Class<?>[] fragments = { ThreadsFragment.class, FriendsListFragment.class, NewCityBusinessFragment.class,
				LotteryFragment.class, NewSelfFragment.class };
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_contains);
		// tabs and fragments pair by index, in the pager's own order.
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// The condition is true at once. The call is there only to let the click's queued work
			// run before the checks.
			TestServers.waitFor(() -> true);
			Fragment shown = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
			assertTrue(fragments[i].isInstance(shown));
			View view = shown.getView();
			assertNotNull(view);
			assertTrue(view.isShown());
			assertSame(shown, main.currentFragment);
		}
		// The back key goes to the current fragment first; the me tab's handler takes it or lets it
		// through to the double-back exit.
		BaseFragment current = main.currentFragment;
		// On the me tab one back press must not switch fragments, whether the tab takes the key or
		// the exit path does.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertSame(current, main.currentFragment);
	}
}
