/*
 * Reports a boolean outcome together with the exception, if any, behind it.
 */
package com.ixlavio.global.client;

public interface ErrorCallback {
	public void onResult(boolean result, Exception error);
}
