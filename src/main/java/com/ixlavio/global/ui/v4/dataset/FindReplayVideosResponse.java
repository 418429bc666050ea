/*
 * Receives the service's replay-search reply, casts each item to VideoInfo, and passes the array
 * to the loader's deliver with the original argument list, so the callback's thread choice
 * applies.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.VideoInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

import java.util.ArrayList;

class FindReplayVideosResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // A single result is wrapped as a one-item array. null stays null, and onBulkResult then
        // turns it into an empty array.
        onBulkResult(success, result != null ? new HTTPObject[] { result } : null, bundle);
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {
        ArrayList<VideoInfo> filteredList = new ArrayList<VideoInfo>();
        if (results != null) {
            for (HTTPObject item : results) {
                // Throws ClassCastException if the reply holds any other HTTPObject type.
                filteredList.add((VideoInfo) item);
            }
        }
        // Delivery depends only on the items: a null or empty reply gives an empty VideoInfo
        // array, never null.
        loader.deliver(requestID, callback, filteredList.toArray(new VideoInfo[filteredList.size()]), args);
    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException so the callback sees the exception it carries.
        loader.deliverError(requestID, callback, ex.getException());
    }
    /**
     * Captured when the request is sent, so a reply that arrives later reaches the right callback
     * with its own request ID.
     */
    final FindReplayVideosLoader loader;
    final int requestID;
    final ContactDataSet.DataCallback callback;
    final Object[] args;
    FindReplayVideosResponse(FindReplayVideosLoader loader, int requestID, ContactDataSet.DataCallback callback, Object[] args) {
        this.loader = loader;
        this.requestID = requestID;
        this.callback = callback;
        this.args = args;
    }
}
