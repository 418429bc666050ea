package com.ixlavio.global.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.ixlavio.global.R;
import com.ixlavio.global.util.AuthHelper;
import com.ixlavio.global.util.Log;

/**
 * Facebook account linking for sharing and contact sync. Facebook sign-in is an outside service
 * that is not available to this build: a request is answered "not authorised" (a non-zero
 * result) for its step, 70 (session open) or 66 (publish permissions), and the user is told so.
 */
public class FacebookHelper {

	private static final String TAG = FacebookHelper.class.getSimpleName();

	public static final int REQUEST_SESSION = 70;
	public static final int REQUEST_PUBLISH = 66;
	public static final int RESULT_OK = 0;
	public static final int RESULT_NOT_AUTHORISED = 1;

	/** True only when the Facebook SDK holds a current token granting email and publish rights. */
	public static boolean isLoggedInWithPermissions() {
		try {
			AccessToken token = AccessToken.getCurrentAccessToken();
			return token != null && !token.isExpired() && token.getPermissions().contains("email")
					&& token.getPermissions().contains("publish_actions");
		} catch (Exception e) {
			Log.DEBUG(TAG, "facebook sdk not available: " + e.getMessage());
			return false;
		}
	}

	/** Opens (or reuses) the Facebook session; the outcome goes to callback under step 70. */
	public void checkAuthorisation(Activity activity, boolean forceLogin, AuthHelper.AuthCallback callback) {
		Log.TRACE(TAG, "forceLogin " + forceLogin);
		report(activity, REQUEST_SESSION, isLoggedInWithPermissions(), callback);
	}

	/** Asks for publish permissions; the outcome goes to callback under step 66. */
	public void requestPublishPermissions(Activity activity, boolean forceLogin, AuthHelper.AuthCallback callback) {
		Log.TRACE(TAG, "forceLogin " + forceLogin);
		report(activity, REQUEST_PUBLISH, isLoggedInWithPermissions(), callback);
	}

	private void report(Activity activity, int step, boolean authorised, AuthHelper.AuthCallback callback) {
		if (!authorised) {
			Log.DEBUG(TAG, "facebook not authorised (step " + step + ")");
			if (activity != null) {
				Toast.makeText(activity, activity.getString(R.string.v4x_not_authorised, "Facebook"), Toast.LENGTH_SHORT).show();
			}
		}
		if (callback != null) callback.onAuthResult(step, authorised ? RESULT_OK : RESULT_NOT_AUTHORISED);
	}

	/** No Facebook activity is ever started here, so there is no result to consume. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.TRACE(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
		return false;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return handleActivityResult(requestCode, resultCode, data);
	}
}
