/*
 * Requests the top events list with the ID from args[0] and the callback's paging values. A
 * TopEventsResponse receives the args so it can filter the reply by args[1].
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class TopEventsLoader extends DataLoader<TopPeopleInfo> {

    TopEventsLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<TopPeopleInfo> callback, final Object... args) {
        try {
            // args[0] must be an Integer. The page sent comes from the callback rather than from
            // the argument list.
            service.getTopEventsList(
                    !callback.hasMorePages(), (Integer) args[0], callback.getCurrentPage(),
                    new TopEventsResponse(this, args, requestID, callback)
            );
        } catch (RemoteException ex) {
            // RemoteException reaches onError on the calling thread, outside deliverError.
            callback.onError(ex);
        }
    }

}
