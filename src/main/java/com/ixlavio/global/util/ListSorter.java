/*
 * Holds static comparators for each screen's lists. sort chooses one by the type of the list's
 * first element. compareDesc treats a null date as time 0, so undated items sink to the end of
 * newest-first orders. timeOf gives notification rows a time: for a group, the newest update among
 * its users; for a feed post, its parsed _ts.
 */
package com.ixlavio.global.util;

import com.ixlavio.global.model.AggregatedNotificationType;
import com.ixlavio.global.model.AggregatedUserData;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.UserInfo;

import org.jivesoftware.smackx.packet.AdHocCommandData;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The list orders the screens show: people by last contact (newest first) then name, chat
 * messages oldest first, notifications and aggregated users newest first, call viewers host first
 * then publishers then by name.
 */
public class ListSorter {

	private static final Comparator<PeopleInfo> PEOPLE = new Comparator<PeopleInfo>() {
		@Override
		public int compare(PeopleInfo a, PeopleInfo b) {
			// Equal contact times fall back to the display name, compared case-insensitively.
			int c = compareDesc(a.getLastContacted(), b.getLastContacted());
			return c != 0 ? c : nameOf(a).compareToIgnoreCase(nameOf(b));
		}
	};

	private static final Comparator<ConversationMessage> MESSAGES = new Comparator<ConversationMessage>() {
		@Override
		public int compare(ConversationMessage a, ConversationMessage b) {
			// Negating the descending result gives oldest first, so messages with null dates (time
			// 0) come first.
			return -compareDesc(a.getDate(), b.getDate());
		}
	};

	private static final Comparator<AggregatedUserData> AGGREGATED_USERS = new Comparator<AggregatedUserData>() {
		@Override
		public int compare(AggregatedUserData a, AggregatedUserData b) {
			// Users with a null updated_at sort last.
			return compareDesc(a.updated_at, b.updated_at);
		}
	};

	/** Notification rows: aggregated groups and feed posts, newest first. */
	private static final Comparator<Object> NOTIFICATIONS = new Comparator<Object>() {
		@Override
		public int compare(Object a, Object b) {
			// Swapping the arguments gives newest first. Rows of any other type get time 0 and
			// sink to the end.
			return Long.compare(timeOf(b), timeOf(a));
		}
	};

	/** Sorts people lists (PeopleInfo) or notification rows, by what the list holds. */
	@SuppressWarnings("unchecked")
	public static void sort(List<?> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		// Only the first element decides. Any list not starting with a PeopleInfo goes to
		// NOTIFICATIONS, where items of unknown type all tie and keep their order, since
		// Collections.sort is stable.
		if (list.get(0) instanceof PeopleInfo) {
			sortPeople((List<PeopleInfo>) list);
		} else {
			Collections.sort((List<Object>) list, NOTIFICATIONS);
		}
	}

	public static void sortPeople(List<PeopleInfo> people) {
		if (people != null) {
			Collections.sort(people, PEOPLE);
		}
	}

	public static void sortMessages(List<ConversationMessage> messages) {
		if (messages != null) {
			Collections.sort(messages, MESSAGES);
		}
	}

	public static void sortAggregatedUsers(List<AggregatedUserData> users) {
		if (users != null) {
			Collections.sort(users, AGGREGATED_USERS);
		}
	}

	/** The host first, then users publishing video, then by user name. */
	public static void sortUsers(List<UserInfo> users, final int hostUserId) {
		if (users == null) {
			return;
		}
		// Ids are compared as text, so host 42 matches a user whose getUserId gives 42 or "42".
		final String host = String.valueOf(hostUserId);
		Collections.sort(users, new Comparator<UserInfo>() {
			@Override
			public int compare(UserInfo a, UserInfo b) {
				boolean ha = host.equals(String.valueOf(a.getUserId()));
				boolean hb = host.equals(String.valueOf(b.getUserId()));
				if (ha != hb) {
					return ha ? -1 : 1;
				}
				if (a.getIsPublishing() != b.getIsPublishing()) {
					return a.getIsPublishing() ? -1 : 1;
				}
				// String.valueOf turns a null name into "null", which is then sorted as that text.
				return String.valueOf(a.getUserName()).compareToIgnoreCase(String.valueOf(b.getUserName()));
			}
		});
	}

	private static int compareDesc(Date a, Date b) {
		long ta = a == null ? 0 : a.getTime();
		long tb = b == null ? 0 : b.getTime();
		return Long.compare(tb, ta);
	}

	private static String nameOf(PeopleInfo p) {
		String first = p.getFirstName() == null ? "" : p.getFirstName();
		String last = p.getLastName() == null ? "" : p.getLastName();
		String name = (first + " " + last).trim();
		// E.g. first "Ann" with last null gives "Ann". If both names are empty, the username is
		// used.
		return name.length() > 0 ? name : (p.username == null ? "" : p.username);
	}

	private static long timeOf(Object item) {
		if (item instanceof AggregatedNotificationType) {
			// A group's time is its newest user update; a null or empty user list gives 0.
			long newest = 0;
			List<AggregatedUserData> users = ((AggregatedNotificationType) item).userList;
			if (users != null) {
				for (AggregatedUserData u : users) {
					if (u.updated_at != null) {
						newest = Math.max(newest, u.updated_at.getTime());
					}
				}
			}
			return newest;
		}
		if (item instanceof AdHocCommandData.ItemForFeedPost) {
			Date d = TimeUtils.parseDate(((AdHocCommandData.ItemForFeedPost) item)._ts, "yyyy-MM-dd HH:mm:ss");
			// A post whose _ts does not parse counts as time 0.
			return d == null ? 0 : d.getTime();
		}
		return 0;
	}
}
