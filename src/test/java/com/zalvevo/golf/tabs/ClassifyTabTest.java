/*
 * Tests the nearby-shops tab of the launcher, plus the distance label of its list adapter. Once
 * the device location is known, the tab loads shops nearest first in pages. A real drag to the end
 * of the list loads the next page, and one more drag past the end reports that there are no more.
 * When the request fails, the tab toasts instead.
 */
package com.zalvevo.golf.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.ShopNearbyAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassifyTabTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** Lays the launcher out on a 480×800 screen, scrolled to the list's end, and drags the list up by 400 px. */
	private static void pullUp(TabActivity home, PullToRefreshListView ptr) {
		View root = home.getWindow().getDecorView();
		ListView list = ptr.getRefreshableView();
		// A selection only scrolls once the list has a size. Without the second pass, the drag
		// below would start away from the list's end.
		for (int pass = 0; pass < 2; pass++) { // the first pass sizes the list, the second scrolls it
			list.setSelection(list.getCount() - 2); // the last shop (the footer cannot be selected)
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		long t = SystemClock.uptimeMillis();
		// A down at y=500, then moves 20 ms apart up to y=100, then an up: a 400 px upward drag,
		// which the pull view treats as pull-up-to-refresh.
		int[] ys = { 500, 480, 400, 300, 200, 100 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 240, ys[i], 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 240, 100, 0));
	}

	@Test
	public void classifyTabListsTheNearestShopsAndPagesOnPullUpToTheEnd() {
		TestSupport.deviceLocation(23.13, 113.33, "广州市天河区天河路1号", "广州市");
		TabActivity home = TestSupport.launcher(); // asks for the position as it starts
		// Waits for the launcher's location request to store the position, because the tab's query
		// needs it.
		TestSupport.waitFor(() -> YourLifeApplication.location != null);
		Activity classify = TestSupport.tab(home, R.id.ll_classify);
		assertTrue(home.findViewById(R.id.ll_classify).isSelected());
		PullToRefreshListView ptr = (PullToRefreshListView) classify.findViewById(R.id.pull_refresh_list);
		ListAdapter list = ((HeaderViewListAdapter) ptr.getRefreshableView().getAdapter()).getWrappedAdapter();
		// The first page has 10 shops. One drag loads the remaining 2.
		TestSupport.waitFor(() -> list.getCount() == 10);
		pullUp(home, ptr);
		TestSupport.waitFor(() -> list.getCount() == 12);
		// Starting from -1 lets the first shop pass. The loop then checks that distances never
		// decrease across both pages.
		double last = -1;
		for (int i = 0; i < 12; i++) {
			JSONObject shop = (JSONObject) list.getItem(i);
			assertTrue(shop.optDouble("distance") >= last);
			last = shop.optDouble("distance");
		}
		View nearest = list.getView(0, null, ptr.getRefreshableView());
		assertEquals("珠江球具专卖", ((TextView) nearest.findViewById(R.id.tv_detail_name)).getText().toString());
		assertEquals("1km", ((TextView) nearest.findViewById(R.id.tv_shop_nearby_distance)).getText().toString());
		// The second drag must come after the first refresh completes, so that it starts a fresh
		// pull.
		TestSupport.waitFor(() -> !ptr.isRefreshing());
		pullUp(home, ptr);
		TestSupport.waitFor(() -> "没有更多商家了".equals(TestSupport.lastToast()));
		// The extra pull added nothing: the count stays at 12.
		assertEquals(12, list.getCount());
	}

	@Test
	public void shopWithoutDistanceShowsTheUnknownDistance() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The shop JSON has no `distance` key, so the row falls back to the unknown-distance text.
		ShopNearbyAdapter shops = new ShopNearbyAdapter(a, new JSONArray().put(new JSONObject().put("id", "1").put("name", "珠江球具专卖")));
		View row = shops.getView(0, null, new FrameLayout(a));
		assertEquals("未知距离", ((TextView) row.findViewById(R.id.tv_shop_nearby_distance)).getText().toString());
	}

	@Test
	public void classifyListSaysSoWhenTheShopsCannotBeFetched() {
		TabActivity home = TestSupport.launcher();
		String port = System.getProperty("http.proxyPort");
		// The old port comes back in `finally`, so later requests reach the stub server again.
		System.setProperty("http.proxyPort", "1"); // nothing listens: the request fails
		try {
			TestSupport.tab(home, R.id.ll_classify);
			TestSupport.waitFor(() -> "附近商户获取失败".equals(TestSupport.lastToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
