package com.ixlavio.global.service.http;

/**
 * Endpoints and method names of the backend's HTTP web services. The hosts are placeholders until
 * the backend's config is read at run time (XmppManager sets URL, BASE_URL, DOWNLOAD_URL and
 * PASSWORD_RECOVERY_URL from it).
 */
public class HTTPServiceAPI {

    /** The web-service endpoint: form posts with a "method" field, and the upload base. */
    public static String URL = "http://ws.app.example/ws/";

    /** Base of the files the server serves (recordings, pictures). */
    public static String BASE_URL = "http://files.app.example/";

    public static String DOWNLOAD_URL = "http://files.app.example/";

    public static String PASSWORD_RECOVERY_URL = "http://api.app.example/passwordrecovery";

    /** Path, relative to URL, of the multipart file upload. */
    public static final String UPLOAD_FILE = "upload";

    // web-service method names
    public static final String UPLOAD_PROFILE_IMAGE = "uploadCustomerProfileImage";
    public static final String UPLOAD_EVENT_IMAGE = "uploadCustomerCanvasImage";
    public static final String LINK_FB_USER_AND_GET_INFO = "linkFBUserAndGetInfo";
    public static final String UNLINK_FACEBOOK = "unlinkFacebook";
    public static final String UNLINK_TWITTER = "unlinkTwitter";
}
