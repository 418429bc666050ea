/*
 * Holds the program's shared constant values: string keys and event names, integer codes, delays
 * and limits, folder names, feature flags, one mutable counter and one immutable map from
 * call-type strings to int values read from R.drawable. Constants sit in public static nested
 * classes and one enum, and callers reach them by qualified name, such as
 * AppConstants.CallTypes.publicCall; no method is declared. Several groups repeat the same string
 * value under different names. Code that matches strings by equality treats those names as
 * interchangeable, so changing one value alone breaks that agreement. Apart from defaultCounter,
 * every field is final.
 */
package com.ixlavio.global;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Declared final so it cannot be subclassed. Each primitive and String field below that is
 * initialized with a literal is a compile-time constant, which javac copies into every class that
 * reads it, so editing a value here reaches callers only after they are recompiled too.
 */
public final class AppConstants {
    /**
     * Differs from videoFolderName ("video") only by the "file" suffix, so picking the wrong one
     * of the two gives code a different folder name.
     */
    public static final String videoFileFolder = "videofile";
    /**
     * A single name with no counterpart pair; nothing in this class ties it to audioFolderName or
     * audioFileFolder.
     */
    public static final String audioTempFile = "audiotempfile";

    // Profile permission keys
    public static final String isPpvCallAllowedKey = "is_ppv_call_allowed";

    // OTHER CONSTANTS
    public static final int defaultCode = 0;
    /**
     * The code gives this limit no unit, so every reader must agree on one; like the other ints it
     * is inlined into callers at compile time.
     */
    public static final int durationLimit = 120;
    public static final int thumbnailSize = 80;
    /**
     * The delays grow by fixed ratios: 30000 / 2000 = 15 and 90000 / 30000 = 3, so maxWaitMs
     * equals 45 short delays; change them together if callers rely on those ratios.
     */
    public static final int shortDelayMs = 2000;
    public static final int longDelayMs = 30000;
    public static final int maxWaitMs = 90000;
    /**
     * Ten retries spaced by shortDelayMs add up to 10 × 2000 = 20000, well below maxWaitMs of
     * 90000; no code here links these values, so any such budget is kept only by callers.
     */
    public static final int maxRetries = 10;
    /**
     * errorCode and fallbackErrorCode are one apart (9999 and 9998) and lie outside the 2001–2011
     * ResultCodes and 101–104 StatusCodes ranges, so an int from these groups can be told apart by
     * value alone; defaultCode 0 does equal StateCodes.stateZero.
     */
    public static final int errorCode = 9999;
    public static final int fallbackErrorCode = 9998;
    /**
     * Upper case with underscores, unlike the snake_case keys elsewhere; String equality is
     * case-sensitive, so only this exact spelling matches.
     */
    public static final String dropInBgChatterPermission = "DROP_IN_BG_CHATTER_PERMISSION";
    /**
     * As compile-time constants these booleans let javac drop the untaken branch of an if that
     * tests one of them, so flipping a flag needs a rebuild of every reader; featureFlagOne, Four
     * and Seven are true, Two, Three, Five and Six are false.
     */
    public static final boolean featureFlagOne = true;
    public static final boolean featureFlagTwo = false;
    public static final boolean featureFlagThree = false;
    public static final boolean featureFlagFour = true;
    public static final int pageSize = 1000;
    public static final boolean featureFlagFive = false;
    public static final boolean featureFlagSix = false;
    public static final boolean featureFlagSeven = true;

    // Media folder names
    public static final String appFolderName = "oncam";
    /**
     * audioFolderName, videoFolderName, imageFolderName and thumbnailFolderName have the same
     * values as MessageTypes.audio, video, image and thumbnail, so a message type string compares
     * equal to the matching folder name; changing only one side ends that match.
     */
    public static final String audioFolderName = "audio";
    public static final String videoFolderName = "video";
    public static final String imageFolderName = "image";
    public static final String thumbnailFolderName = "thumbnail";
    public static final String logsFolderName = "logs";
    /**
     * Paired with videoFileFolder by its "file" suffix and kept apart from audioFolderName
     * ("audio").
     */
    public static final String audioFileFolder = "audiofile";

    /**
     * The only non-final field in the class: it starts at 0 when AppConstants is initialized and
     * is shared process-wide state that any caller can reassign. Because it is not a constant,
     * readers see its current value at run time instead of an inlined copy.
     */
    public static int defaultCounter = 0;

