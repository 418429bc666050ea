/*
 * Builds 20 placeholder PeopleInfo entries and passes them straight to the callback on the
 * caller's thread, without the service or deliver.
 */
package com.ixlavio.global.ui.v4.dataset;

import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class FakePeopleLoader extends DataLoader<PeopleInfo> {

    FakePeopleLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<PeopleInfo> callback, Object... args) {
        callback.onResult(requestID, createFakePeople(requestID), args);
    }

    private PeopleInfo[] createFakePeople(int forUserID) {
        PeopleInfo[] info = new PeopleInfo[20];
        for (int i = 0; i < info.length; i++) {
            // Entry i gets ID i and the decimal string of i as its second argument, e.g. 7 and
            // "7".
            info[i] = new PeopleInfo(i, i + "");
        }
        return info;
    }

}
