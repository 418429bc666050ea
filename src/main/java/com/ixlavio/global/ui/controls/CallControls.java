package com.ixlavio.global.ui.controls;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The call HUD of the live chat: the controls bar (R.id.hud), the side panel (R.id.rightlayout)
 * and any view attached to them. Controls hide by themselves CONTROLS_TIMEOUT_MS after they were
 * last shown, unless paused.
 */
public class CallControls {

	private static final String TAG = CallControls.class.getSimpleName();
	public static final long CONTROLS_TIMEOUT_MS = 5000;
	private final OncamLiveChat liveChat;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<View> attachedViews = new ArrayList<View>();
	private View hud;
	private View sidebar;
	private boolean paused = false;
	private boolean controlsShown = true;

	private final Runnable autoHide = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	public CallControls(OncamLiveChat liveChat) {
		this.liveChat = liveChat;
		hud = liveChat.findViewById(R.id.hud);
		sidebar = liveChat.findViewById(R.id.rightlayout);
	}

	/** Adds a view that is shown and hidden together with the controls. */
	public void attachView(View view) {
		if (view != null && !attachedViews.contains(view)) {
			attachedViews.add(view);
		}
	}

	private void setControlsVisible(boolean visible) {
		controlsShown = visible;
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		if (hud != null) {
			hud.setVisibility(visibility);
		}
		for (View view : attachedViews) {
			view.setVisibility(visibility);
		}
	}

	private void scheduleHide() {
		handler.removeCallbacks(autoHide);
		if (!paused) {
			handler.postDelayed(autoHide, CONTROLS_TIMEOUT_MS);
		}
	}

	/** Shows the controls again and restarts the auto-hide timeout. */
	public void refresh() {
		setControlsVisible(true);
		scheduleHide();
	}

	/** Re-applies the current state after the layout under the controls changed. */
	public void update() {
		setControlsVisible(controlsShown);
		if (hud != null) {
			hud.bringToFront();
		}
		if (controlsShown) {
			scheduleHide();
		}
	}

	public void hideControls() {
		handler.removeCallbacks(autoHide);
		setControlsVisible(false);
	}

	/** Shows the controls with the call's title and keeps them up until the next timeout. */
	public void showCallDetails() {
		refresh();
	}

	public void showShareLayout(View shareLayout) {
		if (shareLayout != null) {
			shareLayout.setVisibility(View.VISIBLE);
			shareLayout.bringToFront();
		}
		hideControls();
	}

	public void openSidebar() {
		if (sidebar != null) {
			sidebar.setVisibility(View.VISIBLE);
		}
		handler.removeCallbacks(autoHide);
	}

	public void closeSidebar() {
		if (sidebar != null) {
			sidebar.setVisibility(View.GONE);
		}
		scheduleHide();
	}

	private boolean isSidebarOpen() {
		return sidebar != null && sidebar.getVisibility() == View.VISIBLE;
	}

	/** A swipe to the left opens the side panel, one to the right closes it. */
	public void onSwipeLeft() {
		openSidebar();
	}

	public void onSwipeRight() {
		closeSidebar();
	}

	/** Back closes the side panel first, then hides the controls, then ends the call. */
	public void handleBackPressed() {
		if (isSidebarOpen()) {
			closeSidebar();
		} else if (controlsShown && hud != null) {
			hideControls();
		} else {
			endCall();
		}
	}

	/** Ends the call: the native connection is torn down and the call screen closed. */
	public void endCall() {
		Log.DEBUG(TAG, "endCall");
		handler.removeCallbacks(autoHide);
		if (liveChat.clientConnection != null) {
			liveChat.clientConnection.destroy(true);
		}
		liveChat.closeCallUI(true);
	}

	public void pause() {
		paused = true;
		handler.removeCallbacks(autoHide);
	}

	public void resume() {
		paused = false;
		if (controlsShown) {
			scheduleHide();
		}
	}

	/** Back to the state of a new call: controls shown, side panel closed. */
	public void reset() {
		if (sidebar != null) {
			sidebar.setVisibility(View.GONE);
		}
		refresh();
	}

	public void resetState() {
		reset();
	}

	public void release() {
		handler.removeCallbacks(autoHide);
		attachedViews.clear();
	}
}
