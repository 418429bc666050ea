/*
 * Carries one cached pick between a VideoItem search result and the YOUTUBE_VIDEO table.
 * generateDTO copies an item in and stamps it with the current time, and toVideoItem copies it
 * back out. The publish date travels as RFC 3339 text and the view count as a long.
 */
package com.ixlavio.global.usercache;

import com.ixlavio.global.Youtube.VideoItem;

/**
 * One video a user picked to play, as kept in the recent-videos cache.
 */
public class YoutubeVideoDto {

    private long userId;
    private String videoId;
    private String title;
    private String thumbnailUrl;
    private String channelId;
    private String publishedAt;
    private long viewCount;
    private long timestamp;

    public YoutubeVideoDto() {
    }

    /** The cache entry for userId's pick of item, stamped now. */
    public static YoutubeVideoDto generateDTO(long userId, VideoItem item) {
        YoutubeVideoDto dto = new YoutubeVideoDto();
        dto.userId = userId;
        dto.videoId = item.VideoId;
        dto.title = item.Title;
        dto.thumbnailUrl = item.ThumbnailURL;
        dto.channelId = item.ChannelId;
        // The date is kept as RFC 3339 text so it fits the TEXT column and parseRfc3339 in
        // toVideoItem can read it back.
        dto.publishedAt = item.DateTime == null ? null : item.DateTime.toStringRfc3339();
        // A missing count is stored as 0, so after a round trip it comes back as 0, not null.
        dto.viewCount = item.Count == null ? 0 : item.Count.longValue();
        dto.timestamp = System.currentTimeMillis();
        return dto;
    }

    /** Back to the search model the lists show. */
    public VideoItem toVideoItem() {
        VideoItem item = new VideoItem();
        item.VideoId = videoId;
        item.Title = title;
        item.ThumbnailURL = thumbnailUrl;
        item.ChannelId = channelId;
        // A null date stays null, and any stored text is parsed back into a DateTime.
        item.DateTime = publishedAt == null ? null : com.google.api.client.util.DateTime.parseRfc3339(publishedAt);
        // Count is always set on the way back, never left null.
        item.Count = java.math.BigInteger.valueOf(viewCount);
        return item;
    }

    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getVideoId() { return videoId; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }
    public String getPublishedAt() { return publishedAt; }
    public void setPublishedAt(String publishedAt) { this.publishedAt = publishedAt; }
    public long getViewCount() { return viewCount; }
    public void setViewCount(long viewCount) { this.viewCount = viewCount; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
