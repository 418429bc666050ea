/*
 * Runs a sign-up form that checks the fields locally, sends them through the app service's
 * signupOncam, and waits for a binder callback. The callback hops to the UI thread to either
 * restore the form with an alert or finish sign-up. The signedUp flag ties the two halves
 * together: until a result arrives, onPause saves the names and email; after success, saving stops
 * and the stored draft is cleared. setBusy and showAlert are shared by the local checks, the
 * synchronous-failure path and both callbacks.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.SignUpInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamNewUserSyncActivity;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.ParcelableException;

/**
 * The sign-up form of OncamSignupActivity. What the user typed (not the password) is kept as
 * SignUpInfo while the form is left, and filled in again on return; a successful sign-up clears
 * it, signs the new user in and moves on to linking the account (OncamNewUserSyncActivity).
 * The preloader (R.id.preloaderlayout) covers the form while the request runs.
 */
public class OncamSignupFragment extends BaseFragment {

	private static final String TAG = OncamSignupFragment.class.getSimpleName();

	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText emailInput;
	private EditText passwordInput;
	private View preloaderLayout;
	private View rootLayout;
	/**
	 * Set only on the UI thread when a UserInfo result arrives; it stops onPause from saving the
	 * form again once the draft has been cleared.
	 */
	private boolean signedUp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.TRACE(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.oncam_signup_fragment, container, false);
		firstNameInput = (EditText) view.findViewById(R.id.v5ui_signup_first_name);
		lastNameInput = (EditText) view.findViewById(R.id.v5ui_signup_last_name);
		emailInput = (EditText) view.findViewById(R.id.v5ui_signup_email);
		passwordInput = (EditText) view.findViewById(R.id.v5ui_signup_password);
		preloaderLayout = view.findViewById(R.id.preloaderlayout);
		rootLayout = view.findViewById(R.id.rootlayout);

		// Only the names and email come back from the draft; the password is never stored, so it
		// is always blank on return.
		SignUpInfo saved = SignUpInfo.loadSignupInfo(getActivity());
		if (saved != null) {
			firstNameInput.setText(saved.firstName);
			lastNameInput.setText(saved.lastName);
			emailInput.setText(saved.email);
		}

		view.findViewById(R.id.v5ui_signup_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the unfinished form; OncamSignupActivity asks before it is thrown away.
		if (!signedUp && firstNameInput != null) {
			SignUpInfo info = new SignUpInfo();
			info.firstName = text(firstNameInput);
			info.lastName = text(lastNameInput);
			info.email = text(emailInput);
			// Fields are trimmed first, so a form holding only spaces counts as empty and clears
			// any older draft instead of saving blanks.
			if (info.firstName.length() + info.lastName.length() + info.email.length() > 0) {
				SignUpInfo.saveSignupInfo(getActivity(), info);
			} else {
				SignUpInfo.clearSigupInfo(getActivity());
			}
		}
	}

	private static String text(EditText input) {
		return input.getText().toString().trim();
	}

	private void signUp() {
		String firstName = text(firstNameInput);
		String lastName = text(lastNameInput);
		String email = text(emailInput);
		// The password is not trimmed, unlike the other fields, so leading and trailing spaces are
		// kept as typed.
		String password = passwordInput.getText().toString();
		// Empty fields are checked before the email format, so a form missing a name and with a
		// bad email shows only the fill-all-fields alert.
		if (firstName.length() == 0 || lastName.length() == 0 || email.length() == 0 || password.length() == 0) {
			showAlert(R.string.v5ui_fill_all_fields);
			return;
		}
		if (!CommonUtils.isValidEmail(email)) {
			showAlert(R.string.invalid_email_id_alert);
			return;
		}
		// The form is hidden before the call starts, so it stays covered until one of the
		// callbacks, or the catch below, calls setBusy(false).
		setBusy(true);
		try {
			OncamApplication.getInstance().getService().signupOncam(firstName, lastName, email, password,
					new SignupCallback());
		} catch (Exception e) {
			// This covers only exceptions thrown while starting the call; failures reported later
			// arrive through SignupCallback.onError.
			Log.ERROR(TAG, "signupOncam failed", e);
			setBusy(false);
			showAlert(R.string.v5ui_signup_failed);
		}
	}

	private void setBusy(boolean busy) {
		preloaderLayout.setVisibility(busy ? View.VISIBLE : View.GONE);
		rootLayout.setVisibility(busy ? View.GONE : View.VISIBLE);
	}

	private void showAlert(int messageId) {
		if (getActivity() != null) {
			new AlertDialog.Builder(getActivity()).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
		}
	}

	/** Binder callback; the answer is the new user's UserInfo, handled on the UI thread. */
	private class SignupCallback extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean success, final HTTPObject result, Bundle extras) throws RemoteException {
			// onResult runs on a binder thread; if the fragment is already detached, the result is
			// dropped because there is no activity to post to.
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Activity is checked again because the runnable runs later. Success is judged
					// only by the result being a UserInfo (null fails too); the success flag is
					// not consulted.
					if (!(result instanceof UserInfo) || getActivity() == null) {
						setBusy(false);
						showAlert(R.string.v5ui_signup_failed);
						return;
					}
					UserInfo userInfo = (UserInfo) result;
					// Set before anything else, so the onPause that getActivity().finish()
					// triggers will not save the form again.
					signedUp = true;
					OncamApplication.getInstance().getSession().setSessionOwner(userInfo);
					// Stored the same way as an email sign-in, so the user is signed in from now on.
					OncamPreferences preferences = new OncamPreferences();
					// These three values are committed one at a time through separate editors.
					preferences.edit().putInt("signedInByEmailUserId", userInfo.getUserId()).commit();
					preferences.edit().putString("signedInByEmailName", userInfo.getRealname()).commit();
					preferences.edit().putString("signedInByEmailJabber", userInfo.getJabberPassword()).commit();
					SignUpInfo.clearSigupInfo(getActivity());
					// NEW_TASK with CLEAR_TASK starts the sync screen in a fresh task, so back
					// cannot return to the sign-up screen.
					startActivity(new Intent(getActivity(), OncamNewUserSyncActivity.class).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					getActivity().finish();
				}
			});
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] results, Bundle extras) throws RemoteException {
		}

		@Override
		public void onError(final ParcelableException e) throws RemoteException {
			// Like onResult, this drops the error when the fragment is detached and otherwise
			// restores the form on the UI thread.
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.ERROR(TAG, "Sign up failed: " + e.getException());
					setBusy(false);
					showAlert(R.string.v5ui_signup_failed);
				}
			});
		}
	}
}
