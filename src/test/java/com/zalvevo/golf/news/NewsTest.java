/*
 * Robolectric tests drive the news category list, its pull-up paging and the magazine grid against
 * a stub server, and compare what the screens show with records read straight from the server's
 * store. Each test starts a screen from the same Intent extras a home tile sends and waits until
 * the first asynchronous load has filled the adapter. It then clicks a row and builds the web view
 * screen from the Intent that TestSupport captured. Header and footer rows of the pull-to-refresh
 * list are subtracted or skipped, so row numbers match news items.
 */
package com.zalvevo.golf.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.ui.zalvevo.LNMagazineActivity;
import com.zalvevo.golf.ui.zalvevo.LNNewsListActivity;
import com.zalvevo.golf.ui.zalvevo.LNWebViewActivity;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import golfstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Both arrays are indexed by category type minus one, so type 3 takes the third title and the
	 * travelingDetail path; they must stay in the same order for types 1 to 5.
	 */
	private static final String[] TITLES = { "资讯", "赛事活动", "高尔夫旅游", "专题", "教学" };
	private static final String[] DETAILS = { "industDetail", "activeDetail", "travelingDetail", "specialDetail", "teachingDetail" };

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** The category screen as the home tile starts it, once its first page has arrived. */
	private static Activity category(int type) {
		Intent tile = new Intent(RuntimeEnvironment.getApplication(), LNNewsListActivity.class)
				.putExtra("EXTRA_TITLE", TITLES[type - 1]).putExtra("EXTRA_TYPE", type);
		Activity a = Robolectric.buildActivity(LNNewsListActivity.class, tile).setup().get();
		// Waiting on news rows rather than the raw adapter count matters because header and footer
		// rows make the count nonzero before any news has arrived.
		TestSupport.waitFor(() -> rows(a) > 0);
		return a;
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** News rows shown (the list's adapter also counts the pull-to-refresh header and footer rows). */
	private static int rows(Activity a) {
		ListView list = list(a);
		// For example, an adapter count of 12 with one header and one footer gives 10 news rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String rowText(Activity a, int row, int id) {
		ListView list = list(a);
		// getView takes adapter positions, so the row is shifted past the headers; a null
		// convertView forces a fresh view for each read.
		View v = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Loads the page a web view was started on and returns its address. */
	private static String openedPage(Intent started) {
		Activity web = Robolectric.buildActivity(LNWebViewActivity.class, started).setup().get();
		// Every detail page carries the same fixed title, whichever item opened it.
		assertEquals("详情", ((TextView) web.findViewById(R.id.title)).getText().toString());
		// The WebView shadow records the address last passed to load, so the page need not render
		// for the check.
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** A finger pulls the list up from its end. */
	private static void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// Selecting the second-to-last adapter position brings the end of the list into view, so
		// the widget accepts a pull from the bottom; the 100ms idle lets that scroll settle before
		// the touches.
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
		// Offsets are distances above the start point: down at 0, moves to 40, 80 and 600, then up
		// at 600, which makes a long upward drag spread over 80ms of event time.
		int[] dy = { 0, 40, 80, 600, 600 };
		for (int i = 0; i < dy.length; i++) {
			// The first event is DOWN, the last is UP, and the three in between are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dy.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y - dy[i], 0));
		}
	}

	@Test
	public void eachCategoryListsItsNewestNewsAndOpensAnItemsDetailPage() throws Exception {
		for (int type = 1; type <= 5; type++) {
			Activity a = category(type);
			List<JSONObject> all = StubServer.store().findAll("news", "type", type);
			// Newest createTime first, the order the list is expected to show; optLong yields 0
			// for a missing time, so such records sort last.
			all.sort((x, y) -> Long.compare(y.optLong("createTime"), x.optLong("createTime")));
			assertEquals(TITLES[type - 1], ((TextView) a.findViewById(R.id.title)).getText().toString());
			// A first page holds at most 10 items, so a category with 4 stored items shows 4 rows.
			assertEquals(Math.min(10, all.size()), rows(a));
			assertEquals(all.get(0).getString("name"), rowText(a, 0, R.id.tv_artical_name));
			assertEquals(all.get(0).getString("summary"), rowText(a, 0, R.id.tv_artical_content));
			ListView list = list(a);
			// Item click positions count header rows, so position 1 here is the first news row,
			// the one that must open item 0.
			list.performItemClick(null, 1, 1);
			String url = "http://203.0.113.10:6140/front/detail/" + DETAILS[type - 1] + "?id=" + all.get(0).getString("id");
			assertEquals(url, openedPage(TestSupport.nextStarted()));
			try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) { // through the proxy setting
				// The "\\A" delimiter makes the whole stream one token, so next() returns the
				// entire page, which must be headed by the item's name.
				assertTrue(page.useDelimiter("\\A").next().contains("<h1>" + all.get(0).getString("name") + "</h1>"));
			}
		}
	}

	@Test
	public void pullingUpLoadsTheNextPageUntilAShortPageEndsTheList() throws Exception {
		Activity a = category(1);
		// Category 1 fills a whole first page.
		assertEquals(10, rows(a));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		pullUp(ptr);
		// The second page adds only two rows, fewer than a page, which is what ends the list.
		TestSupport.waitFor(() -> rows(a) == 12);
		assertEquals("年度球场评选结果揭晓", rowText(a, 11, R.id.tv_artical_name));
		pullUp(ptr);
		// A third pull finds nothing more: the toast appears and the refresh indicator keeps
		// running for a moment.
		assertEquals("没有更多列表信息了", TestSupport.lastToast());
		assertTrue(ptr.isRefreshing());
		// After 600ms the indicator must have stopped, with no rows added.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(ptr.isRefreshing());
		assertEquals(12, rows(a));
	}

	@Test
	public void aMagazineOpensOnItsPath() throws Exception {
		Activity a = Robolectric.buildActivity(LNMagazineActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LNMagazineActivity.class)).setup().get();
		GridView gv = (GridView) a.findViewById(R.id.gv);
		// The grid counts three magazines once the load is done.
		TestSupport.waitFor(() -> gv.getAdapter().getCount() == 3);
		JSONObject second = StubServer.store().list("magazines").getJSONObject(1);
		ListAdapter adapter = gv.getAdapter();
		assertEquals(second.getString("name"),
				((TextView) adapter.getView(1, null, gv).findViewById(R.id.tv)).getText().toString());
		// The grid has no header rows, so position 1 is the second magazine.
		gv.performItemClick(null, 1, 1);
		assertEquals(second.getString("path"), openedPage(TestSupport.nextStarted()));
		// The click must start exactly one screen.
		assertNull(TestSupport.nextStarted());
	}
}
