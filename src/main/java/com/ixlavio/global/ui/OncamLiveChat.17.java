/*
 * Starts and ends live video calls from one Android activity. The static helpers check caller
 * data: the host id is the numeric part before '@' and must not be negative, names must not be
 * empty, and a private call id must not be "-1". They then pack the data into Intent extras that
 * the activity reads when it opens. Some helpers start the activity at once, while the builders
 * return the Intent so a dialog can launch it later. When a call ends,
 * sendXmppMessageForEndLiveCall uses isPublicCall, isGroupCall2, chatOpen, callFlag and groupId to
 * choose a command type and recipient, so these fields must be set before it runs. It then sends a
 * command IQ over the shared XMPP connection.
 */
package com.ixlavio.global.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.v5.GLErrorListener;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks, touches, bitmap and result callbacks, landscape changes and GL errors. The
 * public fields below are plain mutable state that other code can set before the end-of-call
 * message is built.
 */
public class OncamLiveChat extends BaseCallActivity implements View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback, OrientationManager.LandscapeListener, GLErrorListener {
    static final String TAG = OncamLiveChat.class.getSimpleName();

    /**
     * DELAY_SECONDS is in seconds and RETRY_DELAY_MS is in milliseconds, so any code that uses
     * both must convert one of them.
     */
    private static final int  DELAY_SECONDS = 5;
    private static final int  RETRY_DELAY_MS = 200;

    /**
     * Read only by the public-call branch of the end message, where it makes the field's type
     * attribute "ppvpubliccall" instead of "publiccall".
     */
    public boolean isPpvCall = false;
    /**
     * Starts as "-1", the same value the private-call starters reject as invalid. Every
     * end-message branch copies it into both the JSON payload and the callid attribute.
     */
    public String callId = "-1";

    /**
     * Used only by the host group branch. It is looked up to get the group name, and when it is
     * not null it becomes the recipient of the end IQ instead of the host's own id.
     */
    private String groupId=null;
    /**
     * Checked before every other call-type flag, so a public call always takes the public branch,
     * even if the group or direct flags are also set.
     */
    public boolean isPublicCall = false;
    /**
     * In the host branch this selects type "groupcall" and adds a groupname attribute. It outranks
     * chatOpen.
     */
    public boolean isGroupCall2 = false;
    /**
     * When the host branch is not a group call, this selects "privategroupcallfav" and leaves out
     * the members list completely.
     */
    public boolean chatOpen = false;


    /**
     * When true, the members list in a host private-group end message holds only the host's id and
     * ignores the "userids" extra.
     */
    private boolean callFlag = false;
    private boolean inviteInProgress = false;

