/*
 * Drives in-app purchases through the billing service. startSetup binds the service and checks
 * support; launchPurchaseFlow starts the buy screen; handleActivityResult turns that screen's
 * result into a Purchase for the listener. consumeAsync reads owned purchases on a worker thread
 * and consumes the matching ones. setupDone and service gate the purchase and consume calls, and
 * the stored request code and listener link a launch to its result. Call startSetup first and
 * dispose last; after dispose, context and service are gone and consume callbacks are dropped.
 */
package com.ixlavio.global.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * The app's in-app billing helper: binds Google Play's billing service (API version 3) through
 * IInAppBillingService, launches the buy flow, checks each returned purchase's RSA signature
 * against the app's public key and consumes owned items. A purchase counts only when the
 * service returns it with a signature that verifies.
 */
public class IabHelper {

    static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Helper-side codes count down from this base; describeResponse finds their text by how far
     * they lie below it.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";
    static final int API_VERSION = 3;

    /**
     * Indexed by the service code, so entry n must describe code n.
     */
    private static final String[] RESPONSE_TEXT = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    /**
     * Indexed by IABHELPER_ERROR_BASE minus the code, so code -1003 reads entry 3.
     */
    private static final String[] HELPER_TEXT = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(String sku, IabResult result);
    }

    boolean debugLog = false;
    /**
     * Set only when the service answers OK to the support check, and cleared by dispose; launch
     * and consume refuse to work while it is false.
     */
    boolean setupDone = false;
    /**
     * Once this is true, a late service connection and pending consume callbacks are ignored.
     */
    boolean disposed = false;
    Context context;
    IInAppBillingService service;
    ServiceConnection serviceConn;
    String signatureBase64;
    /**
     * Consume results are posted through this handler, so consume listeners run on the main
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Inventory inventory = new Inventory();

    // pending purchase flow
    int requestCode;
    String purchasingItemType;
    /**
     * Non-null only while a purchase flow is pending. handleActivityResult clears it before
     * reporting, so each flow's result is delivered at most once.
     */
    OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than the caller's, so the helper does not hold on
        // to an activity.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /** Binds the billing service; the listener hears whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a setup that has already completed blocks a repeat call.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // With the service cleared, later launch and consume calls report billing
                // unavailable.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is dropped without calling the listener.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failed remote call becomes the helper's remote-exception code, which the
                    // listener receives with the error message.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any code other than OK leaves setupDone false, so launches and consumes keep
                // reporting billing unavailable.
                if (response == BILLING_RESPONSE_RESULT_OK) setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                }
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        // Naming the package makes the intent explicit, which bindService requires for service
        // intents on newer Android versions.
        intent.setPackage(VENDING_PACKAGE);
        boolean bound = false;
        try {
            bound = context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot bind billing service: " + e);
        }
        // A bind that is refused or throws is reported right away, before startSetup returns,
        // instead of through onServiceConnected.
        if (!bound) {
            serviceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        // Unbinds only when startSetup left a connection; a failed bind has already set
        // serviceConn to null.
        if (serviceConn != null && context != null) {
            try {
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Service was not bound: " + e);
            }
        }
        // setupDone was cleared above, so launch and consume return early before they would read
        // the now-null context.
        disposed = true;
        context = null;
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    /** Asks the service for a buy intent for sku and starts it; the result comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        // Without setup or a live service, the listener hears the failure at once and no intent
        // starts.
        if (!setupDone || service == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        } else {
            try {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                        ITEM_TYPE_INAPP, extraData);
                // A bundle without RESPONSE_CODE counts as OK here. A null bundle then fails at
                // getParcelable and ends up in the RuntimeException branch below.
                int response = getResponseCode(buyIntentBundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Unable to buy item");
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                    // Stored just before the buy screen starts, so handleActivityResult can match
                    // the screen's result to this flow.
                    this.requestCode = requestCode;
                    this.purchaseListener = listener;
                    this.purchasingItemType = ITEM_TYPE_INAPP;
                    // Returns early: the outcome arrives later through handleActivityResult, not
                    // from this method.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            } catch (RuntimeException e) {
                // Catches a missing PendingIntent or a missing bundle, since both fail above as
                // runtime exceptions.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the service's answer");
            }
        }
        Log.e(TAG, "In-app billing error: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /** Takes the buy activity's result; returns false when the request code is not this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or results that arrive when no flow is pending, are
        // left for the caller to handle.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any listener call, so a repeated result with the same code returns false.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so RESULT_OK on its own leads to the success
        // path.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Even on a success code, the purchase fails when either string is missing, because
            // nothing can be verified.
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // When the signature fails, the parsed purchase still goes to the listener, but with
            // the verification-failed code. Listeners therefore have to check the result code, not
            // just whether the purchase is non-null.
            if (!verifySignature(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The buy screen closed normally, but the service reported an error; its code is
            // passed on unchanged.
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Canceling the buy screen maps to the helper's own cancel code.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes the owned (and verified) purchase of sku, if there is one, on a worker thread, so it
     * can be bought again; the listener hears on the main thread.
     */
    public void consumeAsync(final String sku, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The remote calls inside consume run off the main thread; only the listener call
                // is posted back to it.
                final IabResult result = consume(sku);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After dispose, the result is dropped.
                        if (!disposed && listener != null) listener.onConsumeFinished(sku, result);
                    }
                });
            }
        }, "iab-consume").start();
    }

    IabResult consume(String sku) {
        // Read once into a local, so a disconnect during the loop cannot clear the reference
        // between remote calls.
        IInAppBillingService s = service;
        if (!setupDone || s == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
        try {
            String packageName = context.getPackageName();
            String continueToken = null;
            // Pages through owned purchases using the continuation token until the service returns
            // no further token.
            do {
                Bundle owned = s.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory");
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Both lists must be present; index i pairs each purchase's data with its
                // signature.
                for (int i = 0; dataList != null && signatureList != null && i < dataList.size(); i++) {
                    Purchase p = new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i));
                    // Only purchases of sku whose signature verifies are consumed; all others are
                    // skipped.
                    if (!sku.equals(p.getSku()) || !verifySignature(dataList.get(i), signatureList.get(i))) continue;
                    if (TextUtils.isEmpty(p.getToken())) return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token");
                    int consumed = s.consumePurchase(API_VERSION, packageName, p.getToken());
                    // The first failed consume stops the loop and reports the service's code.
                    if (consumed != BILLING_RESPONSE_RESULT_OK) return new IabResult(consumed, "Error consuming sku " + sku);
                    // Keeps the helper's own inventory in step with what the service now holds.
                    inventory.erasePurchase(sku);
                    logDebug("Consumed " + sku);
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
            // Also returned when no owned purchase matched, so OK does not prove that anything was
            // consumed.
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Nothing left to consume for " + sku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + sku);
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data while consuming " + sku);
        }
    }

    /** Records a verified purchase in an inventory (the helper's own one when inv is null). */
    public void recordPurchase(Purchase purchase, Inventory inv) {
        if (purchase == null) return;
        (inv != null ? inv : inventory).addPurchase(purchase);
        logDebug("Recorded purchase " + purchase.getOrderId() + " of " + purchase.getSku());
    }

    /** Checks the RSA (SHA1withRSA) signature of the purchase JSON against the app's public key. */
    boolean verifySignature(String signedData, String signature) {
        // Any empty input, including a missing public key, fails the check instead of throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
            // The key is read as a Base64 X.509-encoded RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON the service returned, so
            // those bytes must be checked as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // No code in the bundle, or no bundle at all, counts as OK.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // Long codes are narrowed to int.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        // Any other type maps to the bad-response helper code.
        return IABHELPER_BAD_RESPONSE;
    }

    /** Human-readable text for a service or helper response code. */
    public static String describeResponse(int code) {
        if (code <= IABHELPER_ERROR_BASE) {
            // For -1003 the index is 3, which gives "-1003:Purchase signature verification
            // failed". For -1020 the index is 20, past the end of the table, so the generic helper
            // text is returned.
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < HELPER_TEXT.length) return HELPER_TEXT[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Service codes index RESPONSE_TEXT directly: 7 gives "7:Item Already Owned", while 9, or
        // a negative code above the helper range, gives the code followed by ":Unknown".
        if (code < 0 || code >= RESPONSE_TEXT.length) return code + ":Unknown";
        return RESPONSE_TEXT[code];
    }

    void logDebug(String msg) {
        // Writes only after enableDebugLogging(true) has been called.
        if (debugLog) Log.d(TAG, msg);
    }
}
