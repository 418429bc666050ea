/*
 * Answers each MobileClientAPI native that the app calls from in-memory state held by Backend,
 * Social, Gifts, Push and Explore, not from liboncam's native code, so each result is whatever
 * that state holds when the call is made. Several device, token, locale and message arguments are
 * not passed on.
 */
package stubs.liboncam;

import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.model.AggregatedNotificationType;
import com.ixlavio.global.model.BlockedUserData;
import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.model.PeopleCategory;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.DetailedProfileInfo;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.HashtagData;
import com.ixlavio.global.model.ProfileGrid;
import com.ixlavio.global.model.RecommendedUserData;
import com.ixlavio.global.model.SearchFilteredData;
import com.ixlavio.global.model.SearchTopData;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.model.VideoInfo;
import com.ixlavio.global.service.MobileClientAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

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

	@Implementation
	protected List<FollowerInfo> getFollowersInfoUncached(int userId, int start, int count) {
		return Social.get().followList(userId, false, start, count);
	}

	@Implementation
	protected List<FollowerInfo> getFollowingInfoUncached(int userId, int start, int count) {
		return Social.get().followList(userId, true, start, count);
	}

	@Implementation
	protected PeopleCategory findPeopleToList(int userId, String keyword, int page) {
		return Social.get().people(userId, keyword, page);
	}

	@Implementation
	protected OtherUserProfileInfo getOtherUserProfile(int userId, int viewerId) {
		return Social.get().profile(userId, viewerId);
	}

	@Implementation
	protected String updateProfileInfo(int userId, String userName, String firstName, String lastName, String location,
			String shortBio, String token, String deviceId) {
		return Social.get().updateProfile(userId, userName, firstName, lastName, location, shortBio);
	}

	@Implementation
	protected BlockedUserData getBlockedUnblockedUsers(int userId, int page, String userName) {
		return Social.get().blockedNamed(userId, userName);
	}

	@Implementation
	protected void reportInappropriate(int userId, int reason) {
		Social.get().report(userId, reason);
	}

	@Implementation
	protected String gHostSetStatus(long userId, long otherUserId, boolean ghost) {
		return Social.get().ghost((int) userId, (int) otherUserId, ghost);
	}

	@Implementation
	protected String gHostGetAll(long userId) {
		return Social.get().ghosts((int) userId);
	}

	@Implementation
	protected void sendContacts(int userId, String callingCode, String token, String contacts) {
		Social.get().upload(userId, callingCode, contacts);
	}

	@Implementation
	protected void sendContactsV2(int userId, String callingCode, String mobileNumber, String token, String contacts) {
		Social.get().upload(userId, callingCode, contacts);
	}

	@Implementation
	protected void inviteByContacts(int userId, String phoneNumbers, String message) {
		Social.get().invite(userId, "sms", phoneNumbers);
	}

	@Implementation
	protected void inviteByEmail(int userId, String addresses, String message) {
		Social.get().invite(userId, "email", addresses);
	}

	@Implementation
	protected AggregatedNotificationType getAggregatedNotificationsByNotificationType(int userId, String type, int page,
			int count) {
		return Social.get().aggregated(userId, type, page, count);
	}

	@Implementation
	protected void markAllNotificationsAsRead(int userId, String deviceId) {
		Social.get().markAllRead(userId);
	}

	// ---- live calls, rooms, events ----

	@Implementation
	protected void callForwarding(int userId, int hostUserId, int callIdNumber, String callId, String action) {
		Backend.get().rooms.forward(userId, hostUserId, callId, action);
	}

	@Implementation
	protected String setFollowState(int userId, int otherUserId, boolean follow) {
		Social.get().follow(userId, otherUserId, follow);
		return "Ok";
	}

	@Implementation
	protected boolean doesAFollowB(int userA, int userB) {
		return Backend.get().rooms.follows(userA, userB);
	}

	// ---- gifts and points ----

	@Implementation
	protected List<GiftInfo> getGifts(int userId) {
		return Gifts.get().gifts();
	}

	@Implementation
	protected int getGiftBalance(int userId) {
		return Gifts.get().balance(userId);
	}

	@Implementation
	protected int[] sendGifts(int userId, String itemId, String roomId) {
		return Gifts.get().send(userId, itemId, roomId);
	}

	@Implementation
	protected int[] updateGiftBalance(int userId, String points, String skuId) {
		return Gifts.get().credit(userId, points, skuId);
	}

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

	@Implementation
	protected List<TopPeopleInfo> getTopPeopleInfoUncached(int start, int count) {
		return Explore.get().top(start, count);
	}

	@Implementation
	protected ProfileGrid getLiveEventsV4(int userId, String timeZone, int page) {
		return Explore.get().grid(Explore.LIVE, page);
	}

	@Implementation
	protected ProfileGrid getUpcomingEventsV4(int userId, String timeZone, int page) {
		return Explore.get().grid(Explore.UPCOMING, page);
	}

	@Implementation
	protected List<TopPeopleInfo> getLiveEventsByHashtag(int userId, int page, String hashtag) {
		return Explore.get().byHashtag(Explore.LIVE, hashtag, page);
	}

	@Implementation
	protected List<TopPeopleInfo> getUpcomingEventsByHashtag(int userId, int page, String hashtag) {
		return Explore.get().byHashtag(Explore.UPCOMING, hashtag, page);
	}

	@Implementation
	protected List<VideoInfo> getReplayVideos(int userId, int page) {
		return Explore.get().replays(null, page);
	}

	@Implementation
	protected List<VideoInfo> findReplayVideos(int userId, String query, int page) {
		return Explore.get().replays(query, page);
	}

	@Implementation
	protected List<HashtagData> getTopHashtag(int userId) {
		return Explore.get().topHashtags();
	}

	@Implementation
	protected List<HashtagData> getAutocompleteHashtag(int userId, String query) {
		return Explore.get().autocomplete(query);
	}

	@Implementation
	protected SearchFilteredData getLiveUpcomingReplayPeopleSearch(int userId, int page, String query) {
		return Explore.get().search(query, page);
	}

	@Implementation
	protected SearchTopData getLiveUpcomingReplayPeopleBeforeSearch(int userId) {
		return Explore.get().beforeSearch();
	}

	@Implementation
	protected RecommendedUserData getRecommendedUsers(int userId, int page, boolean forceRefresh) {
		return Explore.get().recommended(userId, page);
	}

	@Implementation
	protected Settings getSettings(int userId, String deviceId, String pushToken) {
		return Explore.get().settings(userId);
	}

	@Implementation
	protected DetailedProfileInfo getDetailedProfileInfoUncached(int userId) {
		return Explore.get().detailedProfile(userId);
	}

	@Implementation
	protected void setVideoRecordPrivacy(int userId, boolean on) {
		Explore.get().set(userId, "blockOtherUserTorecordInMyProfile", on);
	}

	@Implementation
	protected void setVideoRecordingFacebookPost(int userId, boolean on) {
		Explore.get().set(userId, "videoRecordingFBPost", on);
	}

	@Implementation
	protected void setVideoRecordingTwitterPost(int userId, boolean on) {
		Explore.get().set(userId, "videoRecordingTWTPost", on);
	}

	@Implementation
	protected void setVideoRecordingYoutubePost(int userId, boolean on) {
		Explore.get().set(userId, "videoRecordingYTPost", on);
	}

	@Implementation
	protected void setWhenPeopleIFollowGoOn(int userId, boolean on) {
		Explore.get().set(userId, "notify_when_people_follow_go_on", on);
	}

	@Implementation
	protected void setWhenPeopleFollowMe(int userId, boolean on) {
		Explore.get().set(userId, "notify_when_people_follow_me", on);
	}

	@Implementation
	protected void setWhenMyContactsCreateEvents(int userId, boolean on) {
		Explore.get().set(userId, "notify_when_my_contacts_create_events", on);
	}

	@Implementation
	protected void setWhenMyContactsCallMe(int userId, boolean on) {
		Explore.get().set(userId, "notify_when_my_contacts_call_me", on);
	}

	@Implementation
	protected void setWhenMyContactsTextMessageMe(int userId, boolean on) {
		Explore.get().set(userId, "notify_when_my_contacts_text_message_me", on);
	}

	@Implementation
	protected String uploadCustomerProfileImage(int userId, byte[] image, String keyStore) {
		return Explore.get().upload(userId, image, false);
	}

	@Implementation
	protected String uploadCustomerCanvasImage(int userId, byte[] image, String keyStore) {
		return Explore.get().upload(userId, image, true);
	}

	@Implementation
	protected List<BlockedUserInfo> getBlockedUsers(int userId, int ofUserId) {
		return Explore.get().blockedUsers(ofUserId);
	}

	@Implementation
	protected void blockUser(int userId, int otherUserId) {
		Explore.get().block(userId, otherUserId, true);
	}

	@Implementation
	protected void unblockUser(int userId, int otherUserId) {
		Explore.get().block(userId, otherUserId, false);
	}

	// ---- conversations and groups ----
}
