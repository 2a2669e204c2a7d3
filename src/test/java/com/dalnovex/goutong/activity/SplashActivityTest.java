package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.fragment.GuideFrament;
import com.dalnovex.goutong.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** Runs the splash's timers and posted work until the fragment in llMain is of the given type. */
	public static Fragment waitForFragment(SplashActivity activity, Class<?> type) throws InterruptedException {
		// Up to 100 rounds of 100 ms, about ten seconds of real time, each draining the main
		// looper. The fragment must also have its view before it is returned.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.llMain);
			if (type.isInstance(f) && f.getView() != null) {
				return f;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " in llMain");
	}

	@Test
	public void firstStartShowsTheGuideThenTheLoginForm() throws Exception {
		// With no stored account the start goes to the guide rather than an automatic login.
		TestServers.resetSingletons();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity activity = controller.get();

		Fragment guide = waitForFragment(activity, GuideFrament.class);
		View go = guide.getView().findViewById(R.id.btnGo);
		// The last page of the guide shows the start button.
		((android.support.v4.view.ViewPager) guide.getView().findViewById(R.id.vpContainer)).setCurrentItem(2);
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();

		Fragment login = waitForFragment(activity, LoginFragment.class);
		EditText user = (EditText) login.getView().findViewById(R.id.et_username);
		assertTrue(user.isShown());
		// The shared backend's version is the app's own: no update was offered.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
