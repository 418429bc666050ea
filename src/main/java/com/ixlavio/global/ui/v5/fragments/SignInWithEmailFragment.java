/*
 * Runs the email and password sign-in screen and sends a signed-in user either to the live screen
 * or to mobile number registration. Continue checks connectivity, the remote service and the
 * fields, then shows a preloader, arms a 90 second timeout and calls requestSessionToken and login
 * on the service with an EmailLoginCallback tagged with currentAttempt. Service callbacks arrive
 * off the UI thread and are reposted to it, and the timeout bumps currentAttempt so a late login
 * reply is dropped. A registered phone triggers a verification call through
 * MobileVerifiedCallback, and the registration launch waits for onResume while the fragment is
 * paused. Separately, a cn country code can show a base layout whose skip control is enabled after
 * 5 seconds and which hides itself after 20.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.SignUpInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.signin.OncamSignupActivity;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

public class SignInWithEmailFragment extends BaseFragment {
    private static final String LOG_TAG = SignInWithEmailFragment.class.getSimpleName();

    private Button   continueButton;
    private TextView loginViaSmsText;
    private TextView skipView;
    private RelativeLayout baseLayout;
    public RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout          = null;
    /**
     * Holds only the login timeout runnable; cancelPreloader and a successful reply clear it with
     * removeCallbacksAndMessages(null), which drops everything queued on this handler.
     */
    private Handler        timeoutHandler      = new Handler();
    /**
     * Generation number for login requests: each callback keeps the value it was created with, and
     * only the timeout increments it, so replies to a timed-out request no longer match and are
     * ignored.
     */
    private int            currentAttempt = 0;
    /**
     * Reset when a timeout is armed and set by a matching login reply; the timeout runnable acts
     * only while it is still false.
     */
    private boolean loginSucceeded = false;
    /**
     * Records that the registration screen was requested while paused, so onResume can launch it.
     */
    private boolean        popupPending   = false;
    /**
     * Starts true, so a registration launch requested before the first onResume is deferred rather
     * than started.
     */
    private boolean        paused         = true;
    private boolean fbLinked = false;
    /**
     * These are the what codes for messageHandler: the first enables the skip view, the second
     * hides the base layout.
     */
    private final int skipMessageId = 989891;
    private final int timeoutMessageId = 989892;
    private boolean unusedFlag = false;
    private ConnectionDetector connectionDetector = new ConnectionDetector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(LOG_TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // BaseFragment may already supply a view. The layout is inflated here only when it returns
        // null, and with no parent, so it is not attached to the container.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        Log.TRACE(LOG_TAG, "onCreateView");

        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.v4_oncam_signin_with_email_fragment, null);
        }
        TextView webPageText = (TextView) rootView.findViewById(R.id.visit_oncam_textview);
        webPageText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.oncam_web_home_page)));
                startActivity(intent);
            }
        });
        baseLayout = (RelativeLayout) rootView.findViewById(R.id.cm_base_layout);
        skipView = (TextView) rootView.findViewById(R.id.skip);

        // Only a cn country code does anything. If the China instruction flag is set, it is just
        // cleared and nothing is shown; otherwise the base layout is shown and the skip and hide
        // timers start.
        CountryCodeDetector.CountryCodeListener countryCodeListener = new CountryCodeDetector.CountryCodeListener() {
            @Override
            public void onResult(String countryCode, int mcc, int mnc) {
                if (countryCode != null && countryCode.equalsIgnoreCase("cn")) {
                    if(UiUtils.getChinaMobileInstructionFlag()) {
                        UiUtils.setChinaMobileInstructionFlag(false);
                    } else {
                        // the detector answers on its worker thread: the views change on the main one
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setBaseLayoutVisible(true);
                            }
                        });
                        skipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both pending messages are removed so that neither the later skip
                                // enable nor the 20 second hide acts on a layout the user has
                                // already dismissed.
                                messageHandler.removeMessages(skipMessageId);
                                messageHandler.removeMessages(timeoutMessageId);
                                setBaseLayoutVisible(false);
                            }
                        });

                        // Example: the layout is shown at 0 ms, the skip view turns enabled and
                        // purple at 5000 ms, and the layout hides itself at 20000 ms unless skip
                        // was tapped first.
                        messageHandler.sendEmptyMessageDelayed(skipMessageId,5000);
                        messageHandler.sendEmptyMessageDelayed(timeoutMessageId, 20000);
                    }
                }
            }
        };
        // Detection starts while the view is built; its answer comes back through the listener
        // above.
        CountryCodeDetector countryCodeDetector = new CountryCodeDetector(OncamApplication.getContext(),countryCodeListener);
        countryCodeDetector.detect();

        loginViaSmsText = (TextView) rootView.findViewById(R.id.v5_login_via_sms);
        preloaderLayout = (RelativeLayout) rootView.findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootlayout);

        final EditText emailEditText = (EditText) rootView.findViewById(R.id.v4_oncam_signin_with_email_address);
        final EditText passwordEditText = (EditText) rootView.findViewById(R.id.v4_oncam_signin_with_email_password);

        // The password shows as asterisks; see MaskedPasswordTransformation.
        passwordEditText.setTransformationMethod(new MaskedPasswordTransformation());

        emailEditText.setHintTextColor(getResources().getColor(R.color.graycolor));
        passwordEditText.setHintTextColor(getResources().getColor(R.color.graycolor));
        continueButton = (Button) rootView.findViewById(R.id.v4_oncam_signin_with_email_continue_button);
        TextView notYouTextView = (TextView) rootView.findViewById(R.id.v4_oncam_signin_with_email_not_you);
        notYouTextView.setPaintFlags(notYouTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView signupNowAction = (TextView) rootView.findViewById(R.id.v4_oncam_signup_with_email_now);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        signupNowAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.DEBUG(LOG_TAG, "User clicked Sign up now text");

                // CLEAR_TOP with SINGLE_TOP reuses a signup activity already in the task and
                // closes anything above it, instead of stacking a new one.
                startActivity(new Intent(getActivity(), OncamSignupActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));

            }
        });

        notYouTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(LOG_TAG, "User clicked Forgot password? text");

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HTTPServiceAPI.PASSWORD_RECOVERY_URL));
                startActivity(intent);
            }
        });

        // Opens SMS login in a fresh task that replaces the current one, with the LoginViaSMS
        // extra set to true.
        loginViaSmsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), OncamMobileRegistrationActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("LoginViaSMS", true);
                startActivity(intent);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: no connection shows a toast, a missing service sends
                // the app to the reopen state, and empty fields or a malformed email show alerts.
                // Only the last branch makes a request.
                if(!connectionDetector.isConnectingToInternet()) {
                    UiUtils.showToast(getActivity(), R.string.no_internet_connection);
                    return;
                }

                Log.DEBUG(LOG_TAG, "User clicked Sign In button");

                if (OncamApplication.getInstance().getService() == null) {
                    Log.ERROR(LOG_TAG, "The webservices process has not been initialized properly or has been killed");
                    // reopenState finishes the activity, so nothing else on this screen may run
                    // afterwards.
                    reopenState();
                    return;
                }

                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                if ((email.length() == 0) || (password.length() == 0)) {
                    Log.DEBUG(LOG_TAG, "User didn't fill all login fields");
                    showAlert(R.string.login_alert);
                } else if (!CommonUtils.isValidEmail(email)) {
                    Log.DEBUG(LOG_TAG, "User didn't fill email login field correctly");
                    showAlert(R.string.invalid_email_id_alert);
                } else {
                    // The button stays unclickable while a request is in flight; the error paths
                    // and the timeout make it clickable again.
                    continueButton.setClickable(false);
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // A null token is passed when nothing has focus.
                    inputMethodManager.hideSoftInputFromWindow(
                            (null == getActivity().getCurrentFocus()) ? null : getActivity()
                                    .getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    preloaderLayout.setVisibility(View.VISIBLE);
                    rootLayout.setVisibility(View.GONE);
                    // The timeout is armed before the remote calls, so a request that never
                    // answers still ends after 90 seconds with the connection problem dialog and a
                    // restored form.
                    startLoginTimeout();

                    Log.DEBUG(LOG_TAG, "Trying to login user via email");

                    try {
                        // Both calls go to the same remote service. On RemoteException only the
                        // stack trace is printed, and the preloader stays until the timeout
                        // restores the form.
                        OncamApplication.getInstance().getService().requestSessionToken(0);
                        // The callback captures currentAttempt now; onResult and onError compare
                        // against it.
                        OncamApplication.getInstance().getService().login(email, password, new EmailLoginCallback(currentAttempt));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // When stored signup info is found, the signup activity is opened on top as soon as the
        // view is built.
        if (SignUpInfo.loadSignupInfo(getActivity()) != null) {
            startActivity(new Intent(getActivity(), OncamSignupActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }

        return rootView;
    }

    /**
     * Receives the login reply on a binder thread and reposts it to the UI thread, acting only
     * when its attemptNumber still equals currentAttempt.
     */
    private class EmailLoginCallback extends IOncamHTTPResponse.Stub {
        private int attemptNumber;

        public EmailLoginCallback(int attempt){
            attemptNumber = attempt;
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] result, Bundle extras) throws RemoteException {

        }

        @Override
        public void onResult(boolean success, final HTTPObject result, Bundle extras) throws RemoteException {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    Log.DEBUG(LOG_TAG, "attempt: "+ attemptNumber +", currentAttempt: " + currentAttempt);
                    // Example: a request sent with attempt 0 times out, currentAttempt becomes 1,
                    // and a reply that arrives afterwards with attemptNumber 0 is logged and
                    // dropped.
                    if (attemptNumber == currentAttempt) {
                        Log.DEBUG(LOG_TAG, "Success logging in user via email");
                        // Cancels the pending timeout; loginSucceeded also stops the timeout from
                        // acting if it is already running.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        loginSucceeded = true;
                        UserInfo userInfo = (UserInfo)result;
                        OncamApplication.getInstance().getSession().setUserInfo(userInfo);

                        // Save signed-in user info
                        OncamPreferences preferences = new OncamPreferences();
                        // Each preference is written and committed in its own edit: user id, real
                        // name and jabber password.
                        preferences.edit().putInt("signedInByEmailUserId", userInfo.getUserId()).commit();
                        preferences.edit().putString("signedInByEmailName", userInfo.getRealname()).commit();
                        preferences.edit().putString("signedInByEmailJabber", userInfo.getJabberPassword())
                                .commit();
                        fbLinked = userInfo.getFbLink();

                        // A registered phone still needs a verification check; without a
                        // registered phone the user goes straight to mobile registration.
                        if (userInfo.getPhoneRegistered()) {
                            Log.DEBUG(LOG_TAG, "User phone registered is it verified?");

                            MobileVerifiedCallback verifiedCallback = new MobileVerifiedCallback();
                            verifiedCallback.setPhoneRegistered(userInfo.getPhoneRegistered());
                            verifiedCallback.setAttempt(attemptNumber);

                            try {
                                OncamApplication.getInstance().getService()
                                        .isVerifyMobile(OncamApplication.getInstance().getSession(), verifiedCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                continueButton.setClickable(true);
                                cancelPreloader();
                            }
                        } else if(getActivity() != null) {
                            showMobileRegistrationPopup();
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final ParcelableException e) throws RemoteException {
            UiUtils.logLn("PG: 3644: HttpResponseCallback: e: " + e);
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    Log.DEBUG(LOG_TAG, "attempt: "+ attemptNumber +", currentAttempt: " + currentAttempt);
                    if (attemptNumber == currentAttempt) {
                        boolean isFailureAlertShown = false;
                        Log.DEBUG(LOG_TAG, "Invalid email login attempt.");
                        continueButton.setClickable(true);
                        cancelPreloader();
                        if (getActivity() != null) {
                            // Example: if the exception message contains the localized
                            // invalid-login text, that alert is shown. A null error, exception or
                            // message, or any other text, gives the generic try-again alert.
                            if (e != null && e.getException() != null && e.getException().getMessage() != null
                                    && e.getException().getMessage().contains(getResources().getString(R.string.invalid_login_alert))) {
                                showAlert(R.string.invalid_login_alert);
                                isFailureAlertShown = true;
                            }

                            if (!isFailureAlertShown) {
                                showAlert(R.string.login_failed_please_try_again);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports whether the signed-in user's phone is verified. The caller sets phoneRegistered and
     * attempt before passing it to isVerifyMobile, and verified is taken from the reply. Its
     * handlers do not compare attempt with currentAttempt.
     */
    private class MobileVerifiedCallback extends IOncamHTTPResponse.Stub {
        private boolean verified = false;
        private boolean phoneRegistered = false;
        private int attempt;

        public void setAttempt(int attempt) {
            this.attempt = attempt;
        }

        public void setPhoneRegistered(boolean phoneRegistered) {
            this.phoneRegistered = phoneRegistered;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] result, Bundle extras) throws RemoteException {
            // A bulk reply only marks the phone unverified; nothing is posted, so the screen is
            // left as it is.
            setVerified(false);
        }

        @Override
        public void onResult(boolean success, HTTPObject result, Bundle extras) throws RemoteException {
            // verified is set on the binder thread before posting and read by the runnable on the
            // UI thread.
            setVerified(success);
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    // Both conditions must hold. Then the signup info and the inMiddleOfMobileSync
                    // flag are cleared, and the live screen opens in a fresh task while this
                    // activity finishes.
                    if (phoneRegistered && verified) {
                        Log.DEBUG(LOG_TAG, "User is phone registered");

                        SignUpInfo.clearSigupInfo(OncamApplication.getInstance());
                        new OncamPreferences().edit().putBoolean("inMiddleOfMobileSync", false).commit();
                        if (getActivity() != null) {
                            startActivity(new Intent(getActivity(), OncamGoLive.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            getActivity().finish();
                        }
                    } else {
                        Log.DEBUG(LOG_TAG, "User isn't phone is not verfied");
                        if (getActivity() != null) {
                            showMobileRegistrationPopup();
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final ParcelableException e) throws RemoteException {
            // Restores the form, then shows the invalid-login alert only when
            // checkConnectionWithFailureMessage returns true.
            UiUtils.logLn("PG: 3644: MobileVerifiedCallback: e: " + e);
            setVerified(false);
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    Log.DEBUG(LOG_TAG, "Invalid email login attempt.");
                    continueButton.setClickable(true);
                    cancelPreloader();
                    if(getActivity() != null) {
                        if(connectionDetector.checkConnectionWithFailureMessage()){
                            showAlert(R.string.invalid_login_alert);
                        }

                        // The stack trace is printed only when the error text contains the
                        // invalid-login string.
                        String errorMessage = e.toString();
                        if(errorMessage.contains(getResources().getString(R.string.invalid_login_alert))) {
                            e.getException().printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // Shows or hides the base layout and toggles the custom action bar accordingly
    private void setBaseLayoutVisible(boolean visible) {
        // Does nothing until onCreateView has found the base layout.
        if(baseLayout != null) {
            if (visible) {
                if (getActivity() != null) {
                    getActivity().findViewById(R.id.v4_custom_action_bar_view).setVisibility(View.GONE);
                }
                baseLayout.setVisibility(View.VISIBLE);
            } else {
                if (getActivity() != null) {
                    // Hiding sets the action bar view to INVISIBLE rather than VISIBLE, so it
                    // keeps its space in the layout without being drawn.
                    getActivity().findViewById(R.id.v4_custom_action_bar_view).setVisibility(View.INVISIBLE);
                }
                baseLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a non-cancelable alert with a single OK button that dismisses it. When the hosting
     * activity is embedded in a parent activity, the parent is used as the dialog's context. The
     * fragment must be attached, since getActivity is dereferenced.
     */
    private void showAlert(int message) {
        AlertDialog.Builder alertDialog;
        if (getActivity().getParent() == null) {
            alertDialog = new AlertDialog.Builder(getActivity());
        } else {
            alertDialog = new AlertDialog.Builder(getActivity().getParent());
        }

        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Arms a 90000 ms check. If by then no matching login reply has arrived and the activity is
     * alive and not finishing, currentAttempt is bumped to invalidate the outstanding callback,
     * the connection problem dialog is shown and the form is restored.
     */
    private void startLoginTimeout() {
        loginSucceeded = false;
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!loginSucceeded && getActivity() != null && !getActivity().isFinishing()) {
                    Log.DEBUG(LOG_TAG, "Timeout reached before email login established");
                    currentAttempt++;
                    ConnectionProblemDialog popUp = ConnectionProblemDialog.newInstance();

                    try {
                        popUp.show(getFragmentManager(), "connection_problem_popup");
                    } catch (IllegalStateException ex) {
                        Log.DEBUG(LOG_TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: " + ex.getMessage());
                    }

                    continueButton.setClickable(true);
                    cancelPreloader();
                }
            }
        }, 90000L);
    }

    /**
     * Also removes the pending timeout, so every path that restores the form disarms it. The view
     * swap is skipped if onCreateView has not run yet.
     */
    private void cancelPreloader() {
        Log.TRACE(LOG_TAG, "cancelPreloader");
        timeoutHandler.removeCallbacksAndMessages(null);
        if (preloaderLayout != null && rootLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The application object is read before finish, then the state machine is sent to its reopen
     * state with no arguments.
     */
    private void reopenState() {
        OncamApplication appContext;
        appContext = (OncamApplication) getActivity().getApplication();
        getActivity().finish();
        appContext.getFSM().goTo(AppStateMachine.reOpenState, new Object[] {});
        Log.DEBUG(LOG_TAG, "Moving to reopen state");
    }

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that constructs the
     * fragment. It serves the two delayed messages scheduled by the country code listener.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case skipMessageId:
                    if(skipView != null){
                        skipView.setEnabled(true);
                        skipView.setTextColor(getResources().getColor(R.color.purple));
                    }
                    break;
                case timeoutMessageId:
                    setBaseLayoutVisible(false);
                    break;
            }
        }
    };

    /**
     * When resumed, launches mobile registration in a fresh task that clears this one. While
     * paused, it only sets popupPending, and onResume calls this again.
     */
    private void showMobileRegistrationPopup() {
        if(!paused) {
            Log.DEBUG(LOG_TAG, "Displaying popup asking to register mobile number to email logged in " + (fbLinked ? "fb linked" : "not fb linked") + " user.");
            startActivity(new Intent(getActivity(), OncamMobileRegistrationActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            popupPending = false;
        } else {
            Log.DEBUG(LOG_TAG, "Cant display popup now. Will display once Activity resumes");
            popupPending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.TRACE(LOG_TAG, "");

        // With no remote service, the fragment goes to the reopen state and returns before
        // clearing paused, so a pending popup is not launched.
        if (OncamApplication.getInstance().getService() == null) {
            Log.ERROR(LOG_TAG, "The webservices process has not been initialized properly or has been killed");
            reopenState();
            return;
        }

        paused = false;
        if(popupPending) {
            showMobileRegistrationPopup();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.TRACE(LOG_TAG, "");
        paused = true;
    }

    /**
     * Masks every character as '*' while keeping the text's length, so cursor and selection
     * positions still match the real password. charAt ignores the index; subSequence delegates to
     * the underlying text.
     */
    public class MaskedPasswordTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence arg0, View arg1) {

            return new MaskedCharSequence(arg0);
        }

        private class MaskedCharSequence implements CharSequence {

            private CharSequence text;

            public MaskedCharSequence(CharSequence text) {
                this.text = text;
            }

            @Override
            public char charAt(int index) {

                return '*';
            }

            @Override
            public int length() {

                return text.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {

                return text.subSequence(start, end);
            }
        }
    }
}
