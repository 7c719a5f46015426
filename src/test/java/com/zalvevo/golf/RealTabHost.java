package com.zalvevo.golf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity/TabHost shadows keep a detached TabHost that never starts the tabs'
 * activities. These shadows (named in robolectric.properties) let the platform's real TabActivity and
 * TabHost run, as on a device; only LocalActivityManager, which needs the device's activity thread,
 * starts each tab's activity through Robolectric's ActivityController and moves it through pause and
 * resume when the tabs switch.
 */
public class RealTabHost {

	@Implements(TabHost.class)
	public static class RealTabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroupShadow extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class ControllerActivityManager {
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private String currentId;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> controller = started.get(id);
			if (id.equals(currentId) && controller != null) {
				return controller.get().getWindow();
			}
			if (currentId != null && resumed) {
				started.get(currentId).pause();
			}
			currentId = id;
			if (controller == null) {
				controller = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null);
				started.put(id, controller);
			}
			if (resumed) {
				controller.resume().postResume();
			}
			return controller.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (currentId != null) {
				started.get(currentId).resume().postResume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (currentId != null && resumed) {
				started.get(currentId).pause();
			}
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : started.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
