package stubs.liboncam;

import com.ixlavio.global.model.UserInfo;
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

	@Implementation
	protected String getToken(int userId, String device, String deviceType) {
		return Backend.get().logins.token(userId);
	}

	@Implementation
	protected UserInfo login(String email, String hashPass) {
		return Backend.get().logins.login(email, hashPass);
	}

	@Implementation
	protected String signupOncam(String firstName, String lastName, String email, String hashPass, String gender,
			int birthDay, int birthMonth, int birthYear, String device, String deviceType, String locale,
			String timeZone) {
		return Backend.get().logins.signup(firstName, lastName, email, hashPass);
	}

	@Implementation
	protected UserInfo getUserInfo(int userId, boolean refresh, boolean cached) {
		return Backend.get().logins.userInfo(userId);
	}

	@Implementation
	protected boolean isVerifyMobile(int userId) {
		return Backend.get().logins.isVerified(userId);
	}

	@Implementation
	protected String getMobileToken(int userId, String phone, String device, String deviceType, String locale) {
		return Backend.get().logins.mobileToken(userId, phone);
	}

	@Implementation
	protected boolean verifyMobileToken(int userId, String code) {
		return Backend.get().logins.verifyMobile(userId, code);
	}

	@Implementation
	protected String loginPhone(String device, String phone, String deviceType, String countryCode) {
		return Backend.get().logins.loginPhone(phone);
	}

	@Implementation
	protected UserInfo loginViaSMS(String loginToken, String phone, String smsCode, String device, String deviceType) {
		return Backend.get().logins.loginViaSms(loginToken, phone, smsCode);
	}

	@Implementation
	protected UserInfo logout(int userId, String pushToken) {
		return Backend.get().logins.logout(userId, pushToken);
	}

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
