/*
 * Delivers the full search reply to the callback through the loader as a one-element
 * SearchFilteredData array, so the callback's thread choice applies.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.SearchFilteredData;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

class SearchFilteredResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // No null check: a null reply arrives as an array holding null, and another type throws
        // ClassCastException. No trailing args are passed.
        loader.deliver(requestID, callback, new SearchFilteredData[] { (SearchFilteredData) result });
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {

    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException for the callback.
        loader.deliverError(requestID, callback, ex.getException());
    }
    final SearchFilteredLoader loader;
    final int requestID;
    final ContactDataSet.DataCallback callback;
    SearchFilteredResponse(SearchFilteredLoader loader, int requestID, ContactDataSet.DataCallback callback) {
        this.loader = loader;
        this.requestID = requestID;
        this.callback = callback;
    }
}
