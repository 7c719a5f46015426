/*
 * Drives the VIP tab of the launcher against the server set up before each test. It switches to
 * the tab, taps each of the three filter headers, and checks the order of court ids the list
 * shows, including a blank separator row before two courts that end every list. It then checks
 * which header is highlighted, inflates the second row and taps it, and expects the court detail
 * screen with that row's court passed as a JSON extra.
 */
package com.zalvevo.golf.tabs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.ui.zalvevo.LNCourtDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipTabTest {

	@Before
	public void setUp() {
		// Every test launches the app, which asks the server for its courts, so this setup runs
		// first.
		TestSupport.server();
	}

	/** The listed court ids, "" for the separator row. */
	private static String ids(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is cast to a JSONObject; optString gives "" for a row without
			// o_id, which is why the separator shows as an empty entry between two commas, as in
			// "...,5,,4,8".
			sb.append(i == 0 ? "" : ",").append(((JSONObject) list.getAdapter().getItem(i)).optString("o_id"));
		}
		return sb.toString();
	}

	/** Taps the filter until its list shows (its reply may still be on the way). */
	private static void filter(Activity vip, int id, String expected) {
		ListView list = (ListView) vip.findViewById(R.id.pull_refresh_list);
		// The click sits inside the polled lambda, so it is repeated on every try; a list left by
		// an earlier reply does not end the wait, only the exact expected id string does.
		TestSupport.waitFor(() -> {
			vip.findViewById(id).performClick();
			return ids(list).equals(expected);
		});
	}

	@Test
	public void filtersListCourtsInTheirOrderThenTheSpecialCourtsOnceAndARowOpensTheCourt() throws Exception {
		TabActivity home = TestSupport.launcher();
		Activity vip = TestSupport.tab(home, R.id.ll_me);
		assertEquals("VIP专区", ((TextView) vip.findViewById(R.id.title)).getText().toString());
		// The ids before the blank entry change with each filter, while "4,8" after it is the same
		// in all three lists and appears once.
		filter(vip, R.id.ll_nearby_distance, "6,7,9,11,10,12,1,2,3,5,,4,8");
		filter(vip, R.id.ll_nearby_type, "1,3,5,7,9,10,2,6,12,11,,4,8");
		filter(vip, R.id.ll_nearby_order, "1,7,2,5,6,10,11,3,9,12,,4,8");
		// After the last filter (order), its label has the style color and the distance label the
		// darker one; slider 3 shows and slider 1 is hidden.
		int style = vip.getResources().getColor(R.color.color_style);
		assertEquals(style, ((TextView) vip.findViewById(R.id.tv_nearby_order)).getCurrentTextColor());
		assertEquals(vip.getResources().getColor(R.color.color_darker),
				((TextView) vip.findViewById(R.id.tv_nearby_distance)).getCurrentTextColor());
		assertEquals(View.VISIBLE, vip.findViewById(R.id.viewSlider3).getVisibility());
		assertEquals(View.INVISIBLE, vip.findViewById(R.id.viewSlider1).getVisibility());

		ListView list = (ListView) vip.findViewById(R.id.pull_refresh_list);
		// getView(1, null, list) inflates the second row without a recycled view; in the order
		// list "1,7,2,..." that row is court 7, which is why the extra below must hold o_id 7.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("华彬国际高尔夫俱乐部", ((TextView) row.findViewById(R.id.tv1)).getText().toString());
		row.findViewById(R.id.view).performClick();
		Intent started = TestSupport.nextStarted();
		assertEquals(LNCourtDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("7", new JSONObject(started.getStringExtra("EXTRA_DETAIL")).optString("o_id"));
	}
}
