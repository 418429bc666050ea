/*
 * Stand-in for smackx's XEP-0199 ping listener, which smackx 3.2.1 (the served jar) does not have.
 * Written from the app's callers (base/XmppManager, util/OncamXmppConnection).
 */
package org.jivesoftware.smackx.ping;

/**
 * Told about each ping that {@link PingManager} sends: the argument is the time in ms since the
 * server last answered a ping (since the manager was created if it never has).
 */
public interface PingListener {

    void pingFailed(long timeSinceResponse);

    void pingSuccess(long timeSinceResponse);
}
