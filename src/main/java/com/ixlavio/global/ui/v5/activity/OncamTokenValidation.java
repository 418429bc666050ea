/*
 * Sends the trimmed token from a text field to the app service, along with the current session,
 * and finishes when the reply's status extra is true. While a request is out, the progress view
 * shows and the verify button is disabled. Replies arrive through a binder stub and are moved to
 * the UI thread before they touch any view. Errors and rejections both leave the screen open with
 * a toast so the user can try again.
 */
package com.ixlavio.global.ui.v5.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;

/**
 * Checks the SMS token that OncamPhoneVerification asked for. Results for the caller:
 * RESULT_OK once the server accepts the token; RESULT_CANCELED when the user wants to enter a
 * different number; RESULT_FIRST_USER when the user leaves with Back.
 */
public class OncamTokenValidation extends XmppActivity {

	private static final String TAG = OncamTokenValidation.class.getSimpleName();

	private EditText tokenInput;
	private Button verifyButton;
	private View progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oncam_token_validation);

		tokenInput = (EditText) findViewById(R.id.v5ui_token_input);
		verifyButton = (Button) findViewById(R.id.v5ui_token_verify);
		progress = findViewById(R.id.v5ui_token_progress);

		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means input of only spaces counts as empty and is never sent.
				verify(tokenInput.getText().toString().trim());
			}
		});
		findViewById(R.id.v5ui_token_change_number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without a result, so the caller can ask for the number again.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}

	private void verify(String token) {
		if (token.length() == 0) {
			Toast.makeText(this, R.string.v5_msg_enter_verification_code, Toast.LENGTH_LONG).show();
			return;
		}
		// The view goes busy before the call. If the call cannot be made, the catch below clears
		// it again so the button works.
		setBusy(true);
		try {
			OncamApplication.getInstance().getService().verifyMobileToken(
					OncamApplication.getInstance().getSession(), token, new VerifyCallback());
		} catch (Exception e) {
			Log.ERROR(TAG, "verifyMobileToken failed", e);
			setBusy(false);
		}
	}

	private void setBusy(boolean busy) {
		progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		verifyButton.setEnabled(!busy);
	}

	/** Binder callback; the outcome is handled on the UI thread. */
	private class VerifyCallback extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean success, HTTPObject result, final Bundle extra) throws RemoteException {
			// The server's verdict is the "status" entry, as for the v5 verification screen.
			final boolean accepted = extra != null && extra.getBoolean("status");
			// The success flag is not read. A missing extra or a missing status key counts as
			// false, because Bundle.getBoolean defaults to false, and then the invalid-token toast
			// shows.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setBusy(false);
					if (accepted) {
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						Toast.makeText(OncamTokenValidation.this, R.string.oncam_invalidmobiletoken,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		/**
		 * Bulk replies are ignored by this screen.
		 */
		@Override
		public void onBulkResult(boolean success, HTTPObject[] results, Bundle extra) throws RemoteException {
		}

		@Override
		public void onError(final ParcelableException e) throws RemoteException {
			// The busy state is cleared and the same toast as for a rejected token is shown.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.ERROR(TAG, "Error verifying mobile token: " + e.getException());
					setBusy(false);
					Toast.makeText(OncamTokenValidation.this, R.string.oncam_invalidmobiletoken,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
