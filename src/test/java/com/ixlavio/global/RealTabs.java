package com.ixlavio.global;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tabs as the platform has them: Robolectric's own shadows keep the tabs off the tab bar and give
 * a TabActivity a tab host of their own instead of its layout's; a tab's activity is made by
 * Robolectric, as the host's ActivityThread can't start one inside another.
 */
public final class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class Embedded {
		private android.app.Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Class<? extends android.app.Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
			current = Robolectric.buildActivity(cls, intent).setup().get();
			return current.getWindow();
		}

		@Implementation
		protected android.app.Activity getCurrentActivity() {
			return current;
		}
	}
}
