/*
 * Shows the Facebook sign-in screen, with a link to email sign-in. Tapping the Facebook button
 * swaps the content for a preloader and starts a 30-second timer on the fragment's handler. If
 * that timer fires while the activity is still alive, the app state machine moves to the log-off
 * state. Destroying the view cancels every pending timer callback and restores the content. A
 * stored preference flag makes the next view creation show a connection-problem dialog once.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.ui.v5.activity.OncamEmailLoginActivity;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;

public class FacebookLoginFragment extends BaseFragment {

	private static final String tag = FacebookLoginFragment.class.getSimpleName();

	private RelativeLayout preloaderLayout = null;
	private RelativeLayout rootLayout = null;
	/**
	 * Holds only the login timeout, so cancelLoginTimeout can clear everything on it with
	 * removeCallbacksAndMessages(null).
	 */
	private Handler handler = new Handler();
	private ConnectionDetector connectionDetector = new ConnectionDetector();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(tag, "onCreate");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// Uses the view from BaseFragment when it supplies one, and inflates the Facebook layout
		// only when that returns null.
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		Log.TRACE(tag, "onCreateView");
		if (view == null) {
			view = (ViewGroup) inflater.inflate(R.layout.v4_oncam_signin_with_facebook_fragment, null);
		}

		preloaderLayout = (RelativeLayout) view.findViewById(R.id.preloaderlayout);
		rootLayout = (RelativeLayout) view.findViewById(R.id.rootlayout);
		Button button = (Button) view.findViewById(R.id.v4_oncam_signin_with_facebook_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// A visible preloader means a login is already pending, so repeated taps are
				// ignored and no second timeout is scheduled.
				if (preloaderLayout.getVisibility() != View.VISIBLE) {
					Log.DEBUG(tag, "Facebook loginButton clicked");
					preloaderLayout.setVisibility(View.VISIBLE);
					rootLayout.setVisibility(View.GONE);
					onFacebookLoginStarted();
				}
			}
		});

		TextView textView = (TextView) view.findViewById(R.id.v4_oncam_signin_with_email_button);
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Log.DEBUG(tag, "Sign In with email text clicked");
				// CLEAR_TOP with SINGLE_TOP reuses an email login activity already on the back
				// stack and closes the activities above it, instead of stacking a new copy.
				startActivity(new Intent(getActivity(), OncamEmailLoginActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});

		OncamPreferences prefs = new OncamPreferences();
		if (prefs.getBoolean("timeoutFBLogin", false)) {
			Log.DEBUG(tag, "displaying popup of connection problem after timeout in fb login to the app.");
			// The flag is cleared before the dialog is shown, so the popup appears only once per
			// flag, even when show throws.
			prefs.edit().putBoolean("timeoutFBLogin", false).commit();
			final ConnectionProblemDialog connectionProblemDialog = ConnectionProblemDialog.newInstance();
			try {
				// show can throw IllegalStateException after the activity has saved its state; in
				// that case the popup is skipped instead of crashing.
				connectionProblemDialog.show(getFragmentManager(), "connection_problem_popup");
			} catch (IllegalStateException e) {
				Log.DEBUG(tag, "No need to show connection problem popup: the activity isn't in foreground. Exception: "
						+ e.getMessage());
			}
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// Removes any pending timeout so it cannot fire after this view is gone.
		cancelLoginTimeout();
		super.onDestroyView();
	}

	private void onFacebookLoginStarted() {
		Log.TRACE(tag, "");
		scheduleLoginTimeout();
	}

	public void propagateActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only logs the request and result codes; nothing here acts on the result.
		Log.DEBUG(tag, "propagateActivityResult(" + requestCode + ", " + resultCode + ", data)");
	}

	private void scheduleLoginTimeout() {
		// Fires 30000 ms, that is 30 seconds, after the Facebook button is tapped, unless
		// cancelLoginTimeout runs first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				final Activity activity = getActivity();
				// A detached fragment returns a null activity, and a finishing activity does not
				// trigger log-off.
				if (activity != null && !activity.isFinishing()) {
					Log.ERROR(tag, "Timeout reached before facebook login established");
					// Passes the current activity and the flags false and true as the arguments of
					// the log-off state.
					OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[] { getActivity(), false, true });
				}
			}
		}, 30000L);
	}

	private void cancelLoginTimeout() {
		Log.TRACE(tag, "");
		handler.removeCallbacksAndMessages(null);
		// The views are still null if this runs before onCreateView has assigned them.
		if (preloaderLayout != null && rootLayout != null) {
			preloaderLayout.setVisibility(View.GONE);
			rootLayout.setVisibility(View.VISIBLE);
		}
	}

}
