package com.ixlavio.global.ui.v4;

import android.app.Activity;
import android.widget.Toast;

import com.ixlavio.global.R;
import com.ixlavio.global.util.AuthHelper;
import com.ixlavio.global.util.Log;

/**
 * Twitter account linking. Twitter sign-in is an outside service that is not available to this
 * build: every request is answered "not authorised" (a non-zero result) under step 84.
 */
public class TwitterHelper {

	private static final String TAG = TwitterHelper.class.getSimpleName();

	public static final int REQUEST_TWITTER = 84;

	public void checkAuthorisation(Activity activity, boolean forceLogin, AuthHelper.AuthCallback callback) {
		Log.DEBUG(TAG, "twitter not authorised (forceLogin " + forceLogin + ")");
		if (activity != null) {
			Toast.makeText(activity, activity.getString(R.string.v4x_not_authorised, "Twitter"), Toast.LENGTH_SHORT).show();
		}
		if (callback != null) callback.onAuthResult(REQUEST_TWITTER, FacebookHelper.RESULT_NOT_AUTHORISED);
	}
}
