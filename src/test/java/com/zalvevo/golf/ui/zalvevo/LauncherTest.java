/*
 * Launches the tabbed home screen against the server and checks the home tab against the server's
 * own data. The featured line, the second grid and the list are compared with values read from
 * StubServer's store, not with fixed numbers. Other tests check that list rows and tiles start the
 * right screens with their extras, that the scoring tile needs a login, and that auto-login from a
 * user stored in preferences is refreshed from the server only when the stored password is right.
 * The last test covers the two-second window of the double back press that closes the app.
 */
package com.zalvevo.golf.ui.zalvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.util.LocalPrefrence;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import golfstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void startShowsTheHomeTabSelectedWithTheServersCourts() throws Exception {
		TabActivity home = TestSupport.launcher();
		// The launcher is a TabActivity; the screen of the selected tab is reached through its
		// LocalActivityManager.
		Activity main = home.getLocalActivityManager().getCurrentActivity();
		assertTrue(main instanceof LNMainActivity);
		assertTrue(home.findViewById(R.id.ll_home).isSelected());
		for (int id : new int[] { R.id.ll_me, R.id.ll_classify, R.id.ll_history, R.id.ll_more }) {
			assertFalse(home.findViewById(id).isSelected());
		}
		// The "home" object holds id arrays under "1", "2" and "3"; the first id under "1" is
		// looked up in "courts" to give the featured court, shown as name, a full-width space,
		// "￥", yhMoney and "元".
		JSONObject index = StubServer.store().object("home");
		JSONObject featured = StubServer.store().find("courts", "o_id", index.getJSONArray("1").get(0));
		assertEquals(featured.getString("o_name") + "　￥" + featured.getString("yhMoney") + "元",
				((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("结束时间：" + featured.getString("lastTime"), ((TextView) main.findViewById(R.id.tv_time)).getText().toString());
		// The first grid always has 8 tiles, while the second grid and the list follow the lengths
		// of the server's arrays.
		assertEquals(8, ((GridView) main.findViewById(R.id.gv1)).getAdapter().getCount());
		assertEquals(index.getJSONArray("2").length(), ((GridView) main.findViewById(R.id.gv2)).getAdapter().getCount());
		ListView list = (ListView) main.findViewById(R.id.list);
		// Header views are counted among the adapter's items, so they are subtracted before
		// comparing with the array length.
		assertEquals(index.getJSONArray("3").length(), list.getAdapter().getCount() - list.getHeaderViewsCount());
	}

	@Test
	public void aListRowOpensItsOwnCourt() throws Exception {
		TabActivity home = TestSupport.launcher();
		ListView list = (ListView) home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.list);
		// Position getHeaderViewsCount() is the first data row after the headers, so it must open
		// the first id of the "3" array.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		String first = StubServer.store().object("home").getJSONArray("3").getString(0);
		assertEquals(first, new JSONObject(TestSupport.nextStarted().getStringExtra("EXTRA_DETAIL")).getString("o_id"));
	}

	@Test
	public void eachTileStartsItsScreenAndScoringNeedsALogin() {
		TabActivity home = TestSupport.launcher();
		GridView tiles = (GridView) home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.gv1);
		// Each row gives the screen class, EXTRA_TITLE (null when the intent has none) and
		// EXTRA_TYPE (0 when absent, the default passed to getIntExtra); it covers tiles 0 to 6,
		// and tile 7 is tested below.
		Object[][] expected = { { LNNewsListActivity.class, "资讯", 1 }, { LNBookingActivity.class, null, 0 },
				{ LNNewsListActivity.class, "赛事活动", 2 }, { LNMagazineActivity.class, null, 0 },
				{ LNNewsListActivity.class, "高尔夫旅游", 3 }, { LNNewsListActivity.class, "专题", 4 },
				{ LNNewsListActivity.class, "教学", 5 } };
		for (int i = 0; i < expected.length; i++) {
			tiles.performItemClick(null, i, i);
			Intent intent = TestSupport.nextStarted();
			assertEquals(((Class<?>) expected[i][0]).getName(), intent.getComponent().getClassName());
			assertEquals(expected[i][1], intent.getStringExtra("EXTRA_TITLE"));
			assertEquals(expected[i][2], intent.getIntExtra("EXTRA_TYPE", 0));
		}
		// While logged out, tile 7 starts nothing (nextStarted gives null) and shows a login
		// prompt; after loginAs the same tap opens the scoring screen.
		tiles.performItemClick(null, 7, 7);
		assertNull(TestSupport.nextStarted());
		assertEquals("请先登录", TestSupport.lastToast());
		TestSupport.loginAs("13800000001");
		tiles.performItemClick(null, 7, 7);
		assertEquals(LNScoringActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
	}

	@Test
	public void autoLoginKeepsTheServersUser() throws Exception {
		// The stored user says 1.00 while the server holds 1000.00 for this mobile, so seeing
		// 1000.00 shows that the app logged in again and took the server's user.
		JSONObject stored = StubServer.copy(StubServer.store().userByMobile("13800000001")).put("money", "1.00");
		LocalPrefrence.setValueWithKey(RuntimeEnvironment.getApplication(), "KEY_USER_INFO", stored.toString());
		TestSupport.launcher();
		TestSupport.waitFor(() -> "1000.00".equals(YourLifeApplication.userTokenInfo.optString("money")));
		// "tok1" is the server's key for this user, the same key HttpClientTest gets from a direct
		// login.
		assertEquals("tok1", YourLifeApplication.userToken);
		assertTrue(LocalPrefrence.getValueWithKey(RuntimeEnvironment.getApplication(), "KEY_USER_INFO").contains("1000.00"));
	}

	@Test
	public void autoLoginWithAWrongStoredPasswordChangesNothing() throws Exception {
		JSONObject stored = StubServer.copy(StubServer.store().userByMobile("13800000001")).put("money", "1.00").put("password", "000000");
		LocalPrefrence.setValueWithKey(RuntimeEnvironment.getApplication(), "KEY_USER_INFO", stored.toString());
		TestSupport.launcher();
		// A refused login changes nothing, so there is no event to wait for; the test lets one
		// second of real time pass through waitFor before it checks that the app's user and the
		// preference are untouched.
		final long until = System.currentTimeMillis() + 1000;
		TestSupport.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals("1.00", YourLifeApplication.userTokenInfo.getString("money"));
		assertEquals(stored.toString(), LocalPrefrence.getValueWithKey(RuntimeEnvironment.getApplication(), "KEY_USER_INFO"));
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		TabActivity home = TestSupport.launcher();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		assertEquals("再按一次退出", TestSupport.lastToast());
		assertFalse(home.isFinishing());
		// idleFor moves the main looper's clock 2.1 s ahead, past the 2 s window, so the next
		// press counts as a first press again and does not finish; only the third press, made
		// straight after it, closes the launcher.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		home.dispatchKeyEvent(back);
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(back);
		assertTrue(home.isFinishing());
	}
}
