package stubs.liboncam;

import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.UserInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

/**
 * Stand-in for liboncam's call engine behind ClientConnection's natives: a plain stand-in, not a
 * renderer or a network client. A connection joins or opens a room of {@link Rooms} (the media
 * server's state) and hears back through the app's own ClientDelegate; video frames are neither
 * sent nor drawn. Natives not here answer 0/null.
 */
@Implements(ClientConnection.class)
public class ShadowClientConnection {

	private static Rooms rooms() {
		return Backend.get().rooms;
	}

	@Implementation
	protected long createClientConnectionPublic(UserInfo userInfo, long id, String gatewayUrl) {
		return rooms().host(userInfo, id, null, true);
	}

	@Implementation
	protected long createClientConnectionPrivateGroup(UserInfo userInfo, long id, int[] admitted, String gatewayUrl) {
		return rooms().host(userInfo, id, admitted, true);
	}

	@Implementation
	protected long createGuestConnectionForGroup(UserInfo userInfo, long id, boolean isHostOnline, String guestId,
			int contactId, boolean isAudioOnly, boolean isIntegratedPGStream) {
		return rooms().join(userInfo, id, contactId, true);
	}

	/** A one-to-one call: the caller's room, which only the called contact may join. */
	@Implementation
	protected long createHostConnectionForOne2One(UserInfo userInfo, long id, int contactId, String gatewayUrl,
			boolean isHostConnectedToPG) {
		return rooms().host(userInfo, id, new int[] { contactId }, true);
	}

	/** The called contact joins the caller's (the contact's) room. */
	@Implementation
	protected long createGuestConnectionForOne2One(UserInfo userInfo, long id, String guestId, int contactId) {
		return rooms().join(userInfo, id, contactId, true);
	}

	/** A one-to-one drop-in's guest joins the host's room and goes on its stage. */
	@Implementation
	protected long createClientConnectionDropinOrPrivateOneToOne(UserInfo userInfo, long id, int hostContactId, String gatewayUrl) {
		return rooms().dropIn(userInfo, id, hostContactId, true);
	}

	@Implementation
	protected int destroyClientConnection(long ptr, boolean isSelfEnded) {
		rooms().leave(ptr, isSelfEnded);
		return 0;
	}

	@Implementation
	protected int destroyClientConnectionCLNC(long ptr, boolean isSelfEnded) {
		rooms().leave(ptr, isSelfEnded);
		return 0;
	}

	@Implementation
	protected int destroyAndReleaseClientConnection(long ptr, boolean isSelfEnded) {
		rooms().leave(ptr, isSelfEnded);
		return 0;
	}

	@Implementation
	protected int inviteUser(long ptr, String userName) {
		rooms().invite(ptr, userName);
		return 0;
	}

	@Implementation
	protected int removeUser(long ptr, String userName) {
		rooms().remove(ptr, userName);
		return 0;
	}

	@Implementation
	protected int changeTransmitVideoState(long ptr, boolean state) {
		rooms().video(ptr, state);
		return 0;
	}

	@Implementation
	protected int startRecordingClient(long ptr, String localFileName, String remoteFileName, int duration) {
		return rooms().recordLocally(ptr, localFileName);
	}

	@Implementation
	protected int stopRecordingClient(long ptr) {
		return rooms().stopRecordingLocally(ptr);
	}

	@Implementation
	protected int startGroupRecording(long ptr, String filename) {
		return rooms().record(ptr, filename, true);
	}

	@Implementation
	protected int stopGroupRecording(long ptr, String filename) {
		return rooms().record(ptr, filename, false);
	}

	@Implementation
	protected void reconnect(long ptr) {
		rooms().reconnect(ptr);
	}

	@Implementation
	protected int getFrameId(long ptr) {
		return rooms().frameId(ptr);
	}

	@Implementation
	protected static ArrayList<LMMD> staticGetLmmdNv(boolean countMissSelfNumber) {
		return Backend.get().rooms.appLayout();
	}
}
