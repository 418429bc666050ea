/*
 * Sends a replay-video search for the string in args[0] through the bound service and registers a
 * FindReplayVideosResponse that carries the reply back with the same request ID, callback and
 * args.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.VideoInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class FindReplayVideosLoader extends DataLoader<VideoInfo> {

    FindReplayVideosLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<VideoInfo> callback, Object... args) {
        // The first flag is the negation of the callback's hasMorePages. The page comes from the
        // callback, not from the argument list.
        try {
            service.v4_findReplayVideos(
                    !callback.hasMorePages(), OncamApplication.getInstance().getSession(),
                    (String) args[0],
                    callback.getCurrentPage(),
                    new FindReplayVideosResponse(this, requestID, callback, args)
            );
        } catch (RemoteException ex) {
            // An IPC failure goes straight to onError on the calling thread rather than through
            // deliverError, so isAsync is not applied here.
            callback.onError(ex);
        }
    }

}
