package com.ixlavio.global.Youtube.v5;

import com.ixlavio.global.ui.v5.fragments.YoutubeSearchFragment;
import com.ixlavio.global.util.Log;

/**
 * Ties the in-call YouTube search fragment to the shared search state (YoutubeViewManager): start
 * binds the fragment's views with fresh filters, release unbinds them.
 */
public class YoutubeController {

    private static final String TAG = YoutubeController.class.getSimpleName();
    private static YoutubeController instance;

    private YoutubeSearchFragment fragment;

    private YoutubeController(YoutubeSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static synchronized void attach(YoutubeSearchFragment fragment) {
        if (instance == null) instance = new YoutubeController(fragment);
        else instance.fragment = fragment;
    }

    public static synchronized YoutubeController getInstance() {
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) YoutubeViewManager.getInstance().bind(null);
        instance = null;
    }

    public void start() {
        Log.TRACE(TAG, "");
        YoutubeViewManager manager = YoutubeViewManager.getInstance();
        manager.resetSearch();
        manager.bind(fragment == null ? null : fragment.getView());
        manager.prepareForSearch();
    }

    public YoutubeSearchFragment getFragment() {
        return fragment;
    }
}
