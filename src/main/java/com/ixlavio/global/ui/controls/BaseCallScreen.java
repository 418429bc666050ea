package com.ixlavio.global.ui.controls;

import android.view.View;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.util.Log;

import org.json.JSONObject;

/**
 * Common state of the incoming-call panels shown inside the live chat: the activity, the call
 * description that came with the push ("gcm_parameter", a JSON object), and the ids and jids the
 * accept and decline IQs are addressed with.
 */
public class BaseCallScreen {

	private static final String TAG = BaseCallScreen.class.getSimpleName();
	protected final OncamLiveChat liveChat;
	protected final OncamLiveChat chat;
	protected final View rootView;
	protected JSONObject callInfo;
	protected JSONObject userInfo;
	/** Jid of the host; its local part is the host's user id. */
	protected String userJid;
	protected long callNumber = -1;
	/** The private call id the caller invited to, and the caller's jid. */
	protected String callerId;
	protected String callerJid;
	protected View loadingView;
	protected View backgroundView;
	protected String currentCallId;

	public BaseCallScreen(OncamLiveChat liveChat, View rootView) {
		this.liveChat = liveChat;
		this.chat = liveChat;
		this.rootView = rootView;
		String json = liveChat.getIntent().getStringExtra("gcm_parameter");
		if (json != null) {
			try {
				callInfo = new JSONObject(json);
				userInfo = callInfo.optJSONObject("userinfo") != null ? callInfo.optJSONObject("userinfo") : callInfo;
			} catch (Exception e) {
				Log.ERROR(TAG, "bad call info " + json, e);
			}
		}
		int hostId = liveChat.getIntent().getIntExtra("host_userId", -1);
		String domain = "@chatweb.example";
		userJid = hostId + domain;
		callerId = liveChat.getIntent().getStringExtra("private_call_id");
		if (callerId == null) {
			callerId = liveChat.callId;
		}
		try {
			callNumber = Long.parseLong(callerId);
		} catch (Exception e) {
			callNumber = -1;
		}
		String forwarder = liveChat.getIntent().getStringExtra("forwarder_id");
		callerJid = (forwarder != null ? forwarder : String.valueOf(hostId)) + domain;
		currentCallId = OncamLiveChat.currentCallId;
		loadingView = rootView.findViewById(R.id.progress_loading);
		if (loadingView == null) {
			loadingView = new View(liveChat);
		}
		backgroundView = liveChat.findViewById(R.id.background);
		if (backgroundView == null) {
			backgroundView = rootView;
		}
	}
}
