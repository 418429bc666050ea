package com.ixlavio.global.ui.controls;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlavio.global.R;

/**
 * The guest's panel of a drop-in: who dropped in (the host, from the launch extras), and the
 * decline control shown until the call is connected.
 */
public class GuestDropinPanel {

	private final Activity activity;
	public final int hostId;
	public final String hostName;
	private final Bundle extras;
	private TextView stateText;
	private View declineButton;
	private boolean connected = false;
	private boolean closed = false;

	public GuestDropinPanel(Activity activity, Bundle extras) {
		this.activity = activity;
		this.extras = extras != null ? extras : new Bundle();
		hostId = this.extras.getInt("host_userId", -1);
		hostName = this.extras.getString("host_userName");
	}

	/** The name of the user who dropped in, as the launch extras give it. */
	public static String getPeerName(Bundle extras) {
		if (extras == null) {
			return "";
		}
		String first = extras.getString("firstname");
		String last = extras.getString("lastname");
		if (first != null || last != null) {
			return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
		}
		String name = extras.getString("host_userName");
		return name != null ? name : "";
	}

	public void start() {
		stateText = (TextView) activity.findViewById(R.id.decline_text);
		declineButton = activity.findViewById(R.id.decline_button);
	}

	public void init() {
		setState(false, false);
	}

	public void setState(boolean connected, boolean animate) {
		this.connected = connected;
		if (closed) {
			return;
		}
		int visibility = connected ? View.GONE : View.VISIBLE;
		if (stateText != null) {
			stateText.setVisibility(visibility);
			stateText.setText(getPeerName(extras));
		}
		if (declineButton != null) {
			declineButton.setVisibility(visibility);
		}
	}

	/** Dragging to decline dims the decline control while the drag is on. */
	public void onDragToDecline(boolean active) {
		if (declineButton != null) {
			declineButton.setAlpha(active ? 0.5f : 1f);
		}
	}

	public void close(boolean animate) {
		closed = true;
		if (stateText != null) {
			stateText.setVisibility(View.GONE);
		}
		if (declineButton != null) {
			declineButton.setVisibility(View.GONE);
		}
	}
}
