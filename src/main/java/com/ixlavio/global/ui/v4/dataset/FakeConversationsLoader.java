/*
 * Generates one conversation of 50 local messages with a given user and hands it straight to the
 * callback. It skips the service and deliver, so the result arrives on the caller's thread before
 * execute returns and isAsync has no effect.
 */
package com.ixlavio.global.ui.v4.dataset;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.Conversation;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataCallback;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet.DataLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class FakeConversationsLoader extends DataLoader<Conversation> {

    FakeConversationsLoader(ContactDataSet dataSet) {
        // DataLoader is an inner class of the data set
        dataSet.super();
    }

    final Conversation[] createFakeConversations(int forUserID) {
        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
        Date sentDate = new Date();
        // Starts one hour before now. Date is lenient, so an hour of 0 rolls back into the
        // previous day.
        sentDate.setHours(sentDate.getHours() - 1);
        for (int i = 0; i < 50; i++) {
            // Picks each message's sender: an even round(i * random) gives forUserID, an odd one
            // gives the session user. i = 0 always gives 0, so the first message is from
            // forUserID. i = 3 with random 0.4 gives round(1.2) = 1, so the session user.
            int consumerID =
                (int) Math.round(i * Math.random()) % 2 == 0
                    ? forUserID : OncamApplication.getInstance().getSession().getUserId();
            messages.add(
                new ConversationMessage(
                    i, consumerID, "{" + consumerID + "} fake message " + i,
                    sentDate, "", ""
                )
            );
            // Moves the time forward one minute before the next message is built.
            sentDate.setMinutes(sentDate.getMinutes() + 1);
        }
        Conversation conversation = new Conversation(forUserID, messages);
        return new Conversation[] { conversation };
    }

    @Override
    public void fetch(int requestID, IOncamService service, DataCallback<Conversation> callback, Object... args) {
        // requestID becomes the user the conversation is with.
        callback.onResult(requestID, createFakeConversations(requestID), args);
    }

}
