package com.ixlavio.global.ui.v5.components;

import android.os.Handler;
import android.os.Looper;

import com.ixlavio.global.ui.v4.components.DataSetManager;
import com.ixlavio.global.ui.v4.components.PubSubHelper;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.pubsub.PubSubManager;

/**
 * The shared state of a live room's video tiles, carried as payloads on the room's pubsub node
 * ("/home/&lt;room&gt;"): subscribe listens to a node (creating it when it does not exist yet),
 * publishPayload sends a payload to every subscribed node, and addUser lets a remote user publish
 * there too. One PubSubHelper per node; helpers are made on the main thread (they need a Looper).
 */
public class TileState {

    private static final String TAG = TileState.class.getSimpleName();

    /** Gets each payload XML published on a subscribed node, on the PAYLOAD thread. */
    public interface PayloadCallback {
        void onPayloadReceived(String payload);
    }

    private final Map<String, PubSubHelper> helpers = new HashMap<String, PubSubHelper>();
    private final Set<String> users = new LinkedHashSet<String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

    public TileState() {
    }

    /**
     * Listens to the node at path; a second subscribe to the same path does nothing. The node is
     * created on the "_xmpp" thread if the server does not know it.
     */
    public void subscribe(final String path, final PayloadCallback callback) {
        synchronized (helpers) {
            if (helpers.containsKey(path)) {
                return;
            }
            helpers.put(path, null);
        }
        xmppThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
            @Override
            public Void call() throws Exception {
                ensureNode(path);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connect(path, callback);
                    }
                });
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "subscribe " + path + ": " + e.getMessage());
                synchronized (helpers) {
                    if (helpers.containsKey(path) && helpers.get(path) == null) {
                        helpers.remove(path);
                    }
                }
            }
        });
    }

    public void unsubscribe(String path, PayloadCallback callback) {
        PubSubHelper helper;
        synchronized (helpers) {
            helper = helpers.remove(path);
        }
        release(path, helper);
    }

    public void clearSubscriptions() {
        Map<String, PubSubHelper> copy;
        synchronized (helpers) {
            copy = new HashMap<String, PubSubHelper>(helpers);
            helpers.clear();
        }
        for (Map.Entry<String, PubSubHelper> e : copy.entrySet()) {
            release(e.getKey(), e.getValue());
        }
    }

    /** Publishes to every subscribed node; a helper not connected yet queues it. */
    public void publishPayload(Map<String, String> payload) {
        synchronized (helpers) {
            for (PubSubHelper helper : helpers.values()) {
                if (helper != null) {
                    helper.publishPayload(new HashMap<String, String>(payload));
                }
            }
        }
    }

    /** Makes the user a publisher on every node, now and on nodes subscribed later. */
    public void addUser(String userId) {
        synchronized (helpers) {
            if (!users.add(userId)) {
                return;
            }
            for (PubSubHelper helper : helpers.values()) {
                if (helper != null) {
                    helper.grantAffiliation(userId);
                }
            }
        }
    }

    private void connect(String path, final PayloadCallback callback) {
        PubSubHelper helper = new PubSubHelper();
        synchronized (helpers) {
            // unsubscribed meanwhile, or already connected by an earlier subscribe
            if (!helpers.containsKey(path) || helpers.get(path) != null) {
                return;
            }
            helpers.put(path, helper);
            for (String user : users) {
                helper.grantAffiliation(user);
            }
        }
        helper.connectNodeWithRetry(path, new PubSubHelper.PayloadCallback() {
            @Override
            public void onPayload(String payload) {
                if (callback != null) {
                    callback.onPayloadReceived(payload);
                }
            }
        });
    }

    private void release(String path, PubSubHelper helper) {
        DataSetManager.getInstance().removeListeners(path);
        if (helper != null) {
            helper.destroy();
        }
    }

    /** Looks the node up and creates it when the lookup fails. */
    private static void ensureNode(String path) throws Exception {
        XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        PubSubManager manager = new PubSubManager(connection);
        try {
            manager.getNode(path);
        } catch (Exception notFound) {
            Log.DEBUG(TAG, "creating node " + path);
            manager.createNode(path);
        }
    }
}
