package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.UserInfo;

/** 
 * This Activity will take care of either block or unblock user.
 */
public class OncamBlockUnBlockUserActivity extends OncamFragmentBaseActivity {
	
	private UserInfo userInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_oncam_block_unblock_user_layout);
		// The launch intent goes through onNewIntent, so the first launch and later intents share
		// one path.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		OncamApplication app = (OncamApplication) getApplication();
		boolean isState = app.isAppNullState();
		
		// Closes on any resume where the application reports its null state.
		if(isState) {
			finish();
		}
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().hide();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateBlockState(userInfo);
	}
	
	private void updateBlockState(final UserInfo userInfo) {
		
	}
}
