/*
 * Opens the follower or following list for one user and tells the caller to reload afterwards. The
 * extras are turned into the fragment's arguments the first time only, and the result is set to
 * RESULT_OK at creation, so closing the screen in any way returns OK.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.FollowerListFragment;

/**
 * Followers ("followers" extra) or followings ("following" extra) of the user given by
 * "userid", shown by FollowerListFragment. Closing it returns RESULT_OK so the profile reloads.
 */
public class OncamFollowActivity extends OncamFragmentBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		if (getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container) == null) {
			Bundle args = new Bundle();
			// The fragment reads the "userId" argument, filled from the "userid" extra; when the
			// extra is absent it defaults to the signed-in user.
			args.putInt("userId", getIntent().getIntExtra("userid", OncamApplication.getInstance().getSession().getCurrentUserId()));
			args.putBoolean("isFollowings", getIntent().getBooleanExtra("following", false));
			FollowerListFragment fragment = new FollowerListFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, fragment).commit();
		}
		// Set at creation, so the caller always gets RESULT_OK, whether or not anything changed.
		setResult(RESULT_OK);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getBooleanExtra("following", false) ? R.string.following : R.string.followers);
	}
}
