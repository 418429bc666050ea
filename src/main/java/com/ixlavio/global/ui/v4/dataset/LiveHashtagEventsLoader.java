/*
 * Requests live events for a hashtag, reading the ID from args[0] and the hashtag from args[1],
 * and sends the callback's paging values. A LiveHashtagEventsResponse carries the reply back with
 * the same args.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class LiveHashtagEventsLoader extends DataLoader<TopPeopleInfo> {

    LiveHashtagEventsLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<TopPeopleInfo> callback, Object... args) {
        try {
            // Note the service order: the page comes before the hashtag. args[1] must be a String
            // and args[0] an Integer.
            service.v4_getLiveEventsListByHashtag(
                    !callback.hasMorePages(), (Integer) args[0],
                    callback.getCurrentPage(),
                    (String) args[1],
                    new LiveHashtagEventsResponse(this, requestID, callback, args)
            );
        } catch (RemoteException ex) {
            // RemoteException is reported straight to onError on the calling thread.
            callback.onError(ex);
        }
    }

}
