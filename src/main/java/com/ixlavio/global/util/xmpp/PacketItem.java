/*
 * Wraps a smack Packet with a send priority, its packet id and a state string that starts as new;
 * compareTo orders items by ascending priority. The priority is read once, in the constructor,
 * from a static identity-matched table that setPriority(Packet, int) fills before wrapping, so
 * later table updates do not change an existing item.
 */
package com.ixlavio.global.util.xmpp;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.packet.Packet;

public class PacketItem implements Comparable {

	public static String STATE_NEW = "new";
	public static String STATE_SENT = "sent";
	public static String STATE_DELIVERED = "delivered";

	private Packet packet;
	private int priority;
	private String packetId;
	private String state;

	@Override
	public int compareTo(Object obj) {
		// Throws ClassCastException for any argument that is not a PacketItem.
		return comparePriority((PacketItem) obj);
	}

	public PacketItem(Packet _packet) {
		packet = _packet;
		priority = getPriority(_packet);
		packetId = _packet.getPacketID();
		state = STATE_NEW;
	}

	public String getState() {
		return state;
	}

	public void setState(String _state) {
		state = _state;
	}

	public Packet getPacket() {
		return packet;
	}

	public void setPacket(Packet _packet) {
		packet = _packet;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int _priority) {
		priority = _priority;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String _packetId) {
		packetId = _packetId;
	}

	public int comparePriority(PacketItem comparedPacket) {
		// Negative when this item has the smaller value, e.g. 2 against 5 gives -3, so it sorts
		// first.
		return priority - comparedPacket.priority;
	}

	/**
	 * Send priority of a packet not yet wrapped (smack 3.2.1 packets carry none). Kept beside the
	 * packet until it is collected; 0 when never set. Looked up by identity, since a packet's
	 * hash changes as its fields are set.
	 */
	private static final Map<Packet, Integer> packetPriorities = new WeakHashMap<Packet, Integer>();

	public static void setPriority(Packet _packet, int _priority) {
		synchronized (packetPriorities) {
			// Scans with == instead of calling get, so the packet is found even after its hash has
			// changed.
			for (Map.Entry<Packet, Integer> e : packetPriorities.entrySet()) {
				if (e.getKey() == _packet) {
					e.setValue(_priority);
					return;
				}
			}
			packetPriorities.put(_packet, _priority);
		}
	}

	public static int getPriority(Packet _packet) {
		synchronized (packetPriorities) {
			for (Map.Entry<Packet, Integer> e : packetPriorities.entrySet()) {
				if (e.getKey() == _packet) {
					return e.getValue();
				}
			}
			return 0;
		}
	}

}
