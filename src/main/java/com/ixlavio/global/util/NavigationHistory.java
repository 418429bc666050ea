package com.ixlavio.global.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

/**
 * Back-navigation stack for tab and embedded-activity screens. The top entry is the screen shown;
 * popping drops it and returns the one now on top (null when none is left).
 */
public class NavigationHistory {

	public static class HistoryEntry<T extends Activity> {
		public final int id;
		public final T activity;
		public final Intent intent;
		public final Object[] data;

		protected HistoryEntry(int id, T activity, Intent intent, Object[] data) {
			this.id = id;
			this.activity = activity;
			this.intent = intent;
			this.data = data;
		}
	}

	private final ArrayList<HistoryEntry<?>> stack = new ArrayList<HistoryEntry<?>>();

	public synchronized void pushActivityToHistoryStack(HistoryEntry<?> entry) {
		stack.add(entry);
	}

	/** An embedded activity with the intent that started it and its window's view. */
	public void pushActivityToHistoryStack(Activity activity, Intent intent, View view) {
		pushActivityToHistoryStack(new HistoryEntry<Activity>(stack.size(), activity, intent, new Object[] { view }));
	}

	public synchronized void clearHistoryStack() {
		stack.clear();
	}

	public synchronized HistoryEntry popActivityFromHistoryStack() {
		if (!stack.isEmpty()) {
			stack.remove(stack.size() - 1);
		}
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}
}
