package com.dalnovex.goutong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the tests need of the servers that stubs/start-servers.sh starts: the SMS codes that the
 * backend logs, and a wait that runs the main looper while background work goes on.
 */
public class TestServers {

	public static String smsCodeFor(String phone) throws Exception {
		String dir = System.getenv().getOrDefault("GOUTONG_DATA_DIR", "/tmp/goutong-servers");
		String log = new String(Files.readAllBytes(new File(dir, "backend.log").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(log);
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** A phone number that no earlier run has registered. */
	public static String newPhone() {
		return "139" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
