/*
 * Stand-in backend, core area: home page (queryIndex), login, images and the /front web pages.
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class CoreRoutes {

	private CoreRoutes() {
	}

	static void register(StubServer s) {
		s.route("/api/dust/queryIndex", CoreRoutes::queryIndex);
		s.route("/api/json/user/login", CoreRoutes::login);
		s.routeSuffix(".png", CoreRoutes::image);
		s.routeSuffix(".jpg", CoreRoutes::image);
		s.routeSuffix(".jpeg", CoreRoutes::image);
		s.route("/front/", CoreRoutes::page);
	}

	/** Home page: {"errorCode":0,"value":{"1":[featured],"2":[grid],"3":[list]}}, courts picked by data "home". */
	static void queryIndex(StubServer.Request r) throws Exception {
		Store store = r.store();
		JSONObject home = store.object("home");
		JSONObject value = new JSONObject();
		for (String slot : new String[] { "1", "2", "3" }) {
			JSONArray ids = home.optJSONArray(slot);
			JSONArray courts = new JSONArray();
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject court = store.find("courts", "o_id", ids.opt(i));
				if (court != null) {
					courts.put(StubServer.copy(court));
				}
			}
			value.put(slot, courts);
		}
		r.send(StubServer.ln(0, "", value));
	}

	/** Raw JSON {mobile,password}: the user when the password matches. */
	static void login(StubServer.Request r) throws Exception {
		JSONObject body = r.json();
		JSONObject user = r.store().userByMobile(body.optString("mobile", "").trim());
		if (user == null || !user.optString("password").equals(body.optString("password", ""))) {
			r.send(StubServer.codeMsg(1, "用户名或密码错误", null, null));
			return;
		}
		r.send(StubServer.codeMsg(0, "登录成功", "enduser", StubServer.copy(user)));
	}

	/** An uploaded image stored under this path, else a small placeholder PNG (colour from the path). */
	static void image(StubServer.Request r) throws Exception {
		byte[] stored = r.store().file(r.path);
		if (stored != null) {
			String type = r.store().fileType(r.path);
			r.send(200, type == null ? "image/jpeg" : type, stored);
			return;
		}
		r.send(200, "image/png", placeholderPng(r.path, 64, 64));
	}

	/** The news detail page names, in the order of the news types 1..5. */
	private static final List<String> DETAILS = Arrays.asList("industDetail", "activeDetail", "travelingDetail", "specialDetail", "teachingDetail");

	/**
	 * The /front pages from the store: detail/<type's page>?id= shows that news item of that type, detail/agreement
	 * the "agreement", a magazine's path that magazine with its cover; anything else answers 404.
	 */
	static void page(StubServer.Request r) throws Exception {
		Store store = r.store();
		String name = r.path.substring("/front/".length());
		JSONObject found = null;
		String extra = "";
		if (name.equals("detail/agreement")) {
			found = store.object("agreement");
		} else if (name.startsWith("detail/")) {
			JSONObject news = store.find("news", "id", r.query("id"));
			int type = DETAILS.indexOf(name.substring("detail/".length())) + 1;
			found = news != null && news.optInt("type") == type ? news : null;
		} else {
			for (JSONObject magazine : store.items("magazines")) {
				if (new URI(magazine.optString("path")).getPath().equals(r.path)) {
					found = magazine;
					extra = "<img src=\"/" + escape(magazine.optString("coverImg")) + "\">";
				}
			}
		}
		if (found == null) {
			r.notFound();
			return;
		}
		String title = escape(found.optString("name"));
		r.sendHtml("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + extra + "<p>" + escape(found.optString("content")) + "</p></body></html>");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A solid-colour RGB PNG; the colour is derived from the text. */
	static byte[] placeholderPng(String text, int width, int height) throws IOException {
		int h = text.hashCode();
		int red = 0x40 + ((h >> 16) & 0x7f);
		int green = 0x40 + ((h >> 8) & 0x7f);
		int blue = 0x40 + (h & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < width; x++) {
				raw.write(red);
				raw.write(green);
				raw.write(blue);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(width);
		hd.writeInt(height);
		hd.writeByte(8); // bit depth
		hd.writeByte(2); // colour type: RGB
		hd.writeByte(0);
		hd.writeByte(0);
		hd.writeByte(0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
