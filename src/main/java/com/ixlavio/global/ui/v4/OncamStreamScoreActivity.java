/*
 * Shows the "totalPoint" extra as large centred text formatted through the v4x_stream_score
 * string, with an up button in the action bar.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.ixlavio.global.R;

/**
 * Shows the session user's stream score, the "totalPoint" extra.
 */
public class OncamStreamScoreActivity extends OncamFragmentBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView score = new TextView(this);
		score.setGravity(Gravity.CENTER);
		score.setTextSize(24);
		// A missing "totalPoint" extra is shown as a score of 0.
		score.setText(getString(R.string.v4x_stream_score, getIntent().getIntExtra("totalPoint", 0)));
		setContentView(score);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
