/*
 * Drives the shop screens end to end under Robolectric against the stub server's store: search and
 * its history, QR scanning, the shop page, following, sharing, the QR page, comments and reports,
 * the gallery, articles and the nearby map. Each test starts activities through `open`, which runs
 * them up to resume, then follows the app's own clicks through `TestSupport.nextStarted()` to the
 * next screen. Network work finishes asynchronously, so every check on loaded data waits with
 * `waitFor` first. `store` is read to confirm what a screen posted, and `lastToast` is read to
 * confirm what it reported.
 */
package com.zalvevo.golf.shop;

import static com.zalvevo.golf.TestSupport.lastToast;
import static com.zalvevo.golf.TestSupport.loginAs;
import static com.zalvevo.golf.TestSupport.nextStarted;
import static com.zalvevo.golf.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.adapter.PictureLibraryAdapter;
import com.zalvevo.golf.ui.ArticleDetailActivity;
import com.zalvevo.golf.ui.ArticleListActivity;
import com.zalvevo.golf.ui.ImageViewActivity;
import com.zalvevo.golf.ui.PictureLibraryActivity;
import com.zalvevo.golf.ui.ShopCommentListActivity;
import com.zalvevo.golf.ui.ShopCommentMakeActivity;
import com.zalvevo.golf.ui.ShopDetailActivity;
import com.zalvevo.golf.ui.ShopNearbyMapActivity;
import com.zalvevo.golf.ui.ShopQRCodeActivity;
import com.zalvevo.golf.ui.ShopSearchActivity;
import com.zalvevo.golf.ui.user.LoginActivity;
import com.zalvevo.golf.util.LocalPrefrence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import golfstub.Store;
import golfstub.StubServer;

