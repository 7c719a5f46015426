/*
 * Checks whether a row with a given ID exists in one of the three tables. It opens the database at
 * version 1 + 2 = 3, so the upgrade step creates any missing tables before the lookup.
 */
package com.zalvevo.golf.db;

import android.content.Context;
import android.database.Cursor;

public class ValidHistoryDao {
	private DatabaseHelper helper;
	private static int DB_UPGRADE_COUNT = 2;

	public ValidHistoryDao(Context context) {
		helper = new DatabaseHelper(context, DatabaseHelper.DATABASE_NAME,
				null, DatabaseHelper.DATABASE_VERSION + DB_UPGRADE_COUNT);
	}
	
	public boolean hasID(String ID, String tableName) {
		boolean found = false;
		// Picks the key column by table: region_id for city, o_id for course and id for any other
		// name. The ID is bound as a parameter.
		String key = "city".equals(tableName) ? "region_id" : "course".equals(tableName) ? "o_id" : "id";
		Cursor cursor = helper.getDB().rawQuery("SELECT 1 FROM " + tableName + " WHERE " + key + " = ?", new String[] { ID });
		found = cursor.moveToFirst();
		cursor.close();
		helper.closeDB();
		return found;
	}
}
