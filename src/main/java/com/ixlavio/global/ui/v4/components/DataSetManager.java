/*
 * Routes pubsub items to app callbacks. addListener wraps a callback in an item listener, attaches
 * it to the node, records it under the node id and requests a subscription. removeListeners
 * detaches everything recorded for an id. Published items are filtered to payloads whose XML
 * contains "payload", and each is handed to the callback as a string on the PAYLOAD thread rather
 * than the thread that delivered the event.
 */
package com.ixlavio.global.ui.v4.components;

import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;

/**
 * Keeps the item listeners of the pubsub nodes the app reads (one entry per node id), makes sure
 * the user is subscribed to each node so the server sends its items, and hands each payload to the
 * callbacks on the PAYLOAD thread.
 */
public class DataSetManager {

    private static final String TAG = DataSetManager.class.getSimpleName();
    /**
     * Created lazily by the synchronized getInstance, so one instance is shared.
     */
    private static DataSetManager instance;

    /**
     * A node id can hold several listeners, one per addListener call. The map is guarded by its
     * own lock.
     */
    private final Map<String, List<Registration>> registrations = new HashMap<String, List<Registration>>();

    /**
     * Keeps the node with its listener, since removal needs the same listener object on the same
     * node.
     */
    private static class Registration {
        final LeafNode node;
        final ItemEventListener<Item> listener;

        Registration(LeafNode node, ItemEventListener<Item> listener) {
            this.node = node;
            this.listener = listener;
        }
    }

    public static synchronized DataSetManager getInstance() {
        if (instance == null) {
            instance = new DataSetManager();
        }
        return instance;
    }

    /**
     * Starts forwarding the node's payload items to callback. Items whose XML does not contain
     * "payload" are only logged.
     */
    public void addListener(final LeafNode node, final PubSubHelper.PayloadCallback callback) {
        final String nodeId = node.getId();
        ItemEventListener<Item> listener = new ItemEventListener<Item>() {
            @Override
            public void handlePublishedItems(ItemPublishEvent<Item> items) {
                for (Item item : items.getItems()) {
                    Log.DEBUG(TAG, "item on " + nodeId + ": " + item.toXML());
                    if (!(item instanceof PayloadItem) || ((PayloadItem<?>) item).getPayload() == null) {
                        continue;
                    }
                    final String payload = ((PayloadItem<?>) item).getPayload().toXML();
                    // A plain substring test on the payload XML; items without it are only logged.
                    if (!payload.contains("payload")) {
                        continue;
                    }
                    // Each payload is posted as its own task, so the callback runs off the thread
                    // that delivered the event.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.PAYLOAD).post(new Runnable() {
                        @Override
                        public void run() {
                            // A null callback is tolerated: the task runs and does nothing.
                            if (callback != null) {
                                callback.onPayload(payload);
                            }
                        }
                    });
                }
            }
        };
        // The listener is attached before the subscription is requested, so items sent once the
        // subscription takes effect reach it.
        node.addItemEventListener(listener);
        synchronized (registrations) {
            List<Registration> list = registrations.get(nodeId);
            if (list == null) {
                list = new ArrayList<Registration>();
                registrations.put(nodeId, list);
            }
            list.add(new Registration(node, listener));
        }
        subscribe(node);
    }

    /** Stops every listener added for the node id. */
    public void removeListeners(String nodeId) {
        List<Registration> list;
        synchronized (registrations) {
            // The entry is taken out under the lock, but the listeners are detached outside it.
            // The node subscription itself is kept.
            list = registrations.remove(nodeId);
        }
        if (list != null) {
            for (Registration r : list) {
                r.node.removeItemEventListener(r.listener);
            }
        }
    }

    /** Subscribes the user's bare JID on the "_xmpp" thread unless already subscribed. */
    private void subscribe(final LeafNode node) {
        AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
                // Without a connection or a logged-in user, the subscription is skipped and not
                // retried.
                if (connection == null || connection.getUser() == null) {
                    return null;
                }
                // The resource is cut off to get the bare JID: "user@host/res" becomes
                // "user@host".
                String jid = connection.getUser().split("/")[0];
                // getSubscriptions asks the server. A match on the bare JID means the node is
                // already subscribed, so no duplicate is made.
                for (Subscription s : node.getSubscriptions()) {
                    if (jid.equals(s.getJid())) {
                        return null;
                    }
                }
                node.subscribe(jid);
                Log.DEBUG(TAG, "subscribed " + jid + " to " + node.getId());
                return null;
            }

            @Override
            public void onException(Exception e) {
                // Errors from the server calls end here and are only logged.
                Log.ERROR(TAG, "subscribe to " + node.getId() + " failed: " + e.getMessage());
            }
        });
    }
}
