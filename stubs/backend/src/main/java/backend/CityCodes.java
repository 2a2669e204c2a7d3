/*
 * Stand-in for the app's backend server, which can't be had.
 * CityCodes: city Q&A (section G of server-protocol.md) and city services and contacts (H).
 *
 * Added code CW0235 "post a city question" (the client has no such code; it belongs to the
 * missing SendCityQuestionActivity). Request body:
 *   USER_ID, CONTENT, CITY_CODE (optional; default the user's city), ADDRESS, X, Y,
 *   PRICE (reward in coins, taken from the asker's coins at once), IMAGE_STR (optional,
 *   comma-separated Base64 JPEGs), QUESTION_SCOPE, SIMPLE_QUESTION ("1" hides the phone),
 *   FRIENDS (optional, comma-separated phone numbers that get the SOSQUESTION push).
 * Reply body: {"citything_id":"<id>","cnv":<CityQuestion as CW0228/CW0234 give it>}.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Code;
import backend.BackendServer.Fail;
import backend.Store.CityAnswer;
import backend.Store.CityQuestion;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CityCodes {

	final BackendServer srv;
	final Store store;

	CityCodes(BackendServer srv) {
		this.srv = srv;
		this.store = srv.store;
	}

	void register(Map<String, Code> m) {
		m.put("CW0235", this::post);
		m.put("CW0234", this::feed);
		m.put("CW0226", this::cards);
		m.put("CW0227", this::answers);
		m.put("CW0228", c -> {
			JsonObject o = new JsonObject();
			o.add("cnv", Store.GSON.toJsonTree(need(c.s("CITYTHING_ID"))));
			return o;
		});
		m.put("CW0222", this::answer);
		m.put("CW0223", this::accept);
		m.put("CW0224", this::report);
		m.put("CW0229", this::mine);
		m.put("CW0230", this::answeredByMe);
		m.put("CW0126", c -> {
			Store.City city = store.city(c.s("CITY_CODE"));
			JsonArray a = Store.GSON.toJsonTree(city == null ? new ArrayList<>() : city.services).getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				JsonObject s = a.get(i).getAsJsonObject();
				if (s.get("homePage").getAsString().startsWith("/")) {
					// a page of this server: made absolute with the address the client used
					s.addProperty("homePage", c.baseUrl + s.get("homePage").getAsString().substring(1));
				}
			}
			return a;
		});
		m.put("CW0127", this::serviceClick);
		m.put("CW0124", c -> {
			Store.City city = store.city(c.s("CITY_CODE"));
			return Store.GSON.toJsonTree(city == null ? new ArrayList<>() : city.contacts);
		});
		m.put("CW0125", c -> {
			srv.needUser(c.s("USER_ID"));
			store.log("urge", c.s("USER_ID"), c.s("CONTACTS_ID"));
			return new JsonObject();
		});
	}

	CityQuestion need(String id) throws Fail {
		CityQuestion q = store.cityQuestion(id);
		if (q == null) {
			throw new Fail("010018", "问题不存在");
		}
		return q;
	}

	Object post(Call c) throws Exception {
		User u = srv.needUser(c.s("USER_ID"));
		if (c.s("CONTENT").trim().isEmpty()) {
			throw new Fail("010001", "问题不能为空");
		}
		int price = Math.max(0, c.i("PRICE", 0));
		if (price > store.clicks(u)) {
			throw new Fail("010021", "金币不足");
		}
		u.coins -= price;
		CityQuestion q = new CityQuestion();
		q.id = store.nextId();
		q.user_id = u.userId;
		q.phone_num = u.phoneNum;
		q.nick_name = u.nickName;
		String code = c.s("CITY_CODE").isEmpty() ? u.cityCode : c.s("CITY_CODE");
		q.city_code = Integer.parseInt(code.trim());
		q.city_name = store.cityName(code);
		q.content = c.s("CONTENT");
		q.address = c.s("ADDRESS");
		q.x = c.s("X");
		q.y = c.s("Y");
		q.price = price;
		q.question_scope = c.s("QUESTION_SCOPE").isEmpty() ? "0" : c.s("QUESTION_SCOPE");
		q.simple_question = c.i("SIMPLE_QUESTION", 0);
		q.create_time = q.topUpdateTime = Store.now();
		List<String> images = new ArrayList<>();
		for (String b64 : c.s("IMAGE_STR").split(",")) {
			if (!b64.trim().isEmpty()) {
				String path = "city/" + q.id + "_" + images.size() + ".jpg";
				store.write("img", path, BackendServer.base64(b64));
				images.add(path);
			}
		}
		q.image_url = String.join(",", images);
		for (String phone : c.s("FRIENDS").split(",")) {
			User f = store.user(phone.trim());
			if (f != null && f != u) {
				q.pushCount++;
				srv.xmpp.push(f.phoneNum, Xmpp.SOSQUESTION, u.phoneNum + "#" + q.id + "#" + AccountCodes.clean(u.nickName));
			}
		}
		store.st.cityQuestions.add(q);
		JsonObject o = new JsonObject();
		o.addProperty("citything_id", String.valueOf(q.id));
		o.add("cnv", Store.GSON.toJsonTree(q));
		return o;
	}

	static String sortTime(CityQuestion q) {
		return q.topUpdateTime.isEmpty() ? q.create_time : q.topUpdateTime;
	}

	List<CityQuestion> inCity(String code) {
		List<CityQuestion> l = new ArrayList<>();
		for (CityQuestion q : store.st.cityQuestions) {
			if (String.valueOf(q.city_code).equals(code.trim())) {
				l.add(q);
			}
		}
		l.sort(Comparator.comparingInt((CityQuestion q) -> q.isTop).thenComparing(CityCodes::sortTime).reversed());
		return l;
	}

	Object feed(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		return BackendServer.page(inCity(c.s("CITY_CODE").isEmpty() ? u.cityCode : c.s("CITY_CODE")), c);
	}

	Object cards(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		List<String> skip = Arrays.asList(c.s("IDS").split(","));
		int size = Math.max(1, c.i("SIZE", 5));
		List<CityQuestion> l = new ArrayList<>();
		for (CityQuestion q : inCity(c.s("CITY_CODE").isEmpty() ? u.cityCode : c.s("CITY_CODE"))) {
			if (l.size() < size && q.solve_status == 0 && !q.user_id.equals(u.userId)
					&& !skip.contains(String.valueOf(q.id)) && !answeredBy(u, q.id)) {
				q.show_count = String.valueOf(Integer.parseInt(q.show_count) + 1);
				l.add(q);
			}
		}
		JsonArray a = Store.GSON.toJsonTree(l).getAsJsonArray();
		long now = System.currentTimeMillis();
		for (int i = 0; i < a.size(); i++) {
			long left = Store.parse(l.get(i).create_time) + store.seed.answerWindowMinutes * 60000L - now;
			a.get(i).getAsJsonObject().addProperty("timeRemaining", String.valueOf(Math.max(0, left)));
		}
		JsonObject o = new JsonObject();
		o.add("result", a);
		return o;
	}

	List<CityAnswer> answersOf(CityQuestion q) {
		List<CityAnswer> l = new ArrayList<>();
		for (CityAnswer a : store.st.cityAnswers) {
			if (a.citything_id == q.id) {
				l.add(a);
			}
		}
		return l;
	}

	Object answers(Call c) throws Fail {
		List<CityAnswer> l = answersOf(need(c.s("CITYTHING_ID")));
		JsonObject o = new JsonObject();
		o.add("acnv", Store.GSON.toJsonTree(l));
		o.addProperty("size", l.size());
		return o;
	}

	Object answer(Call c) throws Fail {
		CityQuestion q = need(c.s("CITYTHING_ID"));
		User u = srv.needUser(c.s("ANSWER_USER_ID"));
		String text = c.s("ANSWER_CONTENT");
		if (text.trim().isEmpty() || text.length() > 500) {
			throw new Fail("010001", "回答不能为空，且不超过500字");
		}
		CityAnswer a = new CityAnswer();
		a.id = store.nextId();
		a.citything_id = q.id;
		a.user_id = u.userId;
		a.phone_num = u.phoneNum;
		a.nick_name = u.nickName;
		a.city_name = u.cityName;
		a.answer_content = text;
		a.create_time = Store.now();
		boolean own = u.userId.equals(q.user_id);
		a.user_type = own ? 0 : 1;
		store.st.cityAnswers.add(a);
		q.answer_count++;
		int points = own ? 0 : store.award(u, "answerCity");
		if (!own) {
			// CITYANSWER: "<citything_id>#<answer_id>#<answerer phone>#<nickname>#<time>#<answer_count>"
			srv.xmpp.push(q.phone_num, Xmpp.CITYANSWER, q.id + "#" + a.id + "#" + u.phoneNum + "#"
					+ AccountCodes.clean(u.nickName) + "#" + a.create_time + "#" + q.answer_count);
		}
		JsonObject o = new JsonObject();
		o.addProperty("answer_id", String.valueOf(a.id));
		o.addProperty("points", points > 0 ? String.valueOf(points) : "");
		return o;
	}

	Object accept(Call c) throws Fail {
		CityQuestion q = need(c.s("CITYTHING_ID"));
		CityAnswer a = store.cityAnswer(c.s("ANSWER_ID"));
		if (!q.user_id.equals(c.s("USER_ID"))) {
			throw new Fail("010019", "只有提问者可以采纳回答");
		}
		if (a == null || a.citything_id != q.id) {
			throw new Fail("010018", "回答不存在");
		}
		if (q.solve_status == 1) {
			throw new Fail("010020", "已经采纳过回答");
		}
		a.is_accept = 1;
		a.price = q.price;
		q.solve_status = 1;
		q.is_accept = 1;
		User answerer = store.user(a.user_id);
		if (answerer != null) {
			answerer.coins += q.price;
			answerer.points += q.price;
			srv.xmpp.push(answerer.phoneNum, Xmpp.ACCEPTANSWER, q.id + "#$#" + AccountCodes.clean(a.answer_content)
					+ "#$#" + AccountCodes.clean(q.nick_name) + "#$#" + q.price);
		}
		JsonObject o = new JsonObject();
		o.addProperty("result", true);
		o.addProperty("points", q.price);
		return o;
	}

	/** Reports an answer (CW0224); a user reports an answer once. */
	Object report(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		CityAnswer a = store.cityAnswer(c.s("ANSWER_ID"));
		if (a == null || !a.user_id.equals(c.s("BYREPORT_USER_ID"))) {
			throw new Fail("010018", "回答不存在");
		}
		for (Store.Log l : store.st.logs) {
			if (l.what.equals("reportCityAnswer") && l.user_id.equals(u.userId) && l.ref.equals(String.valueOf(a.id))) {
				throw new Fail("010023", "已经举报过");
			}
		}
		store.log("reportCityAnswer", u.userId, String.valueOf(a.id));
		return new JsonObject();
	}

	Object mine(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		List<CityQuestion> l = new ArrayList<>();
		for (CityQuestion q : store.st.cityQuestions) {
			if (q.user_id.equals(u.userId)) {
				l.add(q);
			}
		}
		l.sort(Comparator.comparing((CityQuestion q) -> q.create_time).reversed());
		return BackendServer.page(l, c);
	}

	Object answeredByMe(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		Map<Integer, JsonObject> rows = new LinkedHashMap<>();
		for (int i = store.st.cityAnswers.size() - 1; i >= 0; i--) {
			CityAnswer a = store.st.cityAnswers.get(i);
			CityQuestion q = store.cityQuestion(String.valueOf(a.citything_id));
			if (a.user_id.equals(u.userId) && q != null && !q.user_id.equals(u.userId)) {
				rows.computeIfAbsent(q.id, k -> Store.GSON.toJsonTree(q).getAsJsonObject());
			}
		}
		for (JsonObject o : rows.values()) {
			o.addProperty("is_accept", answeredAccepted(u, o.get("id").getAsInt()));
		}
		return BackendServer.page(new ArrayList<>(rows.values()), c);
	}

	/** A card asks for help: a question that the user has answered is no longer one. */
	boolean answeredBy(User u, int questionId) {
		for (CityAnswer a : store.st.cityAnswers) {
			if (a.citything_id == questionId && a.user_id.equals(u.userId)) {
				return true;
			}
		}
		return false;
	}

	int answeredAccepted(User u, int questionId) {
		for (CityAnswer a : store.st.cityAnswers) {
			if (a.citything_id == questionId && a.user_id.equals(u.userId) && a.is_accept == 1) {
				return 1;
			}
		}
		return 0;
	}

	Object serviceClick(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		Store.CityService service = null;
		for (Store.City city : store.seed.cities.values()) {
			for (Store.CityService s : city.services) {
				if (String.valueOf(s.id).equals(c.s("SERVICE_ID"))) {
					service = s;
				}
			}
		}
		if (service == null) {
			throw new Fail("010022", "服务不存在");
		}
		store.log("serviceClick", u.userId, c.s("SERVICE_ID"));
		int points = 0;
		if (service.clickPoints > 0 && u.awarded.add("service:" + service.id)) {
			points = service.clickPoints;
			u.coins += points;
			u.points += points;
		}
		JsonObject o = new JsonObject();
		o.add("ptv", BackendServer.ptv(points, "使用" + service.name, "service"));
		return o;
	}
}
