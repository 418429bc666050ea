/*
 * Receives the top events reply, keeps the items that match the filter string in args[1], and
 * delivers them through the loader with the request's argument list, so the callback's thread
 * choice applies.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

import java.util.ArrayList;

class TopEventsResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // A single result becomes a one-item array. null stays null and yields an empty array.
        onBulkResult(success, result != null ? new HTTPObject[] { result } : null, bundle);
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {
        ArrayList<TopPeopleInfo> filteredList = new ArrayList<TopPeopleInfo>();
        // filter values: "" (all), "live", "replays", "upcoming"
        String filter = args.length > 1 ? (String) args[1] : "";
        if (results != null) {
            for (HTTPObject item : results) {
                // Throws ClassCastException for any item that is not a TopPeopleInfo.
                TopPeopleInfo tpi = (TopPeopleInfo) item;
                // Filter choice, traced: with A live and B not live, "live" keeps [A], "replays"
                // or "upcoming" keep [B], and the empty filter keeps [A, B]. Any other value,
                // including a null args[1], keeps nothing.
                if ("".equals(filter)) {
                    filteredList.add(tpi);
                } else if ("live".equals(filter) && tpi.live) {
                    filteredList.add(tpi);
                } else if ("replays".equals(filter) && !tpi.live) {
                    filteredList.add(tpi);
                } else if ("upcoming".equals(filter) && !tpi.live) {
                    filteredList.add(tpi);
                }
            }
        }
        // Never delivers null: no matching items give an empty array.
        loader.deliver(requestID, callback, filteredList.toArray(new TopPeopleInfo[filteredList.size()]), args);
    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException before handing it to the callback.
        loader.deliverError(requestID, callback, ex.getException());
    }
    final TopEventsLoader loader;
    final ContactDataSet.DataCallback callback;
    final Object[] args;
    final int requestID;
    TopEventsResponse(TopEventsLoader loader, Object[] args, int requestID, ContactDataSet.DataCallback callback) {
        this.loader = loader;
        this.args = args;
        this.requestID = requestID;
        this.callback = callback;
    }
}
