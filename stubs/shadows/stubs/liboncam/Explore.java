package stubs.liboncam;

import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.DetailedProfileInfo;
import com.ixlavio.global.model.EventInfo;
import com.ixlavio.global.model.HashtagData;
import com.ixlavio.global.model.ProfileGrid;
import com.ixlavio.global.model.RecommendedUserData;
import com.ixlavio.global.model.RecommendedUserInfo;
import com.ixlavio.global.model.SearchFilteredData;
import com.ixlavio.global.model.SearchTopData;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.model.VideoInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import stubs.servers.FileServer;

/**
 * Stand-in for the server's v4 side (see ShadowMobileClientAPI, "v4 explore" section): the
 * events users hold (live, upcoming, replays) with their hashtags, the explore lists, hashtag
 * and people searches and recommended users computed from them and from {@link Backend}'s
 * accounts, each user's profile settings, profile and cover images (placed on the file server),
 * and blocks. Lists come in pages of {@link #PAGE} counted from 1.
 */
public final class Explore {

	public static final int PAGE = 10;
	public static final String LIVE = "live", UPCOMING = "upcoming", REPLAY = "replay";

	/** One event: a live room, an announced one or a recording of one. */
	public static final class Event {
		public final int id;
		public final int hostId;
		public final String name;
		public final String hashtag;
		public final String kind;
		public int views;

		Event(int id, int hostId, String name, String hashtag, String kind) {
			this.id = id;
			this.hostId = hostId;
			this.name = name;
			this.hashtag = hashtag;
			this.kind = kind;
		}

		boolean matches(String query) {
			if (query == null || query.length() == 0) {
				return true;
			}
			String q = query.toLowerCase(Locale.US).replace("#", "");
			return name.toLowerCase(Locale.US).contains(q)
					|| (hashtag != null && hashtag.toLowerCase(Locale.US).contains(q));
		}
	}

	private static final Map<Backend, Explore> byBackend = new WeakHashMap<Backend, Explore>();

	/** The v4 side of the current server. */
	public static synchronized Explore get() {
		Explore e = byBackend.get(Backend.get());
		if (e == null) {
			e = new Explore(Backend.get());
			byBackend.put(Backend.get(), e);
		}
		return e;
	}

	private final Backend backend;
	private final List<Event> events = new ArrayList<Event>();
	private final Map<Integer, Map<String, Boolean>> settings = new HashMap<Integer, Map<String, Boolean>>();
	private final Map<Integer, Set<Integer>> blocks = new HashMap<Integer, Set<Integer>>();
	private int uploads;
	private final Map<Integer, String> covers = new HashMap<Integer, String>();

	private Explore(Backend backend) {
		this.backend = backend;
	}

	/** A user holds an event of this kind (LIVE, UPCOMING or REPLAY). */
	public synchronized Event addEvent(int hostId, String name, String hashtag, String kind) {
		Event e = new Event(events.size() + 1, hostId, name, hashtag, kind);
		events.add(e);
		return e;
	}

	private synchronized List<Event> events(String kind, String query) {
		List<Event> list = new ArrayList<Event>();
		for (Event e : events) {
			if ((kind == null || e.kind.equals(kind)) && e.matches(query)) {
				list.add(e);
			}
		}
		return list;
	}

