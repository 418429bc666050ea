/*
 * Requests the upcoming events list with the ID from args[0], an optional timezone and a page
 * number. An UpcomingEventsResponse returns paging values from the reply rather than the request's
 * args.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class UpcomingEventsLoader extends DataLoader<TopPeopleInfo> {

    UpcomingEventsLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<TopPeopleInfo> callback, Object... args) {
        try {
            // The timezone falls back to null when args has two or fewer entries, and the page
            // falls back to the callback's current page when it has three or fewer. Example: the
            // four-entry list from getUpcomingEvents fills both.
            service.v4_getUpcomingEventsList(
                    !callback.hasMorePages(), (Integer) args[0],
                    args.length > 2 ? (String) args[2] : null,
                    args.length > 3 ? (Integer) args[3] : callback.getCurrentPage(),
                    new UpcomingEventsResponse(this, requestID, callback)
            );
        } catch (RemoteException ex) {
            // RemoteException goes straight to onError on the calling thread.
            callback.onError(ex);
        }
    }

}
