/*
 * Hosts NotificationOncamFragment in a container built in code. The empty-container check adds the
 * fragment only on first creation, since the fragment manager restores it by itself after
 * recreation.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.NotificationOncamFragment;

/**
 * The session user's notifications, shown by NotificationOncamFragment.
 */
public class OncamNotificationsListActivity extends OncamFragmentBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		if (getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, new NotificationOncamFragment()).commit();
		}
	}
}
