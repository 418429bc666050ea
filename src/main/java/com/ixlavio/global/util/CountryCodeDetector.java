package com.ixlavio.global.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Finds the device's country (ISO code, lower case) from the mobile network, else the SIM, else
 * the locale, off the caller's thread; the listener is called on a worker thread, so it may do
 * blocking work (push registration).
 */
public class CountryCodeDetector {
	private static final String TAG = "CountryCodeDetector";

	public interface CountryCodeListener {
		/** countryCode: ISO country or null; mcc/mnc: the operator's codes, -1 when unknown. */
		void onResult(String countryCode, int mcc, int mnc);
	}

	private final Context context;
	private final CountryCodeListener listener;

	public CountryCodeDetector(Context context, CountryCodeListener listener) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.listener = listener;
	}

	public void detect() {
		AsyncNetworkThread.getInstance("_country").post(new Runnable() {
			@Override
			public void run() {
				String country = null;
				String operator = null;
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					try {
						country = tm.getNetworkCountryIso();
						operator = tm.getNetworkOperator();
						if (country == null || country.length() == 0) {
							country = tm.getSimCountryIso();
							operator = tm.getSimOperator();
						}
					} catch (RuntimeException e) {
						Log.WARNING(TAG, "telephony unavailable: " + e);
					}
				}
				if (country == null || country.length() == 0) {
					country = Locale.getDefault().getCountry();
				}
				country = country == null || country.length() == 0 ? null : country.toLowerCase(Locale.US);
				int mcc = -1, mnc = -1;
				if (operator != null && operator.length() >= 5) {
					mcc = CommonUtils.toInt(operator.substring(0, 3));
					mnc = CommonUtils.toInt(operator.substring(3));
				}
				Log.DEBUG(TAG, "country " + country + " mcc " + mcc + " mnc " + mnc);
				listener.onResult(country, mcc, mnc);
			}
		});
	}

	public void start() {
		detect();
	}
}
