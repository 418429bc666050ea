/*
 * Contract for reporting an asynchronous result or an error, tagged with a source string.
 */
package com.ixlavio.global.util;

public interface Callback 
{
	void onResult(Object result, String source);
	void onError(String source);
}
