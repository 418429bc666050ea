/*
 * Fetches the roster page by page over a BaseXmppConnection. checkForRoster adds a listener for
 * roster packets, resets the offset and requests offset 0; each request id from
 * sendXmppToGetRoster is recorded with its offset. A reply whose id is recorded moves the offset
 * on by 50, until a page comes back empty or repeats the single user of the previous one-item
 * page, which marks the roster ready and sends presence. onRosterCountReceived restarts from 0,
 * and scheduleNextPage requests the next page after a delay. The offset and flags are shared
 * singleton state.
 */
package com.ixlavio.global.util.xmpp;

import com.ixlavio.global.util.BaseXmppConnection;
import com.ixlavio.global.util.UiUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public class RosterPaginationManager {

	// Singleton
	private static volatile RosterPaginationManager instance = null;

	private BaseXmppConnection connection;
	private boolean rosterReady;
	private boolean rosterPaused;

	/**
	 * Maps outstanding request packet ids to the offset each asked for; replies whose id is absent
	 * are ignored.
	 */
	private Map<String, Integer> pendingRequests;

	private int pageOffset;
	private int totalItems;
	/**
	 * onRosterCountReceived acts only on requests recorded with this offset.
	 */
	public static final int PAGE_NONE = -1;
	public static final int PAGE_SIZE = 50;

	private RosterPaginationManager() {
		pageOffset = 0;
		totalItems = 0;
		pendingRequests = Collections
				.synchronizedMap(new HashMap<String, Integer>());
	}

	private void registerRequest(String packetId, Integer page) {
		pendingRequests.put(packetId, page);
	}

	private void unregisterRequest(String packetId) {
		pendingRequests.remove(packetId);
	}

	private void clearRequests() {
		pendingRequests.clear();
	}

	private Integer getRequestPage(String packetId) {
		return pendingRequests.get(packetId);
	}

	public boolean isRosterReady() {
		return rosterReady;
	}

	public void setRosterReady(boolean _rosterReady) {
		rosterReady = _rosterReady;
	}

	public boolean isRosterPaused() {
		return rosterPaused;
	}

	public void setRosterPaused(boolean _rosterPaused) {
		rosterPaused = _rosterPaused;
	}

	public static RosterPaginationManager getInstance() {
		if (instance == null) {
			synchronized (RosterPaginationManager.class) {
				if (instance == null) {
					instance = new RosterPaginationManager();
				}
			}
		}

		return instance;
	}

	public void setConnection(BaseXmppConnection _connection) {
		connection = _connection;
	}

	public void checkForRoster() {
		// check connection
		if (connection == null) {
			UiUtils.logLn("PG: ROSTER_PAGINATION: OncamRosterManager: checkForRoster: ------ THIS SHOULD NOT HAPPEN (oncamXmppConnection is null) ------ ");
			return;
		}

		XMPPConnection cnn = connection.getConnection();
		if (cnn != null) {
			PacketListener rosterIqListener = new RosterPageListener();
			PacketFilter rosterPacketFilter = new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					return packet != null && packet instanceof RosterPacket;
				}

			};

			cnn.addPacketListener(rosterIqListener, rosterPacketFilter);
		} else {
			UiUtils.logLn("PG: ROSTER_PAGINATION: OncamRosterManager: checkForRoster: ------ THIS SHOULD NOT HAPPEN (connection is null) ------ ");
		}

		// Runs even when no listener could be added, so the first page is still requested.
		pageOffset = 0;
		setRosterReady(false);
		setRosterPaused(false);
		requestPage(pageOffset);
	}

	class RosterPageListener implements PacketListener {

		/**
		 * User of the previous one-item page; a second one-item page with the same user ends
		 * paging.
		 */
		private String lastUser = "";

		public void processPacket(Packet packet) {
			String _user = "";
			if (packet != null && packet instanceof RosterPacket) {
				RosterPacket rp = (RosterPacket) packet;

				String packetId = rp.getPacketID();
				if (packetId != null) {
					Integer page = getRequestPage(packetId);
					if (page != null) {
						unregisterRequest(packetId);

						// Example: offset 0 returns 50 items, so 50 is requested; offset 50
						// returns one item for user A, so 100 is requested; if that also returns
						// only A, the roster is complete.
						if (rp.getRosterItemCount() < 1) {
							completeRoster();
						} else if (rp.getRosterItemCount() == 1) {
							for (RosterPacket.Item item : rp.getRosterItems()) {
								_user = item.getUser();
							}

							if (lastUser.equals(_user)) {
								completeRoster();
								return;
							}

							lastUser = _user;
							requestNextPage(page);
						} else {
							requestNextPage(page);
						}
					}
				}
			}
		}

		private void requestNextPage(Integer page) {
			// get the next page
			pageOffset = page + PAGE_SIZE;
			String requestId = connection.sendXmppToGetRoster(pageOffset);
			if (requestId != null) {
				registerRequest(requestId, pageOffset);
			}
		}

		private void completeRoster() {
			setRosterPaused(false);
			setRosterReady(true);

			// Publish my presence
			connection.sendPresence();
		}

	}

	private void requestPage(int page) {
		String requestId = connection.sendXmppToGetRoster(page);
		if (requestId != null) {
			registerRequest(requestId, page);
		}
	}

	/**
	 * Requests the current offset again only while the paused flag is set; checkForRoster and
	 * completeRoster both clear it.
	 */
	public void resumeIfPaused() {
		if (isRosterPaused()) {
			requestPage(pageOffset);
		}
	}

	public void onRosterCountReceived(String packetId, String totalPage) {
		Integer page = getRequestPage(packetId);
		if (page != null && page == PAGE_NONE) {
			unregisterRequest(packetId);
			pageOffset = 0;
			// Throws NumberFormatException if totalPage is not an integer; the request id has
			// already been removed by then.
			totalItems = Integer.parseInt(totalPage);
			String requestId = connection.sendXmppToGetRoster(pageOffset);
			if (requestId != null) {
				registerRequest(requestId, pageOffset);
			}
		}
	}

	/**
	 * Error replies are dropped with no retry. On success the offset moves on by 50 and a new
	 * thread requests the next page after about 2 seconds, reading pageOffset when it sends.
	 */
	public void scheduleNextPage(final String requestId, final boolean isError) {
		if (!isError) {
			final Integer page = getRequestPage(requestId);
			if (page != null) {
				unregisterRequest(requestId);
				pageOffset = page + PAGE_SIZE;

				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (Exception ex) {
						}

						String requestId = connection
								.sendXmppToGetRoster(pageOffset);
						if (requestId != null) {
							registerRequest(requestId, pageOffset);
						}
					}
				});

				t.start();
			}
		}
	}

}
