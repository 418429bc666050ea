/*
 * Requests the follower list for the user ID in args[0], sending the callback's current page and
 * the negation of its hasMorePages flag. A FollowersResponse is registered for the reply.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class FollowersLoader extends DataLoader<FollowerInfo> {

    FollowersLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<FollowerInfo> callback, Object... args) {
        try {
            // args[0] must be an Integer; getFollowers supplies its request ID there.
            service.getFollowersList(
                    !callback.hasMorePages(), (Integer) args[0],
                    OncamApplication.getInstance().getSession(), callback.getCurrentPage(),
                    new FollowersResponse(this, requestID, callback, args)
            );
        } catch (RemoteException ex) {
            // RemoteException goes straight to onError on the calling thread, outside
            // deliverError.
            callback.onError(ex);
        }
    }

}
