package com.ixlavio.global.Youtube.ui;

import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.global.util.Log;

/**
 * Thin front for YoutubeSearchLayout, built from either host activity type.
 */
public class YoutubeSearchController {

    private static final String logTag = YoutubeSearchController.class.getSimpleName();

    private YoutubeSearchLayout layout;

    public YoutubeSearchController(OncamLiveChat activity) {
        Log.TRACE(logTag, "");
        layout = new YoutubeSearchLayout(activity);
    }

    public YoutubeSearchController(OncamDropinTransparentActivity activity) {
        Log.TRACE(logTag, "");
        layout = new YoutubeSearchLayout(activity);
    }

    public boolean isVisible() {
        return layout.isVisible();
    }

    /**
     * This string is the one show checks to reset the search state.
     */
    public void showDuringCall() {
        Log.TRACE(logTag, "");
        layout.show("play youtube during call");
    }

    public boolean isShowing() {
        return layout.isVisible();
    }

    /** Folds the search away while the player takes the screen; no close callback. */
    public void collapse() {
        layout.collapse();
    }

    /** Marks result position as chosen; -1 clears the choice. */
    public void select(int position) {
        layout.select(position);
    }

    public void close() {
        Log.TRACE(logTag, "");
        layout.close();
    }

    /**
     * The layout ignores the height, so only the log line has any effect.
     */
    public void setSearchLayoutHeight(int height) {
        Log.DEBUG(logTag, "setYoutubeSearchLayoutHeight(" + height + ")");
        layout.setSearchLayoutHeight(height);
    }

    public YoutubeSearchLayout getLayout() {
        return this.layout;
    }
}
