/*
 * Boots the app under Robolectric against StubServer and renders one activity: the class named by
 * the activity system property, or the package's launcher. start() resets the server and resolves
 * the Intent to an Activity subclass, then drives it to visible. It then idles the main looper
 * until the joined visible texts from texts() stop changing. Finally it prints them and draws the
 * decor view into a PNG.
 */
package com.zalvevo.golf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the backend stand-in and launches a screen under Robolectric, the app's host here.
 * mvn test -Dtest=StartApp [-Dactivity=com.zalvevo.golf.ui.MainActivity]
 * Without -Dactivity it opens the manifest's launcher, as the host does. It waits until the screen's
 * texts stop changing, prints them and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		Intent intent;
		// The default of an empty string sends control to the launcher branch, so only a non-empty
		// property overrides it.
		String name = System.getProperty("activity", "");
		if (name.length() > 0) {
			intent = new Intent().setClassName("com.zalvevo.golf", name);
		} else {
			intent = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.zalvevo.golf");
		}
		// The named class must extend Activity, or asSubclass throws. A launcher lookup that
		// returns no Intent fails here with a NullPointerException.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		String last = "";
		int stable = 0;
		// Stops after ten identical snapshots in a row, about half a second with no change at 50
		// ms each, or after 200 rounds, about ten seconds. Either way, last holds the final
		// snapshot.
		for (int i = 0; i < 200 && stable < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			String now = String.join(" | ", texts(root, new ArrayList<String>()));
			stable = now.equals(last) ? stable + 1 : 0;
			last = now;
		}
		System.out.println("Screen " + type.getSimpleName() + ": " + last);
		// Uses the decor view's laid-out size from setup().visible(). createBitmap throws if
		// either size is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screen.png");
		FileOutputStream fos = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Depth-first walk that appends each non-empty TextView text to out in view order and returns
	 * that same list. A view that is not VISIBLE is skipped with all its children, so hidden parts
	 * of the screen add nothing.
	 */
	private static List<String> texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
