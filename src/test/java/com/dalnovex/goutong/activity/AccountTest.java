/*
 * Drives the account screens end to end under Robolectric against the servers set up through
 * TestServers. It covers registration with an SMS code and an area choice, a refused code, a
 * password reset, logout, and a forced logout when the same account logs in over XMPP elsewhere.
 * Each test starts the app, clicks views by id, and waits for fragments, toasts or started
 * activities, because the replies arrive asynchronously. Some tests also call the backend directly
 * over HTTP to check what the server now holds.
 */
package com.dalnovex.goutong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.fragment.AreaSelectFragment;
import com.dalnovex.goutong.fragment.CaptchaFragment;
import com.dalnovex.goutong.fragment.ForgetPasswordFragment;
import com.dalnovex.goutong.fragment.LoginFragment;
import com.dalnovex.goutong.fragment.NewPasswordFragment;
import com.dalnovex.goutong.fragment.NicknameFragment;
import com.dalnovex.goutong.fragment.PersonalInfoFragment;
import com.dalnovex.goutong.fragment.RegistFragment;
import com.dalnovex.goutong.model.AreaModel;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;
import com.dalnovex.goutong.utils.SHA1;
import com.dalnovex.goutong.utils.SpUtils;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Register, reset a forgotten password, log out and be kicked out, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Looks only inside the fragment's own view, so the fragment must already have created its
	 * view.
	 */
	private static View view(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	private static void type(Fragment f, int id, String text) {
		((EditText) view(f, id)).setText(text);
	}

	/**
	 * Polls through TestServers.waitFor and compares against the latest toast only.
	 */
	private static void toast(String text) throws Exception {
		TestServers.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The login form of a new start, after which the login screen's link of that id opens. */
	private static SplashActivity loginFormThen(int link) throws Exception {
		TestServers.startApp();
		// setup() takes the activity through create, start and resume.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		view(SplashActivityTest.waitForFragment(splash, LoginFragment.class), link).performClick();
		return splash;
	}

	/** From the register form to the SMS code screen, the code sent; returns that screen. */
	private static Fragment registerFormToCode(SplashActivity splash, String phone) throws Exception {
		Fragment regist = SplashActivityTest.waitForFragment(splash, RegistFragment.class);
		// The first attempt uses the number without its leading digit, which the form rejects with
		// the toast below; the second uses the full number.
		type(regist, R.id.etUsername, phone.substring(1));
		type(regist, R.id.etPassword, "secret1");
		view(regist, R.id.btnRegist).performClick();
		toast("请填写11位手机号码!");
		type(regist, R.id.etUsername, phone);
		view(regist, R.id.btnRegist).performClick();
		Fragment code = SplashActivityTest.waitForFragment(splash, CaptchaFragment.class);
		// Waits until TestServers has a code recorded for the number, which the next steps type
		// in.
		TestServers.waitFor(() -> TestServers.smsCodeFor(phone));
		return code;
	}

	/**
	 * Walks the adapter by position rather than by visible child, so rows off screen are found
	 * too; fails the test if no row has that name.
	 */
	private static void clickArea(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((AreaModel) list.getAdapter().getItem(i)).getArea_name())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	@Test
	public void newPhoneRegistersWithACityFromTheAreaListAndLandsOnMain() throws Exception {
		String phone = TestServers.newPhone();
		SplashActivity splash = loginFormThen(R.id.btn_register);
		Fragment code = registerFormToCode(splash, phone);
		type(code, R.id.etCaptcha, TestServers.smsCodeFor(phone));
		view(code, R.id.btnNext).performClick();

		Fragment nick = SplashActivityTest.waitForFragment(splash, NicknameFragment.class);
		// The city of the phone number (CW0138), named from the area database.
		assertEquals("上海市 上海市 ", ((TextView) view(nick, R.id.etSelectCity)).getText().toString());
		view(nick, R.id.etSelectCity).performClick();
		Fragment area = SplashActivityTest.waitForFragment(splash, AreaSelectFragment.class);
		ListView list = (ListView) view(area, R.id.address_list);
		clickArea(list, "北京市");
		clickArea(list, "北京市");
		nick = SplashActivityTest.waitForFragment(splash, NicknameFragment.class);
		type(nick, R.id.etNickName, "小王");
		view(nick, R.id.btnSave).performClick();

		TestServers.mainStarted(splash);
		// The profile keeps the chosen city as an area code in its country field, not as the name
		// shown.
		assertEquals("110100", AccountListCache.getInstance(RuntimeEnvironment.getApplication()).getActiveProfile().getCountry());
	}

	@Test
	public void wrongSmsCodeIsRefused() throws Exception {
		String phone = TestServers.newPhone();
		SplashActivity splash = loginFormThen(R.id.btn_register);
		Fragment code = registerFormToCode(splash, phone);
		String right = TestServers.smsCodeFor(phone);
		// Picks a six-digit code that is sure to differ from the real one.
		type(code, R.id.etCaptcha, right.equals("000000") ? "111111" : "000000");
		view(code, R.id.btnNext).performClick();
		toast("验证码错误");
		// After the refusal the app stays on the code screen.
		assertTrue(SplashActivityTest.waitForFragment(splash, CaptchaFragment.class).isVisible());
	}

	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
		String phone = TestServers.newPhone();
		TestServers.registerUser(phone, "secret1");
		SplashActivity splash = loginFormThen(R.id.tvForgetPassword);
		Fragment forget = SplashActivityTest.waitForFragment(splash, ForgetPasswordFragment.class);
		// A fresh number is not registered, so this first attempt is refused before the real
		// number is typed.
		type(forget, R.id.etPhoneNum, TestServers.newPhone());
		view(forget, R.id.btnNext).performClick();
		toast("手机号尚未注册");
		type(forget, R.id.etPhoneNum, phone);
		view(forget, R.id.btnNext).performClick();

		Fragment first = SplashActivityTest.waitForFragment(splash, NewPasswordFragment.class);
		// Back while the code's countdown runs; it then runs out with the screen gone.
		TestServers.waitFor(() -> !view(first, R.id.btnGetCaptcha).isEnabled());
		splash.onBackPressed();
		// Runs 61 seconds of queued main-looper work at once, so the countdown's pending ticks
		// fire after the screen has left.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		forget = SplashActivityTest.waitForFragment(splash, ForgetPasswordFragment.class);
		type(forget, R.id.etPhoneNum, phone);
		view(forget, R.id.btnNext).performClick();

		Fragment reset = SplashActivityTest.waitForFragment(splash, NewPasswordFragment.class);
		// The disabled button marks the countdown that requesting the code starts.
		TestServers.waitFor(() -> !view(reset, R.id.btnGetCaptcha).isEnabled());
		type(reset, R.id.etCaptcha, TestServers.smsCodeFor(phone));
		type(reset, R.id.etNewPassword, "secret2");
		view(reset, R.id.btnNext).performClick();
		TestServers.mainStarted(splash);
		// The stored password is its digest, not the text.
		assertEquals(SHA1.getDigestOfString("secret2".getBytes()), SpUtils.getStringToSp(splash, "psw"));
		assertTrue(login(phone, "secret2").contains("\"000000\""));
		assertTrue(login(phone, "secret1").contains("\"010005\""));
	}

	/**
	 * Posts a CW0129 call to the basic URL, with the password sent as its SHA1 digest like the
	 * stored one, and returns the raw reply text for callers to search.
	 */
	private static String login(String phone, String password) throws Exception {
		return HttpUtils.doPost(GTServerConfig.getBasicUrl(), "CW0129", "{}", "{\"USERNAME\":\"" + phone
				+ "\",\"PASSWORD\":\"" + SHA1.getDigestOfString(password.getBytes()) + "\"}");
	}

	@Test
	public void logoutFromPersonalInfoReturnsToTheLoginForm() throws Exception {
		MainActivity main = TestServers.newUserOnMainScreen(TestServers.newPhone());
		main.findViewById(R.id.rlSelf).performClick();
		// The head view of the self tab is waited for and clicked, which opens personal info.
		TestServers.waitFor(() -> (View) main.findViewById(R.id.rivHead)).performClick();
		// The lambda yields the fragment only when it is PersonalInfoFragment and its view exists.
		Fragment info = TestServers.waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			return f instanceof PersonalInfoFragment && f.getView() != null ? f : null;
		});
		view(info, R.id.logout_button).performClick();

		// Logout must start SplashActivity and clear the active profile; a splash built from that
		// intent must then reach the login form.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertNull(AccountListCache.getInstance(main).getActiveProfile());
		SplashActivityTest.waitForFragment(Robolectric.buildActivity(SplashActivity.class, next).setup().get(),
				LoginFragment.class);
	}

	@Test
	public void secondLoginOfTheSameUserElsewhereKicksTheFirstOut() throws Exception {
		String phone = TestServers.newPhone();
		MainActivity main = TestServers.newUserOnMainScreen(phone);
		String reply = login(phone, "secret1");
		// Pulls the accessTicket value out of the reply text with a regex; it is then used as the
		// XMPP login password.
		String ticket = reply.replaceAll(".*\"accessTicket\":\"([^\"]+)\".*", "$1");
		// A plain Smack connection to localhost on port 5222, with SASL and TLS off, acting as a
		// second device.
		ConnectionConfiguration cfg = new ConnectionConfiguration("localhost", 5222, "localhost");
		cfg.setSASLAuthenticationEnabled(false);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection elsewhere = new XMPPConnection(cfg);
		try {
			elsewhere.connect();
			elsewhere.login(phone, ticket, "GT");
			// The first device learns of the conflict from an activity start that carries
			// show_conflict_dialog, and its account is cleared.
			Intent next = TestServers.waitFor(() -> shadowOf(main).getNextStartedActivity());
			assertTrue(next.getBooleanExtra("show_conflict_dialog", false));
			assertNull(AccountListCache.getInstance(main).getActiveProfile());
			// A splash built from that intent shows the conflict dialog, whose message is compared
			// with the string resource.
			Robolectric.buildActivity(SplashActivity.class, next).setup();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.login_in_another_device),
					shadowOf(dialog).getMessage().toString());
		} finally {
			// Disconnecting in finally keeps a failed assertion from leaving the second session
			// open.
			elsewhere.disconnect();
		}
	}
}
