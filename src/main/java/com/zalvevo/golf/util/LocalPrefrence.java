package com.zalvevo.golf.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值存储（一个 SharedPreferences 文件）。未设置的字符串为 ""，布尔值为 false。
 */
public class LocalPrefrence {

	private static final String PREF_NAME = "golf_local";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getValueWithKey(Context context, String key) {
		String value = prefs(context).getString(key, "");
		return value == null ? "" : value;
	}

	public static void setValueWithKey(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolWithKey(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void setBoolWithKey(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
