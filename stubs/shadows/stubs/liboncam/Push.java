package stubs.liboncam;

import java.util.ArrayList;
import java.util.List;

/**
 * The push part of the server stand-in (Backend): the devices each user registered for push
 * (registerDevice) and the tokens whose pushes were marked read (pnMarkRead).
 */
public final class Push {

	/** One device registration, as the app sends it. */
	public static final class Registration {
		public final int userId;
		public final String token, manufacturer, model, macAddress, locale, deviceId, deviceType;

		Registration(int userId, String manufacturer, String model, String macAddress, String token, String locale,
				String deviceId, String deviceType) {
			this.userId = userId;
			this.manufacturer = manufacturer;
			this.model = model;
			this.macAddress = macAddress;
			this.token = token;
			this.locale = locale;
			this.deviceId = deviceId;
			this.deviceType = deviceType;
		}
	}

	private final List<Registration> registrations = new ArrayList<Registration>();
	private final List<String> markedRead = new ArrayList<String>();

	/** Keeps the device's token for a known user; a token registered again replaces the old entry. */
	synchronized boolean register(int userId, String manufacturer, String model, String macAddress, String token,
			String locale, String deviceId, String deviceType) {
		if (Backend.get().account(userId) == null || token == null || token.trim().length() == 0) {
			return false;
		}
		for (Registration r : new ArrayList<Registration>(registrations)) {
			if (r.token.equals(token)) {
				registrations.remove(r);
			}
		}
		registrations.add(new Registration(userId, manufacturer, model, macAddress, token, locale, deviceId, deviceType));
		return true;
	}

	/** The tokens a user's devices registered, oldest first. */
	public synchronized List<String> tokens(int userId) {
		List<String> tokens = new ArrayList<String>();
		for (Registration r : registrations) {
			if (r.userId == userId) {
				tokens.add(r.token);
			}
		}
		return tokens;
	}

	synchronized void markRead(String token, int status) {
		if (status == 1) {
			markedRead.add(token);
		}
	}

	/** The tokens whose pushes were marked read, in order. */
	public synchronized List<String> markedRead() {
		return new ArrayList<String>(markedRead);
	}
}
