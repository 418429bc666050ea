/*
 * Reports an operation's outcome: a success flag, response text and a Bundle of error details.
 */
package com.ixlavio.global.ui.v5.signin;

import android.os.Bundle;

public interface ResultCallback {

	public void onResult(boolean success, String response, final Bundle errorDetails);
	
}
