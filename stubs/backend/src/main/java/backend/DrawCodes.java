/*
 * Stand-in for the app's backend server, which can't be had.
 * DrawCodes: coins and lottery draws, marquee and activity (section C of server-protocol.md),
 * fun Q&A (D), jokes (E), prizes and their certificates (F). A draw's outcome follows the
 * seed's drawCycle per user (1 fun question, 2 joke, 3 prize, 5 nothing).
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Code;
import backend.BackendServer.Fail;
import backend.Store.Delivery;
import backend.Store.FunAnswer;
import backend.Store.FunQuestion;
import backend.Store.Joke;
import backend.Store.JokeWin;
import backend.Store.Prize;
import backend.Store.User;
import backend.Store.Win;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrawCodes {

	final BackendServer srv;
	final Store store;

	DrawCodes(BackendServer srv) {
		this.srv = srv;
		this.store = srv.store;
	}

	void register(Map<String, Code> m) {
		m.put("CW0123", c -> new JsonPrimitive(store.clicks(srv.needUser(c.s("USER_ID")))));
		m.put("CW0202", c -> {
			JsonObject o = new JsonObject();
			o.addProperty("count", String.valueOf(store.clicks(srv.needUser(c.s("USER_ID")))));
			return o;
		});
		m.put("CW0204", this::draw);
		m.put("CW0201", this::marquee);
		m.put("CW0220", this::activities);
		m.put("CW0207", this::ask);
		m.put("CW0205", this::myQuestions);
		m.put("CW0213", this::deliveredQuestions);
		m.put("CW0206", this::questionThread);
		m.put("CW0208", this::answer);
		m.put("CW0214", this::close);
		m.put("CW0209", c -> jokeItem(needJoke(c.s("joke_id")), "", c));
		m.put("CW0212", this::myJokes);
		m.put("CW0211", c -> prizeDetail(needWin(c.s("prize_certificatenum"))));
		m.put("CW0233", this::myPrizes);
		m.put("CW0215", this::lookUpCertificate);
		m.put("CW0216", this::redeem);
	}

	// ---------------------------------------------------------------- lottery

	Object draw(Call c) throws Exception {
		User u = srv.needUser(c.s("USER_ID"));
		if (store.clicks(u) <= 0) {
			throw new Fail("010010", "今天的抽奖次数已用完");
		}
		List<Integer> cycle = store.seed.drawCycle;
		int type = cycle.isEmpty() ? 5 : cycle.get(u.draws % cycle.size());
		u.draws++;
		u.coins--;
		JsonObject o = new JsonObject();
		o.addProperty("info_id", "");
		o.addProperty("prize_cost", "");
		o.addProperty("title", "");
		o.addProperty("img_url", "");
		o.addProperty("description", "");
		o.addProperty("create_time", Store.now());
		if (type == 1 && !drawQuestion(u, o) || type == 2 && !drawJoke(u, o, c) || type == 3 && !drawPrize(u, o)
				|| type != 1 && type != 2 && type != 3) {
			type = 5;
		}
		o.addProperty("type", type);
		o.addProperty("click_count", u.coins);
		return o;
	}

	boolean drawQuestion(User u, JsonObject o) {
		Set<Integer> had = new LinkedHashSet<>();
		for (Delivery d : store.st.deliveries) {
			if (d.user_id.equals(u.userId)) {
				had.add(d.question_id);
			}
		}
		for (int i = store.st.funQuestions.size() - 1; i >= 0; i--) {
			FunQuestion q = store.st.funQuestions.get(i);
			if (q.status == 1 && !q.user_id.equals(u.userId) && !had.contains(q.id)) {
				Delivery d = new Delivery();
				d.question_id = q.id;
				d.user_id = u.userId;
				d.create_time = Store.now();
				d.look_time = "";
				store.st.deliveries.add(d);
				o.addProperty("info_id", String.valueOf(q.id));
				o.addProperty("title", q.content);
				o.addProperty("description", q.show_name);
				return true;
			}
		}
		return false;
	}

	boolean drawJoke(User u, JsonObject o, Call c) {
		List<Joke> jokes = store.seed.jokes;
		if (jokes.isEmpty()) {
			return false;
		}
		Joke pick = null;
		for (Joke j : jokes) {
			if (jokeWin(u, j.joke_id) == null) {
				pick = j;
				break;
			}
		}
		if (pick == null) {
			pick = jokes.get(u.draws % jokes.size());
			store.st.jokeWins.remove(jokeWin(u, pick.joke_id));
		}
		JokeWin w = new JokeWin();
		w.joke_id = pick.joke_id;
		w.user_id = u.userId;
		w.create_time = Store.now();
		store.st.jokeWins.add(w);
		o.addProperty("info_id", String.valueOf(pick.joke_id));
		o.addProperty("title", pick.title);
		o.addProperty("img_url", absolute(pick.img_url, c));
		o.addProperty("description", pick.content);
		return true;
	}

	JokeWin jokeWin(User u, int jokeId) {
		for (JokeWin w : store.st.jokeWins) {
			if (w.user_id.equals(u.userId) && w.joke_id == jokeId) {
				return w;
			}
		}
		return null;
	}

	int left(Prize p) {
		int n = p.count;
		for (Win w : store.st.wins) {
			if (w.prize_id == p.prize_id) {
				n--;
			}
		}
		return n;
	}

	boolean drawPrize(User u, JsonObject o) throws Exception {
		long now = System.currentTimeMillis();
		List<Prize> open = new ArrayList<>();
		for (Prize p : store.seed.prizes) {
			if (left(p) > 0 && Store.parse(p.prize_end_date) > now) {
				open.add(p);
			}
		}
		if (open.isEmpty()) {
			return false;
		}
		Prize p = open.get(u.draws % open.size());
		Win w = new Win();
		w.id = store.nextId();
		w.prize_id = p.prize_id;
		w.user_id = u.userId;
		w.winprize_time = Store.now();
		do {
			w.prize_certificatenum = String.format("%06d%06d", AccountCodes.RANDOM.nextInt(1000000),
					AccountCodes.RANDOM.nextInt(1000000));
		} while (store.win(w.prize_certificatenum) != null);
		store.write("img", "cert/" + w.prize_certificatenum + ".png", BackendServer.certificateImage(w.prize_certificatenum));
		store.st.wins.add(w);
		o.addProperty("info_id", w.prize_certificatenum);
		o.addProperty("title", p.prize_name);
		o.addProperty("img_url", p.img_url);
		o.addProperty("description", p.prize_description);
		return true;
	}

	Object marquee(Call c) {
		JsonArray a = new JsonArray();
		List<Win> wins = store.st.wins;
		for (int i = wins.size() - 1; i >= 0 && a.size() < 20; i--) {
			Win w = wins.get(i);
			Prize p = store.prize(w.prize_id);
			User u = store.user(w.user_id);
			JsonObject o = new JsonObject();
			o.addProperty("nick_name", u == null ? "" : u.nickName);
			o.addProperty("phone_num", u == null ? "" : u.phoneNum);
			o.addProperty("show_name", u == null ? "" : u.nickName);
			o.addProperty("user_id", w.user_id);
			o.addProperty("prize_name", p == null ? "" : p.prize_name);
			o.addProperty("prize_cost", p == null ? "" : String.valueOf(p.prize_cost));
			o.addProperty("winprize_time", w.winprize_time);
			a.add(o);
		}
		return a;
	}

	Object activities(Call c) {
		JsonObject o = new JsonObject();
		JsonArray avs = new JsonArray();
		for (Store.Activity a : store.seed.activities) {
			int total = 0;
			for (Prize p : store.seed.prizes) {
				if (p.activity_id == a.id) {
					total += left(p);
				}
			}
			JsonObject av = new JsonObject();
			av.addProperty("activity_name", a.activity_name);
			av.addProperty("total_prize_count", total);
			avs.add(av);
			if (!o.has("cav")) {
				o.add("cav", Store.GSON.toJsonTree(a));
			}
		}
		o.add("avs", avs);
		return o;
	}

	// ---------------------------------------------------------------- fun Q&A

	FunQuestion needQuestion(String id) throws Fail {
		FunQuestion q = store.funQuestion(id);
		if (q == null) {
			throw new Fail("010011", "问题不存在");
		}
		return q;
	}

	Object ask(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		if (c.s("QUESTION_CONTENT").trim().isEmpty()) {
			throw new Fail("010001", "问题不能为空");
		}
		FunQuestion q = new FunQuestion();
		q.id = store.nextId();
		q.user_id = u.userId;
		q.show_name = u.nickName;
		q.phone_num = u.phoneNum;
		q.content = c.s("QUESTION_CONTENT");
		q.submit_time = q.update_time = Store.now();
		store.st.funQuestions.add(q);
		JsonObject o = new JsonObject();
		o.addProperty("question_id", String.valueOf(q.id));
		o.add("ptv", BackendServer.ptv(store.award(u, "askFun"), "提问成功", "askFun"));
		return o;
	}

	/** A question as a list row, in the names that both CW0205 and CW0213 read. */
	JsonObject row(FunQuestion q) {
		JsonObject o = Store.GSON.toJsonTree(q).getAsJsonObject();
		o.addProperty("question_id", String.valueOf(q.id));
		o.addProperty("title", q.content);
		o.addProperty("nick_name", q.show_name);
		o.addProperty("create_time", q.submit_time);
		o.addProperty("look_time", q.update_time); // the clients' lists sort by it
		o.addProperty("show_times", 0);
		return o;
	}

	Object myQuestions(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		List<JsonObject> rows = new ArrayList<>();
		for (FunQuestion q : store.st.funQuestions) {
			if (q.user_id.equals(u.userId)) {
				rows.add(row(q));
			}
		}
		rows.sort(Comparator.comparing((JsonObject r) -> r.get("update_time").getAsString()).reversed());
		return BackendServer.page(rows, c);
	}

	Object deliveredQuestions(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		Set<Integer> ids = new LinkedHashSet<>();
		for (Delivery d : store.st.deliveries) {
			if (d.user_id.equals(u.userId)) {
				ids.add(d.question_id);
			}
		}
		for (FunAnswer a : store.st.funAnswers) {
			if (a.user_id.equals(u.userId)) {
				ids.add(Integer.parseInt(a.question_id));
			}
		}
		List<JsonObject> rows = new ArrayList<>();
		for (int id : ids) {
			FunQuestion q = store.funQuestion(String.valueOf(id));
			if (q != null && !q.user_id.equals(u.userId)) {
				JsonObject r = row(q);
				r.addProperty("content", q.last_answer);
				rows.add(r);
			}
		}
		rows.sort(Comparator.comparing((JsonObject r) -> r.get("update_time").getAsString()).reversed());
		return BackendServer.page(rows, c);
	}

	Object questionThread(Call c) throws Fail {
		FunQuestion q = needQuestion(c.s("QUESTION_ID"));
		JsonArray answers = new JsonArray();
		for (FunAnswer a : store.st.funAnswers) {
			if (a.question_id.equals(String.valueOf(q.id))) {
				answers.add(Store.GSON.toJsonTree(a));
			}
		}
		JsonObject o = new JsonObject();
		o.add("question", Store.GSON.toJsonTree(q));
		o.add("answer", answers);
		return o;
	}

	Object answer(Call c) throws Fail {
		FunQuestion q = needQuestion(c.s("QUESTION_ID"));
		User u = srv.needUser(c.s("USER_ID"));
		if (q.status != 1) {
			throw new Fail("010012", "问题已关闭");
		}
		if (c.s("ANSWER_CONTENT").trim().isEmpty()) {
			throw new Fail("010001", "回答不能为空");
		}
		FunAnswer a = new FunAnswer();
		a.id = store.nextId();
		a.question_id = String.valueOf(q.id);
		a.user_id = u.userId;
		a.answer_content = c.s("ANSWER_CONTENT");
		a.show_name = u.nickName;
		a.phone_num = u.phoneNum;
		a.user_type = u.userId.equals(q.user_id) ? 0 : 1;
		a.create_time = Store.now();
		store.st.funAnswers.add(a);
		q.last_answer = a.answer_content;
		q.update_time = a.create_time;
		// NEWANSWER push to the asker and every other answerer:
		// "<question_id>#$#<answer_id>#$#<answerer phone>#$#<nickname>#$#<answer text>"
		Set<String> to = new LinkedHashSet<>();
		to.add(q.phone_num);
		for (FunAnswer x : store.st.funAnswers) {
			if (x.question_id.equals(a.question_id)) {
				to.add(x.phone_num);
			}
		}
		to.remove(u.phoneNum);
		to.remove("");
		for (String phone : to) {
			srv.xmpp.push(phone, Xmpp.NEWANSWER, q.id + "#$#" + a.id + "#$#" + u.phoneNum + "#$#"
					+ AccountCodes.clean(u.nickName) + "#$#" + a.answer_content);
		}
		JsonObject o = new JsonObject();
		o.addProperty("answer_id", String.valueOf(a.id));
		o.add("ptv", BackendServer.ptv(a.user_type == 1 ? store.award(u, "answerFun") : 0, "回答成功", "answerFun"));
		return o;
	}

	Object close(Call c) throws Fail {
		FunQuestion q = needQuestion(c.s("QUESTION_ID"));
		if (!q.user_id.equals(c.s("USER_ID"))) {
			throw new Fail("010013", "只有提问者可以关闭问题");
		}
		q.status = 2;
		q.update_time = Store.now();
		return new JsonObject();
	}

	// ---------------------------------------------------------------- jokes

	/** Joke pictures go out as absolute URLs, because JokeActivity loads img_url as it is. */
	static String absolute(String path, Call c) {
		return path == null || path.isEmpty() || path.startsWith("http") ? path : c.baseUrl + "img/" + path;
	}

	Joke needJoke(String id) throws Fail {
		Joke j = store.joke(id);
		if (j == null) {
			throw new Fail("010014", "内容不存在");
		}
		return j;
	}

	JsonObject jokeItem(Joke j, String userId, Call c) {
		JsonObject o = Store.GSON.toJsonTree(j).getAsJsonObject();
		o.addProperty("img_url", absolute(j.img_url, c));
		o.addProperty("user_id", userId);
		return o;
	}

	Object myJokes(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		List<JsonObject> rows = new ArrayList<>();
		for (int i = store.st.jokeWins.size() - 1; i >= 0; i--) {
			JokeWin w = store.st.jokeWins.get(i);
			Joke j = store.joke(String.valueOf(w.joke_id));
			if (w.user_id.equals(u.userId) && j != null) {
				JsonObject o = jokeItem(j, u.userId, c);
				o.addProperty("create_time", w.create_time);
				rows.add(o);
			}
		}
		return BackendServer.page(rows, c);
	}

	// ---------------------------------------------------------------- prizes

	Win needWin(String certificate) throws Fail {
		Win w = store.win(certificate.trim());
		if (w == null) {
			throw new Fail("010002", "无效的兑奖码");
		}
		return w;
	}

	/** "0" redeemed, "1" expired, "2" not started yet, "3" redeemable. */
	String expiry(Win w) {
		Prize p = store.prize(w.prize_id);
		long now = System.currentTimeMillis();
		return w.redeemed ? "0" : now >= Store.parse(p.prize_end_date) ? "1"
				: now < Store.parse(p.prize_start_date) ? "2" : "3";
	}

	JsonObject treasureItem(Win w) {
		Prize p = store.prize(w.prize_id);
		JsonObject o = Store.GSON.toJsonTree(p).getAsJsonObject();
		o.remove("count");
		o.addProperty("id", w.id);
		o.addProperty("winprize_time", w.winprize_time);
		o.addProperty("user_id", w.user_id);
		o.addProperty("prize_certificatenum", w.prize_certificatenum);
		o.addProperty("certificatenum_url", "cert/" + w.prize_certificatenum + ".png");
		o.addProperty("status", expiry(w));
		o.addProperty("expiry_result", expiry(w));
		return o;
	}

	Object prizeDetail(Win w) {
		JsonObject o = new JsonObject();
		o.addProperty("expiry_result", expiry(w));
		o.add("UserWinPrizeInfo", treasureItem(w));
		return o;
	}

	Object myPrizes(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		List<JsonObject> rows = new ArrayList<>();
		for (int i = store.st.wins.size() - 1; i >= 0; i--) {
			if (store.st.wins.get(i).user_id.equals(u.userId)) {
				rows.add(treasureItem(store.st.wins.get(i)));
			}
		}
		return BackendServer.page(rows, c);
	}

	Object lookUpCertificate(Call c) throws Fail {
		Win w = needWin(c.s("prize_certificatenum"));
		User u = store.user(w.user_id);
		JsonObject user = new JsonObject();
		if (u != null) {
			user.addProperty("userId", u.userId);
			user.addProperty("createTime", u.createTime);
			user.addProperty("email", u.email);
			user.addProperty("name", u.nickName);
			user.addProperty("nickName", u.nickName);
			user.addProperty("phoneNum", u.phoneNum);
			user.addProperty("sex", u.sex);
			user.addProperty("addrCode", u.cityCode);
			user.addProperty("cityCode", u.cityCode);
			user.addProperty("communityCode", u.communityCode);
			user.addProperty("updateTime", u.updateTime);
		}
		JsonObject o = (JsonObject) prizeDetail(w);
		o.add("User", user);
		return o;
	}

	Object redeem(Call c) throws Fail {
		Win w = needWin(c.s("prize_certificatenum"));
		String state = expiry(w);
		if (state.equals("0")) {
			throw new Fail("010015", "该奖品已兑换");
		} else if (state.equals("1")) {
			throw new Fail("010016", "该奖品已过期");
		} else if (state.equals("2")) {
			throw new Fail("010017", "兑奖尚未开始");
		}
		w.redeemed = true;
		w.redeem_time = Store.now();
		User u = store.user(w.user_id);
		if (u != null) {
			srv.xmpp.push(u.phoneNum, Xmpp.HAVEEXCHANGE, w.prize_certificatenum);
		}
		return new JsonObject();
	}
}
