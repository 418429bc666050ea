package com.ixlavio.global.util;

/**
 * Sign-in with an outside service (Facebook, Twitter) reports through AuthCallback.
 */
public class AuthHelper {

	public interface AuthCallback {
		/** type: which request (e.g. 70 read, 66 read and publish); result: 0 on success. */
		void onAuthResult(int type, int result);
	}
}
