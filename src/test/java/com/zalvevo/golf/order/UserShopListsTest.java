/*
 * Robolectric tests check the signed-in user's followed shops, browsing history and push messages,
 * each a screen that loads its list from the stub server when it starts. Follows are written
 * straight into the server's store before a screen opens, so its first load already sees them.
 * Rows are read through the list's adapter past the pull-to-refresh header rows, so indexes match
 * records. setUp starts the server and logs in before every test, because each screen asks for the
 * current user's data.
 */
package com.zalvevo.golf.order;

import static com.zalvevo.golf.TestSupport.nextStarted;
import static com.zalvevo.golf.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.ShopDetailActivity;
import com.zalvevo.golf.ui.UserFollowActivity;
import com.zalvevo.golf.ui.UserHistoryActivity;
import com.zalvevo.golf.ui.UserPushActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import golfstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserShopListsTest {

	@Before
	public void setUp() {
		TestSupport.server();
		// This login is user id "1", the id the follow records below are keyed by.
		TestSupport.loginAs("13800000001");
	}

	private static Activity open(Class<? extends Activity> type) {
		return Robolectric.buildActivity(type, new Intent()).setup().get();
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The number of rows of a refreshable list screen. */
	private static int rows(Activity a) {
		// Unwrapping the header adapter counts data rows only.
		return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getCount();
	}

	/** Row i of a refreshable list screen, as its adapter makes it. */
	private static View row(Activity a, int i) {
		ListView list = list(a);
		// Adapter positions include the headers, so row i sits at header count plus i.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void follow(String userId, String shopId) throws Exception {
		// A follow record pairs a user id with a shop id; the screen lists only pairs for the
		// logged-in user.
		StubServer.store().add("follows", new JSONObject().put("user_id", userId).put("shop_id", shopId));
	}

	@Test
	public void followedShopsListedWithDistanceOrTheEmptyText() throws Exception {
		Activity none = open(UserFollowActivity.class);
		// With no follows the list is made INVISIBLE and the empty text is shown in its place.
		waitFor(() -> none.findViewById(R.id.pull_refresh_list).getVisibility() == View.INVISIBLE);
		assertEquals("没有关注的商家", text(none.getWindow().getDecorView(), R.id.tv));

		follow("1", "2");
		// A follow by user 2 must not appear, which is why exactly one row is expected.
		follow("2", "3");
		BDLocation here = new BDLocation();
		here.setLatitude(23.137);
		here.setLongitude(113.355);
		// The static location is what the distance is measured from; it is set before the screen
		// opens so the row shows 7km.
		YourLifeApplication.location = here;
		Activity follows = open(UserFollowActivity.class);
		waitFor(() -> rows(follows) == 1);
		View row = row(follows, 0);
		assertEquals("白云山高尔夫俱乐部 7km 已预约58人", text(row, R.id.tv_detail_name) + " "
				+ text(row, R.id.tv_shop_nearby_distance) + " " + text(row, R.id.tv_shop_nearby_count));
	}

	@Test
	public void shopOpenedFromAListIsInTheHistory() throws Exception {
		follow("1", "2");
		follow("1", "5");
		Activity follows = open(UserFollowActivity.class);
		waitFor(() -> rows(follows) == 2);
		// The second row is shop 5, and opening it records the visit that the history screen lists
		// next.
		row(follows, 1).findViewById(R.id.rl).performClick();
		Intent shop = nextStarted();
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("5", shop.getStringExtra("EXTRA_SHOP_ID"));

		Activity history = open(UserHistoryActivity.class);
		ListView list = history.findViewById(R.id.list);
		// History uses a plain list without header rows, so the adapter count is the row count.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("南山高尔夫俱乐部", text(list.getAdapter().getView(0, null, list), R.id.tv_detail_name));
	}

	@Test
	public void pushesListedNewestFirst() {
		Activity pushes = open(UserPushActivity.class);
		waitFor(() -> rows(pushes) == 2);
		View first = row(pushes, 0);
		assertEquals("预约提醒", text(first, R.id.tv_title));
		// Formatting with the app's own pattern keeps the expected text right in any time zone.
		assertEquals(Constants.yyyyMMddHHmm.format(new Date(1736000000000L)), text(first, R.id.tv_time));
		assertEquals("周末球场优惠", text(row(pushes, 1), R.id.tv_title));
	}
}
