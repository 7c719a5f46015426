/*
 * Stand-in backend, shop area: shop search (by name, by type, nearest first).
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ShopRoutes {

	private ShopRoutes() {
	}

	static void register(StubServer s) {
		s.route("/api/json/shop/searchShops", ShopRoutes::searchShops);
	}

	/**
	 * Raw JSON {keyword?, type_id?, latitude, longitude, pageNumber, pageSize}: shops whose name contains the
	 * keyword and whose type is type_id (or a child of it), nearest first when a location is sent, one page.
	 */
	static void searchShops(StubServer.Request r) throws Exception {
		JSONObject body = r.json();
		String keyword = body.optString("keyword", "").trim().toLowerCase();
		int typeId = body.has("type_id") ? body.optInt("type_id", -1) : -1;
		double[] here = location(body);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject shop : r.store().items("shops")) {
			if (!keyword.isEmpty() && !shop.optString("name").toLowerCase().contains(keyword)) {
				continue;
			}
			if (typeId != -1 && !ofType(r.store(), shop, typeId)) {
				continue;
			}
			found.add(listItem(shop, here));
		}
		if (here != null) {
			found.sort(Comparator.comparingDouble(o -> o.optDouble("distance")));
		}
		r.send(StubServer.page(new JSONArray(found), body.optInt("pageNumber", 1), body.optInt("pageSize", 10)));
	}

	/**
	 * The location a request sends as "latitude"/"longitude": the text "0" (none), degrees × 1E6, or plain
	 * degrees. Returns {lat, lng} in degrees, or null when none was sent.
	 */
	public static double[] location(JSONObject body) {
		double lat = degrees(body.opt("latitude"));
		double lng = degrees(body.opt("longitude"));
		return lat == 0 && lng == 0 ? null : new double[] { lat, lng };
	}

	/** A coordinate in degrees from a number or numeric text; values beyond ±180 are taken as degrees × 1E6. */
	public static double degrees(Object v) {
		double d;
		try {
			d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(Store.text(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return 0;
		}
		return Math.abs(d) > 180 ? d / 1E6 : d;
	}

	/** Great-circle distance in metres (haversine). */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A copy of the shop with a numeric "distance" in metres from here (0, shown as unknown, without a location). */
	public static JSONObject listItem(JSONObject shop, double[] here) {
		JSONObject item = StubServer.copy(shop);
		double d = 0;
		if (here != null) {
			d = Math.round(distance(here[0], here[1], shop.optDouble("latitude", 0), shop.optDouble("longitude", 0)) * 10) / 10.0;
		}
		Store.put(item, "distance", d);
		return item;
	}

	/** Whether the shop's type_id is typeId or one of typeId's children in the "shopTypes" tree. */
	public static boolean ofType(Store store, JSONObject shop, int typeId) {
		int own = shop.optInt("type_id", -1);
		if (own == typeId) {
			return true;
		}
		JSONArray roots = store.object("shopTypes").optJSONArray("children");
		for (int i = 0; roots != null && i < roots.length(); i++) {
			JSONObject root = roots.optJSONObject(i);
			if (root == null || root.optInt("id", -2) != typeId) {
				continue;
			}
			JSONArray children = root.optJSONArray("children");
			for (int j = 0; children != null && j < children.length(); j++) {
				JSONObject child = children.optJSONObject(j);
				if (child != null && child.optInt("id", -2) == own) {
					return true;
				}
			}
		}
		return false;
	}
}
