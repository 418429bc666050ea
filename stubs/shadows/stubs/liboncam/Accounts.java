package stubs.liboncam;

import com.ixlavio.global.model.UserInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the server's sign-in side (see ShadowMobileClientAPI, "sign-in" section): password
 * sign-in against the hash the app sends, sign-up, session tokens, SMS codes it issues to a phone
 * number (kept in {@link #outbox}, where a user's phone would get them) and checks, one account
 * per phone number, and sign-out. Its accounts are {@link Backend}'s.
 */
public final class Accounts {

	/** The answer to a phone number another account already has (the app compares it verbatim). */
	public static final String NUMBER_IN_USE = "Sorry, that number is already in use by a different person.";
	public static final String USER_NOT_FOUND = "ERROR: User with this phone number is not found";

	/** One text message the server sent. */
	public static final class Sms {
		public final String to;
		public final String text;

		Sms(String to, String text) {
			this.to = to;
			this.text = text;
		}
	}

	/** Every text message sent, oldest first. */
	public final List<Sms> outbox = Collections.synchronizedList(new ArrayList<Sms>());
	/** Each sign-out: user id and the push token it named. */
	public final List<String> signOuts = Collections.synchronizedList(new ArrayList<String>());

	private final Backend backend;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Codes sent to verify a user's new number: user id → {phone, code}. */
	private final Map<Integer, String[]> pendingNumbers = new HashMap<Integer, String[]>();
	/** Codes sent to sign in by phone: phone → {login token, code}. */
	private final Map<String, String[]> pendingLogins = new HashMap<String, String[]>();
	private boolean silent;

	Accounts(Backend backend) {
		this.backend = backend;
	}

	/** While on, the server takes requests but answers none (a server out of reach). */
	public synchronized void silent(boolean on) {
		silent = on;
		notifyAll();
	}

	private synchronized void reach() {
		while (silent) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	private String sendCode(String phone) {
		String code = String.format("%05d", random.nextInt(100000));
		outbox.add(new Sms(phone, "Your verification code is " + code));
		return code;
	}

	/** A session token for the user (0: not signed in yet). */
	synchronized String token(int userId) {
		reach();
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userId);
		return token;
	}

	/** The user a session token was issued to, or null for an unknown or revoked token. */
	public synchronized Integer userForToken(String token) {
		return tokens.get(token);
	}

	synchronized UserInfo login(String email, String passHash) {
		reach();
		Backend.Account a = backend.byEmail(email);
		return a != null && a.passHash != null && a.passHash.equals(passHash) ? a.toUserInfo() : null;
	}

	synchronized String signup(String first, String last, String email, String passHash) {
		reach();
		if (email == null || !email.contains("@") || passHash == null || passHash.length() == 0) {
			return "ERROR: Invalid sign-up data";
		}
		if (backend.byEmail(email) != null) {
			return "ERROR: This email already exists";
		}
		return "OK " + backend.createAccount(email, passHash, first, last).id;
	}

	synchronized UserInfo userInfo(int userId) {
		reach();
		Backend.Account a = backend.account(userId);
		return a == null ? null : a.toUserInfo();
	}

	synchronized boolean isVerified(int userId) {
		reach();
		Backend.Account a = backend.account(userId);
		return a != null && a.phoneRegistered;
	}

	/** Sends a code to verify phone as the user's number; the number may be no one else's. */
	synchronized String mobileToken(int userId, String phone) {
		reach();
		String number = digits(phone);
		Backend.Account owner = backend.byPhone(number);
		if (backend.account(userId) == null || number.length() == 0) {
			return "ERROR: Invalid phone number";
		}
		if (owner != null && owner.id != userId) {
			return NUMBER_IN_USE;
		}
		pendingNumbers.put(userId, new String[] { number, sendCode(number) });
		return "SENT";
	}

	synchronized boolean verifyMobile(int userId, String code) {
		reach();
		String[] pending = pendingNumbers.get(userId);
		Backend.Account a = backend.account(userId);
		Backend.Account owner = pending == null ? null : backend.byPhone(pending[0]);
		if (pending == null || a == null || !pending[1].equals(code) || owner != null && owner != a) {
			return false;
		}
		pendingNumbers.remove(userId);
		a.phone = pending[0];
		a.phoneRegistered = true;
		return true;
	}

	/** Sends a sign-in code to the account with this number; answers the token to send it back with. */
	synchronized String loginPhone(String phone) {
		reach();
		String number = digits(phone);
		Backend.Account a = backend.byPhone(number);
		if (a == null || !a.phoneRegistered) {
			return USER_NOT_FOUND;
		}
		String loginToken = UUID.randomUUID().toString().replace("-", "");
		pendingLogins.put(number, new String[] { loginToken, sendCode(number) });
		return loginToken;
	}

	synchronized UserInfo loginViaSms(String loginToken, String phone, String code) {
		reach();
		String number = digits(phone);
		String[] pending = pendingLogins.get(number);
		if (pending == null || !pending[0].equals(loginToken) || !pending[1].equals(code)) {
			return null;
		}
		pendingLogins.remove(number);
		Backend.Account a = backend.byPhone(number);
		return a == null ? null : a.toUserInfo();
	}

	/** Signs the user out on this device: its session tokens end and the push token is forgotten. */
	synchronized UserInfo logout(int userId, String pushToken) {
		reach();
		tokens.values().removeAll(Collections.singleton(userId));
		signOuts.add(userId + " " + pushToken);
		Backend.Account a = backend.account(userId);
		return a == null ? null : a.toUserInfo();
	}
}
