/*
 * Starts the shared live/upcoming/replay/people search for the key in args[0] with the callback's
 * current page. UpcomingSearchResponse keeps only the upcoming section of the reply.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.EventInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class UpcomingSearchLoader extends DataLoader<EventInfo> {

    UpcomingSearchLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<EventInfo> callback, Object... args) {
        try {
            // No paging flag is sent; the session and key come first, as in the other search
            // loaders.
            service.v4_getLiveUpcomingReplayPeopleSearch(
                    OncamApplication.getInstance().getSession(), (String) args[0],
                    callback.getCurrentPage(),
                    new UpcomingSearchResponse(this, requestID, callback)
            );
        } catch (RemoteException ex) {
            // RemoteException reaches onError on the calling thread, outside deliverError.
            callback.onError(ex);
        }
    }

}
