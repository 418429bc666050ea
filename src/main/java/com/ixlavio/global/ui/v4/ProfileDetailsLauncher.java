package com.ixlavio.global.ui.v4;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the screen where the session user edits the profile details.
 */
public class ProfileDetailsLauncher {

	private ProfileDetailsLauncher() {
	}

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, OncamEditProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
