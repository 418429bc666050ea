package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.NotiTypeOncamFragment;

/**
 * The users who asked to drop in on the session user (aggregated notification type 111), shown
 * by NotiTypeOncamFragment, where each request is granted or not. Its container is the one the
 * fragment puts a requester's profile in (gotoliveFrameLayout, as on the hub).
 */
public class OncamDropInMeRequestListActivity extends OncamFragmentBaseActivity {

	private static final int TYPE_REQUEST_DROPIN = 111;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.gotoliveFrameLayout);
		setContentView(container);
		if (getSupportFragmentManager().findFragmentById(R.id.gotoliveFrameLayout) == null) {
			NotiTypeOncamFragment fragment = new NotiTypeOncamFragment();
			fragment.setNotificationType(TYPE_REQUEST_DROPIN);
			getSupportFragmentManager().beginTransaction().add(R.id.gotoliveFrameLayout, fragment).commit();
		}
	}
}
