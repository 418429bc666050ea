/*
 * Exposes the IOncamService binder and turns each client call into a task on one single-thread
 * executor, so the backend is never called on a binder thread and calls run one at a time. Most
 * methods wrap a MobileClientAPI call in a Request or ListRequest and pass it to answer,
 * answerList or answerDone. These run it with a fresh Bundle and turn a returned object into
 * onResult, a list into onBulkResult and a thrown exception into onError. Sign-in paths send their
 * UserInfo through loggedIn, which broadcasts onLogin to the registered listeners before the
 * caller's own onResult goes out. The SMS sign-in needs loginPhone to store phoneLoginToken before
 * loginViaSMS runs. onDestroy drops the listeners and stops the executor.
 */
package com.ixlavio.global.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.model.BlockedUserData;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend web services behind IOncamService, bound with the action
 * com.ixlavio.global.service.OncamService.BIND; it runs in the app's process. Each request runs
 * its MobileClientAPI call(s) on the service's worker thread, one request after another in the
 * order they were made, and answers through its IOncamHTTPResponse: onResult with the model
 * object (values in the Bundle), onBulkResult with a list, or onError. Requests that take a
 * leading "refresh" flag get it back as the callbacks' boolean. Session events go to the
 * registered IOncamServiceCallbacks: the session token (onOncamToken), each successful sign-in
 * (onLogin with the user's UserInfo) and session-token failures (onError).
 */
public class OncamBackgroundService extends Service {
    private static final String TAG = OncamBackgroundService.class.getSimpleName();
    public static final String ACTION_BIND = "com.ixlavio.global.service.OncamService.BIND";
    /**
     * Sent as the device type by the token, sign-up, phone sign-in and mobile-token calls;
     * v4_registerDevice and reg_gcm send the caller's own deviceType instead.
     */
    private static final String DEVICE_TYPE = "Android";
    /**
     * Items per page for the list calls that take an offset: a 1-based page p becomes offset (p -
     * 1) * 25, so page 3 asks for items 50 to 74.
     */
    private static final int PAGE_SIZE = 25;

    /**
     * Holds the clients' session listeners; RemoteCallbackList drops a listener whose process
     * dies, and it allows only one broadcast at a time, which is why notifyCallbacks locks it.
     */
    private final RemoteCallbackList<IOncamServiceCallback> callbacks = new RemoteCallbackList<IOncamServiceCallback>();
    /**
     * Every request is queued here, including session-token and push registration. With one
     * thread, a slow call delays every later one, and answers come back in request order. Once
     * onDestroy shuts it down, the executor rejects new execute calls.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The token loginPhone got for the phone number being verified; loginViaSMS sends it back. */
    private volatile String phoneLoginToken;

    /** One backend call: returns the result object (null for none) and fills extras. */
    private interface Request {
        /**
         * Anything thrown here becomes onError; whatever was put in extras is sent only with
         * onResult, never with the error.
         */
        HTTPObject run(Bundle extras) throws Exception;
    }

    /** One backend call returning a list. */
    private interface ListRequest {
        /**
         * A null list is answered as an empty array, not as an error.
         */
        List<? extends HTTPObject> run(Bundle extras) throws Exception;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every intent; the intent's action is not checked here.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, with no intent
        // redelivered.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // kill unregisters every listener first, so session events from tasks still queued on the
        // worker reach no one; shutdown then lets those queued tasks finish but refuses new ones.
        callbacks.kill();
        worker.shutdown();
        super.onDestroy();
    }

    private static MobileClientAPI api() {
        // Looked up on every call rather than kept. A request therefore uses whatever client the
        // application's session holds when the task runs on the worker, not when the request was
        // made.
        return OncamApplication.getInstance().getSession().getClientApi();
    }

    private static int userId(OncamSession session) {
        // A null session falls back to the application's current session, so methods given null
        // act for the signed-in user.
        return session != null ? session.getUserIdValue() : OncamApplication.getInstance().getSession().getUserIdValue();
    }

    private static String deviceId() {
        // Read from the application's session when the task runs, unlike the methods that take
        // their own deviceId argument.
        return OncamApplication.getInstance().getSession().getDeviceId();
    }

    private static int toInt(String s) {
        try {
            // Trims, then parses. Null, non-numeric or out-of-int-range text all land in the catch
            // and give 0. For example, " 42 " gives 42 and "abc" gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The password as the backend takes it: SHA-256, lower-case hex. */
    static String hashPassword(String password) throws Exception {
        // The UTF-8 bytes are hashed; a null password throws here, and the calling Request turns
        // that into onError.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff makes each byte 0 to 255 before formatting, so byte -1 prints as
            // ff and byte 10 as 0a. Thirty-two bytes at two digits each give a 64-character
            // string.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static Exception failure(String what) {
        // The message is what the client sees in onError; for example, failure("SMS login") reads
        // "SMS login failed".
        return new Exception(what + " failed");
    }

    /** Runs request on the worker and answers response with onResult(flag, result, extras). */
    private void answer(final IOncamHTTPResponse response, final boolean flag, final Request request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh Bundle per request, so extras never carry over from one answer into
                // another.
                Bundle extras = new Bundle();
                HTTPObject result;
                // Request failures and delivery failures are kept apart: only a failing request
                // sends onError.
                try {
                    result = request.run(extras);
                } catch (Exception e) {
                    error(response, e);
                    return;
                }
                // If onResult itself throws, for example because the client's process died, the
                // error is only logged and no onError follows.
                try {
                    // A null response still runs the request, so its server-side effects happen
                    // with no one told.
                    if (response != null) {
                        response.onResult(flag, result, extras);
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "onResult failed", e);
                }
            }
        });
    }

    /** Runs request on the worker and answers response with onBulkResult(flag, results, extras). */
    private void answerList(final IOncamHTTPResponse response, final boolean flag, final ListRequest request) {
        // Same split as answer: a failing request gives onError, while a failing onBulkResult is
        // only logged.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Bundle extras = new Bundle();
                HTTPObject[] results;
                try {
                    List<? extends HTTPObject> list = request.run(extras);
                    // The list is sent as HTTPObject[], so it is copied into an array; null
                    // becomes an empty array so the client can iterate without a check.
                    results = list == null ? new HTTPObject[0] : list.toArray(new HTTPObject[list.size()]);
                } catch (Exception e) {
                    error(response, e);
                    return;
                }
                try {
                    if (response != null) {
                        response.onBulkResult(flag, results, extras);
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "onBulkResult failed", e);
                }
            }
        });
    }

    private static void error(IOncamHTTPResponse response, Exception e) {
        // Logs only the exception's string, not its stack trace.
        Log.ERROR(TAG, "request failed: " + e);
        try {
            if (response != null) {
                // Wrapping in ParcelableException lets the failure cross the binder to the client;
                // a null response gets the log line and nothing else.
                response.onError(new ParcelableException(e));
            }
        } catch (Exception ex) {
            Log.ERROR(TAG, "onError failed", ex);
        }
    }

    /** Answers with onResult(true, null, extras) after a call that returns nothing. */
    private void answerDone(IOncamHTTPResponse response, final Runnable call) {
        // The flag is true whatever refresh argument the binder method had. Runtime exceptions
        // from call still reach onError through answer's catch.
        answer(response, true, new Request() {
            public HTTPObject run(Bundle extras) {
                call.run();
                return null;
            }
        });
    }

    private static HTTPObject required(HTTPObject result, String what) throws Exception {
        // Turns a null API result into an exception, so these calls never answer onResult with a
        // null object; for example, required(null, "settings") throws "settings failed".
        if (result == null) {
            throw failure(what);
        }
        return result;
    }

    private interface CallbackAction {
        /**
         * Declared to throw RemoteException so each listener call can be written directly;
         * notifyCallbacks catches failures per listener.
         */
        void run(IOncamServiceCallback callback) throws RemoteException;
    }

    private void notifyCallbacks(CallbackAction action) {
        // Broadcasts may not overlap on one RemoteCallbackList, so the list itself is locked for
        // the whole pass from beginBroadcast to finishBroadcast.
        synchronized (callbacks) {
            int n = callbacks.beginBroadcast();
            try {
                // A listener that throws is logged and skipped; the remaining listeners still get
                // the event.
                for (int i = 0; i < n; i++) {
                    try {
                        action.run(callbacks.getBroadcastItem(i));
                    } catch (Exception e) {
                        Log.ERROR(TAG, "service callback failed", e);
                    }
                }
            } finally {
                // finishBroadcast in finally ends the broadcast even if the loop throws; without
                // it, the next beginBroadcast would fail.
                callbacks.finishBroadcast();
            }
        }
    }

    /** Reports a signed-in user to the callbacks (onLogin) and returns it. */
    private UserInfo loggedIn(final UserInfo info) {
        // Runs inside the sign-in Request on the worker, before answer delivers, so listeners get
        // onLogin before the requester gets onResult with the same UserInfo.
        notifyCallbacks(new CallbackAction() {
            public void run(IOncamServiceCallback c) throws RemoteException {
                c.onLogin(info);
            }
        });
        // Returning the same object lets sign-in requests end with return loggedIn(info).
        return info;
    }

    /**
     * Each method runs on a binder thread and only queues work on the worker; none of them waits
     * for the backend.
     */
    private final IOncamService.Stub binder = new IOncamService.Stub() {

        @Override
        public void registerCallback(IOncamServiceCallback callback) {
            // A null listener is ignored rather than registered.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IOncamServiceCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        /**
         * Gets a session token for the user (0 before sign-in) and hands it to the callbacks
         * (onOncamToken); for a signed-in user it then fetches the user's info and reports the
         * login (onLogin). Failures go to onError.
         */
        @Override
        public void requestSessionToken(final int userId) {
            // Queued directly instead of through answer because it reports to the registered
            // listeners, not to a response object.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String token = api().getToken(userId, deviceId(), DEVICE_TYPE);
                        // An empty token, or one starting with ERROR, is treated like null. The
                        // exception text carries the server's string, e.g. "session token: null".
                        if (token == null || token.length() == 0 || token.startsWith("ERROR")) {
                            throw new Exception("session token: " + token);
                        }
                        // The token is broadcast before the user info is fetched. If that fetch
                        // then fails, listeners get onOncamToken followed by onError.
                        notifyCallbacks(new CallbackAction() {
                            public void run(IOncamServiceCallback c) throws RemoteException {
                                c.onOncamToken(token);
                            }
                        });
                        // A userId of 0 means no one is signed in yet, so only the token is
                        // requested and no onLogin follows.
                        if (userId != 0) {
                            UserInfo info = api().getUserInfo(userId, true, false);
                            if (info == null) {
                                throw failure("user info");
                            }
                            loggedIn(info);
                        }
                    } catch (final Exception e) {
                        Log.ERROR(TAG, "requestSessionToken failed: " + e);
                        notifyCallbacks(new CallbackAction() {
                            public void run(IOncamServiceCallback c) throws RemoteException {
                                c.onError(new ParcelableException(e));
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void login(final String email, final String password, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // The password is hashed before it is sent; a null UserInfo is reported with
                    // the localized invalid-login text.
                    UserInfo info = api().login(email, hashPassword(password));
                    if (info == null) {
                        // getString is the service's Context lookup, so the message follows the
                        // device language.
                        throw new Exception(getString(R.string.invalid_login_alert));
                    }
                    return loggedIn(info);
                }
            });
        }

        /** Signs up, then signs the new user in; answers with the new user's UserInfo. */
        @Override
        public void signupOncam(final String firstName, final String lastName, final String email, final String password,
                IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // Hashed once and reused for both the sign-up and the sign-in that follows it.
                    String hash = hashPassword(password);
                    // birth day, month and year are not asked for: 0
                    String answer = api().signupOncam(firstName, lastName, email, hash, "", 0, 0, 0, deviceId(),
                            DEVICE_TYPE, Locale.getDefault().toString(), OncamApplication.getDeviceTimezone());
                    // Stored before the check, but extras reach the client only on success; a
                    // failed sign-up's text comes through onError instead.
                    extras.putString("response", answer);
                    // A null answer, or one starting with ERROR, stops the request before the
                    // sign-in step.
                    if (answer == null || answer.startsWith("ERROR")) {
                        throw new Exception(answer != null ? answer : "sign-up failed");
                    }
                    // Signs in with the same email and hash so the new user is reported through
                    // onLogin like any other sign-in. If that sign-in fails, onError carries the
                    // sign-up answer.
                    UserInfo info = api().login(email, hash);
                    if (info == null) {
                        throw new Exception(answer != null ? answer : "sign-up failed");
                    }
                    return loggedIn(info);
                }
            });
        }

        /** Facebook sign-in of a user whose e-mail was asked for; the profile comes from the session. */
        @Override
        public void loginOncam(final OncamSession session, final String facebookToken, final String email,
                IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // Name, id and gender come from the session's JSON. optString gives an empty
                    // string for a missing key, and a null session or JSON gives empty strings for
                    // all four fields.
                    org.json.JSONObject profile = session != null ? session.getSessionJson() : null;
                    String first = profile != null ? profile.optString("first_name") : "";
                    String last = profile != null ? profile.optString("last_name") : "";
                    String fbId = profile != null ? profile.optString("id") : "";
                    String gender = profile != null ? profile.optString("gender") : "";
                    UserInfo info = api().checkFacebookUserAndGetInfo(email, first, last, fbId, gender, deviceId(),
                            facebookToken, DEVICE_TYPE, OncamApplication.getInstance().getVersion(),
                            Locale.getDefault().toString(), OncamApplication.getDeviceTimezone());
                    // The returned value is discarded; required only serves to throw when the
                    // server gave no user.
                    required(info, "Facebook login");
                    return loggedIn(info);
                }
            });
        }

        /** Asks for an SMS code to sign in with the phone number; the answer is in extras "token". */
        @Override
        public void loginPhone(final String phoneNumber, final String deviceId, final String countryCode,
                IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // Sends the deviceId argument, not the session's device id.
                    String token = api().loginPhone(deviceId, phoneNumber, DEVICE_TYPE, countryCode);
                    if (token == null) {
                        throw failure("phone login");
                    }
                    // Only a token without the ERROR prefix is kept for loginViaSMS, so an earlier
                    // good token survives a later failed attempt.
                    if (!token.startsWith("ERROR")) {
                        phoneLoginToken = token;
                    }
                    // An ERROR-prefixed answer is also delivered here through onResult, not
                    // onError, so the client must check the prefix itself.
                    extras.putString("token", token);
                    return null;
                }
            });
        }

        @Override
        public void loginViaSMS(final String countryCode, final String phoneNumber, final String smsCode,
                final String deviceId, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // Depends on loginPhone having run first: it sends the token loginPhone
                    // stored, or null if none has been stored yet.
                    UserInfo info = api().loginViaSMS(phoneLoginToken, phoneNumber, smsCode, deviceId, DEVICE_TYPE);
                    required(info, "SMS login");
                    return loggedIn(info);
                }
            });
        }

        /**
         * Asks for an SMS code to verify the session's phone number (its secondary token); the
         * answer is in extras "token".
         */
        @Override
        public void getMobileToken(final OncamSession session, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // session must be non-null here because getSecondaryToken is called on it
                    // directly; a null session fails the request through onError.
                    String token = api().getMobileToken(userId(session), session.getSecondaryToken(), deviceId(),
                            DEVICE_TYPE, Locale.getDefault().toString());
                    if (token == null) {
                        throw failure("mobile token");
                    }
                    extras.putString("token", token);
                    return null;
                }
            });
        }

        /** Checks the SMS code; extras "status" tells whether it was right. */
        @Override
        public void verifyMobileToken(final OncamSession session, final String token, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    // A wrong code is a false status in onResult; only an exception gives onError.
                    extras.putBoolean("status", api().verifyMobileToken(userId(session), token));
                    return null;
                }
            });
        }

        @Override
        public void isVerifyMobile(final OncamSession session, final IOncamHTTPResponse response) {
            // Bypasses answer: the verification result travels as the flag, with a null object and
            // empty extras.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean verified = api().isVerifyMobile(userId(session));
                        // Unlike answer, if onResult itself throws, the catch below also sends
                        // onError to the same response. A null response throws here and the
                        // failure is only logged.
                        response.onResult(verified, null, new Bundle());
                    } catch (Exception e) {
                        error(response, e);
                    }
                }
            });
        }

        @Override
        public void retrievePassOncam(final String email, IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    // The server's return value is ignored; onResult(true) only says the call
                    // returned.
                    api().retrievepass(email);
                }
            });
        }

        /** Signs the device's push token out on the server. */
        @Override
        public void signOutWithGCM(final OncamSession session, final String gcmToken, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    // The result is passed on unchecked, so onResult may carry null here.
                    return api().logout(userId(session), gcmToken);
                }
            });
        }

        @Override
        public void reg_gcm(final int userId, final String deviceId, final String token, final String deviceType) {
            // Sends no answer: there is no response object, and a failure is only logged.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        api().regGcm(userId, deviceId, token, deviceType);
                    } catch (Exception e) {
                        Log.ERROR(TAG, "reg_gcm failed", e);
                    }
                }
            });
        }

        /** Registers the device and its push token; extras "response" is true when accepted. */
        @Override
        public void v4_registerDevice(final int userId, final String token, final String deviceType,
                final String manufacturer, final String model, final String macAddress, final String language,
                final String country, final String deviceId, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    // Language and country are joined with an underscore, e.g. "en" and "US" give
                    // "en_US".
                    extras.putBoolean("response", api().registerDevice(userId, manufacturer, model, macAddress, token,
                            language + "_" + country, deviceId, deviceType, "1"));
                    return null;
                }
            });
        }

        @Override
        public void v4_pnMarkRead(final String token, final int status, IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().pnMarkRead(token, status);
                }
            });
        }

        @Override
        public void getProfileUserInfo(final boolean forceRefresh, final int userId, IOncamHTTPResponse response) {
            // forceRefresh is both the answer's flag and the API's refresh argument.
            answer(response, forceRefresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    return required(api().getUserInfo(userId, forceRefresh, false), "user info");
                }
            });
        }

        @Override
        public void getProfileInfo(final boolean forceRefresh, final UserInfo userInfo, IOncamHTTPResponse response) {
            answer(response, forceRefresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // With no userInfo, the signed-in user's profile is fetched. A userInfo whose
                    // id is null fails on unboxing and reaches onError.
                    int id = userInfo != null ? userInfo.getUserId().intValue() : userId(null);
                    return required(api().getDetailedProfileInfo(forceRefresh, id), "profile info");
                }
            });
        }

        @Override
        public void getProfileSettings(boolean forceRefresh, OncamSession session, final int userId,
                final String deviceId, final String pushToken, IOncamHTTPResponse response) {
            answer(response, forceRefresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // The settings are looked up by the given user, device and push token;
                    // forceRefresh only sets the answer's flag.
                    return required(api().getSettings(userId, deviceId, pushToken), "settings");
                }
            });
        }

        @Override
        public void v4_getOtherUserProfile(final int userId, final int viewerId, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    OtherUserProfileInfo info = api().getOtherUserProfile(userId, viewerId);
                    // The id goes into the error text; for example, user 7 gives "profile of user
                    // 7 failed".
                    return required(info, "profile of user " + userId);
                }
            });
        }

        /** Uploads the new profile picture; extras "newUrl" is its url. */
        @Override
        public void v4_uploadCustomerProfileImage(boolean refresh, final OncamSession session, final byte[] image,
                final String keyStore, IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    String url = api().uploadCustomerProfileImage(userId(session), image, keyStore);
                    // An empty url counts as a failed upload, the same as null.
                    if (url == null || url.length() == 0) {
                        throw failure("profile image upload");
                    }
                    extras.putString("newUrl", url);
                    return null;
                }
            });
        }

        @Override
        public void v4_uploadCustomerCanvasImage(boolean refresh, final OncamSession session, final byte[] image,
                final String keyStore, IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // Same rules as the profile image upload: a null or empty url is an error;
                    // otherwise the url goes in extras "newUrl".
                    String url = api().uploadCustomerCanvasImage(userId(session), image, keyStore);
                    if (url == null || url.length() == 0) {
                        throw failure("canvas image upload");
                    }
                    extras.putString("newUrl", url);
                    return null;
                }
            });
        }

        /** Whether others may record the user's calls (the setting is "block", so on = allowed). */
        @Override
        public void updateBlockOthersState(final OncamSession session, final boolean on, IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().setVideoRecordPrivacy(userId(session), on);
                }
            });
        }

        @Override
        public void updateFacebookSharingState(final OncamSession session, final boolean on, IOncamHTTPResponse response) {
            // Like the other setting updates that follow, the server reply is ignored and
            // onResult(true) follows once the call returns.
            answerDone(response, new Runnable() {
                public void run() {
                    api().setVideoRecordingFacebookPost(userId(session), on);
                }
            });
        }

        @Override
        public void updateTwitterSharingState(final OncamSession session, final boolean on, IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().setVideoRecordingTwitterPost(userId(session), on);
                }
            });
        }

        @Override
        public void updateYoutubeSharingState(final OncamSession session, final boolean on, IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().setVideoRecordingYoutubePost(userId(session), on);
                }
            });
        }

        @Override
        public void v4_setWhenPeopleIFollowGoOn(boolean refresh, final OncamSession session, final boolean on,
                IOncamHTTPResponse response) {
            // refresh is not passed to the API; answerDone sends true as the flag whatever refresh
            // was.
            answerDone(response, new Runnable() {
                public void run() {
                    api().setWhenPeopleIFollowGoOn(userId(session), on);
                }
            });
        }

        @Override
        public void v4_setWhenPeopleFollowMe(boolean refresh, final OncamSession session, final boolean on,
                IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().setWhenPeopleFollowMe(userId(session), on);
                }
            });
        }

        @Override
        public void v4_setWhenMyContactsCreateEvents(boolean refresh, final OncamSession session, final boolean on,
                IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().setWhenMyContactsCreateEvents(userId(session), on);
                }
            });
        }

        @Override
        public void v4_setWhenMyContactsCallMe(boolean refresh, final OncamSession session, final boolean on,
                IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().setWhenMyContactsCallMe(userId(session), on);
                }
            });
        }

        @Override
        public void v4_setWhenMyContactsTextMessageMe(boolean refresh, final OncamSession session, final boolean on,
                IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().setWhenMyContactsTextMessageMe(userId(session), on);
                }
            });
        }

        /** Follows or unfollows; extras "response" is the server's answer. */
        @Override
        public void setFollowState(final int userId, final int otherUserId, final boolean follow,
                IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    // The server's reply string is passed through as is, including null.
                    extras.putString("response", api().setFollowState(userId, otherUserId, follow));
                    return null;
                }
            });
        }

        /** Answers onResult(true) when userA follows userB. */
        @Override
        public void doesAFollowB(final int userA, final int userB, final IOncamHTTPResponse response) {
            // Same pattern as isVerifyMobile: the answer is the flag, and an onResult that throws
            // also triggers onError.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean follows = api().doesAFollowB(userA, userB);
                        response.onResult(follows, null, new Bundle());
                    } catch (Exception e) {
                        error(response, e);
                    }
                }
            });
        }

        /** One page (1-based, PAGE_SIZE long) of the user's followers, as FollowerInfo. */
        @Override
        public void getFollowersList(final boolean refresh, final int userId, OncamSession session, final int page,
                IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // Math.max treats page 0 and negative pages as page 1; page 2 becomes offset
                    // 25 with 25 items.
                    return api().getFollowersInfo(refresh, userId, (Math.max(page, 1) - 1) * PAGE_SIZE, PAGE_SIZE);
                }
            });
        }

        @Override
        public void getFollowingsList(final boolean refresh, final int userId, OncamSession session, final int page,
                IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // Same paging as the followers list, so page 4 asks for offset 75.
                    return api().getFollowingInfo(refresh, userId, (Math.max(page, 1) - 1) * PAGE_SIZE, PAGE_SIZE);
                }
            });
        }

        @Override
        public void v4_getFriendUsersList(boolean refresh, final int userId, IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    return api().getFriendUsers(userId);
                }
            });
        }

        /** People matching keyword, as a PeopleCategory. */
        @Override
        public void v4_findPeopleToList(boolean refresh, final OncamSession session, final String keyword,
                final int page, IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // page goes to the API unchanged, not converted to an offset.
                    return required(api().findPeopleToList(userId(session), keyword, page), "people search");
                }
            });
        }

        @Override
        public void v4_getPeopleList(final boolean refresh, final OncamSession session, final String query,
                final int page, IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // refresh is passed as the API's own argument here, rather than choosing
                    // between a cached and an uncached call.
                    return api().getPeopleListCached(userId(session), query, page, refresh);
                }
            });
        }

        @Override
        public void v4_getRecommendedUsers(final boolean refresh, final OncamSession session, final int page,
                IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    return required(api().getRecommendedUsers(userId(session), page, refresh), "recommended users");
                }
            });
        }

        @Override
        public void v4_blockUser(boolean refresh, final OncamSession session, final int otherUserId,
                IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) {
                    // Whatever blockUser returns is dropped; success is onResult with a null
                    // object.
                    api().blockUser(userId(session), otherUserId);
                    return null;
                }
            });
        }

        @Override
        public void v4_unblockUser(boolean refresh, final OncamSession session, final int otherUserId,
                IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) {
                    api().unblockUser(userId(session), otherUserId);
                    return null;
                }
            });
        }

        /**
         * The users this user blocked (BlockedUserData), their ids also in extras "BlockedUser"; the
         * blocked-list cache is updated with them. The same users also come as a list
         * (onBulkResult), which the notification settings read.
         */
        @Override
        public void v4_getBlockedUsersList(final boolean refresh, final int userId, int page, final IOncamHTTPResponse response) {
            // Two tasks are queued on the same response: this list first, then the BlockedUserData
            // below. On success the client gets onBulkResult followed by onResult, and each task
            // can fail on its own, so up to two onError calls are possible.
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    return api().getBlockedUsers(userId, userId);
                }
            });
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) {
                    ArrayList<String> ids = new ArrayList<String>();
                    // Fetched again rather than shared with the list task; a null result is
                    // treated as no blocked users.
                    List<BlockedUserInfo> blocked = api().getBlockedUsers(userId, userId);
                    if (blocked != null) {
                        for (BlockedUserInfo b : blocked) {
                            // Ids become strings for the Bundle and for the cache.
                            ids.add(String.valueOf(b.user_id));
                        }
                    }
                    // The cache gets a set, so duplicates collapse there, while the extras list
                    // keeps every id in server order.
                    api().updateBlockedListCache(new HashSet<String>(ids));
                    extras.putStringArrayList("BlockedUser", ids);
                    BlockedUserData data = new BlockedUserData();
                    // Copied into a new ArrayList so the result's list is never null, even when
                    // the server gave none.
                    data.blockedinfolist = new ArrayList<BlockedUserInfo>(blocked != null ? blocked : new ArrayList<BlockedUserInfo>());
                    return data;
                }
            });
        }

        @Override
        public void v4_getBlockedUnblockedUsersList(boolean refresh, final int userId, final int page,
                final String username, IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) {
                    // Returned unchecked, so a null result is answered as onResult with null.
                    return api().getBlockedUnblockedUsers(userId, page, username);
                }
            });
        }

        /** Reports inappropriate content for the chosen reason (1-based, as the report options give it). */
        @Override
        public void reportInappropriate(final OncamSession session, final int reason, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    api().reportInappropriate(userId(session), reason);
                    return null;
                }
            });
        }

        /** The ids of the users this user is hidden from ("ghost"), comma-separated in extras "response". */
        @Override
        public void gHostGetAll(final String userId, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    // The id text is trimmed and parsed as a long; null or non-numeric text throws
                    // and reaches onError.
                    extras.putString("response", api().gHostGetAll(Long.parseLong(userId.trim())));
                    return null;
                }
            });
        }

        /** Hides the user from (or shows the user to) otherUserId; extras "response" is "Ok" on success. */
        @Override
        public void gHostSetStatus(final String userId, final String otherUserId, final boolean ghost,
                IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    // Both ids must parse as longs after trimming; either failing sends onError
                    // before the server is called.
                    extras.putString("response", api().gHostSetStatus(Long.parseLong(userId.trim()),
                            Long.parseLong(otherUserId.trim()), ghost));
                    return null;
                }
            });
        }

        @Override
        public void inviteByContacts(final OncamSession session, final String phoneNumbers, final String message,
                IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().inviteByContacts(userId(session), phoneNumbers, message);
                }
            });
        }

        @Override
        public void inviteByEmail(final OncamSession session, final String emailAddresses, final String message,
                IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().inviteByEmail(userId(session), emailAddresses, message);
                }
            });
        }

        @Override
        public void markAllNotificationsAsRead(final OncamSession session, final String deviceId,
                IOncamHTTPResponse response) {
            answerDone(response, new Runnable() {
                public void run() {
                    api().markAllNotificationsAsRead(userId(session), deviceId);
                }
            });
        }

        /** One page of the signed-in user's notifications of a type, as AggregatedNotificationType. */
        @Override
        public void v4_getAggregatedNotificationsByNotificationType(String sessionId, final String notificationType,
                final int page, final int count, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // The user is the application's signed-in one, through userId(null); a null
                    // result fails with "notifications failed".
                    return required(api().getAggregatedNotificationsByNotificationType(userId(null), notificationType,
                            page, count), "notifications");
                }
            });
        }

        @Override
        public void getTopEventsList(final boolean refresh, int userId, final int page, IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // Offset paging like the followers list, page 1 being offset 0.
                    return api().getTopPeopleInfo(refresh, (Math.max(page, 1) - 1) * PAGE_SIZE, PAGE_SIZE);
                }
            });
        }

        /** The live events page (ProfileGrid); a refresh skips the cache. */
        @Override
        public void v4_getLiveEventsList(final boolean refresh, final int userId, final String query, final int page,
                IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // refresh picks the uncached call; otherwise the cached variant answers. A
                    // null result from either fails.
                    return required(refresh ? api().getLiveEventsV4(userId, query, page)
                            : api().getLiveEventsV4Cached(userId, query, page), "live events");
                }
            });
        }

        @Override
        public void v4_getUpcomingEventsList(final boolean refresh, final int userId, final String query,
                final int page, IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    return required(refresh ? api().getUpcomingEventsV4(userId, query, page)
                            : api().getUpcomingEventsV4Cached(userId, query, page), "upcoming events");
                }
            });
        }

        @Override
        public void v4_getLiveEventsListByHashtag(final boolean refresh, final int userId, final int page,
                final String hashtag, IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // As with the event pages, refresh picks the uncached call; a null list
                    // becomes an empty array, not an error.
                    return refresh ? api().getLiveEventsByHashtag(userId, page, hashtag)
                            : api().getLiveEventsByHashtagCached(userId, page, hashtag);
                }
            });
        }

        @Override
        public void v4_getUpcomingEventsListByHashtag(final boolean refresh, final int userId, final int page,
                final String hashtag, IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    return refresh ? api().getUpcomingEventsByHashtag(userId, page, hashtag)
                            : api().getUpcomingEventsByHashtagCached(userId, page, hashtag);
                }
            });
        }

        @Override
        public void v4_getMyFriendsLiveEvents(final boolean refresh, final OncamSession session, final int page,
                IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // userId(session) is read in each branch, with a null session meaning the
                    // signed-in user.
                    return refresh ? api().getMyFriendsLiveEvents(userId(session), page)
                            : api().getMyFriendsLiveEventsCached(userId(session), page);
                }
            });
        }

        @Override
        public void v4_getReplayVideos(boolean refresh, final OncamSession session, final int page,
                IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // No cached variant here: refresh only sets the answer's flag.
                    return api().getReplayVideos(userId(session), page);
                }
            });
        }

        @Override
        public void v4_findReplayVideos(final boolean refresh, final OncamSession session, final String query,
                final int page, IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    return refresh ? api().findReplayVideos(userId(session), query, page)
                            : api().findReplayVideosCached(userId(session), query, page);
                }
            });
        }

        /** A user's profile grid (ProfileGrid) from start, count items. */
        @Override
        public void v4_getProfileGrid(final boolean refresh, OncamSession session, final String userId,
                final int start, final int count, IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // The user id stays the string it was received as, and refresh is passed to
                    // the API.
                    return required(api().getProfileGrid(userId, start, count, refresh), "profile grid");
                }
            });
        }

        @Override
        public void v4_getTopHashtag(final boolean refresh, final OncamSession session, IOncamHTTPResponse response) {
            answerList(response, refresh, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    return refresh ? api().getTopHashtag(userId(session)) : api().getTopHashtagCached(userId(session));
                }
            });
        }

        @Override
        public void v4_getLiveUpcomingReplayPeopleBeforeSearch(final OncamSession session, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    return required(api().getLiveUpcomingReplayPeopleBeforeSearch(userId(session)), "search");
                }
            });
        }

        @Override
        public void v4_getLiveUpcomingReplayPeopleSearch(final OncamSession session, final String query,
                final int page, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    return required(api().getLiveUpcomingReplayPeopleSearch(userId(session), page, query), "search");
                }
            });
        }

        /** Forwards the call callId of hostUserId to userId (action e.g. "forward_call"). */
        @Override
        public void v4_callForwarding(boolean refresh, OncamSession session, final int hostUserId, final int userId,
                final String callId, final String action, IOncamHTTPResponse response) {
            answer(response, refresh, new Request() {
                public HTTPObject run(Bundle extras) {
                    // The call id is sent twice: once as an int parsed by toInt, which gives 0 for
                    // text such as "abc", and once as the original text.
                    api().callForwarding(userId, hostUserId, toInt(callId), callId, action);
                    return null;
                }
            });
        }

        /** The gifts on offer, as GiftInfo. */
        @Override
        public void v4_getGifts(String sessionToken, IOncamHTTPResponse response) {
            answerList(response, true, new ListRequest() {
                public List<? extends HTTPObject> run(Bundle extras) {
                    // Gifts are fetched for the application's signed-in user, via userId(null).
                    return api().getGifts(userId(null));
                }
            });
        }

        /** The signed-in user's gift points, in extras "GiftBalance". */
        @Override
        public void v4_getGiftBalance(String sessionToken, IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) {
                    // Goes in extras because the answer object is null.
                    extras.putInt("GiftBalance", api().getGiftBalance(userId(null)));
                    return null;
                }
            });
        }

        /** Sends a gift to the room; extras "GiftBalance" is the balance left. */
        @Override
        public void v4_sendGifts(String sessionToken, final String itemId, final String roomId,
                IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    // The reply must have at least one element, and only the last one is passed
                    // on; for example, {120, 95} gives GiftBalance 95.
                    int[] balances = api().sendGifts(userId(null), itemId, roomId);
                    if (balances == null || balances.length == 0) {
                        throw failure("sending the gift");
                    }
                    extras.putInt("GiftBalance", balances[balances.length - 1]);
                    return null;
                }
            });
        }

        /**
         * Adds bought points (skuId); extras "BalanceBeforeUpdating" and "BalanceAfterUpdating".
         */
        @Override
        public void v4_updateGiftBalance(String sessionToken, final String points, final String skuId,
                IOncamHTTPResponse response) {
            answer(response, true, new Request() {
                public HTTPObject run(Bundle extras) throws Exception {
                    int[] balances = api().updateGiftBalance(userId(null), points, skuId);
                    // Needs at least two values: the first is sent as the balance before and the
                    // second as the balance after. For example, {100, 600} gives 100 and 600; any
                    // further values are ignored.
                    if (balances == null || balances.length < 2) {
                        throw failure("updating the gift balance");
                    }
                    extras.putInt("BalanceBeforeUpdating", balances[0]);
                    extras.putInt("BalanceAfterUpdating", balances[1]);
                    return null;
                }
            });
        }
    };
}
