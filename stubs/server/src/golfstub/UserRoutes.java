/*
 * Stand-in backend, user area: SMS registration and password reset (/api/json/user/*), the LN account calls
 * (/api/login/checkLogin, /api/login/updatePwd) and the LN registration with its captcha (/api/member/*).
 * Login (/api/json/user/login) stays in CoreRoutes. The SMS gateway is replaced: a random 6-digit code per
 * phone is kept in the store's "codes" object and written to the log (System.out).
 */
package golfstub;

import org.json.JSONObject;

import java.security.SecureRandom;

public final class UserRoutes {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";

	private UserRoutes() {
	}

	static void register(StubServer s) {
		s.route("/api/json/user/startRegister/", r -> startSms(r, false));
		s.route("/api/json/user/startLosePsw/", r -> startSms(r, true));
		s.route("/api/json/user/registerVerify", UserRoutes::verify);
		s.route("/api/json/user/losePswVerify", UserRoutes::verify);
		s.route("/api/json/user/register", r -> setPassword(r, false));
		s.route("/api/json/user/resetPsw", r -> setPassword(r, true));
		s.route("/api/login/checkLogin", UserRoutes::checkLogin);
		s.route("/api/login/updatePwd", UserRoutes::updatePwd);
		s.route("/api/member/checkRankCode", UserRoutes::checkRankCode);
		s.route("/api/member/registerMember", UserRoutes::registerMember);
	}

	/** Registration wants a new phone, a reset a known one; then a fresh code is "sent" (logged). */
	static void startSms(StubServer.Request r, boolean reset) throws Exception {
		String mobile = r.seg(0).trim();
		String refused = phoneRefused(r.store(), mobile, reset);
		if (refused != null) {
			r.send(StubServer.codeMsg(1, refused, null, null));
			return;
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		r.store().object("codes").put(mobile, code);
		System.out.println("golfstub: SMS code for " + mobile + " is " + code);
		r.send(StubServer.codeMsg(0, "验证码已发送，请注意查收", null, null));
	}

	/** Raw JSON {mobile, verify}: the code last sent to that phone. */
	static void verify(StubServer.Request r) throws Exception {
		boolean ok = codeMatches(r.store(), r.json());
		r.send(StubServer.codeMsg(ok ? 0 : 1, ok ? "验证成功" : "验证码错误", null, null));
	}

	/** Raw JSON {password, mobile, verify}: registers the phone or resets its password; the user is returned. */
	static void setPassword(StubServer.Request r, boolean reset) throws Exception {
		JSONObject body = r.json();
		String mobile = body.optString("mobile").trim();
		String password = body.optString("password");
		String refused = !codeMatches(r.store(), body) ? "验证码错误" : phoneRefused(r.store(), mobile, reset);
		if (refused == null && (password.length() < 6 || password.length() > 20)) {
			refused = "密码长度应为6-20";
		}
		if (refused != null) {
			r.send(StubServer.codeMsg(1, refused, null, null));
			return;
		}
		r.store().object("codes").remove(mobile);
		JSONObject user = reset ? r.store().userByMobile(mobile) : r.store().newUser(mobile, password, null);
		user.put("password", password);
		r.send(StubServer.codeMsg(0, reset ? "密码重置成功" : "注册成功", "enduser", StubServer.copy(user)));
	}

	/** Form account, password: the user when they match. */
	static void checkLogin(StubServer.Request r) throws Exception {
		JSONObject user = r.store().find("users", "account", r.param("account"));
		if (user == null || !user.optString("password").equals(r.param("password"))) {
			r.send(StubServer.ln(1, "用户名或密码错误", null));
			return;
		}
		r.send(StubServer.ln(0, "", StubServer.copy(user)));
	}

	/** Form oldPwd, newPwd, id: the user with the new password. */
	static void updatePwd(StubServer.Request r) throws Exception {
		JSONObject user = r.store().userById(r.param("id"));
		String newPwd = r.param("newPwd");
		if (user == null) {
			r.send(StubServer.ln(1, "用户不存在", null));
		} else if (!user.optString("password").equals(r.param("oldPwd"))) {
			r.send(StubServer.ln(1, "原密码错误", null));
		} else if (newPwd.length() < 6 || newPwd.length() > 20) {
			r.send(StubServer.ln(1, "新密码应为6至20位", null));
		} else {
			user.put("password", newPwd);
			r.send(StubServer.ln(0, "修改成功", StubServer.copy(user)));
		}
	}

	/** A random 4-character captcha text, remembered until a registration uses it. */
	static void checkRankCode(StubServer.Request r) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			text.append(CAPTCHA_CHARS.charAt(RANDOM.nextInt(CAPTCHA_CHARS.length())));
		}
		r.store().object("rankCodes").put(text.toString(), true);
		r.send(StubServer.ln(0, "", text.toString()));
	}

	/** Form account, password, mobile, rankCode, name: a new user, logged in by the reply. */
	static void registerMember(StubServer.Request r) throws Exception {
		String mobile = r.param("mobile").trim();
		String password = r.param("password");
		String refused = !r.store().object("rankCodes").has(r.param("rankCode")) ? "验证码错误"
				: phoneRefused(r.store(), mobile, false);
		if (refused == null && (password.length() < 6 || password.length() > 20)) {
			refused = "密码为6至20位";
		}
		if (refused != null) {
			r.send(StubServer.ln(1, refused, null));
			return;
		}
		r.store().object("rankCodes").remove(r.param("rankCode"));
		JSONObject user = r.store().newUser(mobile, password, r.param("name").trim());
		r.send(StubServer.ln(0, "注册成功", StubServer.copy(user)));
	}

	/** Why the phone cannot be used (not 11 digits, taken for a registration, unknown for a reset), null when it can. */
	private static String phoneRefused(Store store, String mobile, boolean reset) {
		if (!mobile.matches("\\d{11}")) {
			return "请输入正确的十一位手机号码";
		}
		boolean known = store.userByMobile(mobile) != null;
		return reset ? (known ? null : "该手机号尚未注册") : (known ? "该手机号已注册" : null);
	}

	private static boolean codeMatches(Store store, JSONObject body) {
		String sent = store.object("codes").optString(body.optString("mobile").trim(), "");
		return !sent.isEmpty() && sent.equals(body.optString("verify").trim());
	}
}
