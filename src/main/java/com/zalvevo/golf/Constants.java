/*
 * Defines the app's storage folders under the external storage root and the date formats the
 * adapters use to print times. Loading the class creates the picture and download folders before
 * any other code reads these paths.
 */
package com.zalvevo.golf;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 全局常量：存储目录与日期格式。
 */
public class Constants {

	/** 应用根目录（无结尾斜杠） */
	public static final String PATH_BASE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/golf";
	/** 图片缓存目录 */
	public static final String PATH_PIC = PATH_BASE + "/pic";
	/** 下载目录 */
	public static final String PATH_DOWN = PATH_BASE + "/download";

	/**
	 * All three formats use the China locale, so digits and separators do not change with the
	 * device language.
	 */
	public static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	public static final SimpleDateFormat yyyyMMddHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	public static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	static {
		// mkdirs also creates PATH_BASE on the way, and returns false without throwing when a
		// folder already exists or cannot be made.
		new File(PATH_PIC).mkdirs();
		new File(PATH_DOWN).mkdirs();
	}
}
