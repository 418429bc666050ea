/*
 * Shows rows for videos from a list the caller owns. The adapter keeps a reference to that list,
 * not a copy, so clearVideos also empties the caller's list. getCount and getItem read the list
 * live, so any change to it shows once notifyDataSetChanged runs.
 */
package com.ixlavio.global.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.VideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of videos (thumbnail, title, view count) over the caller's list; changes to that list show
 * after notifyDataSetChanged.
 */
public class RecentVideosAdapter extends BaseAdapter {

    protected final Context context;
    protected final List<VideoItem> videos;

    public RecentVideosAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    /** Empties the list shown. */
    public void clearVideos() {
        videos.clear();
    }

    /**
     * Same as clearVideos; neither one notifies the list view, so the caller has to call
     * notifyDataSetChanged to see the empty list.
     */
    public void reset() {
        clearVideos();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoItem getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever it showed before, so every field below is set again,
        // including the thumbnail.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.recent_videos_adapter, parent, false);
        // The details line shows the count only when it is positive: a count of 1500 gives "1500
        // views", while zero or a missing count leaves the line empty.
        VideoItem item = getItem(position);
        ((TextView) row.findViewById(R.id.youtube_row_title)).setText(item.Title);
        ((TextView) row.findViewById(R.id.youtube_row_details)).setText(
                item.Count != null && item.Count.signum() > 0 ? item.Count + " views" : "");
        ImageView thumbnail = (ImageView) row.findViewById(R.id.youtube_row_thumbnail);
        // Clearing the image when there is no URL stops a recycled row from keeping the previous
        // video's thumbnail.
        if (item.ThumbnailURL != null) ImageLoader.getInstance().displayImage(item.ThumbnailURL, thumbnail);
        else thumbnail.setImageDrawable(null);
        return row;
    }
}
