/*
 * Lists the users the session user has blocked, fetched from the app's service, with an Unblock
 * button on each row. A successful unblock fetches the whole list again. onCreate goes through
 * onNewIntent, which calls updateBlockState with the userInfo field. Service replies arrive off
 * the UI thread, so the adapter is set through runOnUiThread. The screen closes on resume when the
 * app reports its null state.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.BlockedUserData;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;

import java.util.ArrayList;
import java.util.List;

/** 
 * This Activity will take care of either block or unblock user.
 */
public class OncamBlockUnBlockUserActivity extends OncamFragmentBaseActivity {
	
	private UserInfo userInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_oncam_block_unblock_user_layout);
		// Routing through onNewIntent lets the first launch and a re-delivered intent share the
		// same load.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		OncamApplication app = (OncamApplication) getApplication();
		boolean isState = app.isAppNullState();
		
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
	
	/**
	 * With no user given, lists the users the session user blocked, each with an Unblock button;
	 * unblocking one asks the server and lists them again.
	 */
	private void updateBlockState(final UserInfo userInfo) {
		if (userInfo != null) {
			return;
		}
		final ListView list = (ListView) findViewById(R.id.v4m_blocked_list);
		// The empty view shows whenever the adapter has no rows, including when the reply carried
		// no usable list.
		list.setEmptyView(findViewById(R.id.v4m_blocked_empty));
		try {
			OncamApplication.getInstance().getService().v4_getBlockedUsersList(true,
					OncamApplication.getInstance().getSession().getUserIdValue(), 1, new IOncamHTTPResponse.Stub() {
				@Override
				public void onResult(boolean refresh, HTTPObject result, Bundle extras) {
					// Any result that is not BlockedUserData, null included, becomes an empty
					// list, so the empty view shows instead of the cast failing.
					final List<BlockedUserInfo> users = result instanceof BlockedUserData
							? ((BlockedUserData) result).blockedinfolist : new ArrayList<BlockedUserInfo>();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							list.setAdapter(new BlockedUsersAdapter(users));
						}
					});
				}

				@Override
				public void onBulkResult(boolean refresh, HTTPObject[] results, Bundle extras) {
				}

				@Override
				public void onError(ParcelableException e) {
					// Errors are only reported; the list keeps whatever it showed before.
					OncamApplication.exceptionTrap(e.getException());
				}
			});
		} catch (RemoteException e) {
			OncamApplication.exceptionTrap(e);
		}
	}

	/**
	 * On success the whole list is fetched again rather than the row being removed locally, so the
	 * screen follows the server's state.
	 */
	private void unblock(BlockedUserInfo user) {
		try {
			OncamApplication.getInstance().getService().v4_unblockUser(true, OncamApplication.getInstance().getSession(),
					user.user_id, new IOncamHTTPResponse.Stub() {
				@Override
				public void onResult(boolean refresh, HTTPObject result, Bundle extras) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateBlockState(userInfo);
						}
					});
				}

				@Override
				public void onBulkResult(boolean refresh, HTTPObject[] results, Bundle extras) {
				}

				@Override
				public void onError(ParcelableException e) {
					// A failed unblock is only logged; the row stays and can be tapped again.
					Log.ERROR("OncamBlockUnBlockUserActivity", "unblock failed", e.getException());
				}
			});
		} catch (RemoteException e) {
			OncamApplication.exceptionTrap(e);
		}
	}

	/**
	 * Rows are recycled through the view parameter; the click listener is set on every bind, so a
	 * reused row unblocks its current user.
	 */
	private class BlockedUsersAdapter extends ArrayAdapter<BlockedUserInfo> {
		BlockedUsersAdapter(List<BlockedUserInfo> users) {
			super(OncamBlockUnBlockUserActivity.this, R.layout.v4m_blocked_user_item, users);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.v4m_blocked_user_item, parent, false);
			}
			final BlockedUserInfo user = getItem(position);
			((TextView) view.findViewById(R.id.list_item_title)).setText(user.name);
			((TextView) view.findViewById(R.id.list_item_text)).setText("@" + user.username);
			((Button) view.findViewById(R.id.v4m_unblock_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unblock(user);
				}
			});
			return view;
		}
	}
}
