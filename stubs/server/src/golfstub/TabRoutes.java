/*
 * Stand-in backend, tab area: the VIP tab's court lists (queryAPIExpert) and the secretary tab's service phone
 * and guests (queryPhoneGuest).
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class TabRoutes {

	private TabRoutes() {
	}

	static void register(StubServer s) {
		s.route("/api/dust/queryAPIExpert", TabRoutes::queryAPIExpert);
		s.route("/api/dust/queryPhoneGuest", TabRoutes::queryPhoneGuest);
	}

	/**
	 * Form typeId 0 (by area: province, city), 1 (by course type) or 2 (by rank, best first):
	 * {"1": the other courts in that order, "2": the special courts named by data "vip".special}.
	 */
	static void queryAPIExpert(StubServer.Request r) throws Exception {
		Comparator<JSONObject> order;
		switch (r.param("typeId").trim()) {
		case "0":
			order = Comparator.comparingInt((JSONObject c) -> c.optInt("province_id")).thenComparingInt(c -> c.optInt("city_id"));
			break;
		case "1":
			order = Comparator.comparingInt((JSONObject c) -> c.optInt("typeId"));
			break;
		case "2":
			order = Comparator.comparingInt((JSONObject c) -> -c.optInt("rank"));
			break;
		default:
			r.send(StubServer.ln(1, "typeId 无效", null));
			return;
		}
		Store store = r.store();
		JSONArray ids = store.object("vip").optJSONArray("special");
		List<String> specialIds = new ArrayList<>();
		JSONArray special = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject court = store.find("courts", "o_id", ids.opt(i));
			if (court != null) {
				specialIds.add(court.optString("o_id"));
				special.put(StubServer.copy(court));
			}
		}
		List<JSONObject> others = new ArrayList<>();
		for (JSONObject court : store.items("courts")) {
			if (!specialIds.contains(court.optString("o_id"))) {
				others.add(StubServer.copy(court));
			}
		}
		others.sort(order.thenComparingInt(c -> c.optInt("o_id")));
		JSONObject value = new JSONObject();
		value.put("1", new JSONArray(others));
		value.put("2", special);
		r.send(StubServer.ln(0, "", value));
	}

	/** {"config": {"value": service phone}, "guest": [{name, photo, phone}]} from data "secretary". */
	static void queryPhoneGuest(StubServer.Request r) throws Exception {
		JSONObject secretary = r.store().object("secretary");
		JSONObject value = new JSONObject();
		value.put("config", new JSONObject().put("value", secretary.optString("phone")));
		JSONArray guest = StubServer.copy(secretary).optJSONArray("guest");
		value.put("guest", guest == null ? new JSONArray() : guest);
		r.send(StubServer.ln(0, "", value));
	}
}