    /**
     * Guava's builder keeps insertion order and its build() throws IllegalArgumentException on a
     * repeated key, which here would fail class initialization of AppConstants; the five keys are
     * distinct. Every key equals a CallTypes value, but not every CallTypes value is a key:
     * get("groupcall") and get("privategroupcall") both return R.drawable.group, while
     * get("dropin") returns null, and unboxing that null into an int throws NullPointerException.
     */
    public static final Map<String, Integer> callTypeIconMap = ImmutableMap.<String, Integer>builder()
            .put("publiccall", R.drawable.followers)
            .put("privategroupcall", R.drawable.group)
            .put("privategroupcallfav", R.drawable.favorites)
            .put("groupcall", R.drawable.group)
            .put("ppvpubliccall", R.drawable.premium)
            .build();

    /**
     * Holds one string under the name key, reached as StaticKeys.key; it is a literal and is
     * inlined into readers like the other constants.
     */
    public static class StaticKeys {
        public static final String key = "aabfa";
    }

    // Result codes
    public static class ResultCodes {
        /**
         * Eleven consecutive values, 2001 through 2011, each named after its own number, so the
         * name adds nothing beyond the value; changing a value would make its name misleading.
         */
        public static final int resultCode2001 = 2001;
        public static final int resultCode2002 = 2002;
        public static final int resultCode2003 = 2003;
        public static final int resultCode2004 = 2004;
        public static final int resultCode2005 = 2005;
        public static final int resultCode2006 = 2006;
        public static final int resultCode2007 = 2007;
        public static final int resultCode2008 = 2008;
        public static final int resultCode2009 = 2009;
        public static final int resultCode2010 = 2010;
        public static final int resultCode2011 = 2011;
    }

    // Status codes
    public static class StatusCodes {
        /**
         * Four values, 101 through 104, following the same name-equals-value pattern and not
         * overlapping the ResultCodes range.
         */
        public static final int statusCode101 = 101;
        public static final int statusCode102 = 102;
        public static final int statusCode103 = 103;
        public static final int statusCode104 = 104;
    }

    // Intent extras and data keys
    public static class IntentExtras {
        /**
         * Keys here are case-sensitive strings that mix camelCase values (ppvDuration) with
         * snake_case ones (is_public_call), so a reader must use the same constant as the writer
         * rather than retype the spelling.
         */
        public static final String ppvDuration = "ppvDuration";
        public static final String ppvDescription = "ppvDescription";
        public static final String isPublicCall = "is_public_call";
        public static final String isPpvPublicCall = "is_ppv_public_call";
        public static final String privateCallId = "private_call_id";
        public static final String hostUserId = "host_userId";
        public static final String displayPreloader = "display_preloader";
        public static final String userImage = "userImage";
        public static final String videoId = "video_id";

        public static final String resources = "resources";
        public static final String uri = "uri";
        /**
         * status and statusResponse both hold "status", returnKey and returnValue both hold
         * "return", and desc and descStatus both hold "desc"; either name of a pair addresses the
         * same entry.
         */
        public static final String status = "status";
        public static final String returnKey = "return";
        public static final String desc = "desc";
        public static final String message = "message";
        /**
         * userIdLower and roomIdLower differ from XmppEvents.userIdKey ("userId") and roomIdKey
         * ("roomId") only by case; string keys match exactly, so a value written under one is not
         * found under the other.
         */
        public static final String userIdLower = "userid";
        public static final String roomIdLower = "roomid";

        // Intent extras
        public static final String qrInvite = "qr_invite";
        public static final String qrGroupChatRoom = "qr_group_chat_room";
        public static final String whenAppIsMinimizedOrClosed = "when_app_is_minimized_or_closed";
        public static final String whenAppIsOpen = "when_app_is_open";
        public static final String liveVideoIncoming = "liveVideoIncoming";

        public static final String forcePortrait = "force_portrait";
        public static final String preexistingGroupCall = "preexisting_group_call";
        public static final String publicAllFavoriteCall = "public_allfavorite_call";
        public static final String publicSelectedFavoriteCall = "public_selectedfavorite_call";
        public static final String gcmParameter = "gcm_parameter";
        public static final String pushNotificationClicked = "push_notification_clicked";
        public static final String appWasClosed = "app_was_closed";
        public static final String shortMsg = "shortMsg";

