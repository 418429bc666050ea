/*
 * Finishes a Facebook sign-in by sending the current Facebook access token and an email address to
 * the app's web service. The email comes from the stored Facebook profile JSON; when that has no
 * email, the screen waits for the user to type one and press OK. performLogin hides the form,
 * shows a preloader, starts the remote login with a LoginCallback and arms a 30 second timeout. A
 * result moves the state machine to the login-succeeded state. An error or the timeout calls
 * abortLogin. The canceled and loginComplete flags are shared by the callback, the timeout and
 * abortLogin, so only the first outcome acts.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OncamFacebookEmailActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamFacebookEmailActivity.class
			.getSimpleName();
	private Button okButton;
	private EditText emailInput;
	private RelativeLayout preloaderLayout = null;
	private RelativeLayout rootLayout = null;
	/**
	 * Built with the constructing thread's looper, so the timeout runnable runs on the UI thread,
	 * where the callbacks also touch the flags.
	 */
	private Handler handler = new Handler();

	/**
	 * Set only by abortLogin; once true, later callbacks and the timeout do nothing.
	 */
	private boolean canceled = false;
	/**
	 * Set when a login result arrives, so a timeout that still fires after success does not abort.
	 */
	private boolean loginComplete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");

		// setup screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_oncam_fb_email_layout);

		// retrieve views
		preloaderLayout = (RelativeLayout) findViewById(R.id.preloaderlayout);
		rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);
		okButton = (Button) findViewById(R.id.v4_oncam_fb_email_ok_button);
		emailInput = (EditText) findViewById(R.id.v4_oncam_fb_email);

		// email hint color
		emailInput.setHintTextColor(getResources()
				.getColor(R.color.graycolor));

		// make sure the webservices are available
		if (OncamApplication.getInstance().getService() == null) {
			Log.ERROR(
					TAG,
					"The webservices process has not been initialized properly or has been killed");
			moveToReopenState();
			return;
		}

		if (!FacebookHelper.isLoggedInWithPermissions()) {
			Log.ERROR(TAG, "User isn't authenticated via Facebook or didn't grant all required permissions");
			abortLogin();
			return;
		}

		// Get fb email
		String fbEmail = null;
		JSONObject fbUserObject = OncamApplication.getInstance().getSession().getFacebookUserJson();
		if(fbUserObject == null) {
			Log.ERROR(TAG, "Null fb json ident object");
			abortLogin();
			return;
		}
		
		// A JSONException here leaves fbEmail null, which falls through to asking the user for an
		// email.
		if(fbUserObject.has("email")) {
			try {
				fbEmail = fbUserObject.getString("email");
				Log.DEBUG(TAG, "user fb email: "+fbEmail);
			} catch (JSONException e) {
				Log.DEBUG(TAG, "Error getting fb email from json object");
				e.printStackTrace();
			}
		} else {
			Log.DEBUG(TAG, "No fb email available");
		}
		
		// Login without requiring email if the fb email is acceptable
		if(!CommonUtils.isEmptyString(fbEmail)) {
			Log.DEBUG(TAG, "FB email exists");
			performLogin(fbEmail);
		} else {
			Log.DEBUG(TAG, "FB email doesnt exist");
			// attach listener to okButton
			okButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Log.DEBUG(TAG, "OK button clicked.");
					String enteredEmail = emailInput.getText().toString().trim();
					boolean valid = CommonUtils.isValidEmail(enteredEmail);
					if(valid) {
						Log.DEBUG(TAG, "valid email: "+enteredEmail);
						performLogin(enteredEmail);
					} else {
						Log.DEBUG(TAG, "invalid email: "+enteredEmail);
						// On invalid input nothing is sent; the dialog is shown and focus returns
						// to the field for another try.
						UiUtils.showInfoDialog(getString(R.string.email_client_length_zero_alert), null, OncamFacebookEmailActivity.this, null);
						emailInput.requestFocus();
					}
				}
			});
		}

	}
	private void performLogin(final String userEmail) {
		Log.DEBUG(TAG, "performLogin("+userEmail+")");

		// The form stays hidden from here on; every failure path leaves through abortLogin rather
		// than showing it again.
		preloaderLayout.setVisibility(View.VISIBLE);
		rootLayout.setVisibility(View.GONE);
		
		//make sure fb login still valid
		if(!FacebookHelper.isLoggedInWithPermissions()) {
			Log.ERROR(TAG, "User isn't authenticated via Facebook or didn't grant all required permissions");
			abortLogin();
			return;
		}
		
		String fbToken = AccessToken.getCurrentAccessToken().getToken();
		Log.DEBUG(TAG, "Facebook access token retrieved");

		// loginOncam only starts the request; its outcome arrives later through LoginCallback.
		try {
			OncamApplication
					.getInstance()
					.getService()
					.loginOncam(
							OncamApplication.getInstance().getSession(),
							fbToken, userEmail,
							new LoginCallback());
		} catch (RemoteException e) {
			Log.ERROR(TAG, "Exception logging in and retrieving UserInfo of fb user.");
			abortLogin();
			OncamApplication.exceptionTrap(e);
			return;
		}
		// start timeout
		startTimeout();

		// wait for timeout, respond from service, or user canceling
	}
	
	/**
	 * Its methods are called off the UI thread, so each one posts its work with runOnUiThread
	 * before reading or changing the activity's flags.
	 */
	private class LoginCallback extends IOncamHTTPResponse.Stub {

		@Override
		public void onError(final ParcelableException exception)
				throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.DEBUG(
							TAG,
							"canceled? "
									+ canceled);
					// An abort from the timeout or an earlier failure makes this error a no-op.
					if (!canceled) {
						Log.ERROR(
								TAG,
								"Error logging in and retrieving UserInfo of fb user.");
						abortLogin();
						exception.getException().printStackTrace();
					}
				}
			});
		}

		@Override
		public void onResult(final boolean success, final HTTPObject result,
				final Bundle extras) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.DEBUG(
							TAG,
							"canceled? "
									+ canceled);
					if (!canceled) {
						Log.DEBUG(
								TAG,
								"Logged in and retrieved UserInfo of fb user.");
						// The flag is set and the timeout removed before the state change, so the
						// pending abort cannot fire after success.
						loginComplete = true;
						cancelTimeout();
						// The result is cast directly to UserInfo and passed to the
						// login-succeeded state.
						UserInfo userInfo = (UserInfo) result;
						OncamApplication
								.getInstance()
								.getFSM()
								.goTo(AppStateMachine.loginSucceededState,
										userInfo);
					}
				}
			});
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] result,
				Bundle extras) throws RemoteException {
			// noop, not used
		}

	}

	private void startTimeout() {
		Log.TRACE(TAG, "");
		// 30 * 1000 = 30000 milliseconds.
		final long AUTH_TIMEOUT = 30 * 1000; // 30 seconds

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// timeout reached, aka failure
				if (!isFinishing() && !loginComplete && !canceled) {
					Log.DEBUG(TAG,
							"Timeout reached before facebook login established");
					abortLogin();
				}
			}
		}, AUTH_TIMEOUT);
	}

	private void cancelTimeout() {
		Log.TRACE(TAG, "cancelPreloader");
		// when log in has finished or been canceled
		handler.removeCallbacksAndMessages(null);
	}

	private void abortLogin() {
		// The guard makes repeated calls harmless: for example, an error arriving after the
		// timeout has aborted does not trigger a second log-off transition.
		if (!canceled) {
			Log.TRACE(TAG, "");

			// mark the login as canceled and move to the log off state
			canceled = true;
			cancelTimeout();
			OncamApplication
					.getInstance()
					.getFSM()
					.goTo(AppStateMachine.logOffState,
							this, false, true);
		}
	}

	// finish and let the state machine reopen the application
	private void moveToReopenState() {
		OncamApplication app = (OncamApplication) getApplication();
		// The activity is finished before the state machine is told to reopen the app.
		finish();
		app.getFSM().goTo(AppStateMachine.reOpenState);
		Log.DEBUG(TAG, "Moving to reopen state");
	}
}
