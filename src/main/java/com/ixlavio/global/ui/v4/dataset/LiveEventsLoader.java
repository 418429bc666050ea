/*
 * Requests the live events list, sending the ID from args[0], an optional timezone and a page
 * number. A LiveEventsResponse is registered that returns paging values from the reply rather than
 * the request's args.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class LiveEventsLoader extends DataLoader<TopPeopleInfo> {

    LiveEventsLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<TopPeopleInfo> callback, Object... args) {
        try {
            // The timezone falls back to null when args has three or fewer entries, and the page
            // falls back to the callback's current page when it has four or fewer. Example: the
            // five-entry list from getLiveEvents fills both.
            service.v4_getLiveEventsList(
                    !callback.hasMorePages(), (Integer) args[0],
                    args.length > 3 ? (String) args[3] : null,
                    args.length > 4 ? (Integer) args[4] : callback.getCurrentPage(),
                    new LiveEventsResponse(this, requestID, callback)
            );
        } catch (RemoteException ex) {
            // RemoteException reaches onError on the calling thread, outside deliverError.
            callback.onError(ex);
        }
    }

}
