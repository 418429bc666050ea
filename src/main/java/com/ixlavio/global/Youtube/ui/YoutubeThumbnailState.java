package com.ixlavio.global.Youtube.ui;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

/**
 * What a ThumbnailView shows in the player's place: a screenshot of the video if one was taken,
 * else the video's thumbnail URL, and where it sits.
 */
public class YoutubeThumbnailState {

    private Bitmap screenshot;
    private String thumbnailUrl;
    private RelativeLayout.LayoutParams layoutParams;

    public YoutubeThumbnailState() {
    }

    public Bitmap getScreenshot() { return screenshot; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public RelativeLayout.LayoutParams getLayoutParams() { return layoutParams; }
    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) { this.layoutParams = layoutParams; }
}
