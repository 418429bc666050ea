package com.ixlavio.global.Youtube;

/**
 * A shared video as a YouTube payload announced it: who shares it, which video, its title, the
 * player state and seek time, and the payload's Server attribute (the action, e.g. "loadNew").
 */
public class YoutubeVideoInfo {

    private String server;
    private String videoId;
    private String from;
    private String title;
    private String seekTime;
    private String playerState;

    public YoutubeVideoInfo() {
    }

    public void setServer(String server) { this.server = server; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public String getVideoId() { return videoId; }
    public void setFrom(String from) { this.from = from; }
    public String getFrom() { return from; }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public void setSeekTime(String seekTime) { this.seekTime = seekTime; }
    public String getSeekTime() { return seekTime; }
    public void setPlayerState(String playerState) { this.playerState = playerState; }

    /** The payload's action (its Server attribute). */
    public String getAction() { return server; }

    public String getFromUser() { return from; }

    /** A "loadNew" action loads this video when none is loaded yet. */
    public boolean getLoadNextIfNoVideo() { return "loadNew".equalsIgnoreCase(server); }

    /** Seek time (seconds) to apply once the video is cached. */
    public String getSeekIfVideoIsCached() { return seekTime; }

    /** Player state to apply once the video is ready. */
    public String getStateIfVideoIsReady() { return playerState; }
}
