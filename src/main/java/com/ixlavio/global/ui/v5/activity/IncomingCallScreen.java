/*
 * Presents an incoming-call screen that wakes and unlocks the device, shows the caller name from
 * the intent and plays a looping ringtone for up to 60 seconds. Answering starts the app's launch
 * activity with the call extras copied from the incoming intent. Declining, the timeout, the
 * overlay closing, or a "livecall_end" broadcast for the same call id all finish the screen.
 * onDestroy then stops the ringtone and timer, re-enables the keyguard, unregisters the receiver
 * and stops the overlay.
 */
package com.ixlavio.global.ui.v5.activity;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.base.NoTitleXmppActivity;
import com.ixlavio.global.ui.v5.components.CallOverlay;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.UiUtils;

public class IncomingCallScreen extends NoTitleXmppActivity {

	private ImageView answerButton, declineButton, muteButton;
	private TextView callerNameView;
	private String callerName;
	private String callerOncamId;
	private Intent answerIntent;
	private CountDownTimer timeoutTimer;
	private MediaPlayer ringtone;
	private CallOverlay overlay;
	private KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Created with the activity, registered at the end of onCreate and unregistered in onDestroy.
	 */
	private CallEndReceiver callEndReceiver = new CallEndReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_oncam_incoming_group_call_fragment);

		Window window = getWindow();
		// These window flags let the screen appear over the lock screen, turn the display on and
		// keep it on while the activity is visible.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is released straight
		// away, leaving the window flags to keep the display on.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, getLocalClassName());
		wl.acquire();
		if(wl.isHeld()) {
			wl.release();
		}

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard is disabled only when the device is in restricted input mode, and the lock
		// is kept so onDestroy can re-enable it.
		if(km.inKeyguardRestrictedInputMode()) {
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock(getLocalClassName());
			kl.disableKeyguard();
			keyguardLock = kl;
		}

		initOverlay();
		// findViews must run before setClickListeners and before the caller name is set below, or
		// those calls would use null views.
		findViews();
		setClickListeners();
		startRinging();
		Intent i = getIntent();
		callerName = i.getStringExtra("fullName");
		// The "callid" extra is kept as the id that the end-call receiver matches against.
		callerOncamId = i.getStringExtra("callid");
		callerNameView.setText(callerName);

        PackageManager manager = getPackageManager();
        // Built up front so the answer button only has to launch it. The extras are copied from
        // the incoming intent, except source, which is replaced.
        answerIntent = manager.getLaunchIntentForPackage(getPackageName());
        answerIntent.putExtra("userid", i.getStringExtra("userid"));
        answerIntent.putExtra("username", i.getStringExtra("username"));
        answerIntent.putExtra("callid", i.getStringExtra("callid"));
        answerIntent.putExtra("gcm_parameter", i.getBooleanExtra("gcm_parameter", false));
        answerIntent.putExtra("push_notification_clicked", i.getBooleanExtra("push_notification_clicked", false));
        answerIntent.putExtra("source", "IncomingCallScreen");

        CommonUtils.registerAppReceiver(this, callEndReceiver, new IntentFilter("livecall_end"));
	}

	private void findViews() {
		answerButton = (ImageView) findViewById(R.id.answer_button);
		declineButton = (ImageView) findViewById(R.id.decline_button);
		callerNameView = (TextView) findViewById(R.id.text_caller_name);
		muteButton = (ImageView) findViewById(R.id.img_mute);
	}

	private void setClickListeners() {
		answerButton.setOnClickListener(new ButtonClickListener());
		declineButton.setOnClickListener(new ButtonClickListener());
		muteButton.setOnClickListener(new ButtonClickListener());
	}

	private void startRinging() {
		ringtone = MediaPlayer.create(IncomingCallScreen.this, R.raw.ring4d);
		ringtone.setLooping(true);
		// Ticks every 50 ms do nothing; only onFinish matters, closing the screen after 60 000 ms,
		// and onDestroy then stops the ringtone.
		timeoutTimer = new CountDownTimer(60000, 50) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				finish();
			}
		};
		timeoutTimer.start();
		ringtone.setAudioStreamType(AudioManager.STREAM_MUSIC);
		ringtone.start();
	}

	@Override
	protected void onDestroy() {
		// Cleanup steps are separate so a failure in one does not skip the others; receiver and
		// overlay errors are only printed.
		super.onDestroy();

		stopRinging();
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		try {
			unregisterReceiver(callEndReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (overlay != null) {
				overlay.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Cancels the timeout and stops and releases the player. Because ringtone is set to null, a
	 * second call leaves the player alone.
	 */
	public void stopRinging() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}

		if (ringtone != null) {
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
			ringtone.release();
			ringtone = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initOverlay() {
		overlay = new CallOverlay(this);
		// Closing the overlay finishes this screen; opening it has no effect.
		overlay.setListener(new CallOverlay.CallOverlayListener() {
			@Override
			public void onClosed() {
				IncomingCallScreen.this.finish();
			}

			@Override
			public void onOpened() {
				// Do nothing here
			}
		});
		overlay.start();
	}

	/**
	 * Pauses or resumes the ringtone and swaps the icon to match.
	 */
	private void toggleMute() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (ringtone != null) {
			// Toggles playback: a playing ringtone is paused and shows the muted icon, while a
			// paused one resumes and shows the volume icon. After stopRinging the button does
			// nothing.
			if (ringtone.isPlaying()) {
				ringtone.pause();
				muteButton.setImageResource(R.drawable.ic_volume_off);
			} else {
				ringtone.start();
				muteButton.setImageResource(R.drawable.ic_volume_up);
			}
		}
	}

	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Answer launches the prepared intent and closes this screen; decline only closes it.
			if (id == R.id.answer_button) {
				startActivity(answerIntent);
				finish();

			} else if (id == R.id.decline_button) {
				finish();

			} else if (id == R.id.img_mute) {
				toggleMute();

			}
		}
	}

	private class CallEndReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            UiUtils.logLn("PG: SDK: OncamCallManager: CallBroadCastReciever: onReceive: 0");
			String action = intent.getAction();
			// Only an end broadcast whose private_call_id equals this screen's call id closes it.
			// For example, an end for call "A" leaves a screen ringing for call "B" open, and a
			// missing id is ignored.
			if(action.equalsIgnoreCase("livecall_end")) {
                String privateCallId = intent.getStringExtra("private_call_id");
                if(privateCallId == null || !privateCallId.equals(callerOncamId)) {
                    return;
                }
				finish();
			} else if(action.equalsIgnoreCase("share_to_join_call")) {

			}
		}

	}
}
