/*
 * Covers MainActivity, the shop home for one region, and the screens it opens. These include the
 * two-per-row shop grid and the banner pager, paging in MainShopActivity, RegionSelectActivity, QR
 * scanning, the network check and the update popup with its download. Each test resets StubServer
 * and opens activities through open(). It then waits for replies with waitFor and checks views,
 * preferences and the Intents queued for nextStarted.
 */
package com.zalvevo.golf.home;

import static com.zalvevo.golf.TestSupport.lastToast;
import static com.zalvevo.golf.TestSupport.nextStarted;
import static com.zalvevo.golf.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.ui.MainActivity;
import com.zalvevo.golf.ui.MainShopActivity;
import com.zalvevo.golf.ui.RegionSelectActivity;
import com.zalvevo.golf.ui.ReservateActivity;
import com.zalvevo.golf.ui.ShopDetailActivity;
import com.zalvevo.golf.ui.user.LoginActivity;
import com.zalvevo.golf.util.LocalPrefrence;

import golfstub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.zip.ZipFile;

/** The shop home (MainActivity, opened as the host opens a registered screen) and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.server();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// A null intent means a plain explicit Intent for the class. setup() runs create, start,
		// post-create, resume and visible.
		return Robolectric.buildActivity(type, intent == null ? new Intent(app, type) : intent).setup();
	}

	/** The list's own adapter (without the header and footer rows). */
	private static ListAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Only a HeaderViewListAdapter is unwrapped, so this works for lists with or without
		// header and footer views.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Shop names shown in the two-per-row grid, comma-terminated. */
	private static String shops(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Each grid row holds one or two shops, and ll2 is shown only when a second shop exists.
		// For example, rows holding A with B, and C alone, give "A,B,C,".
		for (int i = 0; i < rows(lv).getCount(); i++) {
			View row = rows(lv).getView(i, null, lv);
			sb.append(((TextView) row.findViewById(R.id.name1)).getText()).append(',');
			if (row.findViewById(R.id.ll2).getVisibility() == View.VISIBLE) {
				sb.append(((TextView) row.findViewById(R.id.name2)).getText()).append(',');
			}
		}
		return sb.toString();
	}

	private static ListView list(Activity home) {
		return home.findViewById(R.id.lv_list);
	}

	private static View header(Activity home) {
		// Position 0 of the full adapter is the list's header, which holds the banner pager, not a
		// shop row.
		return list(home).getAdapter().getView(0, null, list(home));
	}

	private static ViewPager pager(Activity home) {
		return header(home).findViewById(R.id.vp_view_pager);
	}

	private static String label(Activity home) {
		return ((TextView) home.findViewById(R.id.tv_title_bar_left)).getText().toString();
	}

	private static String shopOpened() {
		Intent i = nextStarted();
		assertEquals(ShopDetailActivity.class.getName(), i.getComponent().getClassName());
		// Also takes that Intent off the queue, so each call checks the next screen started.
		return i.getStringExtra(ShopDetailActivity.EXTRA_SHOP_ID);
	}

	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Lets the replies still under way (the update check) land. */
	private static void settle() throws InterruptedException {
		// A fixed pause rather than a condition wait, because the callers then assert that
		// something did not appear, such as a new popup or toast.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsPartnerCityBannersAndShopsAndOpensThem() {
		ActivityController<MainActivity> c = open(MainActivity.class, null);
		MainActivity home = c.get();
		// Ready when the grid has shops and the banner pager has two pages.
		waitFor(() -> shops(list(home)).length() > 0 && pager(home).getAdapter().getCount() == 2);
		assertEquals("广州市∨", label(home));
		assertEquals("天河高尔夫会所,白云山高尔夫俱乐部,番禺挥杆练习场,珠江球具专卖,", shops(list(home)));
		// Shops are cached in preferences under a key ending in the area id. The cache test uses
		// that key to show shops before any reply.
		assertTrue(LocalPrefrence.getValueWithKey(app, "KEY_MAIN_SHOP231").contains("珠江球具专卖"));
		View dots = header(home).findViewById(R.id.ll);
		assertTrue(dots.findViewWithTag(0).isSelected());
		// Four seconds of looper time let the banner turn to page 1, and the selected dot moves
		// from tag 0 to tag 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(1, pager(home).getCurrentItem());
		assertTrue(dots.findViewWithTag(1).isSelected());

		// Banner pages carry their shop id as a string tag, so the page tagged 2 opens shop 2.
		pager(home).findViewWithTag("2").performClick();
		assertEquals("2", shopOpened());
		// The left shop of the second grid row opens shop 3.
		rows(list(home)).getView(1, null, list(home)).findViewById(R.id.ll1).performClick();
		assertEquals("3", shopOpened());
		// The last item of the full adapter is the footer, whose ll opens MainShopActivity for
		// area 231.
		list(home).getAdapter().getView(list(home).getAdapter().getCount() - 1, null, list(home)).findViewById(R.id.ll).performClick();
		Intent more = nextStarted();
		assertEquals(MainShopActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("231", more.getStringExtra(MainShopActivity.EXTRA_AREA_ID));
		// The region label must survive a pause and resume.
		c.pause().resume();
		assertEquals("广州市∨", label(home));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void moreShopsArePagedUntilTheEnd() throws Exception {
		// Eight more shops join the four already in area 231, 12 in all.
		for (int i = 0; i < 8; i++) {
			StubServer.store().add("shops", new JSONObject().put("id", 100 + i).put("name", "新店" + i).put("photo", "upload/n.png").put("region_id", 231));
		}
		MainShopActivity more = open(MainShopActivity.class, new Intent(app, MainShopActivity.class).putExtra(MainShopActivity.EXTRA_AREA_ID, "231")).get();
		assertEquals("推荐商家", ((TextView) more.findViewById(R.id.title)).getText().toString());
		PullToRefreshBase<ListView> pull = more.findViewById(R.id.pull_refresh_list);
		ListView lv = pull.getRefreshableView();
		// Five rows of two hold the first page of ten shops.
		waitFor(() -> rows(lv).getCount() == 5);
		// the listener a pull-up gesture at the list's end calls
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(pull);
		listener.onPullUpToRefresh(pull);
		// The next page brings the last two shops as one more row: 12 shops in 6 rows, ending with
		// the last two added.
		waitFor(() -> rows(lv).getCount() == 6);
		assertTrue(shops(lv).startsWith("天河高尔夫会所,") && shops(lv).endsWith("新店6,新店7,"));
		// A further request finds nothing more and toasts.
		listener.onPullUpToRefresh(pull);
		assertEquals("没有更多推荐商家了", lastToast());
	}

	@Test
	public void switchedRegionIsStoredAndTheHomeFollowsIt() {
		TestSupport.loginAs("13800000001");
		ActivityController<MainActivity> c = open(MainActivity.class, null);
		MainActivity home = c.get();
		waitFor(() -> shops(list(home)).startsWith("天河"));
		// Tapping the label starts RegionSelectActivity. The home is paused while that screen is
		// open, as it would be behind it.
		home.findViewById(R.id.tv_title_bar_left).performClick();
		Intent i = nextStarted();
		assertEquals(RegionSelectActivity.class.getName(), i.getComponent().getClassName());
		c.pause();
		RegionSelectActivity region = open(RegionSelectActivity.class, i).get();
		ListView cities = region.findViewById(R.id.list1);
		// Seven cities are listed. The one at position 1 is confirmed, and its area id 233 is then
		// saved on the user's record in StubServer.
		waitFor(() -> cities.getAdapter().getCount() == 7);
		cities.performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定切换区域为： 深圳市 ？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(region::isFinishing);
		assertEquals("233", StubServer.store().userByMobile("13800000001").optString("area_id"));
		// Resuming the home loads the shops and label for the new region.
		c.resume();
		waitFor(() -> shops(list(home)).equals("南山高尔夫俱乐部,福田室内高尔夫,"));
		assertEquals("深圳市∨", label(home));
	}

	@Test
	public void locatedPartnerCityIsOfferedAndSwitchingNeedsLogin() throws Exception {
		// A position in a listed city fills the located-city label. Confirming it while logged out
		// starts LoginActivity with a toast instead of switching.
		TestSupport.deviceLocation(22.54, 113.93, "深圳市南山区科技园", "深圳市");
		RegionSelectActivity region = open(RegionSelectActivity.class, null).get();
		TextView located = region.findViewById(R.id.tv_locate_city);
		waitFor(() -> ((ListView) region.findViewById(R.id.list1)).getAdapter().getCount() == 7 && located.getText().toString().equals("深圳市"));
		// Lets pending replies such as the update check land before the click, so the toast
		// checked afterwards comes from the switch.
		settle();
		located.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定切换区域为： 深圳市 ？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("此操作需要登录权限，请先登录.", lastToast());
	}

	@Test
	public void scannedShopCodeOpensTheShop() throws Exception {
		MainActivity home = open(MainActivity.class, null).get();
		home.findViewById(R.id.image_title_bar_right).performClick();
		Intent scan = nextStarted();
		// The title-bar button starts the scan action with a Type extra. Its result is fed back
		// through receiveResult.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("two-dimensional_code", scan.getStringExtra("Type"));
		// A code that is not a shop's only toasts.
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "http://www.example.org/a"));
		assertEquals("扫描到非商家二维码", lastToast());
		String code; // the code that shop 5's QR page shows
		try (Scanner page = new Scanner(new URL("http://api.shopmap.example:6150/api/qrcode?s=5").openStream(), "UTF-8")) {
			// Fetches the page through the proxy set in server() and keeps the text of the
			// paragraph with id code; (?s) lets .* cross line breaks.
			code = page.useDelimiter("\\A").next().replaceAll("(?s).*<p id=\"code\">(.*?)</p>.*", "$1");
		}
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", code));
		assertEquals("扫描到商家二维码", lastToast());
		// The shop opens after a delay, which one second of looper time covers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("5", shopOpened());
	}

	@Test
	public void withoutNetworkAsksToTurnItOn() {
		// With no active network, MainActivity shows this dialog while it is created. Its positive
		// button opens the wireless settings.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(MainActivity.class, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请打开您的网络连接", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void newerVersionPromptsDownloadsAndAsksToInstall() throws Exception {
		open(MainActivity.class, null);
		// The update check runs at start and shows the popup because StubServer reports a newer
		// version.
		waitFor(() -> popup() != null && popup().isShowing());
		PopupWindow pop = popup();
		assertEquals("最新版本：1.1\n新增商家推荐与城市切换", ((TextView) pop.getContentView().findViewById(R.id.tv_hint)).getText().toString());
		// Yes starts the download, and the same popup's content then shows the file name and the
		// progress.
		pop.getContentView().findViewById(R.id.yes).performClick();
		assertEquals("yourlife.apk", ((TextView) waitView(pop, R.id.tv_name)).getText().toString());
		Intent[] install = new Intent[1];
		// Polls until something is started. The one-element array lets the lambda hand the Intent
		// out.
		waitFor(() -> (install[0] = nextStarted()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertFalse(pop.isShowing());
		// The popup is closed, but its last progress text remains and ends with M.
		assertTrue(((TextView) pop.getContentView().findViewById(R.id.tv_progress)).getText().toString().endsWith("M"));
		// The Intent's data is the downloaded file's path, and that archive must hold a
		// version.txt naming the new version.
		try (ZipFile apk = new ZipFile(new File(install[0].getData().getPath()))) {
			assertTrue(new String(apk.getInputStream(apk.getEntry("version.txt")).readAllBytes(), "UTF-8").contains("versionName=1.1"));
		}
		// The setting preferences hold version 2 afterwards. Pressing No stores the same value, as
		// the next test shows.
		assertEquals(2, app.getSharedPreferences("setting", 0).getInt("version", -1));
	}

	@Test
	public void downloadStillInstallsWhenItsPopupWasTouchedAway() {
		open(MainActivity.class, null);
		waitFor(() -> popup() != null && popup().isShowing());
		PopupWindow pop = popup();
		// the stand-in sends the package only once the popup is gone
		synchronized (StubServer.store()) {
			pop.getContentView().findViewById(R.id.yes).performClick();
			pop.dismiss();
		}
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = nextStarted()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
	}

	private static View waitView(PopupWindow pop, int id) {
		// The id may be missing from the popup's content at first, so both its presence and
		// non-empty text are polled.
		waitFor(() -> pop.getContentView().findViewById(id) != null
				&& ((TextView) pop.getContentView().findViewById(id)).getText().length() > 0);
		return pop.getContentView().findViewById(id);
	}

	@Test
	public void noIsRememberedForThatVersion() throws Exception {
		open(MainActivity.class, null);
		waitFor(() -> popup() != null && popup().isShowing());
		PopupWindow pop = popup();
		// No closes the popup and records the offered version.
		pop.getContentView().findViewById(R.id.no).performClick();
		assertFalse(pop.isShowing());
		assertEquals(2, app.getSharedPreferences("setting", 0).getInt("version", -1));
		MainActivity again = open(MainActivity.class, null).get();
		waitFor(() -> shops(list(again)).length() > 0);
		settle();
		// A second start shows no new popup, because the latest recorded popup is still the first
		// one.
		assertSame(pop, popup());
	}

	@Test
	public void storedRegionShowsItsCacheFirstAndAnUpToDateAppSaysNothing() throws Exception {
		// The latest version is set to 1, so no update is offered. The second store user's region
		// then decides the label.
		StubServer.store().find("configs", "key", "CONFIG_LATEST_NUMBER").put("value", "1");
		TestSupport.loginAs("13800000002");
		// Seeds cached shop and banner lists under the keys for area 233.
		LocalPrefrence.setValueWithKey(app, "KEY_MAIN_SHOP233", "[{\"shop_id\":\"9\",\"name\":\"缓存球会\",\"photo\":\"\"}]");
		LocalPrefrence.setValueWithKey(app, "KEY_MAIN_BANNER233", "[{\"shop_id\":\"9\",\"photo\":\"\"},{\"shop_id\":\"8\",\"photo\":\"\"}]");
		MainActivity home;
		// the stand-in answers only once the cached lists were seen
		synchronized (StubServer.store()) {
			// While the store's monitor is held, the home can show only the cache: one shop and
			// two banners.
			home = open(MainActivity.class, null).get();
			assertEquals("缓存球会,", shops(list(home)));
			assertEquals(2, pager(home).getAdapter().getCount());
			assertEquals("深圳市∨", label(home));
		}
		// Once the monitor is released, the replies replace the cache with two shops and one
		// banner.
		waitFor(() -> shops(list(home)).equals("南山高尔夫俱乐部,福田室内高尔夫,") && pager(home).getAdapter().getCount() == 1);
		settle();
		// An app that is already up to date shows neither a popup nor a toast.
		assertNull(popup());
		assertNull(lastToast());
	}

	@Test
	public void reservatePageOpensWithItsTitle() {
		// Opened alone, ReservateActivity sets its title and hides the left title-bar image.
		ReservateActivity page = open(ReservateActivity.class, null).get();
		assertEquals("更多", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.image_title_bar_left).getVisibility());
	}
}
