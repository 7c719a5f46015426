/*
 * Tests the launcher's secretary tab: the service phone and guest grid with their dial intents, a
 * second fetch of the phone after a failed first one, cache size and clearing, and the rate
 * action's market chooser. Every screen comes from `TestSupport.launcher()` plus `tab`, and the
 * phone label fills in asynchronously, so checks wait on its text.
 */
package com.zalvevo.golf.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecretaryTabTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertDials(String number) {
		Intent dial = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + number, dial.getDataString());
	}

	@Test
	public void showsTheServicePhoneAndGuestsAndDialsThem() {
		Activity more = TestSupport.tab(TestSupport.launcher(), R.id.ll_history);
		TestSupport.waitFor(() -> text(more, R.id.tv_update).equals("拨打客服电话：020-38886666"));
		GridView gv = (GridView) more.findViewById(R.id.gv);
		assertEquals(3, gv.getAdapter().getCount());
		assertEquals("秘书服务", text(more, R.id.title));
		assertEquals("陈秘书", ((TextView) gv.getAdapter().getView(1, null, gv).findViewById(R.id.tv1)).getText().toString());
		// Clicking grid position 1 dials the guest at index 1, the same one whose name was just
		// read.
		gv.performItemClick(gv.getAdapter().getView(1, null, gv), 1, 1);
		assertDials("13900000002");
		more.findViewById(R.id.rl_update).performClick();
		assertDials("020-38886666");
	}

	@Test
	public void serviceButtonFetchesThePhoneAgainWhenTheFirstFetchFailed() {
		TabActivity home = TestSupport.launcher();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens: the request fails
		Activity more;
		try {
			more = TestSupport.tab(home, R.id.ll_history);
			// The failure shows no toast, so the test waits one second of wall time for the
			// refused request to end before restoring the port.
			long failed = System.currentTimeMillis() + 1000; // the refused request fails silently
			TestSupport.waitFor(() -> System.currentTimeMillis() > failed);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		more.findViewById(R.id.rl_update).performClick();
		// With no phone loaded, the click starts no dialer. It fetches the phone again, and the
		// label then fills in.
		assertEquals(null, TestSupport.nextStarted());
		TestSupport.waitFor(() -> text(more, R.id.tv_update).equals("拨打客服电话：020-38886666"));
	}

	@Test
	public void clearingTheCacheReportsItAndTheSizeDrops() throws Exception {
		File cached = new File(Constants.PATH_BASE, "pic/old.png");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// Writes 204800 bytes. The label pattern accepts 200K to 299K, so other cached files
			// may add to the total.
			out.write(new byte[200 * 1024]);
		}
		TabActivity home = TestSupport.launcher();
		Activity more = TestSupport.tab(home, R.id.ll_history);
		TestSupport.waitFor(() -> text(more, R.id.tv_clear).matches("清除缓存 \\( 2\\d\\dK \\) "));
		more.findViewById(R.id.rl_clear).performClick();
		TestSupport.waitFor(() -> "缓存清除完成".equals(TestSupport.lastToast()));
		assertEquals("清除缓存", text(more, R.id.tv_clear));
		assertFalse(cached.exists());
		// Switching away and back makes the tab measure the cache again. The label returns with a
		// byte count.
		TestSupport.tab(home, R.id.ll_home);
		TestSupport.tab(home, R.id.ll_history);
		TestSupport.waitFor(() -> text(more, R.id.tv_clear).matches("清除缓存 \\( \\d+B \\) "));
	}

	@Test
	public void rateOpensTheMarketChooserOrSaysItCouldNot() {
		Activity more = TestSupport.tab(TestSupport.launcher(), R.id.ll_history);
		more.findViewById(R.id.rl_rate).performClick();
		Intent chooser = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("通过以下市场给约来服评分", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.zalvevo.golf", market.getDataString());

		// From here an intent with no matching activity fails to start, so the app's catch shows
		// its toast and nothing is recorded as started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no market app and no chooser
		more.findViewById(R.id.rl_rate).performClick();
		assertEquals("未能完成分享", TestSupport.lastToast());
		assertTrue(TestSupport.nextStarted() == null);
	}
}
