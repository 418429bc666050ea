package com.ixlavio.global.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamNewUserSyncActivity;

import org.robolectric.shadows.ShadowDialog;

import stubs.liboncam.Backend;

/** Steps of the v4 main screen and the screens it opens, as a user takes them. */
public abstract class MainScreenSteps extends AppTest {

	protected Backend.Account ann;

	/**
	 * Ann, just signed up, on the main screen: the sign-up ends on the link-account screen
	 * (OncamSignupFragment opens it; the sign-up steps are the sign-in screens' own tests), Back
	 * there asks once more, and Cancel opens the main screen.
	 */
	protected OncamMainActivity mainScreen() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		return openMainScreen();
	}

	/** The stored user (ann) goes the same way to the main screen. */
	protected OncamMainActivity openMainScreen() throws Exception {
		device.opens = i -> i.getComponent() != null && !i.getComponent().getClassName().equals(OncamGoLive.class.getName());
		device.launch();
		device.open(new Intent(device.app, OncamNewUserSyncActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		device.settle();
		device.current().onBackPressed();
		device.settle();
		tapDialog(AlertDialog.BUTTON_NEGATIVE);
		return (OncamMainActivity) device.current();
	}

	protected View view(int id) {
		return device.current().findViewById(id);
	}

	/** The shown view whose text this is. */
	protected View withText(String text) {
		return withText(device.current().getWindow().getDecorView(), text);
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void tap(int id) {
		tap(view(id));
	}

	protected void tap(View v) {
		v.performClick();
		device.settle();
	}

	protected AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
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
}
