/*
 * Stand-in backend, reservation area: coupon detail, a shop's time slots and artificers, reservations
 * (made, found, listed for the token's user), the user's followed shops and push messages.
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class OrderRoutes {

	private OrderRoutes() {
	}

	static void register(StubServer s) {
		s.route("/api/json/shop/findCouponById/", OrderRoutes::findCouponById);
		s.route("/api/json/shop/listOrderTimeByShop/", OrderRoutes::listOrderTimeByShop);
		s.route("/api/json/shop/listArtificerByShop/", OrderRoutes::listArtificerByShop);
		s.route("/api/json/order/makeOrder", OrderRoutes::makeOrder);
		s.route("/api/json/order/findOrderById/", OrderRoutes::findOrderById);
		s.route("/api/json/order/myOrder/", OrderRoutes::myOrder);
		s.route("/api/json/interactive/myFollows", OrderRoutes::myFollows);
		s.route("/api/json/interactive/myPushs/", OrderRoutes::myPushs);
	}

	/** The coupon with "coupons": the other coupons of its shop. */
	static void findCouponById(StubServer.Request r) throws Exception {
		JSONObject coupon = r.store().find("coupons", "id", r.seg(0));
		if (coupon == null) {
			r.notFound();
			return;
		}
		JSONObject reply = StubServer.copy(coupon);
		JSONArray related = new JSONArray();
		for (JSONObject other : r.store().findAll("coupons", "shop_id", Store.text(coupon.opt("shop_id")))) {
			if (other != coupon) {
				related.put(StubServer.copy(other));
			}
		}
		Store.put(reply, "coupons", related);
		r.send(reply);
	}

	/** The shop's bookable time slots (data "orderTimes" {shop_id, times[]}), [] when it has none. */
	static void listOrderTimeByShop(StubServer.Request r) throws Exception {
		r.send(times(r.store(), r.seg(0)));
	}

	private static JSONArray times(Store store, String shopId) {
		JSONObject entry = store.find("orderTimes", "shop_id", shopId);
		JSONArray times = entry == null ? null : entry.optJSONArray("times");
		return times == null ? new JSONArray() : times;
	}

	/** The shop's artificers (data "artificers" {id, shop_id, name}) as [{id, name}]. */
	static void listArtificerByShop(StubServer.Request r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : r.store().findAll("artificers", "shop_id", r.seg(0))) {
			out.put(new JSONObject().put("id", Store.text(a.opt("id"))).put("name", a.optString("name")));
		}
		r.send(out);
	}

	/**
	 * Raw JSON {coupon_id, coupon_name, count, people, time "yyyy-MM-dd slot", artificer_id (0 = any),
	 * artificer_name, remark, user_id}: stores the order for the token's user (not the sent user_id).
	 */
	static void makeOrder(StubServer.Request r) throws Exception {
		JSONObject user = r.user();
		JSONObject body = r.json();
		if (user == null) {
			r.send(StubServer.codeMsg(1, "请先登录", null, null));
			return;
		}
		JSONObject coupon = r.store().find("coupons", "id", body.optString("coupon_id"));
		if (coupon == null) {
			r.send(StubServer.codeMsg(1, "套餐不存在", null, null));
			return;
		}
		String shopId = Store.text(coupon.opt("shop_id"));
		String time = body.optString("time").trim();
		int space = time.indexOf(' ');
		if (space < 0 || date(time) == null || !times(r.store(), shopId).toString().contains(JSONObject.quote(time.substring(space + 1)))) {
			r.send(StubServer.codeMsg(1, "请设置预约时间", null, null));
			return;
		}
		int count = body.optInt("count", 0);
		int people = body.optInt("people", 0);
		if (count < 1 || people < 1) {
			r.send(StubServer.codeMsg(1, "份数和人数至少为1", null, null));
			return;
		}
		String artificerId = body.optString("artificer_id", "0");
		String artificerName = "不限";
		if (!"0".equals(artificerId) && !artificerId.isEmpty()) {
			JSONObject a = r.store().find("artificers", "id", artificerId);
			if (a == null || !shopId.equals(Store.text(a.opt("shop_id")))) {
				r.send(StubServer.codeMsg(1, "技师不存在", null, null));
				return;
			}
			artificerName = a.optString("name");
		} else {
			artificerId = "0";
		}
		JSONObject shop = r.store().find("shops", "id", shopId);
		JSONObject order = new JSONObject()
				.put("id", String.valueOf(r.store().nextId("orders")))
				.put("user_id", Store.text(user.opt("id")))
				.put("coupon_id", Store.text(coupon.opt("id")))
				.put("coupon_name", coupon.optString("name"))
				.put("shop_id", shopId)
				.put("shop_name", shop == null ? "" : shop.optString("name"))
				.put("count", String.valueOf(count))
				.put("people", String.valueOf(people))
				.put("time", time)
				.put("artificer_id", artificerId)
				.put("artificer_name", artificerName)
				.put("remark", body.optString("remark"))
				.put("create_time", System.currentTimeMillis());
		r.store().add("orders", order);
		r.send(StubServer.codeMsg(0, "预约成功", "order", StubServer.copy(order)));
	}

	/** One of the token's user's orders. */
	static void findOrderById(StubServer.Request r) throws Exception {
		JSONObject user = r.user();
		JSONObject order = r.store().find("orders", "id", r.seg(0));
		if (user == null || order == null || !Store.text(user.opt("id")).equals(order.optString("user_id"))) {
			r.notFound();
			return;
		}
		r.send(listed(order));
	}

	/** The token's user's orders, newest first, one page: /{page}/{size}. */
	static void myOrder(StubServer.Request r) throws Exception {
		JSONObject user = r.user();
		if (user == null) {
			r.sendText(401, "login required");
			return;
		}
		List<JSONObject> mine = r.store().findAll("orders", "user_id", Store.text(user.opt("id")));
		mine.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("create_time")).reversed());
		JSONArray out = new JSONArray();
		for (JSONObject o : mine) {
			out.put(listed(o));
		}
		r.send(StubServer.page(out, toInt(r.seg(0)), toInt(r.seg(1))));
	}

	/** A copy of the order with "days": the days from today until its date ("3天"), "已过期" once past. */
	private static JSONObject listed(JSONObject order) {
		JSONObject o = StubServer.copy(order);
		LocalDate day = date(order.optString("time"));
		long n = day == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), day);
		Store.put(o, "days", n < 0 ? "已过期" : n + "天");
		return o;
	}

	private static LocalDate date(String time) {
		try {
			return LocalDate.parse(time.length() >= 10 ? time.substring(0, 10) : time);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Raw JSON {latitude, longitude, pageNumber, pageSize}: the shops the token's user follows, numeric distance. */
	static void myFollows(StubServer.Request r) throws Exception {
		JSONObject user = r.user();
		if (user == null) {
			r.sendText(401, "login required");
			return;
		}
		JSONObject body = r.json();
		double[] here = ShopRoutes.location(body);
		JSONArray out = new JSONArray();
		for (JSONObject f : r.store().findAll("follows", "user_id", Store.text(user.opt("id")))) {
			JSONObject shop = r.store().find("shops", "id", f.opt("shop_id"));
			if (shop != null) {
				out.put(ShopRoutes.listItem(shop, here));
			}
		}
		r.send(StubServer.page(out, body.optInt("pageNumber", 1), body.optInt("pageSize", 20)));
	}

	/** The token's user's push messages (data "pushs" {id, user_id, title, content, send_time ms}), newest first. */
	static void myPushs(StubServer.Request r) throws Exception {
		JSONObject user = r.user();
		if (user == null) {
			r.sendText(401, "login required");
			return;
		}
		List<JSONObject> mine = new ArrayList<>(r.store().findAll("pushs", "user_id", Store.text(user.opt("id"))));
		mine.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("send_time")).reversed());
		JSONArray out = new JSONArray();
		for (JSONObject p : mine) {
			out.put(StubServer.copy(p));
		}
		r.send(StubServer.page(out, toInt(r.seg(0)), toInt(r.seg(1))));
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
