package stubs.liboncam;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.client.ClientDelegate;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the server side of live calls, reached through liboncam (ShadowClientConnection and
 * ShadowMobileClientAPI): the call rooms of the media server (who is in each room, who is on the
 * stage, whose video is on) and the backend's follows and call forwards. What the app's own
 * connection must hear (connected, room info, the tile layout, publishing, first frames) is told
 * to it the way the native library tells it: ClientDelegate's callbacks and
 * OncamApplication.postEvent, from the engine's own thread. A connection made here by a test
 * stands for another user's device; it hears nothing.
 */
public final class Rooms {

	/** Size of the composed call video the tile layout refers to. */
	public static final int FRAME_W = 1280, FRAME_H = 720;
	/** NativeEvent ids of the first incoming video and audio frames. */
	static final int FIRST_VIDEO_FRAME = 200, FIRST_AUDIO_FRAME = 201;
	/** The engine's events of a connection's own recording into a local file. */
	static final int RECORDING_STARTED = 3, RECORDING_STOPPED = 4, RECORDING_FAILED = 5;

	/** One call room. */
	public static final class Room {
		public final long id;
		public final int hostId;
		/** Who may join (a private group call), or null for a public call. */
		public final int[] admitted;
		/** Everyone connected, in the order they came. */
		public final List<UserInfo> members = new ArrayList<UserInfo>();
		/** Who is on the stage (has a tile), in order. */
		public final List<Integer> publishers = new ArrayList<Integer>();
		/** Users whose camera video is off. */
		public final Set<Integer> videoOff = new HashSet<Integer>();
		/** Clips of the room being recorded, and those recorded, by the names the app gave them. */
		public final Set<String> recording = new HashSet<String>();
		public final List<String> clips = new ArrayList<String>();

		Room(long id, int hostId, int[] admitted) {
			this.id = id;
			this.hostId = hostId;
			this.admitted = admitted;
		}
	}

	/** One connection to a room. */
	static final class Conn {
		final long ptr;
		final UserInfo user;
		final Room room;
		final boolean app;
		/** When incoming video (re)started for this connection (uptime ms), or -1 while none comes. */
		long mediaSince = -1;
		/** Frames received before the last pause of the incoming video. */
		int framesBefore;
		/** Whether the first frames' events were told. */
		boolean firstFrameTold;

		Conn(long ptr, UserInfo user, Room room, boolean app) {
			this.ptr = ptr;
			this.user = user;
			this.room = room;
			this.app = app;
		}
	}

