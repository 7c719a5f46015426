package com.zalvevo.golf.util;

import android.content.Context;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * JSON 取值与单位换算。取值方法从不抛出异常，对象为 null 或没有该键时返回默认值。
 */
public class CommonUtil {

	/** 相对路径的图片、页面都挂在这个地址下 */
	static final String URL_BASE = "http://api.golf.example:6150/";

	private static Object value(JSONObject json, String key) {
		if (json == null || key == null || json.isNull(key)) {
			return null;
		}
		return json.opt(key);
	}

	/** 字符串值；没有时返回 ""，数字返回其文本 */
	public static String getJsonString(JSONObject json, String key) {
		Object value = value(json, key);
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			try {
				return JSONObject.numberToString((Number) value);
			} catch (Exception e) {
				return String.valueOf(value);
			}
		}
		return String.valueOf(value);
	}

	public static long getJsonLong(JSONObject json, String key) {
		Object value = value(json, key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(s);
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}
		return 0;
	}

	public static int getJsonInteger(JSONObject json, String key) {
		return (int) getJsonLong(json, key);
	}

	public static double getJsonDouble(JSONObject json, String key) {
		Object value = value(json, key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public static boolean getJsonBoolean(JSONObject json, String key) {
		Object value = value(json, key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		return false;
	}

	/** 图片等地址：http(s) 地址原样返回，相对路径补全为服务器地址，空值返回 "" */
	public static String getJsonUrl(JSONObject json, String key) {
		return absoluteUrl(getJsonString(json, key));
	}

	static String absoluteUrl(String url) {
		if (url == null) {
			return "";
		}
		url = url.trim();
		if (url.length() == 0) {
			return "";
		}
		String lower = url.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			return url;
		}
		while (url.startsWith("/")) {
			url = url.substring(1);
		}
		return URL_BASE + url;
	}

	/** 金额：保留两位小数，如 "800.00"；空值或非数字原样返回 */
	public static String getJsonJinE(JSONObject json, String key) {
		String value = getJsonString(json, key);
		if (value.length() == 0) {
			return value;
		}
		try {
			return new BigDecimal(value.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	public static int convertDIP2PX(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
