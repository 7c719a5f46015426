/*
 * Robolectric tests follow a coupon from its detail screen through the booking form to a stored
 * order, the success screen and the user's order list, and check each refusal of the booking form.
 * The booking screen loads its time slots and its artificer list over the network, so booking
 * waits until both private fields are set, read through reflection, before any tap. A time is set
 * through two dialogs in order: a date picker, then a slot list that is fetched only after the
 * date is confirmed and the main looper has run. Orders are read back from the stub server's
 * store, tying what the screens show to what was sent.
 */
package com.zalvevo.golf.order;

import static com.zalvevo.golf.TestSupport.lastToast;
import static com.zalvevo.golf.TestSupport.nextStarted;
import static com.zalvevo.golf.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.ui.MakeOrderActivity;
import com.zalvevo.golf.ui.MakeOrderSuccessActivity;
import com.zalvevo.golf.ui.MyOrderListActivity;
import com.zalvevo.golf.ui.ShopCouponActivity;
import com.zalvevo.golf.ui.user.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import golfstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShopReservationTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through creation, start and resume, so its first requests are
		// already sent when it returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void idle() {
		// idle runs every task already due on the main looper without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The booking screen as ShopCouponActivity's 立即预订 starts it, once both its lists have come back. */
	private static MakeOrderActivity booking(Intent intent) {
		MakeOrderActivity order = start(MakeOrderActivity.class, intent);
		// Both lists must have arrived, because the slot dialog and the artificer popup below are
		// opened only after this.
		waitFor(() -> ReflectionHelpers.getField(order, "dataOrderTime") != null
				&& ReflectionHelpers.getField(order, "dataArtificate") != null);
		return order;
	}

	/** Picks a date in the date dialog and, when slot >= 0, that slot in the slot dialog. */
	private static void pickTime(MakeOrderActivity order, LocalDate day, int slot) {
		order.findViewById(R.id.rl_2).performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) date.findViewById(R.id.new_act_date_picker)).updateDate(day.getYear(), day.getMonthValue() - 1,
				day.getDayOfMonth());
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the slot dialog that confirming the date brings up appear before it is
		// fetched as the latest dialog.
		idle();
		AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
		if (slot >= 0) {
			shadowOf(slots).clickOnItem(slot);
		} else {
			// Dismissing without a choice leaves a date but no slot, the case the refusal test
			// needs.
			slots.dismiss();
		}
		idle();
	}

	@Test
	public void couponReservedConfirmedAndListedWithItsDetail() throws Exception {
		// This login becomes user id "1", which the stored order's user_id is checked against.
		TestSupport.loginAs("13800000001");
		// the Intent ShopDetailActivity builds for a coupon row
		Intent shown = new Intent(RuntimeEnvironment.getApplication(), ShopCouponActivity.class).putExtra("EXTRA_COUPON_ID", "1");
		ShopCouponActivity coupon = start(ShopCouponActivity.class, shown);
		// The content wrap turns visible only after the coupon detail has loaded.
		waitFor(() -> coupon.findViewById(R.id.ll_content_wrap).getVisibility() == View.VISIBLE);
		assertEquals("夜场练习套餐", text(coupon, R.id.title));
		assertEquals("99元", text(coupon, R.id.tv_detail_coupon_capita1));
		assertTrue(text(coupon, R.id.tv_coupon_notice).contains("使用时间：\n● 每天18:00-23:00"));
		ViewGroup packs = coupon.findViewById(R.id.ll_coupon_detail_coupon_info_wrap);
		// The first package row's three text views, joined by spaces.
		assertEquals("练习球 100次 60元", text(packs.getChildAt(0), R.id.tv1) + " " + text(packs.getChildAt(0), R.id.tv2)
				+ " " + text(packs.getChildAt(0), R.id.tv3));
		ViewGroup related = coupon.findViewById(R.id.ll_shop_detail_coupon_wrap);
		assertEquals(1, related.getChildCount());
		assertEquals("教练体验课", text(related.getChildAt(0), R.id.tv_detail_coupon_name));

		coupon.findViewById(R.id.btn_coupon_reservation).performClick();
		// The booking screen is built from the Intent the reservation button started, so its
		// extras are the ones the app sets.
		MakeOrderActivity order = booking(nextStarted());
		assertEquals("夜场练习套餐", text(order, R.id.tv_1));
		// One tap on add_1 and two on add_2 raise the two steppers from 1 to 2 and from 1 to 3,
		// the "2 3" the success screen shows later.
		order.findViewById(R.id.add_1).performClick();
		order.findViewById(R.id.add_2).performClick();
		order.findViewById(R.id.add_2).performClick();
		LocalDate day = LocalDate.now().plusDays(3);
		// Slot index 1 is the 14:00-16:00 entry.
		pickTime(order, day, 1);
		assertEquals(day + " 14:00-16:00", text(order, R.id.tv_2));
		order.findViewById(R.id.rl_3).performClick();
		// The artificers appear in a popup window, found through the application shadow as the
		// latest one shown.
		ListView artificers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		assertEquals(2, artificers.getAdapter().getCount());
		// Position 1 is the second artificer, stored as artificer_id "2".
		artificers.performItemClick(null, 1, 1);
		assertEquals("林教练", text(order, R.id.tv_3));
		((TextView) order.findViewById(R.id.et_input)).setText("靠窗打位");
		order.findViewById(R.id.tv_title_bar_right).performClick();
		waitFor(() -> "预约成功".equals(lastToast()));
		// Idling 500ms lets the finish that follows the success toast run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(order.isFinishing());

		List<JSONObject> stored = StubServer.store().items("orders");
		assertEquals(1, stored.size());
		assertEquals("1", stored.get(0).getString("user_id"));
		assertEquals("2", stored.get(0).getString("artificer_id"));
		MakeOrderSuccessActivity done = start(MakeOrderSuccessActivity.class, nextStarted());
		// The hint carries the booking day, today, not the appointment day.
		assertEquals("恭喜您！于 " + LocalDate.now() + " 成功预约", text(done, R.id.tv_hint));
		assertEquals("2 3 林教练 靠窗打位", text(done, R.id.tv_num) + " " + text(done, R.id.tv_people) + " "
				+ text(done, R.id.tv_specail) + " " + text(done, R.id.tv_require));

		// 我的预约 lists it; its row opens the detail by id
		MyOrderListActivity mine = start(MyOrderListActivity.class, new Intent());
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The list wraps its adapter with header rows; counting the wrapped adapter counts orders
		// only.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertEquals("预约时间：" + day + " 14:00-16:00", text(row, R.id.tv_name));
		// An appointment three days ahead shows a three-day countdown.
		assertEquals("距3天", text(row, R.id.tv_time));
		assertEquals("天河高尔夫会所", text(row, R.id.tv_shop_name));
		// Full-width spaces separate the coupon name, the people count and the portions.
		assertEquals("夜场练习套餐　3人　2份", text(row, R.id.tv_order_detail));
		row.findViewById(R.id.ll).performClick();
		Intent detail = nextStarted();
		// The row passes the order's id, and the detail screen loads the order again from the
		// server by it.
		assertEquals(stored.get(0).getString("id"), detail.getStringExtra("EXTRA_ID"));
		MakeOrderSuccessActivity again = start(MakeOrderSuccessActivity.class, detail);
		// The detail fields stay empty until that load returns.
		waitFor(() -> text(again, R.id.tv_time).length() > 0);
		assertEquals(day + " 14:00-16:00 夜场练习套餐 林教练", text(again, R.id.tv_time) + " "
				+ text(again, R.id.tv_coupon_name) + " " + text(again, R.id.tv_specail));
	}

	@Test
	public void steppersStopAtOneAndUnsetTimeOrNoLoginSendsNothing() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeOrderActivity.class)
				.putExtra("EXTRA_ID", "1").putExtra("EXTRA_NAME", "夜场练习套餐").putExtra("EXTRA_SHOP_ID", "1");
		// An Intent with only the extras the booking form reads; this test never logs in.
		MakeOrderActivity order = booking(intent);
		// Both steppers start at 1; a step below 1 is refused with a toast and the value stays
		// put.
		order.findViewById(R.id.des_1).performClick();
		assertEquals("至少预约一份", lastToast());
		order.findViewById(R.id.des_2).performClick();
		assertEquals("人数至少为1人", lastToast());
		assertEquals("1 1", text(order, R.id.tv_num_1) + " " + text(order, R.id.tv_num_2));
		// Up then down returns to 1, so the floor blocks a step only when the value is already 1.
		order.findViewById(R.id.add_1).performClick();
		order.findViewById(R.id.des_1).performClick();
		assertEquals("1", text(order, R.id.tv_num_1));

		// no date, then a date without a slot: refused
		order.findViewById(R.id.tv_title_bar_right).performClick();
		assertEquals("请设置预约时间", lastToast());
		pickTime(order, LocalDate.now().plusDays(1), -1);
		order.findViewById(R.id.tv_title_bar_right).performClick();
		assertEquals("请设置预约时间", lastToast());
		// Neither refusal started any screen.
		assertNull(nextStarted());

		// time set but logged out: the login screen opens, nothing is sent
		pickTime(order, LocalDate.now().plusDays(1), 0);
		// With no login, the request is stopped on the device before it reaches the server.
		order.findViewById(R.id.tv_title_bar_right).performClick();
		assertEquals("此操作需要登录权限，请先登录.", lastToast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The store holds no order afterwards.
		assertTrue(StubServer.store().items("orders").isEmpty());
	}
}
