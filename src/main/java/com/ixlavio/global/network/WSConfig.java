/*
 * Holds where and how one web-service request goes: the URL, HTTP method, body type and timeout
 * that WSFileManager.request reads.
 */
package com.ixlavio.global.network;

/**
 * Target and form of one web-service request: base URL + endpoint, HTTP method and body type.
 */
public class WSConfig {

    public enum ContentType {
        APPLICATION_JSON("application/json; charset=UTF-8"),
        FORM_URLENCODED("application/x-www-form-urlencoded; charset=UTF-8");

        private final String mime;

        ContentType(String mime) {
            this.mime = mime;
        }

        public String getMime() {
            return mime;
        }
    }

    private final String baseUrl;
    private final String endpoint;
    private String method = "GET";
    private ContentType contentType = ContentType.FORM_URLENCODED;
    /**
     * Fixed at 30 s; nothing in this class changes it.
     */
    private int timeoutMillis = 30000;

    public WSConfig(String baseUrl, String endpoint) {
        this.baseUrl = baseUrl;
        // A null endpoint becomes empty, so getUrl never ends in "null".
        this.endpoint = endpoint == null ? "" : endpoint;
    }

    public String getUrl() {
        return baseUrl + endpoint;
    }

    public String getMethod() {
        return method;
    }

    /** "get" or "post", any case. */
    public void setMethod(String method) {
        // Locale.US keeps "get" mapping to "GET" whatever the device locale is.
        this.method = method.toUpperCase(java.util.Locale.US);
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }
}
