package com.ixlavio.global.service;

import com.ixlavio.global.OncamSession;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.service.IOncamServiceCallback;

/* The backend web services; each call answers through its IOncamHTTPResponse. */
interface IOncamService {
    void registerCallback(IOncamServiceCallback callback);
    void unregisterCallback(IOncamServiceCallback callback);
    void requestSessionToken(int userId);

    void login(String email, String password, IOncamHTTPResponse response);
    void loginOncam(in OncamSession session, String facebookToken, String email, IOncamHTTPResponse response);
    void loginPhone(String phoneNumber, String deviceId, String countryCode, IOncamHTTPResponse response);
    void loginViaSMS(String countryCode, String phoneNumber, String smsCode, String deviceId, IOncamHTTPResponse response);
    void getMobileToken(in OncamSession session, IOncamHTTPResponse response);
    void verifyMobileToken(in OncamSession session, String token, IOncamHTTPResponse response);
    void isVerifyMobile(in OncamSession session, IOncamHTTPResponse response);
    void retrievePassOncam(String email, IOncamHTTPResponse response);
    void signupOncam(String firstName, String lastName, String email, String password, IOncamHTTPResponse response);
    void signOutWithGCM(in OncamSession session, String gcmToken, IOncamHTTPResponse response);
    void reg_gcm(int userId, String deviceId, String token, String deviceType);
    void v4_registerDevice(int userId, String token, String deviceType, String manufacturer, String model, String macAddress,
            String language, String country, String deviceId, IOncamHTTPResponse response);
    void v4_pnMarkRead(String token, int status, IOncamHTTPResponse response);

    void getProfileUserInfo(boolean forceRefresh, int userId, IOncamHTTPResponse response);
    void getProfileInfo(boolean forceRefresh, in UserInfo userInfo, IOncamHTTPResponse response);
    void getProfileSettings(boolean forceRefresh, in OncamSession session, int userId, String deviceId, String pushToken, IOncamHTTPResponse response);
    void v4_getOtherUserProfile(int userId, int viewerId, IOncamHTTPResponse response);
    void v4_uploadCustomerProfileImage(boolean refresh, in OncamSession session, in byte[] image, String keyStore, IOncamHTTPResponse response);
    void v4_uploadCustomerCanvasImage(boolean refresh, in OncamSession session, in byte[] image, String keyStore, IOncamHTTPResponse response);

    void updateBlockOthersState(in OncamSession session, boolean on, IOncamHTTPResponse response);
    void updateFacebookSharingState(in OncamSession session, boolean on, IOncamHTTPResponse response);
    void updateTwitterSharingState(in OncamSession session, boolean on, IOncamHTTPResponse response);
    void updateYoutubeSharingState(in OncamSession session, boolean on, IOncamHTTPResponse response);
    void v4_setWhenPeopleIFollowGoOn(boolean refresh, in OncamSession session, boolean on, IOncamHTTPResponse response);
    void v4_setWhenPeopleFollowMe(boolean refresh, in OncamSession session, boolean on, IOncamHTTPResponse response);
    void v4_setWhenMyContactsCreateEvents(boolean refresh, in OncamSession session, boolean on, IOncamHTTPResponse response);
    void v4_setWhenMyContactsCallMe(boolean refresh, in OncamSession session, boolean on, IOncamHTTPResponse response);
    void v4_setWhenMyContactsTextMessageMe(boolean refresh, in OncamSession session, boolean on, IOncamHTTPResponse response);

    void setFollowState(int userId, int otherUserId, boolean follow, IOncamHTTPResponse response);
    void doesAFollowB(int userA, int userB, IOncamHTTPResponse response);
    void getFollowersList(boolean refresh, int userId, in OncamSession session, int page, IOncamHTTPResponse response);
    void getFollowingsList(boolean refresh, int userId, in OncamSession session, int page, IOncamHTTPResponse response);
    void v4_getFriendUsersList(boolean refresh, int userId, IOncamHTTPResponse response);
    void v4_findPeopleToList(boolean refresh, in OncamSession session, String keyword, int page, IOncamHTTPResponse response);
    void v4_getPeopleList(boolean refresh, in OncamSession session, String query, int page, IOncamHTTPResponse response);
    void v4_getRecommendedUsers(boolean refresh, in OncamSession session, int page, IOncamHTTPResponse response);
    void v4_blockUser(boolean refresh, in OncamSession session, int otherUserId, IOncamHTTPResponse response);
    void v4_unblockUser(boolean refresh, in OncamSession session, int otherUserId, IOncamHTTPResponse response);
    void v4_getBlockedUsersList(boolean refresh, int userId, int page, IOncamHTTPResponse response);
    void v4_getBlockedUnblockedUsersList(boolean refresh, int userId, int page, String username, IOncamHTTPResponse response);
    void reportInappropriate(in OncamSession session, int reason, IOncamHTTPResponse response);
    void gHostGetAll(String userId, IOncamHTTPResponse response);
    void gHostSetStatus(String userId, String otherUserId, boolean ghost, IOncamHTTPResponse response);
    void inviteByContacts(in OncamSession session, String phoneNumbers, String message, IOncamHTTPResponse response);
    void inviteByEmail(in OncamSession session, String emailAddresses, String message, IOncamHTTPResponse response);

    void markAllNotificationsAsRead(in OncamSession session, String deviceId, IOncamHTTPResponse response);
    void v4_getAggregatedNotificationsByNotificationType(String sessionId, String notificationType, int page, int count, IOncamHTTPResponse response);

    void getTopEventsList(boolean refresh, int userId, int page, IOncamHTTPResponse response);
    void v4_getLiveEventsList(boolean refresh, int userId, String query, int page, IOncamHTTPResponse response);
    void v4_getUpcomingEventsList(boolean refresh, int userId, String query, int page, IOncamHTTPResponse response);
    void v4_getLiveEventsListByHashtag(boolean refresh, int userId, int page, String hashtag, IOncamHTTPResponse response);
    void v4_getUpcomingEventsListByHashtag(boolean refresh, int userId, int page, String hashtag, IOncamHTTPResponse response);
    void v4_getMyFriendsLiveEvents(boolean refresh, in OncamSession session, int page, IOncamHTTPResponse response);
    void v4_getReplayVideos(boolean refresh, in OncamSession session, int page, IOncamHTTPResponse response);
    void v4_findReplayVideos(boolean refresh, in OncamSession session, String query, int page, IOncamHTTPResponse response);
    void v4_getProfileGrid(boolean refresh, in OncamSession session, String userId, int start, int count, IOncamHTTPResponse response);
    void v4_getTopHashtag(boolean refresh, in OncamSession session, IOncamHTTPResponse response);
    void v4_getLiveUpcomingReplayPeopleBeforeSearch(in OncamSession session, IOncamHTTPResponse response);
    void v4_getLiveUpcomingReplayPeopleSearch(in OncamSession session, String query, int page, IOncamHTTPResponse response);
    void v4_callForwarding(boolean refresh, in OncamSession session, int hostUserId, int userId, String callId, String action, IOncamHTTPResponse response);

    void v4_getGifts(String sessionToken, IOncamHTTPResponse response);
    void v4_getGiftBalance(String sessionToken, IOncamHTTPResponse response);
    void v4_sendGifts(String sessionToken, String itemId, String roomId, IOncamHTTPResponse response);
    void v4_updateGiftBalance(String sessionToken, String points, String skuId, IOncamHTTPResponse response);
}
