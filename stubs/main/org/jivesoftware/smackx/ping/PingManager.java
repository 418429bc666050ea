/*
 * Stand-in for smackx's XEP-0199 PingManager, which smackx 3.2.1 (the served jar) does not have.
 * Written from the app's callers (base/XmppManager, util/OncamXmppConnection): one manager per
 * connection that pings the server on an interval and reports each answer or missing answer to
 * its listeners; it also answers the server's own pings.
 */
package org.jivesoftware.smackx.ping;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class PingManager {

    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";
    /** Default time between two pings, in seconds. */
    public static final int DEFAULT_INTERVAL = 30;

    private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();

    private final Connection connection;
    private final CopyOnWriteArrayList<PingListener> listeners = new CopyOnWriteArrayList<PingListener>();
    private final int pingInterval;
    private final ScheduledExecutorService timer;
    private volatile long lastResponse = System.currentTimeMillis();

    /** The ping IQ: &lt;ping xmlns='urn:xmpp:ping'/&gt;, with an empty child in a result. */
    public static class Ping extends IQ {
        @Override
        public String getChildElementXML() {
            return getType() == IQ.Type.RESULT ? null : "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
        }
    }

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager manager = instances.get(connection);
        if (manager == null) {
            manager = new PingManager(connection, DEFAULT_INTERVAL);
            instances.put(connection, manager);
        }
        return manager;
    }

    private PingManager(Connection connection, int interval) {
        this.connection = connection;
        this.pingInterval = interval;
        ProviderManager.getInstance().addIQProvider(ELEMENT, NAMESPACE, new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                while (!(parser.getEventType() == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                    parser.next();
                }
                return new Ping();
            }
        });
        // Answer the server's pings.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Ping pong = new Ping();
                pong.setType(IQ.Type.RESULT);
                pong.setTo(packet.getFrom());
                pong.setPacketID(packet.getPacketID());
                PingManager.this.connection.sendPacket(pong);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
            }
        });
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Smack Ping");
                t.setDaemon(true);
                return t;
            }
        });
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (PingManager.this.connection.isAuthenticated()) {
                    pingServer();
                }
            }
        }, interval, interval, TimeUnit.SECONDS);
        // 3.2.1 refuses connection listeners before connect; such a manager stops with the JVM.
        if (connection.isConnected()) {
            connection.addConnectionListener(new ConnectionListener() {
                public void connectionClosed() {
                    stop();
                }

                public void connectionClosedOnError(Exception e) {
                }

                public void reconnectingIn(int seconds) {
                }

                public void reconnectionSuccessful() {
                }

                public void reconnectionFailed(Exception e) {
                }
            });
        }
    }

    /**
     * Sends one ping and waits up to the packet reply timeout. Any answer (an error too) shows
     * the server is there.
     */
    public boolean pingServer() {
        Ping ping = new Ping();
        ping.setType(IQ.Type.GET);
        ping.setTo(connection.getServiceName());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        Packet answer = null;
        try {
            connection.sendPacket(ping);
            answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } catch (Exception e) {
            answer = null;
        } finally {
            collector.cancel();
        }
        long now = System.currentTimeMillis();
        long since = now - lastResponse;
        if (answer != null) {
            lastResponse = now;
        }
        for (PingListener listener : listeners) {
            if (answer != null) {
                listener.pingSuccess(since);
            } else {
                listener.pingFailed(since);
            }
        }
        return answer != null;
    }

    public void registerPingListener(PingListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterPingListener(PingListener listener) {
        listeners.remove(listener);
    }

    /** The time between pings, in seconds (the app's callers count it in seconds). */
    public int getPingIntervall() {
        return pingInterval;
    }

    private void stop() {
        timer.shutdownNow();
        synchronized (PingManager.class) {
            instances.remove(connection);
        }
    }
}
