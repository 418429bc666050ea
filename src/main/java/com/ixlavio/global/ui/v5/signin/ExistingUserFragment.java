/*
 * Shows a "continue as <name>" screen for a user who is already signed in, and starts resuming
 * that user's session as soon as the view is built. onCreateView takes the display name from the
 * in-memory session, from the stored email sign-in preferences or from the Facebook profile, wires
 * the three clickable views and calls continueLogin. continueLogin takes one of three paths: it
 * requests a session token and goes straight to the landing page; or, for an email user, it
 * fetches the profile through a ProfileCallback; or, for a Facebook user, it hands off to the
 * state machine. The last two paths arm a 30-second timeout, and attemptCount ties each
 * ProfileCallback to the attempt that created it, so replies to an abandoned attempt are ignored.
 * If the remote service or the stored session data is missing, reopenApp finishes the activity and
 * sends the state machine to its reopen state.
 */
package com.ixlavio.global.ui.v5.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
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
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.fragments.ConnectionProblemDialog;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.PreferenceStore;

public class ExistingUserFragment extends BaseFragment {
    private static final String TAG = ExistingUserFragment.class.getSimpleName();
    /**
     * Swapped by continueLogin and cancelPreloader, so that only one of the preloader and the main
     * layout is visible at a time.
     */
    private RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout = null;
    private Button continueButton;

    /**
     * Holds the pending login timeout. Both cancelPreloader and an accepted profile reply clear it
     * with removeCallbacksAndMessages(null).
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Changed only when a timeout fires. Each ProfileCallback keeps the value that was current
     * when it was made. For example, a request made at 0 times out and the count becomes 1, so a
     * late reply tagged 0 is ignored while a retry tagged 1 is accepted.
     */
    private int attemptCount = 0;
    /**
     * Set once a profile reply is accepted, which makes any later timeout run do nothing. It is
     * never set back to false in this class.
     */
    private boolean loginEstablished = false;


