/*
 * Tests the user-center tab of the launcher and the login, registration, password and account
 * screens it starts, checking both what the screens show and what the StubServer store then holds.
 * Screens the app starts do not run by themselves: open() takes the next started intent, checks
 * its target and builds that activity from it, while start() builds a screen directly for the
 * input-check tests. Text goes in through type(), and submit() turns a tap into the message shown,
 * or "" when the screen closed. Each step therefore returns one string to compare. The home field
 * keeps the launcher from the latest center() call, which backToLauncher() needs.
 */
package com.zalvevo.golf.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.MyOrderListActivity;
import com.zalvevo.golf.ui.UserFollowActivity;
import com.zalvevo.golf.ui.UserHistoryActivity;
import com.zalvevo.golf.ui.UserPushActivity;
import com.zalvevo.golf.ui.user.LoginActivity;
import com.zalvevo.golf.ui.user.RegisteActivity;
import com.zalvevo.golf.ui.zalvevo.LNBookingListActivity;
import com.zalvevo.golf.ui.zalvevo.LNChargeActivity;
import com.zalvevo.golf.ui.zalvevo.LNMyAccountActivity;
import com.zalvevo.golf.ui.zalvevo.LNScoreHistoryActivity;
import com.zalvevo.golf.ui.zalvevo.LNUserPassEditActivity;
import com.zalvevo.golf.ui.zalvevo.LNUserRegisterActivity;
import com.zalvevo.golf.ui.zalvevo.LNWebViewActivity;
import com.zalvevo.golf.util.LocalPrefrence;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import golfstub.StubServer;

