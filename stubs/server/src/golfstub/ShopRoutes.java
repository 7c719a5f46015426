/*
 * Stand-in backend, shop area: shop search (by name, by type, nearest first), the type tree, the shop page
 * (with the caller's follow state, coupons, comments, articles), follows, comments, reports, photos, articles
 * and the shop's QR page.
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
		s.route("/api/json/base/findTypeRoot", r -> r.send(StubServer.copy(r.store().object("shopTypes"))));
		s.route("/api/json/shop/findShopById/", ShopRoutes::findShopById);
		s.route("/api/json/interactive/makeFollow/", ShopRoutes::makeFollow);
		s.route("/api/json/shop/listCommentByShop/", r -> r.send(StubServer.page(
				new JSONArray(comments(r.store(), 1, r.seg(0))), num(r.seg(1), 1), num(r.seg(2), 10))));
		s.route("/api/json/interactive/makeComment", ShopRoutes::makeComment);
		s.route("/api/json/interactive/makeReport", ShopRoutes::makeReport);
		s.route("/api/json/shop/listPhotoByShop/", r -> r.send(photos(r.store(), "shop_id", r.seg(0))));
		s.route("/api/json/shop/listPhotoByCoupon/", r -> r.send(photos(r.store(), "coupon_id", r.seg(0))));
		s.route("/api/json/shop/listArticleByShop/", r -> r.send(StubServer.page(
				new JSONArray(articles(r.store(), r.seg(0))), num(r.seg(1), 1), num(r.seg(2), 10))));
		s.route("/api/json/shop/findArticleById/", ShopRoutes::findArticleById);
		s.route("/api/qrcode", ShopRoutes::qrcode);
	}

	/** The text a shop's QR code holds: what the search screen's scanner takes for a shop. */
	public static final String QR_PREFIX = "http://www.shopqr.example/s/";

	/**
	 * The shop with "follow" (whether the caller follows it), "comment_count", its "coupons", its three newest
	 * "comments" and its three newest "articles"; 404 for an unknown id.
	 */
	static void findShopById(StubServer.Request r) throws Exception {
		JSONObject shop = r.store().find("shops", "id", r.seg(0));
		if (shop == null) {
			r.notFound();
			return;
		}
		JSONObject o = StubServer.copy(shop);
		List<JSONObject> comments = comments(r.store(), 1, r.seg(0));
		List<JSONObject> articles = articles(r.store(), r.seg(0));
		Store.put(o, "follow", follow(r, r.seg(0)) != null);
		Store.put(o, "comment_count", comments.size());
		Store.put(o, "coupons", new JSONArray(r.store().findAll("coupons", "shop_id", r.seg(0))));
		Store.put(o, "comments", new JSONArray(comments.subList(0, Math.min(3, comments.size()))));
		Store.put(o, "articles", new JSONArray(articles.subList(0, Math.min(3, articles.size()))));
		r.send(o);
	}

	/** Follows the shop, or unfollows it when the caller already does; needs a user. */
	static void makeFollow(StubServer.Request r) throws Exception {
		if (r.user() == null) {
			r.send(StubServer.codeMsg(1, "请先登录", null, null));
		} else if (r.store().find("shops", "id", r.seg(0)) == null) {
			r.send(StubServer.codeMsg(1, "商家不存在", null, null));
		} else if (follow(r, r.seg(0)) != null) {
			r.store().remove("follows", follow(r, r.seg(0)));
			r.send(StubServer.codeMsg(0, "已取消关注", null, null));
		} else {
			r.store().add("follows", new JSONObject().put("user_id", Store.text(r.user().opt("id"))).put("shop_id", r.seg(0)));
			r.send(StubServer.codeMsg(0, "关注成功", null, null));
		}
	}

	/** The caller's follow item of this shop, null when none (or no caller). */
	static JSONObject follow(StubServer.Request r, String shopId) {
		String userId = r.user() == null ? null : Store.text(r.user().opt("id"));
		for (JSONObject f : r.store().findAll("follows", "shop_id", shopId)) {
			if (Store.text(f.opt("user_id")).equals(userId)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Raw JSON {content, type: 1 (shop, with star 0-5) | 2 (article), parent_id}: stores the comment under the
	 * caller's nickname; a shop comment moves the shop's star to the new average, an article comment counts up.
	 */
	static void makeComment(StubServer.Request r) throws Exception {
		JSONObject body = r.json();
		int type = body.optInt("type", 1);
		String parent = Store.text(body.opt("parent_id"));
		String content = body.optString("content", "").trim();
		double star = body.optDouble("star", 5);
		JSONObject target = r.store().find(type == 2 ? "articles" : "shops", "id", parent);
		if (r.user() == null) {
			r.send(StubServer.codeMsg(1, "请先登录", null, null));
			return;
		}
		if (target == null || content.isEmpty() || type == 1 && !(star >= 0 && star <= 5)) {
			r.send(StubServer.codeMsg(1, target == null ? "评论对象不存在" : "评论内容不全", null, null));
			return;
		}
		if (type == 2) {
			Store.put(target, "comment_count", target.optInt("comment_count") + 1);
		} else {
			int n = comments(r.store(), 1, parent).size();
			Store.put(target, "star", Math.round((target.optDouble("star", 0) * n + star) / (n + 1) * 10) / 10.0);
		}
		JSONObject c = new JSONObject().put("id", r.store().nextId("comments")).put("type", type).put("parent_id", parent)
				.put("user_id", Store.text(r.user().opt("id"))).put("user_name", r.user().optString("nickname"))
				.put("content", content).put("create_time", System.currentTimeMillis()).put("reply", "");
		if (type == 1) {
			c.put("star", star);
		}
		r.store().add("comments", c);
		r.send(StubServer.codeMsg(0, "评论成功", null, null));
	}

	/** Raw JSON {content, shop_id}: stores the caller's report of the shop. */
	static void makeReport(StubServer.Request r) throws Exception {
		JSONObject body = r.json();
		String shopId = Store.text(body.opt("shop_id"));
		String content = body.optString("content", "").trim();
		if (r.user() == null || content.isEmpty() || r.store().find("shops", "id", shopId) == null) {
			r.send(StubServer.codeMsg(1, r.user() == null ? "请先登录" : "举报内容不全", null, null));
			return;
		}
		r.store().add("reports", new JSONObject().put("id", r.store().nextId("reports")).put("shop_id", shopId)
				.put("user_id", Store.text(r.user().opt("id"))).put("content", content)
				.put("create_time", System.currentTimeMillis()));
		r.send(StubServer.codeMsg(0, "举报成功", null, null));
	}

	/** The article with its "comments" (newest first, always an array); 404 for an unknown id. */
	static void findArticleById(StubServer.Request r) throws Exception {
		JSONObject article = r.store().find("articles", "id", r.seg(0));
		if (article == null) {
			r.notFound();
			return;
		}
		JSONObject o = StubServer.copy(article);
		Store.put(o, "comments", new JSONArray(comments(r.store(), 2, r.seg(0))));
		r.send(o);
	}

	/** An HTML page showing the shop's QR code text (what a scanner reads) under the shop's name. */
	static void qrcode(StubServer.Request r) throws Exception {
		JSONObject shop = r.store().find("shops", "id", r.query("s"));
		if (shop == null) {
			r.notFound();
			return;
		}
		String code = QR_PREFIX + r.query("s");
		r.sendHtml("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>商家二维码</title></head><body>"
				+ "<h2>" + CoreRoutes.escape(shop.optString("name")) + "</h2><p id=\"code\">" + CoreRoutes.escape(code)
				+ "</p><p>扫描二维码进入商家主页</p></body></html>");
	}

	/** Comments of a type (1 shop, 2 article) on one parent, newest first (copies). */
	static List<JSONObject> comments(Store store, int type, String parentId) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : store.findAll("comments", "parent_id", parentId)) {
			if (c.optInt("type", 1) == type) {
				out.add(0, StubServer.copy(c));
			}
		}
		return out;
	}

	/** A shop's articles, newest first, without their body. */
	static List<JSONObject> articles(Store store, String shopId) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : store.findAll("articles", "shop_id", shopId)) {
			JSONObject item = StubServer.copy(a);
			item.remove("content");
			out.add(item);
		}
		out.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("create_time")).reversed());
		return out;
	}

	/** The {url, name} photos whose field (shop_id or coupon_id) is the id. */
	static JSONArray photos(Store store, String field, String id) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject p : store.findAll("photos", field, id)) {
			out.put(new JSONObject().put("url", p.optString("url")).put("name", p.optString("name")));
		}
		return out;
	}

	static int num(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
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
