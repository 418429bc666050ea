/*
 * Requests the session user's friend list through the service and registers a FriendUsersResponse
 * for the reply. Unlike most loaders here, it passes the callback's hasMorePages flag as is rather
 * than negated.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.FriendUserInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class FriendUsersLoader extends DataLoader<FriendUserInfo> {

    FriendUsersLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<FriendUserInfo> callback, Object... args) {
        try {
            // Nothing from args is sent; they only travel to the response and back to the
            // callback. No page number is sent either.
            service.v4_getFriendUsersList(
                    callback.hasMorePages(), OncamApplication.getInstance().getSession().getUserId(),
                    new FriendUsersResponse(this, requestID, callback, args)
            );
        } catch (RemoteException ex) {
            callback.onError(ex);
        }
    }

}
