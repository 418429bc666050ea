/*
 * Delivers results as video id and title pairs, then completion.
 */
package com.ixlavio.global.callbacks;

public interface ResultCallback {
	public void onResult(String videoId, String title);
	public void onComplete();
}
