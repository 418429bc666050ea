package com.ixlavio.global.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The chat screens' sound feedback: a short tick when typing starts or text is entered and a
 * beep when a message is sent. Sounds play only while enabled, not suspended (setActive(false))
 * and with the chat in the foreground.
 */
public class ChatAudioController {
	private static final String TAG = "ChatAudioController";
	private static final int VOLUME = 60;
	private static ChatAudioController instance;

	private ToneGenerator tones;
	private boolean enabled = true;
	private boolean active = true;
	private boolean inForeground = true;

	public static synchronized ChatAudioController getInstance() {
		if (instance == null) {
			instance = new ChatAudioController();
		}
		return instance;
	}

	/** Turns the sounds on or off; turning them on also ends a setActive(false) suspension. */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.active = enabled;
		if (!enabled) {
			stopPlayback();
		}
	}

	/** False suspends the sounds (the one-to-one conversation screen plays none). */
	public synchronized void setActive(boolean active) {
		this.active = active;
		if (!active) {
			stopPlayback();
		}
	}

	public synchronized void setInForeground(boolean inForeground) {
		this.inForeground = inForeground;
		if (!inForeground) {
			stopPlayback();
		}
	}

	public void onTyping() {
		play(ToneGenerator.TONE_PROP_BEEP, 40);
	}

	public void onTextEntered() {
		play(ToneGenerator.TONE_PROP_BEEP, 40);
	}

	public void onMessageSent() {
		play(ToneGenerator.TONE_PROP_ACK, 120);
	}

	/** Stops any sound and releases the tone generator until the next one. */
	public synchronized void stopPlayback() {
		if (tones != null) {
			tones.stopTone();
			tones.release();
			tones = null;
		}
	}

	/** The screen is pausing: any sound is cut off. */
	public void pause() {
		stopPlayback();
	}

	private synchronized void play(int tone, int durationMs) {
		if (!enabled || !active || !inForeground) {
			return;
		}
		try {
			if (tones == null) {
				tones = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME);
			}
			tones.startTone(tone, durationMs);
		} catch (RuntimeException e) {
			Log.WARNING(TAG, "tone unavailable: " + e);
		}
	}
}
