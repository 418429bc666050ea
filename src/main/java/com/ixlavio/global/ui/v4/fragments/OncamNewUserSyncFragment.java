/*
 * Offers a new user two ways to link the account: the FB button hands off to the host activity's
 * startSync, and the mobile button opens the mobile registration screen in a cleared task. In the
 * China locale, the FB button and the "or" label are hidden, and the caption switches to linking a
 * phone only.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.activity.OncamNewUserSyncActivity;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;

public class OncamNewUserSyncFragment extends BaseFragment {
	private static final String TAG = OncamNewUserSyncFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.TRACE(TAG, "onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The base class may supply the view; this layout is inflated only when it returns null.
		ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		
		Log.TRACE(TAG, "onCreateView");
		
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(
					R.layout.v4_oncam_new_user_sync_fragment, null);
		}
		
		Button syncWithFBButton = (Button) rootView.findViewById(R.id.v4_sync_with_fb_button);
		Button syncWithMobileButton = (Button) rootView.findViewById(R.id.v4_sync_with_mobile_button);
		
		boolean isChinaLocale = CommonUtils.isChinaLocale(getActivity());
		
		// In the China locale the FB button stays hidden and gets no listener.
		if (isChinaLocale) {
			syncWithFBButton.setVisibility(View.GONE);
			rootView.findViewById(R.id.v4_text_or).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.v4_text_link_fb_or_phone)).setText(R.string.msg_link_phone);
		}
		else {
			// The click casts the host to OncamNewUserSyncActivity, so this fragment must be
			// hosted there.
			syncWithFBButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Log.TRACE(TAG, "User clicked sync with FB button");
					 ((OncamNewUserSyncActivity) getActivity()).startSync();
				}
			});
		}
		
		syncWithMobileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.TRACE(TAG, "User clicked sync with mobile button");
				// The flags clear the current task, so Back does not return to this screen.
				startActivity(new Intent(getActivity(), OncamMobileRegistrationActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		});

		return rootView;
	}
}
