package com.ixlavio.global.util;

/**
 * The wait timers keyed by request code (the reconnect timer is code 4). The timer logic is
 * ConnectionStateManager's; this is the name its callers use, with one shared instance.
 */
public class WaitingTimerManager extends ConnectionStateManager {
	private static final WaitingTimerManager instance = new WaitingTimerManager();

	public static WaitingTimerManager getInstance() {
		return instance;
	}
}
