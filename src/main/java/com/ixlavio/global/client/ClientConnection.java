/*
 * Wraps one native call-engine connection object behind a long handle, connectionPointer. The
 * create methods fill that handle from native constructors, and the destroy methods release it and
 * reset it to 0. Most call-control methods post a task to the OSPConPoolManager pool and make the
 * native call there, while the frame, size and metadata methods call native code directly on the
 * caller's thread. The shared state is the handle, the destroyed flag set inside destroy tasks,
 * the volatile active flag cleared at once by setInactive, the transmit-video flag and three
 * recording handlers that the onRecording callbacks clear before posting. A create method has to
 * run before the other methods reach a live handle, and the methods that check destroyed do
 * nothing once a destroy task has run.
 */
package com.ixlavio.global.client;

import android.content.Context;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.network.OSPConPoolManager;
import com.ixlavio.global.ui.v5.CallEventHandler;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * This is an android native interface to a C++ object.
 */
public class ClientConnection {
    /**
     * Log tag taken from the simple class name, so it reads "ClientConnection".
     */
    private static final String TAG = ClientConnection.class.getSimpleName();

    public static final int DISCONNECTION_TRIGGER_WAIT = 1000;
    public static final int CALLER_LEFT_TOLERANCE = 5000;
    public static final int RECONNECTION_TIMEOUT = 30000;

    public static final int START_XMPP_TIMEOUT = 15000;

    public static final int OSP_CON_CHECK_INTERVAL = 30000;
    public static final int HOST_LEFT_CHK_INTERVAL_FOR_GROUPCALL = 60000;

    public static final int NO_AV_CHECK_INTERVAL = 12000;
    public static final int LMMDNV_PIP_CHECK_INTERVAL = 2000;
    public static final int FIRST_AUDIO_VIDEO_FRAME_CHECK_TIMEOUT = 20000;


    /**
     * Stored callbacks for the outstanding recording request. Whichever of onRecordingStarted,
     * onRecordingStopped or the no-argument onRecordingFailed finds its own handler first clears
     * all three before posting it, so a later callback finds null and posts nothing.
     */
    private Runnable startedGroupRecordingHandler = null;
    private Runnable stoppedGroupRecordingHandler = null;
    private Runnable failedGroupRecordingHandler = null;

    /**
     * Native handle returned by the create natives. It is 0 before any create method and after a
     * destroy task. Instance methods pass it back to native code as their first argument.
     */
    private long connectionPointer = 0;

    /**
     * Set to true only inside the posted destroy tasks, never on the caller's thread. Right after
     * a destroy method returns, this flag can therefore still read false.
     */
    private boolean destroyed = false; /// is destructor called

    /**
     * Cleared synchronously by setInactive at the start of every destroy method, so
     * waitForVideoFrame returns false at once even while the native release is still queued.
     * Because the field is volatile, threads calling waitForVideoFrame see the change without
     * locking.
     */
    private volatile boolean active = true;
    /**
     * The last transmit state this class asked the native layer for. It starts true, and the
     * transmit-video tasks use it to skip native calls that would not change anything.
     */
    private boolean isVideoTransmitted = true;

    /**
     * When isDropinService is true and the application is in its drop-in service, this returns the
     * application's service handle instead of this instance's. Otherwise it returns
     * connectionPointer, which may be 0. Example: (true, not in service) returns
     * connectionPointer.
     */
    public long getConnectionPointer(boolean isDropinService) {
        if (isDropinService && OncamApplication.getInstance().isInDropinService()) {
            return OncamApplication.getInstance().getDropinServiceConnectionPointer();
        }
        else {
            return connectionPointer;
        }
    }

