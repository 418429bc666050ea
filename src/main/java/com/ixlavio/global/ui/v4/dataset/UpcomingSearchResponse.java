/*
 * Picks the upcoming section out of a SearchFilteredData search reply and delivers it as an
 * EventInfo array through the loader. A null reply becomes an error with a null exception.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.EventInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.SearchFilteredData;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

class UpcomingSearchResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // The array has exactly one slot, so the check below only tests whether the reply was
        // null. A reply of another type throws ClassCastException here.
        SearchFilteredData[] temp = new SearchFilteredData[] { (SearchFilteredData) result };
        if (temp != null && temp.length != 0 && temp[0] != null) {
            SearchFilteredData data = temp[0];
            // Only upcomingSection reaches the callback, with no trailing args.
            loader.deliver(
                requestID, callback,
                data.upcomingSection.toArray(new EventInfo[data.upcomingSection.size()])
            );
        } else {
            // A null reply is reported through onError with a null exception.
            loader.deliverError(requestID, callback, null);
        }
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {

    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException for the callback.
        loader.deliverError(requestID, callback, ex.getException());
    }
    final UpcomingSearchLoader loader;
    final int requestID;
    final ContactDataSet.DataCallback callback;
    UpcomingSearchResponse(UpcomingSearchLoader loader, int requestID, ContactDataSet.DataCallback callback) {
        this.loader = loader;
        this.requestID = requestID;
        this.callback = callback;
    }
}
