/*
 * Bridges Java callers to a native client library and adds a file-backed cache in the app's cache
 * directory. Each cache entry is one file, named by its key, that holds the raw bytes of an
 * Android Parcel. forSession builds an instance whose constructor opens the native session and,
 * only when that succeeds, records the directory that every cache method resolves against. The
 * cached wrappers return a file younger than the two-hour TTL; otherwise they call the matching
 * native method and overwrite the file. The remaining methods keep per-user local state (unread
 * conversations, queued media per sender, recent-call media, recordings, pokes, lists and maps) as
 * load, change and save cycles on such files. Most of these files are keyed by the session user id
 * and read with a TTL of zero, so they never expire.
 */
package com.ixlavio.global.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamClientBridge;
import com.ixlavio.global.model.AggregatedNotification;
import com.ixlavio.global.model.AggregatedNotificationType;
import com.ixlavio.global.model.BlockedUserData;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.Categories;
import com.ixlavio.global.model.CommentData;
import com.ixlavio.global.model.ContactLists;
import com.ixlavio.global.model.DetailedProfileInfo;
import com.ixlavio.global.model.DropinUserInfo;
import com.ixlavio.global.model.EventCategory;
import com.ixlavio.global.model.EventDetailInfo;
import com.ixlavio.global.model.EventPeopleInfo;
import com.ixlavio.global.model.FavoriteUserInfo;
import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.model.FriendUserInfo;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.HashtagData;
import com.ixlavio.global.model.LikeUserData;
import com.ixlavio.global.model.NewsFeed;
import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.model.PeopleCategory;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PointsUserData;
import com.ixlavio.global.model.PointsUserInfo;
import com.ixlavio.global.model.ProfileFeedUserData;
import com.ixlavio.global.model.ProfileGrid;
import com.ixlavio.global.model.ProfileGridUserData;
import com.ixlavio.global.model.ProfileImage;
import com.ixlavio.global.model.PublicCallInfo;
import com.ixlavio.global.model.RecommendedUserData;
import com.ixlavio.global.model.SearchFilteredData;
import com.ixlavio.global.model.SearchTopData;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.model.UnreadConversation;
import com.ixlavio.global.model.UserData;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.model.VideoData;
import com.ixlavio.global.model.VideoInfo;
import com.ixlavio.global.model.VideoRecording;
import com.ixlavio.global.model.v5.PokeMessage;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MobileClientAPI {
	/**
	 * Passed together with BUILD_NUM to the native createSession when forSession builds an
	 * instance; no other Java code here reads either constant.
	 */
	private static final String APP_ID = "1234567890";
	private static final String BUILD_NUM = "2001";
	public static final String GIFT_ITEMS = "GIFT_ITEMS";
	/**
	 * Directory that holds every cache file; it is assigned only when createSession succeeds, so
	 * after a failed session it stays null and the directory-scanning methods below skip their
	 * work.
	 */
	private File cacheDir;
	private long handle;
	private static final long CACHE_TTL = 2*60*60*1000; // cache entries expire after 2 hours
	/**
	 * Public key prefixes; the session user id is appended directly with no separator, so user 42
	 * reads and writes the file "blockedListCache42" and each signed-in user's list stays apart.
	 */
	public static final String BLOCKED_LIST_CACHE = "blockedListCache";
	public static final String GHOST_LIST_CACHE = "ghostListCache";
	public static final String PUSH = "push";
	/**
	 * Key prefix for the chatter map, also suffixed with the session user id; unlike the prefixes
	 * above it is private to this class.
	 */
	private static final String CHATTER = "chatter";
	private static final String TAG = MobileClientAPI.class.getSimpleName();
	/**
	 * Fixed key shared by every user of the device, since no user id is appended; it is read with
	 * a TTL of zero so it never expires.
	 */
	private static final String RECENT_CONTACTS_CACHEKEY = "getRecentContactsInfo";
	/**
	 * Upper bound that addNewRecentContact enforces by dropping the tail entry after each
	 * insertion.
	 */
	public static final int MAX_RECENT_CONTACTS = 5;
	public static boolean PushnotificationStatus = true;
	public static boolean PushnotificationFixStatus = false;
	/**
	 * Prefix for the per-user recording list; the session user id follows it directly, in the same
	 * way ONE_TO_ONE_RECORDING builds keys such as "one_to_one_recording42".
	 */
	private static final String OSP_RECORDING_NOTIFICATION = "osp_recording_notification";
	/**
	 * Prefix for per-sender recent-call media files, built as prefix plus user id plus "_" plus
	 * sender, for example "recentCallUnreadMedia_42_bob"; the underscore after the user id lets
	 * the directory scans match exactly one user's files by prefix.
	 */
	private static final String RECENT_CALL_UNREAD_MEDIA = "recentCallUnreadMedia_";
	/**
	 * Key of the muted-user list; it carries no user id, so the list is shared across every
	 * account on the device.
	 */
	private static final String USER_NOTIFICATION_OFF = "USER_NOTIFICATION_OFF";
	private static final int MAX_NOTIFIACTION = 50;
	private static final String ONE_TO_ONE_RECORDING = "one_to_one_recording";
	private static final String RECENT_CALL_HISTORY = "RecentCallHistory";
	
	static {
		// Runs once when the class is first initialized and binds every native method below; if
		// the library cannot be loaded, the error comes out of this initializer before any
		// instance exists.
		System.loadLibrary("oncam");
	}
	
	/**
	 * Each call constructs a fresh instance and therefore calls createSession again; instances
	 * share no Java state, only the files in the same cache directory.
	 */
	public static MobileClientAPI forSession(Context context) {
		return new MobileClientAPI(APP_ID, BUILD_NUM, context);
	}
	
	private MobileClientAPI(String appId, String buildNum, Context context){
		// The cache directory is only wired up when the native session reports success.
		if(createSession(appId, buildNum)) {
			cacheDir=context.getCacheDir();
			// mkdirs returns false when the directory already exists, so its result is not
			// checked; the call only makes sure the folder is there before the first file is
			// written.
			cacheDir.mkdirs();
		}
	}

	/**
	 * Called once from the constructor; its boolean decides whether the cache layer gets a
	 * directory.
	 */
	private native boolean createSession(String appId, String buildNum);
	
	/**
	 * The native declarations that follow have no Java body; their results, blocking behaviour and
	 * return values on failure are all decided by the library loaded in the static block.
	 */
	public native String getConfig(String name);
	
	public native String getToken(int version, String device, String deviceType);
	
	public native String getMobileToken(int version, String facebookToken, String device, String deviceType, String locale);
	
	public native boolean verifyMobileToken(int version, String token);

	public native UserInfo login(String email, String hashPass);

	public native String loginPhone(String device, String phone, String deviceType, String locale);

	public native UserInfo loginViaSMS(String deviceToken, String phone, String smsToken, String device, String deviceType);

	public native UserInfo checkFacebookUserAndGetInfo(String email, String firstName, String lastName, String facebookID, String gender, String device, String token, String deviceType, String version, String param10, String param11);
	
	public native UserInfo logout(int version, String token);	
	
	public native boolean isVerifyMobile(int version);
	
	public native void forgotpass(String email);
	
	public native Settings getSettings(int version, String param1, String param2);	
	
	public native void retrievepass(String email);
	
	public native void setVideoRecordPrivacy(int version, boolean on);
	public native void setWhenMyContactsCreateEvents(int version, boolean on);
	public native void setWhenPeopleFollowMe(int version, boolean on);
	public native void setWhenMyContactsCallMe(int version, boolean on);
	public native void setWhenMyContactsTextMessageMe(int version, boolean on);
	
	public native ContactLists getContacts(int version, String param1);
	
	public native void sendContacts(int version, String contacts, String deviceName, String deviceType);
	
	public native void sendContactsV2(int version, String contacts, String deviceName, String deviceType, String ids);

	public native ProfileImage getProfileImageByProfileId(int userId);
	
	public native UserInfo getUserInfo(int version, boolean param1, boolean param2);
	
	public native String updateProfileInfo(int param1, String param2, String param3, String param4, String param5, String param6, String param7, String param8);
	
	public native String uploadCustomerCanvasImage(int param1, byte[]imageData, String keyStore);
	
	public native String uploadCustomerProfileImage(int param1, byte[]imageData, String keyStore);
	
	public native VideoData getVideosByUserID(int userId, int i);
	
	public native List<VideoInfo> getReplayVideos(int param1, int param2);
	
	public native List<VideoInfo> findReplayVideos(int param1, String param2, int param3);
	
	public native String setVideoViewed(int userId, int videoId);
	
	public native void setVideoSpam(int userId, int videoId);
	
	public native void deleteVideo(int userId, int videoId);		
	
	public native String setVideoPrivacy(int userId, int videoId, int privacyids);
	
	public native String getXmppServer();
	
	public native int getGiftBalance(int param1);
	
	public native List<GiftInfo> getGifts(int param1);

	public native byte[] decodeBinData(byte[] param1);
	
	public native int[] updateGiftBalance(int param1, String param2, String param3);
	
	public native int[] sendGifts(int param1, String param2, String param3);
	
	public native void setVideoRecordingFacebookPost(int param1, boolean param2);
	
	public native void linkTwitterUserAndGetInfo(int param1, String param2, String param3, String param4, String param5, String param6, String param7, String param8, String param9);
	
	public native void setVideoRecordingYoutubePost(int param1, boolean param2);
	
	public native void linkYoutube(int version, boolean param2, String param3, String param4, String param5);
	
	public native void setVideoRecordingTwitterPost(int param1, boolean param2);
	
	public native void setNotifyMyFollowersWhenIGoOn(int param1, boolean param2);
	
	public native void userPing(int param1, int param2);
	
	public native List<BlockedUserInfo> getBlockedUsers(int version, int userid);
	
	public native void unblockUser(int version, int otherUserId);
	
	public native void blockUser(int version, int otherUserId);
	
	public native int[] getPoints(int param1);
	
	public native boolean setPoints(int param1, int param2, int param3, String param4);
	
	public native void turnOnNotification(int param1, String email, String firstName, String lastName);
	
	public native void turnOffNotification(int param1, String email);
	
	public native void setPublicCallNotificationWhenAppIsMinimizedAndClosed(int param1, int param2, boolean param3);
	
	public native void setPublicCallNotificationWhenAppIsOpen(int param1, int param2, boolean param3);
	
	public native void setWhenPeopleIFollowGoOn(int param1, boolean param2);
	
	public native String reportInappropriateProfile(int param1, int param2);
	
	public native FollowerInfo getNotificationSettingsForUserId(int param1);
	
	public native List<FollowerInfo> getPublicCallNotificationsSettingsList(int param1, int index, int pageSize);
	
	public native int getNotificationsCount(int param1);
	
	public native String getLiveCallHashtag(int version);
	
	public native void regGcm(int param1, String param2, String param3, String param4);
	
	public native int startDropinCall(int param1, int param2);
	
	public native boolean authenticateCall(int param1, int param2, int param3);
	
	public native void endPublicCall(int param1, int param2);
	
	public native void callForwarding(int param1, int param2, int param3, String param4, String param5);
	
	public native void cancelPrivateCall(int param1, int param2, int param3);
	
	public native boolean removePrivateCall(int param1, int param2, int param3);
	
	public native void rejectPrivateCall(int param1, int param2, int param3);
	
	public native void joinPrivateCall(int param1, int param2[], int param3);
	
	public native void inviteByEmail(int param1, String param2, String param3);
	
	public native void inviteByOncam(int param1, String param2);
	
	public native void inviteByContacts(int param1, String param2, String param3);
	
	public native void sendInvitationJoinLivePublicCall(int param1, int param2[]);
	
	public native PublicCallInfo startPublicCall(int param1, boolean param2);
	
	public native void switchPublicPrivateCall(int param1, int param2, boolean param3);
	
	public native void setDropInOnMe(int param1, int param2, String param3);
	
	public native boolean cancelDropinCall(int param1, int param2, int param3);
	
	public native boolean rejectDropinCall(int param1, int param2, long param3);
	
	public native String gHostSetStatus(long param1, long param2, boolean param3);
	
	public native List<PointsUserInfo> getPointsDetails(int param1);
	
	public native String gHostGetAll(long param1);
	
	public native void setYoutubeLiveStream(int param1, String param2, boolean param3);
	
	public native List<PointsUserData> getPointsDetailsByDate(int param1, String param2, int param3);
	
	public native void pushNotificationToUser(int param1, String param2, String param3);

	public native String uploadAudioMessageFileToXmppServer(int param1, String audioFilePath, String from, String to);
	
	public native String uploadAudioMessageToXmppServer(int param1, byte[] audio, String phone, String audioFileName);

	public native void disablePn(int param1, String email, String firstName, int param4, String phone);
	
	public native void forwardCall(int param1, String phone, String userId);
	
	public native boolean registerDevice(int param1, String email, String firstName, String lastName, String key, String version, String phone, String deviceType, String status);
	
	public native void enablePn(int param1, String param2, String param3, String param4);
	
	public native String createGroup(String userId, int username, byte[] key);
	
	public native void joinGroup(int userId, String groupId);
	
	public native boolean isUserOnline(int param1);
	
	public native String downloadAudioMessage(int userId, int messageId);
	
	public native void exitGroup(int userId, String to);
	
	public native String setGroupName(int userId, int user, String groupName);
	
	public native String setGroupPhoto(String param1, int param2, byte[] param3);
	
	public native ProfileGrid getUpcomingEvents(int param1, String param2, int param3);
	
	public native ProfileGrid getLiveEventsByHostId(int param1, String param2, int param3);
	
	public native List<TopPeopleInfo> getUpcomingEventsByHostId(int param1, int param2);
	
	public native List<TopPeopleInfo> getMyFriendsLiveEvents(int param1, int param2);
	
	public native List<TopPeopleInfo> getFriendsEvents(int param1, int param2);
	
	public native ProfileGrid getProfileGrid(String param1, int param2, int param3, boolean forceRefresh);
	
	public native EventDetailInfo getEvent(int param1, int param2);
	
	public native void createEventV4(int param1, int param2, String param3, String param4, String param5, byte param6[], String param7, String param8, String param9);
	public native void createEvent(int param1, int param2, String param3, String param4, String param5, int param6, String param7);
	public native void createPrivateEventV4(int param1, int param2, String param3, String param4, String param5, byte param6[], String param7, String param8, String param9, int param10[], boolean param11);
	
	public native List<TopPeopleInfo> getUpcomingEventsByHashtag(int param1, int param2, String param3);
	
	public native void createHashtagByEventId(int param1, String param2, int param3);
	
	public native List<TopPeopleInfo> getLiveEventsByHashtag(int param1, int param2, String param3);
	
	public native void deleteEvent(int param1, int param2);
	
	public native boolean authenticateDropin(int param1, int param2, int param3);
	
	public native List<DropinUserInfo> getDroppedInUsersList(int param1, int param2);
	
	public native List<FriendUserInfo> getFriendUsers(int param1);
	
	public native List<FavoriteUserInfo> getFavoriteUsers(int param1);
	
	/**
	 * Direct fetch; getTopPeopleInfo wraps it and stores each start/count page in its own cache
	 * file.
	 */
	public native List<TopPeopleInfo> getTopPeopleInfoUncached(int param1, int param2);
	
	public native List<TopPeopleInfo> getTopUsers(int param1, int param2);
	
	public native UserData findUserdataToList(int param1, String param2, int param3);
	
	public native RecommendedUserData getRecommendedUsers(int param1, int param2, boolean forceRefresh);
	
	public native OtherUserProfileInfo getOtherUserProfile(int param1, int param2);
	
	public native ProfileGridUserData getUserProfileGridData(int param1, int param2, String param3, int param4);
	
	public native NewsFeed getProfileNewsFeed(int param1, int param2);
	
	public native NewsFeed getNewsFeed( int param1, int param2);
	
	public native void deleteProfileNewsFeed( int param1, int param2);
	
	public native List<VideoInfo> getVideos(int param1, int param2);
	
	/**
	 * Direct fetch; getDetailedProfileInfo wraps it with a per-user cache entry and a forceRefresh
	 * switch.
	 */
	public native DetailedProfileInfo getDetailedProfileInfoUncached(int param1);
	
	public native SearchFilteredData getLiveUpcomingReplayPeopleSearch(int param1, int param2, String param3);
	
	public native SearchTopData getLiveUpcomingReplayPeopleBeforeSearch(int param1);
	
	public native EventCategory findEventByCategories(int param1, int param2);
	
	public native String uploadBinData(int param1, String param2, byte param3[], String param4);
	
	public native void uploadBinMetadata(int param1, String param2, String param3, String param4, String param5);
	
	public native PeopleCategory findPeopleByCategories(String param1, int param2);
	
	public native PeopleCategory findPeopleToList(int param1, String param2, int param3);
	
	public native EventPeopleInfo getEventPeopleInfo(int param1, String param2, int param3);
	
	public native List<FollowerInfo> getFavoritePeopleAndFollowing(int param1, int param2);
	
	public native void setComment(int param1, int param2, int param3, String param4);
	
	public native void deleteComment(int param1, int param2, int param3);
	
	public native LikeUserData getLike(int param1, int param2, int param3, int param4);
	
	public native void setLike(int param1, int param2, int param3);
	
	public native void setUnlike(int param1, int param2, int param3);
	
	public native CommentData getComment(int param1, int param2, int param3, int param4);

	public native String setFollowState(int param1, int param2, boolean param3);
	
	public native String uploadAudioMessage(int param1, byte[] param2, String param3);
	
	public native boolean doesAFollowB(int param1, int param2);
	
	/**
	 * Wrapped by getAutocompleteHashtagCached, which keys its cache file on user and query.
	 */
	public native List<HashtagData> getAutocompleteHashtag(int param1, String param2);
	
	/**
	 * Returns ArrayList rather than List, so hashtagAutocompleteCached can keep the result in its
	 * ArrayList variable without a copy.
	 */
	public native ArrayList<String> hashtagAutocomplete(int param1, String param2);
	
	public native List<HashtagData> getTopHashtag(int param1);
	
	public native void setLiveCallHashtag(int param1, int[] arr, String param2, boolean param3);
	
	/**
	 * Wrapped by getUpcomingEventsV4Cached, which stores the five lists of the returned grid in
	 * five separate files.
	 */
	public native ProfileGrid getUpcomingEventsV4(int param1, String param2, int param3);
	
	public native ProfileGrid getLiveEventsV4(int param1, String param2, int param3);
	
	public native FollowerInfo[] getNotificationSettings();
	
	public native void syncNotificationSettings(FollowerInfo[] arrFollowerInfo);
	
	public native void toggleNotificationSettingsForSingleRecord(FollowerInfo settings);
	
	public native int checkInUser(int param1, int param2, int param3, boolean param4, String param5);

	/**
	 * Both are wrapped by getFollowersInfo and getFollowingInfo, which cache each user/start/count
	 * page separately.
	 */
	public native List<FollowerInfo> getFollowersInfoUncached(int param1, int param2, int param3);
	public native List<FollowerInfo> getFollowingInfoUncached(int param1, int param2, int param3);
	
	public native void dropinUser(int param1, int param2, String param3);
	
	public native AggregatedNotification getAggregatedNotifications(int param1, int param2, int param3);
	
	public native AggregatedNotificationType getAggregatedNotificationsByNotificationType(int param1, String param2, int param3, int param4);
	
	public native BlockedUserData getBlockedUnblockedUsers(int param1, int param2, String param3);
	
	/**
	 * Wrapped by getEventCategories, which keeps a single device-wide cache entry for two hours.
	 */
	public native Categories getEventCategoriesUncached();
	
	/**
	 * Its last argument is the forceRefresh flag that getPeopleListCached also uses to bypass its
	 * own file cache.
	 */
	public native List<PeopleInfo> getPeopleList(int param1, String param2, int param3, boolean param4);
	
	public native ProfileFeedUserData getUserProfileFeedData(int param1, int param2, int param3, boolean param4);
	
	public native void markAllNotificationsAsRead(int param1, String param2);
	
	public native void mobileNotification(int param1, String param2, int param3, boolean param4, boolean param5, String param6);
	
	public native void pnMarkRead(String param1, int param2);
	
	public native void reportInappropriate(int param1, int param2);
	
	public native String rsvp(int param1, int param2, int param3);
	
	public native void rsvpNotifyFacebook(int param1, int param2);
	
	public native String signupOncam(String param1, String param2, String param3, String param4, String param5, int param6, int param7, int param8, String param9, String param10, String param11, String param12);
	
	public native int startPrivateCall(int param1, int param2);
	
	/*Cache api starts here*/
	
	private Parcelable loadObjectFromCache(String cachename ) {
		// Reads the whole file into memory and replays it into a Parcel, the reverse of
		// saveObjectInCache. Any failure, such as a missing file, a short read or an unknown
		// class, is passed to reportException and yields null instead of an exception.
		File cachefile = new File(cacheDir,cachename);
		// Parcels come from a shared pool; recycle runs after the try, so the Parcel goes back
		// whether or not reading succeeded.
		Parcel p = Parcel.obtain();
		Parcelable part=null;
		 try {
			// The file length is cast to int to size a single buffer, so the file is read in one
			// piece; readFully throws if fewer bytes arrive.
			byte[] buffer = new byte[(int)cachefile.length()];
			RandomAccessFile raf = new RandomAccessFile(cachefile, "r");
			raf.readFully(buffer);
			raf.close();
			p.unmarshall(buffer, 0, buffer.length);
			// unmarshall leaves the read position at the end of the data; rewinding to 0 is
			// required, or readParcelable would find nothing to read.
			p.setDataPosition(0);
			// The class loader of this class is used to find the classes named in the stream when
			// they are rebuilt.
			part = p.readParcelable(MobileClientAPI.class.getClassLoader());
		} catch (Exception e) {
			OncamClientBridge.reportException(e);
		}
		p.recycle();
		return part;
	}
	
	/**
	 * Unlike the object loader, this one fills the caller's list instead of returning a new one.
	 * Callers pass a fresh empty list and get it back empty when the file is missing or
	 * unreadable. readList appends, so a list that already held items would keep them.
	 */
	private void loadListFromCache(List<?> cachedObject, String cachename) {
		File cachefile = new File(cacheDir,cachename);
		Parcel p = Parcel.obtain();
		 try {
			byte[] buffer = new byte[(int)cachefile.length()];
			RandomAccessFile raf = new RandomAccessFile(cachefile, "r");
			raf.readFully(buffer);
			raf.close();
			p.unmarshall(buffer, 0, buffer.length);
			p.setDataPosition(0);
			p.readList(cachedObject, MobileClientAPI.class.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
			OncamClientBridge.reportException(e);
		}
		p.recycle();
	}
	
	
	/**
	 * Returns the HashMap read from the file, or null on any failure; callers replace a null
	 * result with an empty map or treat it as no data.
	 */
	private Map<?, ?> loadMapFromCache(String cachename) {
		File cachefile = new File(cacheDir, cachename);
		Parcel p = Parcel.obtain();
		Map<Object, Object> parts = null;
		try {
			byte[] buffer = new byte[(int) cachefile.length()];
			RandomAccessFile raf = new RandomAccessFile(cachefile, "r");
			raf.readFully(buffer);
			raf.close();
			p.unmarshall(buffer, 0, buffer.length);
			p.setDataPosition(0);
		    parts = p.readHashMap(MobileClientAPI.class.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
			OncamClientBridge.reportException(e);
		}
		p.recycle();
		return parts;
	}
	
	/**
	 * writeParcelable records the class name before the object's fields, which lets
	 * loadObjectFromCache rebuild the object without being told its type; a null object is written
	 * as a null marker and reads back as null.
	 */
	public void saveObjectInCache(Parcelable proxyobject, String cachename) {
		File cachefile = new File(cacheDir,cachename);
		Parcel p = Parcel.obtain();
		p.writeParcelable(proxyobject, 0);
		byte[] bytes = p.marshall();
		try {
			// Mode "rw" creates the file when it is absent and writes from offset zero; each write
			// also updates the file's modification time, which restarts the TTL that hasValidCache
			// measures.
			RandomAccessFile raf = new RandomAccessFile(cachefile, "rw");
			raf.write(bytes);
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
			OncamClientBridge.reportException(e);
		}
		p.recycle();
	}
	
	/**
	 * writeList stores each element with a type tag, so every element must be a type Parcel can
	 * write, such as String, Integer or a Parcelable. An unsupported element throws from
	 * writeList, which sits outside the try, so the exception reaches the caller.
	 */
	private void saveListInCache(List<?> proxyobject, String cachename) {
		File cachefile = new File(cacheDir,cachename);
		Parcel p = Parcel.obtain();
		p.writeList(proxyobject);
		byte[] bytes = p.marshall();
		try {
			RandomAccessFile raf = new RandomAccessFile(cachefile, "rw");
			raf.write(bytes);
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
			OncamClientBridge.reportException(e);
		}
		p.recycle();
	}
	
	private void saveMapInCache(Map<?, ?> proxyobject, String cachename) {
		// A null map is ignored, leaving any existing file untouched rather than writing an empty
		// entry.
		if (proxyobject != null) {
			File cachefile = new File(cacheDir, cachename);
			Parcel p = Parcel.obtain();
			p.writeMap(proxyobject);
			byte[] bytes = p.marshall();
			try {
				RandomAccessFile raf = new RandomAccessFile(cachefile, "rw");
				raf.write(bytes);
				raf.close();
			} catch (Exception e) {
				e.printStackTrace();
				OncamClientBridge.reportException(e);
			}
			p.recycle();
		}
	}
	
	/**
	 * Uses the two-hour default, so callers of this overload get entries that refresh from the
	 * native layer once they are stale.
	 */
	private boolean hasValidCache(String cachename) {
		return hasValidCache(cachename, CACHE_TTL);
	}
	
	// a ttl of 0 means the cache entry never expires
	private boolean hasValidCache(String cachename, long ttl) {
		boolean result = false;
		File cachefile = new File(cacheDir,cachename);
		Date now = new Date();
		// Valid means the file exists and either ttl is zero or the file was modified within the
		// last ttl milliseconds. With the default 7,200,000 ms and now = 10,000,000, a file
		// touched at 3,000,000 passes (3,000,000 > 2,800,000), while one touched at 2,500,000 is
		// stale. A missing file is never valid, whatever the ttl.
		if (cachefile.exists() && (ttl == 0 || cachefile.lastModified() > now.getTime() - ttl)) {
			result = true;
		}
		return result;
	}
	
	public DetailedProfileInfo getDetailedProfileInfo(boolean forceRefresh, int userId){
		// One cache file per profile user, such as "getDetailedProfileInfo_7".
		String cachename = "getDetailedProfileInfo_"+userId;
		DetailedProfileInfo detailedProfileInfo;
		// forceRefresh skips the freshness test, so the native method is always called and the
		// file overwritten.
		if (forceRefresh || !hasValidCache(cachename)) {
			detailedProfileInfo = getDetailedProfileInfoUncached(userId);
			// The native result is stored as returned, null included, and later reads within two
			// hours return exactly that; a failed cache read also returns null instead of falling
			// back to the native call.
			saveObjectInCache(detailedProfileInfo, cachename);
		} else {
			detailedProfileInfo = (DetailedProfileInfo) loadObjectFromCache(cachename);
		}
		return detailedProfileInfo;
	}
	
	
	
	/**
	 * Takes no refresh flag and no user id, so one file serves every account until it is two hours
	 * old.
	 */
	public Categories getEventCategories(){
		String cachename = "getEventCategories";
		Categories eventCategories;
		if (hasValidCache(cachename)) {
			eventCategories = (Categories) loadObjectFromCache(cachename);
		} else {
			eventCategories = getEventCategoriesUncached();
			saveObjectInCache(eventCategories, cachename);
		}
		return eventCategories;
	}
	
	public List<FollowerInfo> getFollowersInfo(boolean forceRefresh, int userId, int start, int count){
		// Each page is a separate entry: user 7, start 20, count 10 maps to
		// "getFollowersInfo_7_20_10", so refreshing one page leaves the files of other pages
		// unchanged.
		String cachename = "getFollowersInfo_"+userId+"_"+start+"_"+count;
		List<FollowerInfo> result;
		if (forceRefresh || !hasValidCache(cachename)) {
			result = getFollowersInfoUncached( userId,  start,  count);
			saveListInCache(result, cachename);
		} else {
			// Cached pages are read into a new list; a page stored as empty comes back empty and
			// is not treated as a miss.
			result = new ArrayList<FollowerInfo>();
			loadListFromCache(result, cachename);
		}
		return result;
	}
	
	public List<FollowerInfo> getFollowingInfo(boolean forceRefresh, int userId, int start, int count){
		// Same scheme as getFollowersInfo with its own prefix, so follower and following pages
		// never share a file.
		String cachename = "getFollowingInfo_"+userId+"_"+start+"_"+count;
		List<FollowerInfo> result;
		if (forceRefresh || !hasValidCache(cachename)) {
			result = getFollowingInfoUncached( userId,  start,  count);
			saveListInCache(result, cachename);
		} else {
			result = new ArrayList<FollowerInfo>();
			loadListFromCache(result, cachename);
		}
		return result;
	}
	
	
	public List<TopPeopleInfo> getTopPeopleInfo(boolean forceRefresh, int start, int count){
		// The key carries no user id, so every account on the device shares the same cached pages.
		String cachename = "getTopPeopleInfo_"+start+"_"+count;
		List<TopPeopleInfo> result;
		if (forceRefresh || !hasValidCache(cachename)) {
			result = getTopPeopleInfoUncached(start, count);
			saveListInCache(result, cachename);
		} else {
			result = new ArrayList<TopPeopleInfo>();
			loadListFromCache(result, cachename);
		}
		return result;
	}
	
	
	/**
	 * Read with a TTL of zero, so recent contacts never expire; a missing or unreadable file
	 * yields an empty list, and each call returns a new list the caller may change freely.
	 */
	public List<UserInfo> getRecentContactsInfo() {
		ArrayList<UserInfo> recentList = new ArrayList<UserInfo>();
		if (hasValidCache(RECENT_CONTACTS_CACHEKEY,0)) {
			loadListFromCache(recentList, RECENT_CONTACTS_CACHEKEY);
		}
		return recentList;
	}
	
	/**
	 * Keeps at most five contacts, newest first, with no duplicates by user id. Starting from
	 * [A,B,C,D,E], adding C gives [C,A,B,D,E]. Adding a new F gives [F,A,B,C,D,E], and then E is
	 * dropped.
	 */
	public List<UserInfo> addNewRecentContact(UserInfo newInfo) {
		List<UserInfo> list = getRecentContactsInfo();
		
		// A null contact and the signed-in user are ignored; in that case nothing is written and
		// the loaded list is returned unchanged.
		if( newInfo != null &&  newInfo.getUserId().intValue() != OncamApplication.getInstance().getSession().getUserId() )
		{
			Log.DEBUG(TAG, "Adding user "+newInfo.getUserName()+" (id = "+newInfo.getUserId()+") to the list of recent contacts");
			for (int i = 0; i < list.size(); i++) {
				// User ids are boxed, so they are compared with equals rather than ==, which would
				// compare references.
				if( list.get(i).getUserId().equals(newInfo.getUserId()) )
				{
					list.remove(i);
					break;
				}
			}
			// Insertion happens after any older copy is removed, so the list never holds the same
			// user twice.
			list.add( 0, newInfo );
			if( list.size() > MAX_RECENT_CONTACTS )
			{
				list.remove(list.size()-1);
			}
			// The list is saved only when it changes; the caller receives the same in-memory list
			// that was written.
			saveListInCache(list, RECENT_CONTACTS_CACHEKEY);
		}
		return list;
	}
	
	/*********************************************************************/
	
	public List<HashtagData> getAutocompleteHashtagCached(int user, String query) {
		// The key combines the user and the raw query text, so every distinct query gets its own
		// file; these wrappers have no refresh flag and rely on the two-hour TTL alone.
		final String cachename = "getAutocompleteHashtagCached_" + user + '_' + query;
		List<HashtagData> hashTagCachedList;
		if (hasValidCache(cachename)) {
			hashTagCachedList = new ArrayList<HashtagData>();
			loadListFromCache(hashTagCachedList, cachename);
		} else {
			hashTagCachedList = getAutocompleteHashtag(user, query);
			saveListInCache(hashTagCachedList, cachename);
		}
		return hashTagCachedList;
	}
	
	public List<HashtagData> getTopHashtagCached(int user) {
		final String cachename = "getTopHashtagCached_" + user;
		List<HashtagData> topHashTagList;
		if (hasValidCache(cachename)) {
			topHashTagList = new ArrayList<HashtagData>();
			loadListFromCache(topHashTagList, cachename);
		} else {
			topHashTagList = getTopHashtag(user);
			saveListInCache(topHashTagList, cachename);
		}
		return topHashTagList;
	}
	public List<VideoInfo> findReplayVideosCached(int userId, String query, int page){
		// The page number is part of the key, as in "findReplayVideosCached_7_news_2", so each
		// page expires on its own.
		final String cachename = "findReplayVideosCached_" + userId + '_' + query + "_" + page;
		List<VideoInfo> videoDataList;
		if (hasValidCache(cachename)) {
			videoDataList = new ArrayList<VideoInfo>();
			loadListFromCache(videoDataList, cachename);
		} else {
			videoDataList = findReplayVideos(userId, query, page);
			saveListInCache(videoDataList, cachename);
		}
		return videoDataList;
	}
	public List<TopPeopleInfo> getMyFriendsLiveEventsCached(int userId, int page){
		final String cachename = "getMyFriendsLiveEventsCached_" + userId + "_" + page;
		List<TopPeopleInfo> topPeopleInfoList;
		if (hasValidCache(cachename)) {
			topPeopleInfoList = new ArrayList<TopPeopleInfo>();
			loadListFromCache(topPeopleInfoList, cachename);
		} else {
			topPeopleInfoList = getMyFriendsLiveEvents(userId, page);
			saveListInCache(topPeopleInfoList, cachename);
		}
		return topPeopleInfoList;
	}
	public List<TopPeopleInfo> getLiveEventsByHashtagCached(int userId, int page, String hashtag){
		final String cachename = "getLiveEventsByHashtagCached_" + userId + "_" + page + "_" + hashtag;
		List<TopPeopleInfo> topPeopleInfoList;
		if (hasValidCache(cachename)) {
			topPeopleInfoList = new ArrayList<TopPeopleInfo>();
			loadListFromCache(topPeopleInfoList, cachename);
		} else {
			topPeopleInfoList = getLiveEventsByHashtag(userId, page, hashtag);
			saveListInCache(topPeopleInfoList, cachename);
		}
		return topPeopleInfoList;
	}
	public List<TopPeopleInfo> getUpcomingEventsByHashtagCached(int userId, int page, String hashtag){
		final String cachename = "getUpcomingEventsByHashtagCached_" + userId + "_" + page + "_" + hashtag;
		List<TopPeopleInfo> topPeopleInfoList;
		if (hasValidCache(cachename)) {
			topPeopleInfoList = new ArrayList<TopPeopleInfo>();
			loadListFromCache(topPeopleInfoList, cachename);
		} else {
			topPeopleInfoList = getUpcomingEventsByHashtag(userId, page, hashtag);
			saveListInCache(topPeopleInfoList, cachename);
		}
		return topPeopleInfoList;
	}
	/**
	 * The flag does two jobs: it bypasses the file cache here and is also passed to the native
	 * call.
	 */
	public List<PeopleInfo> getPeopleListCached (int userId, String query, int page, boolean forceRefresh){
		final String cachename = "getPeopleListCached_" + userId + "_" + page + "_" +query;
		List<PeopleInfo> peopleListResult;
		if (!forceRefresh && hasValidCache(cachename)) {
			peopleListResult = new ArrayList<PeopleInfo>();
			loadListFromCache(peopleListResult, cachename);
		} else {
			peopleListResult = getPeopleList(userId, query, page, forceRefresh);
			saveListInCache(peopleListResult, cachename);
		}
		return peopleListResult;
	}
	
	/**
	 * The grid is split into five files that share one base key with different suffixes. Only the
	 * "_liveEvents" file is checked for freshness, so the other four are assumed to have been
	 * written in the same miss branch. Any of them that fails to load is reported and left as
	 * constructed.
	 */
	public ProfileGrid getUpcomingEventsV4Cached(int userId, String query, int page){
		final String cachename = "getUpcomingEventsV4Cached_" + userId + "_" + query + "_" + page;
		ProfileGrid profileGridListResult;
		if (hasValidCache(cachename + "_liveEvents")) {
			profileGridListResult = new ProfileGrid();
			loadListFromCache(profileGridListResult.liveEvents, cachename + "_liveEvents");
			loadListFromCache(profileGridListResult.upcomingEvents, cachename + "_upcomingEvents");
			loadListFromCache(profileGridListResult.replays, cachename + "_replays");
			loadListFromCache(profileGridListResult.followers, cachename + "_followers");
			loadListFromCache(profileGridListResult.topEvents, cachename + "_topEvents");
		} else {
			// A miss writes all five lists in turn, renewing every file's timestamp together so
			// they age out at about the same moment.
			profileGridListResult = getUpcomingEventsV4(userId, query, page);
			saveListInCache(profileGridListResult.liveEvents, cachename+ "_liveEvents");
			saveListInCache(profileGridListResult.upcomingEvents, cachename + "_upcomingEvents");
			saveListInCache(profileGridListResult.replays, cachename + "_replays");
			saveListInCache(profileGridListResult.followers, cachename + "_followers");
			saveListInCache(profileGridListResult.topEvents, cachename + "_topEvents");
		}
		return profileGridListResult;
	}
	
	/**
	 * Same five-file layout as getUpcomingEventsV4Cached under a different base key.
	 */
	public ProfileGrid getLiveEventsV4Cached(int userId, String query, int page){
		final String cachename = "getLiveEventsV4Cached_" + userId + "_" + query + "_" + page;
		ProfileGrid profileGridListResult;
		if (hasValidCache(cachename + "_liveEvents")) {
			profileGridListResult = new ProfileGrid();
			loadListFromCache(profileGridListResult.liveEvents, cachename + "_liveEvents");
			loadListFromCache(profileGridListResult.upcomingEvents, cachename + "_upcomingEvents");
			loadListFromCache(profileGridListResult.replays, cachename + "_replays");
			loadListFromCache(profileGridListResult.followers, cachename + "_followers");
			loadListFromCache(profileGridListResult.topEvents, cachename + "_topEvents");
		} else {
			profileGridListResult = getLiveEventsV4(userId, query, page);
			saveListInCache(profileGridListResult.liveEvents, cachename+ "_liveEvents");
			saveListInCache(profileGridListResult.upcomingEvents, cachename + "_upcomingEvents");
			saveListInCache(profileGridListResult.replays, cachename + "_replays");
			saveListInCache(profileGridListResult.followers, cachename + "_followers");
			saveListInCache(profileGridListResult.topEvents, cachename + "_topEvents");
		}
		return profileGridListResult;
	}
	
	public List<FollowerInfo> getFavoritePeopleAndFollowingCached(int userId, int page){
		final String cachename = "getFavoritePeopleAndFollowingCached_" + userId + "_" + page;
		List<FollowerInfo> favoritePeopleAndFollowingListCached;
		if (hasValidCache(cachename)) {
			favoritePeopleAndFollowingListCached = new ArrayList<FollowerInfo>();
			loadListFromCache(favoritePeopleAndFollowingListCached, cachename);
		} else {
			favoritePeopleAndFollowingListCached = getFavoritePeopleAndFollowing(userId, page);
			saveListInCache(favoritePeopleAndFollowingListCached, cachename);
		}
		return favoritePeopleAndFollowingListCached;
	}
	
	/**
	 * Strings are stored directly by writeList, so this cache needs no Parcelable model.
	 */
	public List<String> hashtagAutocompleteCached(int userId, String query){
		final String cachename = "hashtagAutocompleteCached_" + userId + "_" + query;
		ArrayList<String> hashTagList;
		if (hasValidCache(cachename)) {
			hashTagList = new ArrayList<String>();
			loadListFromCache(hashTagList, cachename);
		} else {
			hashTagList = hashtagAutocomplete(userId, query);
			saveListInCache(hashTagList, cachename);
		}
		return hashTagList;
	}
	
	/**
	 * Per-user, per-page key with the two-hour TTL; the local variable shares the native method's
	 * name, which Java allows because method names and variable names are resolved separately.
	 */
	public List<TopPeopleInfo> getTopUsersCached(int userid, int page) {
		final String cachename = "getTopUsersCached_" + userid + "_" + page;
		List<TopPeopleInfo>getTopUsers;
		if (hasValidCache(cachename)) {
			getTopUsers = new ArrayList<TopPeopleInfo>();
			loadListFromCache(getTopUsers, cachename);
		} else {
			getTopUsers = getTopUsers(userid, page);
			saveListInCache(getTopUsers, cachename);
		}
		return getTopUsers;
	}
	
	public void saveUnreadMessage(UnreadConversation unreadNoti) {
		
		// Only the part before the first "@" is kept, so an id made of bob, then "@" and a host
		// becomes just bob; the caller's object is changed in place.
		String username[] = unreadNoti.senderId.split("@");
		unreadNoti.senderId = username[0];
		
		// All conversations of the signed-in user share one file, whose entries run in the order
		// they were last updated, oldest first.
		final String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getSession().getUserId();
		UnreadConversation oldnoti= null;
		Boolean isNew = true;
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		
		// A TTL of zero means unread state never expires with age.
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(getUnread, cachename);
		}
		
		// an existing entry for this sender is taken out and re-added at the end
		for (int i=0 ;i<getUnread.size(); i++){
			// Only the first entry for the sender is merged; the scan stops there.
			UnreadConversation conversation = getUnread.get(i);
			if(conversation.senderId.equals(unreadNoti.senderId)) {
				isNew = false;
				oldnoti = conversation;
				getUnread.remove(i);
				break;
			}
		}
		
		if(isNew){
			// A new sender's entry is appended, making it the most recent.
			getUnread.add(unreadNoti);
		}
		else{
			// Every other field is overwritten with the incoming values, so the entry shows the
			// latest message.
			oldnoti.lastmessage = unreadNoti.lastmessage;
			// Counts accumulate instead of being replaced: 2 stored plus 3 incoming gives 5
			// unread.
			oldnoti.unreadCount += unreadNoti.unreadCount;
			oldnoti.timestamp = unreadNoti.timestamp;
			oldnoti.messageType = unreadNoti.messageType;
			oldnoti.mediaUrl = unreadNoti.mediaUrl;
			oldnoti.mediaDuration = unreadNoti.mediaDuration;
			oldnoti.sdCardMediaPath = unreadNoti.sdCardMediaPath;
			oldnoti.mediaDownloadAttempt = unreadNoti.mediaDownloadAttempt;
			oldnoti.from=unreadNoti.from;
			oldnoti.mediaUrl1=unreadNoti.mediaUrl1;
			oldnoti.sdCardMediaPath1=unreadNoti.sdCardMediaPath1;
			oldnoti.deviceType=unreadNoti.deviceType;
			oldnoti.readStatus=unreadNoti.readStatus;
			oldnoti.sdCardThumbnailPath=unreadNoti.sdCardThumbnailPath;
			oldnoti.isAutoRecording = unreadNoti.isAutoRecording;
			oldnoti.isOutgoingMessage = unreadNoti.isOutgoingMessage;
			
			getUnread.add(oldnoti);
		}
		
		// The whole list is rewritten on every call, even when only one entry changed.
		saveListInCache(getUnread, cachename);
	}
	
	/**
	 * Returns the first stored entry for the stripped sender id, or null. saveUnreadMessage keeps
	 * one entry per sender, but saveUnreadMessageFromCurrentUser can append a second one; in that
	 * case this front scan and the backward scans below can return different entries.
	 */
	public UnreadConversation getUnreadMessage(String senderid) {
		UnreadConversation unreadNoti = null;
		String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getSession().getUserId();
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		
		String username[] = senderid.split("@");
		senderid = username[0];
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(getUnread, cachename);
		}
			
		
		for (int i=0 ;i<getUnread.size(); i++){
			unreadNoti = getUnread.get(i);
			if(unreadNoti.senderId.equals(senderid)){
				break;
			}
			// Cleared after each miss, so falling out of the loop returns null rather than the
			// last entry examined.
			unreadNoti = null;
		}
		
		return unreadNoti;
	}
	
	/**
	 * Scans from the end, so it returns the sender's entry that was appended or updated last.
	 */
	public UnreadConversation getRecentMessage(String senderid) {
		UnreadConversation unreadNoti = null;
		String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getSession().getUserId();
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		
		String username[] = senderid.split("@");
		senderid = username[0];
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(getUnread, cachename);
		}
		
		for (int i=getUnread.size()-1 ;i>=0; i--){
			unreadNoti = getUnread.get(i);
			if(unreadNoti.senderId.equals(senderid)){
				break;
			}
			unreadNoti = null;
		}
		
		return unreadNoti;
	}
	
	/**
	 * Performs the same backward scan as getRecentMessage over the same file and returns the same
	 * entry.
	 */
	public UnreadConversation getUnreadMessageFromLast(String senderid) {
		UnreadConversation unreadNoti = null;
		String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getSession().getUserId();
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		
		String username[] = senderid.split("@");
		senderid = username[0];
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(getUnread, cachename);
		}
		
		for (int i=getUnread.size()-1 ;i>=0; i--){
			unreadNoti = getUnread.get(i);
			if(unreadNoti.senderId.equals(senderid)){
				break;
			}
			unreadNoti = null;
		}
		
		return unreadNoti;
	}
	
	
	/**
	 * Sums unreadCount over every conversation of the signed-in user. Entries marked read with a
	 * zero count are skipped, which leaves the sum unchanged: counts 2, 0 (read) and 3 give 5.
	 */
	public int getUnreadMessageCount() {
		
		int count = 0;
		String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getSession().getUserId();
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(getUnread, cachename);
		}
		
		for (int i=0 ;i<getUnread.size();i++){
			UnreadConversation conversation = getUnread.get(i);
			if(conversation.readStatus == 1 && conversation.unreadCount == 0)
				continue;
			count +=getUnread.get(i).unreadCount;
		}
		
		return count;
	}
	
	
    /**
     * Strips the sender id as saveUnreadMessage does, drops every stored entry flagged as
     * outgoing, for any sender, and then appends the new entry without merging.
     */
    public void saveUnreadMessageFromCurrentUser( UnreadConversation unreadNoti) {
		
		String username[] = unreadNoti.senderId.split("@");
		unreadNoti.senderId = username[0];
		final String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getSession().getUserId();
		
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		List<UnreadConversation> removeItemsList = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(getUnread, cachename);
		}
		
		for( UnreadConversation in : getUnread ){
			
			if( in.isOutgoingMessage )
				removeItemsList.add( in );
		}
		
		// Removal runs in a second loop because removing items while the for-each walks the same
		// list would throw ConcurrentModificationException.
		for( UnreadConversation item : removeItemsList )
			getUnread.remove( item );
		
		getUnread.add( unreadNoti );
		
		saveListInCache(getUnread, cachename);
	}
		
	
	/**
	 * Marks every entry from the sender as read with a zero count but keeps the entries, so
	 * getUnreadMessageCount stops counting them.
	 */
	public void resetUnreadStatus(String from) {
		
		String username[] = from.split("@");
		from = username[0];
		
		final String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getUserId();
		
		List<UnreadConversation> getUnread = new ArrayList<UnreadConversation>();
		
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(getUnread, cachename);
		}
		
		for (int i=0 ;i<getUnread.size(); i++){
			UnreadConversation conversation = getUnread.get(i);
			if(conversation.senderId.equals(from)){
				conversation.readStatus = 1;
				conversation.unreadCount = 0;
			}
		}
		
		saveListInCache(getUnread, cachename);
		// The broadcast is sent after the save, so listeners that re-read the cache see the new
		// state.
		OncamXmppConnection.getInstance().sendUnreadMessageNotiBroadcast();
	}
	
	
	/**
	 * Removes every entry for the stripped sender id, not just the first.
	 */
	public void clearUnreadMessage(String sender) {
		
		String username[] = sender.split("@");
		sender = username[0];
		
		final String cachename = "getUnreadMessage_" + OncamApplication.getInstance().getSession().getUserId();
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(getUnread, cachename);
		}
		
		for (int i=0 ;i<getUnread.size(); i++){
			UnreadConversation conversation = getUnread.get(i);
			if(conversation.senderId.equals(sender)){
				getUnread.remove( i );
				// Steps back after a removal because the next element has shifted into index i.
				// With [A,A,B], removing index 0 leaves [A,B], and i returns to 0, so the second A
				// is checked too.
				i--;
			}
		}
		
		saveListInCache(getUnread, cachename);
		// Same order as resetUnreadStatus: save first, then notify.
		OncamXmppConnection.getInstance().sendUnreadMessageNotiBroadcast();
	}

	/****************************************** Unread media messages  ***************************************************/
	
	public void saveUnreadMediaMessage(UnreadConversation unreadNoti) {
		// One queue file per user and sender, such as "getUnreadMediaMessage_42_bob"; unlike the
		// conversation methods, the sender id is used as given, without stripping text after "@".
		// New items are appended, so the list runs from oldest to newest.
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + unreadNoti.senderId;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		unreadMediaMessages.add(unreadNoti);
		saveListInCache(unreadMediaMessages, cachename);
	}
	
	/**
	 * Walks back from the newest item and returns the last one whose senderId matches, or null for
	 * an empty or non-matching file.
	 */
	public UnreadConversation getUnreadLastMediaMessage(String senderid) {
		UnreadConversation unreadNoti = null;
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		
		// i runs from size down to 1 and indexes i-1, which covers every element without going
		// negative.
		for (int i=unreadMediaMessages.size() ;i>0; i--){
			unreadNoti = unreadMediaMessages.get(i-1);
			if(unreadNoti.senderId.equals(senderid)){
				break;
			}
			unreadNoti = null;
		}
		
		return unreadNoti;
	}
	
	/**
	 * Sums each matching item's duration, rounded to a whole number; a null or non-numeric
	 * duration throws inside the try and is skipped. Durations "2.4", "3.6" and "abc" give 2 + 4 +
	 * 0 = 6.
	 */
	public int getMediaTotalDuration(String senderid){
		int mediaTotalDuration = 0;
		UnreadConversation unreadNoti = null;
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		
		for (int i=0 ;i<unreadMediaMessages.size(); i++){
			unreadNoti = unreadMediaMessages.get(i);
			if(unreadNoti.senderId.equals(senderid)){
				try {
					float unreadMediaDuration = Float.valueOf(unreadNoti.mediaDuration);
					mediaTotalDuration += Math.round(unreadMediaDuration);
				} catch (Exception e) {
				}
			}
		}
		return mediaTotalDuration;
	}
	
	/**
	 * Rounds the newest matching item's duration. When nothing matches, unreadNoti is null, so the
	 * field access throws, the exception is caught and 0 is returned; an unparsable duration also
	 * gives 0.
	 */
	public int getLastMediaDuration(String senderid){
		int lastMediaDuration = 0;
		UnreadConversation unreadNoti = null;
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		
		for (int i=unreadMediaMessages.size() ;i>0; i--){
			unreadNoti = unreadMediaMessages.get(i-1);
			if(unreadNoti.senderId.equals(senderid)){
				break;
			}
			unreadNoti = null;
		}
		
		try {
			float unreadMediaDuration = Float.valueOf(unreadNoti.mediaDuration);
			lastMediaDuration = Math.round(unreadMediaDuration);
		} catch (Exception e) {
		}
		
		return lastMediaDuration;
	}
	
	/**
	 * Counts the items whose senderId equals the id used in the key; items in the same file with
	 * another senderId are not counted.
	 */
	public int getUnreadMediaMessageCount(String senderid) {
		int count = 0;
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(getUnread, cachename);
		}
		for (int i=0 ;i<getUnread.size();i++){
			UnreadConversation conversation = getUnread.get(i);
			if(conversation.senderId.equals(senderid))
				count++;
		}
		return count;
	}
	
	/**
	 * Drops only the newest item for the sender, and rewrites the file even when nothing was
	 * removed.
	 */
	public void resetUnreadMediaStatus(String senderid){
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		UnreadConversation unreadMediaMessage;
		int index = -1;
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		
		for (int i = unreadMediaMessages.size(); i > 0; i--){
			unreadMediaMessage = unreadMediaMessages.get(i-1);
			if(unreadMediaMessage.senderId.equals(senderid)){
				index = i-1;
				break;
			}
		}
		
		if(index >= 0)
			unreadMediaMessages.remove(index);
			
		saveListInCache(unreadMediaMessages, cachename);
	}
	
	/**
	 * True when the sender's queue holds any item at all, downloaded or not.
	 */
	public boolean hasPandingMediaMessage(String sender_id) {
		boolean ret = false;
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + sender_id;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		if(unreadMediaMessages != null && unreadMediaMessages.size() > 0) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns the oldest item that still has no local path, which is the next one to download, or
	 * null once all are downloaded.
	 */
	public UnreadConversation getNextDownloadMediaMessage(String sender_id) {
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + sender_id;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		if(unreadMediaMessages != null){
			int index = -1;
			for(int i = 0; i < unreadMediaMessages.size(); i++) {
				if(unreadMediaMessages.get(i).sdCardMediaPath == null) {
					index = i;
					break;
				}
			}
			return index != -1 ? unreadMediaMessages.get(index) : null;
		}
		return null;
	}
	
	/**
	 * Matches by timestamp among items that still lack a path, fills both local paths on the first
	 * hit and rewrites the file; an item that already has a path is never overwritten here.
	 */
	public void updateMediaMessageLocalPath(UnreadConversation unreadNoti) {
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + unreadNoti.senderId;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		if(unreadMediaMessages != null) {
			for(int i = 0; i < unreadMediaMessages.size(); i++) {
				UnreadConversation conversation = unreadMediaMessages.get(i);
				if(conversation.timestamp == unreadNoti.timestamp
						&& conversation.sdCardMediaPath == null) {
					conversation.sdCardMediaPath = unreadNoti.sdCardMediaPath;
					conversation.sdCardMediaPath1 = unreadNoti.sdCardMediaPath1;
					break;
				}
			}
			saveListInCache(unreadMediaMessages, cachename);
		}
	}
	
	/**
	 * The loop has no break, so when several items share the timestamp the last one is removed;
	 * only one item is removed per call.
	 */
	public void removeMediaMessage(UnreadConversation unreadNoti){
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + unreadNoti.senderId;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		UnreadConversation unreadMediaMessage;
		int index = -1;
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		
		if(unreadMediaMessages != null) {
			for(int i = 0; i < unreadMediaMessages.size(); i++) {
				unreadMediaMessage = unreadMediaMessages.get(i);
				if(unreadMediaMessage.timestamp == unreadNoti.timestamp) {
					index = i;
				}
			}
			if(index != -1)
				unreadMediaMessages.remove(index);
			
			saveListInCache(unreadMediaMessages, cachename);
		}
	}
	
	/**
	 * Pops the leading run of downloaded items and stops at the first item without a local path,
	 * so playback keeps arrival order. From [done, done, pending, done] it returns the first two
	 * and leaves [pending, done].
	 */
	public List<UnreadConversation> popDownlodedMediaMediaMessage(String senderid) {
		List<UnreadConversation>ret = new ArrayList<UnreadConversation>();
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		
		if(unreadMediaMessages != null) {
			for(int i = 0; i < unreadMediaMessages.size(); i++) {
				UnreadConversation conversation = unreadMediaMessages.get(i);
				if(conversation.sdCardMediaPath != null) {
					ret.add(conversation);
				}else{
					break;
				}
			}
			for(UnreadConversation conversation : ret) {
				// remove(Object) receives the same objects that were taken from this list, so each
				// call removes exactly that element.
				unreadMediaMessages.remove(conversation);
			}
			
			saveListInCache(unreadMediaMessages, cachename);
		}
		
		return ret;
	}
	
	/**
	 * Appends the given items after the stored queue and rewrites it; mediaMessages must not be
	 * null, since addAll would throw.
	 */
	public void addMediaMessagesToUnreadList(String senderid, List<UnreadConversation> mediaMessages) {
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		if(unreadMediaMessages == null)
			unreadMediaMessages = new ArrayList<UnreadConversation>();
		
		unreadMediaMessages.addAll(mediaMessages);
		saveListInCache(unreadMediaMessages, cachename);
	}
	
	/**
	 * Copies the download attempt count onto the first item with the same timestamp.
	 */
	public void updateMediaMessageDownloadCount(UnreadConversation unreadNoti) {
		final String cachename = "getUnreadMediaMessage_" +
				OncamApplication.getInstance().getSession().getUserId() + "_" + unreadNoti.senderId;
		List<UnreadConversation>unreadMediaMessages = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadMediaMessages, cachename);
		}
		if(unreadMediaMessages != null) {
			for(int i = 0; i < unreadMediaMessages.size(); i++) {
				UnreadConversation conversation = unreadMediaMessages.get(i);
				if(conversation.timestamp == unreadNoti.timestamp
						) {
					conversation.mediaDownloadAttempt = unreadNoti.mediaDownloadAttempt;
					break;
				}
			}
			saveListInCache(unreadMediaMessages, cachename);
		}
	}
	
	
	/****************************************************************************************************/
	
	public void saveRecordingVideo( VideoRecording videoNoti ) {
		// All pending recordings of the signed-in user live in one list; each call appends without
		// checking for an existing entry.
		final String cachename = OSP_RECORDING_NOTIFICATION +
				OncamApplication.getInstance().getSession().getUserId();
		List<VideoRecording>getVideo = new ArrayList<VideoRecording>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(getVideo, cachename);
		}
		getVideo.add(videoNoti);
		saveListInCache(getVideo, cachename);
	}
	
	/**
	 * Applies updatePandingData to every stored entry whose uploadId equals the given one, then
	 * rewrites the list; stored entries need a non-null uploadId, because equals is called on it.
	 */
	public void updateRecordingVideo( VideoRecording videoNoti ) {
		final String cachename = OSP_RECORDING_NOTIFICATION +
				OncamApplication.getInstance().getSession().getUserId();
		ArrayList<VideoRecording> videoList = new ArrayList<VideoRecording>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(videoList, cachename);
		}
		if( videoList != null && videoList.size() > 0 ){
			for( VideoRecording video : videoList ){
				if(video.uploadId.equals(videoNoti.uploadId)) video.updatePandingData( videoNoti );
			}
		}
		saveListInCache( videoList, cachename);
	}
	
	/**
	 * Returns the first entry that has a url, no local video path and isDownloading equal to 0, or
	 * null; it only reads, so the caller must change the entry if it should not be returned again.
	 */
	public VideoRecording getPadingDownloadVideoNotification(){
		final String cachename = OSP_RECORDING_NOTIFICATION +
				OncamApplication.getInstance().getSession().getUserId();
		ArrayList<VideoRecording> videoList = new ArrayList<VideoRecording>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(videoList, cachename);
		}
		if( videoList != null && videoList.size() > 0 ){
			for( int i = 0; i < videoList.size(); i ++ ){
				VideoRecording data = videoList.get(i);
				if( data != null && data.url != null
						&& data.sdCardVideoPath == null && data.isDownloading == 0 ) return data;
			}
		}
		return null;
	}
	
	/**
	 * Deletes the first entry whose uuid equals the given one, where both uuids must be non-null,
	 * and rewrites the list even when nothing matched.
	 */
	public void deleteRecordingVideo( VideoRecording videoNoti ){
		final String cachename = OSP_RECORDING_NOTIFICATION +
				OncamApplication.getInstance().getSession().getUserId();
		ArrayList<VideoRecording> videoList = new ArrayList<VideoRecording>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(videoList, cachename);
		}
		if( videoList != null && videoList.size() > 0 ){
			int removeTargetIndex = -1;
			for( int i = 0; i < videoList.size(); i ++ ){
				VideoRecording video = videoList.get(i);
				if( video.uuid != null && videoNoti.uuid != null && video.uuid.equals(videoNoti.uuid) ){
					removeTargetIndex = i;
					break;
				}
			}
			if(removeTargetIndex != -1) videoList.remove( removeTargetIndex );
		}
		saveListInCache( videoList, cachename);
	}
	
	
	/**
	 * Takes the first entry that already has a local video path out of the list and returns it;
	 * the file is rewritten only when something was removed.
	 */
	public VideoRecording popPreviewVideoNotification() {
		final String cachename = OSP_RECORDING_NOTIFICATION +
				OncamApplication.getInstance().getSession().getUserId();
		VideoRecording videoNoti = null;
		ArrayList<VideoRecording> videoList = new ArrayList<VideoRecording>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(videoList, cachename);
		}
		if( videoList != null && videoList.size() > 0 ){
			int targetIndex = -1;
			for( int i = 0; i < videoList.size(); i ++ ){
				VideoRecording data = videoList.get(i);
				if( data.sdCardVideoPath != null ) {
					targetIndex = i;
					videoNoti = data;
					break;
				}
			}
			if( targetIndex != -1 ){
				videoList.remove(targetIndex);
				saveListInCache(videoList, cachename);
			}
			
		}
		return videoNoti;
	}
	
	/****************************************************************************************************/
	public void saveMediaPath(String path, String mUserId){
		// A path is recorded only while the user has an unread media item queued; otherwise the
		// call does nothing.
		UnreadConversation noti = getUnreadLastMediaMessage(mUserId);
		if (noti != null) {
			// Paths form a stack per user: saveMediaPath pushes, getLastMediaPath reads the top,
			// and resetLastMediaPath removes it.
			final String cachename = "getMediaPath_" + mUserId;
			List<String> mediaPaths = new ArrayList<String>();
			if (hasValidCache(cachename, 0)) {
				loadListFromCache(mediaPaths, cachename);
			}
			mediaPaths.add(path);
			saveListInCache(mediaPaths, cachename);
		}
	}
	
	public String getLastMediaPath(String mUserId){
		final String cachename = "getMediaPath_" + mUserId;
		List<String> mediaPaths = new ArrayList<String>();
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(mediaPaths, cachename);
		}
		// Returns null when no path was ever stored.
		return mediaPaths.size()>0 ? mediaPaths.get(mediaPaths.size()-1) : null;
	}
	
	public void resetLastMediaPath(String mUserId){
		final String cachename = "getMediaPath_" + mUserId;
		List<String> mediaPaths = new ArrayList<String>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(mediaPaths, cachename);
		}
		if(mediaPaths.size()>0)
			mediaPaths.remove(mediaPaths.size()-1);
		saveListInCache(mediaPaths, cachename);
	}
	
	/*****************************************************************************************************/
	
	public void saveOneToOneRecording( OnetoOneCallRecording recording ) {
		// Appends without checking for an existing recording with the same id; the update and
		// delete methods below act on the first id match only.
		final String cachename = ONE_TO_ONE_RECORDING +
				OncamApplication.getInstance().getSession().getUserId();
		List<OnetoOneCallRecording>recordings = new ArrayList<OnetoOneCallRecording>();
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(recordings, cachename);
		}
		recordings.add(recording);
		saveListInCache(recordings, cachename);
	}

	/**
	 * The stored list is replaced entirely by the set's contents, in the set's iteration order;
	 * anything previously loaded is cleared first.
	 */
	public void updateGhostListCache(Set<String> ghostList) {
		String key = GHOST_LIST_CACHE + OncamApplication.getInstance().getSession().getUserId();
		ArrayList<String> ghosts = new ArrayList<String>();
		
		if (hasValidCache(key,  0)) {
			loadListFromCache(ghosts, key);
		}
		
		ghosts.clear();
		ghosts.addAll(ghostList);

		saveListInCache(ghosts, key);
	}
	
	public ArrayList<String> getGhostListFromCache() {

		String key = GHOST_LIST_CACHE + OncamApplication.getInstance().getSession().getUserId();

		ArrayList<String> ghostList = new ArrayList<String>();

		
		if (hasValidCache(key,0)) {
			loadListFromCache(ghostList, key);
		}

		return ghostList;
	}
	public void updateGiftCache(Set<GiftInfo> giftList) {
		
		// Gift items are stored under one device-wide key, not per user.
		String key = GIFT_ITEMS + "all";

		ArrayList<GiftInfo> gifts = new ArrayList<GiftInfo>();
		
		if (hasValidCache(key,  0)) {
			loadListFromCache(gifts, key);
		}
		
		gifts.clear();
		gifts.addAll(giftList);

		
		saveListInCache(gifts, key);
	}
	
	public Set<GiftInfo> getGiftsFromCache() {

		String key = GIFT_ITEMS + "all";

		ArrayList<GiftInfo> cachedGifts = new ArrayList<GiftInfo>();

		
		if (hasValidCache(key, 0)) {
			loadListFromCache(cachedGifts, key);
		}

		// Returned as a HashSet, so duplicate detection relies on GiftInfo's equals and hashCode;
		// an empty or missing file gives an empty set.
		Set<GiftInfo> giftList = new HashSet<GiftInfo>();
		
		if( !cachedGifts.isEmpty() )
			giftList.addAll( cachedGifts );
		
		return giftList;
	}
	
	/**
	 * Replaces the stored blocked ids with the given set, in the same way as updateGhostListCache.
	 */
	public void updateBlockedListCache(Set<String> blockedList) {
		String key = BLOCKED_LIST_CACHE + OncamApplication.getInstance().getSession().getUserId();

		ArrayList<String> blockedIdList = new ArrayList<String>();

		if (hasValidCache(key, 0)) {
			loadListFromCache(blockedIdList, key);
		}
		blockedIdList.clear();
		blockedIdList.addAll(blockedList);
		saveListInCache(blockedIdList, key);
	}
	
	public ArrayList<String> getBlockedListFromCache() {
		String key = BLOCKED_LIST_CACHE + OncamApplication.getInstance().getSession().getUserId();

		ArrayList<String> blockedIdList = new ArrayList<String>();

		
		if (hasValidCache(key, 0)) {
			loadListFromCache(blockedIdList, key);
		}

		return blockedIdList;
	}
	
	/**
	 * Keeps a map from a chat partner id to the list of ids that chatted with it, in one file per
	 * signed-in user. Before each change it prunes the map, then adds or removes fromId under toId
	 * and writes the map back.
	 */
	public void updateChatterCache(String toId, String fromId, boolean isAdd) {
		String key = CHATTER + OncamApplication.getInstance().getSession().getUserId();

		Map<String, List<String>> chatterList = null;

		if (hasValidCache(key, 0)) {
			// The cast is unchecked; the map holds whatever types were last written under this
			// key.
			chatterList = (Map<String, List<String>>) loadMapFromCache(key);
		}

		// A missing, unreadable or empty file all lead to working on a new map.
		if (chatterList == null) {
			chatterList = new HashMap<String, List<String>>();
		}

		// keep only the most recent chatters, dropping the lowest keys
		try 
		{
			if(chatterList != null && !chatterList.isEmpty())
			{
				Set<String> callerSet = chatterList.keySet();
				long[] callerArray = new long[callerSet.size()];
				int j = 0;
				
				for (String phoneNumber : callerSet) {
					
					// Keys must parse as long; a key that does not parse throws
					// NumberFormatException, which is caught below and skips pruning for this
					// call.
					long temp = Long.parseLong(phoneNumber);
				
					callerArray[j++] = temp;
				}
				
				Arrays.sort(callerArray);
				
				// With eight keys 1 through 8 and this limit of 6, x runs over 0 and 1, so keys
				// "1" and "2" are removed unless one of them equals toId.
				int mostrecentOutgoingChatter = 6;
				
				if(callerArray != null && callerArray.length > mostrecentOutgoingChatter)
				{
					for(int x=0; x < (callerArray.length - mostrecentOutgoingChatter); x++)
					{
						// The key is rebuilt from the parsed number, so it only finds the stored
						// entry when the key had no leading zeros or plus sign; "0123" parses to
						// 123, and "123" does not match it.
						String callerphone = callerArray[x]+"";
						if(!callerphone.equals(toId))
						{
							chatterList.remove(callerphone);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// After pruning, toId gets a list whether or not it had one before.
		List<String> list = chatterList.get(toId);

		if (list == null)
			list = new ArrayList<String>();

		if (isAdd) {
			// The contains check keeps each fromId at most once; removing an absent id does
			// nothing.
			if (!list.contains(fromId))
				list.add(fromId);
		} else {
			list.remove(fromId);
		}

		// The entry is put back even when its list became empty, so toId stays as a key with an
		// empty list.
		chatterList.put(toId, list);

		saveMapInCache(chatterList, key);
	}

	/**
	 * Returns a new list of the ids stored under senderId, with duplicates dropped and order kept;
	 * missing data gives an empty list, never null.
	 */
	public List<String> getChattersFromCache(String senderId) {

		final String key = CHATTER + OncamApplication.getInstance().getSession().getUserId();

		List<String> chatters = new ArrayList<String>();

		Map<String, List<String>> chatterList = null;
		
		if (hasValidCache(key, 0)) {
			chatterList =(Map<String, List<String>>) loadMapFromCache(key);
		}
		
		if (chatterList == null || chatterList.isEmpty()){
			return chatters;
		}
		List<String>list = chatterList.get(senderId);
			
		if (list == null || list.isEmpty())
			return chatters;

		for (String chatter : list) {
			if(!chatters.contains(chatter))
				chatters.add(chatter);
		}

		return chatters;
	}

	/**
	 * Keeps a map from push id to its extras Bundle for each signed-in user; a null Bundle removes
	 * the id instead of storing it. Bundle is Parcelable, so writeMap can store it.
	 */
	public void updateGCMCache(String gcmId, Bundle extra) {
		String key = PUSH + OncamApplication.getInstance().getSession().getUserId();

		Map<String, Bundle> pushList = null;


		if (hasValidCache(key, 0)) {
			pushList = (Map<String, Bundle>) loadMapFromCache(key);
		}

		if (pushList == null) {
			pushList = new HashMap<String, Bundle>();
		}

		if (extra == null)
			pushList.remove(gcmId);
		else
			pushList.put(gcmId, extra);
		
		saveMapInCache(pushList, key);
	}

	/**
	 * Returns the Bundle saved for the id, or null when none is stored.
	 */
	public Bundle getGCMBundleFromCache(String id) {
		String key = PUSH + OncamApplication.getInstance().getSession().getUserId();

		Map<String, Bundle> pushList = null;
		Bundle retVal = null;

		
		if (hasValidCache(key, 0)) {
			pushList = (Map<String, Bundle>) loadMapFromCache(key);
		}

		if (pushList != null && !pushList.isEmpty())
			retVal = pushList.get(id);

		return retVal;
	}
	
	/**
	 * Removes one partner's entry; it returns early without writing when there is no stored map,
	 * and otherwise rewrites the map even if toId was absent.
	 */
	public void deleteChatterCache(String toId) {
		String key = CHATTER + OncamApplication.getInstance().getSession().getUserId();

		Map<String, List<String>> chatterList = null;

		if (hasValidCache(key, 0)) {
			chatterList = (Map<String, List<String>>) loadMapFromCache(key);
		}

		if (chatterList == null || chatterList.isEmpty()) {
			return;
		}
		chatterList.remove(toId);
		saveMapInCache(chatterList, key);
	}
	
	/**
	 * Matches rId against each stored recording's id ignoring case, removes the first match and
	 * writes only if something was removed; rId must not be null.
	 */
	public void deleteOneToOneRecording(String rId) {
		final String cachename = ONE_TO_ONE_RECORDING +
				OncamApplication.getInstance().getSession().getUserId();
		List<OnetoOneCallRecording>recordings = new ArrayList<OnetoOneCallRecording>();
		int removeIndex = -1;
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(recordings, cachename);
		}

		if (recordings == null || recordings.isEmpty()) {
			return;
		}
		
		for(int i = 0; i < recordings.size(); i++) {
			if(rId.equalsIgnoreCase(recordings.get(i).getrId())) {
				removeIndex = i;
				break;
			}
		}
		
		if(removeIndex != -1) {
			recordings.remove(removeIndex);
			saveListInCache(recordings, cachename);
		}
	}
	
	/**
	 * Returns the first recording whose id matches rId ignoring case, or null.
	 */
	public OnetoOneCallRecording getOneToOneRecording(String rId) {
		final String cachename = ONE_TO_ONE_RECORDING +
				OncamApplication.getInstance().getSession().getUserId();
		List<OnetoOneCallRecording>recordings = new ArrayList<OnetoOneCallRecording>();

		if (hasValidCache(cachename, 0)) {
			loadListFromCache(recordings, cachename);
		}

		if (recordings == null || recordings.isEmpty()) {
			return null;
		}
		
		for(int i = 0; i < recordings.size(); i++) {
			if(rId.equalsIgnoreCase(recordings.get(i).getrId())) {
				return recordings.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Returns every stored recording in stored order; the returned list is separate from the one
	 * written back.
	 */
	public List<OnetoOneCallRecording> getAllOneToOneRecording() {
		final String cachename = ONE_TO_ONE_RECORDING +
				OncamApplication.getInstance().getSession().getUserId();
		List<OnetoOneCallRecording>recordings = new ArrayList<OnetoOneCallRecording>();
		List<OnetoOneCallRecording>returnList = new ArrayList<OnetoOneCallRecording>();
		List<OnetoOneCallRecording>removelist = new ArrayList<OnetoOneCallRecording>();

		if (hasValidCache(cachename, 0)) {
			loadListFromCache(recordings, cachename);
		}
		
		if (recordings == null || recordings.isEmpty()) {
			return returnList;
		}
		
		// recordings of type 2 are returned once and then dropped from the cache
		for(OnetoOneCallRecording recording : recordings) {
			if(recording.getrType() == 2)
				removelist.add(recording);
			returnList.add(recording);
		}
		
		if(!removelist.isEmpty()) {
			recordings.removeAll(removelist);
			saveListInCache(recordings, cachename);
		}
		return returnList;
	}

	/**
	 * Replaces the first recording with the same id by removing it and appending the given object,
	 * so an updated recording moves to the end; nothing is added when no id matches.
	 */
	public void updateOneToOneRecording(OnetoOneCallRecording recording) {
		final String cachename = ONE_TO_ONE_RECORDING +
				OncamApplication.getInstance().getSession().getUserId();
		List<OnetoOneCallRecording>recordings = new ArrayList<OnetoOneCallRecording>();
		int removeIndex = -1;
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(recordings, cachename);
		}
		
		if(recordings == null || recordings.isEmpty())
			return;
			
		for(int i = 0; i < recordings.size(); i++) {
			if(recording.getrId().equalsIgnoreCase(recordings.get(i).getrId())) {
				removeIndex = i;
				break;
			}
		}
		
		if(removeIndex != -1) {
			recordings.remove(removeIndex);
			recordings.add(recording);
			saveListInCache(recordings, cachename);
		}
	}
	
	/**
	 * Copies the url of the given recording's self local file onto the cached one, marks it
	 * uploaded and saves; returns the cached object, or null when no id matches.
	 */
	public OnetoOneCallRecording updateLocalOneToOneRecordingUrl(
			OnetoOneCallRecording recording2) {
		final String cachename = ONE_TO_ONE_RECORDING +
				OncamApplication.getInstance().getSession().getUserId();
		OnetoOneCallRecording recording = null;
		List<OnetoOneCallRecording>recordings = new ArrayList<OnetoOneCallRecording>();
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(recordings, cachename);
		}
		
		if(recordings == null || recordings.isEmpty())
			return recording;
		
		for(int i = 0; i < recordings.size(); i++) {
			if(recording2.getrId().equalsIgnoreCase(
					recordings.get(i).getrId())) {
				recording = recordings.get(i);
				break;
			}
		}
		
		if(recording != null) {
			recording.getSelfLocalFile().setUrl(recording2.getSelfLocalFile().getUrl());
			recording.getSelfLocalFile().setUploaded(true);
			saveListInCache(recordings, cachename);
		}
		
		return recording;
	}
	
	/**
	 * Replaces the stored recording's remote file with the given one and returns the stored
	 * recording, or null when no id matches.
	 */
	public OnetoOneCallRecording updateOneToOneRecordingRemoteFile(
			OnetoOneCallRecording recording2) {
		final String cachename = ONE_TO_ONE_RECORDING +
				OncamApplication.getInstance().getSession().getUserId();
		OnetoOneCallRecording recording = null;
		List<OnetoOneCallRecording>recordings = new ArrayList<OnetoOneCallRecording>();
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(recordings, cachename);
		}
		
		if(recordings == null || recordings.isEmpty())
			return recording;
		
		for(int i = 0; i < recordings.size(); i++) {
			if(recording2.getrId().equalsIgnoreCase(
					recordings.get(i).getrId())) {
				recording = recordings.get(i);
				break;
			}
		}
		
		if(recording != null) {
			recording.setRemoteLocalFile(recording2.getRemoteLocalFile());
			saveListInCache(recordings, cachename);
		}
		
		return recording;
	}
	
	
	
	
	/*****************************************************************************************************/
	
	
	public UnreadConversation getUnreadRecentCallMedia(String senderid) {
		
		// Returns the oldest item in the sender's recent-call media file whose senderId equals the
		// id used in the key, or null.
		UnreadConversation unreadNoti = null;
		String cachename = RECENT_CALL_UNREAD_MEDIA + OncamApplication.getInstance().getSession().getUserId() + "_" + senderid;
		List<UnreadConversation>getUnread = new ArrayList<UnreadConversation>();
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(getUnread, cachename);
		}
		
		for (int i=0 ;i<getUnread.size(); i++){
			unreadNoti = getUnread.get(i);
			if(unreadNoti.senderId.equals(senderid)){
				return unreadNoti;
			}
			unreadNoti = null;
		}
		
		return null;
	}
	
	/**
	 * Appends to a file keyed by the item's own senderId, so later lookups must use that exact id.
	 */
	public void saveUnreadRecentCallMedia( UnreadConversation unreadNoti) {
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ unreadNoti.senderId;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();

		if (hasValidCache(cachename, 0)) {
			loadListFromCache(unreadCallMedia, cachename);
		}
		
		unreadCallMedia.add(unreadNoti);
		saveListInCache(unreadCallMedia, cachename);
	
	}
	
	/**
	 * Returns the newest item for the sender with isAutoRecording equal to 1, or null.
	 */
	public UnreadConversation getLastUnreadRecentAutoMedia(String senderid){
		UnreadConversation unreadNoti = null;
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ senderid;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();

		if (hasValidCache(cachename, 0)) {
			loadListFromCache(unreadCallMedia, cachename);
		}

		for (int i = unreadCallMedia.size(); i > 0; i--) {
			unreadNoti = unreadCallMedia.get(i - 1);
			if (unreadNoti.senderId.equals(senderid) && unreadNoti.isAutoRecording == 1) {
				return unreadNoti;
			}
			unreadNoti = null;
		}

		return null;
	}
	
	/**
	 * Returns the newest item for the sender, whatever its auto-recording flag.
	 */
	public UnreadConversation getLastUnreadRecentCallMedia(String senderid) {
		UnreadConversation unreadNoti = null;
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ senderid;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();

		if (hasValidCache(cachename, 0)) {
			loadListFromCache(unreadCallMedia, cachename);
		}

		for (int i = unreadCallMedia.size(); i > 0; i--) {
			unreadNoti = unreadCallMedia.get(i - 1);
			if (unreadNoti.senderId.equals(senderid)) {
				return unreadNoti;
			}
			unreadNoti = null;
		}

		return null;
	}

	/**
	 * True if any item in the sender's file is an auto recording.
	 */
	public boolean hasPendingAutoRecordingMedia(String senderId) {
		boolean ret = false;
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ senderId;
		List<UnreadConversation>unreadRecentCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadRecentCallMedia, cachename);
		}
		
		if(unreadRecentCallMedia != null && unreadRecentCallMedia.size() > 0) {
			for(UnreadConversation unreadMedia : unreadRecentCallMedia)
			{
				if(unreadMedia.isAutoRecording == 1)
				{
					ret = true;
					break;
				}
						
				
			}
		}
		return ret;
	}
	
	/**
	 * True if the sender's file holds any item at all.
	 */
	public boolean hasPendingRecentCallMedia(String sender_id) {
		boolean ret = false;
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ sender_id;
		List<UnreadConversation>unreadRecentCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadRecentCallMedia, cachename);
		}
		if(unreadRecentCallMedia != null && unreadRecentCallMedia.size() > 0) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns the next item to download, which is the oldest one that still has no local media
	 * path.
	 */
	public UnreadConversation getNextRecentCallMedia(String sender_id) {
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ sender_id;
		List<UnreadConversation>unreadRecentCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadRecentCallMedia, cachename);
		}
		if(unreadRecentCallMedia != null){
			int index = -1;
			for(int i = 0; i < unreadRecentCallMedia.size(); i++) {
				if(unreadRecentCallMedia.get(i).sdCardMediaPath == null) {
					index = i;
					break;
				}
			}
			return index != -1 ? unreadRecentCallMedia.get(index) : null;
		}
		return null;
	}
	
	/**
	 * Fills both local paths on the first item with the same timestamp that still lacks one.
	 */
	public void updateRecentCallMediaPath(UnreadConversation unreadNoti) {
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ unreadNoti.senderId;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadCallMedia, cachename);
		}
		if(unreadCallMedia != null) {
			for(int i = 0; i < unreadCallMedia.size(); i++) {
				UnreadConversation conversation = unreadCallMedia.get(i);
				if(conversation.timestamp == unreadNoti.timestamp
						&& conversation.sdCardMediaPath == null) {
					conversation.sdCardMediaPath = unreadNoti.sdCardMediaPath;
					conversation.sdCardMediaPath1 = unreadNoti.sdCardMediaPath1;
					break;
				}
			}
			saveListInCache(unreadCallMedia, cachename);
		}
	}

	/**
	 * Fills in missing durations from the downloaded files. A duration that is null, empty, "0" or
	 * "0.0" on an item with a local path is replaced by the player's playback duration when that
	 * value is positive. All items are checked in one pass, and the file is rewritten once at the
	 * end.
	 */
	public void updateRecentCallMediaDuration(UnreadConversation unreadNoti) {
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ unreadNoti.senderId;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadCallMedia, cachename);
		}
		if(unreadCallMedia != null) {
			for(int i = 0; i < unreadCallMedia.size(); i++) {
				float time = 0.0f;
				UnreadConversation conversation = unreadCallMedia.get(i);
				if((conversation.mediaDuration == null || conversation.mediaDuration.isEmpty() || conversation.mediaDuration.equals("0.0")
						|| conversation.mediaDuration.equals("0"))
						&& conversation.sdCardMediaPath != null) {
					time = OncamVideoFilePlayer.getPlaybackDuration(conversation.sdCardMediaPath);
					if(time > 0){
						conversation.mediaDuration = String.valueOf(time);
					}
				}
			}
		saveListInCache(unreadCallMedia, cachename);
		}
	}
	
	/**
	 * Removes one item with the given timestamp, the last such item, since the loop does not
	 * break.
	 */
	public void removeRecentCallMedia(UnreadConversation unreadNoti){
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_" + unreadNoti.senderId;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();
		UnreadConversation unreadMediaMessage;
		int index = -1;
		
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadCallMedia, cachename);
		}
		
		if(unreadCallMedia != null) {
			for(int i = 0; i < unreadCallMedia.size(); i++) {
				unreadMediaMessage = unreadCallMedia.get(i);
				if(unreadMediaMessage.timestamp == unreadNoti.timestamp) {
					index = i;
				}
			}
			if(index != -1)
				unreadCallMedia.remove(index);
			
			saveListInCache(unreadCallMedia, cachename);
		}
	}
	
	/**
	 * Takes the oldest item that already has a local path, which may come after items still
	 * downloading, removes it and returns it; the file is rewritten even when nothing was found.
	 */
	public UnreadConversation playRecentCallMedia(String senderId) {
		UnreadConversation ret = null;
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ senderId;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadCallMedia, cachename);
		}
		if(unreadCallMedia != null) {
			for(int i = 0; i < unreadCallMedia.size(); i++) {
				UnreadConversation conversation = unreadCallMedia.get(i);
				if(conversation.sdCardMediaPath != null) {
					ret = conversation;
					unreadCallMedia.remove(conversation);
					break;
				}
			}
			saveListInCache(unreadCallMedia, cachename);
		}
		return ret;
	}
	
	/**
	 * Copies the download attempt count onto the first item with the same timestamp.
	 */
	public void updateRecentCallMediaDownloadCount(UnreadConversation unreadNoti) {
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ unreadNoti.senderId;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadCallMedia, cachename);
		}
		if(unreadCallMedia != null) {
			for(int i = 0; i < unreadCallMedia.size(); i++) {
				UnreadConversation conversation = unreadCallMedia.get(i);
				if(conversation.timestamp == unreadNoti.timestamp
						) {
					conversation.mediaDownloadAttempt = unreadNoti.mediaDownloadAttempt;
					break;
				}
			}
			saveListInCache(unreadCallMedia, cachename);
		}
	}
	
	/**
	 * Updates the first item with the same timestamp whose thumbnail path is missing or different;
	 * an item that already holds the same path is skipped.
	 */
	public void updateRecentCallThumbnailPath(UnreadConversation unreadNoti) {
		final String cachename = RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_"
				+ unreadNoti.senderId;
		List<UnreadConversation>unreadCallMedia = new ArrayList<UnreadConversation>();
		if (hasValidCache(cachename, 0 )) {
			loadListFromCache(unreadCallMedia, cachename);
		}
		if(unreadCallMedia != null){
			for( int i = 0; i < unreadCallMedia.size(); i ++ ){
				UnreadConversation mediaInfo = unreadCallMedia.get(i);
				if( mediaInfo.timestamp == unreadNoti.timestamp
						&& ( mediaInfo.sdCardThumbnailPath == null 
							|| !mediaInfo.sdCardThumbnailPath.equals(unreadNoti.sdCardThumbnailPath) ) ){
					mediaInfo.sdCardThumbnailPath = unreadNoti.sdCardThumbnailPath;
					break;
				}
			}
			saveListInCache(unreadCallMedia, cachename);
		}
	}
	
	/**
	 * Passes the user's unread-media prefix and the phone value to removeConversationFromFile,
	 * which compares that value against each item's messageType in every matching file.
	 */
	public void removeUnreadConversationForMedia(String phone){
		String cacheKey = null;
		if (phone != null) {
			cacheKey = "getUnreadMediaMessage_" + OncamApplication.getInstance().getSession().getUserId() + "_";
			removeConversationFromFile(cacheKey, phone);
		}
	}
	
	/**
	 * Clears the media, second media and thumbnail paths of every item whose type equals chatType,
	 * ignoring case, in each recent-call media file of the signed-in user; the items themselves
	 * are kept.
	 */
	public void removeConversationForCallHistory(final String chatType ) {

		// The trailing "_" limits the scan to this user: the prefix "recentCallUnreadMedia_4_"
		// does not match "recentCallUnreadMedia_42_bob".
		final String userCacheKey = MobileClientAPI.RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_";
		
		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
			File[] listFile = cacheDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					if (name.startsWith(userCacheKey)) {
						return true;
					}
					return false;
				}

			});
			
			List<UnreadConversation> unreadList ;
			
			for (File f : listFile) {

				unreadList = new ArrayList<UnreadConversation>();
				List<UnreadConversation> newList = new ArrayList<UnreadConversation>();
				
				String fileName = f.getName();

				// The file name came from the directory listing, so with a TTL of zero this test
				// passes unless the file was removed in between.
				if (hasValidCache(fileName, 0 )) {
					loadListFromCache(unreadList, fileName);
				}
				if (unreadList != null & !unreadList.isEmpty()) {
					for (UnreadConversation conv : unreadList) {
						if (chatType.equalsIgnoreCase(conv.messageType)) {
							conv.sdCardMediaPath = null;
							conv.sdCardMediaPath1 = null;
							conv.sdCardThumbnailPath = null;
						}
					}
					// Files whose list is empty or unreadable are left as they are.
					saveListInCache(unreadList, fileName);
				}
			}
		}
		
	}
	
	/**
	 * Removes every item of chatType, ignoring case, from each of the user's recent-call media
	 * files; a file left with no items is deleted instead of rewritten.
	 */
	public void removeUnreadConversationForCallHistory(final String chatType ) {

		final String userCacheKey = MobileClientAPI.RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_";
		
		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
			File[] listFile = cacheDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					if (name.startsWith(userCacheKey)) {
						return true;
					}
					return false;
				}

			});
			
			List<UnreadConversation> unreadList ;
			
			for (File f : listFile) {

				unreadList = new ArrayList<UnreadConversation>();
				List<UnreadConversation> newList = new ArrayList<UnreadConversation>();
				
				String fileName = f.getName();

				if (hasValidCache(fileName, 0 )) {
					loadListFromCache(unreadList, fileName);
				}
				if (unreadList != null & !unreadList.isEmpty()) {
					for (UnreadConversation conv : unreadList) {
						if (!chatType.equalsIgnoreCase(conv.messageType)) {
							newList.add(conv);
						}
					}
					if (!newList.isEmpty()) {
						// Deleting first makes the save start from an empty file; RandomAccessFile
						// in "rw" mode does not shorten an existing file, so a shorter list
						// written over a longer one would leave old bytes after it.
						f.delete();
						unreadList.clear();
						unreadList.addAll(newList);
						saveListInCache(unreadList, fileName);
					}else {
						f.delete();
					}
					
				}
			}
		}
		
	}
	
	/**
	 * Collects the senderId of every unread item (readStatus 0) of chatType across the user's
	 * recent-call media files; a sender appears once per matching item, so the list can hold
	 * duplicates.
	 */
	public ArrayList<String> getUnreadCallHistoryMediaIds(final String chatType){

		final String userCacheKey = MobileClientAPI.RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_";
		
		ArrayList<String> unreadCallHistoryMediaIds = new ArrayList<String>();
		
		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
			File[] listFile = cacheDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					if (name.startsWith(userCacheKey)) {
						return true;
					}
					return false;
				}

			});
			
			List<UnreadConversation> unreadList ;
			
			for (File f : listFile) {

				unreadList = new ArrayList<UnreadConversation>();
				
				String fileName = f.getName();

				if (hasValidCache(fileName, 0 )) {
					loadListFromCache(unreadList, fileName);
				}
				if (unreadList != null & !unreadList.isEmpty()) {
					
					for (UnreadConversation conv : unreadList) {
						if (chatType.equalsIgnoreCase(conv.messageType) && conv.readStatus == 0) {
							unreadCallHistoryMediaIds.add(conv.senderId);
						}
					}
					
				}
			}
		}		
		return unreadCallHistoryMediaIds;
	}
	
	/**
	 * Shared form of the removal above. For each file whose name starts with userCacheKey, it
	 * keeps only the items whose messageType differs from chatType ignoring case, deletes the
	 * file, and rewrites it only when items remain.
	 */
	private void removeConversationFromFile(final String userCacheKey, final String chatType ) {

		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
			File[] listFile = cacheDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					if (name.startsWith(userCacheKey)) {
						return true;
					}
					return false;
				}

			});
			
			List<UnreadConversation> unreadList ;
			
			for (File f : listFile) {

				unreadList = new ArrayList<UnreadConversation>();
				List<UnreadConversation> newList = new ArrayList<UnreadConversation>();
				
				String fileName = f.getName();

				if (hasValidCache(fileName, 0 )) {
					loadListFromCache(unreadList, fileName);
				}
				if (unreadList != null & !unreadList.isEmpty()) {
					for (UnreadConversation conv : unreadList) {
						if (!chatType.equalsIgnoreCase(conv.messageType)) {
							newList.add(conv);
						}
					}
					if (!newList.isEmpty()) {
						f.delete();
						unreadList.clear();
						unreadList.addAll(newList);
						saveListInCache(unreadList, fileName);
					}else {
						f.delete();
					}
					
				}
			}
		}
	}
	
	/**
	 * Counts unread items (readStatus 0) whose messageType equals chatType exactly, case included,
	 * across all of the user's unread-media files.
	 */
	public int getUnreadMediaMessageCountForType(String chatType) {
		int count = 0;

		final String userCacheKey = "getUnreadMediaMessage_"
				+ OncamApplication.getInstance().getSession().getUserId() + "_";
		List<UnreadConversation> getUnread;

		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
			File[] listFile = cacheDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					if (name.startsWith(userCacheKey)) {
						return true;
					}
					return false;
				}

			});
			for (File f : listFile) {
				getUnread = new ArrayList<UnreadConversation>();
				String fileName = f.getName();

				if (hasValidCache(fileName, 0 )) {
					loadListFromCache(getUnread, fileName);
				}

				for (int i = 0; i < getUnread.size(); i++) {
					UnreadConversation conversation = getUnread
							.get(i);
					if (conversation.readStatus == 0
							&& conversation.messageType.equals(chatType)) {
						count++;
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Same count over the user's recent-call media files.
	 */
	public int getUnreadMediaCallHistoryCountForType(String chatType) {
		int count = 0;

		final String userCacheKey = MobileClientAPI.RECENT_CALL_UNREAD_MEDIA
				+ OncamApplication.getInstance().getSession().getUserId() + "_";
		List<UnreadConversation> getUnread;

		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
			File[] listFile = cacheDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					if (name.startsWith(userCacheKey)) {
						return true;
					}
					return false;
				}

			});
			for (File f : listFile) {
				getUnread = new ArrayList<UnreadConversation>();
				String fileName = f.getName();

				if (hasValidCache(fileName, 0 )) {
					loadListFromCache(getUnread, fileName);
				}

				for (int i = 0; i < getUnread.size(); i++) {
					UnreadConversation conversation = getUnread
							.get(i);
					if (conversation.readStatus == 0
							&& conversation.messageType.equals(chatType)) {
						count++;
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * The muted list holds Integer ids and is shared across the device; adding an id that is
	 * already present writes nothing.
	 */
	public void turnOffNotificationForUser(int userid){
		List<Integer> mutedUserIds = new ArrayList<Integer>();
		
		if (hasValidCache(USER_NOTIFICATION_OFF, 0)) {
			loadListFromCache(mutedUserIds, USER_NOTIFICATION_OFF);
		}
		
		if (!mutedUserIds.contains(userid)) {
			mutedUserIds.add(userid);
			saveListInCache(mutedUserIds, USER_NOTIFICATION_OFF);
		}
	}
	
	public void turnOnNotificationForUser(int userid){
		List<Integer> mutedUserIds = new ArrayList<Integer>();

		if (hasValidCache(USER_NOTIFICATION_OFF, 0)) {
			loadListFromCache(mutedUserIds, USER_NOTIFICATION_OFF);
		}
		
		if (mutedUserIds.contains(userid)) {
			// The cast selects remove(Object), so the id is removed by value; a plain int would
			// select remove(int), which treats it as an index.
			mutedUserIds.remove((Integer)userid);
			saveListInCache(mutedUserIds, USER_NOTIFICATION_OFF);
		}
	}
	
	/**
	 * Read-only check; a missing file means nobody is muted.
	 */
	public boolean isNotificationOffForUser(int userid){
		List<Integer> mutedUserIds = new ArrayList<Integer>();

		if (hasValidCache(USER_NOTIFICATION_OFF, 0)) {
			loadListFromCache(mutedUserIds, USER_NOTIFICATION_OFF);
		}

		return mutedUserIds.contains(userid);
	}
	
	
	
	public void saveIncomingPoke( String senderid , String groupId , long time ) {
		// The last constructor argument marks the poke as incoming here and as outgoing in
		// saveOutgoingPoke; both write the same per-user list.
		PokeMessage pokeMsg =  new PokeMessage(senderid, groupId , time, false);
		final String cachename = "getPokeMessage_" + OncamApplication.getInstance().getSession().getUserId();
		List<PokeMessage>pokes = new ArrayList<PokeMessage>();
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(pokes, cachename);
		}
		
		// The newest stored poke from the same sender is removed before the new one is appended,
		// so repeated calls keep one latest poke per sender at the end of the list. Sender ids are
		// compared as given, while getRecentPoke strips text after "@" first, so only a bare id
		// stored here can be found there.
		if( pokes != null && !pokes.isEmpty() ){
			// delete exactly one
			List<PokeMessage> toBeRemoved = new ArrayList<PokeMessage>();
			for( int i = pokes.size() - 1; i >= 0; i -- ){ // delete recent
				PokeMessage storedPoke = pokes.get(i);
				if( storedPoke.mSenderId.equals(pokeMsg.mSenderId) ){
					toBeRemoved.add(storedPoke);
					break;
				}
			}
			pokes.removeAll(toBeRemoved);
		}
		if( pokes == null ){
			pokes = new ArrayList<PokeMessage>();
		}
		pokes.add(pokeMsg);
		
		saveListInCache(pokes, cachename);
	}
	
	/**
	 * Same replace-and-append as saveIncomingPoke, with the poke marked outgoing.
	 */
	public void saveOutgoingPoke( String senderid , String groupId , long time ) {
		PokeMessage pokeMsg =  new PokeMessage(senderid, groupId , time, true);
		final String cachename = "getPokeMessage_" + OncamApplication.getInstance().getSession().getUserId();
		List<PokeMessage>pokes = new ArrayList<PokeMessage>();
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(pokes, cachename);
		}
		
		if( pokes != null && !pokes.isEmpty() ){
			// delete exactly one
			List<PokeMessage> toBeRemoved = new ArrayList<PokeMessage>();
			for( int i = pokes.size() - 1; i >= 0; i -- ){ // delete recent
				PokeMessage storedPoke = pokes.get(i);
				if( storedPoke.mSenderId.equals(pokeMsg.mSenderId) ){
					toBeRemoved.add(storedPoke);
					break;
				}
			}
			pokes.removeAll(toBeRemoved);
		}
		if( pokes == null ){
			pokes = new ArrayList<PokeMessage>();
		}
		pokes.add(pokeMsg);
		
		saveListInCache(pokes, cachename);
	}
	
	/**
	 * Strips the id at "@" and returns the newest stored poke from that sender, incoming or
	 * outgoing, or null.
	 */
	public PokeMessage getRecentPoke(String senderid) {
		String username[] = senderid.split("@");
		senderid = username[0];
		
		final String cachename = "getPokeMessage_" + OncamApplication.getInstance().getSession().getUserId();
		PokeMessage recentPoke = null;
		List<PokeMessage> pokes = new ArrayList<PokeMessage>();
		
		if (hasValidCache(cachename, 0)) {
			loadListFromCache(pokes, cachename);
		}
		
		for (int i= pokes.size() - 1; i >=0; i -- ){
			PokeMessage poke = pokes.get( i );
			if( poke.mSenderId.equals(senderid) ){
				recentPoke  = poke;
				break;
			}
		}
		return recentPoke;
	}
}
