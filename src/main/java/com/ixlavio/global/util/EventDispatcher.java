/*
 * Keeps one shared map from event id to listeners. addListener and removeListener change it under
 * the instance lock. dispatch copies the id's list under that same lock, then posts a single
 * runnable to the UI-type AsyncNetworkThread, which calls the copied listeners in the order they
 * were added.
 */
package com.ixlavio.global.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide events by id: listeners register for an id and dispatch(id, data) calls each of them
 * on the main thread.
 */
public class EventDispatcher {

	public interface EventListener {
		void onEvent(int eventId, String data);
	}

	private static final EventDispatcher instance = new EventDispatcher();
	private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

	public static EventDispatcher getInstance() {
		return instance;
	}

	public synchronized void addListener(int eventId, EventListener listener) {
		List<EventListener> list = listeners.get(eventId);
		if (list == null) {
			list = new ArrayList<EventListener>();
			listeners.put(eventId, list);
		}
		// Duplicates are skipped, so a listener added twice for one id is still called once per
		// dispatch.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeListener(int eventId, EventListener listener) {
		List<EventListener> list = listeners.get(eventId);
		if (list != null) {
			// Emptied lists stay in the map; an unknown id or listener is a no-op.
			list.remove(listener);
		}
	}

	public void dispatch(final int eventId, final String data) {
		final List<EventListener> targets;
		synchronized (this) {
			List<EventListener> list = listeners.get(eventId);
			// The copy is taken under the lock, so later add or remove calls neither change this
			// delivery nor break its loop. An id with no listeners still posts a runnable that
			// does nothing.
			targets = list == null ? new ArrayList<EventListener>() : new ArrayList<EventListener>(list);
		}
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
			@Override
			public void run() {
				for (EventListener l : targets) {
					l.onEvent(eventId, data);
				}
			}
		});
	}
}
