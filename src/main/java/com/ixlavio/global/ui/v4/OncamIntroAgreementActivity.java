/*
 * Builds its whole layout in code: a policy message, two buttons that open web pages, and a row
 * with agree and decline. Each page button opens a URL read from a string resource in whatever app
 * handles ACTION_VIEW. Agree starts OncamSignupActivity and then finishes this screen, so Back
 * from sign-up does not come back here.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.signin.OncamSignupActivity;

/**
 * Asks the new user to agree to the terms of service and privacy policy (both open in the
 * browser). Agreeing goes on to sign-up; declining closes the screen.
 */
public class OncamIntroAgreementActivity extends OncamFragmentBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels by screen density; at density 2.0 the padding is 32 px on each
		// side.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		TextView text = new TextView(this);
		text.setText(R.string.agree_with_policy);
		root.addView(text);
		root.addView(link(R.string.v4x_terms, R.string.oncam_web_terms));
		root.addView(link(R.string.v4x_privacy, R.string.oncam_web_privacy));
		LinearLayout buttons = new LinearLayout(this);
		Button agree = new Button(this);
		agree.setText(R.string.v4x_agree);
		Button decline = new Button(this);
		decline.setText(R.string.v4x_decline);
		buttons.addView(agree);
		buttons.addView(decline);
		root.addView(buttons);
		setContentView(root);

		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OncamIntroAgreementActivity.this, OncamSignupActivity.class));
				finish();
			}
		});
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns a button showing the label resource. The URL resource is read with getString only
	 * when the button is tapped, which is why url must be final for the anonymous listener.
	 */
	private View link(int label, final int url) {
		Button b = new Button(this);
		b.setText(label);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A string that does not parse to a URL some app can open makes startActivity
				// throw here.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
			}
		});
		return b;
	}
}
