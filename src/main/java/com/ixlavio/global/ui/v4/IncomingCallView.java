package com.ixlavio.global.ui.v4;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The overlay the live chat shows when a second call comes in during a call: the caller's picture
 * and name, a caption, ignore and answer buttons, and a ringtone until one is pressed. The call's
 * details are kept in a CallInfo so the offer can be re-opened if the screen goes away.
 */
public class IncomingCallView extends RelativeLayout {

	private static final String TAG = IncomingCallView.class.getSimpleName();

	/** What the incoming call offered, and what became of it. */
	public static class CallInfo {
		public String liveCallId;
		public String peerId;
		public String userName;
		public String description;
		public String pictureUrl;
		public boolean guestList;
		public int phoneType;
		public String liveCallType;
		public String streamId;
		public String groupId;
		public boolean accepted;
		public boolean rejected;
		public boolean expired;
		public boolean groupCall;
	}

	private final CallInfo callInfo = new CallInfo();
	private final ImageView pictureView;
	private final TextView nameView;
	private final TextView captionView;
	private final Button ignoreButton;
	private final Button answerButton;
	private MediaPlayer ringtone;

	public IncomingCallView(Context context) {
		super(context);
		setBackgroundColor(Color.argb(0xD8, 0, 0, 0));
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		pictureView = new ImageView(context);
		nameView = new TextView(context);
		nameView.setTextColor(Color.WHITE);
		captionView = new TextView(context);
		captionView.setTextColor(Color.WHITE);
		LinearLayout buttons = new LinearLayout(context);
		ignoreButton = new Button(context);
		ignoreButton.setText(R.string.livechat_ignore);
		answerButton = new Button(context);
		answerButton.setText(R.string.livechat_answer);
		buttons.addView(ignoreButton);
		buttons.addView(answerButton);
		column.addView(pictureView);
		column.addView(nameView);
		column.addView(captionView);
		column.addView(buttons);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		addView(column, params);
		setVisibility(GONE);
	}

	/** Shows the caller; captionId is the string resource of the caption ("is calling you", ...). */
	public void setCaller(String pictureUrl, String name, int captionId) {
		callInfo.pictureUrl = pictureUrl;
		callInfo.userName = name;
		nameView.setText(name);
		if (captionId != 0) {
			captionView.setText(captionId);
		}
		if (pictureUrl != null && pictureUrl.length() > 0) {
			ImageLoader.getInstance().displayImage(pictureUrl, pictureView);
		} else {
			pictureView.setImageResource(R.drawable.avatar);
		}
	}

	public void setCallDetails(String liveCallId, String userName, String description, String peerId, String groupId,
			boolean guestList, boolean isInviteCall, int phoneType, String streamId, boolean isPublicCall,
			boolean isPreexistingGroupCall, boolean isPublicAllFavoriteCall, boolean isPublicSelectedFavoriteCall) {
		callInfo.liveCallId = liveCallId;
		if (userName != null) {
			callInfo.userName = userName;
		}
		callInfo.description = description;
		callInfo.peerId = peerId;
		callInfo.groupId = groupId;
		callInfo.guestList = guestList;
		callInfo.phoneType = phoneType;
		callInfo.streamId = streamId;
		callInfo.groupCall = isPublicCall || isPreexistingGroupCall || isPublicAllFavoriteCall || isPublicSelectedFavoriteCall;
		callInfo.liveCallType = isPublicCall ? "publiccall" : isPreexistingGroupCall ? "groupcall"
				: isPublicAllFavoriteCall ? "privategroupcallfav" : isPublicSelectedFavoriteCall ? "privategroupcall" : "privatecall";
		if (isInviteCall) {
			captionView.setText(R.string.is_invitingyouto);
		}
	}

	/** The first listener handles ignore, the second answer; each also settles the call's state. */
	public void setButtonListeners(final OnClickListener ignore, final OnClickListener answer) {
		ignoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callInfo.rejected = true;
				ignore.onClick(v);
			}
		});
		answerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callInfo.accepted = true;
				answer.onClick(v);
			}
		});
	}

	public CallInfo getCallInfo() {
		return callInfo;
	}

	/** Makes the overlay visible and starts ringing. */
	public void show() {
		setVisibility(VISIBLE);
		if (ringtone == null) {
			ringtone = MediaPlayer.create(getContext(), R.raw.ring4d);
			if (ringtone != null) {
				ringtone.setLooping(true);
				ringtone.start();
			}
		}
	}

	public void stopRinging() {
		if (ringtone != null) {
			try {
				ringtone.stop();
			} catch (IllegalStateException e) {
				Log.WARNING(TAG, "ringtone not playing");
			}
			ringtone.release();
			ringtone = null;
		}
	}

	/** Stops ringing; an offer released without an answer counts as expired. */
	public void release() {
		stopRinging();
		if (!callInfo.accepted && !callInfo.rejected) {
			callInfo.expired = true;
		}
		setVisibility(GONE);
	}
}