    /**
     * Sets firstAudioFrameArrived when the broadcast action "first_audio_playback_frame_arrived"
     * comes in. Any other action is only logged and changes no state.
     */
    private class FirstAudioFrameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "onReceive action: " + intent.getAction());

            if (intent.getAction().equals(
                    "first_audio_playback_frame_arrived")) {
                Log.DEBUG(TAG, "First audio playback frame arrived");
                firstAudioFrameArrived = true;
            }
        }
    }

    /**
     * Acts only when a button becomes checked; unchecking does nothing. Among button ids, only
     * forwardcall gets further handling.
     */
    class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                // The button is disabled before the id is checked, so every checked button ends up
                // disabled, even one with an id other than forwardcall.
                buttonView.setEnabled(false);
                switch(buttonView.getId()){
                    case com.ixlavio.global.R.id.forwardcall:
                        // Skipped when the forward layout is already visible, so checking again
                        // while the forward controls are showing does nothing more.
                        if(forwardCallLayout.getVisibility() != View.VISIBLE){
                            Log.INFO(TAG, "Forward call button clicked");
                            showChatControls();
                            // The preference defaults to true. With no stored value, the first-use
                            // dialog is shown instead of enabling forwarding directly.
                            if(preferences.getBoolean("firstForwardCall", true))
                                showFirstForwardCallDialog();
                            else
                                enableForwardCall();
                        }
                        break;
                }
            }
        }
    }

    // Tells the server over XMPP that this call has ended; the command sent depends on the call type.
    private void sendXmppMessageForEndLiveCall() {
        // The branch order decides the message: public first, then direct 1:1, then host, and
        // otherwise guest. Each branch builds its own IQ. It is sent only when a connection
        // exists, and send failures are only logged, so this method never throws and does not
        // retry.
        UiUtils.logLn("PG: LANDSCAPE_BUG: OncamLiveChat: sendXmppMessageForEndLiveCall: " + isPublicCall);
        Log.INFO(TAG, "privateCallId is " + callId);

        // One payload object is shared by the active branch. Its toString() is placed inside
        // <value> in the XML. A JSONException is only printed, so the IQ is still sent with
        // whatever keys were added before the failure.
        JSONObject payload = new JSONObject();
        if (isPublicCall) {
            Log.DEBUG(TAG, "host mode, public call");

            try {
                payload.put("token", "onCallEnd");
                payload.put("type", isPpvCall ? "ppvpubliccall" : "publiccall");
                payload.put("type", "publiccall");
                payload.put("callType", "end");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The anonymous IQ supplies only the child XML. It reads callId and payload each time
            // it is serialized, so the logged text and the sent text match as long as neither
            // changes in between.
            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    StringBuilder messageContent = new StringBuilder();
                    messageContent
                            .append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>")
                            .append("<x xmlns='jabber:x:data' type='submit'>")
                    .append("<field var='content' type='")
                            .append(isPpvCall ? "ppvpubliccall" : "publiccall")
                            .append("' calltype='end' callid='")
                            .append(callId)
                    .append("'><value>")
                            .append(payload.toString())
                            .append("</value></field></x></command>");

                    return messageContent.toString();
                }
            };
            // This is called on the IQ class, not on the iq instance, and every branch repeats it
            // before addressing its packet.
            IQ.setDefaultXmlns("jabber:client");
            // Public-call ends go to the current session user's own id, the host in this mode,
            // rather than to a peer.
            iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.callhub.example");
            // The type is SET because the packet asks the server to execute the command; the
            // priority is fixed at 1 in every branch.
            iq.setType(IQ.Type.SET);
            iq.setPriority(1);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

            try {
                // With no connection, the packet is not sent and nothing else happens; no queueing
                // follows.
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                e.printStackTrace();
            }

        } else if (isDirectCall()) {
            Log.DEBUG(TAG, "private 1:1 call");
            int hostId = 0;
            try {
                // The peer id is the part of the "userid" extra before '@'. For example, "42@host"
                // becomes 42. A missing "userid" defaults to "-1" and parses to -1. Missing extras
                // or a non-numeric id throw, and the method returns without sending anything.
                hostId = Integer.parseInt(getIntent().getExtras().getString("userid", "-1").split("@")[0]);
            } catch (Exception e) {
                CommonUtils.printStackTrace(e);
                return;
            }

            try {
                payload.put("token", "onCallEnd");
                payload.put("type", "endcall");
                payload.put("callType", "endcall");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    StringBuilder messageContent = new StringBuilder();
                    // A host ends the call with endaction "hostend". Otherwise the receiver's end
                    // carries endaction "receiverend" with forward='true', unlike the guest branch
                    // further down, which sends forward='false'.
                    if (isHostCall()) {
                        messageContent.append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>")
                                        .append("<x xmlns='jabber:x:data' type='submit'>")
                                        .append("<field var='content' type='endcall' endaction='hostend' callid='")
                                        .append(callId)
                                        .append("'><value>")
                                        .append(payload.toString())
                                        .append("</value></field></x></command>");
                    } else {
                        messageContent.append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>")
                                        .append("<x xmlns='jabber:x:data' type='submit'>")
                                        .append("<field var='content' type='endcall' endaction='receiverend' forward='true' callid='")
                                        .append(callId)
                                        .append("'><value>")
                                        .append(payload.toString())
                                        .append("</value></field></x></command>");
                    }
                    return messageContent.toString();
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            // The direct end goes to the peer id parsed above, not to the session user.
            iq.setTo(hostId + "@relay.callhub.example");
            iq.setType(IQ.Type.SET);
            iq.setPriority(1);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

            try {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                e.printStackTrace();
            }
        } else if (isHostCall())
        {
            // The defaults apply to a plain private group call. endAction and members stay empty
            // strings unless a case below fills them, so they add nothing to the XML.
            String type = "privategroupcall";
            String endAction = "";
            String members = "";
            if (isGroupCall2) {
                Log.DEBUG(TAG, "host mode, groupcall");
                type = "groupcall";
                // endAction holds a whole attribute with a trailing space, so it joins directly
                // before "hostid=" in the field element.
                endAction = "groupname='" +CommonUtils.getPreexistingGroupNameById(this,groupId) + "' ";
            } else if(chatOpen){

                Log.DEBUG(TAG, "host mode, privategroupcallfav");
                type = "privategroupcallfav";
            }else{
                Log.DEBUG(TAG, "host mode, privategroupcall");
                // Reads the "userids" int array, which startIncomingCall puts in the intent as a
                // single-element list.
                int[] dropInCallList = getIntent().getExtras().getIntArray("userids");
                // Falls back to a one-element list holding the host's own id when callFlag is set
                // or when the extra is null or empty.
                if (callFlag || dropInCallList == null || dropInCallList.length <= 0) {
                    dropInCallList = new int[1];
                    dropInCallList[0] = getHostUserId();
                }
                // Builds a JSON-style array of quoted ids. For example, [12, 34] becomes
                // <members>["12","34"]</members>, with no comma after the last entry.
                members = "<members>[";
                for (int i = 0; i < dropInCallList.length; i++) {
                    members += "\"" + Integer.toString(dropInCallList[i]) + "\"";
                    if (i < dropInCallList.length - 1) {
                        members += ",";
                    }
                }

                members += "]</members>";
            }
            try {
                payload.put("token", "onCallEnd");
                payload.put("type", type);
                payload.put("callType", "end");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // These copies exist because the anonymous IQ can capture only effectively final
            // locals, and type, endAction and members are reassigned above.
            String finalType = type;
            String finalEndAction = endAction;
            String finalMembers = members;
            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    // The same callId goes into both private_call_id and callid, and hostid is
                    // always the current session user. The members list, when present, sits after
                    // </value> inside the field.
                    return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                                    "<x xmlns='jabber:x:data' type='submit'>" +
                                    "<field var='content' type='" + finalType + "' calltype='end' private_call_id='" + callId + "' callid='" + callId + "' " + finalEndAction + "hostid='" + OncamApplication.getInstance().getSession().getUserId() +
                                    "'><value>" + payload.toString() +
                                    "</value>" + finalMembers +
                                    "</field></x></command>";
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            // A group call with a known groupId goes to the group's address. Every other host case
            // goes to the host's own id.
            if (isGroupCall2 && groupId != null) {
                Log.DEBUG(TAG, "groupId: " + groupId);
                iq.setTo(groupId + "@relay.callhub.example");
            } else {
                iq.setTo(OncamApplication.getInstance().getSession().getUserId() + "@relay.callhub.example");
            }
            iq.setType(IQ.Type.SET);
            iq.setPriority(1);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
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

        } else {
            // Guest side of a call already accepted: it tells the host that the receiver left,
            // with forward='false'. It is addressed to getHostUserId().
            Log.DEBUG(TAG, "guest mode, groupcall, already accepted the call");

            try {
                payload.put("token", "onCallEnd");
                payload.put("type", "endcall");
                payload.put("callType", "endcall");
                payload.put("callId", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                                    "<x xmlns='jabber:x:data' type='submit'>" +
                                    "<field var='content' type='endcall' endaction='receiverend' forward='false' callid='" + callId + "'>" +
                                    "<value>" + payload.toString() +
                                    "</value></field></x></command>";
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            iq.setTo(getHostUserId() + "@relay.callhub.example");
            iq.setType(IQ.Type.SET);
            iq.setPriority(1);
            Log.INFO(TAG, "IQ message : " + iq.toXML());
            UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

            try {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only when activity is null. True means startActivity was called, not that a
     * call connected. The PPV length goes under "host_minutes", while buildCallIntent stores it
     * under "host_time".
     */
    public static boolean startPpvPublicCall(Activity activity, String bodyText, int minutes, String youtubeVideoId, String youtubeVideoTitle) {
        Log.INFO(TAG, "");
        if (activity == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        // The host extras come from the current session, because the caller is the one hosting the
        // public call.
        activity.startActivity(new Intent(activity, OncamLiveChat.class)
                .putExtra("is_public_call", true)
                .putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId())
                .putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName())
                .putExtra("host_isppv", true)
                .putExtra("host_topic", bodyText)
                .putExtra("youtube_video_id", youtubeVideoId)
                .putExtra("youtube_video_title", youtubeVideoTitle)
                .putExtra("host_minutes", minutes));

        Log.DEBUG(TAG, "success");
        return true;
    }

    /**
     * Same launch as the PPV version but without the PPV extras ("host_isppv", "host_topic",
     * "host_minutes").
     */
    public static boolean startPublicCall(Activity activity, String youtubeVideoId, String youtubeVideoTitle) {
        Log.INFO(TAG, "");
        if (activity == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        activity.startActivity(new Intent(activity, OncamLiveChat.class)
                .putExtra("is_public_call", true)
                .putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId())
                .putExtra("youtube_video_id", youtubeVideoId)
                .putExtra("youtube_video_title", youtubeVideoTitle)
                .putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName()));

        Log.DEBUG(TAG, "success");
        return true;
    }

    /**
     * Checks the peer before launching. The id must parse from the part before '@' (for example,
     * "57@host" gives 57) and must not be negative, the username must not be empty, and
     * canCallPeer must allow it. Each failure returns false without starting anything.
     */
    public static boolean startIncomingCall(Activity activity, int onlineOfflineStatus,
                                            String userId, String userName, String firstName,
                                            String lastName, String imgPath1, String imgPath2,
                                            String youtubeVideoId, String youtubeVideoTitle) {
        Log.INFO(TAG, "");
        if (activity == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        // The single parsed id becomes the "userids" list that the host end branch later turns
        // into <members>.
        int[] dropInCallList = new int[1];
        try {
            dropInCallList[0] = Integer.parseInt(userId.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid userId");
            return false;
        }

        if (dropInCallList[0] < 0) {
            Log.ERROR(TAG, "invalid userId");
            return false;
        }

        if (CommonUtils.isEmptyString(userName)) {
            Log.ERROR(TAG, "invalid username");
            return false;
        }

        // Rejects a peer that canCallPeer refuses, such as one already in a call, so a duplicate
        // call activity is not opened.
        if (!OncamApplication.getInstance().canCallPeer(userName)) {
            Log.WARNING(TAG, "Already in a call with this user or invalid data");
            return false;
        }

        Intent chatIntent = new Intent(activity, OncamLiveChat.class);
        chatIntent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
        chatIntent.putExtra("host_userName", OncamApplication.getInstance().getSession().getUser().getUserName());
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("userids", dropInCallList);
        chatIntent.putExtra("userid", userId);
        chatIntent.putExtra("username", userName);
        chatIntent.putExtra("firstname", firstName);
        chatIntent.putExtra("lastname", lastName);
        chatIntent.putExtra("userimage1", imgPath1);
        chatIntent.putExtra("userimage2", imgPath2);
        chatIntent.putExtra("force_portrait", true);
        chatIntent.putExtra("onlineofflinestatus", onlineOfflineStatus);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);
        chatIntent.putExtra("youtube_video_title", youtubeVideoTitle);

        activity.startActivity(chatIntent);
        Log.DEBUG(TAG, "success");

        return true;
    }


    /**
     * Returns null when the context is missing or the host id is invalid; otherwise it returns an
     * unstarted Intent. The parsed int id goes into "host_userId", while the raw string is kept as
     * "userid".
     */
    public static Intent buildCallIntent(Context context, String privateCallId,
                                         String hostText, String hostId,
                                         String hostName, boolean isAutoAccept,
                                         boolean isInviteCall, boolean isForwardCall,
                                         String forwarderId, boolean isPPV,
                                         String serviceText, int minutes,
                                         String screenId, String youtubeVideoId) {

        if (context == null) {
            Log.ERROR(TAG, "null activity");
            return null;
        }

        int iHostId = 0;
        try {
            // Only the text before '@' is parsed. For example, "901@host" gives 901. A null or
            // non-numeric hostId is caught and gives null.
            iHostId = Integer.parseInt(hostId.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        if (iHostId < 0) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        Intent chatIntent = new Intent(context, OncamLiveChat.class);
        // NEW_TASK is added only when the call is not auto-accepted, which lets the Intent be
        // started from a non-Activity context.
        if (!isAutoAccept) {
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        chatIntent.putExtra("is_public_call", true);
        chatIntent.putExtra("host_userId", iHostId);
        chatIntent.putExtra("host_userName", hostName);
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("message", hostText);
        chatIntent.putExtra("userid", hostId);
        chatIntent.putExtra("private_call_id", privateCallId);
        chatIntent.putExtra("invite_call", isInviteCall);
        // The forward extras are written only for forward calls, so receivers see them as absent
        // rather than false.
        if (isForwardCall) {
            chatIntent.putExtra("is_forward_call", isForwardCall);
            chatIntent.putExtra("forwarder_id", forwarderId);
        }
        chatIntent.putExtra("auto_accept", isAutoAccept);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);

        // The PPV extras, including "permission" from screenId, are added only for PPV calls.
        if (isPPV) {
            chatIntent.putExtra("host_isppv", true);
            chatIntent.putExtra("host_topic", serviceText);
            chatIntent.putExtra("host_time", minutes);
            chatIntent.putExtra("permission", screenId);
        }

        return chatIntent;
    }

    /**
     * Thin wrapper: it passes no full name and continueCall false to startCallActivity.
     */
    public static boolean startCall(Context context, String privateCallID, String Text,
                                    String HostID, String HostName, boolean bAutoAccept,
                                    boolean isInviteCall, boolean isForwardCall,
                                    String forwarderId, boolean isPPV, String serviceText,
                                    int minutes, String screenID, String youtubeVideoId) {
        return startCallActivity(context, privateCallID, Text, HostID, HostName, null, bAutoAccept,
                isInviteCall, isForwardCall, forwarderId, isPPV, serviceText, minutes, screenID, false,
                youtubeVideoId);
    }

    /**
     * Builds the Intent with buildCallIntent, adds "fullname" only when one is given, always adds
     * "isJoiningCall", then starts it. Returns false when the build fails.
     */
    public static boolean startCallActivity(Context context, String privateCallId,
                                            String hostText, String hostId,
                                            String hostName, String userFullName,
                                            boolean isAutoAccept, boolean isInviteCall,
                                            boolean isForwardCall, String forwarderId,
                                            boolean isPPV, String serviceText,
                                            int minutes, String screenId, boolean continueCall,
                                            String youtubeVideoId) {
        Log.INFO(TAG, "");

        Intent intent = buildCallIntent(context, privateCallId, hostText, hostId, hostName,
                isAutoAccept, isInviteCall, isForwardCall, forwarderId, isPPV,
                serviceText, minutes, screenId, youtubeVideoId);
        if(intent != null) {
            if (userFullName != null)
                intent.putExtra("fullname", userFullName);
            intent.putExtra("isJoiningCall", continueCall);
            context.startActivity(intent);
            Log.DEBUG(TAG, "success");
            return true;
        }

        return false;
    }



    /**
     * Does not start the call; it hands the built Intent to a call dialog with a message chosen by
     * call kind.
     */
    public static boolean showCallNotification(Context context, String privateCallId,
                                               String messageText, String hostId,
                                               String hostName, boolean isAutoAccept,
                                               boolean isInviteCall, boolean isForwardCall,
                                               String forwarderId, boolean isPPV,
                                               String serviceText, int minutes,
                                               String screenId, String youtubeVideoId) {
        Log.INFO(TAG, "");

        Intent intent = buildCallIntent(context, privateCallId, messageText, hostId, hostName,
                isAutoAccept, isInviteCall, isForwardCall, forwarderId, isPPV,
                serviceText, minutes, screenId, youtubeVideoId);
        if (intent != null) {
            // PPV takes priority over invite for the message, and forward overrides both. For
            // example, a PPV forward call shows the forward message.
            String message = context.getResources().getString(com.ixlavio.global.R.string.is_calling_followers);
            if (isPPV)
                message = context.getResources().getString(com.ixlavio.global.R.string.is_premium_calling_followers);
            else if (isInviteCall)
                message = context.getResources().getString(com.ixlavio.global.R.string.is_invitingyouto_followescall);

            if (isForwardCall)
                message = context.getResources().getString(com.ixlavio.global.R.string.is_forwardcalling_you);

            UiUtils.showCallDialog(context, intent, message, 10);
            Log.DEBUG(TAG, "notify success");

            return true;
        }

        return false;
    }


    /**
     * Unlike buildCallIntent, this does not set "is_public_call", and it forces portrait. It also
     * rejects privateCallID "-1". Returns true once startActivity is called.
     */
    public static boolean startPrivateCall(Context context, String privateCallID, String HostName,
                                           String Text, String HostID, boolean bAutoAccept,
                                           boolean isInviteCall, boolean isForwardCall,
                                           String youtubeVideoId) {
        Log.INFO(TAG, "");
        if (context == null) {
            Log.ERROR(TAG, "null activity");
            return false;
        }

        int hostId = 0;
        try {
            hostId = Integer.parseInt(HostID.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid hostId");
            return false;
        }

        if (hostId < 0) {
            Log.ERROR(TAG, "invalid hostId");
            return false;
        }

        if (privateCallID.equals("-1")) {
            Log.ERROR(TAG, "invalid privateCallId");
            return false;
        }

        Intent chatIntent = new Intent(context, OncamLiveChat.class);
        if (!bAutoAccept) {
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        chatIntent.putExtra("host_userId", hostId);
        chatIntent.putExtra("host_userName", HostName);
        chatIntent.putExtra("private_call_id", privateCallID);
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("message", Text);
        chatIntent.putExtra("userid", HostID);
        chatIntent.putExtra("auto_accept", bAutoAccept);
        chatIntent.putExtra("invite_call", isInviteCall);
        chatIntent.putExtra("force_portrait", true);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);

        context.startActivity(chatIntent);
        Log.DEBUG(TAG, "success");

        return true;
    }

    /**
     * Applies the same checks and extras as startPrivateCall but returns the Intent, or null on
     * failure, instead of starting it.
     */
    public static Intent buildPrivateCallIntent(Context context, String privateCallID, String HostName,
                                           String Text, String HostID, boolean bAutoAccept,
                                           boolean isInviteCall, boolean isForwardCall,
                                           String youtubeVideoId) {
        Log.INFO(TAG, "");
        if (context == null) {
            Log.ERROR(TAG, "null activity");
            return null;
        }

        int hostId = 0;
        try {
            hostId = Integer.parseInt(HostID.split("@")[0]);
        } catch (Exception e) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        if (hostId < 0) {
            Log.ERROR(TAG, "invalid hostId");
            return null;
        }

        if (privateCallID.equals("-1")) {
            Log.ERROR(TAG, "invalid privateCallId");
            return null;
        }

        Intent chatIntent = new Intent(context, OncamLiveChat.class);
        if (!bAutoAccept) {
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        chatIntent.putExtra("host_userId", hostId);
        chatIntent.putExtra("host_userName", HostName);
        chatIntent.putExtra("private_call_id", privateCallID);
        chatIntent.putExtra("incoming_or_outgoing_call", true);
        chatIntent.putExtra("message", Text);
        chatIntent.putExtra("userid", HostID);
        chatIntent.putExtra("auto_accept", bAutoAccept);
        chatIntent.putExtra("invite_call", isInviteCall);
        chatIntent.putExtra("force_portrait", true);
        chatIntent.putExtra("youtube_video_id", youtubeVideoId);

        Log.DEBUG(TAG, "success");

        return chatIntent;
    }

    /**
     * Matches startCallActivity, including the "fullname" and "isJoiningCall" extras, but returns
     * the Intent unstarted, or null when building fails.
     */
    public static Intent buildJoinableCallIntent(Context context, String privateCallId,
                                                 String hostText, String hostId,
                                                 String hostName, String userFullName,
                                                 boolean isAutoAccept, boolean isInviteCall,
                                                 boolean isForwardCall, String forwarderId,
                                                 boolean isPPV, String serviceText,
                                                 int minutes, String screenId, boolean continueCall,
                                                 String youtubeVideoId) {
        Log.INFO(TAG, "");

        Intent intent = buildCallIntent(context, privateCallId, hostText, hostId, hostName,
                isAutoAccept, isInviteCall, isForwardCall, forwarderId, isPPV,
                serviceText, minutes, screenId, youtubeVideoId);
        if (intent != null) {
            if (userFullName != null)
                intent.putExtra("fullname", userFullName);
            intent.putExtra("isJoiningCall", continueCall);
            Log.DEBUG(TAG, "success");
            return intent;
        }

        return null;
    }


    /**
     * Passes every argument unchanged to createGroupCallIntent and returns its result.
     */
    public static Intent createCallIntent(Context context, String privateCallId, String hostText,
                                          String hostId, String hostName, String userFullName,
                                          boolean isAutoAccept, boolean isInviteCall,
                                          int minutes, String screenId) {
        Log.INFO(TAG, "");
        return createGroupCallIntent(context, privateCallId, hostText, hostId, hostName,
                userFullName, isAutoAccept, isInviteCall, minutes, screenId);
    }
}
