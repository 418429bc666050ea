/*
 * Returns six fixed events with IDs 0 to 5, names event0 to event5 and one shared icon URL. They
 * go straight to the callback on the calling thread, with no service call.
 */
package com.ixlavio.global.ui.v4.dataset;

import com.ixlavio.global.model.EventInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

class FakeEventsLoader extends DataLoader<EventInfo> {

    FakeEventsLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    final EventInfo[] createFakeEvents(int forUserID) {
        String iconUrl = "http://images.example/event_icon_512x512.png";
        return new EventInfo[] {
        	new EventInfo(0, "event0", iconUrl),
        	new EventInfo(1, "event1", iconUrl),
        	new EventInfo(2, "event2", iconUrl),
        	new EventInfo(3, "event3", iconUrl),
        	new EventInfo(4, "event4", iconUrl),
        	new EventInfo(5, "event5", iconUrl)
        };
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<EventInfo> callback, Object... args) {
        // Calls onResult directly instead of deliver, so isAsync has no effect here and the result
        // arrives before execute returns.
        callback.onResult(requestID, createFakeEvents(requestID), args);
    }

}
