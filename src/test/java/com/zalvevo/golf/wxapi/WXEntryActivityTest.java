/*
 * Builds WXEntryActivity from intents shaped like the messaging app's callbacks: action "show"
 * must show the extInfo extra as a toast, and action "get" must start LNHomeActivity. Only
 * create() is run, so both checks cover what happens while the screen is created.
 */
package com.zalvevo.golf.wxapi;

import static com.zalvevo.golf.TestSupport.lastToast;
import static com.zalvevo.golf.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zalvevo.golf.ui.zalvevo.LNHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messaging app's callback screen, reached with the intent that app sends. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	private static Intent fromMessenger(String action) {
		// setClass aims the intent at WXEntryActivity while keeping the callback action; both
		// callbacks carry the same title and extInfo extras.
		return new Intent(action).setClass(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra("title", "岭南高尔夫").putExtra("extInfo", "shop=5");
	}

	@Test
	public void showShowsTheExtInfoAndGetRelaunchesTheApp() {
		Robolectric.buildActivity(WXEntryActivity.class, fromMessenger("show")).create();
		assertEquals("shop=5", lastToast());
		Robolectric.buildActivity(WXEntryActivity.class, fromMessenger("get")).create();
		assertEquals(LNHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
