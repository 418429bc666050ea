package com.ixlavio.global.network;

import android.content.Context;
import android.os.AsyncTask;

import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.util.Log;

import java.util.Map;

/**
 * Posts one form of parameters (its "method" entry names the service call) to the web-service
 * URL HTTPServiceAPI.URL and hands the reply to the registered callback. Optional execute
 * arguments: [0] another URL.
 */
public class WSManager extends AsyncTask<String, Void, String> {

    private static final String TAG = WSManager.class.getSimpleName();

    private final Context context;
    private final Map<String, Object> params;
    private WSCallback callback;

    public WSManager(Context context, Map<String, Object> params) {
        this.context = context;
        this.params = params;
    }

    public void registerCallback(WSCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... args) {
        String url = args != null && args.length > 0 && args[0] != null ? args[0] : HTTPServiceAPI.URL;
        WSConfig config = new WSConfig(url, "");
        config.setMethod("post");
        try {
            return WSFileManager.request(config, params);
        } catch (Exception e) {
            Log.ERROR(TAG, "request " + params.get("method") + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) callback.onResult(context, result);
    }
}
