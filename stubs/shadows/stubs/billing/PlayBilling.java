package stubs.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (API version 3), the store app's service that
 * the app binds with "com.android.vending.billing.InAppBillingService.BIND" (the host binds this
 * one for it), with the store's buy screen ({@link BuyScreen}). It answers unpaid: the buy screen
 * ends with an error, no purchase goes through and no item is owned. Only a test may set it to
 * {@link #paid}; then the buy screen returns the purchase, signed as the store signs purchases
 * with a key of its own (made at run time, its public half given to no one), and the item is owned
 * until consumed. Whether a purchase counts is the app's own check.
 */
public class PlayBilling extends Service {

	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	static final int OK = 0, BILLING_UNAVAILABLE = 3, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private static PlayBilling current;

	/** The store on this device. */
	public static PlayBilling current() {
		return current;
	}

	/** Whether a purchase is paid; only a test sets it. */
	public volatile boolean paid;

	/** Owned purchases by token: {sku, purchase JSON, signature}. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private PrivateKey signingKey;

	@Override
	public void onCreate() {
		super.onCreate();
		current = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle b = response(OK);
			b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			synchronized (owned) {
				for (String[] p : owned.values()) {
					if (p[0].equals(sku)) {
						return response(ITEM_ALREADY_OWNED);
					}
				}
			}
			Intent buy = new Intent(PlayBilling.this, BuyScreen.class).putExtra("sku", sku)
					.putExtra("payload", payload).putExtra("package", packageName);
			Bundle b = response(OK);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBilling.this, 0, buy,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = response(OK);
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			synchronized (owned) {
				for (String[] p : "inapp".equals(type) ? owned.values() : new ArrayList<String[]>()) {
					skus.add(p[0]);
					data.add(p[1]);
					signatures.add(p[2]);
				}
			}
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (owned) {
				return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
			}
		}
	};

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	/** The buy screen's answer: an error when unpaid; when paid, the signed purchase, now owned. */
	Intent buy(String sku, String payload, String packageName) throws Exception {
		if (!paid) {
			return new Intent().putExtra("RESPONSE_CODE", ERROR);
		}
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
		if (signingKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			signingKey = generator.generateKeyPair().getPrivate();
		}
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(signingKey);
		s.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		synchronized (owned) {
			owned.put(token, new String[] { sku, json, signature });
		}
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** The store's buy screen: it pays (or not) for the item and ends with the store's answer. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent i = getIntent();
			try {
				setResult(RESULT_OK, current.buy(i.getStringExtra("sku"), i.getStringExtra("payload"),
						i.getStringExtra("package")));
			} catch (Exception e) {
				setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", ERROR));
			}
			finish();
		}
	}
}
