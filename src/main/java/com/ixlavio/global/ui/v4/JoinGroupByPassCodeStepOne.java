/*
 * Reads a pass code from a one-field form, sends it to the server as an XMPP ad-hoc command on the
 * shared network thread, and waits for the answer as a broadcast. The code is remembered when it
 * is sent, so the broadcast receiver can forward it with the found group to step two. The receiver
 * is registered only between onResume and onPause. An invalid code only shows a toast and leaves
 * the user on this screen.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixlavio.global.R;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * First step of joining a group by pass code: the code is looked up on the server (ad-hoc
 * command 'qrgroup'); the group found arrives as the QRGroupJoinedList broadcast ("groupId",
 * "groupName", "groupURL") and step two shows it; QRGroupInvalid means no group has that code.
 */
public class JoinGroupByPassCodeStepOne extends OncamFragmentBaseActivity {

	private static final String TAG = JoinGroupByPassCodeStepOne.class.getSimpleName();

	private EditText passCodeInput;
	/**
	 * Last code sent; a second lookup overwrites it, so step two gets the most recent code,
	 * whichever answer arrives.
	 */
	private String passCode;

	private final BroadcastReceiver groupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("QRGroupInvalid".equals(intent.getAction())) {
				Toast.makeText(JoinGroupByPassCodeStepOne.this, R.string.v4x_invalid_pass_code, Toast.LENGTH_SHORT).show();
				return;
			}
			// Any broadcast that is not QRGroupInvalid is taken as a found group; missing extras
			// reach step two as null.
			startActivity(new Intent(JoinGroupByPassCodeStepOne.this, JoinGroupByPassCodeStepTwo.class)
					.putExtra("groupId", intent.getStringExtra("groupId"))
					.putExtra("groupName", intent.getStringExtra("groupName"))
					.putExtra("groupURL", intent.getStringExtra("groupURL"))
					.putExtra("passCode", passCode));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		passCodeInput = new EditText(this);
		passCodeInput.setHint(R.string.v4x_pass_code_hint);
		passCodeInput.setSingleLine(true);
		root.addView(passCodeInput);
		Button next = new Button(this);
		next.setText(R.string.v4x_next);
		root.addView(next);
		setContentView(root);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lookUp(passCodeInput.getText().toString().trim());
			}
		});
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.join_private_group);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("QRGroupJoinedList");
		filter.addAction("QRGroupInvalid");
		registerReceiver(groupReceiver, filter);
	}

	@Override
	public void onPause() {
		// Unregistering in onPause mirrors the registration in onResume; answers that arrive while
		// the screen is paused are not received.
		unregisterReceiver(groupReceiver);
		super.onPause();
	}

	private void lookUp(final String code) {
		// A blank or all-space code sends nothing and gives no message.
		if (code.length() == 0) return;
		passCode = code;
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				// The code is XML-escaped, so characters such as < or & cannot break the command
				// element.
				return "<command xmlns='http://jabber.org/protocol/commands' node='qrgroup' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'><field var='passcode'><value>"
						+ StringUtils.escapeForXML(code) + "</value></field></x></command>";
			}
		};
		iq.setTo("storage.chatweb.example");
		iq.setType(IQ.Type.GET);
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				// Without a connection the lookup is only logged, so no broadcast comes and the
				// screen keeps waiting.
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				} else {
					Log.ERROR(TAG, "no xmpp connection");
				}
				return null;
			}
		});
	}
}
