/*
 * Holds one VIDEO_RECORDING row as a plain bean, which VideoRecordingDao reads and writes field by
 * field. New rows are built from the two server recording models through VideoRecordingDtoMapper.
 * Both map overloads return null for input without a remote URL; otherwise they call create.
 * create takes the owner from the session, derives the local file path from the last segment of
 * the URL, and starts each row with status "queued" and len 0.
 */
package com.ixlavio.global.usercache;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.model.VideoRecording;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.util.CommonUtils;

import java.io.File;

/**
 * A call recording of the signed-in user (owner) to download and keep: its type ("auto",
 * "manual_group_recording", "manual_private_call_recording"), status ("queued", "downloaded"),
 * the file on the server and where it is stored. The id is the upload id + "_" + the owner.
 */
public class VideoRecordingDto {
    private String id;
    private String owner;
    private String type;
    private String status;
    private String callid;
    private String hostid;
    private String filesRemote;
    private String filesLocal;
    /**
     * Boxed so that a NULL column round-trips as null.
     */
    private Long timestamp;
    private Long len;

    public VideoRecordingDto() {
    }

    /**
     * The parameter order is the table's column order, which VideoRecordingDao.readEntity relies
     * on when it passes cursor columns by position.
     */
    public VideoRecordingDto(String id, String owner, String type, String status, String callid, String hostid, String filesRemote, String filesLocal, Long timestamp, Long len) {
        this.id = id;
        this.owner = owner;
        this.type = type;
        this.status = status;
        this.callid = callid;
        this.hostid = hostid;
        this.filesRemote = filesRemote;
        this.filesLocal = filesLocal;
        this.timestamp = timestamp;
        this.len = len;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCallid() { return callid; }
    public void setCallid(String callid) { this.callid = callid; }
    public String getHostid() { return hostid; }
    public void setHostid(String hostid) { this.hostid = hostid; }
    public String getFilesRemote() { return filesRemote; }
    public void setFilesRemote(String filesRemote) { this.filesRemote = filesRemote; }
    public String getFilesLocal() { return filesLocal; }
    public void setFilesLocal(String filesLocal) { this.filesLocal = filesLocal; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    public Long getLen() { return len; }
    public void setLen(Long len) { this.len = len; }

    /**
     * Builds the row for a recording that is about to be downloaded into the video folder; a bare
     * file name is fetched from HTTPServiceAPI.DOWNLOAD_URL.
     */
    public static class VideoRecordingDtoMapper {

        public static VideoRecordingDto map(OnetoOneCallRecording recording) {
            // Missing input gives null rather than an exception, so callers have to check the
            // result before storing it.
            if (recording == null || recording.getRemoteLocalFile() == null || recording.getRemoteLocalFile().getUrl() == null) {
                return null;
            }
            String remote = recording.getRemoteLocalFile().getUrl();
            // For a one-to-one recording, the recording id serves as the upload id, the
            // recording's user id becomes the host id, and the row is stamped with the current
            // time.
            return create(recording.getrId(), "manual_private_call_recording", recording.callId,
                    String.valueOf(recording.getUserId()), remote, System.currentTimeMillis());
        }

        public static VideoRecordingDto map(VideoRecording recording) {
            if (recording == null || recording.uploadId == null || recording.url == null) {
                return null;
            }
            // The call id falls back to the room when absent, and a start timestamp of 0 or less
            // is replaced by the current time.
            return create(recording.uploadId, "manual_group_recording",
                    recording.callId != null ? recording.callId : recording.room, recording.from, recording.url,
                    recording.startTimeStamp > 0 ? recording.startTimeStamp : System.currentTimeMillis());
        }

        private static VideoRecordingDto create(String uploadId, String type, String callId, String hostId,
                String remote, long timestamp) {
            String owner = String.valueOf(OncamApplication.getInstance().getSession().getUserId());
            // The file name is the text after the last '/': "rec/abc.mp4" gives "abc.mp4", and a
            // value with no '/' makes lastIndexOf return -1, so the whole string is used.
            String name = remote.substring(remote.lastIndexOf('/') + 1);
            if (!remote.contains("://")) {
                remote = HTTPServiceAPI.DOWNLOAD_URL + remote;
            }
            // The local path depends only on the file name, so two recordings whose URLs end in
            // the same name map to the same local file.
            File local = new File(CommonUtils.getVideoFileDirPath(), name);
            // For upload "u7" and owner "42" the key is "u7_42", so the same upload saved under
            // another signed-in account gets its own row.
            return new VideoRecordingDto(uploadId + "_" + owner, owner, type, "queued", callId, hostId, remote,
                    local.getPath(), timestamp, 0L);
        }
    }
}
