package com.zalvevo.golf.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备与文件工具。
 */
public class Tools {

	/** 本应用的 versionCode，出错时为 0 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** 设备唯一标识（由 ANDROID_ID 得出），从不为 null */
	public static String getUniqueId(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// 取不到时用设备指纹
		}
		if (id == null || id.length() == 0) {
			id = Build.FINGERPRINT + Build.MODEL;
		}
		try {
			return UUID.nameUUIDFromBytes(id.getBytes("UTF-8")).toString();
		} catch (Exception e) {
			return id;
		}
	}

	/** 目录下所有文件的总大小，如 "1.2M"、"35K"、"0B"；失败时为 "" */
	public static String getCacheSize(File dir) {
		try {
			long size = sizeOf(dir);
			if (size < 1024) {
				return size + "B";
			} else if (size < 1024L * 1024) {
				return format("0").format(size / 1024.0) + "K";
			} else if (size < 1024L * 1024 * 1024) {
				return format("0.0").format(size / 1024.0 / 1024) + "M";
			}
			return format("0.00").format(size / 1024.0 / 1024 / 1024) + "G";
		} catch (Exception e) {
			return "";
		}
	}

	private static DecimalFormat format(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
	}

	private static long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}
}
