/*
 * Converts the friend-list reply into a FriendUserInfo array the same length as the reply and
 * delivers it through the loader with the request's argument list, so the callback's thread choice
 * applies.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.FriendUserInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

class FriendUsersResponse extends IOncamHTTPResponse.Stub {
    @Override
    public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
        // Forwards a single result as a one-item array, or null when there is none.
        onBulkResult(success, result != null ? new HTTPObject[] { result } : null, bundle);
    }
    @Override
    public void onBulkResult(boolean success, HTTPObject[] results, Bundle bundle) throws RemoteException {
        // A null reply gives a null array rather than an empty one, so callbacks must handle null
        // results.
        FriendUserInfo[] temp = results != null ? new FriendUserInfo[results.length] : null;
        int p = 0;
        if (results != null) {
            for (HTTPObject item : results) {
                // Items are copied in reply order. An item that is not a FriendUserInfo throws
                // ClassCastException.
                temp[p++] = (FriendUserInfo) item;
            }
        }
        loader.deliver(requestID, callback, temp, args);
    }
    @Override
    public void onError(ParcelableException ex) throws RemoteException {
        // Unwraps the ParcelableException so the callback sees its carried exception.
        loader.deliverError(requestID, callback, ex.getException());
    }
    final FriendUsersLoader loader;
    final int requestID;
    final ContactDataSet.DataCallback callback;
    final Object[] args;
    FriendUsersResponse(FriendUsersLoader loader, int requestID, ContactDataSet.DataCallback callback, Object[] args) {
        this.loader = loader;
        this.requestID = requestID;
        this.callback = callback;
        this.args = args;
    }
}
