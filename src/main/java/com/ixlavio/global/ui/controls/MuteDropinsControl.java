package com.ixlavio.global.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.PreferenceStore;

import org.jivesoftware.smack.packet.IQ;

/**
 * Mutes incoming drop-ins for one of the R.array.dropins_list periods (index 0..3: 1 h, 8 h,
 * 24 h, until turned back on) or unmutes them (UNMUTE). The end of the mute is kept in the
 * preference prefKey() as a time in ms (Long.MAX_VALUE: until turned back on, 0: not muted), the
 * server is told through an IQ in namespace() (answered by XmppManager as the stateActions()
 * broadcasts) and an application timer clears the mute when it runs out. While started, the value text shows the time left and server state broadcasts are
 * followed.
 */
public class MuteDropinsControl {

	protected static final String TAG = MuteDropinsControl.class.getSimpleName();

	public static final int UNMUTE = 4;
	private static final long HOUR = 60L * 60L * 1000L;
	private static final long[] DURATIONS = {HOUR, 8 * HOUR, 24 * HOUR, Long.MAX_VALUE};

	protected final CompoundButton toggle;
	protected final TextView valueView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started = false;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			updateText();
			if (started) handler.postDelayed(this, 30000);
		}
	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onServerState(intent);
		}
	};

	public MuteDropinsControl(CompoundButton toggle, TextView valueView) {
		this.toggle = toggle;
		this.valueView = valueView;
	}

	/** Preference holding the mute end time. */
	protected String prefKey() {
		return "dropinMuted";
	}

	/** Namespace of the mute IQ. */
	protected String namespace() {
		return "dropin_call_mute";
	}

	/** Broadcasts carrying the server's answer: fetched state (mute, ts) and update result. */
	protected String[] stateActions() {
		return new String[]{"Fetched_DropInCallMute", "Updating_DropInCallMute"};
	}

	protected void setAppTimer(CountDownTimer timer) {
		OncamApplication app = OncamApplication.getInstance();
		if (app.getMuteDropinTimer() != null) app.getMuteDropinTimer().cancel();
		app.setMuteDropinTimer(timer);
	}

	/**
	 * Text for a stored mute value cast to int: 0 is not muted, -1 (Long.MAX_VALUE) is until
	 * turned back on, anything else muted.
	 */
	public static String textForMute(int muteValue) {
		Context c = OncamApplication.getInstance();
		if (muteValue == 0) return c.getString(R.string.v4x_mute_off);
		if (muteValue == -1) return c.getString(R.string.v4x_mute_until_on);
		return c.getString(R.string.v4x_mute_left, "");
	}

	public long getMutedUntil() {
		long until = new PreferenceStore().getLong(prefKey(), 0);
		if (until != 0 && until != Long.MAX_VALUE && until <= System.currentTimeMillis()) {
			storeMute(0);
			return 0;
		}
		return until;
	}

	/** Shows the current state and follows the server's answers until stop(). */
	public void start() {
		updateText();
		if (started) return;
		started = true;
		IntentFilter filter = new IntentFilter();
		for (String action : stateActions()) filter.addAction(action);
		OncamApplication.getInstance().registerReceiver(stateReceiver, filter);
		handler.postDelayed(ticker, 30000);
		sendIq(IQ.Type.GET, 0);
	}

	public void stop() {
		if (!started) return;
		started = false;
		handler.removeCallbacks(ticker);
		try {
			OncamApplication.getInstance().unregisterReceiver(stateReceiver);
		} catch (IllegalArgumentException e) {
			Log.ERROR(TAG, "receiver not registered");
		}
	}

	/** index 0..3 mutes for that period, UNMUTE turns it back on; other indexes are ignored. */
	public void setMute(int index) {
		long until;
		if (index >= 0 && index < DURATIONS.length) {
			until = DURATIONS[index] == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + DURATIONS[index];
		} else if (index == UNMUTE) {
			until = 0;
		} else {
			Log.DEBUG(TAG, "ignored mute index " + index);
			return;
		}
		Log.DEBUG(TAG, "setMute(" + index + ") until " + until);
		storeMute(until);
		sendIq(IQ.Type.SET, until);
		updateText();
	}

	protected void storeMute(long until) {
		new PreferenceStore().edit().putLong(prefKey(), until).apply();
		if (until == 0 || until == Long.MAX_VALUE) {
			setAppTimer(null);
			return;
		}
		// Clears the mute when its time is up, even when no screen shows it.
		CountDownTimer timer = new CountDownTimer(until - System.currentTimeMillis(), 60000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				new PreferenceStore().edit().putLong(prefKey(), 0).apply();
				updateText();
			}
		};
		setAppTimer(timer);
		timer.start();
	}

	/** Applies a server answer: "mute" with "ts" (end time in ms, 0 none, -1 until on). */
	protected void onServerState(Intent intent) {
		if (intent.getStringExtra("mute") != null && intent.getStringExtra("ts") != null) {
			try {
				long ts = Long.parseLong(intent.getStringExtra("ts"));
				storeMute(ts < 0 ? Long.MAX_VALUE : ts);
			} catch (NumberFormatException e) {
				Log.ERROR(TAG, "bad ts " + intent.getStringExtra("ts"));
			}
		} else if (intent.getStringExtra("failed") != null) {
			Log.ERROR(TAG, "mute update failed: " + intent.getStringExtra("desc"));
			sendIq(IQ.Type.GET, 0);
		}
		updateText();
	}

	protected void updateText() {
		long until = getMutedUntil();
		String text;
		if (until == 0) {
			text = textForMute(0);
		} else if (until == Long.MAX_VALUE) {
			text = textForMute(-1);
		} else {
			long minutes = Math.max(1, (until - System.currentTimeMillis()) / 60000);
			text = OncamApplication.getInstance().getString(R.string.v4x_mute_left,
					minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m");
		}
		if (valueView != null) valueView.setText(text);
		if (toggle != null) toggle.setChecked(until != 0);
	}

	/** GET asks for the mute state, SET sends the end time (-1: until turned back on). */
	private void sendIq(final IQ.Type type, final long until) {
		final String ns = namespace();
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				if (type == IQ.Type.GET) return "<query xmlns='" + ns + "'/>";
				return "<query xmlns='" + ns + "'><mute ts='" + (until == Long.MAX_VALUE ? -1 : until) + "'/></query>";
			}
		};
		iq.setType(type);
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					iq.setTo(OncamXmppConnection.getInstance().getConnection().getServiceName());
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				return null;
			}
		});
	}
}
