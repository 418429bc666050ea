/*
 * Shows the contacts and favourites screen in a single fragment container. The fragment is added
 * only when the container is empty, so a recreated activity keeps the fragment the system restored
 * instead of stacking a second one. The up button in the action bar closes the screen.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.fragments.OncamContactsFragment;

/**
 * The user's contacts and favourites, shown by OncamContactsFragment, which reads this screen's
 * extras ("start_from_page", "fromSync") itself.
 */
public class OncamContactsFavouritesActivity extends OncamFragmentBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		// The check stops a second fragment from being added on top of the one restored after
		// recreation.
		if (getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, new OncamContactsFragment()).commit();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