        /**
         * callerId and callId use underscores (caller_id, call_id), while callerKey and callIdKey
         * further down use none (caller, callid), so the two spellings address separate entries;
         * callIdKey equals UserJsonKeys.callid.
         */
        public static final String callerId = "caller_id";
        public static final String callId = "call_id";
        public static final String collapseKey = "collapse_key";
        /**
         * Same value as UserJsonKeys.username, so both names read one entry.
         */
        public static final String usernameKey = "username";
        public static final String valueHostUsername = "value_hostUsername";
        public static final String valueHostFirstname = "value_hostFirstname";
        public static final String valueHostLastname = "value_hostLastname";
        public static final String countKey = "count";
        public static final String fromKey = "from";
        public static final String fromId = "from_id";
        public static final String typeKey = "type";
        public static final String msgKey = "msg";
        public static final String fullname = "fullname";
        public static final String groupImage = "group_image";
        public static final String groupName = "group_name";
        public static final String sent = "sent";
        public static final String receivedUnixTimestamp = "received_unix_timestamp";
        public static final String receiverId = "receiver_id";
        public static final String tokenKey = "token";
        /**
         * Same value as CallTypes.acceptCall ("acceptcall").
         */
        public static final String acceptCall = "acceptcall";
        public static final String onCallDecline = "onCallDecline";
        public static final String isJoiningCall = "isJoiningCall";
        public static final String selectedContacts = "selected_contacts";
        /**
         * Three call-type keys are spelled differently, calltype_code here, call_type in callType
         * and calltype in callTypeKey, so each one names a separate entry.
         */
        public static final String calltypeCode = "calltype_code";
        public static final String searchString = "search_string";
        public static final String dropinOnMe = "dropin_onme";
        public static final String dropinOnThem = "dropin_onthem";

        // Profile keys
        public static final String pPrivCall = "p_priv_call";
        /**
         * pPrivCall through pCallsFollowing all begin with "p_", and no other IntentExtras value
         * does, so a prefix test on "p_" picks out exactly these six keys.
         */
        public static final String pPubCall = "p_pub_call";
        public static final String pFollow = "p_follow";
        public static final String pPrivChat = "p_priv_chat";
        public static final String pDropin = "p_dropin";
        public static final String pCallsFollowing = "p_calls_following";

        public static final String dropinsSearchAllUsers = "dropins_search_all_users";

        /**
         * Same value, "followers", as ContactGroups.followers and InviteFilters.followersFilter.
         */
        public static final String followersKey = "followers";
        public static final String followingKey = "following";
        public static final String photoUrl = "photourl";
        public static final String canvasUrl = "canvasurl";
        public static final String firstName = "firstname";
        public static final String lastName = "lastname";
        public static final String conversation = "conversation";
        /**
         * userImage1 and userImage2 are all lower case ("userimage1"), while userImage above is
         * "userImage", so the three keys never collide.
         */
        public static final String userImage1 = "userimage1";
        public static final String userImage2 = "userimage2";
        public static final String lastContacted = "lastContacted";
        public static final String chatState = "ChatState";
        public static final String conversationMessageDeleted = "ConversationMessageDeleted";
        /**
         * The value ends in "MessageID" although the field name ends in "Id"; a lookup matches the
         * value, so use this constant rather than spelling the key from its name.
         */
        public static final String conversationMessageDeletedId = "ConversationMessageDeletedMessageID";
        public static final String audioMessageId = "audio_message_id";
        public static final String dropinType = "dropin_type";
        public static final String startInDropinOnThem = "start_in_dropin_on_them";
        /**
         * youtubeVideoId ("youtube_video_id") and ytId ("ytId") are separate keys even though both
         * names mention an id.
         */
        public static final String youtubeVideoId = "youtube_video_id";
        public static final String youtubeVideoTitle = "youtube_video_title";
        public static final String ytId = "ytId";

        public static final String incomingOrOutgoingCall = "incoming_or_outgoing_call";
        public static final String groupId = "groupid";
        public static final String dropinMic = "dropin_mic";
        public static final String dropinSpeaker = "dropin_speaker";
        /**
         * Equals NotificationTypes.publicCallType ("public_call") but not CallTypes.publicCall
         * ("publiccall"), so it is not a key of callTypeIconMap.
         */
        public static final String publicCall = "public_call";
        public static final String inviteCall = "invite_call";
        public static final String terminateCall = "terminate_call";
        public static final String isForwardCall = "is_forward_call";
        public static final String forwarderId = "forwarder_id";
        public static final String inviteType = "invite_type";
        public static final String autoAccept = "auto_accept";
        public static final String fromDropinService = "from_dropin_service";
        /**
         * These keys share the "dropin_service_" prefix with DropInServiceEvents values; the
         * closed ones, such as dropin_service_closed_host_is_off, differ from the event
         * dropin_service_host_is_off by the "closed_" segment and never compare equal to it.
         */
        public static final String dropinServiceNewFps = "dropin_service_new_fps";
        public static final String dropinServiceNewUserlist = "dropin_service_new_userlist";
        public static final String dropinServiceIsPublishing = "dropin_service_is_publishing";
        public static final String dropinServiceClosedOtherUserDisconnected = "dropin_service_closed_other_user_disconnected";
        public static final String dropinServiceClosedConnectionFailed = "dropin_service_closed_connection_failed";
        public static final String dropinServiceClosedHostIsOff = "dropin_service_closed_host_is_off";
        public static final String dropinServiceClosedHostLeft = "dropin_service_closed_host_left";
        public static final String endcallMode = "endcall_mode";
        public static final String callType = "call_type";

