package com.ixlavio.global.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file server's reply to an upload: JSON {"result": "...", "url": "host/path"} where url is
 * the stored file's address without scheme.
 */
public class UploadResponse {

    private String response;
    private String result;
    private String url;

    public UploadResponse() {
    }

    /** Parses a reply; throws when it is not JSON or carries no url. */
    public void parse(String json) throws JSONException {
        if (json == null) throw new JSONException("empty upload reply");
        response = json;
        JSONObject o = new JSONObject(json);
        result = o.optString("result", null);
        url = o.optString("url", o.optString("file_url", null));
        if (url == null || url.length() == 0) throw new JSONException("upload reply has no url: " + json);
    }

    /** Keeps the raw reply; getResult is then non-null only for a reply that parsed with a url. */
    public void setResponse(String response) {
        this.response = response;
        try {
            parse(response);
        } catch (JSONException e) {
            result = null;
            url = null;
        }
    }

    public String getResponse() {
        return response;
    }

    public String getResult() {
        return url == null ? null : (result != null ? result : url);
    }

    public String getUrl() {
        return url;
    }

    public String getFileUrl() {
        return url;
    }
}
