/*
 * Flattens one ProfileGrid reply into a single TopPeopleInfo array and tags each entry with its
 * section type. The array is delivered with the reply's nextRecordType and startFrom as trailing
 * args, which the callback can use for the next page.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.ProfileGrid;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

class LiveEventsResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // Defaults when the reply is null: a null array, an empty record type and a start of 0.
        TopPeopleInfo[] temp = null;
        String nextRecordType = "";
        int startFrom = 0;
        if (result != null) {
            // Throws ClassCastException if the reply is not a ProfileGrid.
            ProfileGrid data = (ProfileGrid) result;
            nextRecordType = data.nextRecordType;
            startFrom = data.startFrom;
            // Sized to the sum of the four lists, so p fills it exactly. Example: 2 live, 1 top, 0
            // upcoming and 3 followers give length 6, with indexes 0–1 live, 2 top and 3–5
            // followers.
            temp = new TopPeopleInfo[data.upcomingEvents.size() + data.liveEvents.size() + data.topEvents.size() + data.followers.size()];
            int p = 0;
            // types: 1 live, 2 upcoming, 3 followed, 4 top
            for (TopPeopleInfo pi : data.liveEvents) {
                // Live entries go first; setType changes the TopPeopleInfo objects held by the
                // reply in place.
                pi.setType(1);
                temp[p++] = pi;
            }
            for (TopPeopleInfo pi : data.topEvents) {
                pi.setType(4);
                temp[p++] = pi;
            }
            for (TopPeopleInfo pi : data.upcomingEvents) {
                pi.setType(2);
                temp[p++] = pi;
            }
            for (FollowerInfo fi : data.followers) {
                // Followers are converted to TopPeopleInfo, marked with status Unfollow and given
                // type 3, after the live, top and upcoming entries.
                TopPeopleInfo pi = fi.toTopPeopleInfo();
                pi.status = "Unfollow";
                pi.setType(3);
                temp[p++] = pi;
            }
        }
        // The trailing args here are nextRecordType and then startFrom, not the request's argument
        // list.
        loader.deliver(requestID, callback, temp, nextRecordType, startFrom);
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {

    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException for the callback.
        loader.deliverError(requestID, callback, ex.getException());
    }
    final LiveEventsLoader loader;
    final int requestID;
    final ContactDataSet.DataCallback callback;
    LiveEventsResponse(LiveEventsLoader loader, int requestID, ContactDataSet.DataCallback callback) {
        this.loader = loader;
        this.requestID = requestID;
        this.callback = callback;
    }
}
