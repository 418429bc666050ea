package com.ixlavio.global.Youtube.ui;

import android.app.Activity;
import android.view.View;

import com.ixlavio.global.Youtube.v5.YoutubeViewManager;

/**
 * Search state of the legacy YouTube search screens (YoutubeSearchActivity, YoutubeVideoList):
 * the same state as YoutubeViewManager, bound to the attached activity's views. Its "overlay" is
 * a title's video list shown over the typed search.
 */
public class YoutubeManager2 extends YoutubeViewManager {

    private static YoutubeManager2 instance;

    private Activity activity;

    public static synchronized YoutubeManager2 getInstance() {
        if (instance == null) instance = new YoutubeManager2();
        return instance;
    }

    public static void attach(Activity activity) {
        getInstance().activity = activity;
    }

    public static void detach() {
        YoutubeManager2 m = getInstance();
        m.activity = null;
        m.bind(null);
    }

    /** Drops the state; the next getInstance starts fresh. */
    public static synchronized void release() {
        if (instance != null) instance.bind(null);
        instance = null;
    }

    /** Binds the attached activity's search views. */
    public void initialize() {
        bind(activity == null ? null : activity.findViewById(android.R.id.content));
    }

    /** Shows again the view that was showing. */
    public void resume() {
        View v = getCurrentView();
        if (v != null) showView(v);
    }

    /** Default filters, typed search, nothing bound. */
    public void reset() {
        resetSearch();
        bind(null);
    }

    public boolean isOverlayShown() {
        return isVideoSearchShown();
    }

    public void hideOverlay() {
        hideVideoSearch();
    }

    public void onTitleSelected() {
        onVideoSearchShown();
    }

    public void resetSearchState() {
        resetSearch();
    }

    public void onSearchShown() {
        prepareForSearch();
    }
}
