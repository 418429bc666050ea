/*
 * Drives a screen where the user types a five-digit code received by text message, sends it to the
 * service and acts on the reply. The "LoginViaSMS" extra of the host activity's intent picks the
 * path: either the code logs the user in and opens OncamGoLive, or it verifies the mobile number
 * and then offers a contact import before opening FindYourFriendsActivity. Each server call is
 * guarded by a 30-second timeout and tagged with an attempt counter, and callbacks compare their
 * captured counter with the current one so that a reply arriving after its timeout is dropped. A
 * 60-second countdown keeps the resend link disabled, and each resend request has its own counter
 * and timeout handler.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.base.fragments.BaseFragment;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.FindYourFriendsActivity;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.fragments.ConnectionProblemDialog;
import com.ixlavio.global.ui.v5.fragments.MessageDialog;
import com.ixlavio.global.ui.v5.fragments.NumberInUseDialogFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import org.json.JSONException;

public class OncamVerificationCodeFragment extends BaseFragment {
    private static final String TAG = OncamVerificationCodeFragment.class.getSimpleName();
    /**
     * COUNTDOWN_MS and RESEND_SECONDS describe the same 60-second span; the timer ticks once a
     * second and each tick decrements secondsLeft, so the two must change together for the shown
     * seconds to match the timer.
     */
    private static final long COUNTDOWN_MS = 60000;
    private static final long RESEND_SECONDS = 60;

    /**
     * Worker fetched by the name "_syncctc"; syncContacts posts the contact import to it.
     */
    private AsyncNetworkThread syncThread = AsyncNetworkThread
            .getInstance("_syncctc");
    private EditText digitOne;
    private EditText digitTwo;
    private EditText digitThree;
    private EditText digitFour;
    private EditText digitFive;
    private Button verifyButton;
    private RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout = null;
    /**
     * Holds the 30-second timeout for the verify or login call. Created at field initialisation,
     * so it posts to the looper of the thread that builds the fragment. hidePreloader clears every
     * message on it, and so does a successful reply.
     */
    private Handler syncTimeoutHandler = new Handler();
    private TextView resendText; 
    private CountDownTimer resendTimer;
    /**
     * Counts down from RESEND_SECONDS, one step per timer tick, and is the number shown in the
     * resend text.
     */
    private long secondsLeft; 
    // Bumped on timeout so that responses to older requests are ignored
    private int attempt = 0;
    /**
     * Set once a verify or login reply for the current attempt succeeds; both timeout runnables do
     * nothing once it is true.
     */
    private boolean tokenVerified = false;
    /**
     * Records that the success popup was requested while the fragment was paused, so that onResume
     * shows it.
     */
    private boolean popupPending = false;
    /**
     * Starts true because the fragment is not resumed until onResume clears it;
     * showPhoneVerifiedPopup defers the popup while this is set.
     */
    private boolean isPaused = true;
    
    /**
     * A separate handler and counter for resend requests, so clearing one timeout does not cancel
     * the other; MobileTokenCallback checks tokenAttempt, not attempt.
     */
    private Handler tokenTimeoutHandler = new Handler();
    private int tokenAttempt = 0;
    
    @Override
    public void onResume() {
        super.onResume();
        Log.TRACE(TAG, "");
        isPaused = false;
        // A success reply that arrived while paused left popupPending set, and showing the popup
        // here completes that deferred step.
        if (popupPending) {
            showPhoneVerifiedPopup();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.TRACE(TAG, "");
        isPaused = true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.TRACE(TAG, "onCreateView");
		// Inflated with a null parent, so the layout_* attributes on the layout's root element are
		// not applied.
		View rootView = inflater.inflate(R.layout.v5_mobile_code_verify, null);
		preloaderLayout = (RelativeLayout) rootView.findViewById(R.id.preloaderlayout);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootlayout);
		verifyButton = (Button) rootView.findViewById(R.id.button_verify_code);
		digitOne = (EditText) rootView.findViewById(R.id.et_phone_digit_one);
		digitTwo = (EditText) rootView.findViewById(R.id.et_phone_digit_two);
		digitThree = (EditText) rootView.findViewById(R.id.et_phone_digit_three);		
		digitFour = (EditText) rootView.findViewById(R.id.et_phone_digit_four);
		digitFive = (EditText) rootView.findViewById(R.id.et_phone_digit_five);
		verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.TRACE(TAG, "Verify button clicked");
                try {
                    // areDigitsFilled also moves focus to the first empty box, and the toast in
                    // the else branch tells the user what is missing.
                    if (areDigitsFilled()) {
                        // Each box is trimmed and the results are joined in order; for example,
                        // boxes holding "1", "2", "3", "4" and "5" give "12345".
                        String verificationCode = digitOne.getEditableText().toString().trim()
                                        + digitTwo.getEditableText().toString().trim()
                                        + digitThree.getEditableText().toString().trim()
                                        + digitFour.getEditableText().toString().trim()
                                        + digitFive.getEditableText().toString().trim();

                        Intent i = getActivity().getIntent();
                        // A missing intent or a missing extra both select the verification path.
                        boolean loginViaSMS = i != null ?
                                i.getBooleanExtra("LoginViaSMS", false) : false;

                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);

                        // The focus check avoids calling getWindowToken on null when no view has
                        // focus.
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ?
                                null : getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        // The spinner replaces the form before the call and the timeout is armed;
                        // hidePreloader or the timeout brings the form back.
                        preloaderLayout.setVisibility(View.VISIBLE);
                        rootLayout.setVisibility(View.GONE);
                        scheduleSyncTimeout();

                        Log.DEBUG(TAG, "Calling webservice to verify mobile number");

                        if (loginViaSMS) {
                            String phoneCcode = UiUtils.getMyCountryCode();
                            String phoneNumber = OncamApplication.getInstance().getSession().getSecondaryToken();
                            String deviceId = ((TelephonyManager)getActivity().
                                    getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                            // A session token request with argument 0 is sent before the login
                            // call, and its reply is not handled in this class.
                            OncamApplication.getInstance().
                                getService().requestSessionToken(0);

                            // The callback captures the current attempt; if the timeout increments
                            // attempt before the reply comes, the callback's UI work is skipped.
                            OncamApplication.getInstance().getService().loginViaSMS(phoneCcode,
                                  phoneNumber, verificationCode, deviceId,
                                     new LoginViaSmsCallback(attempt));
                        } else {
                            OncamApplication.getInstance().getService()
                                .verifyMobileToken(OncamApplication.getInstance().getSession(), 
                                        verificationCode, 
                                        new VerifyMobileTokenCallback(attempt));
                        }
                    } else
                        Toast.makeText(getActivity(), R.string.v5_msg_enter_verification_code,
                                       Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Failures while building or sending the request take the same path as server
                    // errors: the spinner is hidden if attempt still matches, and resMsg 0 means
                    // no alert is shown.
                    handleError(e, attempt, "Error trying to call webservice", 0);
                }
            }
		});
		resendText = (TextView) rootView.findViewById(R.id.resend_code_in_seconds);
        resendText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                resendMobileToken();
            }
        });	
        // The link starts enabled with the plain resend text, and startResendCountdown then
        // disables it with counting text from its first tick.
        updateResendText(false);
        startResendCountdown();
        return rootView;
    }

    /**
     * Checks the boxes in order and stops at the first empty one, focusing it; with boxes one and
     * two filled and three empty, box three gets focus, false is returned and boxes four and five
     * are not checked.
     */
    private boolean areDigitsFilled() {
        boolean digitsFilledOk = true;
        if (digitOne.getEditableText().toString().trim().isEmpty()) {
            digitsFilledOk = false;
            digitOne.requestFocus();
        } else if (digitTwo.getEditableText().toString().trim().isEmpty()) {
            digitsFilledOk = false;
            digitTwo.requestFocus();
        } else if (digitThree.getEditableText().toString().trim().isEmpty()) {
            digitsFilledOk = false;
            digitThree.requestFocus();
        } else if (digitFour.getEditableText().toString().trim().isEmpty()) {
            digitsFilledOk = false;
            digitFour.requestFocus();
        } else if (digitFive.getEditableText().toString().trim().isEmpty()) {
            digitsFilledOk = false;
            digitFive.requestFocus();
        }

        return digitsFilledOk;
    }

    /**
     * Exceptions from the import are logged and swallowed inside call, so the task returns null
     * whether or not the import worked.
     */
    private void syncContacts() {
        Log.TRACE(TAG, "");
        syncThread.post(new AsyncNetworkThread.NetworkTask() {
            @Override
            public Void call() throws Exception {
                Log.TRACE(TAG, "call");
                try {
                    ContactSyncManager.syncContactsAsync(getActivity());
                } catch (JSONException e) {
                    Log.ERROR(TAG, "JSONException while syncing contacts");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception while syncing contacts");
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public void onException(Exception ex) {
                Log.ERROR(TAG, "onException while syncing contacts");
                ex.printStackTrace();
            }
        });
    }

    /**
     * Both buttons of the contact-import dialog lead to FindYourFriendsActivity; only OK also
     * posts the sync, and it does so before navigating.
     */
    private View.OnClickListener syncOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.DEBUG(TAG, "User clicked OK in the sync contacts alert");
            syncContacts();
            openFindFriends();
        }
    };

    private View.OnClickListener syncCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.DEBUG(TAG, "User clicked Cancel in the sync contacts alert");
            openFindFriends();
        }
    };

    private void openFindFriends() {
        Log.TRACE(TAG, "");
        // NEW_TASK with CLEAR_TASK clears the current task, so going back from
        // FindYourFriendsActivity does not return to this screen.
        startActivity(new Intent(getActivity(), FindYourFriendsActivity.class).
                          setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                   Intent.FLAG_ACTIVITY_NEW_TASK |
                                   Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Reply handler for the verification path, tagged with the attempt that was current when the
     * request was sent.
     */
    private class VerifyMobileTokenCallback extends IOncamHTTPResponse.Stub {
        private int attempt; 

        public VerifyMobileTokenCallback(int attempt) {
			this.attempt = attempt;
		}

		@Override
        public void onError(final ParcelableException e) throws RemoteException {
			handleError(e.getException(), attempt, "Error verifying mobile token.", 0);
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] arg1, Bundle extra)
                throws RemoteException {
        }

        @Override
        public void onResult(boolean statss, HTTPObject h, final Bundle extra) throws RemoteException {
        	Log.DEBUG(TAG, "Server returned success in the response of mobile number verification webservice call");
            // The outcome comes from the "status" boolean in the extras, not from the first
            // argument.
            if (extra.getBoolean("status")) {
            	
            	AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

            		@Override
            		public void run() {
            			Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + OncamVerificationCodeFragment.this.attempt);
            			// Only the request that is still current acts; a reply to a timed-out
            			// request is ignored, and the timeout's dialog stays the outcome.
            			if (attempt == OncamVerificationCodeFragment.this.attempt) {
            				Log.DEBUG(TAG, "run");
            				showPhoneVerifiedPopup();
            				// Clears the pending timeout so that it cannot fire after success;
            				// tokenVerified blocks it as well.
            				syncTimeoutHandler.removeCallbacksAndMessages(null);
            				tokenVerified = true;
            			}		
            		}
            	});
            }
            else {
            	// The invalid-code alert appears only if attempt still matches; e is null, so
            	// nothing is passed to exceptionTrap.
            	handleError(null, attempt, "Invalid mobile token", R.string.oncam_invalidmobiletoken);
            }
        }
    }

    /**
     * Reply handler for the SMS login path; on success it stores the returned user as the session
     * owner, saves the signed-in details and opens OncamGoLive.
     */
    private class LoginViaSmsCallback extends IOncamHTTPResponse.Stub {
        private int attempt;

        public LoginViaSmsCallback(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] arg1, Bundle extra)
                    throws RemoteException {
            // Bulk results are only logged on this path.
            UiUtils.printBundle("PG: LoginViaSMS: onBulkResult: extra: ", extra);
        }

        @Override
        public void onResult(boolean status, final HTTPObject h, final Bundle extra)
                    throws RemoteException {

            UiUtils.printBundle("PG: LoginViaSMS: onResult: extra: ", extra);
            AsyncNetworkThread.getInstance(AsyncNetworkThread.
                        AsyncThreadType.UI).post(new Runnable() {

                @Override
                public void run() {
                    Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: "
                                + OncamVerificationCodeFragment.this.attempt);
                    if (attempt == OncamVerificationCodeFragment.this.attempt) {
                        Log.DEBUG(TAG, "Success logging in user via email");
                        syncTimeoutHandler.removeCallbacksAndMessages(null);
                        tokenVerified = true;
                        // The cast assumes the reply object is a UserInfo.
                        UserInfo u = (UserInfo)h;
                        OncamApplication.getInstance()
                                .getSession().setSessionOwner(u);
                        OncamPreferences platformPreferences = new OncamPreferences();
                        // Each value is written with its own edit and commit;
                        // "inMiddleOfMobileSync" is cleared here just as showPhoneVerifiedPopup
                        // does on the other path.
                        platformPreferences.edit()
                            .putInt("signedInByEmailUserId", u.getUserId()).commit();
                        platformPreferences.edit()
                            .putString("signedInByEmailName", u.getRealname()).commit();
                        platformPreferences.edit()
                            .putString("signedInByEmailJabber", u.getJabberPassword()).commit();
                        platformPreferences.edit()
                            .putBoolean("inMiddleOfMobileSync", false).commit();

                        // getActivity() is null once the fragment is detached, so the navigation
                        // and the finish are skipped then.
                        if (getActivity() != null) {
                            startActivity(new Intent(getActivity(), OncamGoLive.class).
                                    setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                             Intent.FLAG_ACTIVITY_NEW_TASK |
                                             Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            getActivity().finish();
                        }
                    }
                }
            });
        }
        @Override
        public void onError(final ParcelableException e) throws RemoteException {
            UiUtils.logLn("PG: LoginViaSMS: onError: e: " + e.getException());
            handleError(e.getException(), attempt, "Error verifying mobile token.", 0);
        }
    }

    /**
     * Posts to the UI thread and acts only when the given attempt equals the current one. A resMsg
     * of 0 means no alert, and a null e means nothing goes to exceptionTrap. Example: a timeout
     * moved attempt from 0 to 1, so a late error tagged 0 is ignored entirely.
     */
    private void handleError(final Exception e, final int attempt, 
            final String msg, final int resMsg) {
		Log.TRACE(TAG, "handleError");
		
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
			@Override
			public void run() {
				Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + OncamVerificationCodeFragment.this.attempt);
				if (attempt == OncamVerificationCodeFragment.this.attempt) {
					Log.ERROR(TAG, msg);
					// hidePreloader also clears the sync timeout, so an error does not later raise
					// the connection dialog as well.
					hidePreloader();

					if (resMsg != 0 && getActivity() != null) {
						UiUtils.showAlertDialog(getActivity(), resMsg);
					}
					
					if (e != null) {
						e.printStackTrace();
						OncamApplication.exceptionTrap(e);
					}

				}
			}
		});
		
	}
    
    /**
     * After 30000 ms, if no success was recorded and the activity is alive and not finishing, it
     * increments attempt. This invalidates every callback already in flight, shows
     * ConnectionProblemDialog and restores the form. hidePreloader removes this runnable along
     * with any others on the handler.
     */
    private void scheduleSyncTimeout() {
        syncTimeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!tokenVerified && getActivity() != null &&
                     !getActivity().isFinishing()) {
                    Log.DEBUG(TAG, "Timeout reached before phone contacts " +
                                "were synced");
                    attempt++;
                    
                    ConnectionProblemDialog fragment = ConnectionProblemDialog.newInstance();
                	try {
                		// show throws IllegalStateException once the host has saved its state;
                		// catching it lets the timeout still restore the form.
                		fragment.show(getFragmentManager(), "connection_problem_popup");
                	} catch (IllegalStateException e) {
                		Log.DEBUG(TAG, "No need to show connection problem popup: " +
                				"the activity isn't in foreground. Exception: " + e.getMessage());
                	}
                	
                	hidePreloader();
                }
            }
        }, 30000);
    }

    /**
     * Resets secondsLeft to 60 and starts a fresh timer; it runs again after a successful resend.
     * The field keeps the newest timer, and that one is what onDestroy cancels.
     */
    private void startResendCountdown(){
        secondsLeft = RESEND_SECONDS;
        resendTimer = new CountDownTimer(COUNTDOWN_MS, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The count is kept by decrementing per tick rather than from millisUntilFinished;
                // after three ticks, for example, the text shows 57.
                secondsLeft --;
                updateResendText(true);
            }

            @Override
            public void onFinish() {
                // When the timer ends, the count resets and the link becomes clickable again.
                secondsLeft = RESEND_SECONDS;
                updateResendText(false);
                
            }
        };
        resendTimer.start();
    }

    /**
     * When resumed, it clears "inMiddleOfMobileSync" and shows the success dialog; that dialog's
     * OK opens the contact-import dialog wired to syncOkListener and syncCancelListener. When
     * paused, it only sets popupPending so that onResume can retry.
     */
    private void showPhoneVerifiedPopup() {
        if (!isPaused) {
            Log.DEBUG(TAG, "Displaying success popup");
            OncamPreferences platformPreferences = new OncamPreferences();
            platformPreferences.edit().putBoolean("inMiddleOfMobileSync", false).commit();
            UiUtils.showInfoDialog(getString(R.string.phone_reg_success), null, getActivity(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.DEBUG(TAG,"User clicked OK in the mobile verify success popup");
                    UiUtils.showOkCancelDialog(getActivity(), R.string.contact_import_perm, syncOkListener, syncCancelListener);
                    dialog.cancel();
                }
            });

            popupPending = false;
       } else {
            Log.DEBUG(TAG, "Cant display popup now because getActivity() may return null");
            popupPending = true;
        }
    }
    
    private void hidePreloader() {
    	Log.TRACE(TAG, "cancelPreloader");
    	
    	syncTimeoutHandler.removeCallbacksAndMessages(null);
    	
    	if (preloaderLayout != null && rootLayout != null) {
    		preloaderLayout.setVisibility(View.GONE);
	    	rootLayout.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Builds the resend label and colours and bolds a prefix of it. The link is enabled only when
     * not counting down, so taps during the countdown do nothing; secondsLeft is passed to the
     * format as a long.
     */
    private void updateResendText(boolean coutingdown) {
        SpannableStringBuilder text = new SpannableStringBuilder();

        int endPos = 0;
        if (coutingdown) {
            text.append(String.format(getResources()
                .getString(R.string.resend_code_in_seconds), secondsLeft));
            // The styled range is the length of this literal, 12 characters, whatever the text of
            // the resource string is.
            endPos = "Resend code ".length();
        } else {
            text.append(getResources().getString(R.string.resend_code));
            // Outside the countdown the whole label is coloured and bold.
            endPos = text.length();
        }

        text.setSpan(new ForegroundColorSpan(getResources().
            getColor(R.color.custom_blue)), 0, endPos,
                     Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                     0, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        resendText.setText(text);
        resendText.setEnabled(!coutingdown);
    }

    /**
     * Asks for a new code. The SMS path calls loginPhone with PhoneLoginCallback tagged with
     * attempt, and the other path calls getMobileToken with MobileTokenCallback tagged with
     * tokenAttempt; both hide the keyboard, show the spinner and arm the token timeout.
     */
    private void resendMobileToken() {

    	Intent i = getActivity().getIntent();
        boolean loginViaSMS = i != null ?
                i.getBooleanExtra("LoginViaSMS", false) : false;
    	
    	if (loginViaSMS) {
    		try {
                String phoneCcode = UiUtils.getMyCountryCode();
                String phoneNumber = OncamApplication.getInstance().getSession().getSecondaryToken();
                String deviceId = ((TelephonyManager)getActivity().
                        getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                OncamApplication.getInstance().getService().loginPhone(phoneNumber, deviceId, 
                		phoneCcode, new PhoneLoginCallback(attempt));
    		} catch (Exception e) {
				e.printStackTrace();
				OncamApplication.exceptionTrap(e);
			} finally {          	
	        	InputMethodManager imm = (InputMethodManager)getActivity().
	                    getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ?
	        			null : getActivity().getCurrentFocus().getWindowToken(),
	        			InputMethodManager.HIDE_NOT_ALWAYS);
	        	preloaderLayout.setVisibility(View.VISIBLE);
	        	rootLayout.setVisibility(View.GONE);
	        	scheduleTokenTimeout();
			}
    	} else {
	    	OncamSession s = OncamApplication.getInstance().getSession();
	
	    	try {
				// Exceptions are reported but not shown to the user; the spinner below is still
				// shown and relies on the timeout.
				OncamApplication.getInstance().getService().getMobileToken(s, new MobileTokenCallback(tokenAttempt));
			} catch (Exception e) {
				OncamApplication.exceptionTrap(e);
			}
	    		
	    	InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ?
	    			null : getActivity().getCurrentFocus().getWindowToken(),
	    			InputMethodManager.HIDE_NOT_ALWAYS);
	    	preloaderLayout.setVisibility(View.VISIBLE);
	    	rootLayout.setVisibility(View.GONE);
	    	scheduleTokenTimeout();
    	}
    	
    }
    
    /**
     * Same shape as scheduleSyncTimeout, but it increments tokenAttempt and restores the form
     * without showing a dialog.
     */
    private void scheduleTokenTimeout() {
        tokenTimeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!tokenVerified && getActivity() != null &&
                     !getActivity().isFinishing()) {
                    Log.DEBUG(TAG, "Timeout reached before mobile token was got");
                    tokenAttempt++;
                    hideTokenPreloader();
                }
            }
        }, 30000);
    }
    
    /**
     * Clears only the token handler; it restores the same views as hidePreloader.
     */
    private void hideTokenPreloader() {
    	Log.TRACE(TAG, "cancelPreloader");
    	
    	tokenTimeoutHandler.removeCallbacksAndMessages(null);
    	
    	if (preloaderLayout != null && rootLayout != null) {
    		preloaderLayout.setVisibility(View.GONE);
	    	rootLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Reply handler for a code resend on the verification path, matched against tokenAttempt.
     */
    private class MobileTokenCallback extends IOncamHTTPResponse.Stub {
    	
    	private int attempt; 

        public MobileTokenCallback(int attempt) {
			this.attempt = attempt;
		}

		@Override
        public void onError(final ParcelableException e) throws RemoteException {
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + OncamVerificationCodeFragment.this.tokenAttempt);
					if (attempt == OncamVerificationCodeFragment.this.tokenAttempt) {
						Log.ERROR(TAG, "Error getting mobile token.");
						hideTokenPreloader();
					}
					
					// The stack trace and the report happen whether or not the attempt matches;
					// only restoring the form depends on the match.
					e.getException().printStackTrace();
					OncamApplication.exceptionTrap(e.getException());
				}
			});
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] arg1, Bundle extra)
                throws RemoteException {
        	// A bulk result restores the form without checking the attempt.
        	AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
        		
				@Override
				public void run() {
	    			hideTokenPreloader();
				}
        	});
        }

        @Override
        public void onResult(boolean status, HTTPObject h, final Bundle extra) throws RemoteException {
        	AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + OncamVerificationCodeFragment.this.tokenAttempt);
					// Requires an attached activity, because the branches below use getResources,
					// getActivity and its fragment manager.
					if (getActivity() != null && attempt == OncamVerificationCodeFragment.this.tokenAttempt) {
			        	// A "token" equal to the v5_number_in_user string marks the number as
			        	// taken; the dialog's OK opens OncamMobileRegistrationActivity and
			        	// finishes the host.
			        	if (extra != null && extra.getString("token", "").equals(getResources().getString(R.string.v5_number_in_user))) {
			        		Log.DEBUG(TAG, "Number already in use.");
			        		NumberInUseDialogFragment fragment = NumberInUseDialogFragment.newInstance();
			                fragment.setOnOkListener(new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
				                    startActivity(new Intent(getActivity(),
				                		OncamMobileRegistrationActivity.class));
				                    getActivity().finish();
				                }
				            });
			                fragment.show(getActivity().getSupportFragmentManager(),
				            	"number_in_use_popup");
		        			hideTokenPreloader();
			        	} else {
			        		Log.DEBUG(TAG, "Success getting mobile token.");
			        		hideTokenPreloader();
							// Success restarts the countdown, so the resend link is disabled for
							// another 60 seconds.
							startResendCountdown();
			        	}
					}
				}
        	});
        }
    }

    /**
     * Reply handler for a code resend on the SMS path; unlike MobileTokenCallback it compares
     * against attempt, not tokenAttempt.
     */
    private class PhoneLoginCallback extends IOncamHTTPResponse.Stub {
        private int attempt;

        public PhoneLoginCallback(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public void onError(final ParcelableException e) throws RemoteException {
            UiUtils.logLn("PG: LoginViaSMS: PhoneLogin: onError: e: " + e);
            // If the activity is gone or finishing, the error is only logged and is not passed to
            // exceptionTrap.
            if (getActivity() != null &&
                    !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: "
                                    + OncamVerificationCodeFragment.this.attempt);
                        if (attempt == OncamVerificationCodeFragment.this.attempt) {
                            Log.ERROR(TAG, "Error getting mobile token.");
                            hidePreloader();
                        }

                        e.getException().printStackTrace();
                        OncamApplication.exceptionTrap(e.getException());
                    }
                });
            }
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] arg1, Bundle extra)
                throws RemoteException {
             UiUtils.printBundle("PG: LoginViaSMS: PhoneLogin: onBulkResult: extra: ", extra);
        }

        @Override
        public void onResult(boolean status, HTTPObject h, final Bundle extra) throws RemoteException {
            UiUtils.printBundle("PG: LoginViaSMS: PhoneLogin: onResult: extra: ", extra);
           if (getActivity() != null &&
                    !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: "
                                    + OncamVerificationCodeFragment.this.attempt);
                        if (attempt == OncamVerificationCodeFragment.this.attempt) {
                            // A token starting with "ERROR" carries a server message, which is
                            // translated by UiUtils.getTranslatedWSMessage and shown in a
                            // MessageDialog.
                            if (extra != null && extra.getString("token", "").startsWith("ERROR")) {
                                Log.DEBUG(TAG, "Number already in use.");
                                String token = extra.getString("token", "");
                                MessageDialog fragment = MessageDialog.newInstance();
                                fragment.setMessage(UiUtils.getTranslatedWSMessage(token));
                                fragment.show(getFragmentManager(), "number_in_use_popup");
                                hidePreloader();
                            } else {
                                Log.DEBUG(TAG, "Success getting mobile token.");
                                // On success it restores the form through the token handler and
                                // restarts the 60-second countdown.
                                hideTokenPreloader();
                                startResendCountdown();
                            }
                        }
                    }
                });
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Cancelling the timer stops ticks from calling updateResendText after destruction; any
        // exception is logged so that super.onDestroy still runs.
        try {
            if (resendTimer != null) {
                resendTimer.cancel();
            }
        } catch (Exception e) {
            Log.ERROR(TAG, " ", e);
        }
    	super.onDestroy();
    }
}
