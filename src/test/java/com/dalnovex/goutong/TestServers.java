package com.dalnovex.goutong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

	private static final List<Process> backends = new ArrayList<>();

	/**
	 * Starts another backend (stubs/backend) on a free port with the shared seed changed by edit,
	 * and dataDir as its GOUTONG_DATA_DIR (its files under dataDir/backend/files). Returns its
	 * address for GTPreferenceProperties.PROP_REST_SERVER; stopBackends() ends it.
	 */
	public static String startBackend(File dataDir, Consumer<JsonObject> edit) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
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
