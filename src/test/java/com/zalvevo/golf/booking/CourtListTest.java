/*
 * Drives the court list LNBookingActivity, reached from the home tab's second tile, against
 * StubServer courts near a position set with TestSupport.deviceLocation. openFromHome fills screen
 * and list. courts() unwraps the pull-to-refresh list's adapter to reach the court rows, and
 * pullUp simulates the drag that loads the next page. The tests check ordering, search, pages of
 * ten, opening a detail and relocating.
 */
package com.zalvevo.golf.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.ui.ShopSearchActivity;
import com.zalvevo.golf.ui.zalvevo.LNBookingActivity;
import com.zalvevo.golf.ui.zalvevo.LNCourtDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CourtListTest {

	private Activity screen;
	private PullToRefreshListView list;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** Taps tile 2 "球场预订" of the home tab and opens the screen it starts. */
	private void openFromHome() {
		Activity main = TestSupport.launcher().getLocalActivityManager().getCurrentActivity();
		GridView tiles = (GridView) main.findViewById(R.id.gv1);
		// Position 1 is the second tile. No row view is passed.
		tiles.performItemClick(null, 1, 1);
		Intent intent = TestSupport.nextStarted();
		assertEquals(LNBookingActivity.class.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(LNBookingActivity.class, intent).setup().get();
		list = (PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list);
	}

	private ListAdapter courts() {
		// ListView wraps its adapter in a HeaderViewListAdapter only when header or footer views
		// exist, so this cast relies on the pull list's footer.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	private String court(int i) {
		// Returns an empty string for a missing row, so waits that compare names keep polling
		// instead of throwing.
		return courts().getCount() > i ? ((JSONObject) courts().getItem(i)).optString("o_name") : "";
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Scrolls to the last row and drags the list up past its footer, as a finger does. */
	private void pullUp() {
		ListView rows = list.getRefreshableView();
		// Selecting the second-to-last position, the last court before the footer, scrolls the
		// list to its end, where a pull-up can start. The 100 ms idle lets that scroll and layout
		// settle.
		rows.setSelection(rows.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		float x = list.getWidth() / 2f, y = list.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 31; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 31 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Sends 32 events 10 ms apart: a down 10 px above the bottom, then 30 moves each 20 px
			// higher, then an up held at the last point because min caps i at 30. For example, i =
			// 15 is a move 300 px above the start.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y - Math.min(i, 30) * 20, 0));
		}
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
	}

	@Test
	public void courtsNearTheDeviceAreFilteredSearchedPagedAndOpened() throws Exception {
		TestSupport.deviceLocation(23.13, 113.32, "广州市天河区体育西路1号", "广州市");
		openFromHome();
		// The first page holds ten courts.
		TestSupport.waitFor(() -> courts().getCount() == 10);
		assertEquals("当前位置：广州市天河区体育西路1号", text(R.id.tv_locate));
		assertEquals("白云国际高尔夫球会", court(0));
		assertEquals("番禺莲花山高尔夫球会", court(1));

		tap(R.id.ll_nearby_order);
		// Sorting by nearness changes the second row and colors its label with color_style.
		TestSupport.waitFor(() -> court(1).equals("观澜湖高尔夫球会"));
		assertEquals(screen.getResources().getColor(R.color.color_style), ((TextView) screen.findViewById(R.id.tv_nearby_order)).getCurrentTextColor());

		((EditText) screen.findViewById(R.id.etInput)).setText("东湖");
		tap(R.id.btnSearch);
		// The search narrows the list to one match, and cancel restores the ten-row first page.
		TestSupport.waitFor(() -> courts().getCount() == 1 && court(0).equals("东湖高尔夫球场"));
		tap(R.id.btnCancel);
		TestSupport.waitFor(() -> courts().getCount() == 10);

		pullUp();
		// The second page adds two courts, 12 in all. A further pull finds none and toasts.
		TestSupport.waitFor(() -> courts().getCount() == 12);
		pullUp();
		TestSupport.waitFor(() -> "没有更多球场了".equals(TestSupport.lastToast()));

		// Taps the view with id view in a freshly built first row.
		courts().getView(0, null, list.getRefreshableView()).findViewById(R.id.view).performClick();
		Intent detail = TestSupport.nextStarted();
		assertEquals(LNCourtDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("白云国际高尔夫球会", new JSONObject(detail.getStringExtra("EXTRA_DETAIL")).getString("o_name"));

		tap(R.id.tv_title_bar_right);
		assertEquals(ShopSearchActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
	}

	@Test
	public void withoutAFixTheBarSaysLocationFailedAndNothingLoads() {
		openFromHome();
		// No position was set, so there is no last known location. The bar reports failure and the
		// list stays empty.
		TestSupport.waitFor(() -> text(R.id.tv_locate).equals("定位失败"));
		assertEquals(0, courts().getCount());
	}

	@Test
	public void relocatingStartsAgainAtPageOneNearTheNewFix() {
		TestSupport.deviceLocation(23.13, 113.32, "广州市天河区体育西路1号", "广州市");
		openFromHome();
		TestSupport.waitFor(() -> courts().getCount() == 10);
		pullUp();
		TestSupport.waitFor(() -> courts().getCount() == 12);

		// Moving to another city and tapping the location bar restarts paging from page one: ten
		// rows near the new position, then 12 after a pull.
		TestSupport.deviceLocation(40.13, 116.65, "北京市顺义区府前街1号", "北京市");
		tap(R.id.rl_locate);
		TestSupport.waitFor(() -> text(R.id.tv_locate).equals("当前位置：北京市顺义区府前街1号") && courts().getCount() == 10);
		assertEquals("北京乡村高尔夫俱乐部", court(0));
		pullUp();
		TestSupport.waitFor(() -> courts().getCount() == 12);
	}
}
