package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.model.ProfileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in over HTTP and XMPP, from the login form to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void registeredUserLogsInAndAgainOnTheNextStart() throws Exception {
		String phone = TestServers.newPhone();
		TestServers.registerUser(phone, "secret1");
		TestServers.startApp();

		TestServers.mainStarted(TestServers.logIn(phone, "secret1"));
		// The active profile is the account this login just stored, so its number must be the one
		// typed.
		ProfileModel profile = AccountListCache.getInstance(RuntimeEnvironment.getApplication()).getActiveProfile();
		assertEquals(phone, profile.getMsisdn());

		// The next start logs in with the stored ticket, without the form.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestServers.mainStarted(again);
	}

	@Test
	public void wrongPasswordShowsTheErrorAndNoMainActivity() throws Exception {
		String phone = TestServers.newPhone();
		TestServers.registerUser(phone, "secret1");
		TestServers.startApp();

		SplashActivity splash = TestServers.logIn(phone, "wrong");
		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// throwing before the first toast shows.
		TestServers.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("用户名或密码不正确"));
		assertNull(shadowOf(splash).getNextStartedActivity());
		// The refused login is not sent again and again, each time with its error.
		int shown = ShadowToast.shownToastCount();
		// About two seconds of real time with the main looper drained each pass, long enough for a
		// resent login to show its toast again; the count must not grow.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(shown, ShadowToast.shownToastCount());
	}
}
