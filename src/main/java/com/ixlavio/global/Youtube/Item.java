package com.ixlavio.global.Youtube;

/**
 * A bare search hit: video id and thumbnail address, as a thumbnail-only lookup returns it.
 */
public class Item {
    public String VideoId;
    public String ThumbnailURL;

    public Item() {
    }

    public Item(String videoId, String thumbnailUrl) {
        this.VideoId = videoId;
        this.ThumbnailURL = thumbnailUrl;
    }
}
