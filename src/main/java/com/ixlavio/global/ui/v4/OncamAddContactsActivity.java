/*
 * Offers two ways to add contacts: syncing the phone's contacts and syncing with Facebook. Phone
 * sync runs on the "_syncctc" network thread, then opens the favourites screen marked as coming
 * from sync and closes this one. Any failure restores the button, shows an error dialog and
 * reports the exception. The Facebook option appears only for users signed in by email. It goes
 * through FacebookHelper, which asks first for read and then for publish permissions, with login
 * results forwarded through onActivityResult.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.signin.ExistingUserFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.AuthHelper;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

import org.json.JSONException;

public class OncamAddContactsActivity extends OncamFragmentBaseActivity {

	private static final String logTag = OncamAddContactsActivity.class.getSimpleName();

	private RelativeLayout facebookLayout;
	private RelativeLayout mobileLayout;
	private RelativeLayout mobileLayoutLoading;
	private AsyncNetworkThread networkThread;
	/**
	 * Created lazily on the first Facebook tap; until then onActivityResult has nothing to forward
	 * to.
	 */
	private FacebookHelper facebookHandler = null;

	public OncamAddContactsActivity() {
		super();
		networkThread = AsyncNetworkThread.getInstance("_syncctc");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.TRACE(logTag, "onCreate");

		setContentView(R.layout.v4_oncam_add_contact_layout);
		facebookLayout = (RelativeLayout) findViewById(R.id.facebook_layout);
		mobileLayout = (RelativeLayout) findViewById(R.id.mobile_layout);
		mobileLayoutLoading = (RelativeLayout) findViewById(R.id.mobile_layout_loading);

		// if user is logged in via fb, dont show sync with fb option
		if (!ExistingUserFragment.isSignedInByEmail()) {
			Log.DEBUG(logTag, "User is logged in via fb. Dont show sync with fb option");
			facebookLayout.setVisibility(View.GONE);
		}
		else {
			Log.DEBUG(logTag, "User is logged in via email. Showing sync with fb option");
			facebookLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.TRACE(logTag, "User clicked 'sync with fb' option");
					syncWithFacebook();
				}
			});
		}
		mobileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.TRACE(logTag, "User clicked 'sync with mobile' option");
				// The button is hidden and the loader shown before the task is posted, so the sync
				// can't be started twice; showSyncError reverses both.
				mobileLayout.setVisibility(View.GONE);
				mobileLayoutLoading.setVisibility(View.VISIBLE);
				syncMobileContacts();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		OncamApplication app = (OncamApplication) getApplication();
		boolean isState = app.isAppNullState();

		// When the app reports its null state, the screen closes on every resume.
		if(isState) {
			finish();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.TRACE(logTag, "onPostCreate");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.TRACE(logTag, "onActivitResult");
		// FacebookHelper's login flow returns through activity results, so they must reach it for
		// the auth callback to fire.
		if (facebookHandler != null) {
			Log.DEBUG(logTag, "calling onActivityResult in fb api");
			facebookHandler.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.DEBUG(logTag, "no active fb handler");
		}
	}

	/**
	 * Shared by syncWithFacebook and SyncAuthCallback so both use the same helper instance.
	 */
	private void initFacebookHandler() {
		Log.TRACE(logTag, "");
		if (facebookHandler == null) {
			facebookHandler = new FacebookHelper();
		}
	}

	private void syncWithFacebook() {
		Log.TRACE(logTag, "");
		initFacebookHandler();
		facebookHandler.checkAuthorisation(this, false, new SyncAuthCallback());
	}

	/**
	 * Runs on networkThread, so the UI must only be touched through runOnUiThread, as
	 * showSyncError does.
	 */
	private void syncMobileContacts() {
		Log.TRACE(logTag, "");

		networkThread.post(new AsyncNetworkThread.NetworkTask(){

			@Override
			public Object call() throws Exception {
				Log.TRACE(logTag, "call");

				try {
					ContactSyncManager.syncContactsAsync(OncamAddContactsActivity.this);
					Intent r = new Intent(OncamAddContactsActivity.this, OncamContactsFavouritesActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing favourites
					// screen, and "fromSync" tells that screen it was reached from a sync.
					r.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					r.putExtra("fromSync", true);
					startActivity(r);
					finish();
				}
				catch (JSONException jE) {
					Log.ERROR(logTag, "JSONException while syncing contacts");
					showSyncError(jE);
				}
				catch (Exception e) {
					Log.ERROR(logTag, "Exception while syncing contacts");
					showSyncError(e);
				}
				// The task's return value is not used.
				return null;
			}

			@Override
			public void onException(Exception e) {
                Log.ERROR(logTag, "onException while syncing contacts");
                showSyncError(e);
			}

        });
	}

    /**
     * Callers run on the network thread, so this switches to the UI thread before restoring the
     * sync option, hiding the loader and showing the error dialog; the exception is then passed to
     * the app's exception trap.
     */
    private void showSyncError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.ERROR(logTag, "Error syncing phone contacts.");
                mobileLayout.setVisibility(View.VISIBLE);
                mobileLayoutLoading.setVisibility(View.GONE);
                UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_error), null, OncamAddContactsActivity.this, null);

                e.printStackTrace();
                OncamApplication.exceptionTrap(e);
            }
        });
    }

	/**
	 * The same instance is passed to the publish-permission request, so the follow-up result also
	 * comes back here.
	 */
	private class SyncAuthCallback implements AuthHelper.AuthCallback {

		@Override
		public void onAuthResult(int type, int result) {

			// result 0 means success; type 70 is read permissions, 66 is read and publish permissions
			if (result != 0) {
				Log.DEBUG(logTag, "failed to authenticate to Facebook");
			}

			else if (type == 70) {
				Log.DEBUG(logTag, "authenticated to Facebook successfully with read permissions. Asking publish permissions now");
				initFacebookHandler();
				facebookHandler.requestPublishPermissions(OncamAddContactsActivity.this, false, this);
			}

			else if (type == 66) {
				Log.DEBUG(logTag, "authenticated to Facebook successfully with read and publish permissions");
				UiUtils.showInfoDialog(getString(R.string.fb_sync_contacts_success), null, OncamAddContactsActivity.this, null);
			}

			else {
				Log.ERROR(logTag, "invalid auth service");
			}

		}

	}
}
