package com.ixlavio.global.ui.controls;

import android.os.CountDownTimer;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;

/**
 * Mutes public call notifications the way MuteDropinsControl mutes drop-ins, in the
 * "public_call_mute" namespace; XmppManager broadcasts the server's answers as
 * Fetched_PublicCallMute (mute, ts) and Updating_PublicCallMute (success or failed, desc).
 */
public class MutePublicCallsControl extends MuteDropinsControl {

	public MutePublicCallsControl(CompoundButton toggle, TextView valueView) {
		super(toggle, valueView);
	}

	@Override
	protected String prefKey() {
		return "publicCallMuted";
	}

	@Override
	protected String namespace() {
		return "public_call_mute";
	}

	@Override
	protected String[] stateActions() {
		return new String[]{"Fetched_PublicCallMute", "Updating_PublicCallMute"};
	}

	@Override
	protected void setAppTimer(CountDownTimer timer) {
		OncamApplication app = OncamApplication.getInstance();
		if (app.getMutePublicCallTimer() != null) app.getMutePublicCallTimer().cancel();
		app.setMutePublicCallTimer(timer);
	}
}