        /**
         * Same value, "url", as RecordingKeys.url.
         */
        public static final String urlKey = "url";
        public static final String durationKey = "duration";
        public static final String callIdKey = "callid";
        public static final String callerKey = "caller";
        public static final String receiverKey = "receiver";
        public static final String callTypeKey = "calltype";
        public static final String timestampKey = "timestamp";
        public static final String statusResponse = "status";
        public static final String onlineOfflineStatus = "onlineofflinestatus";
        public static final String muteType = "mute_type";
        public static final String muteValue = "mute_value";

        public static final String publicDatasetId = "publicdataset_id";
        public static final String rosterSumResponseId = "roster_sum_response_id";
        public static final String rosterSumResponseCount = "roster_sum_response_count";
        public static final String dropinsSearchDatasetId = "dropinssearchdataset_id";
        public static final String aggregatedType = "aggregated_type";

        public static final String successKey = "success";
        public static final String failedKey = "failed";
        public static final String descStatus = "desc";
        public static final String mute = "mute";
        public static final String ts = "ts";
        public static final String returnValue = "return";
        public static final String muteTime = "mute_time";
        public static final String decodedData = "decoded_data";
        public static final String isPpvPaymentSuccessful = "is_ppv_payment_successful";

        /**
         * The values end in "Callid" and "Calltype" with lower-case second words, unlike the field
         * names callHistoryCallId and callHistoryCallType; a lookup matches the value.
         */
        public static final String callHistoryHost = "callHistoryHost";
        public static final String callHistoryCallId = "callHistoryCallid";
        public static final String callHistoryCallType = "callHistoryCalltype";
        public static final String callHistoryHostFirstname = "callHistoryHostFirstname";
        public static final String callHistoryHostLastname = "callHistoryHostLastname";
        public static final String callHistoryHostUsername = "callHistoryHostUsername";

        // Points keys
        public static final String totalPoints = "TotalPoints";
        /**
         * The points keys are PascalCase, except streamScore, whose value "Stream_Score" also has
         * an underscore; copy the exact spelling when matching them.
         */
        public static final String newPoints = "NewPoints";
        public static final String balanceBeforeSending = "BalanceBeforeSending";
        public static final String balanceAfterSending = "BalanceAfterSending";
        public static final String balanceBeforeUpdating = "BalanceBeforeUpdating";
        public static final String balanceAfterUpdating = "BalanceAfterUpdating";
        public static final String giftBalance = "GiftBalance";
        public static final String streamScore = "Stream_Score";
        public static final String bannerClickPage = "BannerClickPage";
    }


    // COMMON CONSTANTS
    public static class NotificationTypes {
        /**
         * call and dropin have the same values as CallTypes.call and CallTypes.dropin, and
         * groupCallType, privateGroupCallType and privateGroupCallFavType likewise match
         * CallTypes, so a notification type can be checked against either group.
         */
        public static final String call = "call";
        public static final String missedCall = "missed_call";
        public static final String publicCallType = "public_call";
        /**
         * publicCallType ("public_call") and publicCallTypeAlt ("publiccall") are two spellings;
         * only the second equals CallTypes.publicCall and is a key of callTypeIconMap.
         */
        public static final String publicCallTypeAlt = "publiccall";
        /**
         * "forward_call" does not equal CallTypes.forwardCall ("forwardcall"); the two groups
         * spell this type differently.
         */
        public static final String forwardCallType = "forward_call";
        public static final String textMessage = "text_message";
        public static final String groupChat = "groupchat";
        public static final String dropin = "dropin";
        public static final String eDropinInvite = "edropininvite";
        public static final String egDropinInvite = "egdropininvite";
        public static final String dropinFollowers = "dropinfollowers";
        public static final String dropinFavorites = "dropinfavorites";
        public static final String dropinPrivateGroup = "dropinprivategroup";
        public static final String groupCallType = "groupcall";
        public static final String privateGroupCallType = "privategroupcall";
        public static final String privateGroupCallFavType = "privategroupcallfav";
        public static final String dropinNotf = "dropin_notf";
        /**
         * grantTxtPrivDropinType, grantTxtPrivType and grantTxtType hold the same values as the
         * three grant constants of DropInPermissionTexts.
         */
        public static final String grantTxtPrivDropinType = "grant_txt_priv_dropin";
        public static final String grantTxtPrivType = "grant_txt_priv";
        public static final String grantTxtType = "grant_txt";
        public static final String callInvite = "callinvite";
        public static final String publicCallInvite = "publiccallinvite";
        public static final String favCallInvite = "favcallinvite";
        public static final String eGroupInvite = "egroupinvite";
        public static final String neGroupInvite = "negroupinvite";
        /**
         * The only value in this group with capital letters, so a lower-cased incoming string
         * would not match it.
         */
        public static final String joinLivePublicCall = "JoinLivePublicCall";
        public static final String follow = "follow";
        public static final String callInviteGroupCall = "callinvite_groupcall";
        public static final String snap = "snap";

    }

