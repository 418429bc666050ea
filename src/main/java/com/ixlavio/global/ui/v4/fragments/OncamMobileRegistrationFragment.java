/*
 * Registers a phone number, a country code plus the typed digits, and sends it to the app's
 * service. A confirmation dialog either calls loginPhone, when the host activity's intent has a
 * "LoginViaSMS" extra, or calls getMobileToken. It then hides the form behind a preloader and
 * starts a 30 second timeout. Each service callback stores the attemptCounter value it was created
 * with, and it acts only if that value still matches. The timeout increments the counter, so
 * replies that arrive late are ignored. A successful reply opens the verification code screen in a
 * cleared task. An error or rejected reply shows a dialog and restores the form through
 * hidePreloader.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.base.fragments.OncamBaseFragment;
import com.ixlavio.global.country.Country;
import com.ixlavio.global.country.CountryAdapter;
import com.ixlavio.global.country.CountryDatabase;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamMobileRegistrationActivity;
import com.ixlavio.global.ui.v5.activity.OncamVerificationCodeActivity;
import com.ixlavio.global.ui.v5.fragments.ConnectionProblemDialog;
import com.ixlavio.global.ui.v5.fragments.MessageDialog;
import com.ixlavio.global.ui.v5.fragments.NumberInUseDialogFragment;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;

public class OncamMobileRegistrationFragment extends OncamBaseFragment
{
	private static final String TAG = OncamMobileRegistrationFragment.class.getSimpleName();

	/**
	 * Compared against resultCode in onActivityResult.
	 */
	private static final int REQUEST_VERIFY_CODE = 111;
	
	private static final String USER_NOT_FOUND_MESSAGE = "User with this phone number is not found";
	/**
	 * Compared exactly with the "token" extra in MobileTokenCallback to detect a number that is
	 * already registered.
	 */
	private static final String NUMBER_IN_USE_MESSAGE = "Sorry, that number is already in use by a different person.";


	/**
	 * While a request runs, the preloader is shown and rootLayout is hidden. hidePreloader
	 * reverses both.
	 */
	private RelativeLayout preloaderLayout = null;
	private RelativeLayout rootLayout = null;
	private Spinner countrySpinner;
	
	private EditText phoneNumberInput;
	/**
	 * Kept in a field so the Yes and Edit handlers can dismiss the dialog they belong to.
	 */
	private AlertDialog confirmDialog;
	
	private TextView loginWithDifferentAccountView;
	
	private ImageView arrowView;
	
	/**
	 * Holds the pending timeout runnable. removeCallbacksAndMessages(null) cancels every runnable
	 * posted to it.
	 */
	private Handler timeoutHandler = new Handler();
	/**
	 * Each request's callback captures this value when it is sent. Raising the counter makes any
	 * older callback stop acting.
	 */
	private int attemptCounter = 0;
	/**
	 * Set to true on a successful reply. The timeout runnable then does nothing.
	 */
	private boolean tokenReceived = false;

	/**
	 * Filled in place in onActivityCreated, so the spinner's adapter and the selection listener
	 * read the same list.
	 */
	ArrayList<Country> countries = new ArrayList<Country>();
	private int usIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The base class may supply the view; the fragment's own layout is inflated only when it
		// returns null.
		ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(
					R.layout.v4_oncam_mobile_registration_fragment, null);
		}
		
		preloaderLayout = (RelativeLayout) rootView.findViewById(R.id.preloaderlayout);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootlayout);
		countrySpinner = (Spinner) rootView.findViewById(R.id.text_country);
	    phoneNumberInput = (EditText) rootView.findViewById(R.id.edit_phone_number);
	    Button doneButton = (Button) rootView.findViewById(R.id.button_done);
	    
	    loginWithDifferentAccountView = (TextView) rootView.findViewById(R.id.loginWithDifferentAccount);
	    loginWithDifferentAccountView.setOnClickListener(new LoginClickListener());
		TextView agreeView = (TextView) rootView.findViewById(R.id.i_agree);
		arrowView = (ImageView) rootView.findViewById(R.id.arrowImageView);
		
		
		agreeView.setLinkTextColor(Color.BLUE);
		agreeView.setMovementMethod(LinkMovementMethod.getInstance());
		agreeView.setText(Html.fromHtml(getString(R.string.agree_with_policy)));
		
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.findViewById(R.id.title).setVisibility(View.VISIBLE);
				// The position indexes the same list the adapter was built on. For example, a code
				// "44" and a name "X" are shown as "44- X".
				String countryName = countries.get(position).getName();
				String countryCode = countries.get(position).getCode();
				((TextView) view.findViewById(R.id.name)).setText(countryCode + "- " +countryName);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	    
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showNumberConfirmation();
			}
		});
		
		arrowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Tapping the arrow opens the spinner's dropdown.
				countrySpinner.performClick();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This local list shadows the field, and its items are copied into the existing field list
		// rather than replacing it.
		ArrayList<Country> countries = CommonUtils.readIsoList(OncamApplication.getContext());
		this.countries.clear();
		this.countries.addAll(countries);
		CountryAdapter adapter = new CountryAdapter(getActivity(), this.countries);
		// The default selection comes from CommonUtils, not from loadCountries.
		usIndex = CommonUtils.getUsIndexIsoItem();
		countrySpinner.setAdapter(adapter);
		// Setting the selection also fires onItemSelected for the default country.
		countrySpinner.setSelection(usIndex, true) ;
	}
	
	/**
	 * Reads the iso_code table, using column 0 as the name, column 1 as the dial code and column 2
	 * as the code. For the China locale it sorts by and shows chinese_country_name, and the
	 * default code becomes "86" instead of "1". usIndex ends at the last row whose code matches
	 * the default. If no row matches, usIndex keeps its earlier value.
	 */
	public ArrayList<Country> loadCountries()
	{
		ArrayList<Country> countries = new ArrayList<Country>();
		
		// The returned instance is not kept. The call precedes the read of the static
		// CountryDatabase.database field.
		CountryDatabase.getInstance(getActivity().getApplicationContext());
		String orderColumn = "country_name";
		String defaultCountryCode = "1";
		if (CommonUtils.isChinaLocaleToKeep(getActivity().getApplicationContext())) {
			orderColumn = "chinese_country_name";
			defaultCountryCode = "86";
		}
	    Cursor cursor = CountryDatabase.database.query("iso_code", null, null, null, null, null, orderColumn);
	    
	    // getColumnIndex returns -1 when the column is absent.
	    int columnIndexZH = cursor.getColumnIndex("chinese_country_name");
	    
	    while (cursor.moveToNext())
	    {
	      Country country = new Country();
	      
	      if (cursor.getString(0) != null) 
	      {
	    	if (CommonUtils.isChinaLocaleToKeep(getActivity().getApplicationContext())) {
	    		country.setName(cursor.getString(columnIndexZH).toString());
	    	}
	    	else {
	    		country.setName(cursor.getString(0).toString());
	    	}
	      }
	      
	      if (cursor.getString(1) != null) 
	      {
	        country.setDialCode(cursor.getString(1).toString());
	      }
	      
	      if (cursor.getString(2) != null) 
	      {
	        country.setCode(cursor.getString(2).toString());
	      }
	      
	      // For example, with a default of "1", if the third row read has code "1" then usIndex
	      // becomes 2, the list size before this add.
	      if (cursor.getString(2) != null && cursor.getString(2).toString().equalsIgnoreCase(defaultCountryCode)) usIndex = countries.size();
	      
	      countries.add(country);
	    }
	    
	    cursor.close();
	    
		return countries;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case REQUEST_VERIFY_CODE:
			startActivity(new Intent(getActivity(), OncamVerificationCodeActivity.class));
			
		}
		startActivity(new Intent(getActivity(), OncamVerificationCodeActivity.class));
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void showNumberConfirmation() {
		// Empty or whitespace-only input shows an info dialog and opens no confirmation.
		if (phoneNumberInput.getEditableText().toString().trim().length() == 0) {
			UiUtils.showInfoDialog(getString(R.string.popup_please_enter_number), null, getActivity(), null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View alertDialogContentView = getActivity().getLayoutInflater().inflate(R.layout.v4_oncam_dialog_number_confirmation, null);
		TextView numberView = (TextView) alertDialogContentView.findViewById(R.id.text_number) ;
		// Shows the code followed by the input as typed, untrimmed. It shows an empty string if
		// the spinner or its selection is null.
		numberView.setText(countrySpinner!= null? (((countrySpinner.getSelectedItem() != null)? (((Country) countrySpinner.getSelectedItem()).getCode() + phoneNumberInput.getEditableText().toString()) : "")) : "");
		builder.setView(alertDialogContentView)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Assumes a country is selected; a null selection would fail at this cast.
					final String fullCountryCode = (((Country) countrySpinner.getSelectedItem()).getCode());
					UiUtils.saveMyCountryCode(fullCountryCode);
					// The saved mobile number and secondaryToken below both use the
					// trimmed input.
					UiUtils.saveMobileNumber(phoneNumberInput.getEditableText().toString().trim());
					OncamSession session = OncamApplication.getInstance().getSession();
					// Code plus trimmed number, e.g. code "44" and input " 7700 " give "447700".
					String secondaryToken = ((countrySpinner != null)? 
							((countrySpinner.getSelectedItem() != null)? 
									(((Country) countrySpinner.getSelectedItem()).getCode() + 
											phoneNumberInput.getEditableText().toString().trim())
									: "")
							: "");
					session.setSecondaryToken(secondaryToken);
					
					// Only the extra's presence is tested, not its value.
					boolean loginViaSms = getActivity().getIntent().hasExtra("LoginViaSMS");
					
					if (loginViaSms) {
						try {
							// getDeviceId needs the phone-state permission. Any exception in this
							// block dismisses the dialog and returns before the preloader and
							// timeout start.
							TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(
				                Context.TELEPHONY_SERVICE);
							String deviceID = telephonyManager.getDeviceId();
							OncamApplication.getInstance().getService().loginPhone(
									secondaryToken, 
									deviceID, 
									fullCountryCode,
									new LoginViaSmsCallback(attemptCounter));
						} catch (Exception ex) {
							ex.printStackTrace();
							confirmDialog.dismiss();
							return;
						}
					}
					else {
					
						try {
							OncamApplication.getInstance().getService().getMobileToken(session, 
									new MobileTokenCallback(attemptCounter));
				        } catch (Exception e) {
				        	// A failed call is only reported. The flow still shows the preloader
				        	// and starts the timeout below.
				        	OncamApplication.exceptionTrap(e);
				        }
					}
					confirmDialog.dismiss();
					// The activity's skip item is hidden while the request runs, and hidePreloader
					// shows it again. The cast assumes that host activity type.
					if (((OncamMobileRegistrationActivity) getActivity()).skipMenuItem != null) {
						((OncamMobileRegistrationActivity) getActivity()).skipMenuItem.setVisible(false);
					}
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						    Context.INPUT_METHOD_SERVICE);
						// When nothing has focus, a null token is passed.
						imm.hideSoftInputFromWindow((getActivity().getCurrentFocus() == null)? null : getActivity().getCurrentFocus().getWindowToken(),
						    InputMethodManager.HIDE_NOT_ALWAYS);
					preloaderLayout.setVisibility(View.VISIBLE);
					rootLayout.setVisibility(View.GONE);
					// Started after the preloader is shown, so the timeout can undo it.
					scheduleTimeout();
				}
			})
			.setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmDialog.dismiss();
				}
			});
		confirmDialog = builder.create();
		confirmDialog.show();
	}
	
	/**
	 * Posts one 30 second runnable per call. hidePreloader and the success paths cancel every
	 * pending one.
	 */
	private void scheduleTimeout() {
		final int TIMEOUT_ATTEMPT_MILSEC = 30000;
		timeoutHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Does nothing once a token has arrived or the activity is gone or finishing.
				if (tokenReceived || getActivity() == null || getActivity().isFinishing()) return;
				Log.DEBUG(TAG, "Timeout reached before mobile token was got");
				// Responses to the timed-out attempt are ignored from now on
				attemptCounter++;
				
				ConnectionProblemDialog problemDialog = ConnectionProblemDialog.newInstance();
				try {
					// show can throw IllegalStateException when the activity's state is already
					// saved. That is caught and only logged.
					problemDialog.show(getFragmentManager(), "connection_problem_popup");
				}
				catch (IllegalStateException ise) {
					Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: "+ise.getMessage());
				}
				hidePreloader();
			}
		}, TIMEOUT_ATTEMPT_MILSEC);
	}
	
	/**
	 * Cancels all pending timeouts, swaps the form back in if the views exist, and shows the skip
	 * item again.
	 */
	private void hidePreloader() {
		Log.TRACE(TAG, "cancelPreloader");
		timeoutHandler.removeCallbacksAndMessages(null);
		if (preloaderLayout != null && rootLayout != null) {
			preloaderLayout.setVisibility(View.GONE);
			rootLayout.setVisibility(View.VISIBLE);
		}
		// Casts getActivity to the registration activity, so it must be attached to one.
		if (((OncamMobileRegistrationActivity) getActivity()).skipMenuItem != null) {
			((OncamMobileRegistrationActivity) getActivity()).skipMenuItem.setVisible(true);
		}
	}
	
	private Fragment pendingFragment;
	
	/**
	 * Handles getMobileToken replies. Each method hops to the UI thread with runOnUiThread before
	 * touching views or attemptCounter, and drops the reply if the fragment has no activity.
	 */
	private class MobileTokenCallback extends IOncamHTTPResponse.Stub {
		private int attemptNumber;
		
		public MobileTokenCallback(int attempt) {
			attemptNumber = attempt;
		}
		
		@Override
		public void onResult(boolean success, HTTPObject res, Bundle extras)
				throws RemoteException {
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: "+attemptNumber+", currentAttempt: "+attemptCounter);
					if (attemptNumber == attemptCounter) {
						// The success flag is not read. A missing token or any token other than
						// the in-use message goes to the code screen.
						if (extras != null && extras.getString("token", "").equals(NUMBER_IN_USE_MESSAGE)) {
							Log.DEBUG(TAG, "Number already in use.");
							NumberInUseDialogFragment dialog = NumberInUseDialogFragment.newInstance();
							try {
								dialog.show(getFragmentManager(), "number_in_use_popup");
							}
							catch (IllegalStateException ise) {
								Log.DEBUG(TAG, "Number in use popup not shown: the activity isn't in foreground. Exception: "+ise.getMessage());
							}
							hidePreloader();
						}
						else {
							Log.DEBUG(TAG, "Success getting mobile token.");
							timeoutHandler.removeCallbacksAndMessages(null);
							tokenReceived = true;
							Intent codeScreenIntent = new Intent(getActivity(), OncamVerificationCodeActivity.class);
							// Clearing the task leaves no way back to this screen.
							codeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(codeScreenIntent);
						}
					}
				}
			});
		}
		
		@Override
		public void onBulkResult(boolean success, HTTPObject[] res, Bundle extras) throws RemoteException
		{
			// Starts the code screen directly, with no attempt check and no hop to the UI thread.
			startActivity(new Intent(getActivity(), OncamVerificationCodeActivity.class));
		}

		@Override
		public void onError(ParcelableException e) throws RemoteException
		{
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: "+attemptNumber+", currentAttempt: "+attemptCounter);
					// Only the current attempt restores the form, but every error is printed and
					// passed to exceptionTrap.
					if (attemptNumber == attemptCounter) {
						Log.ERROR(TAG, "Error getting mobile token.");
						hidePreloader();
					}
					e.getException().printStackTrace();
					OncamApplication.exceptionTrap(e.getException());
				}
			});
		}
	}
	
	/**
	 * Handles loginPhone replies. It matches MobileTokenCallback except for three things: an error
	 * is any token starting with "ERROR", the dialog shows the translated token, and success
	 * passes a LoginViaSMS extra on.
	 */
	private class LoginViaSmsCallback extends IOncamHTTPResponse.Stub {
		private int attemptNumber;
		
		public LoginViaSmsCallback(int attempt) {
			attemptNumber = attempt;
		}
		
		@Override
		public void onResult(boolean success, HTTPObject res, Bundle extras)
				throws RemoteException {
			UiUtils.printBundle("PG: LoginViaSMS: PhoneLogin: onResult: extra: ", extras);
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: "+attemptNumber+", currentAttempt: "+attemptCounter);
					if (attemptNumber == attemptCounter) {
						if (extras != null && extras.getString("token", "").startsWith("ERROR")) {
							Log.DEBUG(TAG, "Number already in use.");
							
							// The same token that matched the "ERROR" prefix is translated for
							// display.
							String token = extras.getString("token", "");
							MessageDialog dialog = MessageDialog.newInstance();
							dialog.setMessage(UiUtils.getTranslatedWSMessage(token));
							try {
								dialog.show(getFragmentManager(), "number_in_use_popup");
							}
							catch (IllegalStateException ise) {
								Log.DEBUG(TAG, "Message popup not shown: the activity isn't in foreground. Exception: "+ise.getMessage());
							}
							
							hidePreloader();
						}
						else {
							Log.DEBUG(TAG, "Success getting mobile token.");
							timeoutHandler.removeCallbacksAndMessages(null);
							tokenReceived = true;
							Intent codeScreenIntent = new Intent(getActivity(), OncamVerificationCodeActivity.class);
							codeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							// Passes the SMS-login path on to the code screen.
							codeScreenIntent.putExtra("LoginViaSMS", true);
							startActivity(codeScreenIntent);
						}
					}
				}
			});
		}
		
		@Override
		public void onBulkResult(boolean success, HTTPObject[] res, Bundle extras) throws RemoteException
		{
			UiUtils.printBundle("PG: LoginViaSMS: PhoneLogin: onBulkResult: extra: ", extras);
			// As in MobileTokenCallback, this opens the code screen with no attempt check.
			startActivity(new Intent(getActivity(), OncamVerificationCodeActivity.class));
		}

		@Override
		public void onError(ParcelableException e) throws RemoteException
		{
			UiUtils.logLn("PG: LoginViaSMS: PhoneLogin: onError: e: "+e);
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: "+attemptNumber+", currentAttempt: "+attemptCounter);
					// A stale error still reaches exceptionTrap but leaves the UI alone.
					if (attemptNumber == attemptCounter) {
						Log.ERROR(TAG, "Error getting mobile token.");
						hidePreloader();
					}
					e.getException().printStackTrace();
					OncamApplication.exceptionTrap(e.getException());
				}
			});
		}
	}
	
	/**
	 * Moves the app's state machine to logOffState, passing the activity, and does nothing when
	 * the fragment is detached.
	 */
	class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v)
		{
			FragmentActivity activity = getActivity();
			if (activity != null) {
				OncamApplication.getInstance().getFSM().goTo(AppStateMachine.logOffState,
						new Object[] { activity });
			}
		}
	}
}
