/*
 * Stand-in for the app's backend server, which can't be had.
 * AccountCodes: SMS codes, registration, login, password, profile, version check (sections A
 * and B of server-protocol.md), and friends, roster and phone book (section I).
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Code;
import backend.BackendServer.Fail;
import backend.Store.RosterItem;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountCodes {

	static final SecureRandom RANDOM = new SecureRandom();

	final BackendServer srv;
	final Store store;

	AccountCodes(BackendServer srv) {
		this.srv = srv;
		this.store = srv.store;
	}

	void register(Map<String, Code> m) {
		m.put("CW0001", this::sendSmsCode);
		m.put("CW0003", c -> new JsonPrimitive(codeMatches(c.s("PHONE_NUM"), c.s("VCODE"))));
		m.put("CW0133", c -> new JsonPrimitive(store.user(c.s("PHONE_NUM")) != null));
		m.put("CW0138", this::cityOfPhone);
		m.put("CW0130", this::registerUser);
		m.put("CW0129", this::login);
		m.put("CW0132", this::resetPassword);
		m.put("CW0137", this::profile);
		m.put("CW0111", c -> card(srv.needUser(c.s("PHONE_NUM"))));
		m.put("CW0115", this::search);
		m.put("CW0112", this::updateProfile);
		m.put("CW0113", this::updateNickname);
		m.put("CW0114", this::updateAvatar);
		m.put("CW0135", this::saveTags);
		m.put("CW0136", c -> Store.GSON.toJsonTree(store.seed.tags));
		m.put("CW0118", this::version);
		m.put("CW0301", this::addFriend);
		m.put("CW0304", this::acceptFriend);
		m.put("CW0302", this::deleteFriend);
		m.put("CW0303", this::renameFriend);
		m.put("CW0305", this::friends);
		m.put("CW0106", this::uploadPhoneBook);
		m.put("CW0107", this::matchPhoneBook);
	}

	// ---------------------------------------------------------------- SMS, register, login

	Object sendSmsCode(Call c) throws Fail {
		String phone = c.s("PHONE_NUM");
		if (!phone.matches("\\d{5,15}")) {
			throw new Fail("010001", "手机号码不正确");
		}
		Store.Sms sms = new Store.Sms();
		sms.phone = phone;
		sms.code = String.format("%06d", RANDOM.nextInt(1000000));
		sms.businessType = c.s("BUSINESS_TYPE");
		sms.expires = System.currentTimeMillis() + c.i("VALID", 10) * 60000L;
		store.st.sms.put(phone, sms);
		System.out.println("SMS code for " + phone + ": " + sms.code);
		return new JsonObject();
	}

	boolean codeMatches(String phone, String code) {
		Store.Sms sms = store.st.sms.get(phone);
		return sms != null && sms.code.equals(code) && sms.expires > System.currentTimeMillis();
	}

	Object cityOfPhone(Call c) {
		String phone = c.s("PHONE_NUM");
		int city = store.seed.defaultCityCode, best = 0;
		for (Map.Entry<String, Integer> e : store.seed.phonePrefixCity.entrySet()) {
			if (phone.startsWith(e.getKey()) && e.getKey().length() > best) {
				best = e.getKey().length();
				city = e.getValue();
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("city_code", city);
		return o;
	}

	Object registerUser(Call c) throws Exception {
		String phone = c.s("PHONE_NUM");
		if (store.user(phone) != null) {
			throw new Fail("010007", "该手机号已注册");
		}
		if (!codeMatches(phone, c.s("VCODE"))) {
			throw new Fail("010004", "验证码错误");
		}
		if (c.s("PASSWORD").isEmpty()) {
			throw new Fail("010001", "密码不能为空");
		}
		String ticket = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		try {
			if (!srv.xmpp.createAccount(phone, ticket)) {
				throw new Fail("999997", "XMPP account " + phone + " exists already");
			}
		} catch (org.jivesoftware.smack.XMPPException e) {
			throw new Fail("999996", "XMPP server: " + e.getMessage());
		}
		User u = new User();
		u.userId = String.valueOf(store.nextId());
		u.communityCode = String.valueOf(1000000 + store.nextId());
		u.phoneNum = phone;
		u.password = c.s("PASSWORD");
		u.ticket = ticket;
		u.nickName = c.s("NICKNAME").isEmpty() ? phone : c.s("NICKNAME");
		u.cityCode = c.s("CITY_CODE").isEmpty() ? String.valueOf(store.seed.defaultCityCode) : c.s("CITY_CODE");
		u.cityName = c.s("CITY_NAME").isEmpty() ? store.cityName(u.cityCode) : c.s("CITY_NAME");
		u.createTime = u.updateTime = Store.now();
		store.st.users.put(u.userId, u);
		store.st.sms.remove(phone);
		if (!c.s("IMAGE_STR").isEmpty()) {
			writeAvatar(u, c.s("IMAGE_STR"));
		}
		return new JsonObject();
	}

	Object login(Call c) throws Fail {
		User u = store.user(c.s("USERNAME"));
		if (u == null || !u.password.equalsIgnoreCase(c.s("PASSWORD"))) {
			throw new Fail("010005", "用户名或密码不正确");
		}
		JsonObject o = new JsonObject();
		o.addProperty("user_id", u.userId);
		o.addProperty("black_user", u.black ? "0" : "1");
		o.addProperty("accessTicket", u.ticket);
		return o;
	}

	Object resetPassword(Call c) throws Fail {
		User u = srv.needUser(c.s("PHONE_NUM"));
		if (!codeMatches(u.phoneNum, c.s("VCODE"))) {
			throw new Fail("010004", "验证码错误");
		}
		if (c.s("PASSWORD").isEmpty()) {
			throw new Fail("010001", "密码不能为空");
		}
		u.password = c.s("PASSWORD");
		u.updateTime = Store.now();
		store.st.sms.remove(u.phoneNum);
		return new JsonPrimitive(true);
	}

	// ---------------------------------------------------------------- profile

	Object profile(Call c) throws Fail {
		User u = srv.needUser(c.s("PHONE_NUM").isEmpty() ? c.s("USER_ID") : c.s("PHONE_NUM"));
		JsonObject user = new JsonObject();
		user.addProperty("userId", u.userId);
		user.addProperty("communityCode", u.communityCode);
		user.addProperty("cityCode", u.cityCode);
		user.addProperty("cityName", u.cityName);
		user.addProperty("sex", u.sex);
		user.addProperty("phoneNum", u.phoneNum);
		user.addProperty("nickName", u.nickName);
		user.addProperty("email", u.email);
		user.addProperty("status", u.status);
		user.addProperty("password", "");
		user.addProperty("buz_user", u.buz_user);
		user.addProperty("createTime", u.createTime);
		user.addProperty("updateTime", u.updateTime);
		Store.City city = store.city(u.cityCode);
		JsonObject o = new JsonObject();
		o.add("user", user);
		o.addProperty("hasContacts", city != null && !city.contacts.isEmpty());
		o.addProperty("hasService", city != null && !city.services.isEmpty());
		o.addProperty("points", u.points);
		JsonArray likes = new JsonArray();
		List<String> ids = Arrays.asList(u.likeIds.split(","));
		for (Store.Tag t : store.seed.tags) {
			if (ids.contains(String.valueOf(t.id))) {
				likes.add(Store.GSON.toJsonTree(t));
			}
		}
		o.add("userLike", likes);
		return o;
	}

	/** A user's public card (CW0111, CW0115). */
	JsonObject card(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("phoneNum", u.phoneNum);
		o.addProperty("communityCode", u.communityCode);
		o.addProperty("nickName", u.nickName);
		o.addProperty("city_name", u.cityName);
		o.addProperty("cityName", u.cityName);
		o.addProperty("isBlocked", u.black);
		o.addProperty("sex", sex(u));
		o.addProperty("userId", u.userId);
		return o;
	}

	static int sex(User u) {
		return u.sex.isEmpty() ? 3 : Integer.parseInt(u.sex);
	}

	Object search(Call c) throws Fail {
		String key = c.s("PHONENUM_OR_COCODE");
		User u = store.user(key);
		if (u == null) {
			u = store.byCommunityCode(key);
		}
		if (u == null) {
			throw new Fail("010006", "用户不存在");
		}
		return card(u);
	}

	Object updateProfile(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		int points = 0;
		if (c.body.has("SEX") && !c.s("SEX").isEmpty()) {
			u.sex = String.valueOf(Math.max(0, Math.min(3, c.i("SEX", 3))));
			points = store.awardOnce(u, "gender");
		}
		if (c.body.has("ADDR_CODE") && !c.s("ADDR_CODE").isEmpty()) {
			u.cityCode = c.s("ADDR_CODE");
			u.cityName = store.cityName(u.cityCode);
		}
		if (c.body.has("NAME") && !c.s("NAME").isEmpty()) {
			u.nickName = c.s("NAME");
		}
		if (c.body.has("EMAIL")) {
			u.email = c.s("EMAIL");
		}
		u.updateTime = Store.now();
		JsonObject o = new JsonObject();
		o.add("ptv", BackendServer.ptv(points, "第一次设置性别成功", "gender"));
		return o;
	}

	Object updateNickname(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		if (c.s("NICK_NAME").isEmpty()) {
			throw new Fail("010001", "昵称不能为空");
		}
		u.nickName = c.s("NICK_NAME");
		u.updateTime = Store.now();
		return new JsonObject();
	}

	Object updateAvatar(Call c) throws Exception {
		User u = srv.needUser(c.s("USER_ID"));
		if (c.s("IMAGE_STR").isEmpty()) {
			throw new Fail("010001", "图片为空");
		}
		writeAvatar(u, c.s("IMAGE_STR"));
		int points = store.awardOnce(u, "avatar");
		for (RosterItem r : store.st.roster) {
			if (r.owner.equals(u.phoneNum) && r.subAsk.equals("1")) {
				srv.xmpp.push(r.rosterName, Xmpp.UPDATEAVATAR, u.phoneNum);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("img", Store.avatarName(u.phoneNum) + "-smallicon.jpg");
		o.add("ptv", BackendServer.ptv(points, "第一次设置头像成功", "avatar"));
		return o;
	}

	void writeAvatar(User u, String base64) throws Exception {
		byte[] jpeg = BackendServer.base64(base64);
		String name = Store.avatarName(u.phoneNum);
		for (String suffix : new String[] { "-smallicon.jpg", "-largeicon.jpg", ".jpg" }) {
			store.write("avatar", name + suffix, jpeg);
		}
		u.updateTime = Store.now();
	}

	Object saveTags(Call c) throws Fail {
		User u = srv.needUser(c.s("USER_ID"));
		u.likeIds = c.s("LIKE_TYPE_IDS");
		return new JsonObject();
	}

	Object version(Call c) {
		Store.Version v = store.seed.version;
		boolean newer = Integer.parseInt(v.version_id) > c.i("CLIENT_VERSION", 0);
		JsonObject o = new JsonObject();
		o.addProperty("version_id", v.version_id);
		o.addProperty("download_path", c.baseUrl + "apk/goutong.apk");
		o.addProperty("client_os", v.client_os);
		o.addProperty("upgrand_desc", v.upgrand_desc);
		o.addProperty("client_desc", v.client_desc);
		o.addProperty("is_resquire", newer ? 1 : 0);
		o.addProperty("isupload", newer && v.forced == 1 ? 1 : 0);
		return o;
	}

	// ---------------------------------------------------------------- friends

	RosterItem row(String owner, String friend) {
		RosterItem r = store.roster(owner, friend);
		if (r == null) {
			r = new RosterItem();
			r.owner = owner;
			r.rosterName = friend;
			store.st.roster.add(r);
		}
		r.ts = Math.max(System.currentTimeMillis(), store.st.rosterClock + 1);
		store.st.rosterClock = r.ts;
		return r;
	}

	String friendPush(User from, String verifyMsg, int status) {
		return clean(from.phoneNum) + "#$#" + clean(from.nickName) + "#$#" + Store.now() + "#$#"
				+ (verifyMsg == null || verifyMsg.isEmpty() ? "null" : clean(verifyMsg)) + "#$#" + status;
	}

	static String clean(String s) {
		return s == null ? "" : s.replace("#$#", " ").replace("#", " ");
	}

	Object addFriend(Call c) throws Fail {
		User me = srv.needUser(c.s("USERNAME"));
		User other = srv.needUser(c.s("ROSTERNAME"));
		if (me == other) {
			throw new Fail("010008", "不能添加自己为好友");
		}
		RosterItem mine = store.roster(me.phoneNum, other.phoneNum);
		if (mine != null && mine.subAsk.equals("1")) {
			return new JsonObject();
		}
		mine = row(me.phoneNum, other.phoneNum);
		mine.remarks = other.nickName;
		mine.source = c.s("SOURCE");
		RosterItem theirs = row(other.phoneNum, me.phoneNum);
		theirs.remarks = me.nickName;
		theirs.verifyMsg = c.s("REMARKS");
		theirs.source = c.s("SOURCE");
		srv.xmpp.push(other.phoneNum, Xmpp.NEWFRIENDS, friendPush(me, c.s("REMARKS"), 0));
		return new JsonObject();
	}

	Object acceptFriend(Call c) throws Fail {
		User me = srv.needUser(c.s("USERNAME"));
		User other = srv.needUser(c.s("ROSTERNAME"));
		if (store.roster(other.phoneNum, me.phoneNum) == null) {
			throw new Fail("010009", "没有该好友请求");
		}
		RosterItem mine = row(me.phoneNum, other.phoneNum);
		mine.subAsk = "1";
		if (mine.remarks.isEmpty()) {
			mine.remarks = other.nickName;
		}
		RosterItem theirs = row(other.phoneNum, me.phoneNum);
		theirs.subAsk = "1";
		if (theirs.remarks.isEmpty()) {
			theirs.remarks = me.nickName;
		}
		srv.xmpp.push(other.phoneNum, Xmpp.NEWFRIENDS, friendPush(me, null, 1));
		return new JsonObject();
	}

	Object deleteFriend(Call c) throws Fail {
		User me = srv.needUser(c.s("USERNAME"));
		User other = srv.needUser(c.s("ROSTERNAME"));
		store.st.roster.removeIf(r -> r.owner.equals(me.phoneNum) && r.rosterName.equals(other.phoneNum)
				|| r.owner.equals(other.phoneNum) && r.rosterName.equals(me.phoneNum));
		srv.xmpp.push(other.phoneNum, Xmpp.NEWFRIENDS, friendPush(me, null, 2));
		return new JsonObject();
	}

	Object renameFriend(Call c) throws Fail {
		User me = srv.needUser(c.s("USERNAME"));
		if (store.roster(me.phoneNum, c.s("ROSTERNAME")) == null) {
			throw new Fail("010009", "不是好友");
		}
		row(me.phoneNum, c.s("ROSTERNAME")).remarks = c.s("NICKNAME");
		return new JsonObject();
	}

	Object friends(Call c) throws Fail {
		User me = srv.needUser(c.s("USERNAME"));
		long since = 0;
		try {
			since = Long.parseLong(c.s("TIMESTAMP").trim());
		} catch (NumberFormatException e) {
			since = 0;
		}
		long max = since;
		JsonArray result = new JsonArray();
		for (RosterItem r : store.st.roster) {
			if (!r.owner.equals(me.phoneNum) || r.ts <= since
					|| !c.s("SUBASK").isEmpty() && !c.s("SUBASK").equals(r.subAsk)
					|| !c.s("ROSTERNAME").isEmpty() && !c.s("ROSTERNAME").equals(r.rosterName)) {
				continue;
			}
			User f = store.user(r.rosterName);
			JsonObject o = new JsonObject();
			o.addProperty("rosterName", r.rosterName);
			o.addProperty("communityCode", f == null ? "" : f.communityCode);
			o.addProperty("remarks", r.remarks);
			o.addProperty("delstatus", r.delstatus);
			o.addProperty("sex", f == null ? 3 : sex(f));
			o.addProperty("subAsk", r.subAsk);
			o.addProperty("cityName", f == null ? "" : f.cityName);
			o.addProperty("nickName", f == null ? "" : f.nickName);
			result.add(o);
			max = Math.max(max, r.ts);
		}
		JsonObject o = new JsonObject();
		o.addProperty("timestamp", String.valueOf(max));
		o.add("result", result);
		return o;
	}

	// ---------------------------------------------------------------- phone book

	Object uploadPhoneBook(Call c) throws Fail {
		User me = srv.needUser(c.s("USER_ID"));
		List<String> pending = store.st.pendingUploads.computeIfAbsent(me.userId, k -> new ArrayList<>());
		Set<String> book = new HashSet<>(store.st.phoneBooks.getOrDefault(me.userId, new ArrayList<>()));
		for (String entry : c.s("PHONENUMS").split(";")) {
			String msisdn = entry.split(",")[0].replaceAll("[^0-9]", "");
			if (!msisdn.isEmpty()) {
				pending.add(msisdn);
				book.add(msisdn);
			}
		}
		store.st.phoneBooks.put(me.userId, new ArrayList<>(book));
		return new JsonObject();
	}

	Object matchPhoneBook(Call c) throws Fail {
		User me = srv.needUser(c.s("USER_ID"));
		List<String> pending = store.st.pendingUploads.getOrDefault(me.userId, new ArrayList<>());
		int batch = Math.max(1, c.i("BATCH", 1));
		JsonArray matched = new JsonArray();
		for (int i = (batch - 1) * 300; i < Math.min(pending.size(), batch * 300); i++) {
			User u = store.user(pending.get(i));
			if (u != null && u != me && !matched.contains(new JsonPrimitive(u.phoneNum))) {
				matched.add(u.phoneNum);
			}
		}
		if ("true".equals(c.s("CLEAN"))) {
			store.st.pendingUploads.remove(me.userId);
		}
		JsonObject o = new JsonObject();
		o.add("RegMaillist", matched);
		return o;
	}
}
