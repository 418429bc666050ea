package com.ixlavio.global.Youtube;

import android.app.Activity;

import com.ixlavio.global.ui.OncamLiveChat;

import java.util.HashMap;

/**
 * The legacy call screen's YouTube manager: the same manager as Youtube.v5.YoutubeManager, reporting
 * to an OncamLiveChat instead of the v5 call screen (payloads go out through
 * onYoutubeStatesReceived, a direct call counts as one-to-one).
 */
public class YoutubeManager extends com.ixlavio.global.Youtube.v5.YoutubeManager {

    public YoutubeManager(Activity activity, String channelId, int videoViewId, int videosAreaWidth,
            int videosAreaHeight) {
        super(activity, channelId, videoViewId, videosAreaWidth, videosAreaHeight);
    }

    @Override
    protected Host createHost(Activity activity) {
        final OncamLiveChat chat = (OncamLiveChat) activity;
        return new Host() {
            @Override
            public void onYoutubeEvent(HashMap<String, String> event) {
                chat.onYoutubeStatesReceived(event);
            }

            @Override
            public void setYoutubePublishing(boolean publishing) {
                chat.onYoutubePublishingChange(publishing);
            }

            @Override
            public void setYoutubeVisible(boolean visible) {
                chat.onYoutubeVisibilityChange(visible);
            }

            @Override
            public boolean isOneToOne() {
                return chat.isDirectCall();
            }

            @Override
            public void onYoutubeClosed() {
            }
        };
    }
}
