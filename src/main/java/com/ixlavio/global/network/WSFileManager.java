/*
 * Performs blocking HTTP transfers over HttpURLConnection: multipart uploads, downloads into
 * files, and the form or JSON request that WSManager and WSPoolManager call. Every path opens its
 * connection through open, which sets the method and timeouts and turns caching off, and then
 * either writes a body or reads a reply. readReply and downloadFileSync turn any status outside
 * 2xx into an IOException. Each connection is disconnected in a finally block.
 */
package com.ixlavio.global.network;

import com.ixlavio.global.util.Log;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Blocking HTTP file transfers (multipart upload, download to a file) and the plain request
 * that the WS classes share. Call only off the main thread.
 */
public class WSFileManager {

    private static final String TAG = WSFileManager.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public WSFileManager() {
    }

    /**
     * Posts params as multipart/form-data: File values go as file parts, the rest as text parts.
     * Returns the reply body.
     */
    public String uploadFileSync(String url, Map<String, Object> params) throws IOException {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            if (v instanceof File) {
                entity.addPart(e.getKey(), new FileBody((File) v));
            } else if (v != null) {
                entity.addPart(e.getKey(), new StringBody(String.valueOf(v), UTF8));
            }
        }
        Log.DEBUG(TAG, "upload to " + url);
        HttpURLConnection con = open(url, "POST", 60000);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", entity.getContentType().getValue());
        long length = entity.getContentLength();
        // getContentLength is negative when a part's size is unknown. Only a known length switches
        // to fixed-length streaming, which sends the body without buffering it first.
        if (length >= 0) con.setFixedLengthStreamingMode(length);
        try {
            OutputStream out = con.getOutputStream();
            entity.writeTo(out);
            out.close();
            // The reply is read only after the body stream is closed, and a non-2xx status throws.
            return readReply(con);
        } finally {
            con.disconnect();
        }
    }

    /** Downloads url into fileName (written whole or not at all) and returns the file. */
    public File downloadFileSync(String url, String fileName) throws IOException {
        File target = new File(fileName);
        // Data goes into a ".part" file and is renamed only after a complete copy, so fileName is
        // written only by that final rename.
        File part = new File(fileName + ".part");
        if (target.getParentFile() != null) target.getParentFile().mkdirs();
        HttpURLConnection con = open(url, "GET", 60000);
        try {
            int code = con.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 pass, while 304 or 404
            // throw before the .part file is created.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            con.disconnect();
        }
        // renameTo is not guaranteed to replace an existing file, so the old one is removed first.
        if (target.exists()) target.delete();
        if (!part.renameTo(target)) throw new IOException("Cannot write " + fileName);
        Log.DEBUG(TAG, "downloaded " + url + " -> " + fileName + " (" + target.length() + " bytes)");
        return target;
    }

    /** Sends params to config's URL in the config's method and body type; returns the reply body. */
    static String request(WSConfig config, Map<String, ?> params) throws IOException {
        String url = config.getUrl();
        // An exact match works because setMethod upper-cases the method.
        boolean get = "GET".equals(config.getMethod());
        String body = null;
        if (params != null && !params.isEmpty()) {
            // JSON bodies are used only for non-GET calls; a GET always encodes its params into
            // the query string.
            if (!get && config.getContentType() == WSConfig.ContentType.APPLICATION_JSON) {
                body = new JSONObject(params).toString();
            } else {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    // Joins the encoded pairs: {a="x y", b=1} gives "a=x+y&b=1".
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
                body = sb.toString();
            }
            if (get) {
                url += (url.contains("?") ? "&" : "?") + body;
                body = null;
            }
        }
        HttpURLConnection con = open(url, config.getMethod(), config.getTimeoutMillis());
        try {
            // Null or empty params send no body and no Content-Type.
            if (body != null) {
                byte[] bytes = body.getBytes(UTF8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", config.getContentType().getMime());
                con.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = con.getOutputStream();
                out.write(bytes);
                out.close();
            }
            return readReply(con);
        } finally {
            con.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String method, int timeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setUseCaches(false);
        return con;
    }

    private static String readReply(HttpURLConnection con) throws IOException {
        int code = con.getResponseCode();
        // The error body is not read, so callers see only the status and the URL.
        if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + con.getURL());
        InputStream in = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until end of stream; the callers close both streams.
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
}
