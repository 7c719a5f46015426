/*
 * Covers booking a court in LNCourtDetailActivity and managing orders in LNBookingListActivity
 * against StubServer's courts, users and courtOrders. Each test logs in through TestSupport and
 * opens a screen with the Intent the app would build. It then drives the time popup and the
 * confirmation dialog. Finally it checks the screen text, the toasts and the balances and orders
 * kept in the store. The screen field always holds the activity opened last, and text(), pick()
 * and the waits act on it.
 */
package com.zalvevo.golf.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.ui.zalvevo.LNBookingListActivity;
import com.zalvevo.golf.ui.zalvevo.LNChargeActivity;
import com.zalvevo.golf.ui.zalvevo.LNCourtDetailActivity;

import golfstub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CourtBookingTest {

	private static final long HOUR = 3600000L;
	/**
	 * Set by detail() and bookings(). Helpers that read it act on whichever of the two ran last.
	 */
	private Activity screen;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** Opens a court's detail with the Intent the court list builds for a row. */
	private Activity detail(String courtId) {
		JSONObject court = StubServer.store().find("courts", "o_id", courtId);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LNCourtDetailActivity.class);
		// The court's whole JSON record travels as one string extra, the way the court list passes
		// it.
		intent.putExtra("EXTRA_DETAIL", "" + court.toString());
		return screen = Robolectric.buildActivity(LNCourtDetailActivity.class, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String hour(long ms) {
		// Cuts a time to its hour, in the default time zone, the same way the detail screen shows
		// it. For example, 14:37:12 on some day formats as that day's 14:00:00.
		return new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(ms);
	}

	private static PopupWindow popup() {
		// The shadow application records every PopupWindow shown. After a tap on rl_time the
		// latest one is the time popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the time popup, sets its pickers to this time and taps Done. */
	private void pick(long ms) {
		screen.findViewById(R.id.rl_time).performClick();
		// Read straight after the click, so the popup has to be shown synchronously by it.
		View pop = popup().getContentView();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		((DatePicker) pop.findViewById(R.id.datepicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) pop.findViewById(R.id.timepicker)).setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		((TimePicker) pop.findViewById(R.id.timepicker)).setCurrentMinute(c.get(Calendar.MINUTE));
		// Done makes the screen check the chosen time. When the time is refused, the popup stays
		// open, as the 23-hour test shows.
		pop.findViewById(R.id.btnDone).performClick();
	}

	private void confirmBooking() {
		screen.findViewById(R.id.btn_sure).performClick();
		// The sure button opens a confirmation dialog, and its positive button sends the booking.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private String money(String mobile) {
		// Reads the balance from StubServer's user record, so it reflects what the server charged
		// or refunded. For example, it is 1000.00 before booking court 3 at 560 and 440.00 after.
		return StubServer.store().userByMobile(mobile).optString("money");
	}

	/** Opens a started LNBookingListActivity and waits for its first tab. */
	private ListView bookings(Intent intent) {
		screen = Robolectric.buildActivity(LNBookingListActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Ready once rows arrived or the empty hint became visible, so an empty first tab does not
		// time out.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0 || screen.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
		return list;
	}

	private View row(ListView list, int i) {
		// Builds a fresh row for position i with no recycled view, so its fields match the
		// adapter's current data.
		return list.getAdapter().getView(i, null, list);
	}

	private void order(String id, long orderTime, int status) throws Exception {
		// Every order belongs to member 1 and court 2 with the same money; only the id, the start
		// time and the status vary.
		StubServer.store().add("courtOrders", new JSONObject().put("id", id).put("memberId", "1").put("courtId", "2")
				.put("money", "680").put("orderTime", orderTime).put("status", status));
	}

	@Test
	public void pricesShowForTheChosenTime() {
		TestSupport.loginAs("13800000001");
		detail("1");
		// tv2 fills only when the price reply arrives, which marks the end of loading.
		TestSupport.waitFor(() -> text(R.id.tv2).length() > 0);
		assertEquals("白云国际高尔夫球会", text(R.id.tv1));
		assertEquals("您的预订价格：880元", text(R.id.tv2));
		assertEquals("全日卡会员的预订价格：600元", text(R.id.tv3));
		assertEquals("平日卡会员的预订价格：700元", text(R.id.tv4));
		// Seventy-two hours ahead is well past the 24-hour minimum that the next test checks.
		long later = System.currentTimeMillis() + 72 * HOUR;
		pick(later);
		TestSupport.waitFor(() -> text(R.id.tv5).equals("选取预订的日期时间：" + hour(later)));
		TestSupport.waitFor(() -> ((ImageView) screen.findViewById(R.id.iv_banner)).getDrawable() != null);
	}

	@Test
	public void aTimeUnder24HoursAheadIsRefusedAndTheNextIsTaken() {
		TestSupport.loginAs("13800000001");
		detail("1");
		long now = System.currentTimeMillis();
		// Before any choice the screen shows the hour 24 hours from now. For example, at 10:20 it
		// shows tomorrow's 10:00:00.
		TestSupport.waitFor(() -> text(R.id.tv5).equals("选取预订的日期时间：" + hour(now + 24 * HOUR)));
		// Twenty-three hours ahead is refused with a toast and leaves the popup open. Twenty-five
		// hours is then accepted and closes it.
		pick(now + 23 * HOUR);
		assertEquals("只能预定24小时之后的场地，请重新选择预定时间", TestSupport.lastToast());
		assertTrue(popup().isShowing());
		pick(now + 25 * HOUR);
		assertFalse(popup().isShowing());
		TestSupport.waitFor(() -> text(R.id.tv5).equals("选取预订的日期时间：" + hour(now + 25 * HOUR)));
	}

	@Test
	public void aBookingIsListedThenCancelledWithTheMoneyBack() {
		TestSupport.loginAs("13800000001");
		long now = System.currentTimeMillis();
		// Court 3 is booked at the default time, now plus 24 hours, which the listed row later
		// shows.
		detail("3");
		TestSupport.waitFor(() -> text(R.id.tv2).length() > 0);
		confirmBooking();
		TestSupport.waitFor(() -> "预订成功".equals(TestSupport.lastToast()));
		// Success finishes the detail screen and starts the booking list, whose Intent nextStarted
		// takes below.
		assertTrue(screen.isFinishing());
		assertEquals("440.00", money("13800000001"));

		ListView list = bookings(TestSupport.nextStarted());
		assertEquals("我的预订", text(R.id.title));
		View row = row(list, 0);
		assertEquals("番禺莲花山高尔夫球会", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(hour(now + 24 * HOUR), ((TextView) row.findViewById(R.id.tv_1)).getText().toString());
		assertEquals("560元", ((TextView) row.findViewById(R.id.tv_2)).getText().toString());
		// Cancelling the row empties the first tab and puts the full 560 back on the balance.
		row.findViewById(R.id.btn).performClick();
		TestSupport.waitFor(() -> "取消成功".equals(TestSupport.lastToast()));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("1000.00", money("13800000001"));

		// The btn3 tab lists the order just cancelled, with no cancel button and the hint hidden.
		screen.findViewById(R.id.btn3).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("番禺莲花山高尔夫球会", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.tv_hint).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn).getVisibility());
	}

	@Test
	public void aBookingBeyondTheBalanceOpensTopUp() {
		// The second store user has 50.00, too little for the booking. The app toasts and starts
		// LNChargeActivity, and neither the balance nor the orders change.
		TestSupport.loginAs("13800000002");
		detail("1");
		TestSupport.waitFor(() -> text(R.id.tv2).length() > 0);
		confirmBooking();
		TestSupport.waitFor(() -> "余额不足，请先充值".equals(TestSupport.lastToast()));
		assertEquals(LNChargeActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertEquals("50.00", money("13800000002"));
		assertEquals(0, StubServer.store().list("courtOrders").length());
	}

	@Test
	public void aRefusedBookingSaysWhyAndAFailedPriceForANewTimeBooksNothing() {
		TestSupport.loginAs("13800000001");
		detail("1");
		TestSupport.waitFor(() -> text(R.id.tv2).length() > 0);
		// Removing court 1 after its price loaded makes the server refuse the booking, and the
		// toast carries the server's reason.
		StubServer.store().remove("courts", StubServer.store().find("courts", "o_id", "1"));
		confirmBooking();
		TestSupport.waitFor(() -> "球场不存在".equals(TestSupport.lastToast()));
		// A new time now asks for a price for a court that no longer exists. When loading ends,
		// the sure button only asks for a time again and books nothing.
		pick(System.currentTimeMillis() + 72 * HOUR);
		TestSupport.waitFor(() -> screen.findViewById(R.id.iv_loading).getVisibility() == View.GONE);
		screen.findViewById(R.id.btn_sure).performClick();
		assertEquals("请先选择预订时间", TestSupport.lastToast());
	}

	@Test
	public void loggedOutTheDetailAsksForLoginAndCloses() {
		// No loginAs, so the detail screen toasts and finishes while it is being created.
		detail("1");
		assertEquals("请先登录", TestSupport.lastToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void onlyAnOrderMoreThanAnHourAheadAndNotDoneCanBeCancelled() throws Exception {
		TestSupport.loginAs("13800000001");
		long now = System.currentTimeMillis();
		// Start times relative to now: order 1 in 30 minutes, order 2 in 3 hours, order 3 two
		// hours ago with status 3, and order 4 three hours ago with status 1.
		order("1", now + 30 * 60000L, 1);
		order("2", now + 3 * HOUR, 1);
		order("3", now - 2 * HOUR, 3);
		order("4", now - 3 * HOUR, 1);
		ListView list = bookings(new Intent(RuntimeEnvironment.getApplication(), LNBookingListActivity.class));
		// The first tab shows two rows. Only row 1 offers cancel, matching the order three hours
		// ahead, while the one 30 minutes ahead does not.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.btn).getVisibility());

		// The btn2 tab also shows two rows, and neither can be cancelled.
		screen.findViewById(R.id.btn2).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.btn).getVisibility());

		screen.findViewById(R.id.btn3).performClick();
		TestSupport.waitFor(() -> "没有已取消的订单".equals(text(R.id.tv_hint)));
		assertTrue(screen.findViewById(R.id.btn3).isSelected());
	}

	@Test
	public void aCancelRepliedAfterTheListReloadedRemovesNoOtherRow() throws Exception {
		TestSupport.loginAs("13800000001");
		long now = System.currentTimeMillis();
		order("1", now + 3 * HOUR, 1);
		order("2", now + 4 * HOUR, 1);
		ListView list = bookings(new Intent(RuntimeEnvironment.getApplication(), LNBookingListActivity.class));
		row(list, 1).findViewById(R.id.btn).performClick();
		JSONObject second = StubServer.store().find("courtOrders", "id", "2");
		// Waits up to about 5 s on the test thread, without idling the looper, until the server
		// has stored order 2's change. Its reply is then still queued when btn3 reloads the list.
		for (int i = 0; i < 500 && second.optInt("status") != 2; i++) {
			Thread.sleep(10);
		}
		screen.findViewById(R.id.btn3).performClick();
		// The late cancel reply is handled after the tab switch. It must not remove a row from the
		// reloaded list, so order 2 stays as the only entry.
		TestSupport.waitFor(() -> "取消成功".equals(TestSupport.lastToast()) && list.getAdapter().getCount() == 1);
		assertEquals("2", ((JSONObject) list.getAdapter().getItem(0)).getString("id"));
	}
}
