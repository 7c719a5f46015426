/*
 * Stand-in for the backend's database: the seeded data (stubs/server/data.json) held in memory as org.json
 * objects, plus uploaded files by path. All methods are synchronized; StubServer also runs every route while
 * holding this store's lock, so a route may read and change the live objects freely.
 */
package golfstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

	private JSONObject data = new JSONObject();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, String> fileTypes = new HashMap<>();

	/** Replaces everything with the content of the data file; uploaded files are dropped. */
	public synchronized void load(String file) {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot load stub data " + file, e);
		}
		files.clear();
		fileTypes.clear();
	}

	/** The live top-level array (created empty when absent), e.g. "users", "courts", "shops". */
	public synchronized JSONArray list(String name) {
		JSONArray a = data.optJSONArray(name);
		if (a == null) {
			a = new JSONArray();
			put(data, name, a);
		}
		return a;
	}

	/** The live top-level object (created empty when absent), e.g. "home", "shopTypes". */
	public synchronized JSONObject object(String name) {
		JSONObject o = data.optJSONObject(name);
		if (o == null) {
			o = new JSONObject();
			put(data, name, o);
		}
		return o;
	}

	/** The items of a list as a java List of the live objects. */
	public synchronized List<JSONObject> items(String listName) {
		JSONArray a = list(listName);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null) {
				out.add(o);
			}
		}
		return out;
	}

	/** The first item of the list whose field equals value (compared as text), null when none. */
	public synchronized JSONObject find(String listName, String field, Object value) {
		List<JSONObject> all = findAll(listName, field, value);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Every item of the list whose field equals value (compared as text; 12 and "12" match). */
	public synchronized List<JSONObject> findAll(String listName, String field, Object value) {
		List<JSONObject> out = new ArrayList<>();
		if (value == null) {
			return out;
		}
		String wanted = text(value);
		for (JSONObject o : items(listName)) {
			if (o.has(field) && !o.isNull(field) && text(o.opt(field)).equals(wanted)) {
				out.add(o);
			}
		}
		return out;
	}

	/** Adds an item to a list. */
	public synchronized void add(String listName, JSONObject item) {
		list(listName).put(item);
	}

	/** Removes the given live item from a list; false when it is not there. */
	public synchronized boolean remove(String listName, JSONObject item) {
		JSONArray a = list(listName);
		for (int i = 0; i < a.length(); i++) {
			if (a.opt(i) == item) {
				a.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Next id for a list: the largest numeric value of idField plus one (1 for an empty list). */
	public synchronized int nextId(String listName, String idField) {
		long max = 0;
		for (JSONObject o : items(listName)) {
			try {
				max = Math.max(max, Long.parseLong(text(o.opt(idField)).trim()));
			} catch (NumberFormatException e) {
				// not numeric: ignored
			}
		}
		return (int) max + 1;
	}

	public synchronized int nextId(String listName) {
		return nextId(listName, "id");
	}

	public synchronized JSONObject userByKey(String key) {
		return key == null || key.isEmpty() ? null : find("users", "key", key);
	}

	public synchronized JSONObject userByMobile(String mobile) {
		return find("users", "mobile", mobile);
	}

	public synchronized JSONObject userById(String id) {
		return find("users", "id", id);
	}

	/**
	 * Adds a user with every field an endpoint returns: id, key, mobile, account (= mobile), password, name,
	 * nickname, money "0.00", area_id / area_name (the first partner city).
	 */
	public synchronized JSONObject newUser(String mobile, String password, String name) {
		JSONObject u = new JSONObject();
		String id = String.valueOf(nextId("users"));
		JSONObject city = list("cities").optJSONObject(0);
		put(u, "id", id);
		put(u, "key", "tok" + id + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
		put(u, "mobile", mobile);
		put(u, "account", mobile);
		put(u, "password", password);
		put(u, "name", name == null || name.isEmpty() ? mobile : name);
		put(u, "nickname", name == null || name.isEmpty() ? mobile : name);
		put(u, "money", "0.00");
		put(u, "area_id", city == null ? "" : text(city.opt("id")));
		put(u, "area_name", city == null ? "" : city.optString("name"));
		add("users", u);
		return u;
	}

	/** Stores an uploaded file under a request path (e.g. "/upload/score/3.jpg"); GET of that path answers it. */
	public synchronized void putFile(String path, byte[] bytes, String contentType) {
		files.put(path, bytes);
		fileTypes.put(path, contentType);
	}

	/** The stored file's bytes, null when none. */
	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	public synchronized String fileType(String path) {
		return fileTypes.get(path);
	}

	/** JSON values as text, numbers without a needless ".0" (12.0 → "12"). */
	public static String text(Object v) {
		if (v == null || v == JSONObject.NULL) {
			return "";
		}
		if (v instanceof Number) {
			try {
				return JSONObject.numberToString((Number) v);
			} catch (JSONException e) {
				return String.valueOf(v);
			}
		}
		return String.valueOf(v);
	}

	/** JSONObject.put without the checked exception. */
	public static JSONObject put(JSONObject o, String name, Object value) {
		try {
			return o.put(name, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
