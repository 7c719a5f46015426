/*
 * Robolectric tests post a golf score with a chosen court, tee and cropped picture, then check the
 * score history's grouping by day, its search and its full-screen picture viewer. The scoring
 * screen loads a tree of regions, cities and courts, shows its first court, and refuses to post
 * until a court and a picture are both set. Picking a picture is a chain of two results, gallery
 * then crop, both answered here through the activity shadow, with the test writing the crop's
 * output file itself. Posted scores are checked in the stub server's store, uploaded bytes
 * included.
 */
package com.zalvevo.golf.scoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.adapter.ScoreHistoryAdapter;
import com.zalvevo.golf.ui.ImageViewActivity;
import com.zalvevo.golf.ui.zalvevo.LNScoreHistoryActivity;
import com.zalvevo.golf.ui.zalvevo.LNScoringActivity;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.DragImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import golfstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScoringTest {

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.loginAs("13800000001");
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The scoring screen as the home tile starts it. */
	private static Activity scoring() {
		return start(LNScoringActivity.class, new Intent(RuntimeEnvironment.getApplication(), LNScoringActivity.class));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Opens a popup by tapping its row, taps the given row of each wheel, then 完成. */
	private static void choose(Activity a, int rowId, int[] wheels, int[] rows) {
		// Tapping the row opens the popup, found as the latest popup through the application
		// shadow.
		a.findViewById(rowId).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// Each wheel is a ViewGroup whose child rows take clicks; wheel i gets row rows[i], so {1,
		// 1} picks the second city and that city's second court.
		for (int i = 0; i < wheels.length; i++) {
			((ViewGroup) pop.getContentView().findViewById(wheels[i])).getChildAt(rows[i]).performClick();
		}
		pop.getContentView().findViewById(R.id.finish).performClick();
		// 完成 closes the popup and applies the choice.
		assertFalse(pop.isShowing());
	}

	/** Picks a picture and crops it; the gallery and the crop app are played here, the crop app writes the file. */
	private static byte[] pickPicture(Activity a) throws Exception {
		a.findViewById(R.id.pick).performClick();
		ShadowActivity sa = shadowOf(a);
		// The first request is a gallery pick for a result.
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Answering with a content URI makes the screen ask for that picture to be cropped.
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// A 40x40 bitmap of one colour, compressed to JPEG at quality 90, gives the bytes that
		// must end up on the server; they are returned for that comparison.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF2E7D32);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The crop Intent's EXTRA_OUTPUT names the file to fill, and the test writes it as the
		// crop app would.
		try (FileOutputStream out = new FileOutputStream(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()))) {
			out.write(jpeg.toByteArray());
		}
		// The OK result carries an empty Intent, so the picture that then shows can only come from
		// the output file.
		sa.receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_image).getVisibility());
		assertNotNull(((ImageView) a.findViewById(R.id.iv)).getDrawable());
		return jpeg.toByteArray();
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at one point 50ms apart make a tap, not a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	@Test
	public void aScoreIsPostedWithCourtTeeAndPictureAndShowsFirstInTheHistory() throws Exception {
		Activity a = scoring();
		// The court tree arrives from the network; the first court is shown, not only chosen.
		TestSupport.waitFor(() -> text(a, R.id.tv_court).length() > 0);
		assertEquals("白云国际高尔夫球会 ^", text(a, R.id.tv_court));
		assertEquals("金 ^", text(a, R.id.tv_t));
		// The date defaults to today in the Constants.yyyyMMdd pattern.
		assertEquals(Constants.yyyyMMdd.format(new Date()), text(a, R.id.tv_time));
		// The second city's second court is 沙河高尔夫球会, stored as courtId "5" below.
		choose(a, R.id.rl_court, new int[] { R.id.id_city, R.id.id_place }, new int[] { 1, 1 });
		assertEquals("沙河高尔夫球会 ^", text(a, R.id.tv_court));
		// Row 2 of the tee wheel is the third tee, 白.
		choose(a, R.id.rl_t, new int[] { R.id.wv_t }, new int[] { 2 });
		assertEquals("白 ^", text(a, R.id.tv_t));
		byte[] picture = pickPicture(a);
		a.findViewById(R.id.sure).performClick();
		TestSupport.waitFor(() -> "计分成功".equals(TestSupport.lastToast()));
		JSONArray scores = StubServer.store().list("scores");
		// The last score in the store is the one just posted.
		JSONObject stored = scores.getJSONObject(scores.length() - 1);
		assertEquals("1", stored.getString("memberId"));
		assertEquals("5", stored.getString("courtId"));
		assertEquals("白", stored.getString("tait"));
		// The uploaded file must match the JPEG written for the crop byte for byte.
		assertArrayEquals(picture, StubServer.store().file(stored.getString("img")));
		a.findViewById(R.id.tv_title_bar_right).performClick();
		Intent history = TestSupport.nextStarted();
		// 600ms lets the finish that follows opening the history run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(a.isFinishing());

		Activity h = start(LNScoreHistoryActivity.class, history);
		ListView list = (ListView) h.findViewById(R.id.list);
		// Two day groups, today's first.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		View today = list.getAdapter().getView(0, null, list);
		// The day header is the date part of the stored time.
		assertEquals(stored.getString("time").substring(0, 10), text(today, R.id.tv1));
		View item = ((ViewGroup) today.findViewById(R.id.ll)).getChildAt(0);
		assertEquals("沙河高尔夫球会", text(item, R.id.tv1));
		assertEquals(stored.getString("time"), text(item, R.id.tv2));
	}

	@Test
	public void theHistorySearchesByCourtNameAndItsPictureOpensFullScreenAndClosesOnTap() throws Exception {
		Activity h = start(LNScoreHistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), LNScoreHistoryActivity.class));
		ListView list = (ListView) h.findViewById(R.id.list);
		// Before any new post, this user's history holds a single day.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		ViewGroup day = (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.ll);
		assertEquals(3, day.getChildCount()); // two scores, newest first, and the line between them
		assertEquals("白云国际高尔夫球会", text(day.getChildAt(0), R.id.tv1));
		assertEquals("观澜湖高尔夫球会", text(day.getChildAt(2), R.id.tv1));
		((EditText) h.findViewById(R.id.etInput)).setText(" 观澜 ");
		h.findViewById(R.id.btnSearch).performClick();
		day = (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.ll);
		assertEquals(1, day.getChildCount());
		assertEquals("观澜湖高尔夫球会", text(day.getChildAt(0), R.id.tv1));
		((EditText) h.findViewById(R.id.etInput)).setText("沙河");
		h.findViewById(R.id.btnSearch).performClick();
		// With no match there is no day group left at all, not an empty one.
		assertEquals(0, list.getAdapter().getCount());
		h.findViewById(R.id.btnCancel).performClick();
		// Cancelling clears the input and brings back the full list.
		assertEquals("", text(h, R.id.etInput));
		day = (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.ll);
		assertEquals(3, day.getChildCount());

		// Child 2 is the second score, because child 1 is the line between the two.
		day.getChildAt(2).findViewById(R.id.rl).performClick();
		Intent open = TestSupport.nextStarted();
		// The viewer gets a one-element array holding the picture's full address.
		assertArrayEquals(new String[] { "http://images.example/upload/score/1.jpg" }, open.getStringArrayExtra("EXTRA"));
		Activity viewer = start(ImageViewActivity.class, open);
		// The label is the current page plus one over the picture count.
		assertEquals("1 / 1", text(viewer, R.id.page));
		ViewPager vp = (ViewPager) viewer.findViewById(R.id.vp);
		DragImageView picture = (DragImageView) vp.getChildAt(0);
		TestSupport.waitFor(() -> picture.getDrawable() != null);
		// A single tap on the pager closes the viewer.
		tap(vp);
		assertTrue(viewer.isFinishing());

		// The shop gallery's form: several pictures and the one to show first.
		Intent gallery = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
				.putExtra("EXTRA", new String[] { "upload/a.png", "upload/b.png", "upload/c.png" }).putExtra("EXTRA_POSITION", 2);
		viewer = start(ImageViewActivity.class, gallery);
		vp = (ViewPager) viewer.findViewById(R.id.vp);
		// EXTRA_POSITION picks the first page shown; 2 is the third picture, hence "3 / 3".
		assertEquals(2, vp.getCurrentItem());
		assertEquals("3 / 3", text(viewer, R.id.page));
		vp.setCurrentItem(0);
		// Idling lets the page change reach the label before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 / 3", text(viewer, R.id.page));
	}

	@Test
	public void aCityWithoutCourtsInTheStoredTreeLeavesNoCourtChosen() {
		// With region_info stored beforehand, the wheels are built from it at once; the first
		// city's court_list is empty, so no court is selected.
		LocalPrefrence.setValueWithKey(RuntimeEnvironment.getApplication(), "region_info", "[{region_name:'广东',region_id:1,city:["
				+ "{region_name:'广州',region_id:2,court_list:[]},{region_name:'深圳',region_id:3,court_list:[{o_name:'观澜湖高尔夫球会',o_id:4}]}]}]");
		Activity a = scoring();
		a.findViewById(R.id.sure).performClick();
		assertEquals("请先选取球场", TestSupport.lastToast());
		// Choosing the second city selects its only court.
		choose(a, R.id.rl_court, new int[] { R.id.id_city }, new int[] { 1 });
		assertEquals("观澜湖高尔夫球会 ^", text(a, R.id.tv_court));
	}

	@Test
	public void eachDayOfTheStickyHistoryHasItsOwnHeader() {
		// Two different days, newest first, with no context rows.
		ScoreHistoryAdapter adapter = new ScoreHistoryAdapter(RuntimeEnvironment.getApplication(), null,
				new ArrayList<String>(Arrays.asList("2024-05-02", "2024-05-01")));
		// Each day needs its own header id, or the sticky headers would merge them.
		assertNotEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
	}

	@Test
	public void aScoreNeedsACourtAndAPicture() throws Exception {
		Activity a;
		// While the court tree is still on its way (the stand-in is held), no court is chosen.
		synchronized (StubServer.store()) {
			a = scoring();
			a.findViewById(R.id.sure).performClick();
			assertEquals("请先选取球场", TestSupport.lastToast());
		}
		// Once the lock is released the tree arrives and the first court is shown.
		TestSupport.waitFor(() -> text(a, R.id.tv_court).length() > 0);
		a.findViewById(R.id.sure).performClick();
		// A court is set now, but no picture yet.
		assertEquals("请先选取计分图片", TestSupport.lastToast());
		pickPicture(a);
		a.findViewById(R.id.ib).performClick();
		// After ib is tapped the image area is GONE and the picture no longer counts.
		assertEquals(View.GONE, a.findViewById(R.id.rl_image).getVisibility());
		// Counting before the tap proves that nothing is posted.
		int before = StubServer.store().list("scores").length();
		a.findViewById(R.id.sure).performClick();
		assertEquals("请先选取计分图片", TestSupport.lastToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(before, StubServer.store().list("scores").length());
		// Nothing was posted, so the screen stays open.
		assertFalse(a.isFinishing());
	}
}
