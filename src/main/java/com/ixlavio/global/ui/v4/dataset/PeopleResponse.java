/*
 * Converts a people reply into TopPeopleInfo entries, each built by PeopleInfo.toTopPeopleInfo,
 * and delivers the array through the loader with the request's argument list, so the callback's
 * thread choice applies.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

class PeopleResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // A single result becomes a one-item array, or null when there is none.
        onBulkResult(success, result != null ? new HTTPObject[] { result } : null, bundle);
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {
        // A null reply gives a null array rather than an empty one, so callbacks must handle null
        // results.
        TopPeopleInfo[] temp = results != null ? new TopPeopleInfo[results.length] : null;
        int p = 0;
        if (results != null) {
            for (HTTPObject item : results) {
                // Each item must be a PeopleInfo; any other type throws ClassCastException. Order
                // is kept.
                temp[p++] = ((PeopleInfo) item).toTopPeopleInfo();
            }
        }
        loader.deliver(requestID, callback, temp, args);
    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException before handing it to the callback.
        loader.deliverError(requestID, callback, ex.getException());
    }
    final PeopleLoader loader;
    final int requestID;
    final ContactDataSet.DataCallback callback;
    final Object[] args;
    PeopleResponse(PeopleLoader loader, int requestID, ContactDataSet.DataCallback callback, Object[] args) {
        this.loader = loader;
        this.requestID = requestID;
        this.callback = callback;
        this.args = args;
    }
}