    /*
    * ****************************************************************************
    * ************************** LIFECYCLE METHODS *******************************
    * ****************************************************************************
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here only when the base class supplies no view.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        Log.TRACE(TAG, "onCreateView");
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.v4_oncam_signin_existing_fragment, null);
        }

        preloaderLayout = (RelativeLayout) root.findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout) root.findViewById(R.id.rootlayout);
        continueButton = (Button) root.findViewById(R.id.v4_oncam_signin_existing_continue_button);
        TextView notYou = (TextView) root.findViewById(R.id.v4_oncam_signin_existing_not_you);
        TextView signUpNow = (TextView) root.findViewById(R.id.v4_oncam_signup_now);
        TextView continueAs = (TextView) root.findViewById(R.id.v4_oncam_signin_existing_continue_as);

        OncamApplication app = (OncamApplication) getActivity().getApplication();

        // Without the remote service, none of the token or profile calls can be made, so the app
        // is restarted instead of the screen being shown.
        if (OncamApplication.getInstance().getService() == null) {
            //Remote service does not exist; restart the app.
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");
            reopenApp();
        } else {
            String name;
            // The name is looked up in this order: the live session, the email sign-in
            // preferences, then the Facebook profile.
            if (!app.isAppNullState()) {
                Log.DEBUG(TAG, "Session exists in RAM memory");
                name = OncamApplication.getInstance().getSession().getUserInfo().getRealname();
            } else {
                if (isSignedInByEmail()) {
                    Log.DEBUG(TAG, "Session does not exist in RAM but user is logged in via email");
                    name = new PreferenceStore().getString("signedInByEmailName", "");
                } else if (OncamApplication.getInstance().getSession().getFacebookProfile() != null) {
                    Log.DEBUG(TAG, "Session does not exist in RAM but user is logged in via Facebook");
                    name = OncamApplication.getInstance().getSession().getFacebookProfile().optString("name");
                } else {
                    Log.ERROR(TAG, "Seems memory of app has been partially cleared by Android OS while app was in background");
                    reopenApp();
                    // Returning here skips wiring the listeners and the automatic login, because
                    // reopenApp has already finished the activity.
                    return root;
                }
            }

            Log.DEBUG(TAG, "Showing Existing User Screen to user " + name );
            // The text already set on continueAs is used as a format pattern, and the name is
            // substituted into it; the cast requires getText to return a String.
            continueAs.setText(String.format((String) continueAs.getText(), name));
            // Copied into a final local so that the anonymous listener can capture it.
            final String fName = name;
            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    continueLogin(fName);
                }
            });

            notYou.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.DEBUG(TAG, "not you? text clicked.");
                    // This link and the sign-up link differ only in the boolean they pass to the
                    // log-off state: false here, true there.
                    OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{ExistingUserFragment.this.getActivity(), false});
                }
            });


            signUpNow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.DEBUG(TAG, "Sign up now text clicked.");
                    OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState, new Object[]{ExistingUserFragment.this.getActivity(), true});
                }
            });

            // Now, continue login
            continueLogin(name);
        }

        return root;
    }

    private void continueLogin(String name) {
        // The button is disabled and the preloader shown for the whole attempt; only the timeout
        // or an accepted profile error turns them back.
        continueButton.setClickable(false);
        preloaderLayout.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);
        Log.DEBUG(TAG, "User " + name + " clicked the continue button.");

        OncamApplication app = (OncamApplication) getActivity().getApplication();
        if (OncamApplication.getInstance().getService() == null) {
            //Remote service does not exist; restart the app.
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");
            reopenApp();
        } else if (!app.isAppNullState()) {
            Log.DEBUG(TAG, "Session exists in RAM memory");

            // Ask the webservices process to request the token
            try {
                OncamApplication.getInstance().getService().requestSessionToken(OncamApplication.getInstance().getSession().getUserId());
            } catch (RemoteException ex) {
                OncamApplication.exceptionTrap(ex);
            }
            moveToLandingPage();
        } else {
            if (isSignedInByEmail()) {
                // The timeout is armed before the requests, so a service that never answers leads
                // to the connection-problem dialog.
                startLoginTimeout();

                // The -1 default cannot be returned here, because isSignedInByEmail has just
                // checked that a stored id exists.
                int userId = new PreferenceStore().getInt("signedInByEmailUserId", -1);
                Log.DEBUG(TAG, "Calling web service to populate the session of already logged in via email user.");

                try {
                    OncamApplication.getInstance().getService().requestSessionToken(userId);
                    // The callback is tagged with the current attemptCount so that its reply can
                    // be matched to this attempt.
                    OncamApplication.getInstance().getService().getProfileUserInfo(true, userId, new ProfileCallback(attemptCount));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            } else if (OncamApplication.getInstance().getSession().getFacebookProfile() != null){
                startLoginTimeout();
                // The state machine is sent to the Facebook state only on the first attempt; a
                // retry only shows the preloader again and arms a new timeout.
                if (attemptCount == 0) {
                    Log.DEBUG(TAG, "Calling web service to populate the session of already logged in via fb user.");
                    // Request session data for fbSession
                    OncamApplication.getInstance().getFSM().goTo(AppStateMachine.facebookSessionSucceededState, new Object[]{});
                }
            } else {
                Log.ERROR(TAG, "Seems memory of app has been partially cleared by Android OS while app was in background");
                reopenApp();
            }
        }
    }

    /**
     * Both targets are started with NEW_TASK and CLEAR_TASK, which replaces the current task so
     * that Back does not return to this screen.
     */
    private void moveToLandingPage() {
        // Start the landing screen (go live) activity in a fresh task
        if (isInMobileSync()) {  // then re-show mobile sync wizard
            Log.DEBUG(TAG, "User was in middle of mobile sync.");
            final Intent intent = new Intent(getActivity(), OncamMobileRegistrationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Log.DEBUG(TAG, "User (logged in via " + (isSignedInByEmail() ? "email" : "facebook") + ") wasn't in middle of mobile sync.");
            final Intent intent = new Intent(getActivity(), OncamGoLive.class);

            // When the launching intent carries "gcm_parameter", all of its extras are copied to
            // the landing activity, not just that one.
            if (getActivity().getIntent().hasExtra("gcm_parameter")) {
                intent.putExtras(getActivity().getIntent().getExtras());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Log.DEBUG(TAG, "Moving user to the landing page.");
            startActivity(intent);
        }
    }

    /**
     * Email sign-in is marked by a stored user id other than -1.
     */
    public static boolean isSignedInByEmail() {
        return new PreferenceStore().getInt("signedInByEmailUserId", -1) != -1;
    }

    public static boolean isInMobileSync() {
        PreferenceStore prefs = new PreferenceStore();
        return prefs.getBoolean("inMiddleOfMobileSync", false);
    }

    /**
     * Each call posts one more 30-second runnable. When it runs on a live activity before login is
     * established, it increments attemptCount so that the in-flight callback goes stale, shows the
     * dialog and restores the screen.
     */
    private void startLoginTimeout() {
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loginEstablished && getActivity() != null && !getActivity().isFinishing()) {
                    Log.DEBUG(TAG, "Timeout reached before continue login established");
                    attemptCount++;
                    ConnectionProblemDialog connectionProblemDialog = ConnectionProblemDialog.newInstance();
                    try {
                        // show throws IllegalStateException once the activity's state has been
                        // saved; the exception is caught so that the button and layouts are
                        // restored anyway.
                        connectionProblemDialog.show(getFragmentManager(), "connection_problem_popup");
                    } catch (IllegalStateException e) {
                        Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: " + e.getMessage());
                    }
                    continueButton.setClickable(true);
                    cancelPreloader();
                }
            }
        }, 30000L);
    }

    private void cancelPreloader() {
        Log.TRACE(TAG, "cancelPreloader");

        // Passing a null token removes every pending timeout, not only the most recent one.
        timeoutHandler.removeCallbacksAndMessages(null);
        // Guards against being called before onCreateView has found the views.
        if (preloaderLayout != null && rootLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    private void reopenApp() {
        OncamApplication oncamApplication = (OncamApplication) getActivity().getApplication();
        // The activity is finished before the state machine moves, and getActivity must still be
        // non-null when this runs.
        getActivity().finish();
        oncamApplication.getFSM().goTo(AppStateMachine.reOpenState, new Object[]{});
        Log.DEBUG(TAG, "Moving to reopen state");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.TRACE(TAG, "");
        // The service process can die while the fragment is in the background, so it is checked
        // again on every resume.
        if (OncamApplication.getInstance().getService() == null) {
            //Remote service does not exist; restart the app.
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");
            reopenApp();
        }
    }

    /*
     * ****************************************************************************
     * ***************** IOncamHTTPResponse IMPLEMENTATION CLASSES *******************
     * ****************************************************************************
     */

    private class ProfileCallback extends IOncamHTTPResponse.Stub {
        /**
         * The value of attemptCount when this callback was created, compared with the current
         * value on reply.
         */
        private int attemptNumber;

        public ProfileCallback(int attemptNumber) {
            this.attemptNumber = attemptNumber;

        }

        @Override
        public void onResult(boolean success, final HTTPObject response, Bundle resultData) throws RemoteException {
            final Activity activity = getActivity();
            // A null activity means the fragment has been detached, and the reply is dropped.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.DEBUG(TAG, "attempt: " + attemptNumber + ", currentAttempt: " + attemptCount);
                    // Only a reply from the current attempt, with the fragment still attached,
                    // cancels the timeout and stores the user.
                    if (attemptNumber == attemptCount && getActivity() != null) {
                        Log.DEBUG(TAG, "Retrieved UserInfo of already logged in via email user.");

                        timeoutHandler.removeCallbacksAndMessages(null);
                        loginEstablished = true;
                        UserInfo userInfo = (UserInfo)response;
                        final PreferenceStore accountInfoPrefsStore = new PreferenceStore();
                        // The user's jabber password is filled in from the preference store before
                        // the info is put in the session.
                        userInfo.setJabberPassword(accountInfoPrefsStore.getString("signedInByEmailJabber", ""));
                        OncamApplication.getInstance().getSession().setUserInfo(userInfo);
                        moveToLandingPage();
                    }
                }
            });
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] responses, Bundle resultData) throws RemoteException {
        }

        @Override
        public void onError(final ParcelableException ex) throws RemoteException {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.DEBUG(TAG, "attempt: " + attemptNumber + ", currentAttempt: " + attemptCount);
                    // A stale error leaves the screen untouched, but its stack trace is still
                    // printed.
                    if (attemptNumber == attemptCount) {
                        Log.ERROR(TAG, "Error retrieving UserInfo of already logged in via email user.");
                        continueButton.setClickable(true);
                        cancelPreloader();
                    }
                    ex.getException().printStackTrace();
                }
            });
        }
    }

}
