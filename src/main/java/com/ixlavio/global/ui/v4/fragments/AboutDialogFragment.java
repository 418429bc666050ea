/*
 * Builds an AlertDialog titled with the app name whose message is the name, the version name and
 * the version code in parentheses. OK only dismisses the dialog; the neutral button opens the web
 * site with ACTION_VIEW.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.global.BuildInfo;
import com.ixlavio.global.R;

/**
 * About box: the app's name and version, with a link to the web site.
 */
public class AboutDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.app_name) + " " + BuildInfo.VERSION_NAME + " (" + BuildInfo.VERSION_CODE + ")")
				.setPositiveButton(R.string.ok, null)
				.setNeutralButton(R.string.oncam_web, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same string is both the button's label and the address opened, so it
						// has to hold a full web address that Uri.parse accepts.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web))));
					}
				})
				.create();
	}
}
