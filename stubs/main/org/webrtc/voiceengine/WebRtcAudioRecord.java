// Stand-in for org.webrtc.voiceengine.WebRtcAudioRecord from the maker's patched WebRTC voice
// engine, which no served jar provides. The app only calls unregisterMuteBroadcastReceiver() when a
// call screen closes, to drop the receiver the native recorder keeps for mute changes while it
// records. The native recorder is not part of this build (its stand-in is a shadow), so the
// receiver slot below is filled only through that side; this removes whatever it holds.
package org.webrtc.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;

public class WebRtcAudioRecord {
    static Context receiverContext;
    static BroadcastReceiver muteReceiver;

    public static synchronized void unregisterMuteBroadcastReceiver() {
        if (muteReceiver != null && receiverContext != null) {
            try {
                receiverContext.unregisterReceiver(muteReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered with its context
            }
        }
        muteReceiver = null;
        receiverContext = null;
    }
}
