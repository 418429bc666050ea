package com.ixlavio.global.util.xmpp;

import com.ixlavio.global.util.Log;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * The connection and roster members that the app's patched smack added and smack 3.2.1 lacks,
 * done over 3.2.1's own classes. The roster ones reach Roster's internal entry map and list (the
 * patched smack exposed exactly these), so local edits show in the Roster itself.
 */
public final class SmackCompat {

    private static final String TAG = SmackCompat.class.getSimpleName();

    private SmackCompat() {
    }

    /** Connected but not yet logged in: the login of a connect in progress. */
    public static boolean isConnecting(XMPPConnection connection) {
        return connection.isConnected() && !connection.isAuthenticated();
    }

    /**
     * Removes the packet listeners the app added (classes in com.ixlavio), keeping smack's own
     * (Roster, chats, MUC), so listeners can be registered again on a reused connection.
     */
    @SuppressWarnings("unchecked")
    public static void removeAppPacketListeners(Connection connection) {
        Map<PacketListener, ?> listeners = (Map<PacketListener, ?>) field(Connection.class, connection, "recvListeners");
        if (listeners == null) {
            return;
        }
        synchronized (listeners) {
            for (Iterator<PacketListener> it = listeners.keySet().iterator(); it.hasNext(); ) {
                if (it.next().getClass().getName().startsWith("com.ixlavio.")) {
                    it.remove();
                }
            }
        }
    }

    /** The roster's live map of entries by user JID; removing from it removes the entry locally. */
    @SuppressWarnings("unchecked")
    public static Map<String, RosterEntry> getEntriesMap(Roster roster) {
        Map<String, RosterEntry> map = (Map<String, RosterEntry>) field(Roster.class, roster, "entries");
        return map != null ? map : Collections.<String, RosterEntry>emptyMap();
    }

    /** The roster's live list of entries that are in no group. */
    @SuppressWarnings("unchecked")
    public static List<RosterEntry> getUnfiledEntryList(Roster roster) {
        List<RosterEntry> list = (List<RosterEntry>) field(Roster.class, roster, "unfiledEntries");
        return list != null ? list : Collections.<RosterEntry>emptyList();
    }

    /**
     * Copies the old roster's entries that the new one does not have yet, so the contacts show
     * while the server's roster loads; each is replaced when the server sends that user.
     */
    public static void updateRoster(Roster target, Roster old) {
        if (target == null || old == null || target == old) {
            return;
        }
        Map<String, RosterEntry> entries = getEntriesMap(target);
        List<RosterEntry> unfiled = getUnfiledEntryList(target);
        List<RosterEntry> oldUnfiled = getUnfiledEntryList(old);
        for (Map.Entry<String, RosterEntry> e : getEntriesMap(old).entrySet()) {
            if (!entries.containsKey(e.getKey())) {
                entries.put(e.getKey(), e.getValue());
                if (oldUnfiled.contains(e.getValue()) && !unfiled.contains(e.getValue())) {
                    unfiled.add(e.getValue());
                }
            }
        }
    }

    /**
     * Asks the server for the reverse roster (users who have this user in their roster):
     * &lt;query xmlns='jabber:iq:roster:reverse'/&gt;. Returns the request's packet id.
     */
    public static String requestReverseRoster(Connection connection) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns='jabber:iq:roster:reverse'/>";
            }
        };
        iq.setType(IQ.Type.GET);
        connection.sendPacket(iq);
        return iq.getPacketID();
    }

    private static Object field(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            Log.ERROR(TAG, "no field " + name + " in " + type.getName() + ": " + e);
            return null;
        }
    }
}