	private static final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "liboncam-engine");
		t.setDaemon(true);
		return t;
	});

	private final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
	private final Map<Long, Conn> conns = new LinkedHashMap<Long, Conn>();
	private long nextPtr = 0x5000;
	/** The app's connection that was made last (the one the static natives answer for). */
	private Conn appConn;

	/** Who follows whom, as "follower>followed". */
	private final Set<String> follows = new HashSet<String>();
	/** The backend's record of calls forwarded to their watchers: "user>host:callId:action". */
	public final List<String> forwards = new ArrayList<String>();

	Rooms() {
		// A fresh server: the library forgets the listeners of an earlier run.
		ReflectionHelpers.setStaticField(ClientDelegate.class, "_instance", null);
	}

	public synchronized Room room(long callId) {
		return rooms.get(callId);
	}

	/** The room a user is connected to, or null. */
	public synchronized Room roomOf(int userId) {
		for (Conn c : conns.values()) {
			if (c.user.getUserId() == userId) {
				return c.room;
			}
		}
		return null;
	}

	public synchronized void follow(int userId, int otherUserId, boolean follow) {
		if (follow) {
			follows.add(userId + ">" + otherUserId);
		} else {
			follows.remove(userId + ">" + otherUserId);
		}
	}

	public synchronized boolean follows(int userA, int userB) {
		return follows.contains(userA + ">" + userB);
	}

	public synchronized void forward(int userId, int hostUserId, String callId, String action) {
		forwards.add(userId + ">" + hostUserId + ":" + callId + ":" + action);
	}

	/** Opens the user's own room and puts the user on its stage. */
	public synchronized long host(UserInfo user, long callId, int[] admitted, boolean app) {
		Room r = new Room(callId, user.getUserId(), admitted);
		rooms.put(callId, r);
		Conn c = connect(user, r, app);
		r.publishers.add(user.getUserId());
		tell(c, Callback.CONNECTED);
		tell(c, Callback.PUBLISHING);
		changed(r);
		return c.ptr;
	}

	/** Joins a user to another's room as a watcher; the host (if online) is then asked to invite. */
	public synchronized long join(UserInfo user, long callId, int hostId, boolean app) {
		Room r = rooms.get(callId);
		if (r == null || r.hostId != hostId || !isIn(r, hostId)) {
			long ptr = nextPtr++;
			if (app) {
				dispatch(() -> call("onConnectionFailed", 2, "host is off"));
			}
			return ptr;
		}
		if (r.admitted != null && !contains(r.admitted, user.getUserId())) {
			long ptr = nextPtr++;
			if (app) {
				dispatch(() -> call("onConnectionFailed", 1, "not admitted"));
			}
			return ptr;
		}
		Conn c = connect(user, r, app);
		tell(c, Callback.CONNECTED);
		changed(r);
		return c.ptr;
	}

	/**
	 * A one-to-one drop-in's guest (or a test standing for the guest's device) joins the host's
	 * room and, as its peer, goes on the stage with the host.
	 */
	public synchronized long dropIn(UserInfo user, long callId, int hostId, boolean app) {
		long ptr = join(user, callId, hostId, app);
		Conn c = conns.get(ptr);
		if (c != null) {
			c.room.publishers.add(user.getUserId());
			tell(c, Callback.PUBLISHING);
			changed(c.room);
		}
		return ptr;
	}

	/**
	 * Ends a connection. A host leaving closes the room: the others hear that the room is gone
	 * when the host ended the call, or that the host left when the host's connection was lost.
	 */
	public synchronized void leave(long ptr, boolean selfEnded) {
		Conn c = conns.remove(ptr);
		if (c == null) {
			return;
		}
		Room r = c.room;
		int uid = c.user.getUserId();
		removeMember(r, uid);
		if (uid == r.hostId) {
			rooms.remove(r.id);
			for (Conn o : new ArrayList<Conn>(conns.values())) {
				if (o.room == r) {
					tell(o, selfEnded ? Callback.ROOM_GONE : Callback.HOST_LEFT);
				}
			}
		}
		changed(r);
	}

	/** The host puts a member of the room on the stage. */
	public synchronized void invite(long ptr, String userName) {
		Conn c = conns.get(ptr);
		if (c == null || c.user.getUserId() != c.room.hostId) {
			return;
		}
		for (UserInfo u : c.room.members) {
			if (userName.equals(u.getUserName()) && !c.room.publishers.contains(u.getUserId())) {
				c.room.publishers.add(u.getUserId());
				changed(c.room);
			}
		}
	}

	/** The host takes a member off the stage. */
	public synchronized void remove(long ptr, String userName) {
		Conn c = conns.get(ptr);
		if (c == null || c.user.getUserId() != c.room.hostId) {
			return;
		}
		for (UserInfo u : c.room.members) {
			if (userName.equals(u.getUserName()) && c.room.publishers.remove(u.getUserId())) {
				changed(c.room);
			}
		}
	}

	/** A connection turns its camera video on or off. */
	public synchronized void video(long ptr, boolean on) {
		Conn c = conns.get(ptr);
		if (c != null && (on ? c.room.videoOff.remove(c.user.getUserId()) : c.room.videoOff.add(c.user.getUserId()))) {
			changed(c.room);
		}
	}

	/** A connection starts recording a clip of its room, or stops it (the clip is then kept). */
	public synchronized int record(long ptr, String name, boolean start) {
		Conn c = conns.get(ptr);
		if (c == null || (start ? !c.room.recording.add(name) : !c.room.recording.remove(name))) {
			return -1;
		}
		if (!start) {
			c.room.clips.add(name);
		}
		return 0;
	}

	/**
	 * A connection records its call into a local file (what it plays, as bytes of no picture),
	 * and is told it started; a stop tells it the file is done.
	 */
	public synchronized int recordLocally(long ptr, String file) {
		Conn c = conns.get(ptr);
		if (c == null) {
			return -1;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[4096]);
			dispatch(() -> event(RECORDING_STARTED));
			return 0;
		} catch (IOException e) {
			dispatch(() -> event(RECORDING_FAILED));
			return -1;
		}
	}

	public synchronized int stopRecordingLocally(long ptr) {
		if (conns.get(ptr) == null) {
			return -1;
		}
		dispatch(() -> event(RECORDING_STOPPED));
		return 0;
	}

	/** The connection asks to be connected again: it is told so, as a reconnection. */
	public synchronized void reconnect(long ptr) {
		Conn c = conns.get(ptr);
		if (c != null) {
			tell(c, Callback.RECONNECTED);
			changed(c.room);
		}
	}

	/** The network under a connection goes down (it stays in its room), or comes back. */
	public synchronized void network(long ptr, boolean up) {
		Conn c = conns.get(ptr);
		if (c != null && c.app) {
			if (up) {
				dispatch(() -> call("onConnectionRestored"));
			} else {
				dispatch(() -> call("onConnectionDropped", 1, "network down"));
			}
		}
	}

	/** The engine adapts the stream of the app's connection to its network: a new frame rate. */
	public synchronized void adapt(long ptr, float fps) {
		Conn c = conns.get(ptr);
		if (c != null && c.app) {
			dispatch(() -> call("onStreamAdapted", false, fps, 300000, 32000, 0f));
		}
	}

	/** Incoming video frames received so far (15 a second while someone else publishes). */
	public synchronized int frameId(long ptr) {
		Conn c = conns.get(ptr);
		return c == null ? 0 : c.framesBefore + (c.mediaSince < 0 ? 0 : (int) ((SystemClock.uptimeMillis() - c.mediaSince) / 66));
	}

	/** The app's live connection (its handle), or 0. */
	public synchronized long appConnection() {
		return appConn == null || !conns.containsKey(appConn.ptr) ? 0 : appConn.ptr;
	}

	/** The tile layout of the room the app's last connection is in. */
	public synchronized ArrayList<LMMD> appLayout() {
		return appConn == null || !conns.containsKey(appConn.ptr) ? new ArrayList<LMMD>() : layout(appConn.room);
	}

	/**
	 * The stage as tiles of the composed frame: one full tile, then a grid of two columns (up to
	 * four) or three columns (five and six), in stage order.
	 */
	static ArrayList<LMMD> layout(Room r) {
		ArrayList<LMMD> tiles = new ArrayList<LMMD>();
		int n = r.publishers.size();
		int cols = n <= 1 ? 1 : n <= 4 ? 2 : 3;
		int rows = (n + cols - 1) / Math.max(cols, 1);
		for (int i = 0; i < n; i++) {
			LMMD t = new LMMD();
			t.uid = r.publishers.get(i);
			t.ow = FRAME_W;
			t.oh = FRAME_H;
			t.tw = FRAME_W / cols;
			t.th = FRAME_H / rows;
			t.tx = (i % cols) * t.tw;
			t.ty = (i / cols) * t.th;
			t.nv = r.videoOff.contains(t.uid) ? 0 : 1;
			t.active = 1;
			tiles.add(t);
		}
		return tiles;
	}

	static RoomInfo info(Room r) {
		RoomInfo info = new RoomInfo();
		for (UserInfo u : r.members) {
			UserInfo copy = new UserInfo(u.getUserId(), u.getUserName(), u.getRealname(), u.getProfilePictureUrl());
			copy.firstName = u.firstName;
			copy.lastName = u.lastName;
			copy.isHost = u.getUserId() == r.hostId;
			copy.isPublishing = r.publishers.contains(u.getUserId());
			info.userlist.add(copy);
		}
		info.isPublic = r.admitted == null;
		info.isOneToOne = false;
		info.watcher_count = r.members.size();
		return info;
	}

	private Conn connect(UserInfo user, Room r, boolean app) {
		Conn c = new Conn(nextPtr++, user, r, app);
		conns.put(c.ptr, c);
		removeMember(r, user.getUserId());
		r.members.add(user);
		if (app) {
			appConn = c;
		}
		return c;
	}

	private static void removeMember(Room r, int uid) {
		for (int i = r.members.size() - 1; i >= 0; i--) {
			if (r.members.get(i).getUserId() == uid) {
				r.members.remove(i);
			}
		}
		r.publishers.remove(Integer.valueOf(uid));
		r.videoOff.remove(uid);
	}

	private static boolean isIn(Room r, int uid) {
		for (UserInfo u : r.members) {
			if (u.getUserId() == uid) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	private enum Callback { CONNECTED, RECONNECTED, PUBLISHING, HOST_LEFT, ROOM_GONE }

	private void tell(Conn c, Callback what) {
		if (!c.app) {
			return;
		}
		switch (what) {
		case CONNECTED:
		case RECONNECTED:
			final boolean again = what == Callback.RECONNECTED;
			dispatch(() -> call("onConnectionEstablished", again));
			break;
		case PUBLISHING:
			dispatch(() -> call("onPublishingStarted"));
			break;
		case HOST_LEFT:
			dispatch(() -> call("onHostLeft"));
			break;
		case ROOM_GONE:
			dispatch(() -> call("onConnectionDropped", 5, "room destroyed"));
			break;
		}
	}

	/** Tells the app's connections in the room its new state and layout, and starts their media. */
	private void changed(Room r) {
		for (Conn c : conns.values()) {
			if (c.room != r || !c.app) {
				continue;
			}
			final RoomInfo info = info(r);
			final ArrayList<LMMD> tiles = layout(r);
			dispatch(() -> call("onRoomInfoUpdated", info));
			dispatch(() -> call("onIncomingLmmdNv", tiles));
			// The composed stream of a public call holds every stage tile, the host's own too, so a
			// host alone on the stage plays its own stream back; a private room sends the others'.
			boolean incoming = false;
			for (int p : r.publishers) {
				incoming |= p != c.user.getUserId() || r.admitted == null;
			}
			if (incoming && c.mediaSince < 0) {
				c.mediaSince = SystemClock.uptimeMillis();
			} else if (!incoming && c.mediaSince >= 0) {
				c.framesBefore = frameId(c.ptr);
				c.mediaSince = -1;
			}
			if (incoming && !c.firstFrameTold) {
				c.firstFrameTold = true;
				dispatch(() -> event(FIRST_VIDEO_FRAME));
				dispatch(() -> event(FIRST_AUDIO_FRAME));
			}
		}
	}

	private static void dispatch(Runnable r) {
		engine.execute(r);
	}

	/** Waits until the engine has told the app everything it had to tell so far. */
	public static void drain() {
		try {
			engine.submit(() -> { }).get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void call(String callback, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			Class<?> type = a instanceof Boolean ? boolean.class : a instanceof Integer ? int.class
					: a instanceof Float ? float.class : a instanceof RoomInfo ? RoomInfo.class
					: a instanceof ArrayList ? ArrayList.class : a.getClass();
			params[i] = ClassParameter.from(type, a);
		}
		ReflectionHelpers.callStaticMethod(ClientDelegate.class, callback, params);
	}

	private static void event(int id) {
		ReflectionHelpers.callInstanceMethod(OncamApplication.getInstance(), "postEvent",
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, id), ClassParameter.from(int.class, 0));
	}
}
