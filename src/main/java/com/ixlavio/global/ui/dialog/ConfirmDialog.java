package com.ixlavio.global.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlavio.global.R;

/**
 * Asks the user to agree to the app's policy. Agreeing calls onConfirm; the cancel button, Back
 * or a touch outside all call onCancel.
 */
public class ConfirmDialog extends AlertDialog {

	public interface ConfirmDialogListener {
		void onConfirm();
		void onCancel();
	}

	private ConfirmDialogListener listener;

	public ConfirmDialog(Context context) {
		super(context);
		setTitle(R.string.v5ui_confirm_title);
		setMessage(context.getString(R.string.agree_with_policy));
		setButton(BUTTON_POSITIVE, context.getString(R.string.v5ui_agree), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
		// Cancelling goes through the cancel listener, so every way out reports onCancel once.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}

	public void setListener(ConfirmDialogListener listener) {
		this.listener = listener;
	}
}
