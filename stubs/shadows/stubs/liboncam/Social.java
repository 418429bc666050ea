package stubs.liboncam;

import com.ixlavio.global.model.AggregatedNotificationType;
import com.ixlavio.global.model.AggregatedUserData;
import com.ixlavio.global.model.BlockedUserData;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.model.PeopleCategory;
import com.ixlavio.global.model.PeopleInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the server's social side (see ShadowMobileClientAPI, "profiles, follows, blocks,
 * notifications, contacts"): follows (kept by {@link Rooms}, told to the XMPP server), the
 * followers and following lists, people search and profiles computed from {@link Backend}'s
 * accounts, the phone contacts users upload and the accounts they match by phone number or
 * e-mail (the uploader follows each one found), invites, reports, ghost mode per contact, and
 * the notifications users get (one a follow, or one another user's device sends), by type.
 * Users blocked either way ({@link Explore}) drop out of searches, matches and notifications.
 */
public final class Social {

	public static final int PAGE = 10;

	/** One notification: a user did something of this type (e.g. "pn_follow", "request_dropin"). */
	public static final class Note {
		public final int to, from;
		public final String type;
		public final long time;
		public boolean read;

		Note(int to, int from, String type, long time) {
			this.to = to;
			this.from = from;
			this.type = type;
			this.time = time;
		}
	}

	private static final Map<Backend, Social> byBackend = new WeakHashMap<Backend, Social>();

	/** The social side of the current server. */
	public static synchronized Social get() {
		Social s = byBackend.get(Backend.get());
		if (s == null) {
			s = new Social(Backend.get());
			byBackend.put(Backend.get(), s);
		}
		return s;
	}

	private final Backend backend;
	private long clock = System.currentTimeMillis();
	/** Each user's phone contacts as last uploaded (the app's JSON objects). */
	public final Map<Integer, JSONArray> contacts = new HashMap<Integer, JSONArray>();
	/** Invites sent through the server: "user:sms:number" or "user:email:address". */
	public final List<String> invites = new ArrayList<String>();
	/** Reports of inappropriate content: "reporter:reason" (1-based). */
	public final List<String> reports = new ArrayList<String>();
	public final List<Note> notes = new ArrayList<Note>();
	private final Map<Integer, Set<Integer>> ghost = new HashMap<Integer, Set<Integer>>();

	private Social(Backend backend) {
		this.backend = backend;
	}

	// ---- follows ----

	/** A user follows another or stops; a new follow tells the XMPP server and notifies the other. */
	public synchronized void follow(int userId, int otherUserId, boolean on) {
		if (backend.rooms.follows(userId, otherUserId) == on || backend.account(otherUserId) == null) {
			return;
		}
		backend.rooms.follow(userId, otherUserId, on);
		XmppServer.follow(userId, otherUserId, on);
		if (on) {
			notify(otherUserId, userId, "pn_follow");
		}
	}

	private List<Backend.Account> followers(int userId) {
		List<Backend.Account> list = new ArrayList<Backend.Account>();
		for (Backend.Account a : backend.accounts()) {
			if (backend.rooms.follows(a.id, userId)) {
				list.add(a);
			}
		}
		return list;
	}

	private List<Backend.Account> following(int userId) {
		List<Backend.Account> list = new ArrayList<Backend.Account>();
		for (Backend.Account a : backend.accounts()) {
			if (backend.rooms.follows(userId, a.id)) {
				list.add(a);
			}
		}
		return list;
	}

	/** From start, count of the user's followers (or those the user follows); isFollow: the user follows them. */
	public synchronized List<FollowerInfo> followList(int userId, boolean ofFollowing, int start, int count) {
		List<Backend.Account> all = ofFollowing ? following(userId) : followers(userId);
		List<FollowerInfo> out = new ArrayList<FollowerInfo>();
		for (int i = Math.max(start, 0); i < all.size() && out.size() < count; i++) {
			Backend.Account a = all.get(i);
			FollowerInfo f = new FollowerInfo();
			f.id = a.id;
			f.user_id = a.id;
			f.username = a.userName;
			f.name = a.firstName + " " + a.lastName;
			f.thumbimage = a.pictureUrl;
			f.isFollow = backend.rooms.follows(userId, a.id);
			out.add(f);
		}
		return out;
	}

	private boolean blockedEitherWay(int a, int b) {
		return Explore.get().blocked(a).contains(b) || Explore.get().blocked(b).contains(a);
	}

	/** People whose name or user name holds the keyword, one page (from 1), but not the searcher. */
	public synchronized PeopleCategory people(int userId, String keyword, int page) {
		String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.US);
		List<PeopleInfo> all = new ArrayList<PeopleInfo>();
		for (Backend.Account a : backend.accounts()) {
			String name = a.firstName + " " + a.lastName;
			if (a.id != userId && !blockedEitherWay(userId, a.id)
					&& (name.toLowerCase(Locale.US).contains(k) || a.userName.toLowerCase(Locale.US).contains(k))) {
				PeopleInfo p = new PeopleInfo(a.id, String.valueOf(a.id));
				p.username = a.userName;
				p.name = name;
				p.firstName = a.firstName;
				p.lastName = a.lastName;
				p.image = a.pictureUrl;
				p.isFollow = backend.rooms.follows(userId, a.id);
				all.add(p);
			}
		}
		PeopleCategory c = new PeopleCategory();
		int from = (Math.max(page, 1) - 1) * PAGE;
		for (int i = from; i < all.size() && i < from + PAGE; i++) {
			c.peopleinfolist.add(all.get(i));
		}
		return c;
	}

	/** A user's profile as the viewer sees it (isFollow: the viewer follows the user), or null. */
	public synchronized OtherUserProfileInfo profile(int userId, int viewerId) {
		Backend.Account a = backend.account(userId);
		if (a == null) {
			return null;
		}
		OtherUserProfileInfo p = new OtherUserProfileInfo();
		p.userId = a.id;
		p.userName = a.userName;
		p.firstName = a.firstName;
		p.lastName = a.lastName;
		p.profilePicture = a.pictureUrl;
		p.canvasImage = Explore.get().cover(a.id);
		p.location = a.location;
		p.followersCount = followers(userId).size();
		p.followingsCount = following(userId).size();
		p.isFollow = backend.rooms.follows(viewerId, userId);
		return p;
	}

	/** A user changes the profile's names, place and short bio; a user name another has is refused. */
	public synchronized String updateProfile(int userId, String userName, String first, String last, String location,
			String shortBio) {
		Backend.Account a = backend.account(userId);
		Backend.Account other = backend.byUserName(userName);
		if (a == null || (other != null && other != a)) {
			return "ERROR: user name taken";
		}
		a.userName = userName;
		a.firstName = first;
		a.lastName = last;
		a.location = location;
		a.shortBio = shortBio;
		return "Ok";
	}

	/** The users the user blocked whose user name is this one. */
	public synchronized BlockedUserData blockedNamed(int userId, String userName) {
		BlockedUserData d = new BlockedUserData();
		d.blockedinfolist = new ArrayList<BlockedUserInfo>();
		for (BlockedUserInfo b : Explore.get().blockedUsers(userId)) {
			if (b.username.equalsIgnoreCase(userName)) {
				d.blockedinfolist.add(b);
			}
		}
		d.showMore = false;
		return d;
	}

	public synchronized void report(int userId, int reason) {
		reports.add(userId + ":" + reason);
	}

	// ---- ghost mode ----

	/** The user is hidden from (ghost) or shown to another user. */
	public synchronized String ghost(int userId, int otherUserId, boolean on) {
		Set<Integer> s = ghost.get(userId);
		if (s == null) {
			s = new LinkedHashSet<Integer>();
			ghost.put(userId, s);
		}
		if (on) {
			s.add(otherUserId);
		} else {
			s.remove(otherUserId);
		}
		return "Ok";
	}

	/** The ids the user is hidden from, comma-separated. */
	public synchronized String ghosts(int userId) {
		StringBuilder sb = new StringBuilder();
		for (int id : ghost.containsKey(userId) ? ghost.get(userId) : new LinkedHashSet<Integer>()) {
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		}
		return sb.toString();
	}

	// ---- contacts and invites ----

	/** Digits of a phone number, without a leading '+' or formatting. */
	static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	/**
	 * Whether a contact's number is the account's phone (kept with its calling code): the same
	 * digits, or a local number (trunk zeros dropped) in the uploader's calling code.
	 */
	static boolean samePhone(String contactPhone, String accountPhone, String callingCode) {
		String d = digits(contactPhone);
		if (d.length() == 0 || accountPhone == null) {
			return false;
		}
		return d.equals(accountPhone) || (callingCode != null && (digits(callingCode) + d.replaceFirst("^0+", "")).equals(accountPhone));
	}

	/**
	 * Keeps the user's uploaded contacts and answers the accounts they match by phone or e-mail
	 * (not the user, nor anyone blocked either way); the user follows each one found.
	 */
	public synchronized List<Backend.Account> upload(int userId, String callingCode, String json) {
		List<Backend.Account> found = new ArrayList<Backend.Account>();
		try {
			JSONArray list = new JSONArray(json == null ? "[]" : json);
			contacts.put(userId, list);
			for (int i = 0; i < list.length(); i++) {
				JSONObject c = list.getJSONObject(i);
				for (Backend.Account a : backend.accounts()) {
					if (a.id != userId && !found.contains(a) && !blockedEitherWay(userId, a.id) && matches(c, a, callingCode)) {
						found.add(a);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("contacts: " + e);
		}
		for (Backend.Account a : found) {
			follow(userId, a.id, true);
		}
		return found;
	}

	private static boolean matches(JSONObject contact, Backend.Account a, String callingCode) {
		for (String key : new String[] { "mobilePhones", "homePhones" }) {
			JSONArray phones = contact.optJSONArray(key);
			for (int i = 0; phones != null && i < phones.length(); i++) {
				if (a.phoneRegistered && samePhone(phones.optString(i), a.phone, callingCode)) {
					return true;
				}
			}
		}
		JSONArray emails = contact.optJSONArray("emails");
		for (int i = 0; emails != null && i < emails.length(); i++) {
			if (a.email != null && a.email.equalsIgnoreCase(emails.optString(i).trim())) {
				return true;
			}
		}
		return false;
	}

	/** The server sends its invitation to each number (kind "sms") or address ("email") of a JSON array. */
	public synchronized void invite(int userId, String kind, String json) {
		try {
			JSONArray to = new JSONArray(json);
			for (int i = 0; i < to.length(); i++) {
				invites.add(userId + ":" + kind + ":" + to.getString(i));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("invite: " + e);
		}
	}

	// ---- notifications ----

	/** A user (another's device, or the server on a follow) notifies another. */
	public synchronized Note notify(int to, int from, String type) {
		Note n = new Note(to, from, type, ++clock);
		notes.add(n);
		return n;
	}

	/**
	 * The user's notifications of a type grouped by who sent them: one entry a user, at the time
	 * of the user's latest, the latest first; senders the user blocked drop out. One page (from 1)
	 * of count entries; totalCount counts them all.
	 */
	public synchronized AggregatedNotificationType aggregated(int userId, String type, int page, int count) {
		Map<Integer, Long> latest = new LinkedHashMap<Integer, Long>();
		for (Note n : notes) {
			if (n.to == userId && n.type.equals(type) && !Explore.get().blocked(userId).contains(n.from)
					&& backend.account(n.from) != null) {
				Long t = latest.get(n.from);
				latest.put(n.from, t == null ? n.time : Math.max(t, n.time));
			}
		}
		List<Integer> senders = new ArrayList<Integer>(latest.keySet());
		senders.sort((a, b) -> Long.compare(latest.get(b), latest.get(a)));
		AggregatedNotificationType t = new AggregatedNotificationType();
		t.totalCount = senders.size();
		int from = (Math.max(page, 1) - 1) * count;
		for (int i = from; i < senders.size() && i < from + count; i++) {
			Backend.Account a = backend.account(senders.get(i));
			AggregatedUserData u = new AggregatedUserData();
			u.caller_id = a.id;
			u.username = a.userName;
			u.firstname = a.firstName;
			u.lastname = a.lastName;
			u.image_url = a.pictureUrl;
			u.updated_at = new Date(latest.get(a.id));
			u.follow = backend.rooms.follows(userId, a.id);
			t.userList.add(u);
		}
		t.showMore = from + count < senders.size();
		return t;
	}

	public synchronized int unread(int userId) {
		int n = 0;
		for (Note note : notes) {
			n += note.to == userId && !note.read ? 1 : 0;
		}
		return n;
	}

	public synchronized void markAllRead(int userId) {
		for (Note n : notes) {
			if (n.to == userId) {
				n.read = true;
			}
		}
	}
}
