package com.ixlavio.global.ui.v5.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.Result;
import com.ixlavio.global.R;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.ui.v4.OncamProfileActivity;
import com.ixlavio.global.ui.v5.view.CustomZXingScannerView;
import com.ixlavio.global.util.Log;

/**
 * Scans a user's QR code (MyQrFragment encodes the user id as decimal text) with the camera.
 * Started by the hub (extra "isFromPartyHouse") it returns the id as the int extra "uid":
 * RESULT_OK with the id, or RESULT_OK with -1 for a code that is not a user id; back returns
 * RESULT_CANCELED without data. Started by the v4 screens, it opens the user's profile itself.
 */
public class QRScanActivity extends XmppActivity implements CustomZXingScannerView.ResultHandler {

	private static final String TAG = QRScanActivity.class.getSimpleName();
	public static final String EXTRA_UID = "uid";

	private CustomZXingScannerView scannerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qr_scan_activity);
		scannerView = (CustomZXingScannerView) findViewById(R.id.v5ui_qr_scanner);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is set before the camera starts, so the first frame is decoded.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		String text = rawResult.getText();
		Log.DEBUG(TAG, "Scanned: " + text);
		int uid = parseUserId(text);
		if (getIntent().getBooleanExtra("isFromPartyHouse", false)) {
			setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_UID, uid));
		} else if (uid != -1) {
			startActivity(new Intent(this, OncamProfileActivity.class).putExtra("userid", uid));
		} else {
			Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	/** The user id in the code, or -1 when the text is not a positive number. */
	static int parseUserId(String text) {
		if (text != null) {
			try {
				int id = Integer.parseInt(text.trim());
				if (id > 0) {
					return id;
				}
			} catch (NumberFormatException e) {
				// not a user code
			}
		}
		return -1;
	}
}
