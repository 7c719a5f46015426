/*
 * Stand-in backend, court booking area: the court list (queryCourtIng), the price of a court for a member
 * (querySiteTime), booking paid from the member's balance (addOrder), the member's orders by state and
 * cancelling with the money returned. Orders live in the store's "courtOrders" list:
 * {id, memberId, courtId, money, orderTime (epoch ms), createTime (epoch ms), status}.
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class BookingRoutes {

	/** Order states: booked and still ahead, cancelled (2, the state the app's booking list reads), done (played, or its time has passed). */
	static final int BOOKED = 1, CANCELLED = 2, DONE = 3;

	private BookingRoutes() {
	}

	static void register(StubServer s) {
		s.route("/api/court/queryCourtIng", BookingRoutes::queryCourtIng);
		s.route("/api/advance/querySiteTime", BookingRoutes::querySiteTime);
		s.route("/api/advance/addOrder", BookingRoutes::addOrder);
		s.route("/api/advance/cancelOrder", BookingRoutes::cancelOrder);
		s.route("/api/dust/queryOrderByMember", r -> orders(r, BOOKED));
		s.route("/api/dust/queryOrderHistoryByMember", r -> orders(r, DONE));
		s.route("/api/dust/queryOrderCancelByMember", r -> orders(r, CANCELLED));
	}

	/**
	 * Form {lat, lng ("0" when unknown), typeId, pageNumber, pageSize, name}: courts whose name holds name, each
	 * with its "distance" in metres; typeId 1 nearest first, 2 by court type then nearest, 3 best rank first then
	 * nearest. Reply {errorCode:0, value:{data:[...], hasNext}}.
	 */
	static void queryCourtIng(StubServer.Request r) throws Exception {
		double lat = ShopRoutes.degrees(r.param("lat"));
		double lng = ShopRoutes.degrees(r.param("lng"));
		double[] here = lat == 0 && lng == 0 ? null : new double[] { lat, lng };
		String name = r.param("name").trim().toLowerCase();
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject court : r.store().items("courts")) {
			if (!court.optString("o_name").toLowerCase().contains(name)) {
				continue;
			}
			JSONObject item = StubServer.copy(court);
			double d = here == null ? 0 : ShopRoutes.distance(here[0], here[1], court.optDouble("lat", 0), court.optDouble("lng", 0));
			Store.put(item, "distance", Math.round(d * 10) / 10.0);
			found.add(item);
		}
		Comparator<JSONObject> nearest = Comparator.comparingDouble(o -> o.optDouble("distance"));
		int typeId = number(r.param("typeId"), 1);
		if (typeId == 2) {
			found.sort(Comparator.<JSONObject>comparingInt(o -> o.optInt("typeId")).thenComparing(nearest));
		} else if (typeId == 3) {
			found.sort(Comparator.<JSONObject>comparingInt(o -> -o.optInt("rank")).thenComparing(nearest));
		} else {
			found.sort(nearest);
		}
		JSONObject page = StubServer.page(new JSONArray(found), number(r.param("pageNumber"), 1), number(r.param("pageSize"), 10));
		r.send(StubServer.ln(0, "", page));
	}

	/** Form {o_id, memberId, advanceTime}: the member's price and the two card prices of the court. */
	static void querySiteTime(StubServer.Request r) throws Exception {
		JSONObject court = r.store().find("courts", "o_id", r.param("o_id"));
		String refused = refusal(r, court, r.param("memberId"), r.param("advanceTime"));
		if (refused != null) {
			r.send(StubServer.ln(1, refused, null));
			return;
		}
		JSONObject value = new JSONObject();
		value.put("money", court.optString("money"));
		value.put("goldMoney", court.optString("goldMoney"));
		value.put("silverMoney", court.optString("silverMoney"));
		r.send(StubServer.ln(0, "", value));
	}

	/**
	 * Form {courtId, memberId, money, orderTime}: books the court at the court's own price, taken from the
	 * member's balance; refused with "余额不足" when the balance is short.
	 */
	static void addOrder(StubServer.Request r) throws Exception {
		Store store = r.store();
		JSONObject court = store.find("courts", "o_id", r.param("courtId"));
		String refused = refusal(r, court, r.param("memberId"), r.param("orderTime"));
		if (refused != null) {
			r.send(StubServer.ln(1, refused, null));
			return;
		}
		JSONObject user = store.userById(r.param("memberId"));
		BigDecimal price = new BigDecimal(court.optString("money", "0"));
		BigDecimal balance = new BigDecimal(user.optString("money", "0"));
		if (balance.compareTo(price) < 0) {
			r.send(StubServer.ln(1, "余额不足，请先充值", null));
			return;
		}
		Store.put(user, "money", balance.subtract(price).setScale(2).toPlainString());
		JSONObject order = new JSONObject();
		order.put("id", String.valueOf(store.nextId("courtOrders")));
		order.put("memberId", user.optString("id"));
		order.put("courtId", court.optString("o_id"));
		order.put("money", price.toPlainString());
		order.put("orderTime", time(r.param("orderTime")));
		order.put("createTime", System.currentTimeMillis());
		order.put("status", BOOKED);
		store.add("courtOrders", order);
		r.send(StubServer.ln(0, "预订成功", StubServer.copy(order)));
	}

	/** Query {memberId, orderId}: cancels a booked order still ahead and returns its money to the member. */
	static void cancelOrder(StubServer.Request r) throws Exception {
		Store store = r.store();
		JSONObject order = null;
		for (JSONObject o : store.findAll("courtOrders", "id", r.param("orderId"))) {
			if (o.optString("memberId").equals(r.param("memberId"))) {
				order = o;
			}
		}
		String refused = order == null ? "订单不存在"
				: order.optInt("status") == CANCELLED ? "订单已取消"
				: order.optInt("status") == DONE ? "订单已完成，不能取消"
				: order.optLong("orderTime") <= System.currentTimeMillis() ? "预订时间已过，不能取消" : null;
		if (refused != null) {
			r.send(StubServer.ln(1, refused, null));
			return;
		}
		JSONObject user = store.userById(order.optString("memberId"));
		BigDecimal balance = new BigDecimal(user.optString("money", "0"));
		Store.put(user, "money", balance.add(new BigDecimal(order.optString("money", "0"))).setScale(2).toPlainString());
		Store.put(order, "status", CANCELLED);
		r.send(StubServer.ln(0, "取消成功", null));
	}

	/** Query {memberId}: the member's orders in this state (a booked order whose time has passed is done), soonest first. */
	static void orders(StubServer.Request r, int state) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject o : r.store().findAll("courtOrders", "memberId", r.param("memberId"))) {
			JSONObject item = StubServer.copy(o);
			if (item.optInt("status") == BOOKED && item.optLong("orderTime") <= System.currentTimeMillis()) {
				item.put("status", DONE);
			}
			if (item.optInt("status") != state) {
				continue;
			}
			JSONObject court = r.store().find("courts", "o_id", item.optString("courtId"));
			item.put("courtName", court == null ? "" : court.optString("o_name"));
			found.add(item);
		}
		found.sort(Comparator.comparingLong(o -> o.optLong("orderTime")));
		r.send(StubServer.ln(0, "", new JSONArray(found)));
	}

	/** Why a price query or a booking is refused (unknown court or member, bad or past time), null when it is not. */
	private static String refusal(StubServer.Request r, JSONObject court, String memberId, String when) {
		if (court == null) {
			return "球场不存在";
		}
		if (r.store().userById(memberId) == null) {
			return "请先登录";
		}
		long t = time(when);
		if (t < 0) {
			return "预订时间格式不对";
		}
		return t <= System.currentTimeMillis() ? "预订时间已过，请重新选择" : null;
	}

	/** "yyyy-MM-dd HH:mm:ss" as epoch ms, -1 when it does not parse. */
	private static long time(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text.trim()).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	private static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