/** The shop screens: search, QR scan, shop page, follow, share, QR page, comments, reports, gallery, articles, map. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {

	/**
	 * The stub server's data, shared with the running server. Tests seed it before opening screens
	 * and read it afterwards to see what the app wrote.
	 */
	private final Store store = StubServer.store();

	@Before
	public void setUp() {
		// Starts or attaches the stub server before each test, so every screen's requests have
		// something to answer them.
		TestSupport.server();
	}

	@Test
	public void searchFindsRemembersPagesAndOpensAShop() throws Exception {
		// Adds 100 shops whose names contain the query. The later count of 109 shows that 9 other
		// stored shops also match.
		for (int i = 0; i < 100; i++) {
			store.add("shops", new JSONObject().put("id", "" + (100 + i)).put("name", "高尔夫分店" + i).put("latitude", 23.1).put("longitude", 113.3));
		}
		ShopSearchActivity a = search();
		// The padded query is stored trimmed: the history check below sees "高尔夫" followed by
		// U+3000, not the surrounding spaces.
		type(a, R.id.et_input, " 高尔夫 ");
		a.findViewById(R.id.image_title_bar_right).performClick();
		Adapter rows = rows(a);
		waitFor(() -> rows.getCount() == 100);
		// The history list hides once results are showing.
		assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
		assertEquals("高尔夫\u3000", LocalPrefrence.getValueWithKey(a, "KEY_SEARCH_HISTORY"));
		// First page of 100 plus a second page of 9 gives 109. A third pull then finds nothing and
		// toasts instead of adding rows.
		pullUp(a);
		waitFor(() -> rows.getCount() == 109);
		pullUp(a);
		assertEquals("没有更多商家了", lastToast());
		// Row 0 is the seeded shop with id 1, not one of the added branches, so the search puts
		// that shop ahead of the new ones.
		View row = rows.getView(0, null, list(a));
		assertEquals("天河高尔夫会所", text(row, R.id.tv_detail_name));
		row.findViewById(R.id.rl).performClick();
		assertShop(nextStarted(), "1");
		// Opening a shop records its id, followed by a comma, in the visited-shops preference.
		assertEquals("1,", LocalPrefrence.getValueWithKey(a, "KEY_HISTORY_SHOP_ID"));

		// Clearing the input brings back the history list, with the stored query as item 0.
		type(a, R.id.et_input, "");
		ListView history = (ListView) a.findViewById(R.id.list);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals("高尔夫", history.getAdapter().getItem(0));
		// Clicking a history entry puts it back in the input and runs the search again.
		history.performItemClick(null, 0, 0);
		assertEquals("高尔夫", text(a, R.id.et_input));
		waitFor(() -> rows.getCount() == 100);
		type(a, R.id.et_input, "");
		// Index 1 is the view after the single history entry. Clicking it empties the stored
		// history and switches its text to the empty message.
		View footer = history.getAdapter().getView(1, null, history);
		footer.performClick();
		assertEquals("没有历史记录", text(footer, R.id.tv));
		assertEquals("", LocalPrefrence.getValueWithKey(a, "KEY_SEARCH_HISTORY"));
	}

	@Test
	public void scannedShopCodeOpensTheShop() throws Exception {
		// Fetches the stub's QR page for shop 3 and takes the code out of its `<p id="code">`
		// element. `(?s)` lets `.*` cross line breaks.
		String page = get("http://api.shopmap.example:6150/api/qrcode?s=3");
		String code = page.replaceAll("(?s).*<p id=\"code\">([^<]*)</p>.*", "$1");
		ShopSearchActivity a = search();
		scan(a, code);
		assertEquals("扫描到商家二维码", lastToast());
		// The shop opens after a delay, so the main looper is advanced a second before the started
		// intent is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertShop(nextStarted(), "3");
	}

	@Test
	public void detailShowsTheShopAndDials() {
		ShopDetailActivity a = shop("1");
		assertEquals("天河高尔夫会所", text(a, R.id.title));
		assertEquals("人均：380元    4评价", text(a, R.id.tv_detail_capita));
		assertEquals("地址：广州市天河区天河路101号", text(a, R.id.tv_shop_detail_address));
		// Four full stars and a half, read by `stars` from the drawables in the star row.
		assertEquals("AAAAH", stars((ViewGroup) a.findViewById(R.id.ll_shop_detail_start_wrap)));
		assertEquals("关注", text(a, R.id.btn_attention));
		ViewGroup coupons = (ViewGroup) a.findViewById(R.id.ll_shop_detail_coupon_wrap);
		assertEquals(2, coupons.getChildCount());
		assertEquals("99元", text(coupons.getChildAt(0), R.id.tv_detail_coupon_capita1));
		ViewGroup comments = (ViewGroup) a.findViewById(R.id.ll_shop_detail_comment_wrap);
		// Three of the shop's four comments are shown inline, and the button offers the full list
		// of 4.
		assertEquals(3, comments.getChildCount());
		assertEquals("停车方便", text(comments.getChildAt(0), R.id.tv_detail_comment_content));
		assertEquals("查看全部4条评论", text(a, R.id.btn_comment));
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.ll_shop_detail_articales_wrap)).getChildCount());
		a.findViewById(R.id.rl_shop_detail_dial).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:020-38880001", dial.getDataString());
	}

	@Test
	public void followThenUnfollow() {
		loginAs("13800000001");
		ShopDetailActivity a = shop("1");
		a.findViewById(R.id.btn_attention).performClick();
		waitFor(() -> text(a, R.id.btn_attention).equals("已关注"));
		assertEquals("关注成功", lastToast());
		// The follow is stored against user id 1, the user that `loginAs` signed in. A freshly
		// opened page of the same shop then shows the followed state.
		assertEquals("1", store.find("follows", "shop_id", "1").optString("user_id"));
		assertEquals("已关注", text(shop("1"), R.id.btn_attention));
		a.findViewById(R.id.btn_attention).performClick();
		waitFor(() -> text(a, R.id.btn_attention).equals("关注"));
		assertEquals("已取消关注", lastToast());
		// Unfollowing deletes the row rather than marking it.
		assertEquals(0, store.list("follows").length());
	}

	@Test
	public void shareOpensTheChooserWithTheShopLink() {
		shop("1").findViewById(R.id.btn_share).performClick();
		Intent send = chosen();
		assertEquals("天河高尔夫会所", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("广州市天河区天河路101号\nhttp://share.shop.example/m/infoShop.do?id=1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void qrPageShowsTheShopCodeAndSharesIt() throws Exception {
		shop("1").findViewById(R.id.tv_title_bar_right).performClick();
		Intent i = nextStarted();
		assertEquals("天河高尔夫会所", i.getStringExtra("EXTRA_NAME"));
		ShopQRCodeActivity q = open(ShopQRCodeActivity.class, i).get();
		String url = shadowOf((WebView) q.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("http://api.shopmap.example:6150/api/qrcode?s=1", url);
		assertTrue(get(url).contains("天河高尔夫会所</h2><p id=\"code\">http://www.shopqr.example/s/1</p>"));
		q.findViewById(R.id.tv_title_bar_right).performClick();
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).endsWith("二维码：http://www.qrshare.example/api/qrcode?s=1"));
	}

	@Test
	public void commentWithStarsAndReportArePostedAndTheCommentIsListed() {
		loginAs("13800000001");
		// The controller is kept, rather than just the activity, so the screen can be paused and
		// resumed later to make it reload.
		ActivityController<ShopDetailActivity> detail = open(ShopDetailActivity.class, shopIntent("1"));
		waitFor(() -> detail.get().findViewById(R.id.ll_content_wrap).getVisibility() == View.VISIBLE);
		detail.get().findViewById(R.id.btn_comment).performClick();
		ActivityController<ShopCommentListActivity> list = open(ShopCommentListActivity.class, nextStarted());
		Adapter rows = rows(list.get());
		waitFor(() -> rows.getCount() == 4);
		list.get().findViewById(R.id.tv_title_bar_right).performClick();
		ShopCommentMakeActivity make = open(ShopCommentMakeActivity.class, nextStarted()).get();
		View bar = make.findViewById(R.id.ll_shop_comment_make_star_wrap);
		// Touching at 0.7 of the bar's width selects 3.5 stars: on five equal stars that is 3.5
		// star widths. The stored comment's `star` below is 3.5.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, 5, 0));
		assertEquals("AAAHN", stars((ViewGroup) bar));
		type(make, R.id.et_input, "球道很宽");
		make.findViewById(R.id.tv_title_bar_right).performClick();
		waitFor(() -> "评论成功".equals(lastToast()));
		// The comment screen finishes after a delay following the success toast. Idling 500 ms
		// lets that run before `isFinishing` is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(make.isFinishing());
		JSONObject c = store.find("comments", "content", "球道很宽");
		assertEquals("张三 1 3.5", c.optString("user_name") + " " + c.optString("parent_id") + " " + c.optDouble("star"));
		// Resuming the list makes it fetch again. The new comment then appears first, and the
		// count rises from 4 to 5.
		list.pause().resume();
		waitFor(() -> rows.getCount() == 5);
		assertEquals("球道很宽", text(rows.getView(0, null, list(list.get())), R.id.tv_detail_comment_content));
		detail.pause().resume();
		waitFor(() -> text(detail.get(), R.id.tv_comment_count).equals("本店评论（5条）"));

		detail.get().findViewById(R.id.btn_report).performClick();
		ShopCommentMakeActivity report = open(ShopCommentMakeActivity.class, nextStarted()).get();
		assertEquals("举报商家", text(report, R.id.title));
		// A report uses the comment screen with the star row hidden, and it is stored under
		// `reports` with the shop's id.
		assertEquals(View.GONE, report.findViewById(R.id.rl_star_wrap).getVisibility());
		type(report, R.id.et_input, "价格与标示不符");
		report.findViewById(R.id.tv_title_bar_right).performClick();
		waitFor(() -> "举报成功".equals(lastToast()));
		assertEquals("1", store.find("reports", "content", "价格与标示不符").optString("shop_id"));
	}

	@Test
	public void galleryOpensAPicture() {
		shop("1").findViewById(R.id.iv_detail_image).performClick();
		PictureLibraryActivity a = open(PictureLibraryActivity.class, nextStarted()).get();
		Adapter rows = rows(a);
		waitFor(() -> rows.getCount() == 2);
		// The gallery lays pictures out two cells per row. The second row's right cell is
		// invisible, and its left cell opens the viewer at position 3 with the full URL array.
		View row = rows.getView(1, null, list(a));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.ll2).getVisibility());
		row.findViewById(R.id.ll1).performClick();
		Intent i = nextStarted();
		assertEquals(ImageViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(3, i.getIntExtra("EXTRA_POSITION", -1));
		assertEquals("http://api.golf.example:6150/upload/photo/s1-4.png", i.getStringArrayExtra("EXTRA")[3]);
	}

	@Test
	public void articleOpensAndTakesAComment() {
		shop("1").findViewById(R.id.btn_articales).performClick();
		ArticleListActivity list = open(ArticleListActivity.class, nextStarted()).get();
		Adapter rows = rows(list);
		waitFor(() -> rows.getCount() == 2);
		View row = rows.getView(1, null, list(list));
		assertTrue(text(row, R.id.tv_artical_name).startsWith("冬季夜场开放"));
		row.findViewById(R.id.rl).performClick();
		ArticleDetailActivity a = open(ArticleDetailActivity.class, nextStarted()).get();
		Adapter detail = rows(a);
		waitFor(() -> detail.getCount() == 3);
		// Row 0 of the article detail carries the comment count. The other rows are the article's
		// existing comments.
		assertEquals("评论（2）", text(detail.getView(0, null, list(a)), R.id.tv_comment));
		loginAs("13800000001");
		type(a, R.id.et_input, "我也想报名");
		a.findViewById(R.id.btn_send).performClick();
		// Sending adds a row, shows the new comment at index 1 under the logged-in user's name,
		// clears the input and raises the stored `comment_count` from 2 to 3.
		waitFor(() -> detail.getCount() == 4);
		assertEquals("评论成功", lastToast());
		assertEquals("张三", text(detail.getView(1, null, list(a)), R.id.tv_artical_name));
		assertEquals("", text(a, R.id.et_input));
		assertEquals(3, store.find("articles", "id", "1").optInt("comment_count"));
		assertEquals("1", store.find("comments", "content", "我也想报名").optString("parent_id"));
	}

	@Test
	public void galleryGivenNewPicturesOpensTheNewOnes() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Builds the adapter with one picture and then replaces its data with two. Row 0's right
		// cell must open index 1 of the new data, s1-3, not anything from the first array.
		PictureLibraryAdapter pictures = new PictureLibraryAdapter(a, new JSONArray().put(picture("s1-1")));
		pictures.setDataSource(new JSONArray().put(picture("s1-2")).put(picture("s1-3")));
		pictures.getView(0, null, new FrameLayout(a)).findViewById(R.id.ll2).performClick();
		assertEquals("http://api.golf.example:6150/upload/photo/s1-3.png", nextStarted().getStringArrayExtra("EXTRA")[1]);
	}

	@Test
	public void articleThatFailedToLoadStillTakesAComment() {
		loginAs("13800000001");
		String port = System.getProperty("http.proxyPort");
		// The old port is restored in `finally`, so the comment posted after the failed load
		// reaches the stub server again.
		System.setProperty("http.proxyPort", "1"); // nothing listens: the article fails to load
		ArticleDetailActivity a;
		try {
			a = open(ArticleDetailActivity.class, new Intent().putExtra("EXTRA_ID", "1")).get();
			waitFor(() -> "文章详情获取失败".equals(lastToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// Posting still works when the article never loaded, because it needs only `EXTRA_ID` and
		// the login.
		type(a, R.id.et_input, "我也想报名");
		a.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "评论成功".equals(lastToast()));
		assertEquals("", text(a, R.id.et_input));
	}

	@Test
	public void mapShowsTheShopThenNearbyShopsFiltersByTypeAndOpensAShop() {
		shop("1").findViewById(R.id.rl_shop_detail_address).performClick();
		ShopNearbyMapActivity a = open(ShopNearbyMapActivity.class, nextStarted()).get();
		// Opened from a shop, the map first shows just that shop. A refresh from the new device
		// location then loads 12 nearby markers, with that shop first.
		assertEquals("[天河高尔夫会所]", markers(a).toString());
		TestSupport.deviceLocation(23.13, 113.35, "广州市天河区天河路100号", "广州市");
		a.findViewById(R.id.ll_refresh).performClick();
		waitFor(() -> markers(a).size() == 12);
		assertEquals("天河高尔夫会所", markers(a).get(0));
		assertEquals("当前位置：广州市天河区天河路100号", text(a, R.id.tv_locate));
		a.findViewById(R.id.rl_map_type).performClick();
		// The type filter opens as a popup window: a root list and a child list. Picking root 0
		// fills the children, and child 0 becomes the label and narrows the map to 3 markers.
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView roots = (ListView) pop.findViewById(R.id.list_city);
		ListView children = (ListView) pop.findViewById(R.id.list_region);
		waitFor(() -> roots.getAdapter().getCount() == 3);
		roots.performItemClick(null, 0, 0);
		assertEquals("9洞球场", text(children.getAdapter().getView(1, null, children), R.id.tv));
		children.performItemClick(null, 0, 0);
		assertEquals("18洞球场", text(a, R.id.tv_map_type));
		waitFor(() -> markers(a).size() == 3);
		assertEquals("[白云山高尔夫俱乐部, 南山高尔夫俱乐部, 西湖高尔夫会所]", markers(a).toString());
		ViewGroup map = (ViewGroup) a.findViewById(R.id.bmapView);
		((ViewGroup) ((ViewGroup) map.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		// Clicking a marker adds its info window as the map's last child. Clicking that window
		// opens shop 2.
		Button window = (Button) map.getChildAt(map.getChildCount() - 1);
		assertEquals("白云山高尔夫俱乐部", window.getText().toString());
		window.performClick();
		assertShop(nextStarted(), "2");
	}

	@Test
	public void emptyInputIsRefused() {
		ShopSearchActivity a = search();
		// An empty query is refused without a request. A query that matches nothing is sent and
		// answered with the no-shops toast.
		a.findViewById(R.id.image_title_bar_right).performClick();
		assertEquals("请输入搜索内容", lastToast());
		type(a, R.id.et_input, "没有这家店");
		a.findViewById(R.id.image_title_bar_right).performClick();
		waitFor(() -> "附近没有商户".equals(lastToast()));
		// A scanned code that is not a shop link is recognised and rejected without opening
		// anything.
		scan(a, "http://www.example.com/s/3");
		assertEquals("扫描到非商家二维码", lastToast());

		loginAs("13800000001");
		open(ShopCommentMakeActivity.class, new Intent().putExtra("EXTRA_ID", "1")).get().findViewById(R.id.tv_title_bar_right).performClick();
		assertEquals("请输入评论内容", lastToast());
		// `EXTRA_TYPE` 2 switches the comment screen to report mode, so an empty report gets the
		// report wording.
		open(ShopCommentMakeActivity.class, new Intent().putExtra("EXTRA_ID", "1").putExtra("EXTRA_TYPE", 2)).get()
				.findViewById(R.id.tv_title_bar_right).performClick();
		assertEquals("请输入举报内容", lastToast());
		ArticleDetailActivity article = open(ArticleDetailActivity.class, new Intent().putExtra("EXTRA_ID", "1")).get();
		// Whitespace-only input counts as empty for article comments.
		type(article, R.id.et_input, "  ");
		article.findViewById(R.id.btn_send).performClick();
		assertEquals("请输入评论内容", lastToast());
		// No screen was started, and the counts still equal the seeded 7 comments and 0 reports:
		// every refusal happened before any write.
		assertNull(nextStarted());
		assertEquals(7, store.list("comments").length());
		assertEquals(0, store.list("reports").length());
	}

	@Test
	public void notLoggedInAsksForLoginFirst() {
		shop("1").findViewById(R.id.btn_attention).performClick();
		assertLoginAsked();
		ShopCommentMakeActivity make = open(ShopCommentMakeActivity.class, new Intent().putExtra("EXTRA_ID", "1")).get();
		type(make, R.id.et_input, "不错");
		make.findViewById(R.id.tv_title_bar_right).performClick();
		assertLoginAsked();
		ArticleDetailActivity article = open(ArticleDetailActivity.class, new Intent().putExtra("EXTRA_ID", "1")).get();
		type(article, R.id.et_input, "不错");
		article.findViewById(R.id.btn_send).performClick();
		assertLoginAsked();
		// Each blocked action opened the login screen and wrote nothing.
		assertEquals(0, store.list("follows").length());
		assertEquals(7, store.list("comments").length());
	}

	@Test
	public void unloadedShopSaysSoAndOpensNoScreen() {
		// Id 99 is not in the store, so the load fails and the page has no shop data. The QR,
		// report and follow actions each refuse with a toast instead of starting a screen.
		ShopDetailActivity a = open(ShopDetailActivity.class, shopIntent("99")).get();
		waitFor(() -> "获取商家信息失败".equals(lastToast()));
		a.findViewById(R.id.tv_title_bar_right).performClick();
		assertEquals("商家信息不全，无法获取二维码", lastToast());
		a.findViewById(R.id.btn_report).performClick();
		assertEquals("商家信息不全，无法举报", lastToast());
		a.findViewById(R.id.btn_attention).performClick();
		assertEquals("商家信息不全，无法关注", lastToast());
		assertNull(nextStarted());
	}

	// ---- helpers ----

	private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// An intent taken from `nextStarted` names its target. Checking it catches a click that
		// opened the wrong screen. Hand-built intents have no component and skip the check.
		if (intent.getComponent() != null) {
			assertEquals(type.getName(), intent.getComponent().getClassName());
		}
		// `setup()` runs create, start, post-create, resume and visible, so the screen has already
		// sent its first request.
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static ShopSearchActivity search() {
		return open(ShopSearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShopSearchActivity.class)).get();
	}

	private static Intent shopIntent(String id) {
		return new Intent().putExtra(ShopDetailActivity.EXTRA_SHOP_ID, id);
	}

	private static ShopDetailActivity shop(String id) {
		ShopDetailActivity a = open(ShopDetailActivity.class, shopIntent(id)).get();
		// Waits until the content wrapper becomes visible, which means the shop has loaded.
		waitFor(() -> a.findViewById(R.id.ll_content_wrap).getVisibility() == View.VISIBLE);
		return a;
	}

	private static void assertShop(Intent i, String id) {
		assertEquals(ShopDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getStringExtra(ShopDetailActivity.EXTRA_SHOP_ID));
	}

	private static void assertLoginAsked() {
		assertEquals("此操作需要登录权限，请先登录.", lastToast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private static void scan(ShopSearchActivity a, String code) {
		a.findViewById(R.id.image_qr).performClick();
		Intent scan = nextStarted();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Feeds the scan result straight back to the search screen, as the scanner would on
		// success, with the text under the `code` extra.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", code));
	}

	/** The ACTION_SEND intent inside the chooser the app started. */
	private static Intent chosen() {
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private static String get(String url) throws Exception {
		// The `\A` delimiter matches only at the input's start, so `next()` returns the whole body
		// as one token.
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	private static ListView list(Activity a) {
		// The pull-to-refresh view wraps a plain ListView. Rows, clicks and `getView` calls go
		// through that inner list.
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The screen's own adapter behind the pull list's header and footer. */
	private static Adapter rows(Activity a) {
		Adapter ad = list(a).getAdapter();
		// Unwraps the adapter because the pull list adds header and footer views, which would
		// otherwise shift the positions and counts.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** Pulls the list up as the user's drag does: the screen's pull-up listener runs. */
	@SuppressWarnings("unchecked")
	private static void pullUp(Activity a) throws Exception {
		PullToRefreshListView p = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		// The listener is read from the library's private field and called directly. This skips
		// the drag gesture but runs the same code the screen registered.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(p)).onPullUpToRefresh(p);
	}

	/** The marker labels on the map stand-in, in order. */
	private static List<String> markers(Activity a) {
		// The map view's first child holds a container whose children are the marker labels, one
		// TextView per marker.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.bmapView)).getChildAt(0)).getChildAt(0);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			out.add(((TextView) rows.getChildAt(i)).getText().toString());
		}
		return out;
	}

	private static JSONObject picture(String name) throws Exception {
		return new JSONObject().put("url", "http://api.golf.example:6150/upload/photo/" + name + ".png").put("name", name);
	}

	/** A = full star, H = half, N = none. */
	private static String stars(ViewGroup wrap) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < wrap.getChildCount(); i++) {
			// Each star is identified by the drawable resource it was created from. Anything other
			// than full or half counts as empty.
			int res = shadowOf(((ImageView) wrap.getChildAt(i)).getDrawable()).getCreatedFromResId();
			sb.append(res == R.drawable.star_all ? 'A' : res == R.drawable.star_half ? 'H' : 'N');
		}
		return sb.toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
