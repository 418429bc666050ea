/*
 * Requests the data shown before a search is typed, sending only the session. A SearchTopResponse
 * returns the reply as a single SearchTopData.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.SearchTopData;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class SearchTopLoader extends DataLoader<SearchTopData> {

    SearchTopLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<SearchTopData> callback, final Object... args) {
        try {
            // Neither args nor the callback's paging values are sent.
            service.v4_getLiveUpcomingReplayPeopleBeforeSearch(
                    OncamApplication.getInstance().getSession(),
                    new SearchTopResponse(this, requestID, callback)
            );
        } catch (RemoteException ex) {
            // RemoteException reaches onError on the calling thread.
            callback.onError(ex);
        }
    }

}
