/*
 * Stand-in backend, shop home area: partner cities, home slides, recommended shops per region,
 * the user's region (updateInfo), the app's configs (latest version) and the update download.
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class HomeRoutes {

	private HomeRoutes() {
	}

	static void register(StubServer s) {
		s.route("/api/json/base/findPartnerCity", HomeRoutes::partnerCities);
		s.route("/api/json/index/listHomeSlide/", HomeRoutes::slides);
		s.route("/api/json/index/listRecommendShop/", HomeRoutes::recommendShops);
		s.route("/api/json/user/updateInfo", HomeRoutes::updateInfo);
		s.route("/api/json/base/getConfigs", HomeRoutes::configs);
		s.route("/download/", HomeRoutes::download);
	}

	/** The partner cities: [{id, name}] from "cities". */
	static void partnerCities(StubServer.Request r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject city : r.store().items("cities")) {
			out.put(new JSONObject().put("id", city.opt("id")).put("name", city.optString("name")));
		}
		r.send(out);
	}

	/** listHomeSlide/<region>: the region's "slides" as [{shop_id, photo (absolute URL)}]. */
	static void slides(StubServer.Request r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject slide : r.store().findAll("slides", "region_id", r.seg(0))) {
			out.put(new JSONObject().put("shop_id", Store.text(slide.opt("shop_id"))).put("photo", absolute(r, slide.optString("photo"))));
		}
		r.send(out);
	}

	/** listRecommendShop/<region>/<page>/<size>: the region's shops as {data:[{shop_id, name, photo (absolute)}], hasNext}. */
	static void recommendShops(StubServer.Request r) throws Exception {
		JSONArray items = new JSONArray();
		for (JSONObject shop : r.store().findAll("shops", "region_id", r.seg(0))) {
			items.put(new JSONObject().put("shop_id", Store.text(shop.opt("id"))).put("name", shop.optString("name"))
					.put("photo", absolute(r, shop.optString("photo"))));
		}
		r.send(StubServer.page(items, number(r.seg(1), 1), number(r.seg(2), 10)));
	}

	/** Raw JSON {area_id, area_name}: sets the token's user's region; {code, msg, attributes:{enduser}}. */
	static void updateInfo(StubServer.Request r) throws Exception {
		JSONObject user = r.user();
		if (user == null) {
			r.send(StubServer.codeMsg(1, "请先登录", null, null));
			return;
		}
		JSONObject body = r.json();
		String areaId = Store.text(body.opt("area_id"));
		if (areaId.isEmpty()) {
			r.send(StubServer.codeMsg(1, "请选择地区", null, null));
			return;
		}
		user.put("area_id", areaId);
		user.put("area_name", body.optString("area_name", ""));
		r.send(StubServer.codeMsg(0, "修改成功", "enduser", StubServer.copy(user)));
	}

	/** The "configs" list: [{key, value, description?}]. */
	static void configs(StubServer.Request r) throws Exception {
		r.send(new JSONArray(r.store().list("configs").toString()));
	}

	/** An uploaded file at this path, else for an .apk a package built from the configs' latest version. */
	static void download(StubServer.Request r) throws Exception {
		byte[] stored = r.store().file(r.path);
		if (stored != null) {
			r.send(200, r.store().fileType(r.path), stored);
			return;
		}
		if (!r.path.endsWith(".apk")) {
			r.notFound();
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(("versionCode=" + config(r.store(), "CONFIG_LATEST_NUMBER") + "\nversionName="
					+ config(r.store(), "CONFIG_LATEST_VERSION") + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		r.send(200, "application/vnd.android.package-archive", bos.toByteArray());
	}

	private static String config(Store store, String key) {
		JSONObject item = store.find("configs", "key", key);
		return item == null ? "" : item.optString("value");
	}

	/** A relative path made absolute against the host the request was sent to. */
	private static String absolute(StubServer.Request r, String path) {
		return path.startsWith("http") ? path : "http://" + r.header("Host") + "/" + path;
	}

	private static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
