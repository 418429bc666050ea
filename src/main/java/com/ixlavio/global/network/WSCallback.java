package com.ixlavio.global.network;

import android.content.Context;

/**
 * Receives the body of a web-service reply (null when the request failed).
 */
public interface WSCallback {
    void onResult(Context context, String result);
}
