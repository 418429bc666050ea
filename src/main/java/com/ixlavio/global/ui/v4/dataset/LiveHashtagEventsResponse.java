/*
 * Receives the hashtag live events reply, casts each item to TopPeopleInfo, and delivers the array
 * through the loader with the request's argument list, so the callback's thread choice applies.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

import java.util.ArrayList;

class LiveHashtagEventsResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // A single result becomes a one-item array. null stays null and ends up as an empty array
        // below.
        onBulkResult(success, result != null ? new HTTPObject[] { result } : null, bundle);
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {
        ArrayList<TopPeopleInfo> filteredList = new ArrayList<TopPeopleInfo>();
        if (results != null) {
            for (HTTPObject item : results) {
                // Throws ClassCastException for any item that is not a TopPeopleInfo.
                filteredList.add((TopPeopleInfo) item);
            }
        }
        // Never delivers null: no items give an empty array.
        loader.deliver(requestID, callback, filteredList.toArray(new TopPeopleInfo[filteredList.size()]), args);
    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException before handing it to the callback.
        loader.deliverError(requestID, callback, ex.getException());
    }
    /**
     * Captured when the request is sent so a later reply reaches the right callback.
     */
    final LiveHashtagEventsLoader loader;
    final int requestID;
    final ContactDataSet.DataCallback callback;
    final Object[] args;
    LiveHashtagEventsResponse(LiveHashtagEventsLoader loader, int requestID, ContactDataSet.DataCallback callback, Object[] args) {
        this.loader = loader;
        this.requestID = requestID;
        this.callback = callback;
        this.args = args;
    }
}
