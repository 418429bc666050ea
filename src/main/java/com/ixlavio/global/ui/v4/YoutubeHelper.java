package com.ixlavio.global.ui.v4;

import android.app.Activity;
import android.widget.Toast;

import com.ixlavio.global.R;
import com.ixlavio.global.util.AuthHelper;
import com.ixlavio.global.util.Log;

/**
 * YouTube account linking for sharing. Google account sign-in is an outside service that is not
 * available to this build: every request is answered "not authorised" (a non-zero result) under
 * step 71.
 */
public class YoutubeHelper {

	private static final String TAG = YoutubeHelper.class.getSimpleName();

	public static final int REQUEST_YOUTUBE = 71;

	public void checkAuthorisation(Activity activity, boolean forceLogin, AuthHelper.AuthCallback callback) {
		Log.DEBUG(TAG, "youtube not authorised (forceLogin " + forceLogin + ")");
		if (activity != null) {
			Toast.makeText(activity, activity.getString(R.string.v4x_not_authorised, "YouTube"), Toast.LENGTH_SHORT).show();
		}
		if (callback != null) callback.onAuthResult(REQUEST_YOUTUBE, FacebookHelper.RESULT_NOT_AUTHORISED);
	}
}
