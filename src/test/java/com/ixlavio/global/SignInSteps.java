package com.ixlavio.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import stubs.liboncam.Accounts;
import stubs.liboncam.Backend;

/** Steps of the sign-in screens as a user takes them: taps, typing, dialogs, text messages. */
public abstract class SignInSteps extends AppTest {

	protected View view(int id) {
		return device.current().findViewById(id);
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected void tap(int id) {
		view(id).performClick();
		device.settle();
	}

	/** The dialog on top, or null when none is showing. */
	protected AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	protected String dialogText() {
		return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
	}

	protected void tapDialog(int which) {
		dialog().getButton(which).performClick();
		device.settle();
	}

	protected Intent startedFor(Class<?> cls) {
		Intent found = null;
		for (Intent i : device.started) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				found = i;
			}
		}
		return found;
	}

	/** Holds back the screens of these classes: the test ends where the app starts them. */
	protected void stopAt(final Class<?>... classes) {
		device.opens = i -> {
			for (Class<?> c : classes) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					return false;
				}
			}
			return true;
		};
	}

	/** From the start to the e-mail sign-in screen, then signs in with these. */
	protected void signIn(String email, String password) {
		device.launch();
		tap(R.id.v4_oncam_signin_with_email_button);
		type(R.id.v4_oncam_signin_with_email_address, email);
		type(R.id.v4_oncam_signin_with_email_password, password);
		tap(R.id.v4_oncam_signin_with_email_continue_button);
	}

	/** From the start to the sign-up screen, then signs up with these: ends on the link-account choice. */
	protected void signUp(String first, String last, String email, String password) {
		device.launch();
		tap(R.id.v4_oncam_signin_with_email_button);
		tap(R.id.v4_oncam_signup_with_email_now);
		type(R.id.v5ui_signup_first_name, first);
		type(R.id.v5ui_signup_last_name, last);
		type(R.id.v5ui_signup_email, email);
		type(R.id.v5ui_signup_password, password);
		tap(R.id.v5ui_signup_button);
	}

	/** On the link-account choice: Back asks once more, and Cancel goes on unlinked. */
	protected void skipLinking() {
		device.current().onBackPressed();
		device.settle();
		tapDialog(DialogInterface.BUTTON_NEGATIVE);
	}

	/** The code in the last text message the server sent to this number, as the phone shows it. */
	protected String smsCode(String phone) {
		String code = null;
		synchronized (Backend.get().logins.outbox) {
			for (Accounts.Sms sms : Backend.get().logins.outbox) {
				if (sms.to.equals(phone)) {
					code = sms.text.replaceAll("\\D", "");
				}
			}
		}
		return code;
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
