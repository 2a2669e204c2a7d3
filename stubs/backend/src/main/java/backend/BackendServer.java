/*
 * Stand-in for the app's backend server, which can't be had.
 * A small working replacement that speaks the protocol of shared/gaps/server-protocol.md on
 * http://127.0.0.1:<port>/ (default 8180):
 *   POST /<anything>/CWxxxx    a transaction, by the last path segment (fallback head.transCode);
 *                              the reply is {"head":{"rtnCode":"000000","rtnMsg":""},"body":...}
 *   GET|POST /avatar/<name>    stored avatars (FileUtil.getImageName names)
 *   GET|POST /img/<path>       stored images (prizes, jokes, city question photos, certificates)
 *   GET /apk/goutong.apk       the update file (Content-Length, Range/206)
 *   GET /home/wap/coin.html    the "how to earn coins" page, from the seed's awards
 *   /razor...                  analytics: answers 200
 * Added transaction code: CW0235 posts a city question (the client has none; see CityCodes).
 * Usage: BackendServer [port] [seed.json]; state and files go under $GOUTONG_DATA_DIR/backend
 * (default /tmp/goutong-servers/backend). XMPP: prosody at localhost:5222 (stubs/prosody;
 * $GOUTONG_XMPP_PORT moves the port).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

	/** A business error: answered as HTTP 200 with this rtnCode. */
	static class Fail extends Exception {
		final String code;
		final Object body;

		Fail(String code, String msg) {
			this(code, msg, new JsonObject());
		}

		Fail(String code, String msg, Object body) {
			super(msg);
			this.code = code;
			this.body = body;
		}
	}

	/** One transaction call. */
	static class Call {
		String code, baseUrl;
		JsonObject head = new JsonObject(), body = new JsonObject();

		String s(String key) {
			JsonElement e = body.get(key);
			if (e == null || e.isJsonNull()) {
				return "";
			}
			return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		int i(String key, int def) {
			try {
				return Integer.parseInt(s(key).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	interface Code {
		Object run(Call c) throws Exception;
	}

	static final com.google.gson.Gson COMPACT = new com.google.gson.Gson();

	final Store store;
	final Xmpp xmpp;
	final Map<String, Code> codes = new HashMap<>();

	BackendServer(Store store, Xmpp xmpp) {
		this.store = store;
		this.xmpp = xmpp;
		new AccountCodes(this).register(codes);
		new DrawCodes(this).register(codes);
		new CityCodes(this).register(codes);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
		File seed = args.length > 1 ? new File(args[1]) : defaultSeed();
		String data = System.getenv("GOUTONG_DATA_DIR");
		File dataDir = new File(data == null || data.isEmpty() ? "/tmp/goutong-servers" : data, "backend");
		dataDir.mkdirs();
		Store store = new Store(seed, dataDir);
		Store.SystemAccount sys = store.seed.systemAccount;
		String xport = System.getenv("GOUTONG_XMPP_PORT");
		Xmpp xmpp = new Xmpp("localhost", xport == null || xport.isEmpty() ? 5222 : Integer.parseInt(xport),
				"localhost", sys.name, sys.password);
		BackendServer server = new BackendServer(store, xmpp);
		server.seedImages();
		xmpp.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
		System.out.println("backend listening on http://127.0.0.1:" + port + "/ (seed " + seed
				+ ", data " + dataDir + ")");
	}

	static File defaultSeed() throws Exception {
		File classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File f = new File(classes.getParentFile().getParentFile(), "seed.json");
		return f.isFile() ? f : new File("stubs/backend/seed.json");
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] req = ex.getRequestBody().readAllBytes();
			Matcher m = Pattern.compile("/(CW\\d{4})/?$").matcher(path);
			boolean isCode = m.find();
			if (isCode || ex.getRequestMethod().equals("POST") && !path.startsWith("/avatar/")
					&& !path.startsWith("/img/") && !path.startsWith("/razor")) {
				transaction(ex, isCode ? m.group(1) : null, new String(req, StandardCharsets.UTF_8));
			} else if (path.startsWith("/avatar/")) {
				sendFile(ex, store.file("avatar", path.substring(8)), "image/jpeg");
			} else if (path.startsWith("/img/")) {
				sendFile(ex, store.file("img", path.substring(5)), null);
			} else if (path.equals("/apk/goutong.apk")) {
				sendFile(ex, store.file("apk", store.seed.version.apk), "application/vnd.android.package-archive");
			} else if (path.startsWith("/razor")) {
				send(ex, 200, "application/json", "{\"flag\":1}".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/home/wap/coin.html")) {
				send(ex, 200, "text/html; charset=UTF-8", coinPage().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	void transaction(HttpExchange ex, String code, String text) throws IOException {
		Call c = new Call();
		String rtnCode = "000000", rtnMsg = "";
		Object body;
		try {
			JsonElement parsed = text.isBlank() ? new JsonObject() : lenient(text);
			if (parsed.isJsonObject() && parsed.getAsJsonObject().has("body")) {
				JsonObject o = parsed.getAsJsonObject();
				if (o.get("head") != null && o.get("head").isJsonObject()) {
					c.head = o.getAsJsonObject("head");
				}
				JsonElement b = o.get("body");
				if (b.isJsonPrimitive()) {
					b = lenient(b.getAsString());
				}
				if (b.isJsonObject()) {
					c.body = b.getAsJsonObject();
				}
			} else if (parsed.isJsonObject()) {
				c.body = parsed.getAsJsonObject();
			}
			if (code == null && c.head.has("transCode")) {
				code = c.head.get("transCode").getAsString();
			}
			c.code = code;
			String host = ex.getRequestHeaders().getFirst("Host");
			c.baseUrl = "http://" + (host == null ? "127.0.0.1" : host) + "/";
			Code handler = codes.get(code);
			if (handler == null) {
				throw new Fail("999998", "unknown transaction code " + code);
			}
			synchronized (store) {
				try {
					body = handler.run(c);
				} finally {
					store.save();
				}
			}
			if (body == null) {
				body = new JsonObject();
			}
		} catch (Fail f) {
			rtnCode = f.code;
			rtnMsg = f.getMessage();
			body = f.body;
		} catch (Exception e) {
			e.printStackTrace();
			rtnCode = "999999";
			rtnMsg = String.valueOf(e);
			body = new JsonObject();
		}
		JsonObject reply = new JsonObject();
		JsonObject head = new JsonObject();
		head.addProperty("rtnCode", rtnCode);
		head.addProperty("rtnMsg", rtnMsg);
		reply.add("head", head);
		reply.add("body", body instanceof JsonElement ? (JsonElement) body : Store.GSON.toJsonTree(body));
		String out = COMPACT.toJson(reply); // leaves out null members (an absent ptv)
		System.out.println(code + " " + c.body + " -> " + (out.length() > 600 ? out.substring(0, 600) + "..." : out));
		send(ex, 200, "application/json; charset=UTF-8", out.getBytes(StandardCharsets.UTF_8));
	}

	static JsonElement lenient(String text) {
		JsonReader r = new JsonReader(new StringReader(text));
		r.setLenient(true);
		return JsonParser.parseReader(r);
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/** Serves a stored file with an exact Content-Length; a GET with Range gets 206. */
	static void sendFile(HttpExchange ex, File f, String type) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
		if (m != null && m.matches() && len > 0) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, len - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) {
					to = Math.min(to, Long.parseLong(m.group(2)));
				}
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().set("Content-Type", type != null ? type
				: f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
		long count = to - from + 1;
		ex.sendResponseHeaders(status, count == 0 ? -1 : count);
		if (ex.getRequestMethod().equals("HEAD") || count == 0) {
			return;
		}
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
			raf.seek(from);
			byte[] buf = new byte[65536];
			while (count > 0) {
				int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) {
					break;
				}
				os.write(buf, 0, n);
				count -= n;
			}
		}
	}

	// ---------------------------------------------------------------- pages and images

	String coinPage() {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>赚金币</title></head><body><h3>赚金币</h3><ul>");
		sb.append("<li>每天抽奖次数: ").append(store.seed.dailyClicks).append("</li>");
		sb.append("<li>回答被采纳: +悬赏金币</li>");
		for (Map.Entry<String, Integer> e : store.seed.awards.entrySet()) {
			if (e.getValue() > 0) {
				sb.append("<li>").append(store.seed.awardText.getOrDefault(e.getKey(), e.getKey()))
						.append(": +").append(e.getValue()).append("</li>");
			}
		}
		return sb.append("</ul></body></html>").toString();
	}

	/** Writes a plain placeholder picture for each seed image that has no file yet. */
	void seedImages() throws IOException {
		java.util.List<String> paths = new java.util.ArrayList<>();
		for (Store.Joke j : store.seed.jokes) {
			paths.add(j.img_url);
		}
		for (Store.Prize p : store.seed.prizes) {
			paths.add(p.img_url);
		}
		for (Store.Activity a : store.seed.activities) {
			paths.add(a.image_url);
		}
		for (Store.City c : store.seed.cities.values()) {
			for (Store.CityService s : c.services) {
				paths.add(s.imageUrl);
			}
			for (Store.CityContact s : c.contacts) {
				paths.add(s.imageUrl);
			}
		}
		for (String p : paths) {
			File f = p == null || p.isEmpty() ? null : store.file("img", p);
			if (f != null && !f.exists()) {
				BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
				Color col = new Color(p.hashCode() & 0xffffff);
				for (int y = 0; y < 96; y++) {
					for (int x = 0; x < 96; x++) {
						img.setRGB(x, y, col.getRGB());
					}
				}
				store.write("img", p, png(img));
			}
		}
	}

	/** A striped picture that encodes a certificate number's digits (stands in for its QR code). */
	static byte[] certificateImage(String number) throws IOException {
		int w = 8 + number.length() * 12, h = 60;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			int d = x < 4 || x >= w - 4 ? -1 : number.charAt((x - 4) / 12) - '0';
			int bit = (x - 4) % 12;
			boolean black = d >= 0 && bit < 10 && ((d >> (bit / 3)) & 1) == 1 || bit == 10 && d >= 0;
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, black ? 0 : 0xffffff);
			}
		}
		return png(img);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- shared helpers for the codes

	static JsonObject page(java.util.List<?> all, Call c) {
		int size = Math.max(1, c.i("pageSize", 10));
		int no = Math.max(1, c.i("pageNo", 1));
		int total = all.size();
		JsonObject p = new JsonObject();
		p.addProperty("pageNo", no);
		p.addProperty("pageSize", size);
		p.addProperty("totalPage", (total + size - 1) / size);
		p.addProperty("totalRecord", total);
		int from = Math.min(total, (no - 1) * size), to = Math.min(total, from + size);
		p.add("resultList", Store.GSON.toJsonTree(all.subList(from, to)));
		return p;
	}

	static JsonObject ptv(int points, String desc, String code) {
		if (points <= 0) {
			return null;
		}
		JsonObject p = new JsonObject();
		p.addProperty("points_count", String.valueOf(points));
		p.addProperty("points_desc", desc);
		p.addProperty("points_code", code);
		p.addProperty("points_max", String.valueOf(points));
		return p;
	}

	Store.User needUser(String idOrPhone) throws Fail {
		Store.User u = store.user(idOrPhone);
		if (u == null) {
			throw new Fail("010006", "用户不存在");
		}
		return u;
	}

	/** Decodes Base64 that may hold line breaks. */
	static byte[] base64(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
