package stubs.liboncam;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The backend stand-in's side of the XMPP server (Debian's prosody, stubs/prosody): starts it
 * once per run through stubs/prosody/start.sh, points the run's TLS trust at the trust store the
 * script made (javax.net.ssl.trustStore, which ShadowConnectionConfiguration hands to the app's
 * smack), and tells the server what the backend keeps: each new account (the XMPP user is the
 * user id, with the jabber password the app logs in with; an account made again starts empty)
 * and each follow, which is the presence subscription between the two users. Without prosody
 * installed it says so once and the app runs without its XMPP server.
 */
public final class XmppServer implements Backend.AccountListener {

	/** The server's run directory and the loopback port of its account calls (see start.sh). */
	public static final File DIR = new File(System.getenv().getOrDefault("ONCAM_PROSODY_DIR", "/tmp/oncam-prosody"));
	public static final String HTTP = "http://127.0.0.1:" + System.getenv().getOrDefault("ONCAM_PROSODY_HTTP", "5280");

	private static Boolean started;

	/** Starts the server unless it runs; true when it is up. */
	public static synchronized boolean start() {
		if (started == null) {
			started = false;
			try {
				Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
				started = p.waitFor() == 0;
			} catch (Exception e) {
				System.err.println("XmppServer: " + e);
			}
			if (started) {
				System.setProperty("javax.net.ssl.trustStore", new File(DIR, "trust.p12").getPath());
				System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			} else {
				System.err.println("XmppServer: prosody did not start (apt-get install -y prosody); no XMPP server");
			}
		}
		return started;
	}

	@Override
	public void onAccountCreated(Backend.Account a) {
		post("/oncam/account", "user", String.valueOf(a.id), "password", a.jabberPassword, "username", a.userName,
				"firstname", a.firstName, "lastname", a.lastName, "url", a.pictureUrl);
	}

	/** The backend's follow state of one user for another, as the server's roster sees it. */
	public static void follow(int from, int to, boolean on) {
		post("/oncam/follow", "from", String.valueOf(from), "to", String.valueOf(to), "on", on ? "1" : "0");
	}

	/** The server drops the user's connections (as when the user signs in on another device). */
	public static void kick(int user) {
		post("/oncam/kick", "user", String.valueOf(user));
	}

	/**
	 * A call's auto recording (a file on the file server) waits on the server for the user to fetch,
	 * made now (in microseconds, as the app's recordings list reads it).
	 */
	public static void autoRecording(int user, String callId, int hostId, String url, int seconds) {
		post("/oncam/autorecording", "user", String.valueOf(user), "callid", callId, "hostid", String.valueOf(hostId),
				"url", url, "len", String.valueOf(seconds), "timestamp", String.valueOf(System.currentTimeMillis() * 1000));
	}

	private static void post(String path, String... form) {
		if (!start()) {
			return;
		}
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=')
						.append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(HTTP + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			if (con.getResponseCode() / 100 != 2) {
				throw new IllegalStateException("XMPP server: " + path + " answered " + con.getResponseCode());
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("XMPP server: " + path, e);
		}
	}
}
