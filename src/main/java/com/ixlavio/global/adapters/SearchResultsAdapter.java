/*
 * Shows search hits from the adapter's own copy of the results, so later changes to the caller's
 * list do not reach it. clear, addAll and setVideos change only that copy. Each row shows the
 * thumbnail, the title with the first case-insensitive match of the current query in bold, and the
 * date part of the hit's time.
 */
package com.ixlavio.global.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.VideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Search hits for a query: thumbnail and title, with the searched text shown bold in the title.
 * Keeps its own copy of the hits.
 */
public class SearchResultsAdapter extends BaseAdapter {

    private final Context context;
    private List<VideoItem> videos;
    private String query;

    public SearchResultsAdapter(Context context, List<VideoItem> videos, String query) {
        this.context = context;
        this.videos = new ArrayList<VideoItem>(videos);
        this.query = query;
    }

    public void clear() {
        videos.clear();
    }

    public void addAll(Collection<VideoItem> more) {
        videos.addAll(more);
    }

    /**
     * Replaces the copy with a fresh one, so the caller's list and the adapter's stay separate.
     */
    public void setVideos(List<VideoItem> list) {
        videos = new ArrayList<VideoItem>(list);
    }

    /**
     * This changes only what rows drawn later put in bold; rows already on screen update after
     * notifyDataSetChanged.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public void setSearchText(String searchText) {
        setQuery(searchText);
    }

    public String getQuery() {
        return query;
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
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.search_results_adapter, parent, false);
        // The details line keeps the first ten characters of the RFC 3339 text, which is its
        // calendar date part, and stays empty when the hit has no time.
        VideoItem item = getItem(position);
        ((TextView) row.findViewById(R.id.youtube_row_title)).setText(highlight(item.Title));
        ((TextView) row.findViewById(R.id.youtube_row_details)).setText(
                item.DateTime != null ? item.DateTime.toStringRfc3339().substring(0, 10) : "");
        ImageView thumbnail = (ImageView) row.findViewById(R.id.youtube_row_thumbnail);
        // Clearing the image when there is no URL stops a recycled row from keeping the old
        // thumbnail.
        if (item.ThumbnailURL != null) ImageLoader.getInstance().displayImage(item.ThumbnailURL, thumbnail);
        else thumbnail.setImageDrawable(null);
        return row;
    }

    private CharSequence highlight(String title) {
        if (title == null) return "";
        String q = query == null ? "" : query.trim();
        // Matching is case-insensitive, uses the default locale and trims the query. For example,
        // title "Cat Videos" with query " cat " gives q "cat" and at 0, so characters 0 to 3 are
        // bold. An empty or blank query gives -1 and the plain title.
        int at = q.length() == 0 ? -1 : title.toLowerCase(Locale.getDefault()).indexOf(q.toLowerCase(Locale.getDefault()));
        if (at < 0) return title;
        SpannableString s = new SpannableString(title);
        s.setSpan(new StyleSpan(Typeface.BOLD), at, at + q.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