	private static <T> List<T> page(List<T> all, int page) {
		int from = (Math.max(page, 1) - 1) * PAGE;
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	private TopPeopleInfo toTopPeople(Event e) {
		TopPeopleInfo t = new TopPeopleInfo();
		Backend.Account host = backend.account(e.hostId);
		t.id = e.id;
		t.user_id = e.hostId;
		t.username = host == null ? "" : host.userName;
		t.image = host == null ? "" : host.pictureUrl;
		t.name = e.name;
		t.hashtag = e.hashtag;
		t.status = e.kind;
		t.live = LIVE.equals(e.kind);
		return t;
	}

	private List<TopPeopleInfo> toTopPeople(List<Event> list) {
		List<TopPeopleInfo> out = new ArrayList<TopPeopleInfo>();
		for (Event e : list) {
			out.add(toTopPeople(e));
		}
		return out;
	}

	private VideoInfo toVideo(Event e) {
		VideoInfo v = new VideoInfo(e.id);
		Backend.Account host = backend.account(e.hostId);
		v.title = e.name;
		v.tags = e.hashtag;
		v.views = e.views;
		v.user_id = e.hostId;
		v.username = host == null ? "" : host.userName;
		v.firstname = host == null ? "" : host.firstName;
		v.lastname = host == null ? "" : host.lastName;
		return v;
	}

	/** Live and replayed events, most viewed first, from start. */
	public synchronized List<TopPeopleInfo> top(int start, int count) {
		List<Event> list = events(null, null);
		list.removeAll(events(UPCOMING, null));
		Collections.sort(list, (a, b) -> b.views - a.views);
		List<TopPeopleInfo> all = toTopPeople(list);
		return start >= all.size() ? new ArrayList<TopPeopleInfo>() : new ArrayList<TopPeopleInfo>(all.subList(start, Math.min(all.size(), start + count)));
	}

	/**
	 * One page of live (or upcoming) events; nextRecordType and startFrom tell where the following
	 * page begins: the same kind while more remain, then the upcoming ones after the live ones, ""
	 * at the end.
	 */
	public synchronized ProfileGrid grid(String kind, int page) {
		List<Event> all = events(kind, null);
		ProfileGrid g = new ProfileGrid();
		List<TopPeopleInfo> items = toTopPeople(page(all, page));
		if (LIVE.equals(kind)) {
			g.liveEvents.addAll(items);
		} else {
			g.upcomingEvents.addAll(items);
		}
		int next = Math.max(page, 1) * PAGE;
		if (next < all.size()) {
			g.nextRecordType = kind;
			g.startFrom = next;
		} else if (LIVE.equals(kind) && !events(UPCOMING, null).isEmpty()) {
			g.nextRecordType = UPCOMING;
		}
		return g;
	}

	public synchronized List<TopPeopleInfo> byHashtag(String kind, String hashtag, int page) {
		List<Event> list = new ArrayList<Event>();
		for (Event e : events(kind, null)) {
			if (e.hashtag != null && e.hashtag.equalsIgnoreCase(hashtag.replace("#", ""))) {
				list.add(e);
			}
		}
		return toTopPeople(page(list, page));
	}

	public synchronized List<VideoInfo> replays(String query, int page) {
		List<VideoInfo> out = new ArrayList<VideoInfo>();
		for (Event e : page(events(REPLAY, query), page)) {
			out.add(toVideo(e));
		}
		return out;
	}

	/** Hashtags of all events, the most used first (ties by first use). */
	public synchronized List<HashtagData> topHashtags() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		Map<String, Integer> ids = new HashMap<String, Integer>();
		for (Event e : events) {
			if (e.hashtag != null && e.hashtag.length() > 0) {
				String key = e.hashtag.toLowerCase(Locale.US);
				counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
				if (!ids.containsKey(key)) {
					ids.put(key, ids.size() + 1);
				}
			}
		}
		List<String> keys = new ArrayList<String>(counts.keySet());
		Collections.sort(keys, (a, b) -> counts.get(b) - counts.get(a));
		List<HashtagData> out = new ArrayList<HashtagData>();
		for (String k : keys) {
			out.add(new HashtagData(ids.get(k), k));
		}
		return out;
	}

	/** The hashtags that begin with the text typed. */
	public synchronized List<HashtagData> autocomplete(String query) {
		List<HashtagData> out = new ArrayList<HashtagData>();
		String q = query == null ? "" : query.toLowerCase(Locale.US).replace("#", "");
		for (HashtagData h : topHashtags()) {
			if (h.value.startsWith(q)) {
				out.add(h);
			}
		}
		return out;
	}

	private static EventInfo toEventInfo(Event e) {
		return new EventInfo(e.id, e.name, "#" + e.hashtag);
	}

	/** Live and upcoming events matching the search, one page of each. */
	public synchronized SearchFilteredData search(String query, int page) {
		SearchFilteredData d = new SearchFilteredData();
		for (Event e : page(events(LIVE, query), page)) {
			d.liveSection.add(toEventInfo(e));
		}
		for (Event e : page(events(UPCOMING, query), page)) {
			d.upcomingSection.add(toEventInfo(e));
		}
		return d;
	}

	/** What the search shows before anything is typed: the top events. */
	public synchronized SearchTopData beforeSearch() {
		SearchTopData d = new SearchTopData();
		d.topSection.addAll(top(0, PAGE));
		return d;
	}

