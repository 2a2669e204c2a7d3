/*
 * Stand-in for the app's backend server, which can't be had.
 * Store: the server's state. The static parts (cities with their services and contacts, jokes,
 * prizes, tags, the app's version, the draw cycle) come from seed.json at every start; what the
 * calls create (users, SMS codes, questions, answers, wins, roster, phone books) lives in State,
 * which is seeded with the seed's fun questions and saved to <data>/backend/state.json.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

	static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	// ---------------------------------------------------------------- seed (read-only)

	public static class Seed {
		Version version;
		SystemAccount systemAccount;
		int dailyClicks;
		/** How long a city question takes answers; a help card counts it down from create_time. */
		int answerWindowMinutes;
		Map<String, Integer> awards = new LinkedHashMap<>();
		Map<String, String> awardText = new LinkedHashMap<>();
		List<Integer> drawCycle = new ArrayList<>();
		int defaultCityCode;
		Map<String, Integer> phonePrefixCity = new LinkedHashMap<>();
		Map<String, City> cities = new LinkedHashMap<>();
		List<Tag> tags = new ArrayList<>();
		List<Joke> jokes = new ArrayList<>();
		List<Activity> activities = new ArrayList<>();
		List<Prize> prizes = new ArrayList<>();
		List<FunQuestion> funQuestions = new ArrayList<>();
	}

	public static class Version {
		String version_id, client_os, upgrand_desc, client_desc, apk;
		int forced;
	}

	public static class SystemAccount {
		String name, password;
	}

	public static class City {
		String name;
		List<CityService> services = new ArrayList<>();
		List<CityContact> contacts = new ArrayList<>();
	}

	public static class CityService {
		int id, clickPoints, sortNumber, city_code, homeType;
		String name, descs, imageUrl, customerNumber, osPackage, homePage, sortIndex, provider;
		long createTime;
	}

	public static class CityContact {
		int id, isOpen, city_code, sortNumber;
		String name, phone, duty, address, imageUrl, customerNumber, sortIndex;
		long createTime;
	}

	public static class Tag {
		int id;
		String type_name;
	}

	public static class Joke {
		int joke_id;
		String title, content, img_url, create_time, user_id;
	}

	public static class Activity {
		int id, client_status;
		String activity_name, image_url, image_desc, create_time;
	}

	public static class Prize {
		int prize_id, activity_id, prize_cost, is_virtual, count;
		String prize_name, prize_description, winprize_description, img_url, prize_start_date,
				prize_end_date, expiry_date;
	}

	// ---------------------------------------------------------------- state (persisted)

	public static class User {
		String userId, phoneNum, password, ticket, nickName, sex = "", cityCode, cityName,
				email = "", communityCode, status = "Verified", createTime, updateTime;
		String likeIds = "";
		int buz_user;
		boolean black;
		int coins, points, draws;
		String clickDay = "";
		Set<String> awarded = new HashSet<>();
	}

	public static class Sms {
		String phone, code, businessType;
		long expires;
	}

	public static class FunQuestion {
		int id, status = 1;
		String user_id = "", show_name = "", phone_num = "", content, flag = "", submit_time,
				update_time, last_answer = "", look_time = "";
	}

	public static class FunAnswer {
		int id, user_type;
		String question_id, user_id, answer_content, show_name, phone_num, create_time;
	}

	public static class Delivery {
		int question_id;
		String user_id, create_time, look_time;
	}

	public static class JokeWin {
		int joke_id;
		String user_id, create_time;
	}

	public static class Win {
		int id, prize_id;
		String prize_certificatenum, user_id, winprize_time, redeem_time;
		boolean redeemed;
	}

	public static class CityQuestion {
		int id, pushCount, isTop, is_accept, price, solve_status, review_status = 1,
				simple_question, answer_count, city_code;
		String user_id, phone_num = "", nick_name = "", city_name = "", content = "", address = "",
				x = "", y = "", topUpdateTime = "", image_url = "", create_time,
				timeRemaining = "", show_count = "0", question_scope = "0";
	}

	public static class CityAnswer {
		int id, is_accept, price, screening_number, is_top, user_type, citything_id;
		String user_id, phone_num, nick_name, city_name = "", answer_content, create_time,
				top_time = "";
	}

	public static class RosterItem {
		String owner, rosterName, subAsk = "0", remarks = "", delstatus = "0", source = "",
				verifyMsg = "";
		long ts;
	}

	public static class Log {
		String what, user_id, ref, time;
	}

	public static class State {
		long seq = 1000;
		long rosterClock;
		Map<String, User> users = new LinkedHashMap<>();
		Map<String, Sms> sms = new LinkedHashMap<>();
		List<FunQuestion> funQuestions = new ArrayList<>();
		List<FunAnswer> funAnswers = new ArrayList<>();
		List<Delivery> deliveries = new ArrayList<>();
		List<JokeWin> jokeWins = new ArrayList<>();
		List<Win> wins = new ArrayList<>();
		List<CityQuestion> cityQuestions = new ArrayList<>();
		List<CityAnswer> cityAnswers = new ArrayList<>();
		List<RosterItem> roster = new ArrayList<>();
		Map<String, List<String>> phoneBooks = new LinkedHashMap<>();
		Map<String, List<String>> pendingUploads = new LinkedHashMap<>();
		List<Log> logs = new ArrayList<>();
	}

	final Seed seed;
	final State st;
	final File stateFile;
	final File filesDir;

	Store(File seedFile, File dataDir) throws IOException {
		seed = GSON.fromJson(Files.readString(seedFile.toPath(), StandardCharsets.UTF_8), Seed.class);
		stateFile = new File(dataDir, "state.json");
		filesDir = new File(dataDir, "files");
		filesDir.mkdirs();
		if (stateFile.isFile()) {
			st = GSON.fromJson(Files.readString(stateFile.toPath(), StandardCharsets.UTF_8), State.class);
		} else {
			st = new State();
			for (FunQuestion q : seed.funQuestions) {
				q.submit_time = q.update_time = now();
				st.funQuestions.add(q);
			}
			save();
		}
	}

	void save() {
		try {
			File tmp = new File(stateFile.getPath() + ".tmp");
			Files.writeString(tmp.toPath(), GSON.toJson(st), StandardCharsets.UTF_8);
			Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			System.err.println("could not save state: " + e);
		}
	}

	static String now() {
		return fmt(System.currentTimeMillis());
	}

	static String fmt(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	static long parse(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	int nextId() {
		return (int) ++st.seq;
	}

	// ---------------------------------------------------------------- lookups

	/** A user by server id or by phone number. */
	User user(String idOrPhone) {
		if (idOrPhone == null || idOrPhone.isEmpty()) {
			return null;
		}
		User u = st.users.get(idOrPhone);
		if (u != null) {
			return u;
		}
		for (User x : st.users.values()) {
			if (idOrPhone.equals(x.phoneNum)) {
				return x;
			}
		}
		return null;
	}

	User byCommunityCode(String code) {
		for (User x : st.users.values()) {
			if (code.equals(x.communityCode)) {
				return x;
			}
		}
		return null;
	}

	City city(Object code) {
		return seed.cities.get(String.valueOf(code));
	}

	String cityName(String code) {
		City c = city(code);
		return c == null ? "" : c.name;
	}

	FunQuestion funQuestion(String id) {
		for (FunQuestion q : st.funQuestions) {
			if (String.valueOf(q.id).equals(id)) {
				return q;
			}
		}
		return null;
	}

	CityQuestion cityQuestion(String id) {
		for (CityQuestion q : st.cityQuestions) {
			if (String.valueOf(q.id).equals(id)) {
				return q;
			}
		}
		return null;
	}

	CityAnswer cityAnswer(String id) {
		for (CityAnswer a : st.cityAnswers) {
			if (String.valueOf(a.id).equals(id)) {
				return a;
			}
		}
		return null;
	}

	Joke joke(String id) {
		for (Joke j : seed.jokes) {
			if (String.valueOf(j.joke_id).equals(id)) {
				return j;
			}
		}
		return null;
	}

	Prize prize(int id) {
		for (Prize p : seed.prizes) {
			if (p.prize_id == id) {
				return p;
			}
		}
		return null;
	}

	Win win(String certificate) {
		for (Win w : st.wins) {
			if (w.prize_certificatenum.equals(certificate)) {
				return w;
			}
		}
		return null;
	}

	RosterItem roster(String owner, String friend) {
		for (RosterItem r : st.roster) {
			if (r.owner.equals(owner) && r.rosterName.equals(friend)) {
				return r;
			}
		}
		return null;
	}

	void log(String what, String userId, String ref) {
		Log l = new Log();
		l.what = what;
		l.user_id = userId;
		l.ref = ref;
		l.time = now();
		st.logs.add(l);
	}

	/** Lottery clicks, topped up to the daily quota on the first call of each day. */
	int clicks(User u) {
		String today = now().substring(0, 10);
		if (!today.equals(u.clickDay)) {
			u.clickDay = today;
			u.coins = Math.max(u.coins, seed.dailyClicks);
		}
		return u.coins;
	}

	/** Awards the seed's points for a once-only action; returns the amount (0 when none). */
	int awardOnce(User u, String action) {
		if (u == null || u.awarded.contains(action)) {
			return 0;
		}
		int n = seed.awards.getOrDefault(action, 0);
		u.awarded.add(action);
		u.coins += n;
		u.points += n;
		return n;
	}

	int award(User u, String action) {
		int n = u == null ? 0 : seed.awards.getOrDefault(action, 0);
		if (n > 0) {
			u.coins += n;
			u.points += n;
		}
		return n;
	}

	// ---------------------------------------------------------------- files

	/** The client's avatar file name for a phone number (utils/FileUtil.getHeadPhoneName). */
	static String avatarName(String msisdn) {
		String[][] arr = {
				{ "b", "3", "i", "j", "m", "q", "8", "u", "x", "2" },
				{ "9", "d", "g", "k", "o", "0", "s", "v", "4", "y" },
				{ "a", "e", "h", "l", "7", "p", "t", "6", "w", "z" } };
		StringBuilder sb = new StringBuilder();
		for (String[] a : arr) {
			for (char c : msisdn.toCharArray()) {
				sb.append(a[c - '0']);
			}
		}
		return "co" + sb.substring(1, sb.length() - 2);
	}

	File file(String area, String path) {
		File root = new File(filesDir, area);
		File f = new File(root, path);
		try {
			if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return f;
	}

	void write(String area, String path, byte[] data) throws IOException {
		File f = file(area, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}
}
