/*
 * Signals completion of some work with no result value.
 */
package com.ixlavio.global.callbacks;

public interface Callback {
	public void onDone();
}
