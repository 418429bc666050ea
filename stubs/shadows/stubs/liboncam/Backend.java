package stubs.liboncam;

import com.ixlavio.global.model.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's server, reached through liboncam's MobileClientAPI natives (see
 * ShadowMobileClientAPI). It keeps its state in memory for the life of the process and computes
 * every answer from the calls made before it. The hosts it hands out in its configuration point at
 * this machine: that is the setting that keeps every run on loopback.
 */
public final class Backend {

	private static Backend instance = new Backend();

	/** The host the configuration names for the XMPP, web-service and file servers. */
	public static String host = System.getProperty("oncam.host", "127.0.0.1");
	/** Port of the file server (uploads and downloads) on that host. */
	public static int filePort = Integer.getInteger("oncam.filePort", 18480);
	/** Port of the video search stand-in (stubs.servers.YoutubeServer: YouTube, and Youku for the China form) on that host. */
	public static int youtubePort = Integer.getInteger("oncam.youtubePort", 18490);

	/** Live calls: the media server's rooms, follows and call forwards. */
	public final Rooms rooms = new Rooms();

	private final AtomicInteger nextSession = new AtomicInteger(1);
	private final ConcurrentHashMap<Long, String> sessions = new ConcurrentHashMap<Long, String>();
	/** Sign-in, sign-up, session tokens, SMS codes and sign-out. */
	public final Accounts logins = new Accounts(this);

	public static Backend get() {
		return instance;
	}

	/** Forgets every account, session and record (a fresh server). */
	public static void reset() {
		instance = new Backend();
	}

	long createSession(String appId, String buildNum) {
		long handle = nextSession.getAndIncrement();
		sessions.put(handle, appId + "/" + buildNum);
		return handle;
	}

	/** One app user, as the server keeps it. */
	public static final class Account {
		public final int id;
		public String email;
		public String passHash;
		public String phone;
		public String firstName;
		public String lastName;
		public String userName;
		public String pictureUrl = "";
		public String shortBio = "";
		public String location = "";
		public final String jabberPassword = UUID.randomUUID().toString().substring(0, 12);
		public boolean phoneRegistered;

		Account(int id) {
			this.id = id;
		}

		public UserInfo toUserInfo() {
			UserInfo u = new UserInfo(id, userName, firstName + " " + lastName, pictureUrl);
			u.firstName = firstName;
			u.lastName = lastName;
			u.jabberPassword = jabberPassword;
			u.shortBio = shortBio;
			u.location = location;
			u.phoneRegistered = phoneRegistered;
			return u;
		}
	}

	/** Told of each new account (the XMPP server gets the same user). */
	public interface AccountListener {
		void onAccountCreated(Account account);
	}

	public static final List<AccountListener> accountListeners = new ArrayList<AccountListener>();
	static { accountListeners.add(new XmppServer()); }
	/** User ids start from a base of this
	 * process's own, so test runs sharing the one XMPP server at once do not take the same ids. */
	private final AtomicInteger nextUserId = new AtomicInteger(101 + (int) (ProcessHandle.current().pid() % 90) * 100);
	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();

	/** Creates an account; the user name is the e-mail's local part, made unique. */
	public synchronized Account createAccount(String email, String passHash, String firstName, String lastName) {
		Account a = new Account(nextUserId.getAndIncrement());
		a.email = email;
		a.passHash = passHash;
		a.firstName = firstName;
		a.lastName = lastName;
		String base = email == null ? "user" : email.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9_.]", "");
		a.userName = base;
		for (int n = 2; byUserName(a.userName) != null; n++) {
			a.userName = base + n;
		}
		accounts.put(a.id, a);
		for (AccountListener l : accountListeners) {
			l.onAccountCreated(a);
		}
		return a;
	}

	public synchronized Account account(int id) {
		return accounts.get(id);
	}

	public synchronized Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email != null && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account byUserName(String userName) {
		for (Account a : accounts.values()) {
			if (a.userName.equalsIgnoreCase(userName)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account byPhone(String phone) {
		for (Account a : accounts.values()) {
			if (phone != null && phone.equals(a.phone)) {
				return a;
			}
		}
		return null;
	}

	public synchronized List<Account> accounts() {
		return new ArrayList<Account>(accounts.values());
	}

	/** Devices registered for push. */
	public final Push push = new Push();

	String config(String timeZone) {
		String files = "http://" + host + ":" + filePort;
		return "{\"xmpp\":\"" + host + "\",\"ws\":\"" + files + "/ws/\",\"api\":\"" + files
				+ "/mservice/index\",\"osp\":\"" + host + "\",\"base_url\":\"" + files + "/files/\",\"youtube\":\"http://"
				+ host + ":" + youtubePort + "/\",\"youku\":\"http://" + host + ":" + youtubePort + "/\"}";
	}
}
