package com.ixlavio.global.ui;

import java.util.LinkedHashSet;
import java.util.Set;

/** The live call ids this process has taken part in since the last reset. */
public class LiveCallRegistry {

	private static final LiveCallRegistry instance = new LiveCallRegistry();
	private final Set<String> callIds = new LinkedHashSet<String>();

	public static LiveCallRegistry getInstance() {
		return instance;
	}

	public synchronized void add(String callId) {
		callIds.add(callId);
	}

	public synchronized boolean contains(String callId) {
		return callIds.contains(callId);
	}

	public synchronized void reset() {
		callIds.clear();
	}
}