    /**
     * Most values here begin with "dropin_service_", but xmppPublicCall,
     * maximizedDropinWithService, firstAudioPlaybackFrameArrived, the two mute ones and the three
     * profile or contacts ones do not, so a prefix test does not cover the whole group.
     */
    public static class DropInServiceEvents {
        public static final String xmppPublicCall = "xmpp_public_call";
        public static final String maximizedDropinWithService = "maximized_dropin_with_service";
        public static final String dropinServiceDestroyed = "dropin_service_destroyed";
        public static final String dropinServiceConnDropped = "dropin_service_conn_dropped";
        public static final String dropinServiceConnRestored = "dropin_service_conn_restored";
        public static final String dropinServiceFpsAdapted = "dropin_service_fps_adapted";
        public static final String dropinServiceHostIsOff = "dropin_service_host_is_off";
        public static final String dropinServiceHostDisconnected = "dropin_service_host_disconnected";
        public static final String dropinServiceHostEntered = "dropin_service_host_entered";
        public static final String dropinServiceUserlistUpdated = "dropin_service_userlist_updated";
        public static final String dropinServicePublishingStarted = "dropin_service_publishing_started";
        public static final String dropinServicePublishingStopped = "dropin_service_publishing_stopped";
        public static final String dropinServiceSwitchedToGroup = "dropin_service_switched_to_group";
        public static final String dropinServiceChatter = "dropin_service_chatter";
        public static final String firstAudioPlaybackFrameArrived = "first_audio_playback_frame_arrived";
        public static final String muteMicActions = "mute_mic_actions";
        public static final String muteSpeakerActions = "mute_speaker_actions";
        public static final String profilePictureUpdated = "profile_picture_updated";
        public static final String contactsRetrieved = "contacts_retrieved";
        public static final String profileUpdated = "profile_updated";
    }

