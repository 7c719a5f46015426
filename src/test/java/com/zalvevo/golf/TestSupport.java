/*
 * Fixture helpers shared by the Robolectric tests. server() runs first in each test: it resets
 * StubServer's data and clears the static login and location fields of YourLifeApplication that
 * the activities read. loginAs and deviceLocation seed state the app would otherwise fetch or
 * sense, and launcher and tab drive the tab host. waitFor pumps the main looper while replies from
 * background threads arrive. lastToast and nextStarted read back what the app showed or started.
 */
package com.zalvevo.golf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.ui.zalvevo.LNHomeActivity;
import com.zalvevo.golf.util.LocalPrefrence;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import golfstub.StubServer;

/** Shared test helpers: the stand-in server, waiting for replies, toasts, login, location. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stand-in server (once per JVM), reloads its data and clears the app's login and location. */
	public static void server() {
		// Routes the JVM's HTTP requests through a proxy on the loopback host, at the stub.port
		// property or its default, so the app's calls reach StubServer. A proxy host already set,
		// for example on the command line, is left alone.
		if (System.getProperty("http.proxyHost") == null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", System.getProperty("stub.port", "6150"));
		}
		StubServer.start();
		StubServer.reset();
		// Cleared on every call so a login or location set by an earlier test does not carry into
		// the next one.
		YourLifeApplication.userToken = null;
		YourLifeApplication.userTokenInfo = null;
		YourLifeApplication.location = null;
	}

	/** Runs the main looper until cond holds; fails after about 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		// The condition is checked right after each idle, so one that already holds returns
		// without sleeping. The 10 ms pauses give background threads time to post their replies to
		// the main looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which is what ends the loop.
				fail("timed out waiting for a condition");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail("interrupted");
			}
		}
	}

	/** Text of the latest MyToast (its custom view), null when none was shown. */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		// MyToast puts its text in a custom view's TextView with id tv. A plain Toast, with no
		// custom view or no such child, falls back to the text the shadow recorded.
		TextView tv = view == null ? null : (TextView) view.findViewById(R.id.tv);
		return tv == null ? ShadowToast.getTextOfLatestToast() : tv.getText().toString();
	}

	/** Logs in as the store's user with this mobile, the way LoginActivity stores it (no HTTP). */
	public static JSONObject loginAs(String mobile) {
		JSONObject user = StubServer.store().userByMobile(mobile);
		if (user == null) {
			fail("no stub user " + mobile);
		}
		// The user JSON goes into the same places LoginActivity fills. The token comes from its
		// key field and is empty when the key is missing.
		user = StubServer.copy(user);
		YourLifeApplication.userTokenInfo = user;
		YourLifeApplication.userToken = user.optString("key");
		LocalPrefrence.setValueWithKey(RuntimeEnvironment.getApplication(), "KEY_USER_INFO", user.toString());
		return user;
	}

	/** Makes the device report this position (GPS last fix) and the geocoder this address line and city. */
	public static void deviceLocation(double lat, double lng, String addressLine, String city) {
		Context app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(30);
		// Timestamped with the current time so the app reads it as a fresh GPS position,
		// registered below as the last known location.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, addressLine);
		address.setLocality(city);
		address.setLatitude(lat);
		address.setLongitude(lng);
		// The shadow geocoder answers getFromLocation with this one address whatever coordinates
		// are asked. YourLifeApplication.geocoder must already exist.
		shadowOf(YourLifeApplication.geocoder).setFromLocation(Collections.singletonList(address));
	}

	/** Starts the manifest's launcher as the host does and waits until its home tab shows the server's data. */
	public static TabActivity launcher() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalvevo.golf");
		// Builds LNHomeActivity directly from the launcher Intent, so it relies on the manifest's
		// launcher being that class.
		TabActivity home = Robolectric.buildActivity(LNHomeActivity.class, intent).setup().get();
		final ListView list = (ListView) home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.list);
		// Two or more rows in the current tab's list mark that StubServer's home data was applied.
		// The adapter must be set before the first check.
		waitFor(() -> list.getAdapter().getCount() > 1);
		return home;
	}

	/** Taps a bottom-bar item of the launcher (R.id.ll_home, ll_me, ...) and returns that tab's activity. */
	public static Activity tab(TabActivity home, int barItemId) {
		// The click switches the tab host's tab. Idling runs the posted work, so
		// getCurrentActivity returns the newly shown tab.
		home.findViewById(barItemId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home.getLocalActivityManager().getCurrentActivity();
	}

	/** The next activity the app started (null when none), taken off the queue. */
	public static Intent nextStarted() {
		// Each call removes one Intent from the shadow's queue, so repeated calls return started
		// activities in the order they started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
