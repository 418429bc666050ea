/*
 * Hosts OncamRecommendedFragment in a full-size container, with a centred ProgressBar stacked
 * above it in one FrameLayout. The bar is public so the fragment can hide it.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.fragments.OncamRecommendedFragment;

/**
 * Users recommended to follow, shown by OncamRecommendedFragment; loadingView spins until the
 * fragment's first page arrives (the fragment hides it).
 */
public class OncamRecommendedUsersActivity extends OncamFragmentBaseActivity {

	/**
	 * Stays visible until the fragment hides it; the activity itself never hides it.
	 */
	public ProgressBar loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView = new ProgressBar(this);
		root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);
		// After a recreation the fragment manager restores the fragment into this container. A new
		// one is added only when none is there, which avoids two stacked copies.
		if (getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, new OncamRecommendedFragment()).commit();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
