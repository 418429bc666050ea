package com.ixlavio.global.ui.controls;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

/**
 * The host's panel of a drop-in: who is being dropped in on (from the launch extras), the
 * "calling" state until the peer connects, and whether inviting more users is allowed.
 */
public class HostDropinPanel {

	private static final String TAG = HostDropinPanel.class.getSimpleName();
	private final Activity activity;
	private final Bundle extras;
	public boolean inviteAllowed;
	private TextView stateText;
	private View declineButton;
	private boolean connected = false;
	private boolean closed = false;

	public HostDropinPanel(Activity activity, Bundle extras) {
		this.activity = activity;
		this.extras = extras != null ? extras : new Bundle();
		// Inviting is allowed for drop-ins on several users or followers, not on one peer.
		int[] userIds = this.extras.getIntArray("userids");
		inviteAllowed = userIds == null || userIds.length != 1;
	}

	public void setup() {
		stateText = (TextView) activity.findViewById(R.id.decline_text);
		declineButton = activity.findViewById(R.id.decline_button);
	}

	public void start() {
		Log.DEBUG(TAG, "dropping in on " + getPeerName());
		setState(false, false);
	}

	public String getPeerName() {
		String first = extras.getString("firstname");
		String last = extras.getString("lastname");
		if (first != null || last != null) {
			return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
		}
		String name = extras.getString("username");
		return name != null ? name : "";
	}

	public String getPictureUrl() {
		return extras.getString("photourl");
	}

	public String getFallbackPictureUrl() {
		return extras.getString("popup_thumbnail_circle");
	}

	public void onConnected() {
		setState(true, true);
	}

	/** connected: the peer joined, so the calling text and decline button go away. */
	public void setState(boolean connected, boolean animate) {
		this.connected = connected;
		refreshLayout();
	}

	public void refreshLayout() {
		if (closed) {
			return;
		}
		int visibility = connected ? View.GONE : View.VISIBLE;
		if (stateText != null) {
			stateText.setVisibility(visibility);
			stateText.setText(getPeerName());
		}
		if (declineButton != null) {
			declineButton.setVisibility(visibility);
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
