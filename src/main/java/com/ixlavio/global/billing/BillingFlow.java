/*
 * Drives one in-app purchase through IabHelper and reports the outcome to a BillingCallback. The
 * constructor creates the helper and starts setup. startPurchase calls consumeAsync, and its
 * callback launches the purchase flow with the user id as payload. The purchase callback checks
 * that payload, records monthly or single purchases and hands the order id, current time and plan
 * type to the listener. Activity results reach the helper only through handleActivityResult, and
 * destroy disposes the helper.
 */
package com.ixlavio.global.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.billing.util.IabHelper;
import com.ixlavio.global.billing.util.IabResult;
import com.ixlavio.global.billing.util.Purchase;
import com.ixlavio.global.util.TimeUtils;

public class BillingFlow {
	
	static final String TAG = "OncamGoogleIAPFlow";
    
    public static final String MONTHLY_SKU = "monthly";
    public static final String SINGLE_SKU = "single";
    
    // Request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    // The helper object
    IabHelper iabHelper;
    
    Activity activity;
    
    private String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
    private BillingCallback listener;
    
    /**
     * The context must be an Activity, since the cast throws ClassCastException otherwise; both
     * the helper and the alert dialogs use it.
     */
    public BillingFlow(Context context, BillingCallback listener) {
    	Log.d(TAG, "Creating IAB helper.");
        this.listener = listener;
    	this.activity = (Activity)context;
    	iabHelper = new IabHelper(activity, publicKey);
    	iabHelper.enableDebugLogging(true);
    	
    	Log.d(TAG, "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup shows an alert but does not call the listener, so onFailed is
                // never raised from here.
                if (!result.isSuccess()) {
                    reportError("Problem setting up in-app billing: " + result);
                    return;
                }

                if (iabHelper == null) return;

                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }
    
    /**
     * Passes the activity result, including the request code the flow was launched with
     * (RC_REQUEST), to the helper and returns the helper's answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The purchase itself starts only when the consume callback runs, because launchPurchaseFlow
     * is called from consumeFinishedListener and not from here.
     */
    public void startPurchase(String sku) {
    	iabHelper.consumeAsync(sku, consumeFinishedListener);
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // After destroy the helper is null, so a late callback ends here without calling the
            // listener at all.
            if (iabHelper == null) return;

            if (result.isFailure()) {
            	listener.onFailed();
                return;
            }

            // Order matters: a failed result reports onFailed before the payload is checked, and a
            // payload mismatch also shows an alert before onFailed.
            if (!verifyPurchase(purchase)) {
            	reportError("Error purchasing. Authenticity verification failed.");
                listener.onFailed();
                return;
            }

            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals(MONTHLY_SKU)) {
            	Log.d(TAG, "Purchased monthly plan.");
            	iabHelper.recordPurchase(purchase, null);
            }
            else if (purchase.getSku().equals(SINGLE_SKU)) {
            	Log.d(TAG, "Purchased Single call.");
            	iabHelper.recordPurchase(purchase, null);
            }
            
            // Any SKU that passes verification reaches this point, including ones matching neither
            // constant; for example sku "monthly" gives plan "monthly", while an unknown sku gives
            // an empty plan from toPlanType.
            String cardToken = purchase.getOrderId();
            long cardExpiryTimestamp = TimeUtils.currentTimeSeconds();
            String planType = toPlanType(purchase.getSku());
            
            listener.onPurchaseVerified(cardToken, cardExpiryTimestamp, planType);
        }
    };
    
    // Called when consumption is complete; starts the purchase flow
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(String SKU, IabResult result) {
        	// The user id sent here as payload is the value verifyPurchase compares against, so
        	// both come from getUserIdentifier; the flow is launched whatever the consume result.
        	String userId = getUserIdentifier();
        	iabHelper.launchPurchaseFlow(activity, SKU, RC_REQUEST, purchaseFinishedListener, userId);
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyPurchase(Purchase purchase) {
    	// Passes only when the payload equals the session's user id as a string, for example user
    	// id 42 needs payload "42".
    	return purchase.getDeveloperPayload().equals(getUserIdentifier());
    }
    
    private String toPlanType(String sku) {
    	if (sku.equals(SINGLE_SKU))
    		return "single";
    	
    	if (sku.equals(MONTHLY_SKU))
    		return "monthly";
    	
    	return "";
    }
    
    private String getUserIdentifier() {
    	return String.valueOf(OncamApplication.getInstance().getSession().getUserId());
    }
    
	/**
	 * Nulling iabHelper is what the setup and purchase callbacks test, so they stop doing work
	 * after disposal.
	 */
	public void destroy() {
        Log.d(TAG, "Destroying helper.");
        if (iabHelper != null) {
        	iabHelper.dispose();
        	iabHelper = null;
        }
        if (activity != null)
        	activity = null;
    }
	
    void reportError(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        showAlert(message);
    }

    /**
     * Builds a dialog on the stored activity with a single OK button that closes it without a
     * handler.
     */
    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
