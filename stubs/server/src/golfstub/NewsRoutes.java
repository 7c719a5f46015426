/*
 * Stand-in backend, news area: the five news lists (paged), the magazines, the court tree for scoring,
 * the score upload (multipart, picture kept as an image path) and the member's score history.
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NewsRoutes {

	private NewsRoutes() {
	}

	/** List endpoints in the order of the app's news types 1..5. */
	private static final String[] NEWS = { "queryIndust", "queryActive", "queryTravel", "querySpecial", "queryTeaching" };

	static void register(StubServer s) {
		for (int i = 0; i < NEWS.length; i++) {
			final int type = i + 1;
			s.route("/api/dust/" + NEWS[i], r -> news(r, type));
		}
		s.route("/api/dust/queryMagazine", r -> r.send(StubServer.ln(0, "", new JSONArray(r.store().list("magazines").toString()))));
		s.route("/api/court/queryAll", NewsRoutes::queryAll);
		s.route("/api/dust/addScore", NewsRoutes::addScore);
		s.route("/api/dust/queryScore", NewsRoutes::queryScore);
	}

	/** One page (page from 1, pageSize default 10) of the news of one type, newest first: value = [...]. */
	static void news(StubServer.Request r, int type) throws Exception {
		List<JSONObject> all = r.store().findAll("news", "type", type);
		all.sort((a, b) -> Long.compare(b.optLong("createTime"), a.optLong("createTime")));
		JSONArray items = new JSONArray();
		for (JSONObject o : all) {
			items.put(StubServer.copy(o));
		}
		JSONObject page = StubServer.page(items, number(r.query("page"), 1), number(r.query("pageSize"), 10));
		r.send(StubServer.ln(0, "", page.getJSONArray("data")));
	}

	/**
	 * The court tree: value.region_info = provinces {region_id, region_name, city: [{region_id, region_name,
	 * court_list: [{o_id, o_name}]}]}; cities without courts and provinces without such cities are left out.
	 */
	static void queryAll(StubServer.Request r) throws Exception {
		Store store = r.store();
		JSONArray provinces = new JSONArray();
		for (JSONObject p : store.items("provinces")) {
			JSONArray cities = new JSONArray();
			for (JSONObject c : store.findAll("cities", "province_id", p.opt("id"))) {
				JSONArray courts = new JSONArray();
				for (JSONObject court : store.findAll("courts", "city_id", c.opt("id"))) {
					courts.put(new JSONObject().put("o_id", number(Store.text(court.opt("o_id")), 0)).put("o_name", court.optString("o_name")));
				}
				if (courts.length() > 0) {
					cities.put(region(c).put("court_list", courts));
				}
			}
			if (cities.length() > 0) {
				provinces.put(region(p).put("city", cities));
			}
		}
		r.send(StubServer.ln(0, "", new JSONObject().put("region_info", provinces)));
	}

	private static JSONObject region(JSONObject o) throws Exception {
		return new JSONObject().put("region_id", number(Store.text(o.opt("id")), 0)).put("region_name", o.optString("name"));
	}

	/** Multipart parts memberId, courtId, time, tait and file: stores the picture under /upload/score/ and the score. */
	static void addScore(StubServer.Request r) throws Exception {
		Store store = r.store();
		Map<String, Part> parts = multipart(r);
		String memberId = text(parts, "memberId");
		String courtId = text(parts, "courtId");
		Part file = parts.get("file");
		if (store.userById(memberId) == null) {
			r.send(StubServer.ln(1, "请先登录", null));
			return;
		}
		if (store.find("courts", "o_id", courtId) == null) {
			r.send(StubServer.ln(1, "球场不存在", null));
			return;
		}
		if (file == null || file.data.length == 0) {
			r.send(StubServer.ln(1, "请上传计分图片", null));
			return;
		}
		String id = String.valueOf(store.nextId("scores"));
		String type = file.type.isEmpty() ? "image/jpeg" : file.type;
		String path = "/upload/score/" + id + (type.contains("png") ? ".png" : ".jpg");
		store.putFile(path, file.data, type);
		store.add("scores", new JSONObject().put("id", id).put("memberId", memberId).put("courtId", courtId)
				.put("time", text(parts, "time")).put("tait", text(parts, "tait")).put("img", path));
		r.send(StubServer.ln(0, "计分成功", null));
	}

	/** The member's scores grouped by day (value = {"yyyy-MM-dd": [...]}), newest first in each day. */
	static void queryScore(StubServer.Request r) throws Exception {
		Store store = r.store();
		List<JSONObject> mine = store.findAll("scores", "memberId", r.query("memberId"));
		mine.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		JSONObject days = new JSONObject();
		for (JSONObject s : mine) {
			String time = s.optString("time");
			String day = time.length() >= 10 ? time.substring(0, 10) : time;
			JSONObject court = store.find("courts", "o_id", s.opt("courtId"));
			JSONObject item = new JSONObject().put("id", s.optString("id")).put("courtId", s.optString("courtId"))
					.put("courtName", court == null ? "" : court.optString("o_name")).put("time", time)
					.put("tait", s.optString("tait")).put("img_str", new JSONArray().put(s.optString("img")));
			if (!days.has(day)) {
				days.put(day, new JSONArray());
			}
			days.getJSONArray(day).put(item);
		}
		r.send(StubServer.ln(0, "", days));
	}

	private static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** One part of a multipart/form-data body. */
	static final class Part {
		String type = "";
		byte[] data = new byte[0];
	}

	private static String text(Map<String, Part> parts, String name) {
		Part p = parts.get(name);
		return p == null ? "" : new String(p.data, StandardCharsets.UTF_8).trim();
	}

	/** The parts of a multipart/form-data body by name (empty when the body is not one). */
	static Map<String, Part> multipart(StubServer.Request r) {
		Map<String, Part> parts = new HashMap<>();
		String contentType = r.header("Content-Type");
		int at = contentType.indexOf("boundary=");
		if (!contentType.toLowerCase().startsWith("multipart/form-data") || at < 0) {
			return parts;
		}
		String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] body = r.body();
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
		while (pos >= 0) {
			int start = pos + next.length - 2;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
			if (end < 0) {
				break;
			}
			Part part = new Part();
			String name = null;
			for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = attribute(line, "name");
				} else if (lower.startsWith("content-type:")) {
					part.type = line.substring(13).trim();
				}
			}
			part.data = Arrays.copyOfRange(body, headEnd + 4, end);
			if (name != null) {
				parts.put(name, part);
			}
			pos = end + 2;
		}
		return parts;
	}

	/** The quoted value of name="..." in a header line, null when absent. */
	private static String attribute(String line, String name) {
		for (String piece : line.split(";")) {
			piece = piece.trim();
			if (piece.startsWith(name + "=")) {
				return piece.substring(name.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
