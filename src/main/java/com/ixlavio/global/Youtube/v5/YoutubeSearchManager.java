/*
 * Builds one YoutubeSearchController for a fragment and forwards calls to it. show() always passes
 * the "play youtube during call" action, so opening the screen through this class resets the
 * search state, and a click on a recent video reports back to the listener.
 */
package com.ixlavio.global.Youtube.v5;

import com.ixlavio.global.ui.v5.fragments.YoutubeSearchFragment;
import com.ixlavio.global.util.Log;

public class YoutubeSearchManager {

    private static final String TAG = YoutubeSearchManager.class.getSimpleName();

    private YoutubeSearchController searchView;

    public YoutubeSearchManager(YoutubeSearchFragment fragment) {
        Log.TRACE(TAG, "");

        this.searchView = new YoutubeSearchController(fragment);
    }

    public boolean isShowing() {
        return searchView.isShowing();
    }

    public void show() {
        Log.TRACE(TAG, "");
        searchView.show("play youtube during call");
    }

    public void hide() {
        Log.TRACE(TAG, "");
        searchView.close();
    }

    public void setHeight(int height) {
        Log.DEBUG(TAG, "setYoutubeSearchLayoutHeight(" + height + ")");
        // The controller's setLayoutHeight has an empty body, so this call changes nothing on
        // screen.
        searchView.setLayoutHeight(height);
    }

    public YoutubeSearchController getSearchView() {
        return searchView;
    }
}
