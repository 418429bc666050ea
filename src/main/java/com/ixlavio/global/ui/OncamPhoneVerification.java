/*
 * Lets the user pick a country and type a phone number, then asks the app service for a mobile
 * token and moves on to the token-validation screen. onCreate only looks up views. onPostCreate
 * wires the listeners, fills the country list from CommonUtils.readIsoList and preselects a
 * country from the network country ISO through lookupCountry. The dialCode field is shared state:
 * the preselection or a list tap sets it, and the OK check, the heading and the token request read
 * it. One layout switches between a phone-entry view and a country-list view through
 * showPhoneEntry and showCountryList, and onBackPressed leaves the list before it closes the
 * screen.
 */
package com.ixlavio.global.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.country.Country;
import com.ixlavio.global.country.CountryAdapter;
import com.ixlavio.global.country.CountryDatabase;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamTokenValidation;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class OncamPhoneVerification extends ChatRenderer {
   
    private EditText phoneNumberField;
    private TextView countryText;
    private TextView headingText;
    private ProgressBar progressBar;
    /**
     * Request code used when MobileTokenCallback starts OncamTokenValidation; onActivityResult
     * acts only on this code.
     */
    public static final int REQUEST_TOKEN_VALIDATION = 1;
    private Button okButton, skipButton;
    private View dividerView;

    /**
     * Layout groups that showPhoneEntry and showCountryList switch between GONE and VISIBLE;
     * onBackPressed tests listLayout's visibility to tell which view is showing.
     */
    private LinearLayout listLayout, countryLabelLayout,numberLabelLayout, countryNameLayout, numberLayout;
    private RelativeLayout headerLayout;
    ListView countryListView;
    private EditText searchField;
    /**
     * Public and static, so each onPostCreate replaces it with the list read there; item clicks
     * index into it by list position.
     */
    public static List<Country> countryList=new ArrayList<Country>();
    /**
     * Holds "+" plus the country code, e.g. code "44" gives "+44". It stays empty until a country
     * is preselected or tapped, and then the OK check asks for a country.
     */
    String dialCode="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.ph_verification);    
        phoneNumberField = (EditText) findViewById(R.id.phnumber);
        searchField = (EditText) findViewById(R.id.search);
        countryText = (TextView) findViewById(R.id.Country);
        progressBar = (ProgressBar) findViewById(R.id.loader);
        countryListView = (ListView) findViewById(R.id.myListView);
        headingText = (TextView)  findViewById(R.id.Heading);  
        headerLayout = (RelativeLayout)  findViewById(R.id.layout_header);  
        listLayout = (LinearLayout)  findViewById(R.id.layout_list);  
        countryLabelLayout = (LinearLayout)  findViewById(R.id.layout_test_before_country_name); 
        countryNameLayout = (LinearLayout)  findViewById(R.id.layout_country_name);
        numberLabelLayout = (LinearLayout)  findViewById(R.id.layout_text_before_number); 
        numberLayout = (LinearLayout)  findViewById(R.id.layout_number);
        dividerView =   findViewById(R.id.line);
        okButton   = (Button)    findViewById(R.id.ok);
        skipButton   = (Button)    findViewById(R.id.skp);
    }
   
   
    @Override    
    public void onPostCreate(Bundle savedInstanceState) {        
        super.onPostCreate(savedInstanceState);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {               
                // Both checks use a trimmed length under 2, so an empty dialCode or a lone "+"
                // fails the first and a one-character number fails the second; only input that
                // passes both reaches requestVerificationCode.
                if(dialCode.trim().length()<2)
                    showMessage(R.string.select_country_prompt);
                else if (phoneNumberField.getText().toString().trim().length()<2)
                    showMessage(R.string.enter_phoneno_prompt);
                else {
                    requestVerificationCode();
                }
            }
        });
    
        // Refreshes the heading on every keystroke, so it shows the dial code and number as they
        // are typed.
        phoneNumberField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count){
                refreshHeading();
            }  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}            
        });
        
        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // The keyboard's Done action reuses the OK button's checks through performClick;
                // it returns true when a click listener ran, which consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE ) {
                    return okButton.performClick();
                }
                return false;
            }
        });
        
        // Skip goes through onBackPressed, so while the country list is showing it returns to
        // phone entry instead of closing.
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtils.hideSoftKeyboard(OncamPhoneVerification.this, phoneNumberField);
                onBackPressed();
            }
        });
        
        
        countryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   
                showCountryList();
            }
        }); 

        // The same list object backs the adapter and the static countryList that item clicks read.
        ArrayList<Country> countryData = CommonUtils.readIsoList(getApplicationContext());
        countryList=countryData;
        final CountryAdapter adapter = new CountryAdapter(OncamPhoneVerification.this,countryData);
        countryListView.setAdapter(adapter);


        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // Passes each change in the search text to the adapter's filter, which narrows the
               // rows the list shows.
               adapter.getFilter().filter(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
                // Takes the name and code of the row at the tapped position from countryList,
                // updates the heading with the new dial code, hides the keyboard and returns to
                // phone entry.
                countryText.setText(countryList.get(position).getName());
                dialCode = "+"+countryList.get(position).getCode();
                refreshHeading();
                UiUtils.hideSoftKeyboard(OncamPhoneVerification.this, phoneNumberField);
                showPhoneEntry();
            }
        });

        // Preselects a country from the network's country ISO. lookupCountry returns "name,code"
        // or null, so cc[0] becomes the country label and cc[1] the dial code. On null the label
        // stays as laid out and dialCode stays empty.
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String twoLetterISO = telephoneManager.getNetworkCountryIso();
        String countryCodes = lookupCountry(twoLetterISO);
        if (countryCodes != null) {
            String[] cc = countryCodes.split(",");
            countryText.setText(cc[0]);
            dialCode = "+"+cc[1];
        }
   }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUEST_TOKEN_VALIDATION:
            // forward result to parent
            setResult(resultCode);
    
            switch (resultCode) {
            case Activity.RESULT_OK:
                finish();
                break;    
            case Activity.RESULT_FIRST_USER:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * A blank number shows the generic header string; otherwise the heading is dialCode, a space
     * and the number, trimmed, e.g. "+44" and "12345" give "+44 12345".
     */
    private void refreshHeading() {
        String pNum = phoneNumberField.getText().toString();
        String headingContent = pNum.trim().isEmpty() ?
                getString(R.string.mobile_verification_header) : ((dialCode+" "+pNum).trim());
        headingText.setText(headingContent);
        
    }
    
    
    /**
     * The trimmed number is joined to dialCode with no separator before validation, e.g. "+44" and
     * "12345" give "+4412345". If the check fails, a toast is shown and no dialog opens.
     */
    public void requestVerificationCode() {
        final String phoneNumber = phoneNumberField.getText().toString().trim();
        
        if(!CommonUtils.isValidPhoneNumber(dialCode+ phoneNumber)) {
            UiUtils.showToast(OncamPhoneVerification.this, R.string.invalid_phonenumber_alert);
            return;
        } 
            
        // The dialog cannot be dismissed by the back key or an outside tap; Edit only closes it
        // and leaves the fields unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.number_confirm_title)+" "+phoneNumber)
                .setMessage(R.string.number_confirm_prompt)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // On Yes the progress bar is shown and the full number is stored as the
                        // session's secondary token before getMobileToken is called. The bar is
                        // hidden again either in the catch below or by MobileTokenCallback.
                        progressBar.setVisibility(View.VISIBLE);
                        UiUtils.hideSoftKeyboard(OncamPhoneVerification.this, phoneNumberField);
                        OncamSession session = OncamApplication.getInstance().getSession();
                        session.setSecondaryToken(dialCode + phoneNumber);
                        
                        try {
                            OncamApplication.getInstance().getService().getMobileToken(session, new MobileTokenCallback() );
                        } catch (Exception e) {
                            progressBar.setVisibility(View.GONE);
                            OncamApplication.exceptionTrap(e);
                        }
                    }
                })
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
    

 @SuppressWarnings("deprecation")
    private void showMessage(int res) {
        // When this activity is embedded in a parent, the dialog is built on the parent; otherwise
        // it is built on this activity.
        Activity activity = (getParent() == null) ? this : getParent();    
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(res)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        builder.create().show();
    }

    /**
     * Binder callback for the token request, so its methods may run off the UI thread. onResult
     * hides the progress bar and starts the validation screen each time it is called; it does not
     * read the success flag or the response.
     */
    private class MobileTokenCallback extends IOncamHTTPResponse.Stub {
           public void onResult(final boolean success, HTTPObject response,
               Bundle extra) throws RemoteException {
               
               // View changes and startActivityForResult are posted to the UI thread because the
               // callback can arrive on a binder thread.
               runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    Intent intent = new Intent(OncamPhoneVerification.this, OncamTokenValidation.class);
                    startActivityForResult(intent, REQUEST_TOKEN_VALIDATION);
                }
           });
      }
    
       /**
        * Bulk results are accepted with an empty body.
        */
       public void onBulkResult(boolean success, HTTPObject[] responses, Bundle extra) throws RemoteException {};
       /**
        * Errors are passed to exceptionTrap and the progress bar is hidden. No screen is opened
        * from this path.
        */
       public void onError(ParcelableException exception) throws RemoteException {
           exception.getException().printStackTrace();
           OncamApplication.exceptionTrap(exception.getException());
           runOnUiThread(new Runnable() {
               public void run() {
                   progressBar.setVisibility(View.GONE);
               }
           });
        }
    }
    
    

    
    
    /**
     * Reads every row of the iso_code table into Country objects. getInstance is called first so
     * that the static CountryDatabase.database is set up before it is queried. Column 0 is the
     * name, unless isChinaLocaleToKeep holds and the name comes from chinese_country_name; that
     * choice is made only when column 0 is non-null. Column 1 gives the dial code and column 2 the
     * code. A null column leaves that field unset, but the row is still added.
     */
    public ArrayList<Country> loadIsoList() {
        ArrayList<Country> countryData = new ArrayList<Country>();
        CountryDatabase.getInstance(this); 
        Cursor cursor = CountryDatabase.database.query("iso_code", null, null, null, null, null, null);
        int column_index = cursor.getColumnIndex("chinese_country_name");
        while (cursor.moveToNext()) {
            Country country = new Country();
            if(cursor.getString(0)!=null){
                if(CommonUtils.isChinaLocaleToKeep(this))
                    country.setName(cursor.getString(column_index).toString());
                else    country.setName(cursor.getString(0).toString());
            }
            if(cursor.getString(1)!=null)
                country.setDialCode(cursor.getString(1).toString());
            if(cursor.getString(2)!=null)
                country.setCode(cursor.getString(2).toString());
            countryData.add(country);
        }
        
        cursor.close();
        return countryData;
    }
    
    /**
     * Scans every row and compares column 1 with the given ISO, ignoring case. Because the loop
     * does not stop, the last matching row wins and yields column 0 and column 2 joined by a
     * comma. If no row matches, it returns null. twoLetterISO must not be null.
     */
    public String lookupCountry(String twoLetterISO){
    
        String countryCodes = null;
        CountryDatabase.getInstance(this); 
        Cursor cursor = CountryDatabase.database.query("iso_code", null, null, null, null, null, null);     
        while(cursor.moveToNext()){
            if(cursor.getString(1)!=null){
               if(twoLetterISO.equalsIgnoreCase(cursor.getString(1).toString()))
                   countryCodes =  cursor.getString(0)+","+cursor.getString(2);
            }
        }
        cursor.close();
        return countryCodes;
    }

    @Override
    public void onBackPressed() {
    
        // Back from the country list returns to phone entry; from phone entry it cancels and
        // closes the screen.
        if( listLayout.getVisibility()== View.VISIBLE) 
            showPhoneEntry();
        else{
                setResult(RESULT_CANCELED);
                finish();
            }
    }
    
    /**
     * Reverses showCountryList view for view; the skip button is left alone by both methods, and a
     * view added to one method needs the opposite setting in the other.
     */
    public void showPhoneEntry(){
        
        listLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE); 
        countryLabelLayout.setVisibility(View.VISIBLE);
        countryNameLayout.setVisibility(View.VISIBLE);
        numberLabelLayout.setVisibility(View.VISIBLE);
        numberLayout.setVisibility(View.VISIBLE);
        phoneNumberField.setVisibility(View.VISIBLE); 
        countryText.setVisibility(View.VISIBLE);  
        okButton.setVisibility(View.VISIBLE);  
        dividerView.setVisibility(View.VISIBLE);
    }
    
    public void showCountryList(){
        
        listLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE); 
        countryLabelLayout.setVisibility(View.GONE);
        countryNameLayout.setVisibility(View.GONE);
        numberLabelLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        phoneNumberField.setVisibility(View.GONE); 
        countryText.setVisibility(View.GONE);  
        okButton.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        
    }
}
