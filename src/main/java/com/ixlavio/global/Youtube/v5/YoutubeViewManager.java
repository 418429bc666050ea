package com.ixlavio.global.Youtube.v5;

import android.view.View;

import com.ixlavio.global.R;

import java.util.HashMap;
import java.util.Map;

/**
 * State of a YouTube search screen: the search filters every search sends, and which of its two
 * views shows — the typed search (R.id.youtubevideolayout) or the video list of a chosen title
 * (R.id.youtubevideoviewlayout, shown over the search).
 */
public class YoutubeViewManager {

    public static final String VIDEO_FILTER = "VIDEO_FILTER";
    public static final String ANY_TIME_FILTER = "ANY_TIME_FILTER";
    public static final String RELEVANCE_FILTER = "RELEVANCE_FILTER";

    private static YoutubeViewManager instance;

    protected final Map<String, String> searchParams = new HashMap<String, String>();
    protected View searchView;
    protected View videoView;
    protected View currentView;
    protected boolean videoSearchShown;

    protected YoutubeViewManager() {
        resetSearch();
    }

    public static synchronized YoutubeViewManager getInstance() {
        if (instance == null) instance = new YoutubeViewManager();
        return instance;
    }

    /** Takes the screen's two views from root (null unbinds). */
    public void bind(View root) {
        searchView = root == null ? null : root.findViewById(R.id.youtubevideolayout);
        videoView = root == null ? null : root.findViewById(R.id.youtubevideoviewlayout);
        currentView = videoSearchShown ? videoView : searchView;
    }

    /** A copy of the filters for one search. */
    public Map<String, String> getSearchParams() {
        return new HashMap<String, String>(searchParams);
    }

    /** Back to the default filters (videos, any time, by relevance) and the typed search. */
    public void resetSearch() {
        searchParams.clear();
        searchParams.put(VIDEO_FILTER, "YOUTUBE_SEARCH_FILTER_VIDEOS");
        searchParams.put(ANY_TIME_FILTER, "YOUTUBE_SEARCH_FILTER_ANYTIME");
        searchParams.put(RELEVANCE_FILTER, "YOUTUBE_SEARCH_FILTER_RELEVANCE");
        videoSearchShown = false;
        currentView = searchView;
    }

    /** The typed search is about to show. */
    public void prepareForSearch() {
        videoSearchShown = false;
        currentView = searchView;
    }

    /** A title's video list now shows over the search. */
    public void onVideoSearchShown() {
        videoSearchShown = true;
        if (videoView != null) currentView = videoView;
    }

    public boolean isVideoSearchShown() {
        return videoSearchShown;
    }

    /** Typing goes to the search box, so the typed search is what shows. */
    public void onSearchTextChanged() {
        if (!videoSearchShown) currentView = searchView;
    }

    public View getCurrentView() {
        return currentView != null ? currentView : searchView;
    }

    /** Shows v in front and makes it the current view. */
    public void showView(View v) {
        if (v == null) return;
        currentView = v;
        videoSearchShown = v == videoView && v != null;
        v.setVisibility(View.VISIBLE);
        v.bringToFront();
    }

    /** Leaves a title's video list for the typed search. */
    public void hideVideoSearch() {
        if (videoView != null) videoView.setVisibility(View.GONE);
        videoSearchShown = false;
        showView(searchView);
    }
}