    /**
     * Values mix camelCase, PascalCase, snake_case and upper case, and related names share a
     * prefix, such as newGroupMessage_, videoNotificationEvent, recordingEvent and
     * clearHistoryPrivateRoom; match each by its exact constant.
     */
    public static class XmppEvents {
        /**
         * The value "groupchatsentId" is lower case except its final "Id", unlike the field name.
         */
        public static final String groupChatSentId = "groupchatsentId";
        public static final String newGroupMessage = "newGroupMessage";
        public static final String newGroupMessageTimestamp = "newGroupMessage_Timestamp";
        public static final String newGroupMessageUrl = "newGroupMessage_url";
        public static final String newGroupMessageDuration = "newGroupMessage_duration";
        public static final String newGroupMessageDownloaded = "newGroupMessage_downloaded";
        public static final String newGroupMessageOwn = "newGroupMessage_own";
        public static final String newGroupMessageMsgId = "newGroupMessage_msgId";
        /**
         * The two ChatRoom_Message_ values are PascalCase with underscores, unlike the
         * newGroupMessage_ values around them.
         */
        public static final String chatRoomMessageBodyType = "ChatRoom_Message_BodyType";
        public static final String chatRoomMessageCallId = "ChatRoom_Message_CallId";
        public static final String newGroupMessageMsgSubtype = "newGroupMessage_msg_subtype";
        public static final String fetchRoomMemberPacketId = "fetchRoomMemberPacketid";
        public static final String liveChatroomHeartLike = "live_chatroom_heart_like";
        public static final String privateRoomGetPhotoUrl = "privateRoomGetPhotoUrl";
        public static final String groupPhotoUrl = "GroupPhotoUrl";
        public static final String privateRoomSubject = "PrivateRoomSubject";
        public static final String profilePhotoFilter = "Profile_PhotoFilter";
        public static final String profilePhotoUrl = "Profile_PhotoUrl";
        public static final String videoNotificationEventReceived = "videoNotificationEventReceived";
        public static final String videoNotificationEventFrom = "videoNotificationEventFrom";
        public static final String videoNotificationEventPacketId = "videoNotificationEventPacketid";
        public static final String videoNotificationEventUuid = "videoNotificationEventUuid";
        public static final String videoNotificationEventRoom = "videoNotificationEventRoom";
        public static final String videoNotificationEventUrl = "videoNotificationEventUrl";
        /**
         * The recordingEvent values are camelCase names, while RecordingKeys holds lower-case
         * field keys such as "uploadid" and "filename"; the two groups never share a value.
         */
        public static final String recordingEventReceived = "recordingEventReceived";
        public static final String recordingEventFrom = "recordingEventFrom";
        public static final String xmppConnectedSuccess = "xmppConnectedSuccess";
        public static final String recordingEventPacketId = "recordingEventPacketid";
        public static final String recordingEventType = "recordingEventType";
        public static final String recordingEventUploadId = "recordingEventUploadid";
        public static final String recordingEventFilename = "recordingEventFilename";
        public static final String recordingEventLen = "recordingEventLen";
        public static final String clearHistoryPrivateRoom = "clearHistoryPrivateRoom";
        public static final String clearHistoryPrivateRoomStatus = "clearHistoryPrivateRoom_Status";
        public static final String clearHistoryPrivateRoomError = "clearHistoryPrivateRoom_Error";
        public static final String clearHistoryPrivateRoomDesc = "clearHistoryPrivateRoom_Desc";
        public static final String clearHistoryPrivateRoomId = "clearHistoryPrivateRoom_Id";
        public static final String privateRoomCreated = "privateRoomCreated";
        public static final String privateRoomAdded = "privateRoomAdded";
        public static final String privateRoomSetPrivate = "privateRoomSetPrivate";
        public static final String publicNotificationData = "publicNotificationData";
        public static final String publicNotificationDatasetId = "publicNotificationDatasetId";
        public static final String actionRosterSum = "action_roster_sum";
        public static final String dropinsSearchAllUsersData = "dropinsSearchAllUsersData";
        public static final String conversationFetchedHistory = "ConversationFetchedHistory";
        public static final String conversationMessage = "ConversationMessage";
        public static final String chatStateAlarm = "ChatStateAlarm";
        public static final String groupChatStateAlarm = "GroupChatStateAlarm";
        public static final String ytPublisher = "YtPublisher";
        public static final String refreshRecentList= "RefreshRecentList";
        public static final String recordingDownloadCompleted= "RecordingDownloadCompleted";
        public static final String autoRecordingDownloadCompleted= "AutoRecordingDownloadCompleted";
        public static final String autoRecordingDeletionCompleted= "AutoRecordingDeletionCompleted";
        public static final String xmppDisconnected= "xmppDisconnected";
        public static final String joinPpvPaid = "joinPpvPaid";
        public static final String updatingPublicCallMute = "Updating_PublicCallMute";
        public static final String fetchedPublicCallMute = "Fetched_PublicCallMute";
        public static final String updatingDropInCallMute = "Updating_DropInCallMute";
        public static final String fetchedDropInCallMute = "Fetched_DropInCallMute";
        /**
         * These five values equal the five PermissionStates constants; String literals are
         * interned, so the pairs compare equal under equals and ==, and a switch may use either
         * group's names.
         */
        public static final String meGranted = "MeGranted";
        public static final String meNonGranted = "MeNonGranted";
        public static final String themGranted = "ThemGranted";
        public static final String themNonGranted = "ThemNonGranted";
        public static final String requestPending = "RequestPending";

        // Roster events
        public static final String available = "available";
        /**
         * available and unavailable are the only plain lower-case single words in this group.
         */
        public static final String unavailable = "unavailable";

        public static final String paymentResponse = "payment_response";
        public static final String dropingAndPrivateCallPermission = "droping_and_private_call_permission";
        public static final String userCallLive = "User_Call_Live";
        public static final String userCallEnded = "User_Call_Ended";
        public static final String userCallJoinSuccess = "User_Call_Join_success";
        public static final String xmppReconnected = "xmppReconnected";
        public static final String xmppConnectionFailed = "xmppConnectionFailed";
        public static final String pingSuccess = "PingSuccess";
        public static final String pingFailed = "PingFailed";
        public static final String xmppLogout = "xmpp_logout";
        public static final String startCallXmpp = "StartCallXmpp";
        public static final String fetchedReversedRoster = "FetchedReversedRoster";
        public static final String gotNewFollower = "GotNewFollower";
        public static final String gotNewGrantedDropin = "GotNewGrantedDropin";
        public static final String gotNewRequestedDropin = "GotNewRequestedDropin";
        public static final String gotNewRequestedSnapping = "GotNewRequestedSnapping";
        public static final String gotNewUnreadConversation = "GotNewUnreadConversation";
        /**
         * Written in upper case with underscores, "ACTION_MISSED_CALL" is matched only in that
         * exact case.
         */
        public static final String actionMissedCall = "ACTION_MISSED_CALL";
        public static final String gotNewRequestedAutoRecord = "GotNewRequestedAutoRecord";
        public static final String userIdKey = "userId";
        public static final String roomIdKey = "roomId";

