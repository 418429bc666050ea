package com.ixlavio.global.adapter;

import android.content.Context;

import com.ixlavio.global.Youtube.VideoItem;

import java.util.List;

/**
 * The legacy package's name for adapters.RecentVideosAdapter (same rows, same list handling).
 */
public class RecentVideosAdapter extends com.ixlavio.global.adapters.RecentVideosAdapter {

    public RecentVideosAdapter(Context context, List<VideoItem> videos) {
        super(context, videos);
    }
}
