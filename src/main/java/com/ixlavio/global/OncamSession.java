/*
 * Holds the signed-in user's session: session token and secondary token, owner UserInfo, optional
 * Facebook data, device and SIM identifiers, and a lazily made session id. It is Parcelable, so it
 * can pass between processes. writeToParcel and the Parcel constructor must keep the same field
 * order. The state field records whether the Facebook step has run. The first call from STATE_NONE
 * sends the FSM to facebookSessionMissingState, and later calls do nothing until resetState. Many
 * getters at the end are aliases returning the same user id, UserInfo or MobileClientAPI.
 */
package com.ixlavio.global;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.ixlavio.global.model.FacebookInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.MobileClientAPI;
import com.ixlavio.global.util.Callback;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.NotificationBadgeStore;
import com.ixlavio.global.util.UiUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OncamSession implements Parcelable {
    
    public static final String TAG = OncamSession.class.getSimpleName();
    
    /**
     * Lets the platform rebuild sessions from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<OncamSession> CREATOR = new Parcelable.Creator<OncamSession>() {
        public OncamSession createFromParcel(Parcel in) {
            return new OncamSession(in);
        }

        public OncamSession[] newArray(int size) {
            return new OncamSession[size];
        }
    };
    
    private static final int STATE_NONE = 0;
    private static final int STATE_FACEBOOK_SESSION = 1;
    
    private static final int STATE_ACTIVE = STATE_FACEBOOK_SESSION;
    
    private static final int TIMEOUT_MILLIS = 5 * 1000;
    
    private int state = STATE_NONE;
        
    private JSONObject sessionJson = null;
    private FacebookInfo facebookInfo = null;
    private String deviceId = "";
    private String simSerialNumber = null;
    private UserInfo userInfo = null;
    
    // session token is set by the service callback
    protected String sessionToken = null;
    
    protected String secondaryToken = null;
    
    protected String sessionId = null;
    
    private MobileClientAPI clientApi = null;
    
    /**
     * Made on first request from a random UUID cut to 24 characters, for example
     * "123e4567-e89b-12d3-a456-" with its trailing hyphen. It is written to the parcel and kept by
     * clear(), so it survives both.
     */
    public final String getSessionId() {
    	if (sessionId == null) {
    		sessionId = UUID.randomUUID().toString().substring(0, 24);
    	}
    	return sessionId;
    }
    
    public final boolean hasSessionData() {
        return (sessionJson != null);
    }
    
    public final JSONObject getSessionJson() {
        return sessionJson;
    }
    
    public final FacebookInfo getFacebookInfo() {
        return facebookInfo;
    }
    
    public OncamSession() {
        userInfo = new UserInfo();
    }
    
    /**
     * Reads the device id and SIM serial from TelephonyManager, which requires phone-state
     * permission at runtime. Only this constructor creates the client API; sessions built by the
     * other constructors return null from getClientApi and all its aliases.
     */
    public OncamSession(Context context) {
    	UiUtils.logLn("PG: TIMESTAMP: OncamSession: OncamSession(Context context) " + System.nanoTime());
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)); 
        deviceId = tm.getDeviceId();
        simSerialNumber = tm.getSimSerialNumber();
        clientApi = MobileClientAPI.forSession(OncamApplication.getInstance());
        
        userInfo = new UserInfo();
    }
    
    /**
     * Reads in write order: state, device id, token, UserInfo, a presence flag, then Facebook info
     * and JSON only when the flag is nonzero, and finally the SIM serial, secondary token and
     * session id. If the JSON fails to parse, sessionJson stays null and the error goes to
     * exceptionTrap. The client API is not parceled.
     */
    private OncamSession(Parcel in) {
    	UiUtils.logLn("PG: TIMESTAMP: OncamSession: OncamSession(Parcel in) " + System.nanoTime());
        state = in.readInt();
        deviceId = in.readString();
        sessionToken = in.readString();
        userInfo = in.readParcelable(OncamApplication.class.getClassLoader());
        if (in.readInt() != 0) {
            facebookInfo = in.readParcelable(OncamApplication.class.getClassLoader());
            try {
                sessionJson = new JSONObject(in.readString());
            } catch (JSONException e) {
            	OncamApplication.exceptionTrap(e);
            }
        }
		simSerialNumber = in.readString();
		secondaryToken = in.readString();	
		sessionId = in.readString();
    }

    public void onFacebookSessionOpened() {
        Log.DEBUG(TAG, "is facebook session opened? " + false);
        Log.DEBUG(TAG, "Facebook session isn't opened");
        // Only the first call after STATE_NONE reaches the FSM; because state becomes 1 below,
        // repeat calls do nothing until resetState or clear.
        if (STATE_NONE == state) {
            Log.DEBUG(TAG, "STATE_NONE == _state");
            OncamApplication.getInstance().getFSM().goTo(AppStateMachine.facebookSessionMissingState, new Object[0]);
        }
        
        state = STATE_FACEBOOK_SESSION;
        Log.DEBUG(TAG, "_state = STATE_FACEBOOK_SESSION");
    }
    
    public void onSessionOpened(Callback callback) {
        // Sets the state without any FSM transition.
        state = STATE_FACEBOOK_SESSION;
        Log.DEBUG(TAG, "_state = STATE_FACEBOOK_SESSION");
    }
    
    @Override
    public String toString() {
        // Returns the raw token, which is null before the service callback sets it and after
        // clear().
        return sessionToken;
    }
    
    public int getUserIdValue() {
    	int userId = 0;
    	// Returns 0 when no owner is set, for example after clear().
    	if (userInfo != null)
    		userId = userInfo.getUserId().intValue();
    	return userId;
    }
    
    public UserInfo getUserInfo() {
        return userInfo;
    }
    
    public void setUserInfo(UserInfo u) {
    	userInfo = u;
    }
    
    public String getDeviceId() {
        return deviceId;
    }

    public String getSimSerialNumber() {
        return simSerialNumber;
    }

    public String getSecondaryToken() {
        return secondaryToken;
    }

    public void setSecondaryToken(String secondaryToken) {
        this.secondaryToken = secondaryToken;
    }

    public MobileClientAPI getClientApi() {
        return clientApi;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	UiUtils.logLn("PG: TIMESTAMP: OncamSession: writeToParcel " + System.nanoTime());
        dest.writeInt(state);
        dest.writeString(deviceId);
        dest.writeString(sessionToken);
        dest.writeParcelable(userInfo, flags);
        // Facebook info is written only together with the JSON, so a session with Facebook info
        // but no JSON loses that info through a parcel round trip.
        if (sessionJson != null) {
            dest.writeInt(1);
            dest.writeParcelable(facebookInfo, flags);
            dest.writeString( sessionJson != null ? sessionJson.toString() : "");
        } else {
            dest.writeInt(0);
        }
        dest.writeString(simSerialNumber);
        dest.writeString(secondaryToken);
        dest.writeString(sessionId);
    }

	/**
	 * Resets the state and drops user and token data, but keeps deviceId, sessionId and the client
	 * API.
	 */
	public void clear() {
		UiUtils.logLn("PG: TIMESTAMP: OncamSession: clear " + System.nanoTime());
		resetState();
		sessionJson = null;
        facebookInfo = null;
        userInfo = null;
        sessionToken = null;
        simSerialNumber = null;
        secondaryToken = null;
	}
	
	public void resetState() {
		state = STATE_NONE;
	}
	
	public void setSessionOwner(UserInfo aUserInfo) {
		UiUtils.logLn("PG: TIMESTAMP: OncamSession: setSessionOwner " + System.nanoTime());
		this.userInfo = aUserInfo;
		if (this.userInfo != null) {
		    // The Facebook login flag comes only from whether session JSON is present, not from
		    // the passed UserInfo.
		    this.userInfo.setLoggedInAsFB(sessionJson != null);
		    if (!this.userInfo.getLoggedInAsFB()) { 
			    Log.DEBUG(TAG, "no fbIdent");
			    // Only owners who are not Facebook-logged-in have their data written to the
			    // notification badge store; the push handler reads its user from that store.
			    NotificationBadgeStore notificationBadgeStore = new NotificationBadgeStore(OncamApplication.getInstance());
			    notificationBadgeStore.update(userInfo);
		    } else {
		    	Log.DEBUG(TAG, "fbIdent found");
		    }
		}
	}
	
	/**
	 * Same as setSessionOwner without the badge store update.
	 */
	public void setSessionOwnerNoFetch(UserInfo aUserInfo) {
		UiUtils.logLn("PG: TIMESTAMP: OncamSession: setSessionOwner " + System.nanoTime());
		this.userInfo = aUserInfo;
		
		if (userInfo != null)
		    this.userInfo.setLoggedInAsFB(sessionJson != null);
		
	}

	/**
	 * Clears everything clear() clears; called when the user logs off.
	 */
	public void clearSession() {
		clear();
	}

	/**
	 * Closes the session when the app exits or re-opens: the Facebook session state goes back to
	 * STATE_NONE, so a later createFacebookSession runs its flow again. The owner is kept.
	 */
	public void closeSession() {
		Log.DEBUG(TAG, "closeSession");
		resetState();
	}

	/**
	 * Facebook sign-in is not available in this build, so no Facebook session ever opens: this
	 * reports the session as not opened, which moves the FSM to facebookSessionMissingState.
	 */
	public void createFacebookSession() {
		Log.DEBUG(TAG, "createFacebookSession");
		onFacebookSessionOpened();
	}

	public String getSessionToken() {
		return sessionToken;
	}

	// same as getSessionToken
	public String getToken() {
		return sessionToken;
	}

	/** The Facebook profile (session JSON), or null when not signed in through Facebook. */
	public JSONObject getFacebookProfile() {
		return sessionJson;
	}

	// same as getFacebookProfile
	public JSONObject getFacebookUserJson() {
		return sessionJson;
	}

	public FacebookInfo getFacebookSession() {
		return facebookInfo;
	}

	// The names below are aliases that callers use for the members above: the user id, the
	// owner's UserInfo and the MobileClientAPI.
	public int getUserId() { return getUserIdValue(); }
	public int getCurrentUserId() { return getUserIdValue(); }
	public int getId() { return getUserIdValue(); }
	public int getSessionUserId() { return getUserIdValue(); }
	public UserInfo getUser() { return userInfo; }
	public UserInfo getCurrentUser() { return userInfo; }
	public UserInfo getCurrentUserInfo() { return userInfo; }
	public MobileClientAPI getWebService() { return clientApi; }
	public MobileClientAPI getUserManager() { return clientApi; }
	public MobileClientAPI getDbHelper() { return clientApi; }
	public MobileClientAPI getConversationStore() { return clientApi; }
	public MobileClientAPI getRecentCallMediaStore() { return clientApi; }
	public MobileClientAPI getMessageStore() { return clientApi; }
	public MobileClientAPI getPokeCache() { return clientApi; }
	public MobileClientAPI getGiftCache() { return clientApi; }
	public MobileClientAPI getListCache() { return clientApi; }
	public MobileClientAPI getNotificationSettings() { return clientApi; }
	public MobileClientAPI getNotificationPreferences() { return clientApi; }
	public MobileClientAPI getDatabase() { return clientApi; }
	public MobileClientAPI getRecordingStore() { return clientApi; }
	public MobileClientAPI getChatCache() { return clientApi; }
}
