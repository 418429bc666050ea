/*
 * Base GL surface view for received video that picks its mode from the Context it is built with.
 * An OncamLiveChat context means live-call mode; any other context is treated as the drop-in
 * activity. Subclasses branch on liveCall and use whichever of the two context fields is set.
 */
package com.ixlavio.global.video;

import android.content.Context;
import android.view.SurfaceHolder;

import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.video.v5.BaseGLSurfaceView;

public class BaseVideoPlayback extends BaseGLSurfaceView {
	private static final String TAG = BaseVideoPlayback.class.getSimpleName();
	
	/**
	 * Subclasses clear this after a surface change so that the following draw is skipped once.
	 */
	protected boolean manual = true;
	protected boolean isDestroyed = false;
	
	protected boolean liveCall;
	protected OncamLiveChat liveChatContext;
	protected OncamDropinTransparentActivity dropinContext;
		
	public BaseVideoPlayback(Context context) {
		super(context);
		Log.TRACE(TAG, "BaseVideoPlayback");
		
		if (context instanceof OncamLiveChat) {
			Log.DEBUG(TAG, "live call mode");
			liveChatContext = (OncamLiveChat) context;
			liveCall = true;
			Log.DEBUG(TAG, "startedAsIncomingPublicOrGroup is " + liveChatContext.embeddedMode);
		} else {
			Log.DEBUG(TAG, "dropin mode");
			// A context of neither type makes this cast throw ClassCastException, so the view can
			// only be built inside one of the two activities.
			dropinContext = (OncamDropinTransparentActivity) context;
			liveCall = false;
		}
	}
	public void destroy() {
		Log.TRACE(TAG, "BaseVideoPlayback.destroy()");
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.TRACE(TAG, "BaseVideoPlayback surfaceDestroyed");
	}
}
