/*
 * Start and stop contract with one extra callback for wiped live rooms.
 */
package com.ixlavio.global.base;

public interface Lifecycle {
	public void start();
	public void stop();
	public void onLiveRoomsWiped();
}
