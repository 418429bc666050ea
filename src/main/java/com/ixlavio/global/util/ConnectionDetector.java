package com.ixlavio.global.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;

/**
 * Tells whether the device has a network connection. The context is read only when asked (an
 * Application may create this before its base context is attached).
 */
public class ConnectionDetector {
	private static final String TAG = "ConnectionDetector";
	private final Context context;

	public ConnectionDetector() {
		this(null);
	}

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	private Context context() {
		return context != null ? context : OncamApplication.getContext();
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** As isConnectingToInternet; when not connected it also tells the user so. */
	public boolean checkConnectionWithFailureMessage() {
		if (isConnectingToInternet()) {
			return true;
		}
		Log.WARNING(TAG, "no internet connection");
		final Context ctx = context().getApplicationContext();
		Runnable toast = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.run();
		} else {
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(toast);
		}
		return false;
	}
}