/** The user-center tab and the login, registration, password and account screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

	/**
	 * Set by center(); backToLauncher() acts on it, so a test must call center() first.
	 */
	private TabActivity home;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	// ---- jobs, from the launcher's user-center tab ----

	@Test
	public void logInFromTheUserCenterShowsNameAndPhone() {
		Activity center = center(null);
		// While logged out, the user panel is gone and the login buttons show.
		assertEquals(View.GONE, center.findViewById(R.id.ll_user_center).getVisibility());
		tap(center, R.id.btn_login);
		LoginActivity login = open(LoginActivity.class);
		// submit gives "" because the login screen finished, even though it also showed a success
		// toast; that toast is checked on the next line.
		assertEquals("", login("13800000001", "123456", login));
		assertEquals("登录成功", TestSupport.lastToast());
		// Pausing and resuming the launcher mimics coming back to it after the login screen
		// closed, which is when the header is expected to show the new user.
		backToLauncher();
		assertEquals(View.GONE, center.findViewById(R.id.ll_login).getVisibility());
		assertEquals("张三", text(center, R.id.tv_header_1));
		assertEquals("手机：13800000001", text(center, R.id.tv_header_2));
	}

	@Test
	public void exitLogsOut() {
		Activity center = center("13800000002");
		assertEquals(View.VISIBLE, center.findViewById(R.id.ll_user_center).getVisibility());
		tap(center, R.id.btn_exit);
		assertEquals(View.VISIBLE, center.findViewById(R.id.ll_login).getVisibility());
		assertNull(YourLifeApplication.userTokenInfo);
		assertNull(YourLifeApplication.userToken);
		// Logging out clears the app's user and token, and the stored user in preferences reads
		// "".
		assertEquals("", LocalPrefrence.getValueWithKey(center, "KEY_USER_INFO"));
	}

	@Test
	public void eachRowOpensItsScreen() {
		Class<?>[] screens = { LNMyAccountActivity.class, LNBookingListActivity.class, LNScoreHistoryActivity.class,
				LNUserPassEditActivity.class, MyOrderListActivity.class, UserFollowActivity.class,
				UserHistoryActivity.class, UserPushActivity.class };
		// The children of ll_content_wrap are the rows in order, and row i must open screens[i];
		// the row texts are collected as they are tapped, and the child count shows that there are
		// exactly these eight rows.
		ViewGroup rows = (ViewGroup) center("13800000001").findViewById(R.id.ll_content_wrap);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < screens.length; i++) {
			rows.getChildAt(i).performClick();
			names.append(((TextView) rows.getChildAt(i)).getText()).append(' ');
			assertEquals(screens[i].getName(), TestSupport.nextStarted().getComponent().getClassName());
		}
		assertEquals("我的账户 我的预订 历史计分 修改密码 我的预约 我的关注 浏览记录 我的推送 ", names.toString());
		assertEquals(screens.length, rows.getChildCount());
	}

	@Test
	public void smsRegistrationEndsLoggedIn() throws Exception {
		// The login screen's register button and its forgot button both lead to RegisteActivity;
		// only the title and the final toast tell the two modes apart.
		tap(center(null), R.id.btn_login);
		tap(open(LoginActivity.class), R.id.btn_reg);
		RegisteActivity reg = open(RegisteActivity.class);
		assertEquals("用户注册", text(reg, R.id.title));
		smsSteps(reg, "13911112222", "abc123");
		assertEquals("注册成功", TestSupport.lastToast());
		assertEquals("13911112222", YourLifeApplication.userTokenInfo.getString("mobile"));
		JSONObject stored = StubServer.store().userByMobile("13911112222");
		assertEquals("abc123", stored.getString("password"));
		// The key the store gave the new user becomes the app's token.
		assertEquals(stored.getString("key"), YourLifeApplication.userToken);
	}

	@Test
	public void forgottenPasswordIsResetAndEndsLoggedIn() throws Exception {
		tap(center(null), R.id.btn_login);
		tap(open(LoginActivity.class), R.id.btn_forget);
		RegisteActivity reg = open(RegisteActivity.class);
		assertEquals("找回密码", text(reg, R.id.title));
		// 13800000003 is an existing user whose server key is "tok3"; after the reset, the app is
		// logged in as that user with the new password stored.
		smsSteps(reg, "13800000003", "newpw1");
		assertEquals("密码重置成功", TestSupport.lastToast());
		assertEquals("tok3", YourLifeApplication.userToken);
		assertEquals("newpw1", StubServer.store().userByMobile("13800000003").getString("password"));
	}

	@Test
	public void captchaRegistrationEndsLoggedIn() throws Exception {
		Activity center = center(null);
		tap(center, R.id.btn_reg);
		LNUserRegisterActivity reg = open(LNUserRegisterActivity.class);
		// The captcha is read from the server's store; "" means the screen closed after a
		// successful registration.
		assertEquals("", register(reg, "13922223333", "pass123", "pass123", captcha(reg), "赵六"));
		assertEquals("登陆成功", TestSupport.lastToast());
		backToLauncher();
		assertEquals("赵六", text(center, R.id.tv_header_1));
		assertEquals("赵六", StubServer.store().userByMobile("13922223333").getString("name"));
	}

	@Test
	public void changedPasswordLogsInAfterwards() throws Exception {
		Activity center = center("13800000002");
		((ViewGroup) center.findViewById(R.id.ll_content_wrap)).getChildAt(3).performClick();
		// Row 3 is 修改密码, so the tap above starts the password screen; 654321 is this user's
		// current password.
		LNUserPassEditActivity edit = open(LNUserPassEditActivity.class);
		assertEquals("", changePassword(edit, "654321", "abcdef", "abcdef"));
		assertEquals("修改成功", TestSupport.lastToast());
		// The app's own user record takes the new password once the change succeeds.
		assertEquals("abcdef", YourLifeApplication.userTokenInfo.getString("password"));
		// Logging out and then in with "abcdef" shows that the server stored the new password.
		tap(center, R.id.btn_exit);
		tap(center, R.id.btn_login);
		assertEquals("", login("13800000002", "abcdef", open(LoginActivity.class)));
		assertEquals("登录成功", TestSupport.lastToast());
	}

	@Test
	public void accountShowsTheBalanceRefreshedFromTheServer() throws Exception {
		Activity center = center("13800000001");
		// The balance is raised in the store after login, so only a fresh request from the account
		// screen can show 1200.00 instead of the 1000.00 the app got at login.
		StubServer.store().userByMobile("13800000001").put("money", "1200.00");
		((ViewGroup) center.findViewById(R.id.ll_content_wrap)).getChildAt(0).performClick();
		LNMyAccountActivity account = open(LNMyAccountActivity.class);
		TestSupport.waitFor(() -> "￥1200.00".equals(text(account, R.id.tv)));
	}

	@Test
	public void topUpIsRefusedAsUnpaid() throws Exception {
		((ViewGroup) center("13800000001").findViewById(R.id.ll_content_wrap)).getChildAt(0).performClick();
		// On the account screen, the rl_nick_name row is the one that starts the top-up screen.
		tap(open(LNMyAccountActivity.class), R.id.rl_nick_name);
		LNChargeActivity charge = open(LNChargeActivity.class);
		// An empty amount is refused before any payment choice is offered.
		tap(charge, R.id.btn_sure);
		assertEquals("请输入充值金额", TestSupport.lastToast());
		type(charge, R.id.et, "100");
		tap(charge, R.id.btn_sure);
		// The pay choices appear in a PopupWindow, taken as the latest one the shadow application
		// recorded.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.btnAlipay).performClick();
		// The Billing stub answers unpaid unless a test calls setPaidForTest(true), so the top-up
		// fails, the screen stays open and the server balance stays at 1000.00.
		assertEquals("支付未完成，充值失败", TestSupport.lastToast());
		assertFalse(charge.isFinishing());
		assertEquals("1000.00", StubServer.store().userByMobile("13800000001").getString("money"));
	}

	// ---- input checks ----

	@Test
	public void loginChecks() {
		LoginActivity login = start(LoginActivity.class);
		// Each call retypes both fields; the local checks come first (account format, then length
		// 6–20), then the server refuses a wrong password, and no user is set.
		assertEquals("用户名不符合要求", login("12345", "123456", login));
		assertEquals("密码长度应为6-20", login("13800000001", "12345", login));
		assertEquals("用户名或密码错误", login("13800000001", "000000", login));
		assertNull(YourLifeApplication.userTokenInfo);
	}

	@Test
	public void smsRegistrationChecks() {
		RegisteActivity reg = start(RegisteActivity.class);
		ViewPager vp = (ViewPager) reg.findViewById(R.id.vp);
		// A number that is too short is refused locally, and a number already registered is
		// refused in register mode.
		assertEquals("请输入正确的十一位手机号码", step(reg, R.id.et_enter_tel, "1380000", R.id.btn_step_enter_tel));
		assertEquals("该手机号已注册", step(reg, R.id.et_enter_tel, "13800000001", R.id.btn_step_enter_tel));
		// The return of a successful step is ignored; the pager moving to the next page shows that
		// it was accepted.
		step(reg, R.id.et_enter_tel, "13933334444", R.id.btn_step_enter_tel);
		TestSupport.waitFor(() -> vp.getCurrentItem() == 1);
		String sent = StubServer.store().object("codes").optString("13933334444");
		// A wrong code of the same length is made by changing the first character: a code starting
		// with "1" gets "2" there, any other gets "1", so "4821" becomes "1821".
		assertEquals("验证码错误", step(reg, R.id.et_enter_captcha, (sent.startsWith("1") ? "2" : "1") + sent.substring(1), R.id.btn_step_enter_captcha));
		step(reg, R.id.et_enter_captcha, sent, R.id.btn_step_enter_captcha);
		TestSupport.waitFor(() -> vp.getCurrentItem() == 2);
		// This screen requires passwords of 6–10 characters, unlike the 6–20 of the login screen.
		assertEquals("密码长度应为6-10位", step(reg, R.id.et_enter_password, "12345", R.id.btn_step_enter_password));
		// The "forget" extra set to true opens the same screen in reset mode, where an unknown
		// number is refused instead of a known one.
		RegisteActivity reset = Robolectric.buildActivity(RegisteActivity.class,
				new Intent(reg, RegisteActivity.class).putExtra("forget", true)).setup().get();
		assertEquals("该手机号尚未注册", step(reset, R.id.et_enter_tel, "13999999999", R.id.btn_step_enter_tel));
	}

	@Test
	public void captchaRegistrationChecks() {
		LNUserRegisterActivity reg = start(LNUserRegisterActivity.class);
		// One captcha is fetched and reused; every register call retypes all five fields, so only
		// the one wrong field differs, and the errors come in field order.
		String code = captcha(reg);
		assertEquals("请输入11位手机号码", register(reg, "1390000", "pass123", "pass123", code, "赵六"));
		assertEquals("密码为6至20位", register(reg, "13944445555", "pass", "pass", code, "赵六"));
		assertEquals("两次输入密码不一致", register(reg, "13944445555", "pass123", "pass124", code, "赵六"));
		assertEquals("请输入正确的验证码", register(reg, "13944445555", "pass123", "pass123", code + "x", "赵六"));
		assertEquals("请输入两位或以上的姓名", register(reg, "13944445555", "pass123", "pass123", code, "赵"));
		// With every local check passing, the server's duplicate check is what refuses this
		// number.
		assertEquals("该手机号已注册", register(reg, "13800000001", "pass123", "pass123", code, "赵六"));
		// Unticking the agreement disables the submit button, and the read button opens the
		// agreement page in a web view.
		tap(reg, R.id.ll_read);
		assertFalse(reg.findViewById(R.id.btn_login).isEnabled());
		tap(reg, R.id.btnRead);
		Intent web = TestSupport.nextStarted();
		assertEquals(LNWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://api.server.example:6150/front/detail/agreement", web.getStringExtra("EXTRA_URL"));
	}

	@Test
	public void passwordChangeChecks() throws Exception {
		TestSupport.loginAs("13800000001");
		LNUserPassEditActivity edit = start(LNUserPassEditActivity.class);
		assertEquals("原密码至少为六位", changePassword(edit, "12345", "abcdef", "abcdef"));
		assertEquals("两次输入新密码不一致", changePassword(edit, "123456", "abcdef", "abcdeg"));
		assertEquals("新旧密码不能相同", changePassword(edit, "123456", "123456", "123456"));
		assertEquals("新密码至少为六位", changePassword(edit, "123456", "abc", "abc"));
		assertEquals("原密码错误", changePassword(edit, "000000", "abcdef", "abcdef"));
		assertEquals("123456", StubServer.store().userByMobile("13800000001").getString("password"));
	}

	// ---- helpers ----

	/** The launcher's user-center tab, with this user logged in first (null: logged out). */
	private Activity center(String mobile) {
		// Each call launches a new launcher and replaces home.
		home = TestSupport.launcher();
		if (mobile != null) {
			// The login happens after launch but before switching to the tab, so the tab is first
			// shown already logged in.
			TestSupport.loginAs(mobile);
		}
		return TestSupport.tab(home, R.id.ll_more);
	}

	/** The launcher comes back to the front after a screen it started has closed. */
	private void backToLauncher() {
		// Activity keeps its Instrumentation in the private field mInstrumentation, read here by
		// reflection so the lifecycle calls can be made directly, pause before resume.
		Instrumentation ins = ReflectionHelpers.getField(home, "mInstrumentation");
		ins.callActivityOnPause(home);
		ins.callActivityOnResume(home);
	}

	/** Starts the screen the app just asked for. */
	private static <T extends Activity> T open(Class<T> type) {
		// nextStarted gives null when nothing was started (as in LauncherTest), so getComponent()
		// then throws and the test fails here.
		Intent intent = TestSupport.nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views and first
		// requests are live when it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		EditText et = (EditText) a.findViewById(id);
		et.requestFocus();
		// Setting the shadow's current focus as well makes the activity report this field as
		// focused while its text is set.
		shadowOf(a).setCurrentFocus(et);
		et.setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the button; returns the message shown, "" when the screen closed without one. */
	private static String submit(Activity a, Runnable tap) {
		// The toast count is taken before the tap, so a toast left from an earlier step is not
		// taken for this step's answer.
		int shown = ShadowToast.shownToastCount();
		tap.run();
		// Waits for either the screen to finish or a new toast; finishing wins in the return
		// value, so a screen that shows a toast and then closes gives "".
		TestSupport.waitFor(() -> a.isFinishing() || ShadowToast.shownToastCount() > shown);
		return a.isFinishing() ? "" : TestSupport.lastToast();
	}

	private static String login(String account, String password, LoginActivity a) {
		type(a, R.id.et_user_name, account);
		type(a, R.id.et_user_pass, password);
		return submit(a, () -> tap(a, R.id.btn_login));
	}

	private static String step(Activity a, int field, String text, int button) {
		type(a, field, text);
		return submit(a, () -> tap(a, button));
	}

	private static String register(LNUserRegisterActivity a, String phone, String pass, String confirm, String code, String name) {
		type(a, R.id.et_user_phone, phone);
		type(a, R.id.et_user_pass, pass);
		type(a, R.id.et_user_pass_comfirm, confirm);
		type(a, R.id.et_user_pass_code, code);
		type(a, R.id.et_user_name, name);
		return submit(a, () -> tap(a, R.id.btn_login));
	}

	private static String changePassword(LNUserPassEditActivity a, String old, String pass, String confirm) {
		type(a, R.id.et_input1, old);
		type(a, R.id.et_input2, pass);
		type(a, R.id.et_input3, confirm);
		return submit(a, () -> tap(a, R.id.tv_title_bar_right));
	}

	/** Waits for the captcha the screen fetched (its loading icon stops) and reads it from the server. */
	private static String captcha(Activity reg) {
		// The loading icon being gone marks the end of the captcha fetch.
		TestSupport.waitFor(() -> reg.findViewById(R.id.iv_loading).getVisibility() == View.GONE);
		// The captcha is the first key of the store's "rankCodes" object, which holds only while a
		// single code has been issued.
		return StubServer.store().object("rankCodes").keys().next();
	}

	/** Phone, the code the server logged, password: the three pages of the SMS screen. */
	private static void smsSteps(RegisteActivity reg, String phone, String password) {
		ViewPager vp = (ViewPager) reg.findViewById(R.id.vp);
		step(reg, R.id.et_enter_tel, phone, R.id.btn_step_enter_tel);
		TestSupport.waitFor(() -> vp.getCurrentItem() == 1);
		// The store's "codes" object holds the sent code under the phone number; optString gives
		// "" if none was sent.
		step(reg, R.id.et_enter_captcha, StubServer.store().object("codes").optString(phone), R.id.btn_step_enter_captcha);
		TestSupport.waitFor(() -> vp.getCurrentItem() == 2);
		// The password step must close the screen with no message, which completes registration or
		// reset.
		assertEquals("", step(reg, R.id.et_enter_password, password, R.id.btn_step_enter_password));
	}
}
