/*
 * Opens the local SQLite database and creates the city, course and province tables. Creation
 * checks sqlite_master first, so the same step runs safely as the upgrade path when some tables
 * already exist. The db field holds the handle opened most recently by query, getDB or execute,
 * and closeDB closes that handle.
 */
package com.zalvevo.golf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "golf";
	public static final int DATABASE_VERSION = 1;
	private SQLiteDatabase db;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (isMissing(db, "city"))
		db.execSQL("CREATE TABLE city (region_id TEXT PRIMARY KEY NOT NULL, region_name TEXT, province_id TEXT);");
		if (isMissing(db, "course"))
		db.execSQL("CREATE TABLE course (o_id TEXT PRIMARY KEY NOT NULL, o_name TEXT, detail_address TEXT, o_jingdu TEXT, o_weidu TEXT, city_id TEXT, json TEXT);");
		if (isMissing(db, "province"))
		db.execSQL("CREATE TABLE province (id TEXT PRIMARY KEY NOT NULL, region_name TEXT, region_id TEXT);");
	}

	/**
	 * Looks the table up in sqlite_master, with the name bound as a parameter, and reports it
	 * missing when no row comes back.
	 */
	private static boolean isMissing(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
		boolean missing = !cursor.moveToFirst();
		cursor.close();
		return missing;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.onCreate(db);
	}

	/**
	 * The database stays open so the cursor can be read, and the caller closes the cursor.
	 */
	public Cursor query(String sql) {
		db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	
	public SQLiteDatabase getDB() {
		db = getWritableDatabase();
		return db;
	}

	/**
	 * Opens the database, runs the statement and closes the database in the same call.
	 */
	public void execute(String sql) {
		db = getWritableDatabase();
		db.execSQL(sql);
		closeDB();
	}

	/**
	 * Needs an earlier query, getDB or execute call to have set db.
	 */
	public void closeDB() {
		db.close();
	}

}
