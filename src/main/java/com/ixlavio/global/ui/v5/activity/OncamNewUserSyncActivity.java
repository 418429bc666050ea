package com.ixlavio.global.ui.v5.activity;

import android.os.Bundle;
import android.view.Window;

import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.ui.v4.fragments.OncamNewUserSyncFragment;
import com.ixlavio.global.ui.v4.fragments.SyncPromptDialogFragment;
import com.ixlavio.global.util.Log;

/**
 * Lets a new user link the account through Facebook or a mobile number; hosts
 * OncamNewUserSyncFragment.
 */
public class OncamNewUserSyncActivity extends XmppActivity {

	private static final String TAG = OncamNewUserSyncActivity.class.getSimpleName();
	private static final String SYNC_TAG = "newUserSync";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oncam_new_user_sync_activity);

		if (getSupportFragmentManager().findFragmentByTag(SYNC_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.v5ui_fragment_host, new OncamNewUserSyncFragment(), SYNC_TAG).commit();
		}
	}

	/**
	 * Links through Facebook: the app state machine opens the Facebook session, and its states
	 * lead on to the next screen, so this one closes.
	 */
	public void startSync() {
		Log.DEBUG(TAG, "startSync");
		OncamApplication.getInstance().getFSM().goTo(AppStateMachine.createFacebookSessionState, new Object[] { this });
		finish();
	}

	/**
	 * Leaving without linking asks once more (SyncPromptDialogFragment): OK registers the mobile
	 * number, Cancel goes on to the main screen unlinked.
	 */
	@Override
	public void onBackPressed() {
		SyncPromptDialogFragment.newInstance(false).show(getFragmentManager(), "syncPrompt");
	}
}
