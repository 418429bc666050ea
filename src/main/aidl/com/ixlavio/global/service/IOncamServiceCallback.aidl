package com.ixlavio.global.service;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.util.ParcelableException;

/* Session events the service sends to every registered callback. */
interface IOncamServiceCallback {
    void onLogin(in HTTPObject data);
    void onOncamToken(String sessionToken);
    void onError(in ParcelableException exception);
}
