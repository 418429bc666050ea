package com.ixlavio.global.Youtube;

import java.util.List;

/**
 * Receives a search task's results (a List of VideoItem, or of Item in thumbnail-only mode) on
 * the main thread. Tasks call onSearchResults, which hands the list to onResult and from there
 * to onResponse; override the one you need.
 */
public abstract class SearchCallback {

    public void onSearchResults(List<?> videos) {
        onResult(videos);
    }

    public void onResult(Object result) {
        onResponse(result);
    }

    public void onResponse(Object result) {
    }
}
