package com.dalnovex.goutong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.activity.SplashActivity;
import com.dalnovex.goutong.activity.SplashActivityTest;
import com.dalnovex.goutong.fragment.LoginFragment;

import com.dalnovex.goutong.dbadpter.AccountPropertiesDbAdapter;
import com.dalnovex.goutong.fragment.GuideFrament;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.HttpUtils;
import com.dalnovex.goutong.utils.SHA1;
import com.dalnovex.goutong.xmpp.XmppDaemonService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the tests need of the servers that stubs/start-servers.sh starts: the SMS codes that the
 * backend logs, and a wait that runs the main looper while background work goes on; and backends of
 * a test's own, for seed data that the shared one does not have.
 */
public class TestServers {

	/**
	 * Processes from startBackend, kept so that stopBackends can end and wait for each one.
	 */
	private static final List<Process> backends = new ArrayList<>();

	/**
	 * Starts another backend (stubs/backend) on a free port with the shared seed changed by edit,
	 * and dataDir as its GOUTONG_DATA_DIR (its files under dataDir/backend/files). Returns its
	 * address for GTPreferenceProperties.PROP_REST_SERVER; stopBackends() ends it.
	 */
	public static String startBackend(File dataDir, Consumer<JsonObject> edit) throws Exception {
		int port;
		// Port 0 asks for any free port. The socket is closed again so that the backend can bind
		// the port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		// The edit runs before the account name is set, so the name is always "admin" plus the
		// port, whatever the edit does.
		edit.accept(seed);
		// Its own system account, so that it does not log the shared backend's out of the XMPP server.
		seed.getAsJsonObject("systemAccount").addProperty("name", "admin" + port);
		File seedFile = new File(dataDir, "seed.json");
		Files.write(seedFile.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder("mvn", "-q", "-f", "stubs/backend/pom.xml", "compile", "exec:java",
				"-Dexec.args=" + port + " " + seedFile.getAbsolutePath());
		pb.environment().put("GOUTONG_DATA_DIR", dataDir.getAbsolutePath());
		Process p = pb.redirectErrorStream(true).redirectOutput(new File(dataDir, "backend.log")).start();
		backends.add(p);
		// Up to 600 tries, 200 ms apart (about 120 s). It stops early if the process exits, and
		// the first accepted connection means the backend is listening.
		for (int i = 0; i < 600 && p.isAlive(); i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return "http://127.0.0.1:" + port + "/";
			} catch (java.io.IOException e) {
				Thread.sleep(200);
			}
		}
		throw new AssertionError("backend did not start, see " + new File(dataDir, "backend.log"));
	}

	public static void stopBackends() throws InterruptedException {
		for (Process p : backends) {
			p.destroy();
			p.waitFor();
		}
		backends.clear();
	}

	public static String smsCodeFor(String phone) throws Exception {
		// The shared backend logs under GOUTONG_DATA_DIR, or /tmp/goutong-servers when that is
		// unset.
		String dir = System.getenv().getOrDefault("GOUTONG_DATA_DIR", "/tmp/goutong-servers");
		String log = new String(Files.readAllBytes(new File(dir, "backend.log").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(log);
		String code = null;
		// The last match wins, so after a resend the newest code is returned.
		while (m.find()) {
			code = m.group(1);
		}
		// Null until a code is logged, which lets waitFor poll on this.
		return code;
	}

	/** A phone number that no earlier run has registered. */
	public static String newPhone() {
		// Example: nanoTime 12345678901234 gives 78901234, so "13978901234"; the padding keeps 11
		// digits when the remainder is small.
		return "139" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	/** Registers a user on the backend through the app's transport, as the register screens do. */
	public static void registerUser(String phone, String password) throws Exception {
		// CW0001 makes the backend log an SMS code; it must come first so that smsCodeFor finds
		// one for CW0130.
		HttpUtils.doPost(GTServerConfig.getVerifyUrl(), "CW0001", "{}",
				"{\"PHONE_NUM\":\"" + phone + "\",\"BUSINESS_TYPE\":\"01\"}");
		// The password is sent as its SHA1 digest. The nickname is "n" plus digits 8 to 11 of the
		// phone.
		String reply = HttpUtils.doPost(GTServerConfig.getBasicUrl(), "CW0130", "{}", "{\"PHONE_NUM\":\"" + phone
				+ "\",\"PASSWORD\":\"" + SHA1.getDigestOfString(password.getBytes()) + "\",\"NICKNAME\":\"n"
				+ phone.substring(7) + "\",\"VCODE\":\"" + smsCodeFor(phone) + "\",\"CITY_CODE\":\"110100\"}");
		// "000000" marks success in the backend's replies.
		if (!reply.contains("000000")) {
			throw new AssertionError(reply);
		}
	}

	/**
	 * What Android does for the app and Robolectric doesn't: the app's XMPP service is created and
	 * bound when the app binds it. The guide counts as seen.
	 */
	public static XmppDaemonService startApp() throws Exception {
		resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		XmppDaemonService service = Robolectric.buildService(XmppDaemonService.class).create().get();
		// From now on, bindService for this component returns this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, XmppDaemonService.class), service.onBind(null));
		// With the guide marked finished, the splash goes on to the login form.
		AccountPropertiesDbAdapter.getInstance(app).updateProperty(GuideFrament.GUIDE_IS_FINISH, 1);
		return service;
	}

	/**
	 * Robolectric gives each test a new application but keeps the classes: the app's singletons
	 * (static fields of their own type) would still hold the last test's context and data.
	 */
	public static void resetSingletons() throws Exception {
		java.nio.file.Path root = new File("target/classes").toPath();
		for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) Files.walk(root)::iterator) {
			String name = root.relativize(p).toString();
			// Only the app's own classes are reset.
			if (!name.endsWith(".class") || !name.startsWith("com/dalnovex")) {
				continue;
			}
			// Loaded without initializing, so no static initializer of the app runs here.
			Class<?> c = Class.forName(name.replace('/', '.').replace(".class", ""), false,
					TestServers.class.getClassLoader());
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Clears static non-final fields whose type is the class or one of its supertypes.
				// Example: a static field of type AccountListCache in AccountListCache is cleared,
				// while a static String is not.
				if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
						&& f.getType().isAssignableFrom(c) && f.getType() != Object.class) {
					// Needed for private fields.
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Types the phone number and password into the login form of a new start, and logs in. */
	public static SplashActivity logIn(String phone, String password) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Fragment login = SplashActivityTest.waitForFragment(splash, LoginFragment.class);
		((EditText) login.getView().findViewById(R.id.et_username)).setText(phone);
		((EditText) login.getView().findViewById(R.id.et_password)).setText(password);
		login.getView().findViewById(R.id.btn_login).performClick();
		return splash;
	}

	/** The intent with which the splash starts MainActivity. */
	public static Intent mainStarted(final SplashActivity splash) throws Exception {
		return waitFor(() -> {
			Intent next = shadowOf(splash).getNextStartedActivity();
			// getNextStartedActivity takes each intent off the queue, so intents for other
			// activities started meanwhile are dropped.
			return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
		});
	}

	/** A new user, registered and logged in from the app's start, on the main screen. */
	public static MainActivity newUserOnMainScreen(String phone) throws Exception {
		registerUser(phone, "secret1");
		// Registration comes before startApp, whose reset does not touch the backend.
		startApp();
		Intent main = mainStarted(logIn(phone, "secret1"));
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	public static <T> T waitFor(Callable<T> condition) throws Exception {
		// Up to 1200 rounds of 50 ms, about a minute of sleep in all.
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			// Null and false count as not yet; any other value, true included, is returned.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
