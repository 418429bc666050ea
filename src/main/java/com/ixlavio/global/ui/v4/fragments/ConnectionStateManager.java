/*
 * Password-reset screen that checks the typed address against the email or phone pattern and sends
 * it to the remote web service through retrievePassOncam. Before the call it hides the keyboard,
 * swaps the form for a preloader and posts a 30-second timeout on the shared handler. Each request
 * carries the value of attemptCount at send time. The timeout increments that counter, so a reply
 * arriving later no longer matches and is dropped. Replies are posted to the UI thread and end in
 * either a dialog or a return to the email login activity. A missing service on click or resume
 * finishes the activity and moves the app state machine to the reopen state.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamEmailLoginActivity;
import com.ixlavio.global.ui.v5.fragments.ConnectionProblemDialog;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;

public class ConnectionStateManager extends BaseFragment {

    private static final String TAG = ConnectionStateManager.class.getSimpleName();

    private RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout = null;

    private Button continueButton;
    /**
     * Holds only the timeout runnable, and removeCallbacksAndMessages(null) clears everything
     * pending on it, so cancelling here cancels the timeout.
     */
    private Handler handler = new Handler();
    /**
     * Attempt counter, changed only by the timeout. For example, a request sent with 0 times out
     * and the counter becomes 1; a late reply tagged 0 is then ignored, and the next click sends a
     * request tagged 1.
     */
    private int attemptCount = 0;
    /**
     * Set once a reply is handled as a success, and never cleared in this class; it keeps a
     * timeout that is already running from showing the connection popup.
     */
    private boolean resetDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefers the base class view; otherwise it inflates its own layout with a null parent, so
        // the container's layout params are not applied.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.v4_oncam_signin_password_reset_fragment, null);
        }

        preloaderLayout = (RelativeLayout) view.findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rootlayout);

        final EditText addressField = (EditText) view.findViewById(R.id.v4_oncam_signin_password_reset_address);
        addressField.setHintTextColor(getResources().getColor(R.color.graycolor));

        continueButton = (Button) view.findViewById(R.id.v4_oncam_signin_password_reset_continue_button);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is checked on every click, because it can disappear after onResume
                // has already passed.
                if (OncamApplication.getInstance().getService() == null) {
                    Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");

                    moveToReopenState();
                    return;
                }

                String address = addressField.getText().toString();

                // Either pattern is enough; an address that matches neither gets an error dialog
                // and sends no request.
                if (CommonUtils.isCheckValidString(CommonUtils.Regex_Format_Email, address) || CommonUtils
                        .isCheckValidString(CommonUtils.Regex_Format_Phone, address)) {
                    // Blocks repeat sends until the timeout or an error reply makes the button
                    // clickable again; the success paths leave it disabled.
                    continueButton.setClickable(false);
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    // With no focused view the token is null, and the keyboard is hidden only if
                    // one is showing for that window.
                    inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ?
                            null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager
                            .HIDE_NOT_ALWAYS);

                    preloaderLayout.setVisibility(View.VISIBLE);
                    rootLayout.setVisibility(View.GONE);

                    // The timeout is started before the call, so if the call throws
                    // RemoteException the preloader stays up until the timeout restores the form.
                    startTimeout();

                    try {
                        OncamApplication.getInstance().getService().retrievePassOncam(address, new ResetResponseListener
                                (attemptCount));
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                } else {
                    showResourceDialog(R.string.invalid_email_phone_alert, false);
                }
            }
        });

        return view;
    }

    /**
     * Dialog that cannot be cancelled, so only OK closes it; it is built on the parent activity
     * when this activity is embedded in one. With finishOnOk true, OK brings
     * OncamEmailLoginActivity to the top with CLEAR_TOP and SINGLE_TOP and finishes this activity.
     */
    private void showResourceDialog(int messageResource, final boolean finishOnOk) {
        AlertDialog.Builder builder;
        if (getActivity().getParent() == null) {
            builder = new AlertDialog.Builder(getActivity());
        } else {
            builder = new AlertDialog.Builder(getActivity().getParent());
        }

        builder.setCancelable(false);
        builder.setMessage(messageResource);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (finishOnOk) {
                    Intent startActIntent = new Intent(getActivity(), OncamEmailLoginActivity.class);
                    startActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(startActIntent);

                    getActivity().finish();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Same flow as showResourceDialog but shows literal text; used for service errors that match
     * no known string.
     */
    private void showMessageDialog(String errorMessage, final boolean finishOnOk) {
        AlertDialog.Builder builder;
        if (getActivity().getParent() == null) {
            builder = new AlertDialog.Builder(getActivity());
        } else {
            builder = new AlertDialog.Builder(getActivity().getParent());
        }

        builder.setCancelable(false);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (finishOnOk) {
                    Intent startActIntent = new Intent(getActivity(), OncamEmailLoginActivity.class);
                    startActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(startActIntent);

                    getActivity().finish();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }

    private void startTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only if no success has arrived and the activity is still alive and not
                // finishing.
                if (!resetDone && getActivity() != null && !getActivity().isFinishing()) {
                    Log.DEBUG(TAG, "Timeout reached before reset pass web service call returned");
                    // Incremented before the popup so that any reply still in flight for this
                    // attempt no longer matches.
                    attemptCount++;
                    // Timed out: show the connection problem popup
                    ConnectionProblemDialog dlg = ConnectionProblemDialog.newInstance();
                    try {
                        // show throws IllegalStateException once the activity state is saved; that
                        // case is logged, and the form is still restored below.
                        dlg.show(getFragmentManager(), "connection_problem_" + "popup");
                    } catch (IllegalStateException ex) {
                        Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. " +
                                "Exception: " + ex.getMessage());
                    }
                    continueButton.setClickable(true);
                    cancelPreloader();

                }
            }
        }, 30000);
    }

    /**
     * Clears the pending timeout before restoring the form; the null checks cover a call made
     * before onCreateView has set the layouts.
     */
    private void cancelPreloader() {
        Log.TRACE(TAG, "cancelPreloader");
        handler.removeCallbacksAndMessages(null);
        if (preloaderLayout != null && rootLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    private void moveToReopenState() {
        // The application is read before finish so the state machine can be reached after the
        // activity is closing.
        OncamApplication app = (OncamApplication) this.getActivity().getApplication();
        this.getActivity().finish();
        app.getFSM().goTo(AppStateMachine.reOpenState, new Object[0]);

        Log.DEBUG(TAG, "Moving to reopen state");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.TRACE(TAG, "");

        // The same check runs on every resume, so returning to a screen whose service process died
        // leaves at once.
        if (OncamApplication.getInstance().getService() == null) {
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");

            moveToReopenState();
        }
    }

    /**
     * Binder callback stub. Its methods run off the UI thread, so each one posts its view work to
     * the UI AsyncNetworkThread.
     */
    private class ResetResponseListener extends IOncamHTTPResponse.Stub {

        /**
         * Value of attemptCount when the request was sent; it is compared with the current value
         * when the reply arrives.
         */
        private int attemptNumber;

        public ResetResponseListener(int number) {
            attemptNumber = number;
        }

        @Override
        public void onError(final ParcelableException error) throws RemoteException {

            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    Log.DEBUG(TAG, "attempt: " + attemptNumber + ", currentAttempt: " + attemptCount);

                    if (attemptNumber == attemptCount) {

                        Log.DEBUG(TAG, "checking response of reset password");

                        if (getActivity() != null) {
                            if (error.toString().contains(getResources().getString(R.string.status_alert))) {
                                continueButton.setClickable(true);
                                cancelPreloader();
                                showResourceDialog(R.string.email_id_not_in_db_alert, false);

                            } else if (error.toString().contains(getResources().getString(R
                                    .string.email_id_not_in_alert))) {
                                continueButton.setClickable(true);
                                cancelPreloader();
                                showResourceDialog(R.string.email_id_not_in_alert, false);

                            } else if (error.toString().contains("success")) {
                                // On this path the preloader stays visible; the dialog's OK then
                                // leaves for the login activity.
                                handler.removeCallbacksAndMessages(null);
                                resetDone = true;
                                showResourceDialog(R.string.email_password_reset_alert, true);

                            } else {
                                continueButton.setClickable(true);
                                cancelPreloader();
                                showMessageDialog(error.toString(), false);
                            }
                        }
                    }
                }
            });
            // Runs on the callback thread right away, whether or not the attempt still matches.
            error.getException().printStackTrace();
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle result) throws RemoteException {

        }

        @Override
        public void onResult(boolean success, HTTPObject object, Bundle extraValue) throws RemoteException {

            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                @Override
                public void run() {
                    Log.DEBUG(TAG, "attempt: " + attemptNumber + ", currentAttempt: " + attemptCount);

                    if (attemptNumber == attemptCount) {
                        Log.DEBUG(TAG, "success reseting password");
                        handler.removeCallbacksAndMessages(null);
                        resetDone = true;

                        if (getActivity() != null) {
                            showResourceDialog(R.string.email_password_reset_alert, true);
                        }
                    }
                }
            });
        }
    }
}
