/*
 * Connects to one XMPP publish-subscribe leaf node, publishes map-based payloads to it, grants
 * publisher affiliations, and forwards received payload items to a callback. Public calls post
 * their work to the shared "_xmpp" AsyncNetworkThread through runOnThread, which skips a task if
 * destroyed is set when it runs. Payloads and affiliation grants go into pending lists first. Each
 * send method drains its list only when isReady (connected and not destroyed), and a successful
 * createNode, connectNode or connectNodeWithRetry drains both lists through sendPendingOnThread.
 * destroy clears the queues, removes the item listener when ready, and sets destroyed so later
 * tasks are skipped.
 */
package com.ixlavio.global.ui.v4.components;

import android.os.Handler;

import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;

public class PubSubHelper {
    private static final String TAG = PubSubHelper.class.getSimpleName();

    /*---------- Members -------*/
    private LeafNode leafNode;
    private PubSubManager pubSubManager;
    /**
     * Keeps itemListener registered at most once: startListening and stopListening flip it and
     * only log a warning when it already has the wanted value.
     */
    private boolean listening;
    /**
     * Set by the three connect methods after getNode succeeds, and cleared by destroy; together
     * with destroyed it decides isReady.
     */
    private boolean connected;
    /**
     * Set true only by destroy. runOnThread skips tasks while it is true, and sendPendingPayloads
     * returns mid-queue; connectNode sets it back to false.
     */
    private boolean destroyed;
    /**
     * Set true by the requestAffiliations task and cleared by requestAffiliationsNow, but only
     * once the node is ready.
     */
    private boolean affiliationPending;
    private PayloadCallback payloadCallback;
    /**
     * Every change to the two pending lists happens inside a task posted to this thread.
     */
    private AsyncNetworkThread asyncThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Extensions waiting to be published; they stay here until the node is ready and the XMPP
     * connection is authenticated.
     */
    private List<PacketExtension> pendingPayloads = new ArrayList<>();
    /**
     * Bare user ids awaiting a publisher grant; the JID is built as userId@serviceName only when
     * the packet is serialized.
     */
    private List<String> pendingAffiliations = new ArrayList<>();
    /**
     * A Handler created with no Looper argument binds to the constructing thread's Looper, so
     * connectNodeWithRetry retries are posted back to that thread.
     */
    Handler handler = new Handler();
    /**
     * Registered only by startListening from createNode. For each PayloadItem whose payload XML
     * contains the text "payload", the XML string is handed to payloadCallback on the PAYLOAD
     * AsyncNetworkThread, so the callback runs there and not inside this listener.
     */
    private ItemEventListener<Item> itemListener = new ItemEventListener<Item>() {
        @Override
        public void handlePublishedItems(ItemPublishEvent<Item> items) {
            for (Item item : items.getItems()) {
                Log.DEBUG(TAG, "received messages:" + item.toXML());
                System.out.println("received messages:" + item.toXML());
                try {
                    if (item instanceof PayloadItem) {
                        final String payload = ((PayloadItem) item).getPayload().toXML();
                        Log.DEBUG(TAG, "Received youtube payload:" + payload);
                        // A plain substring test on the whole payload XML, so it matches the
                        // <payload> element written by publishPayload and also any other text
                        // containing that word.
                        if (payload.contains("payload")) {
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.PAYLOAD).post(new Runnable() {
                                @Override
                                public void run() {
                                    // payloadCallback is read when the task runs, not when the
                                    // item arrived, so a callback set by a later createNode
                                    // receives items still in flight.
                                    if (payloadCallback != null) {
                                        Log.DEBUG(TAG, "triggering callback on payload item received " + payload);
                                        payloadCallback.onPayload(payload);
                                    } else {
                                        Log.DEBUG(TAG, "null callback listener");
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A failing item is logged and the loop carries on with the rest of the batch.
                    Log.ERROR(TAG,
                            "Exception while trying to detect and print youtube payload: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Receives the raw XML string of a received payload item, called on the PAYLOAD
     * AsyncNetworkThread.
     */
    public interface PayloadCallback {
        void onPayload(String payload);
    }

    private class PubSubItem extends Item {

    }

    /** Sends what was queued before the node connected, on the helper's own thread. */
    private void sendPendingOnThread() {
        // Payloads are sent before affiliations, and each send checks isReady again on the thread,
        // so a node that has been destroyed in the meantime turns this into a no-op.
        runOnThread(new Runnable() {
            @Override
            public void run() {
                sendPendingPayloads();
                sendPendingAffiliations();
            }
        }, "Exception trying to send pending items");
    }

    /**
     * Wraps task in a NetworkTask for asyncThread. The destroyed check happens when the task runs,
     * not when it is posted, so a task that runs after destroy's task has set the flag is dropped
     * with an error log. Exceptions thrown by task reach onException and are logged with
     * errorMessage.
     */
    private void runOnThread(final Runnable task, final String errorMessage) {
        asyncThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                if (destroyed) {
                    Log.ERROR(TAG, "Already destroyed");
                } else {
                    task.run();
                }
                return null;
            }

            @Override
            public void onException(Exception ex) {
                Log.ERROR(TAG, errorMessage + ": " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Stores the callback even when already connected or destroyed. Only if neither is true does
     * it build a PubSubManager on the shared XMPP connection, fetch the node by id on the calling
     * thread, register itemListener and mark connected before draining the queues. A failure,
     * including a node that is not a LeafNode, is only logged and leaves connected false. Unlike
     * connectNode it does not clear destroyed, so after destroy this method only updates the
     * callback.
     */
    public void createNode(final String nodeId, PayloadCallback callback) {
        Log.TRACE(TAG, "");
        setPayloadCallback(callback);
        if (!connected && !destroyed) {
            try {
                Log.DEBUG(TAG, "create(" + nodeId + ")");
                pubSubManager = new PubSubManager(OncamXmppConnection.getInstance().getConnection());
                leafNode = (LeafNode) pubSubManager.getNode(nodeId);
                startListening();
                connected = true;
                Log.DEBUG(TAG, "connected to pubsub server node successfully");
                sendPendingOnThread();
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception trying to create node " + nodeId + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects without itemListener: the node and callback go to DataSetManager.addListener
     * instead, and payloadCallback is left unchanged. It clears destroyed, so it can reattach a
     * helper after destroy. On failure the exception is only printed, and there is no retry.
     */
    public void connectNode(final String nodeId, final PayloadCallback callback) {
        if (!connected) {
            pubSubManager = new PubSubManager(OncamXmppConnection.getInstance().getConnection());
            try {
                leafNode = (LeafNode) pubSubManager.getNode(nodeId);
                DataSetManager.getInstance().addListener(leafNode, callback);
                connected = true;
                destroyed = false;
                Log.DEBUG(TAG, "connected to pubsub server node successfully");
                sendPendingOnThread();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as connectNode, but skipped entirely while destroyed and without a connected
     * check. Any exception schedules another attempt one second later through handler. Attempts
     * repeat with no limit until one succeeds or destroyed is true when it runs, and each attempt
     * builds a new PubSubManager.
     */
    public void connectNodeWithRetry(final String nodeId, final PayloadCallback callback) {
        try {
            if (!destroyed) {
                pubSubManager = new PubSubManager(OncamXmppConnection.getInstance().getConnection());
                leafNode = (LeafNode) pubSubManager.getNode(nodeId);
                DataSetManager.getInstance().addListener(leafNode, callback);
                connected = true;
                UiUtils.logLn("connected to pubsub server node successfully");
                sendPendingOnThread();
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiUtils.logLn("retrying to register pubsub");
                    connectNodeWithRetry(nodeId, callback);
                }
            }, 1000);
        }
    }

    /**
     * Posted directly rather than through runOnThread, so it still runs when already destroyed.
     * Queued payloads and grants are discarded, not sent. stopListening removes itemListener only
     * if startListening had added it; listeners handed to DataSetManager are not touched here.
     */
    public void destroy() {
        Log.TRACE(TAG, "");
        asyncThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                Log.DEBUG(TAG, "destroy");
                pendingPayloads.clear();
                pendingAffiliations.clear();
                if (isReady()) {
                    stopListening();
                }
                destroyed = true;
                connected = false;
                return null;
            }

            @Override
            public void onException(Exception ex) {
                Log.ERROR(TAG, "Exception trying to destroy YoutubeXmppHelper.");
                ex.printStackTrace();
            }
        });
    }

    /**
     * Sets affiliationPending on asyncThread and calls requestAffiliationsNow; when the node is
     * not ready the flag stays set.
     */
    public void requestAffiliations() throws XMPPException {
        Log.TRACE(TAG, "");
        runOnThread(new Runnable() {
            @Override
            public void run() {
                Log.DEBUG(TAG, "trying to send get affiliations packet");
                affiliationPending = true;
                requestAffiliationsNow();
            }
        }, "Exception trying to get affiliations");
    }

    /**
     * Queues the user id on asyncThread and tries to send at once. When the node is not ready, the
     * id waits until a connect method's sendPendingOnThread drains it. Duplicate ids are queued
     * and sent as separate packets.
     */
    public void grantAffiliation(final String userId) {
        Log.TRACE(TAG, "grantAffiliation(" + userId + ")");
        runOnThread(new Runnable() {
            @Override
            public void run() {
                Log.DEBUG(TAG, "trying to grant affiliation to userId " + userId);
                pendingAffiliations.add(userId);
                sendPendingAffiliations();
            }
        }, "Exception trying to grant affiliation to user " + userId);

    }
    
    /**
     * Each id is removed before its packet is built, so a failed send is logged and dropped, not
     * retried. For userId "bob" on node "n" with service name "svc", an IQ of type set goes to
     * pubsub.svc and carries <affiliations node='n'><affiliation jid='bob@svc'
     * affiliation='publisher'/></affiliations> in the pubsub#owner namespace.
     */
    private void sendPendingAffiliations() {
        if (isReady()) {
            Log.DEBUG(TAG, "pending affiliation size: " + pendingAffiliations.size());
            for (ListIterator<String> iterator = pendingAffiliations.listIterator(); iterator.hasNext(); ) {
                final String userId = iterator.next();
                iterator.remove();
                try {
                    final String nodeId = leafNode.getId();
                    // The child XML is produced when the packet is serialized, so the service name
                    // is read at that time.
                    IQ iq = new IQ() {
                        @Override
                        public String getChildElementXML() {
                            return "<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>" +
                                    "<affiliations node='" + nodeId + "'>" +
                                    "<affiliation jid='" + StringUtils.escapeForXML(userId) + "@" + OncamXmppConnection.getInstance().getConnection().getServiceName() +
                                    "' affiliation='publisher'/></affiliations></pubsub>";
                        }
                    };
                    // From is the logged-in user's JID; the pubsub service is addressed as the
                    // "pubsub." subdomain of the server's service name.
                    iq.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
                    iq.setTo("pubsub." + OncamXmppConnection.getInstance().getConnection().getServiceName());
                    iq.setType(IQ.Type.SET);

                    Log.INFO(TAG, "sending grant affiliation packet to user " + userId + ": " + iq.toXML());
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    Log.DEBUG(TAG, "grant affiliation packet sent to user " + userId);
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception trying to grant affiliation to user " + userId + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            Log.DEBUG(TAG,
                    "tried to grant affiliation before connection with pubsub node was established. "
                            + "This pending grant affiliation packet was added to queue and will be automatically sent once connection with this node establishes");
        }
    }

    private void requestAffiliationsNow() {
        if (isReady()) {
            // Runs its body once, since the body clears the condition.
            while (affiliationPending) {
                affiliationPending = false;
            }
        } else {
            Log.DEBUG(TAG,
                    "tried to send get affiliation before connection with pubsub node was established. "
                            + "This pending get affiliation packet was added to queue and will be automatically sent once connection with this node establishes");
        }
    }

    /**
     * Each map entry becomes an attribute of the payload element, with values XML-escaped and keys
     * written as given. For example, {"a": "x&y"} gives <payload a="x&amp;y"></payload> inside the
     * entry. The map is read when toXML runs at send time, so changes made before sending are
     * included.
     */
    public void publishPayload(final Map<String, String> payload) {
        Log.TRACE(TAG, "");
        // The extension is built and queued on asyncThread and a send attempt follows at once; if
        // not ready or not authenticated it waits in pendingPayloads.
        runOnThread(new Runnable() {
            @Override
            public void run() {
                Log.TRACE(TAG, "");
                PacketExtension pe = new PacketExtension() {
                    @Override
                    public String toXML() {
                        StringBuilder result = new StringBuilder("<entry " + "xmlns=\"http://www.w3.org/2005/Atom/\">");
                        result.append("<payload");
                        for (Map.Entry<String, String> e : payload.entrySet()) {
                            // Keys go in unescaped, so each must already be a valid XML attribute
                            // name; an empty map gives <payload></payload>.
                            result.append(" ").append(e.getKey()).append("=\"")
                                    .append(StringUtils.escapeForXML(e.getValue()))
                                    .append("\"");
                        }
                        result.append("></payload></entry>");
                        return result.toString();
                    }

                    @Override
                    public String getElementName() {
                        return "entry";
                    }

                    @Override
                    public String getNamespace() {
                        return "http://www.w3.org/2005/Atom";
                    }
                };
                // Queued before the send attempt so that immediate and deferred publishing share
                // the same drain path.
                pendingPayloads.add(pe);
                sendPendingPayloads();
            }
        }, "Exception trying to publish payload");
    }

    /**
     * Drains only when ready and the XMPP connection reports connected and authenticated;
     * otherwise the queue is left for the next sendPendingOnThread. Each item is removed before
     * sending, so a failed send is logged and lost. The destroyed check inside the loop returns
     * after the current item has been removed, leaving later items queued.
     */
    private void sendPendingPayloads() {
        if (isReady()) {
            Log.DEBUG(TAG, "pending payload size: " + pendingPayloads.size());
            if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                ListIterator<PacketExtension> iterator = pendingPayloads.listIterator();
                while (iterator.hasNext()) {
                    PacketExtension pe = iterator.next();
                    iterator.remove();
                    try {
                        Log.DEBUG(TAG, "Publishing payload:" + pe.toXML());
                        if (destroyed) {
                            return;
                        }
                        leafNode.send(new PayloadItem(pe));
                        Log.DEBUG(TAG, "published");
                    } catch (Exception e) {
                        Log.ERROR(TAG, "Exception trying to publish payload: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                return;
            }
        } else {
            Log.DEBUG(TAG,
                    "tried to publish payload before connection with pubsub node was established. "
                            + "This pending payload was added to queue and will be automatically sent once connection with this node establishes");
        }
    }

    private boolean isReady() {
        return connected && !destroyed;
    }

    private void setPayloadCallback(PayloadCallback payloadCallback) {
        Log.TRACE(TAG, "");
        this.payloadCallback = payloadCallback;
    }

    private void startListening() {
        if (!listening) {
            listening = true;
            leafNode.addItemEventListener(itemListener);
            Log.DEBUG(TAG, "Started listening");
        } else {
            Log.WARNING(TAG, "WARNING: Already monitoring");
        }
    }

    private void stopListening() {
        if (listening) {
            listening = false;
            leafNode.removeItemEventListener(itemListener);
            Log.DEBUG(TAG, "Stopped listening");
        } else {
            Log.WARNING(TAG, "WARNING: Not yet monitoring");
        }
    }
}