        public static final String muteRoomChanged = "MuteRoomChanged";
        public static final String memberRoleChanged = "MemberRoleChanged";
        public static final String fetchedRoomList = "FetchedRoomList";
        public static final String fetchedRoomMemberList = "FetchedRoomMemberList";
        public static final String fetchedRoomHistory = "FetchedRoomHistory";
        public static final String removingMemberByGuest = "RemovingMemberByGuest";
        public static final String exitGroup = "ExitGroup";
        public static final String chatRoomFilter = "chatRoomFilter";

        // Refresh events
        public static final String refreshOnlineStatus = "RefreshOnlineStatus";
        public static final String refreshRosterList = "RefreshRosterList";

        // QR Group events
        public static final String qrGroupJoinedList = "QRGroupJoinedList";
        public static final String qrGroupJoined = "QRGroupJoined";
        public static final String qrGroupInvalid = "QRGroupInvalid";

        // Profile permission events
        public static final String fetchedProfilePermission = "FetchedProfilePermission";
        public static final String profilePermissionUpdated = "ProfilePermissionUpdated";
        public static final String refreshProfilePermission = "RefreshProfilePermission";
        public static final String dropinRequestUpdated = "DropinRequestUpdated";
        public static final String refreshDropinPermission = "RefreshDropinPermission";
        public static final String fetchedProfilePostList = "FetchedProfilePostList";
        public static final String videoCallHistory = "VideoCallHistory";
        public static final String wipeLiveCall = "WipeLiveCall";
        public static final String topUsers = "topUsers";
        public static final String topRooms = "topRooms";

        /**
         * The livecall_ values share a prefix with snake_case words after it; livecallDropinEnd
         * extends livecallDropin's value with "_end" and so is a separate string.
         */
        public static final String livecallAccept = "livecall_accept";
        public static final String livecallReject = "livecall_reject";
        public static final String livecallNoanswer = "livecall_noanswer";
        public static final String livecallEnd = "livecall_end";
        public static final String shareToJoinCall = "share_to_join_call";
        public static final String livecallIncoming = "livecall_incoming";
        public static final String livecallDropin = "livecall_dropin";
        public static final String livecallDropinEnd = "livecall_dropin_end";
        public static final String livecallNewDropinRequestCheck = "livecall_new_dropin_request_check";
        public static final String callResponse = "call_response";
        /**
         * Differs from joinPpvPaid only in its last word.
         */
        public static final String joinPpvForFree= "joinPpvForFree";
    }

    // Group selection modes
    public enum GroupSelectionMode {
        /**
         * Enum constants get ordinals in declaration order, All_Group 0 and Selected_Group 1, and
         * name() returns the identifier with its underscore; reordering changes ordinals and
         * renaming changes names, both of which affect any stored form.
         */
        All_Group ,
        Selected_Group
    }
    // String Codes
    public static class StringCodes {
        /**
         * These are strings, not ints: "1".equals(Integer.valueOf(1)) is false, so compare with
         * other strings or parse first.
         */
        public static final String oneCode="1";
        public static final String twoCode="2";

    }
    // OnOff Flags
    public static class OnOffFlags {
        /**
         * The two flags are 1 and 2 with no 0, so they do not map directly onto true and false.
         */
        public static final int flagOne=1;
        public static final int flagTwo=2;

    }
    // Sort Orders
    public static class SortOrders {
        /**
         * Seven values, 1 through 7; they overlap RequestCodes (1–5), OnOffFlags and StateCodes,
         * so an int alone does not show which group it came from.
         */
        public static final int sortOne=1;
        public static final int sortTwo=2;
        public static final int sortThree=3;
        public static final int sortFour=4;
        public static final int sortFive=5;
        public static final int sortSix=6;
        public static final int sortSeven=7;
    }
    // Request Codes
    public static class RequestCodes {
        /**
         * Five values, 1 through 5, sharing numbers with SortOrders, OnOffFlags and StateCodes.
         */
        public static final int requestOne=1;
        public static final int requestTwo=2;
        public static final int requestThree=3;
        public static final int requestFour=4;
        public static final int requestFive=5;
    }
    // Contact Groups
    public static class ContactGroups {
        /**
         * Same values as the followers and favorites entries in InviteFilters.
         */
        public static final String followers="followers";
        public static final String favorites="favorites";

    }
    // State Codes
    public static class StateCodes {
        /**
         * The only int group that starts at 0; stateZero equals defaultCode.
         */
        public static final int stateZero=0;
        public static final int stateOne=1;
        public static final int stateTwo=2;
    }
    
