/*
 * Requests replay videos for the session with the negation of the callback's hasMorePages and its
 * current page. A ReplayVideosResponse returns the reply with the request's argument list.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.VideoInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class ReplayVideosLoader extends DataLoader<VideoInfo> {

    ReplayVideosLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<VideoInfo> callback, Object... args) {
        try {
            // Nothing from args is sent; the timezone and page in the list only come back to the
            // callback.
            service.v4_getReplayVideos(
                    !callback.hasMorePages(), OncamApplication.getInstance().getSession(),
                    callback.getCurrentPage(),
                    new ReplayVideosResponse(this, requestID, callback, args)
            );
        } catch (RemoteException ex) {
            // RemoteException reaches onError on the calling thread, not through deliverError.
            callback.onError(ex);
        }
    }

}
