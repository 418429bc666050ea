package stubs.liboncam;

import com.ixlavio.global.service.MobileClientAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for liboncam's backend API: MobileClientAPI's natives answered by the in-memory
 * {@link Backend}. Only the natives the app calls are here; any other native returns 0/null.
 */
@Implements(MobileClientAPI.class)
public class ShadowMobileClientAPI {

	@Implementation
	protected boolean createSession(String appId, String buildNum) {
		return Backend.get().createSession(appId, buildNum) > 0;
	}

	@Implementation
	protected String getConfig(String name) {
		return Backend.get().config(name);
	}

	// ---- sign-in, sign-up, phone, log out ----

	// ---- profiles, follows, blocks, notifications, contacts ----

	// ---- live calls, rooms, events ----

	// ---- gifts and points ----

	// ---- recordings and files ----

	// ---- push ----

	@Implementation
	protected boolean registerDevice(int userId, String manufacturer, String model, String macAddress, String token,
			String locale, String deviceId, String deviceType, String status) {
		return Backend.get().push.register(userId, manufacturer, model, macAddress, token, locale, deviceId, deviceType);
	}

	@Implementation
	protected void pnMarkRead(String token, int status) {
		Backend.get().push.markRead(token, status);
	}

	// ---- v4 explore, lists and settings ----

	// ---- conversations and groups ----
}
