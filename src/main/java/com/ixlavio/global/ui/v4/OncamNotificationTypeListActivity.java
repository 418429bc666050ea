/*
 * Hosts NotiTypeOncamFragment in a container built in code. The fragment is created, given the
 * type from the intent, and added only when the container is empty. After recreation the restored
 * fragment is kept and no second one is added.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.NotiTypeOncamFragment;

/**
 * The users behind one aggregated notification type (the "aggregated_type" extra, 115 new
 * followers by default), shown by NotiTypeOncamFragment.
 */
public class OncamNotificationTypeListActivity extends OncamFragmentBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		if (getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container) == null) {
			NotiTypeOncamFragment fragment = new NotiTypeOncamFragment();
			fragment.setNotificationType(getIntent().getIntExtra("aggregated_type", 115));
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, fragment).commit();
		}
	}
}
