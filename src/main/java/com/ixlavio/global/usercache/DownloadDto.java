/*
 * Holds one DOWNLOAD row as plain fields with no checks; DownloadDao builds it through the
 * nine-argument constructor, whose parameter order matches the table's column order, and writes it
 * back through the getters. The id stays null until the DAO's insert sets it from the new rowid.
 */
package com.ixlavio.global.usercache;

/**
 * A file download of the signed-in user (owner): remote url, local path, bytes written so far
 * (offset) of totalLength, and its status ("pause", "fail", "FileNotFound", "success").
 */
public class DownloadDto {
    private Long id;
    private String downloadId;
    private String owner;
    private String remoteUrl;
    private String localPath;
    private Long offset;
    private Long totalLength;
    private String downloadStatus;
    private Long timestamp;

    /**
     * For code that fills the fields through setters; every field starts null.
     */
    public DownloadDto() {
    }

    public DownloadDto(Long id, String downloadId, String owner, String remoteUrl, String localPath, Long offset, Long totalLength, String downloadStatus, Long timestamp) {
        this.id = id;
        this.downloadId = downloadId;
        this.owner = owner;
        this.remoteUrl = remoteUrl;
        this.localPath = localPath;
        this.offset = offset;
        this.totalLength = totalLength;
        this.downloadStatus = downloadStatus;
        this.timestamp = timestamp;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getDownloadId() { return downloadId; }
    public void setDownloadId(String downloadId) { this.downloadId = downloadId; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getRemoteUrl() { return remoteUrl; }
    public void setRemoteUrl(String remoteUrl) { this.remoteUrl = remoteUrl; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public Long getOffset() { return offset; }
    public void setOffset(Long offset) { this.offset = offset; }
    public Long getTotalLength() { return totalLength; }
    public void setTotalLength(Long totalLength) { this.totalLength = totalLength; }
    public String getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(String downloadStatus) { this.downloadStatus = downloadStatus; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }

    /**
     * These primitive overloads win for a long or int argument over the Long setters above, and
     * box it, so they can never store null; a Long variable, or a literal null, still goes to the
     * Long setters.
     */
    public void setOffset(long offset) { this.offset = offset; }
    public void setTotalLength(long totalLength) { this.totalLength = totalLength; }
}
