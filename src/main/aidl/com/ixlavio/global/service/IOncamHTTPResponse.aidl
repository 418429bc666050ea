package com.ixlavio.global.service;

import android.os.Bundle;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.util.ParcelableException;

/* Answer to one IOncamService request: one object, a list of objects, or an error. */
interface IOncamHTTPResponse {
    void onResult(boolean success, in HTTPObject result, in Bundle extras);
    void onBulkResult(boolean success, in HTTPObject[] results, in Bundle extras);
    void onError(in ParcelableException e);
}