    // Dropin permission texts
    public static class DropInPermissionTexts {
        /**
         * grantTxt, grantTxtPriv and grantTxtPrivDropin match the grant values in
         * NotificationTypes, so the same string serves as either kind of constant.
         */
        public static final String requestDropin = "request_dropin";
        public static final String grantTxt = "grant_txt";
        public static final String grantTxtPriv = "grant_txt_priv";
        public static final String grantTxtPrivDropin = "grant_txt_priv_dropin";
        public static final String pnFollow = "pn_follow";
    }

    // Dropin permission states
    public static class PermissionStates {
        /**
         * Repeats the five XmppEvents permission values exactly; keep both groups in step if one
         * is changed.
         */
        public static final String meGranted = "MeGranted";
        public static final String meNonGranted = "MeNonGranted";
        public static final String themGranted = "ThemGranted";
        public static final String themNonGranted = "ThemNonGranted";
        public static final String requestPending = "RequestPending";
    }

    public static class InviteFilters {
        public static final String followersFilter = "followers";
        public static final String favoritesFilter = "favorites";
        /**
         * egroup and negroup are the notification types eGroupInvite and neGroupInvite without
         * their "invite" suffix, so neither compares equal to them.
         */
        public static final String egroup = "egroup";
        public static final String negroup = "negroup";

    }

    // User keys
    public static class UserJsonKeys {
        /**
         * All values are lower case except fullName ("fullName"), which therefore differs from
         * IntentExtras.fullname ("fullname").
         */
        public static final String firstname = "firstname";
        public static final String lastname = "lastname";
        public static final String avatar = "avatar";
        public static final String userid = "userid";
        public static final String online = "online";
        public static final String inactive = "inactive";
        public static final String username = "username";
        public static final String callid = "callid";
        public static final String share = "share";
        public static final String fullName = "fullName";
    }
    
     // Recording keys
    public static class RecordingKeys {

        /**
         * recordingstart, recordingstop, recordingfail and ack form one set; the entries below
         * them are lower-case field names.
         */
        public static final String recordingStart = "recordingstart";
        public static final String recordingStop = "recordingstop";
        public static final String recordingFail = "recordingfail";
        public static final String ack = "ack";


        public static final String uploadId = "uploadid";
        public static final String filename = "filename";
        public static final String len = "len";
        public static final String uuid = "uuid";
        public static final String room = "room";
        public static final String url = "url";
    }

    // Recording and notification distinction
    public static class PushTypes {
        /**
         * Two lower-case values that do not appear in any other group of this class.
         */
        public static final String recording = "recording";
        public static final String notification = "notification";
    }

    // Message types
    public static class MessageTypes {
        /**
         * Seven message types; audio, video, image and thumbnail equal the folder-name constants
         * at the top of the class.
         */
        public static final String text = "text";
        public static final String audio = "audio";
        public static final String calllog = "calllog";
        public static final String video = "video";
        public static final String image = "image";
        public static final String thumbnail = "thumbnail";
        public static final String gift = "gift";
    }

    // Call directions
    public static class CallDirections {
        /**
         * "missed" here differs from NotificationTypes.missedCall ("missed_call").
         */
        public static final String incoming = "incoming";
        public static final String outgoing = "outgoing";
        public static final String missed = "missed";
    }

    // Call types
    public static class CallTypes {
        /**
         * publiccall, privategroupcall, privategroupcallfav, groupcall and ppvpubliccall are the
         * five keys of callTypeIconMap; any other value here, such as dropin or forwardcall, makes
         * that map's get return null.
         */
        public static final String dropin = "dropin";
        public static final String dropinState = "dropin_state";
        public static final String call = "call";
        public static final String privateGroupCallFav = "privategroupcallfav";
        public static final String privateGroupCall = "privategroupcall";
        public static final String publicCall = "publiccall";
        public static final String ppvPublicCall = "ppvpubliccall";
        public static final String forwardCall = "forwardcall";
        public static final String groupCall = "groupcall";
        /**
         * Same value as IntentExtras.acceptCall; acceptCall, rejectCall, noanswer and endCall are
         * plain lower case without underscores.
         */
        public static final String acceptCall = "acceptcall";
        public static final String rejectCall = "rejectcall";
        public static final String noanswer = "noanswer";
        public static final String endCall = "endcall";

    }
}