	/** Other users, not blocked either way, one page. */
	public synchronized RecommendedUserData recommended(int userId, int page) {
		List<RecommendedUserInfo> all = new ArrayList<RecommendedUserInfo>();
		for (Backend.Account a : backend.accounts()) {
			if (a.id != userId && !blocked(userId).contains(a.id) && !blocked(a.id).contains(userId)) {
				RecommendedUserInfo r = new RecommendedUserInfo();
				r.id = a.id;
				r.name = a.firstName + " " + a.lastName;
				r.username = a.userName;
				r.profile_image = a.pictureUrl;
				r.follow_status = "follow";
				all.add(r);
			}
		}
		RecommendedUserData d = new RecommendedUserData();
		d.recommendeduserinfolist.addAll(page(all, page));
		return d;
	}

	// ---- settings ----

	private Map<String, Boolean> settingsOf(int userId) {
		Map<String, Boolean> s = settings.get(userId);
		if (s == null) {
			s = new HashMap<String, Boolean>();
			settings.put(userId, s);
		}
		return s;
	}

	/** A setting by the Settings field's name: the notify_* ones are on until turned off, the rest off. */
	public synchronized boolean setting(int userId, String name) {
		Boolean b = settingsOf(userId).get(name);
		return b != null ? b : name.startsWith("notify_");
	}

	public synchronized void set(int userId, String name, boolean on) {
		settingsOf(userId).put(name, on);
	}

	public synchronized Settings settings(int userId) {
		Settings s = new Settings();
		s.videoRecordingFBPost = setting(userId, "videoRecordingFBPost");
		s.videoRecordingTWTPost = setting(userId, "videoRecordingTWTPost");
		s.videoRecordingYTPost = setting(userId, "videoRecordingYTPost");
		s.blockOtherUserTorecordInMyProfile = setting(userId, "blockOtherUserTorecordInMyProfile");
		s.notify_when_my_contacts_call_me = setting(userId, "notify_when_my_contacts_call_me");
		s.notify_when_my_contacts_create_events = setting(userId, "notify_when_my_contacts_create_events");
		s.notify_when_my_contacts_text_message_me = setting(userId, "notify_when_my_contacts_text_message_me");
		s.notify_when_people_follow_go_on = setting(userId, "notify_when_people_follow_go_on");
		s.notify_when_people_follow_me = setting(userId, "notify_when_people_follow_me");
		return s;
	}

	/** Twitter and YouTube count as linked once the user shares recordings there. */
	public synchronized DetailedProfileInfo detailedProfile(int userId) {
		DetailedProfileInfo d = new DetailedProfileInfo();
		d.twitterLink = setting(userId, "videoRecordingTWTPost");
		d.youtubeLink = setting(userId, "videoRecordingYTPost");
		return d;
	}

	// ---- images ----

	/** Places an uploaded image on the file server and answers its address there. */
	public synchronized String upload(int userId, byte[] image, boolean cover) {
		if (image == null || image.length == 0 || backend.account(userId) == null) {
			return null;
		}
		String name = (cover ? "cover_" : "profile_") + userId + "_" + (++uploads) + ".jpg";
		String url;
		try {
			url = FileServer.running().put(name, image);
		} catch (IOException e) {
			return null;
		}
		if (cover) {
			covers.put(userId, url);
		} else {
			backend.account(userId).pictureUrl = url;
		}
		return url;
	}

	public synchronized String cover(int userId) {
		return covers.get(userId);
	}

	// ---- blocks ----

	public synchronized Set<Integer> blocked(int userId) {
		Set<Integer> s = blocks.get(userId);
		if (s == null) {
			s = new LinkedHashSet<Integer>();
			blocks.put(userId, s);
		}
		return s;
	}

	public synchronized void block(int userId, int otherUserId, boolean on) {
		if (on && backend.account(otherUserId) != null && otherUserId != userId) {
			blocked(userId).add(otherUserId);
		} else if (!on) {
			blocked(userId).remove(otherUserId);
		}
	}

	public synchronized List<BlockedUserInfo> blockedUsers(int userId) {
		List<BlockedUserInfo> out = new ArrayList<BlockedUserInfo>();
		for (int id : blocked(userId)) {
			Backend.Account a = backend.account(id);
			BlockedUserInfo b = new BlockedUserInfo(id, a.userName);
			b.id = id;
			b.firstName = a.firstName;
			b.lastName = a.lastName;
			b.name = a.firstName + " " + a.lastName;
			b.image_url = a.pictureUrl;
			b.blocked = true;
			out.add(b);
		}
		return out;
	}
}
