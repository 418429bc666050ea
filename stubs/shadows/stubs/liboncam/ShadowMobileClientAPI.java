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

	@Implementation
	protected void callForwarding(int userId, int hostUserId, int callIdNumber, String callId, String action) {
		Backend.get().rooms.forward(userId, hostUserId, callId, action);
	}

	@Implementation
	protected String setFollowState(int userId, int otherUserId, boolean follow) {
		Backend.get().rooms.follow(userId, otherUserId, follow);
		return "Ok";
	}

	@Implementation
	protected boolean doesAFollowB(int userA, int userB) {
		return Backend.get().rooms.follows(userA, userB);
	}

	// ---- gifts and points ----

	// ---- recordings and files ----

	// ---- push ----

	// ---- v4 explore, lists and settings ----

	// ---- conversations and groups ----
}
