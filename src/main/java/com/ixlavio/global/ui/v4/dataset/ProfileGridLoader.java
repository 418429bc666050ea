/*
 * Requests the profile grid with the timezone, start and record count taken from args. A
 * ProfileGridResponse returns the whole ProfileGrid object as a one-element array.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.ProfileGrid;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class ProfileGridLoader extends DataLoader<ProfileGrid> {

    ProfileGridLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<ProfileGrid> callback, final Object... args) {
        try {
            // args must be [String timezone, Integer startFrom, Integer maxRecords]. A missing
            // entry throws ArrayIndexOutOfBoundsException, which is not a RemoteException and so
            // propagates to the caller.
            service.v4_getProfileGrid(
                    !callback.hasMorePages(), OncamApplication.getInstance().getSession(),
                    (String) args[0], (Integer) args[1], (Integer) args[2],
                    new ProfileGridResponse(this, requestID, callback)
            );
        } catch (RemoteException ex) {
            // RemoteException goes straight to onError on the calling thread.
            callback.onError(ex);
        }
    }

}
