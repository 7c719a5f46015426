/*
 * Fills one row each into city, course and province through DatabaseHelper, then closes it. It
 * checks that a new ValidHistoryDao finds each id only in its own table and only by its exact
 * value.
 */
package com.zalvevo.golf.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidHistoryDaoTest {

	@Test
	public void versionOneFileOpensThroughTheDaoAndKeepsItsRowsInEveryTable() {
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper helper = new DatabaseHelper(context);
		helper.getDB().execSQL("INSERT INTO city (region_id, region_name, province_id) VALUES ('440100', '广州市', '44')");
		helper.getDB().execSQL("INSERT INTO course (o_id, o_name) VALUES ('7', '白云球场')");
		helper.getDB().execSQL("INSERT INTO province (id, region_name, region_id) VALUES ('44', '广东省', '44')");
		helper.closeDB();

		ValidHistoryDao dao = new ValidHistoryDao(context);
		assertTrue(dao.hasID("440100", "city"));
		// Ids are matched per table: 44 exists in province but not in city.
		assertFalse(dao.hasID("44", "city"));
		assertTrue(dao.hasID("7", "course"));
		assertFalse(dao.hasID("440100", "course"));
		assertTrue(dao.hasID("44", "province"));
		// An id made of quotes and an always-true OR clause must match no row.
		assertFalse(dao.hasID("7' OR '1'='1", "province"));
	}
}
