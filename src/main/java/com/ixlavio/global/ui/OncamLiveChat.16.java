package com.ixlavio.global.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.ui.v4.view.CustomTextDrawView;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.v5.GLErrorListener;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener
{
    static final String TAG = OncamLiveChat.class.getSimpleName();

    private static final int RETRY_DELAY_MS = 200;

    private static final int PRIORITY_DEFAULT = 1;

    private class FirstAudioFrameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "onReceive action: " + intent.getAction());
            if (intent.getAction().equals("first_audio_playback_frame_arrived")) {
                Log.DEBUG(TAG, "First audio playback frame arrived");
                firstAudioFrameArrived = true;
            }
        }
    }

    private static final int DELAY_SECONDS = 5;

	private YoutubeManager youtubeManager;
	
	private CustomTextDrawView textDrawView;

    private String callDescription;

    public boolean isPayPerView = false;

    private List<Integer> pendingUserIds = new ArrayList<Integer>();

    private boolean callEnded = false;

    public String callId = "-1";
    private String groupId = null;
    public boolean isPublicCall = false;
    public boolean isGroupCall = false;
    public boolean chatOpen = false;
    public boolean isCallToSelected = false;

    private boolean inviteInProgress = false;

    // When set, the next invite is sent as a private one.
    private boolean privateInvite = false;

    private void startPublicCall(String callId, final String callDescription) {
        Log.INFO(TAG, "");

        JSONObject jsonObjectDetails = new JSONObject();
        try {
        	jsonObjectDetails.put("token", "onCalltoken");
        	jsonObjectDetails.put("callType", "publiccall");
        	jsonObjectDetails.put("callId", callId);
        	jsonObjectDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
        	jsonObjectDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
        	jsonObjectDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
        	jsonObjectDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        final JSONObject jsonObject = jsonObjectDetails;

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
            	String payloadString = jsonObject.toString();
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
        				"<x xmlns='jabber:x:data' type='submit'>" +
        				"<field var='content' type='privategroupcallfav' calltype='init' callid='" + callId + "' pn_text='" + StringUtils.escapeForXML(callDescription) + "'" + getYoutubeVideoParam() +">" +
        				"<value>" + payloadString + "</value>" +
        				"</field>" +
        				"</x>" +
        				"</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(OncamApplication.getInstance().getSession().getCurrentUser()
                .getUserId().toString() + "@calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        iq.setPriority(PRIORITY_DEFAULT);
        iq.setPacketID(Packet.nextID());

        Log.INFO(TAG, "IQ message is : " + iq.toXML());

        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
        try {
            if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
            onVideoStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPrivateGroupCall(String callId, String description) {
    	if (callEnded) {
    		UiUtils.logLn("[SP][ANDROIDIV-3601] call already ended. Don't send xmpp");
    		
    	} else {
	        UiUtils.logLn("[SP][ANDROIDIV-3601] call is live. send xmpp");
	    	
	        final String callDescription = description; // whatever the user has entered in call description
	        // Every called user ID is added to pendingUserIds.
	
	        Log.INFO(TAG, "");
	
	        JSONObject jsonObjectDetails = new JSONObject();
	        try {
	        	jsonObjectDetails.put("token", "onCalltoken");
	        	jsonObjectDetails.put("callType", "publiccall");
	        	jsonObjectDetails.put("callId", callId);
	        	String collageUrl = OncamApplication.getInstance().getCollageImageURL();
	        	if (collageUrl == null) {
	        		jsonObjectDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
	        	} else {
	        		jsonObjectDetails.put("userImage", OncamApplication.getInstance().getCollageImageURL());
	        	}
	        	jsonObjectDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
	        	jsonObjectDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
	        	jsonObjectDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
	        } catch (JSONException e1) {
	            e1.printStackTrace();
	        }
	
	        final JSONObject jsonObject = jsonObjectDetails;
	        String member2String = null;
	
	        final int[] userIds = this.getIntent().getExtras().getIntArray("userids");
	        if (userIds != null && userIds.length > 0) {
	            member2String = "[";
	
	            for (int i = 0; i < userIds.length; ++i) {
	                String userIdString = Integer.toString(userIds[i]);
	                member2String += "\"" + userIdString + "\"";
	                if (i < userIds.length - 1)
	                    member2String += ",";
	                try {
	                    int userId = Integer.parseInt(userIdString);
	                    if (!pendingUserIds.contains(userId))
	                        pendingUserIds.add(userId);
	                } catch (Exception e) {
	                    // nothing to do. Ignore this userId.
	                }
	            }
	            member2String += "]";
	        }
	
	        final String members2 = member2String;
	        if (members2 == null) {
	            Log.ERROR(TAG, "null memberString");
	        } else {
	            IQ iq = new IQ() {
	                @Override
	                public String getChildElementXML() {
	                	String payloadString = jsonObject.toString();
	                    return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
	            				"<x xmlns='jabber:x:data' type='submit'>" +
	            				"<field var='content' type='privategroupcall' calltype='init' callid='" + callId + "' pn_text='" + StringUtils.escapeForXML(callDescription) + "'" + getYoutubeVideoParam() +">" +
	            				"<value>" + payloadString + "</value>" +
	            				"<members>" + members2 + "</members>" +
	            				"</field>" +
	            				"</x>" +
	            				"</command>";
	                }
	            };
	            IQ.setDefaultXmlns("jabber:client");
	            iq.setTo(OncamApplication.getInstance().getSession().getCurrentUser()
	                    .getUserId().toString() + "@calls.xmpp.example");
	            iq.setType(IQ.Type.SET);
	            iq.setPriority(PRIORITY_DEFAULT);
	            iq.setPacketID(Packet.nextID());
	
	            Log.INFO(TAG, "IQ message is : " + iq.toXML());
	
	            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
	            try {
	                if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
	                    UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
	                }
	                onVideoStopped();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
    	}
    }

    private void joinCall(String callId) {
        Log.INFO(TAG, "");

        String callType = null;
        if (isGroupCall) {
            callType = "groupcall";
        }
        else if (chatOpen) {
            callType = "privategroupcallfav";
        }
        else if (isCallToSelected) {
            callType = "privategroupcall";
        }
        else {
            callType = isPublicCall ? "publiccall" : "call";
        }

        final String forwardAttribute = isHostCall() ? "" : "forward='false'";
        final String callTypeCopy = callType;
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        "<x xmlns='jabber:x:data' type='submit'>" +
                        "<field var='content' type='joincall' calltype='" + callTypeCopy + "' callid='" + callId +  "' hostid='" + getHostUserId() + "' " + forwardAttribute + "><value></value></field>" +
                        "</x>" +
                        "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo("calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        iq.setPriority(PRIORITY_DEFAULT);
        iq.setPacketID(Packet.nextID());
        Log.INFO(TAG, "IQ message is : " + iq.toXML());

        try {
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
            if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rejectPrivateCall(int userId, String privateCallId, boolean isDecline, boolean isCall) {
        Log.INFO(TAG, "");

        try {
            sendCallDecline(userId, privateCallId, false, isCall);
        } catch (Exception e) {
            Log.ERROR(TAG, "v4_rejectPrivateCall : RemoteException");
            e.printStackTrace();
        }
    }

    private void sendCallDecline(int userId, String privateCallId, boolean isDecline, boolean isCall) {
        Log.INFO(TAG, "");

        JSONObject jsonDeclineObjectDetails = new JSONObject();
        try {
            jsonDeclineObjectDetails.put("token", "onCallDecline");
            jsonDeclineObjectDetails.put("callType", isCall ? "call" : "private");
            jsonDeclineObjectDetails.put("callId", privateCallId);
            jsonDeclineObjectDetails.put("endcall_mode", isDecline ? "endcall_decline" : "endcall_busy");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject jsonDeclineObject = jsonDeclineObjectDetails;

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                String payloadString = jsonDeclineObject.toString();

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        "<x xmlns='jabber:x:data' type='submit'>" +
                        "<field var='content' type='rejectcall' callid='" + privateCallId + "'>" +
                        "<value>" + payloadString + "</value>" +
                        "</field>" +
                        "</x>" +
                        "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(userId + "@calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        iq.setPriority(PRIORITY_DEFAULT);

        Log.INFO(TAG, "IQ message : " + iq.toXML());

        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
        try {
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq, 0);
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startGroupCall(String callId, final String callDescription) {
        Log.DEBUG(TAG, "privateCallId is " + callId + ", privateGroupId is " + groupId);

        JSONObject jsonObjectDetails = new JSONObject();
        try {
            jsonObjectDetails.put("token", "onCalltoken");
            jsonObjectDetails.put("callType", "groupcall");
            jsonObjectDetails.put("callId", callId);
            jsonObjectDetails.put("groupid", groupId);
            jsonObjectDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
            jsonObjectDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
            jsonObjectDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
            jsonObjectDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final JSONObject jsonObject = jsonObjectDetails;

        final String groupName = CommonUtils.getPreexistingGroupNameById(this, groupId);

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        	"<x xmlns='jabber:x:data' type='submit'>" +
                        		"<field var='content' type='groupcall' calltype='init' callid='" + callId + "' groupname='" + StringUtils.escapeForXML(groupName) + "' pn_text='" + StringUtils.escapeForXML(callDescription) + "'" + getYoutubeVideoParam() + ">" +
                        			"<value>" + jsonObject.toString() + "</value>" +
                        		"</field>" +
                        	"</x>" +
                        "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(groupId + "@calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        iq.setPriority(PRIORITY_DEFAULT);
        iq.setPacketID(Packet.nextID());

        Log.INFO(TAG, "iq message is : " + iq.toXML());

        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
        try {
            if (OncamXmppConnection.getInstance().sendStartCallXmpp(iq)) {
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
            onVideoStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sends one call invite per given user id.
    private void sendCallInvites(int[] userIds) {
        Log.INFO(TAG, "");

        if (userIds != null && userIds.length != 0) {
            textDrawView.setUserIds(userIds);
            String description = callDescription != null ? callDescription : "";

            String callType;
            if (!isPrivateCall() && !privateInvite) {
                callType = "public";
            } else if (userIds.length > 1) {
                callType = "public";
            } else {
                callType = "private";
            }

            String inviteType;
            if (!isPrivateCall() && !privateInvite) {
                if (isPublicCall) {
                    if (isPayPerView) {
                        inviteType = "ppvpubliccall";
                    } else {
                        inviteType = "publiccall";
                    }
                } else if (isGroupCall) {
                    inviteType = "groupcall";
                } else if (chatOpen) {
                    inviteType = "privategroupcallfav";
                } else if (isCallToSelected) {
                    inviteType = "privategroupcall";
                } else {
                    inviteType = "call";
                }
            } else if (userIds.length > 1) {
                inviteType = "privategroupcall";
            } else {
                inviteType = "call";
            }
            privateInvite = false;

            final JSONObject inviteDetails = new JSONObject();
            try {
                inviteDetails.put("token", "onCalltoken");
                inviteDetails.put("callType", callType);
                inviteDetails.put("invitetype", inviteType);
                inviteDetails.put("callId", callId);
                inviteDetails.put("userImage", OncamApplication.getInstance().getSession().getCurrentUser().getProfilePictureUrl());
                inviteDetails.put("username", OncamApplication.getInstance().getSession().getCurrentUser().getUserName());
                inviteDetails.put("firstname", OncamApplication.getInstance().getSession().getCurrentUser().getFirstName());
                inviteDetails.put("lastname", OncamApplication.getInstance().getSession().getCurrentUser().getLastName());
                inviteDetails.put("groupid", groupId);
            } catch (JSONException e1) {
                Log.ERROR(TAG, "error filling JSON object");
                e1.printStackTrace();
            }

            UiUtils.logLn("PG: NO_INCOMING: XML: CallInvite");

            String videoParam = "";
            if (youtubeManager != null && youtubeManager.getCurrentVideo() != null) {
                String videoId = youtubeManager.getCurrentVideo().getVideoId();
                if (videoId != null) {
                    videoParam = " yt_video_id='" + videoId + "'";
                }
            }

            for (int i = 0; i < userIds.length; i++) {
                final String callTypeCopy = callType;
                final String inviteTypeCopy = inviteType;
                final String descriptionCopy = description;
                final String videoParamCopy = videoParam;
                IQ iq = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                                "<x xmlns='jabber:x:data' type='submit'>" +
                                "<field var='content' type='callinvite' calltype='" + callTypeCopy + "' invitetype='" + inviteTypeCopy + "' callid='" + OncamLiveChat.this.callId + "' pn_text='" + StringUtils.escapeForXML(descriptionCopy) + "'" + videoParamCopy + ">" +
                                "<value>" + inviteDetails.toString() + "</value>" +
                                "</field>" +
                                "</x>" +
                                "</command>";
                    }
                };
                IQ.setDefaultXmlns("jabber:client");
                iq.setType(IQ.Type.SET);
                iq.setTo(userIds[i] + "@calls.xmpp.example");

                Log.INFO(TAG, "CALLINVITEMESSAGE : " + iq.toXML());

                UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
                try {
                    if (OncamXmppConnection.getInstance().getConnection() != null) {
                        OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                        UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                    e.printStackTrace();
                }
            }
        } else {
            Log.ERROR(TAG, "invalid invitee array");
        }
    }

    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked == true) {
                buttonView.setEnabled(false);
                switch (buttonView.getId()) {
                    case com.ixlavio.global.R.id.forwardcall:
                        if (forwardCallLayout.getVisibility() != View.VISIBLE) {
                            Log.INFO(TAG, "Forward call button clicked");

                            showChatControls();

                            if (preferences.getBoolean(
                                    "firstForwardCall", true)) {
                                showFirstForwardCallDialog();
                            } else {
                                enableForwardCall();
                            }
                        }
                        break;
                }
            }
        }
    }

    private void placeholder() { }

}