    /**
     * The static wrappers call class-level natives that take no handle, so they work without any
     * connection. On an Exception they log and return a neutral value (0, false or null) instead
     * of throwing. Errors such as UnsatisfiedLinkError are not caught by this block and still
     * propagate.
     */
    public static int getCleanblackGroupDrawModeConstant() {
        Log.TRACE(TAG, "getCleanblackGroupDrawModeConstant");
        try {
            int result = staticGetCleanblackGroupDrawModeConstant();
            Log.DEBUG(TAG, "staticGetCleanblackGroupDrawModeConstant returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticGetCleanblackGroupDrawModeConstant.");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same pattern as the getter above. A failed call returns 0, which callers cannot tell apart
     * from a native result of 0.
     */
    public static int getPipGroupDrawModeConstant() {
        Log.TRACE(TAG, "getPipGroupDrawModeConstant");
        try {
            int result = staticGetPipGroupDrawModeConstant();
            Log.DEBUG(TAG, "staticGetPipGroupDrawModeConstant returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticGetPipGroupDrawModeConstant.");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the native result, or false if the native call throws an Exception. The mode is
     * passed as given, with no range check on this side.
     */
    public static boolean setGroupDrawMode(int mode) {
        Log.TRACE(TAG, "setGroupDrawMode(" + mode + ")");
        try {
            boolean result = staticSetGroupDrawMode(mode);
            Log.DEBUG(TAG, "staticSetGroupDrawMode(" + mode + ") returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticSetGroupDrawMode(" + mode + ").");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false both when the native call reports false and when it throws.
     */
    public static boolean resetGroupDrawModeCameraFrame() {
        Log.TRACE(TAG, "resetGroupDrawModeCameraFrame");
        try {
            boolean result = staticResetGroupDrawModeCameraFrame();
            Log.DEBUG(TAG, "staticResetGroupDrawModeCameraFrame returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticResetGroupDrawModeCameraFrame.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The two points go to native code in x1, y1, x2, y2 order, with no validation or reordering
     * on this side. False comes back on a native false or on an exception.
     */
    public static boolean setSelectedPoint(int x1, int y1, int x2, int y2) {
        Log.TRACE(TAG, "setSelectedPoint(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ")");
        try {
            boolean result = staticSetSelectedPoint(x1, y1, x2, y2);
            Log.DEBUG(TAG, "staticSetSelectedPoint(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ") returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticSetSelectedPoint(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ").");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The visible flag is passed straight through. False covers both a native false and an
     * exception.
     */
    public static boolean setControlButtonsVisible(boolean visible) {
        Log.TRACE(TAG, "setControlButtonsVisible(" + visible + ")");
        try {
            boolean result = staticSetControlButtonsVisible(visible);
            Log.DEBUG(TAG, "staticSetControlButtonsVisible(" + visible + ") returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticSetControlButtonsVisible(" + visible + ").");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the native list as is, which may be null, and also returns null on an exception, so
     * callers must handle null. The log prints "null" instead of a size when the list is missing.
     * countMissNumber maps to the native countMissSelfNumber parameter.
     */
    public static ArrayList<LMMD> getLmmdNv(boolean countMissNumber) {
        Log.TRACE(TAG, "getLmmdNv(" + countMissNumber + ")");
        try {
            ArrayList<LMMD> array = staticGetLmmdNv(countMissNumber);
            Log.DEBUG(TAG, "staticGetLmmdNv(" + countMissNumber + ") returned array with size == " + (array == null ? "null" : array.size()));
            return array;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticGetLmmdNv(" + countMissNumber + ").");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing if a destroy task has already run. Otherwise it starts the context-based
     * listener first, then parses callId and stores the new native handle. Long.parseLong throws
     * NumberFormatException for a null or non-numeric id such as "abc", which leaves
     * connectionPointer unchanged but the listener already started. An id of "4711" becomes 4711L.
     */
    public void createPublic(Context context, String callId) {
        UiUtils.logLn("PG: CALL-ID: createPublic: " + callId);
        if (destroyed) return;

        // Runs before the native constructor, so the handler for this context exists by the time
        // the native object is built. A listener made by an earlier create on this instance is
        // kept.
        initDelegateListener(context);

        Log.DEBUG(TAG, "createClientConnectionPublic(userInfo)");
        long callIdLong = Long.parseLong(callId);
        // Overwrites any earlier handle. This method does not release the old one, so a destroy
        // method is the path that frees it.
        connectionPointer = createClientConnectionPublic(OncamApplication.getInstance().getSession().getUserInfo(),
                                                         callIdLong, "");
        Log.DEBUG(TAG, "createClientConnectionPublic constructor returned " + connectionPointer);
    }

    /**
     * Posts the reconnect to the pool instead of calling it on the caller's thread. The handle is
     * read when the task runs, so if a destroy task ran first the handle is 0 and the reconnect is
     * skipped.
     */
    public void v5Reconnect() {
        UiUtils.logLn("ClientConnection: v5Reconnect");

        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:Reconnect") {
            @Override
            public void run() {
                UiUtils.logLn("ClientConnection: v5Reconnect: run: 0");
                // A value of 0 means no create has succeeded or a destroy task has reset the
                // handle. The native reconnect is only called with a non-zero value.
                if (connectionPointer != 0) {
                    UiUtils.logLn("ClientConnection: v5Reconnect: run: 1");
                    reconnect(connectionPointer);
                    UiUtils.logLn("ClientConnection: v5Reconnect: run: 2");
                }
            }
        });
    }

    /**
     * CallManager variant of createPrivateGroup. It has no destroyed check, so it still builds a
     * native object after a destroy task has run, and it uses the manager-based listener.
     */
    public void v5CreatePrivateGroup(CallManager manager, String callId, int [] admittedUsers) {
        UiUtils.logLn("PG: CALL-ID: createPrivateGroup: " + callId);

        initDelegateListener(manager);

        // A null or empty list becomes a one-element list holding the signed-in user's id, for
        // example null becomes {ownUserId}. This substitution also guarantees that
        // admittedUsers[0] in the log below exists.
        if (admittedUsers == null || admittedUsers.length == 0) {
            Log.WARNING(TAG, "empty admitted users array");
            admittedUsers = new int [] { OncamApplication.getInstance().getSession().getUserId() };
        }
        Log.DEBUG(TAG, "createClientConnectionPrivateGroup(userInfo, admitted), number of admitted users: " + admittedUsers.length + ", first userId: " + admittedUsers [0]);
        // A NumberFormatException here leaves the earlier handle in place, but the listener above
        // is already started.
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createClientConnectionPrivateGroup(OncamApplication.getInstance().getSession().getUserInfo(),
                                                               callIdLong, admittedUsers, "");
        Log.DEBUG(TAG, "createClientConnectionPrivateGroup constructor returned " + connectionPointer);
    }

    /**
     * CallManager variant of createPublic. It uses the same native constructor and arguments, but
     * has no destroyed check and uses the manager-based listener.
     */
    public void v5CreatePublic(CallManager manager, String callId) {
        UiUtils.logLn("PG: CALL-ID: createPublic: " + callId);

        initDelegateListener(manager);

        Log.DEBUG(TAG, "createClientConnectionPublic(userInfo)");
        long callIdLong = Long.parseLong(callId);
        UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5CreatePublic: before createClientConnectionPublic");
        connectionPointer = createClientConnectionPublic(OncamApplication.getInstance().getSession().getUserInfo(),
                                                         callIdLong, "");
        UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5CreatePublic: after createClientConnectionPublic");
        Log.DEBUG(TAG, "createClientConnectionPublic constructor returned " + connectionPointer);
    }

    /**
     * Context variant. It returns at once if a destroy task has run; otherwise it follows the same
     * steps as v5CreatePrivateGroup with the context-based listener.
     */
    public void createPrivateGroup(Context context, String callId, int [] admittedUsers) {
        UiUtils.logLn("PG: CALL-ID: createPrivateGroup: " + callId);
        if (destroyed) return;

        initDelegateListener(context);

        // Same substitution as in v5CreatePrivateGroup: a null or empty list becomes the caller's
        // own user id alone.
        if (admittedUsers == null || admittedUsers.length == 0) {
            Log.WARNING(TAG, "empty admitted users array");
            admittedUsers = new int [] { OncamApplication.getInstance().getSession().getUserId() };
        }
        Log.DEBUG(TAG, "createClientConnectionPrivateGroup(userInfo, admitted), number of admitted users: " + admittedUsers.length + ", first userId: " + admittedUsers [0]);
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createClientConnectionPrivateGroup(OncamApplication.getInstance().getSession().getUserInfo(),
                                                               callIdLong, admittedUsers, "");
        Log.DEBUG(TAG, "createClientConnectionPrivateGroup constructor returned " + connectionPointer);
    }

    /**
     * Builds the native object for a drop-in or private one-to-one call tied to hostContactId. It
     * is skipped after a destroy task, and callId must parse as a long.
     */
    public void createDropinOrPrivateOneToOne(Context context, String callId, int hostContactId) {
        UiUtils.logLn("PG: CALL-ID: createDropinOrPrivateOneToOne: " + callId);
        if (destroyed) return;

        initDelegateListener(context);

        Log.DEBUG(TAG, "createClientConnectionDropinOrPrivateOneToOne(userInfo, " + hostContactId + ")");
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createClientConnectionDropinOrPrivateOneToOne(OncamApplication.getInstance().getSession().getUserInfo(),
                                                                          callIdLong, hostContactId, "");
        Log.DEBUG(TAG, "createClientConnectionDropinOrPrivateOneToOne constructor returned " + connectionPointer);
    }

    /**
     * Calls the native reconnect directly on the caller's thread, unlike v5Reconnect, which posts
     * it. It does nothing while the handle is 0.
     */
    public void triggerReconnection(){
        if (connectionPointer != 0) {
            reconnect(connectionPointer);
        }
    }

    /**
     * Builds a guest-side native object, with isPGStream passed in the native isHostConenctedToPG
     * slot. It is skipped after a destroy task, and callId must parse as a long.
     */
    public void createGuest(Context context, String callId, String guestId, int contactId, boolean isPGStream) {
        UiUtils.logLn("PG: CALL-ID: createGuest: " + callId);
        if (destroyed) return;

        initDelegateListener(context);

        Log.DEBUG(TAG, "createClientConnectionGuest(userInfo, " + guestId + ", " + contactId + ", " + isPGStream + ")");
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createClientConnectionGuest(OncamApplication.getInstance().getSession().getUserInfo(),
                                                        callIdLong, isPGStream, guestId, contactId);
        Log.DEBUG(TAG, "createClientConnectionGuest constructor returned " + connectionPointer);
    }

    /**
     * Creates the host side of a one-to-one call and is skipped after a destroy task. callId must
     * parse as a long, and the returned handle replaces any earlier one.
     */
    public void createHostConnectionForOne2One(Context context, String callId, int remoteVideo, String liveUserName, boolean isPGStreams) {
        UiUtils.logLn("PG: CALL-ID: createConnectionForOne2One: " + callId);
        if (destroyed) return;

        initDelegateListener(context);

        Log.DEBUG(TAG, "createConnectionForOne2One(userInfo, " + callId + ", " + remoteVideo + ", " + liveUserName + ", " + isPGStreams + ")");
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createHostConnectionForOne2One(OncamApplication.getInstance().getSession().getUserInfo(), callIdLong, remoteVideo, liveUserName, isPGStreams);
        Log.DEBUG(TAG, "createConnectionForOne2One constructor returned " + connectionPointer);
    }

    /**
     * Creates the guest side of a one-to-one call, identified by guestId and contactId. It is
     * skipped after a destroy task.
     */
    public void createGuestConnectionForOne2One(Context context, String callId, String guestId, int contactId) {

        UiUtils.logLn("PG: CALL-ID: createGuestConnectionForOne2One: " + callId);
        if (destroyed) return;

        initDelegateListener(context);

        Log.DEBUG(TAG, "createGuestConnectionForOne2One(userInfo, " + callId + ", " + guestId + ", " + contactId + ")");
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createGuestConnectionForOne2One(OncamApplication.getInstance().getSession().getUserInfo(),
                                                            callIdLong, guestId, contactId);
        Log.DEBUG(TAG, "createGuestConnectionForOne2One constructor returned " + connectionPointer);
    }

    /**
     * Creates a guest connection for a group call, passing the flags and ids to the native
     * constructor in signature order. It is skipped after a destroy task.
     */
    public void createGuestConnectionForGroup(Context context, String callId, boolean isHostOnline, String guestId
        , int contactId, boolean isAudioOnly, boolean isIntegretedPGStream) {

        UiUtils.logLn("PG: CALL-ID: createClientGuestConnectionForGroup: " + callId);
        if (destroyed) return;

        initDelegateListener(context);

        Log.DEBUG(TAG, "createClientGuestConnectionForGroup(userInfo, " + callId + ", " + isHostOnline + ", " + guestId + ", " + contactId + " , " + isAudioOnly + " , " + isIntegretedPGStream + ")");
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createGuestConnectionForGroup(OncamApplication.getInstance().getSession().getUserInfo(),
                                                          callIdLong, isHostOnline, guestId, contactId , isAudioOnly , isIntegretedPGStream);
        Log.DEBUG(TAG, "createClientGuestConnectionForGroup constructor returned " + connectionPointer);
    }

    /**
     * CallManager variant of createGuestConnectionForGroup, without the destroyed check.
     */
    public void v5CreateGuestConnectionForGroup(CallManager manager, String callId, boolean isHostOnline, String guestId
            , int contactId, boolean isAudioOnly, boolean isIntegretedPGStream) {

        UiUtils.logLn("PG: CALL-ID: createClientGuestConnectionForGroup: " + callId);

        initDelegateListener(manager);

        Log.DEBUG(TAG, "createClientGuestConnectionForGroup(userInfo, " + callId + ", " + isHostOnline + ", " + guestId + ", " + contactId + " , " + isAudioOnly + " , " + isIntegretedPGStream + ")");
        long callIdLong = Long.parseLong(callId);
        connectionPointer = createGuestConnectionForGroup(OncamApplication.getInstance().getSession().getUserInfo(),
                callIdLong, isHostOnline, guestId, contactId , isAudioOnly , isIntegretedPGStream);
        Log.DEBUG(TAG, "createClientGuestConnectionForGroup constructor returned " + connectionPointer);
    }

    /**
     * Clears active at once, then posts the release. The task body runs only once: a second
     * destroy finds destroyed already true and returns. The task stops the listener, calls the
     * native destructor only for a non-zero handle, then zeroes the handle and sets destroyed. If
     * the native call throws, the assignments after it are skipped, so destroyed stays false and
     * onException only logs.
     */
    public void destroy(final boolean triggerCallDisconnect) {
        setInactive();
        Log.DEBUG(TAG, "destroying client connection");

        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:destroy") {
            @Override
            public void run() {
                if (destroyed) return;

                // The listener is stopped before the native object is released. The field itself
                // is left set after stop().
                if (oncamCCListener != null)
                    oncamCCListener.stop();

                Log.DEBUG(TAG, "calling destructor of " + connectionPointer + ", isSelfEnded? " + triggerCallDisconnect);
                if (0L != connectionPointer) {
                    destroyClientConnection(connectionPointer, triggerCallDisconnect);
                }
                // Zeroed after the native call, so later handle checks in v5Reconnect and
                // triggerReconnection skip the released object.
                connectionPointer = 0;

                destroyed = true;
                Log.DEBUG(TAG, "destructor returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to destroy client connection.");
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Like destroy, but with a completion, and its task neither checks destroyed nor stops the
     * listener. A second call finds the handle already 0, skips the native destructor and sets
     * destroyed again. The completion is run from the task's onComplete hook; a null completion
     * means nothing runs.
     */
    public void v5Destroy(final Runnable completion, final boolean triggerCallDisconnect) {
        setInactive();
        Log.DEBUG(TAG, "destroying client connection");

        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:destroy") {
            @Override
            public void run() {

                Log.DEBUG(TAG, "calling destructor of " + connectionPointer + ", isSelfEnded? " + triggerCallDisconnect);
                // Guards repeated calls and calls made before any create: with a handle of 0, no
                // native destructor is called.
                if (0L != connectionPointer) {
                    UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5Destroy: before destroyClientConnection");
                    destroyClientConnection(connectionPointer, triggerCallDisconnect);
                    UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5Destroy: after  destroyClientConnection");
                }
                connectionPointer = 0;

                destroyed = true;
                Log.DEBUG(TAG, "destructor returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to destroy client connection.");
                throwable.printStackTrace();
            }

            // The Throwable argument is ignored, so the completion runs whenever the hook is
            // called, whatever its value.
            @Override
            public void onComplete(final Throwable throwable) {
                if (completion != null) completion.run();
            }
        });
    }

    /**
     * Same flow as v5Destroy, but releases through destroyClientConnectionCLNC. The listener is
     * not stopped and destroyed is not checked first.
     */
    public void v5DestroyDueToCLNC(final Runnable completion, final boolean triggerCallDisconnect) {
        setInactive();
        Log.DEBUG(TAG, "destroying client connection");

        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:destroy") {
            @Override
            public void run() {

                Log.DEBUG(TAG, "calling destructor of " + connectionPointer + ", isSelfEnded? " + triggerCallDisconnect);
                if (0L != connectionPointer) {
                    UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5DestroyDueToCLNC: before destroyClientConnectionCLNC");
                    destroyClientConnectionCLNC(connectionPointer, triggerCallDisconnect);
                    UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5DestroyDueToCLNC: after  destroyClientConnectionCLNC");
                }
                connectionPointer = 0;

                destroyed = true;
                Log.DEBUG(TAG, "destructor returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to destroy client connection.");
                throwable.printStackTrace();
            }

            @Override
            public void onComplete(final Throwable throwable) {
                if (completion != null) completion.run();
            }
        });
    }

    /**
     * Same flow as v5Destroy, but releases through destroyAndReleaseClientConnection and stops the
     * listener first, as destroy does.
     */
    public void v5DestroyAndRelease(final Runnable completion, final boolean triggerCallDisconnect) {
        setInactive();
        Log.DEBUG(TAG, "destroying client connection");

        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:destroy") {
            @Override
            public void run() {

                if (oncamCCListener != null) {
                    oncamCCListener.stop();
                }

                Log.DEBUG(TAG, "calling destructor of " + connectionPointer + ", isSelfEnded? " + triggerCallDisconnect);
                if (0L != connectionPointer) {
                    UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5DestroyAndRelease: before destroyAndReleaseClientConnection");
                    destroyAndReleaseClientConnection(connectionPointer, triggerCallDisconnect);
                    UiUtils.logLn("PG: OSP_DISCONNECT_TIME_ISSUE: ClientConnection: v5DestroyAndRelease: after  destroyAndReleaseClientConnection");
                }
                connectionPointer = 0;

                destroyed = true;
                Log.DEBUG(TAG, "destructor returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to destroy client connection.");
                throwable.printStackTrace();
            }

            @Override
            public void onComplete(final Throwable throwable) {
                if (completion != null) completion.run();
            }
        });
    }

    /**
     * Posts the native invite and skips it if a destroy task has run by the time this task runs.
     * The native return value is discarded, so only exceptions reach onException, which logs them.
     */
    public void inviteUser(final String userName) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:inviteUser") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "inviteUser(" + userName + ")");
                inviteUser(connectionPointer, userName);
                Log.DEBUG(TAG, "inviteUser(" + userName + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to inviteUser.");
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Same as inviteUser but without the destroyed check, so after a destroy task the native call
     * receives a handle of 0.
     */
    public void v5InviteUser(final String userName) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:inviteUser") {
            @Override
            public void run() {

                Log.DEBUG(TAG, "inviteUser(" + userName + ")");
                inviteUser(connectionPointer, userName);
                Log.DEBUG(TAG, "inviteUser(" + userName + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to inviteUser.");
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Same as removeUser but without the destroyed check, so after a destroy task the native call
     * receives a handle of 0.
     */
    public void v5RemoveUser(final String userName) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:removeUser") {
            @Override
            public void run() {

                Log.DEBUG(TAG, "removeUser(" + userName + ")");
                removeUser(connectionPointer, userName);
                Log.DEBUG(TAG, "removeUser(" + userName + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to removeUser.");
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Posts the native removal and skips it after a destroy task. The native result is discarded.
     */
    public void removeUser(final String userName) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:removeUser") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "removeUser(" + userName + ")");
                removeUser(connectionPointer, userName);
                Log.DEBUG(TAG, "removeUser(" + userName + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to removeUser.");
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Starts without handlers. With no started handler stored, the single-outstanding check in the
     * five-argument overload never refuses, so repeated calls each post a native start.
     */
    public void startRecordingClient(String localFileName, String remoteFileName, int duration){
        startRecordingClient(localFileName,remoteFileName,duration, null, null);
    }

    /**
     * Only one start can be outstanding. If a previous start handler is still stored, this call's
     * own failure handler is posted once and the call returns. The stored handlers are kept, and
     * no native start is posted.
     */
    public void startRecordingClient(final String localFileName, final String remoteFileName, final int duration
        , final Runnable startedRecordingHandler, final Runnable failedRecordingHandler) {
        if (startedGroupRecordingHandler != null) {
            onRecordingFailed(failedRecordingHandler);
            return;
        }
        // Stored on the caller's thread before the task runs. If the task later returns early
        // because of destroyed, a non-null started handler stays stored, and every later start is
        // refused until a callback clears it.
        startedGroupRecordingHandler = startedRecordingHandler;
        failedGroupRecordingHandler = failedRecordingHandler;

        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:startRecordingClient") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "startRecordingClient");
                Log.DEBUG(TAG, "startRecordingClient localfilename = " + localFileName +" remotefilename=" + remoteFileName);
                startRecordingClient(connectionPointer, localFileName, remoteFileName, duration);
                Log.DEBUG(TAG, "startRecordingClient returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to startRecordingClient.");
                throwable.printStackTrace();
                // The no-argument overload fires the stored failure handler and clears all three
                // handlers, which lets the next start proceed.
                onRecordingFailed();
            }
        });
    }

    /**
     * Stops without a handler, which also replaces any stop handler set by an earlier call with
     * null.
     */
    public void stopRecordingClient(){
        stopRecordingClient(null);
    }

    public void stopRecordingClient(final Runnable stopRecordingHandler) {
        // Replaces any stored stop handler at once, before the task runs. onRecordingStopped posts
        // it later.
        stoppedGroupRecordingHandler = stopRecordingHandler;
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:stopRecordingClient") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "stopRecordingClient");
                // The native result is only logged.
                int temp = stopRecordingClient(connectionPointer) ;
                UiUtils.logLn("PM : GROPRECORDING : Stop " + temp);
                Log.DEBUG(TAG, "stopRecordingClient returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to stopRecordingClient.");
                throwable.printStackTrace();
                // A stop failure fires the failure handler, not the stop handler, and clears all
                // three.
                onRecordingFailed();
            }
        });
    }

    /**
     * Returns the flag as last set by the transmit tasks. A change still queued in the pool is not
     * reflected yet.
     */
    public boolean isVideoTransmitted() {
        return isVideoTransmitted;
    }

    public void startTransmitVideo() {
        startTransmitVideo(null);
    }

    /**
     * Posts the change and always reports back through the callback on the CALLBACK async thread,
     * not on the caller's thread. The result is false with an exception once a destroy task has
     * run, and true otherwise, including when video was already being sent. A null callback means
     * the outcome is dropped.
     */
    public void startTransmitVideo(final ErrorCallback callback) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:startTransmitVideo") {
            @Override
            public void run() {

                if (destroyed) {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(false, new Exception("Operation is declained because we close this connection"));
                            }
                        }
                    });
                } else {
                    // Calls native code only on a real change: if the flag is already true, there
                    // is no native call and success is still reported. The flag is set after the
                    // native call, so a throw leaves it false.
                    if (!isVideoTransmitted) {
                        changeTransmitVideoState(connectionPointer, true);
                        isVideoTransmitted = true;
                    }

                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(true, null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(final Throwable throwable) {
                // The task's Throwable is wrapped in a new Exception and passed to the callback
                // with false.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, new Exception(throwable));
                        }
                    }
                });
            }
        });
    }

    public void stopTransmitVideo() {
        stopTransmitVideo(null);
    }

    /**
     * Unlike stopTransmitVideo, this calls the native layer even when the flag is already false.
     * It also sets the flag before the native call, so the flag reads false even if that call
     * throws. It is skipped after a destroy task, and errors are only printed.
     */
    public void forceStopVideo() {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:forceStopVideo") {
            @Override
            public void run() {
                if (destroyed) return;

                isVideoTransmitted = false;
                changeTransmitVideoState(connectionPointer, false);
            }

            @Override
            public void onException(final Throwable throwable) throws RuntimeException {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Mirror of startTransmitVideo. It stops natively only when the flag is true and reports
     * success even when video was already stopped. It reports false with an exception after a
     * destroy task or a task error.
     */
    public void stopTransmitVideo(final ErrorCallback callback) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:stopTransmitVideo") {
            @Override
            public void run() {
                if (destroyed) {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(false, new Exception("Operation is declained because we close this connection"));
                            }
                        }
                    });
                } else {
                    // The flag is cleared after the native call, so a throw leaves it true and the
                    // callback receives false.
                    if (isVideoTransmitted) {
                        changeTransmitVideoState(connectionPointer, false);
                        isVideoTransmitted = false;
                    }

                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(true, null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(final Throwable throwable) {
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, new Exception(throwable));
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the given handler on the CALLBACK thread without reading or clearing the stored
     * handlers. startRecordingClient uses it to refuse a second start. A null handler posts
     * nothing.
     */
    public synchronized void onRecordingFailed(final Runnable failedGroupRecordingHandler) {
        if (failedGroupRecordingHandler != null) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                @Override
                public void run() {
                    if (failedGroupRecordingHandler != null) {
                        failedGroupRecordingHandler.run();
                    }
                }
            });
        }
    }

    /**
     * Under this instance's lock, takes a snapshot of the stored failure handler, clears all three
     * stored handlers, then posts the snapshot. A second call finds null and posts nothing, so a
     * stored handler runs at most once. With no failure handler stored, the started and stop
     * handlers are left in place.
     */
    public synchronized void onRecordingFailed() {
        if (failedGroupRecordingHandler != null) {
            final Runnable failedGroupRecordingHandler = this.failedGroupRecordingHandler;

            startedGroupRecordingHandler = null;
            stoppedGroupRecordingHandler = null;
            this.failedGroupRecordingHandler = null;

            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                @Override
                public void run() {
                    if (failedGroupRecordingHandler != null) {
                        failedGroupRecordingHandler.run();
                    }
                }
            });
        }
    }

    /**
     * Fires only when a stop handler is stored. Because it clears all three handlers, a failure
     * reported afterwards posts nothing.
     */
    public synchronized void onRecordingStopped() {
        if (stoppedGroupRecordingHandler != null) {
            final Runnable stoppedGroupRecordingHandler = this.stoppedGroupRecordingHandler;

            startedGroupRecordingHandler = null;
            this.stoppedGroupRecordingHandler = null;
            failedGroupRecordingHandler = null;

            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                @Override
                public void run() {
                    if (stoppedGroupRecordingHandler != null) {
                        stoppedGroupRecordingHandler.run();
                    }
                }
            });
        }
    }

    /**
     * Fires only when a started handler is stored, and also clears the stop and failure handlers.
     * A handler given to stopRecordingClient before this fires is therefore dropped without
     * running.
     */
    public synchronized void onRecordingStarted() {
        if (startedGroupRecordingHandler != null) {
            final Runnable startedGroupRecordingHandler = this.startedGroupRecordingHandler;

            this.startedGroupRecordingHandler = null;
            stoppedGroupRecordingHandler = null;
            failedGroupRecordingHandler = null;

            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable() {
                @Override
                public void run() {
                    if (startedGroupRecordingHandler != null) {
                        startedGroupRecordingHandler.run();
                    }
                }
            });
        }
    }


    /**
     * Starts a group recording with no failure handler, which replaces any stored failure handler
     * with null.
     */
    public void startGroupRecording(final String filename) {
        startGroupRecording(filename,null);
    }


    public void startGroupRecording(final String filename, final Runnable failedGroupRecordingHandler) {
        // Only the failure handler is set here. The started handler is left as is, so
        // onRecordingStarted posts whatever startRecordingClient stored, if anything.
        this.failedGroupRecordingHandler = failedGroupRecordingHandler;
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:startGroupRecording") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "startGroupRecording(" + filename + ")");
                // The native result is only logged.
                int temp =  startGroupRecording(connectionPointer, filename);
                UiUtils.logLn("PM : GROPRECORDING : Start " + temp);
                Log.DEBUG(TAG, "startGroupRecording(" + filename + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to startGroupRecording(" + filename + ").");
                throwable.printStackTrace();
                onRecordingFailed();
            }
        });
    }


    /**
     * Posts the native stop for filename and skips it after a destroy task. A task error fires the
     * stored failure handler and clears all three handlers.
     */
    public void stopGroupRecording(final String filename) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:stopGroupRecording") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "stopGroupRecording(" + filename + ")");
                stopGroupRecording(connectionPointer, filename);
                Log.DEBUG(TAG, "stopGroupRecording(" + filename + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to stopGroupRecording(" + filename + ").");
                throwable.printStackTrace();
                onRecordingFailed();
            }
        });
    }


    /**
     * Posts the native cancel for filename and skips it after a destroy task. Task errors go to
     * onRecordingFailed, as in the other recording calls.
     */
    public void cancelGroupRecording(final String filename) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:cancelGroupRecording") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "cancelGroupRecording(" + filename + ")");
                cancelGroupRecording(connectionPointer, filename);
                Log.DEBUG(TAG, "cancelGroupRecording(" + filename + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to cancelGroupRecording(" + filename + ").");
                throwable.printStackTrace();
                onRecordingFailed();
            }
        });
    }


    /**
     * Posts the native makePublic and skips it after a destroy task. The result is discarded and
     * errors are only logged.
     */
    public void makePublic() {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:makePublic") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "makePublic");
                makePublic(connectionPointer);
                Log.DEBUG(TAG, "makePublic returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to makePublic.");
                throwable.printStackTrace();
            }
        });

    }


    /**
     * Runs on the caller's thread, not the pool, and does not check destroyed. It returns true
     * only when the native call returns 0, for example 0 gives true and -1 gives false. A null or
     * empty list logs an error and returns false without calling native code, and so does an
     * Exception.
     */
    public boolean updateRoom(int[] admittedList) {
        try {
            if (admittedList == null || admittedList.length == 0) {
                Log.ERROR(TAG, "invalid admitted users array");

            } else {
                Log.DEBUG(TAG, "updateRoom (number of admitted users: " + admittedList.length + ", first userId: " + admittedList [0] + ")");
                int res = updateRoom(connectionPointer, admittedList);
                Log.DEBUG(TAG, "updateRoom returned " + res);
                return 0 == res;
            }

        } catch (Exception e) {
            Log.ERROR(TAG, "Exception trying to updateRoom.");
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Posts the native title change and skips it after a destroy task. The result is discarded.
     */
    public void setRoomTitle(final String title) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:setRoomTitle") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "setRoomTitle(" + title + ")");
                setRoomTitle(connectionPointer, title);
                Log.DEBUG(TAG, "setRoomTitle(" + title + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to setRoomTitle(" + title + ").");
                throwable.printStackTrace();
            }
        });
    }


    /**
     * Posts the native makeVisible and skips it after a destroy task. The result is discarded and
     * errors are only logged.
     */
    public void makeVisible() {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:makeVisible") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "makeVisible");
                makeVisible(connectionPointer);
                Log.DEBUG(TAG, "makeVisible returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to makeVisible.");
                throwable.printStackTrace();
            }
        });
    }


    /**
     * Posts the native enableAudioOnly and skips it after a destroy task. Errors are only logged.
     */
    public void enableAudioOnly() {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:enableAudioOnly") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "enableAudioOnly");
                enableAudioOnly(connectionPointer);
                Log.DEBUG(TAG, "enableAudioOnly returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to enableAudioOnly.");
                throwable.printStackTrace();
            }
        });

    }


    /**
     * Posts the native disableAudioOnly and skips it after a destroy task. Errors are only logged.
     */
    public void disableAudioOnly() {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:enableAudioOnly") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "disableAudioOnly");
                disableAudioOnly(connectionPointer);
                Log.DEBUG(TAG, "disableAudioOnly returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to disableAudioOnly.");
                throwable.printStackTrace();
            }
        });

    }


    /**
     * The seconds value goes to native code unchecked. The call is skipped after a destroy task.
     */
    public void forceAudioOnlyPublishing(final int seconds) {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:forceAudioOnlyPublishing") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "forceAudioOnlyPublishing(" + seconds + ")");
                forceAudioOnlyPublishing(connectionPointer, seconds);
                Log.DEBUG(TAG, "forceAudioOnlyPublishing(" + seconds + ") returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to forceAudioOnlyPublishing(" + seconds + ").");
                throwable.printStackTrace();
            }
        });

    }


    /**
     * Posts the native forceAudioVideoPublishing and skips it after a destroy task.
     */
    public void forceAudioVideoPublishing() {
        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("ClientConnection:forceAudioVideoPublishing") {
            @Override
            public void run() {
                if (destroyed) return;

                Log.DEBUG(TAG, "forceAudioVideoPublishing");
                forceAudioVideoPublishing(connectionPointer);
                Log.DEBUG(TAG, "forceAudioVideoPublishing returned");
            }

            @Override
            public void onException(final Throwable throwable) {
                Log.ERROR(TAG, "Exception trying to forceAudioVideoPublishing.");
                throwable.printStackTrace();
            }
        });

    }

    /** android functions */
    public void saveFirstVideoFrame(String id) {
        // This and the following pass-throughs, apart from waitForVideoFrame, call native code
        // directly on the caller's thread with the current handle. They have no destroyed or
        // active check, so before a create or after a destroy task they pass 0.
        saveFirstVideoFrame(connectionPointer, id);
    }

    public void dataBufferChanged(int iDataBuffer, int iDataLen, boolean isEncrypted, long iKey,
                                  long iAlternative, boolean isH264, boolean currentVersion) {
        // Forwards all buffer details to the public native overload, with this instance's handle
        // put first.
        dataBufferChanged(connectionPointer, iDataBuffer, iDataLen, isEncrypted, iKey, iAlternative, isH264, currentVersion);
    }

    public int sendVideoFrame(byte[] SPS, int SPSLength, int PPSLength, boolean IsKeyFrame,
                              long mNtpTime, long mNtpTimestamp, boolean KeyFrameBegin, boolean KeyFrameEnd) {
        // Returns the native result unchanged. sendVideoFrameServicePointer is the variant that
        // uses the drop-in service handle.
        return sendVideoFrame(connectionPointer, SPS, SPSLength, PPSLength, IsKeyFrame, mNtpTime, mNtpTimestamp, KeyFrameBegin, KeyFrameEnd);
    }

    public int sendDroppinVideoFrame(byte[] SPS, int SPSLength, int PPSLength, boolean IsKeyFrame,
                                     long mNtpTime, long mNtpTimestamp, boolean KeyFrameBegin, boolean KeyFrameEnd) {
        // Uses this instance's handle. sendVideoFrameServicePointer sends the same kind of frame
        // through the application's drop-in service handle instead.
        return sendDroppinVideoFrame(connectionPointer, SPS, SPSLength, PPSLength, IsKeyFrame, mNtpTime, mNtpTimestamp, KeyFrameBegin, KeyFrameEnd);
    }

    /**
     * Returns the native width for the current handle as is.
     */
    public int videoWidth() {
        return videoWidth(connectionPointer);
    }

    /**
     * Returns the native height for the current handle as is.
     */
    public int videoHeight() {
        return videoHeight(connectionPointer);
    }

    /**
     * Returns 0 when the native call throws, which cannot be told apart from a frame id of 0.
     */
    public int getFrameId() {
        Log.TRACE(TAG, "getFrameId");
        try {
            int result = getFrameId(connectionPointer);
            Log.DEBUG(TAG, "getFrameId returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling getFrameId.");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * False covers both "no metadata" and a native exception.
     */
    public boolean metadataPresent() {
        Log.TRACE(TAG, "metadataPresent");
        try {
            boolean result = metadataPresent(connectionPointer);
            Log.DEBUG(TAG, "metadataPresent returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataPresent.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This getter and the five below it return -1 on an Exception, and otherwise pass the native
     * value through.
     */
    public int metadataOutputWidth() {
        Log.TRACE(TAG, "metadataOutputWidth");
        try {
            int result = metadataOutputWidth(connectionPointer);
            Log.DEBUG(TAG, "metadataOutputWidth returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataOutputWidth.");
            e.printStackTrace();
            return -1;
        }
    }

    public int metadataOutputHeight() {
        Log.TRACE(TAG, "metadataOutputHeight");
        try {
            int result = metadataOutputHeight(connectionPointer);
            Log.DEBUG(TAG, "metadataOutputHeight returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataOutputHeight.");
            e.printStackTrace();
            return -1;
        }
    }

    public int metadataTileX() {
        Log.TRACE(TAG, "metadataTileX");
        try {
            int result = metadataTileX(connectionPointer);
            Log.DEBUG(TAG, "metadataTileX returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileX.");
            e.printStackTrace();
            return -1;
        }
    }

    public int metadataTileY() {
        Log.TRACE(TAG, "metadataTileY");
        try {
            int result = metadataTileY(connectionPointer);
            Log.DEBUG(TAG, "metadataTileY returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileY.");
            e.printStackTrace();
            return -1;
        }
    }

    public int metadataTileWidth() {
        Log.TRACE(TAG, "metadataTileWidth");
        try {
            int result = metadataTileWidth(connectionPointer);
            Log.DEBUG(TAG, "metadataTileWidth returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileWidth.");
            e.printStackTrace();
            return -1;
        }
    }

    public int metadataTileHeight() {
        Log.TRACE(TAG, "metadataTileHeight");
        try {
            int result = metadataTileHeight(connectionPointer);
            Log.DEBUG(TAG, "metadataTileHeight returned " + result);
            return result;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileHeight.");
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Checks active first, so once setInactive has run no new native wait starts with a handle
     * that a destroy task is about to release; false is returned instead. A wait already inside
     * native code is not interrupted here.
     */
    public boolean waitForVideoFrame() {
        if (active) {
            return waitForVideoFrame(connectionPointer);
        } else {
            return false;
        }
    }

    /**
     * Has no active check, unlike waitForVideoFrame. The native return value is dropped.
     */
    public void recvVideoFrame(long buffPtr, int iWidth, int iHeight, boolean isFullScreen, boolean ignoreFrame, float scaleX, float scaleY) {
        recvVideoFrame(connectionPointer, buffPtr, iWidth, iHeight, isFullScreen, ignoreFrame, scaleX, scaleY);
    }

    /**
     * Public native that takes no connection handle.
     */
    public native int drawVideoFrame(byte[] SPS, int SPSLength, int PPSLength, boolean IsKeyFrame, int buffPtr);

    /**
     * The private natives below take the handle as their first argument. The public wrappers
     * supply either connectionPointer or the drop-in service handle.
     */
    private native int saveFirstVideoFrame(long connectionPointer, String id);

    public native void dataBufferChanged(long connectionPointer, int iDataBuffer, int iDataLen, boolean isEncrypted, long iKey,
                                         long iAlternative, boolean isH264, boolean currentVersion);

    private native int sendVideoFrame(long connectionPointer, byte[] SPS, int SPSLength, int PPSLength, boolean IsKeyFrame,
                                      long mNtpTime, long mNtpTimestamp, boolean KeyFrameBegin, boolean KeyFrameEnd);

    private native int sendDroppinVideoFrame(long connectionPointer, byte[] SPS, int SPSLength, int PPSLength, boolean IsKeyFrame,
                                             long mNtpTime, long mNtpTimestamp, boolean KeyFrameBegin, boolean KeyFrameEnd);

    private native int videoWidth(long connectionPointer);

    private native int videoHeight(long connectionPointer);

    private native int recvVideoFrame(long connectionPointer, long buffPtr, int iWidth, int iHeight, boolean isFullScreen, boolean ignoreFrame, float scaleX, float scaleY);

    /**
     * Public native with no handle, like drawVideoFrame.
     */
    public native void initCameraBuffer(ByteBuffer buffer);

    private native boolean waitForVideoFrame(long connectionPointer);

    private native int getFrameId(long connectionPointer);

    private native boolean metadataPresent(long connectionPointer) ;

    private native int metadataOutputWidth(long connectionPointer) ;
    private native int metadataOutputHeight(long connectionPointer) ;
    private native int metadataTileX(long connectionPointer) ;
    private native int metadataTileY(long connectionPointer) ;
    private native int metadataTileWidth(long connectionPointer) ;
    private native int metadataTileHeight(long connectionPointer) ;


    /**
     * The constructors below return the native handle that the create methods store in
     * connectionPointer.
     */
    private native long createClientConnectionPublic(UserInfo userInfo, long id, String mGatewayUrl);

    private native long createClientConnectionPrivateGroup(UserInfo userInfo, long id, int[] admittedAry, String mGatewayUrl);

    private native long createClientConnectionDropinOrPrivateOneToOne(UserInfo userInfo, long id, int hostContactId, String mGatewayUrl);

    private native long createClientConnectionGuest(UserInfo userInfo, long id, boolean isHostConenctedToPG, String guestId, int contactId);

    private native long createHostConnectionForOne2One(UserInfo userInfo, long id, int contactId , String mGatewayUrl, boolean isHostConnectedToPG);

    private native long createGuestConnectionForOne2One(UserInfo userInfo, long id, final String guestId, int contactId);

    private native long createGuestConnectionForGroup(UserInfo userInfo, long id, boolean isHostOnline,  final String guestId, int contactId, boolean isAudioOnly, boolean isIntegretedPGStream);

    /**
     * The three release natives are used by destroy and v5Destroy, by v5DestroyDueToCLNC and by
     * v5DestroyAndRelease. Each receives the triggerCallDisconnect flag as isSelfEnded.
     */
    private native int destroyClientConnection(long connectionPointer, boolean isSelfEnded);

    private native int destroyClientConnectionCLNC(long connectionPointer, boolean isSelfEnded);

    private native int destroyAndReleaseClientConnection(long connectionPointer, boolean isSelfEnded);

    private native int inviteUser(long connectionPointer, String userName);

    private native int removeUser(long connectionPointer, String userName);

    private native int makePublic(long connectionPointer);

    /**
     * Called both from the pool, by v5Reconnect, and on the caller's thread, by
     * triggerReconnection.
     */
    private native void reconnect(long connectionPointer);

    private native int startRecordingClient(long connectionPointer, String localFileName, String remoteFileName, int duration);

    private native int stopRecordingClient(long connectionPointer);

    private native int startGroupRecording(long connectionPointer, String filename);

    private native int stopGroupRecording(long connectionPointer, String filename);

    private native int cancelGroupRecording(long connectionPointer, String filename);

    /**
     * Called from startTransmitVideo, stopTransmitVideo and forceStopVideo, which keep
     * isVideoTransmitted in step with it.
     */
    private native int changeTransmitVideoState(long connectionPointer, boolean state);

    private native int updateRoom(long connectionPointer, int[] admittedList);

    private native int setRoomTitle(long connectionPointer, String title);

    private native int makeVisible(long connectionPointer);

    private native int enableAudioOnly(long connectionPointer);

    private native int disableAudioOnly(long connectionPointer);

    private native int forceAudioOnlyPublishing(long connectionPointer, int seconds);

    private native int forceAudioVideoPublishing(long connectionPointer);


    /**
     * Class-level natives with no handle, reached through the static wrappers near the top of the
     * class.
     */
    private static native int staticGetCleanblackGroupDrawModeConstant();
    private static native int staticGetPipGroupDrawModeConstant();
    private static native boolean staticSetGroupDrawMode(int mode);
    private static native boolean staticResetGroupDrawModeCameraFrame();
    private static native boolean staticSetSelectedPoint(int x1, int y1, int x2, int y2);
    private static native boolean staticSetControlButtonsVisible(boolean visible);
    private static native ArrayList<LMMD> staticGetLmmdNv(boolean countMissSelfNumber);

    /**
     * Sends through the application's drop-in service handle instead of this instance's. When the
     * application is not in its drop-in service, it logs a warning and returns -1.
     */
    public int sendVideoFrameServicePointer(byte[] SPS, int SPSLength, int PPSLength, boolean IsKeyFrame,
                                            long mNtpTime, long mNtpTimestamp, boolean KeyFrameBegin, boolean KeyFrameEnd) {
        if (OncamApplication.getInstance().isInDropinService()) {
           return sendDroppinVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer(), SPS, SPSLength, PPSLength, IsKeyFrame,
                    mNtpTime, mNtpTimestamp, KeyFrameBegin, KeyFrameEnd);
        }
        else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
        return -1;
    }

    /**
     * Saves the frame through the service handle. When the application is not in the drop-in
     * service, it only logs a warning.
     */
    public void saveFirstVideoFrameServicePointer(String path) {
        if (OncamApplication.getInstance().isInDropinService()) {
            saveFirstVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer(), path);
        }
        else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
    }


    /**
     * Returns -1 when the application is not in the drop-in service, otherwise the native width
     * for the service handle.
     */
    public int videoWidthServicePointer() {
        if (OncamApplication.getInstance().isInDropinService()) {
            return videoWidth(OncamApplication.getInstance().getDropinServiceConnectionPointer());
        }
        else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
        return -1;
    }

    /**
     * Returns -1 when the application is not in the drop-in service, otherwise the native height
     * for the service handle.
     */
    public int videoHeightServicePointer() {
        if (OncamApplication.getInstance().isInDropinService()) {
            return videoHeight(OncamApplication.getInstance().getDropinServiceConnectionPointer());
        }
        else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
        return -1;
    }

    /**
     * Returns false if setInactive has run on this instance or the application is not in its
     * drop-in service, and only otherwise waits on the service handle. This instance's active flag
     * thus gates a wait on a handle held by the application.
     */
    public boolean waitForVideoFrameServicePointer() {
        if (active) {
            if (OncamApplication.getInstance().isInDropinService()) {
                return waitForVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The frame is dropped with a warning when the application is not in the drop-in service. The
     * native result is discarded.
     */
    public void recvVideoFrameServicePointer(long buffPtr, int iWidth, int iHeight, boolean isFullScreen, boolean ignoreFrame, float scalex, float scaley) {
        if (OncamApplication.getInstance().isInDropinService()) {
            recvVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer(), buffPtr, iWidth, iHeight, isFullScreen, ignoreFrame, scalex, scaley);
        }
        else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
    }


    // class member variables
    private CallEventHandler oncamCCListener;


    /** private or internal member functions **/
    private void initDelegateListener(final Context context) {
        // The legacy call screen and the drop-in screen hear the engine as CallManager does, through their own handlers.
        if (this.oncamCCListener == null && context instanceof com.ixlavio.global.ui.OncamLiveChat) {
            // Only the first matching create builds a handler, and start() is called right after
            // construction. Any other context type leaves the field null.
            this.oncamCCListener = new com.ixlavio.global.ui.LiveChatEventHandler((com.ixlavio.global.ui.OncamLiveChat) context);
            this.oncamCCListener.start();
        } else if (this.oncamCCListener == null && context instanceof com.ixlavio.global.ui.v4.OncamDropinTransparentActivity) {
            this.oncamCCListener = new com.ixlavio.global.ui.v4.DropinEventHandler((com.ixlavio.global.ui.v4.OncamDropinTransparentActivity) context);
            this.oncamCCListener.start();
        }
    }

    /**
     * Creates the listener with double-checked locking on CallEventHandler.class, a lock shared by
     * every instance of this class. A listener built earlier by the context overload is kept,
     * since the check only looks for null.
     */
    private void initDelegateListener(final CallManager manager) {
        if (this.oncamCCListener == null) {
            synchronized (CallEventHandler.class) {
                if (this.oncamCCListener == null) {
                    this.oncamCCListener = new CallEventHandler(manager);
                    this.oncamCCListener.start();
                }
            }
        }
    }

    /**
     * Only clears active; the native object and the handle stay untouched until a destroy task
     * runs. Each destroy method calls this first.
     */
    public void setInactive() {
        active = false;
        Log.TRACE(TAG, "");
    }
}
