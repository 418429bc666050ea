/*
 * Requests the people list for a search key, sending the session, the key and the callback's
 * current page. A PeopleResponse is registered to convert the reply and return it with the
 * request's args.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class PeopleLoader extends DataLoader<TopPeopleInfo> {

    PeopleLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<TopPeopleInfo> callback, Object... args) {
        try {
            // The paging flag is passed as is, not negated. The key comes from args[1], or an
            // empty string when args has one entry or none.
            service.v4_getPeopleList(
                    callback.hasMorePages(), OncamApplication.getInstance().getSession(),
                    args.length > 1 ? (String) args[1] : "", callback.getCurrentPage(),
                    new PeopleResponse(this, requestID, callback, args)
            );
        } catch (RemoteException ex) {
            // RemoteException is reported straight to onError on the calling thread.
            callback.onError(ex);
        }
    }

}
