package com.ixlavio.global.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlavio.global.util.Log;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pool of worker threads for web-service work: plain tasks and requests whose reply goes to a
 * WSCallback on the main thread.
 */
public class WSPoolManager {

    private static final String TAG = WSPoolManager.class.getSimpleName();
    private static WSPoolManager instance;

    /** A unit of work run on the pool. */
    public static abstract class WSTask implements Runnable {
    }

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WSPoolManager() {
    }

    public static synchronized WSPoolManager getInstance() {
        if (instance == null) instance = new WSPoolManager();
        return instance;
    }

    public void post(WSTask task) {
        executor.execute(task);
    }

    /** Sends params as config says; callback hears the reply body, or null on failure. */
    public void execute(final Context context, final WSConfig config, final Map<String, String> params,
            final WSCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    result = WSFileManager.request(config, params);
                } catch (Exception e) {
                    Log.ERROR(TAG, "request to " + config.getUrl() + " failed: " + e);
                }
                final String reply = result;
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(context, reply);
                        }
                    });
                }
            }
        });
    }
}
