/*
 * Runs the incoming private call screen. The constructor looks up the views, builds the caller
 * message from the chat's call-type flags and resolves a caller name from userInfo or intent
 * extras. It then starts a looping ringtone and a one-minute timeout. Answering sends an accept IQ
 * over the shared XMPP connection and hands control to chat.onIncomingCallAccepted. Declining or
 * timing out goes through rejectCall2, which stops the ringtone, sends a decline IQ and asks the
 * chat to close. The accepted and rejected flags make each path act at most once, and release
 * frees the player and cancels the timer.
 */
package com.ixlavio.global.ui.controls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.usercache.CallHistoryDto;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.DbExecutor;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;

import org.jivesoftware.smack.packet.IQ;

public class IncomingPrivateCallScreenLogic extends BaseCallScreen {

    private static final String TAG = IncomingPrivateCallScreenLogic.class.getSimpleName();

    private ImageView muteButton;
    private ImageView declineButton;
    private ImageView answerButton;

    private TextView callerNameText;
    private TextView callerMessageText;

    private AsyncNetworkThread asyncNetworkThread;
    private CountDownTimer timeoutTimer;
    /**
     * Set to null by release(); toggleMute and release both check for null, so calls after release
     * do nothing to playback.
     */
    private MediaPlayer ringtonePlayer;
    /**
     * Makes accept() run its work only once, so repeated answer clicks send one accept packet.
     */
    private boolean accepted = false;
    /**
     * Set on the first rejectCall2 call and never cleared, so later decline clicks or a late
     * timeout do nothing beyond stopping the ringtone.
     */
    private boolean rejected = false;

    public IncomingPrivateCallScreenLogic(OncamLiveChat liveChat, View rootView) {
        super(liveChat, rootView);
        asyncNetworkThread = AsyncNetworkThread.getInstance("_xmpp");
        Log.TRACE(TAG, "");

        muteButton = (ImageView) rootView.findViewById(R.id.img_mute);
        declineButton = (ImageView) rootView.findViewById(R.id.decline_button);
        answerButton = (ImageView) rootView.findViewById(R.id.answer_button);
        callerNameText = (TextView) rootView.findViewById(R.id.text_caller_name);
        callerMessageText = (TextView) rootView.findViewById(R.id.text_caller_message);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.DEBUG(TAG, "User clicked to mute volume");
                // With false, this toggles between pause and resume rather than stopping, so a
                // second click restarts the ringtone.
                toggleMute(false);
            }
        });

        // The name is resolved in order: firstname plus lastname, then username, then the fullname
        // extra, then host_userName. For userInfo holding only username "sam", the result is "sam"
        // and neither extra is read.
        String userName = null;
        if (userInfo != null) {
            try {
                if (userInfo.has("firstname") && userInfo.has("lastname")) {
                    userName = userInfo.getString("firstname") + " " + userInfo.getString("lastname");
                    userName = UiUtils.getFullName(userName);
                } else if (userInfo.has("username")) {
                    userName = userInfo.getString("username");
                }

            } catch (Exception e) {
                // If a getString call throws, the name stays whatever was assigned before the
                // failure, so it can still be null and fall through to the intent extras.
                e.printStackTrace();
            }
        }

        // The branches are checked in order: preexisting group call, then chatOpen, then
        // isCallToSelected, then the default. In each branch isInviteCall replaces the base text
        // just set.
        if (chat.isPreexistingGroupCall) {
            // Reads the "groupid" extra without a null check on getExtras, so this branch expects
            // the intent to carry extras.
            String groupID = chat.getIntent().getExtras().getString("groupid", null);  //get group id if user want to join from groupcall
            String groupName = CommonUtils.getPreexistingGroupNameById(chat, groupID, true);
            String suffixString = chat.getResources().getString(R.string.group_suffix);

            // A group name that matches the suffix ignoring case is blanked, so the suffix is not
            // shown twice.
            if ((groupName != null) && (groupName.equalsIgnoreCase(suffixString))) groupName = "";
            callerMessageText.setText(chat.getResources().getString(R.string.is_calling) + " " + groupName + " " + suffixString);
            if (chat.isInviteCall)
                callerMessageText.setText(chat.getResources().getString(R.string.is_invitingyouto) + " " + groupName + " " + suffixString);
        } else if (chat.chatOpen) {
            callerMessageText.setText(chat.getResources().getString(R.string.is_calling_favorites));
            if (chat.isInviteCall)
                callerMessageText.setText(chat.getResources().getString(R.string.is_invitingyouto_friendscall));

        } else if (chat.isCallToSelected) {

            callerMessageText.setText(chat.getResources().getString(R.string.is_groupcalling_you));
            if (chat.isInviteCall)
                callerMessageText.setText(chat.getResources().getString(R.string.is_invitingyouto) + " a " + chat.getResources().getString(R.string.groupcall_suffix));

        } else {
            callerMessageText.setText(chat.getResources().getString(R.string.is_calling_you));
            if (chat.isInviteCall)
                callerMessageText.setText(chat.getResources().getString(R.string.is_invitingyouto) + " a " + chat.getResources().getString(R.string.groupcall_suffix));

        }

        if (userName == null && chat.getIntent().hasExtra("fullname")) {
            userName = UiUtils.getFullName(chat.getIntent().getStringExtra("fullname"));
        }

        // This step also treats an empty string as missing, unlike the fullname step above, which
        // only checks for null.
        if (userName == null || userName.equals("")) {
            if (chat.getIntent().hasExtra("host_userName")) {
                userName = chat.getIntent().getStringExtra("host_userName");
            }
        }

        // If every source fails, the name view keeps whatever text the layout gave it.
        if (userName != null) {
            callerNameText.setText(userName);
        }

        // Non-public calls hide the allow-calls label and its checkbox. Other calls that are not
        // direct get the label text followed by the caller name, or by nothing if no name was
        // found.
        if (chat.isNonPublicCall()) {
            rootView.findViewById(R.id.txt_call_start_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.chk).setVisibility(View.GONE);
        } else if (!chat.isDirectCall()) {
            String txt_allow_group_calls_from = chat.getString(R.string.allow_group_calls_from) + " " + (userName != null ? userName : "");
            ((TextView) rootView.findViewById(R.id.txt_call_start_label)).setText(txt_allow_group_calls_from);
        }
        ringtonePlayer = MediaPlayer.create(chat, R.raw.ring4d);
        ringtonePlayer.setLooping(true);
        // 1 * 60 * 1000 = 60000 ms with a 50 ms tick, so onTick runs roughly 1200 times before
        // onFinish.
        timeoutTimer = new CountDownTimer(1 * 60 * 1000, 50) {

            @Override
            public void onTick(long millisUntilFinished) {
                chat.handlePrematureEnd();
            }

            @Override
            public void onFinish() {
                Log.DEBUG(TAG, "Timeout reached");
                // Both flags are true, so rejectCall2 sends the decline packet and closes the
                // screen, unless a reject already happened.
                rejectCall2(true, true);
            }
        }.start();
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ringtonePlayer.start();

        // Listeners for answer and decline are attached only after the ringtone and timer are
        // running.
        setupButtonListeners();
    }

    private void setupButtonListeners() {
        Log.INFO(TAG, "");
        answerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to accept incoming call");
                accept();
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to reject incoming call");
                // Call history is written on the DB executor, off the UI thread. It is written only
                // for the click that first sets the reject guard.
                boolean alreadyRejected = rejected;
                rejectCall2(false, true);
                // Log rejected call
                if (!alreadyRejected) DbExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Stores this call's id as an incoming entry.
                        CallHistoryDto.CallHistoryConverter.addCallHistory(chat.callId, "incoming");
                    }
                });
            }
        });
    }

    public void accept() {
        Log.INFO(TAG, "");
        // Only the first accept sends a packet. A failure to send is logged, and
        // onIncomingCallAccepted still runs.
        if (accepted == false) {
            accepted = true;
            try {
                sendAcceptPacket();
            } catch (Exception e) {
                Log.ERROR(TAG, "onAccept : Exception");
                e.printStackTrace();
            }
            chat.onIncomingCallAccepted();
        }
    }


    public void resetBackground() {
        Log.INFO(TAG, "");
        // 0 is a fully transparent ARGB color, which clears any background color set on
        // backgroundView.
        backgroundView.setBackgroundColor(0);
    }

    /**
     * With shutDown false this pauses or resumes the ringtone and swaps the icon. With true it
     * stops playback. After release() the
     * player is null, so nothing is done.
     */
    private void toggleMute(boolean shutDown) {
        Log.TRACE(TAG, "");
        OncamLiveChat chat = this.chat;
        AudioManager am = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
        if (ringtonePlayer != null && !shutDown) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.pause();
                muteButton.setImageResource(R.drawable.ic_volume_off);

            } else {
                ringtonePlayer.start();
                muteButton.setImageResource(R.drawable.ic_volume_up);
            }
        } else if (ringtonePlayer != null && shutDown) {
            // This only stops playback; the player is freed later in release().
            ringtonePlayer.stop();
        }
    }

    private void sendAcceptPacket() {
        Log.INFO(TAG, "");
        // The caller id is sent as its decimal string, addressed to callerJid.
        IQ iq = IncomingCallScreen.buildAcceptCallIq(String.valueOf(callerId), callerJid);

        Log.INFO(TAG, "IQ message is " + iq.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());
        try {
            // With no live connection the packet is skipped without an error, and the caller is
            // not told of the accept.
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
            e.printStackTrace();
        }
    }

    private void sendRejectPacket(boolean isMissed, boolean isDeclined) {
        Log.INFO(TAG, "");
        // The decline IQ carries the missed and declined flags and whether this is a direct call.
        IQ iq = IncomingCallScreen.buildDeclineCallIq(String.valueOf(callerId), callerJid, isMissed, isDeclined, chat.isDirectCall());

        Log.INFO(TAG, "IQ message is " + iq.toXML());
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

    public void release() {
        Log.TRACE(TAG, "");
        // Stops the ringtone first, so the isPlaying check below is normally false before
        // release() frees the player.
        toggleMute(true);
        // Cancelling stops onFinish from firing rejectCall2 after teardown. The braced block below
        // runs whether or not a timer exists.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        {
            if (ringtonePlayer != null) {
                if (ringtonePlayer.isPlaying())
                    ringtonePlayer.stop();
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
        }
    }

    public void rejectCall2(boolean isMissed, boolean isDeclined) {
        UiUtils.logLn("PG: 2741: IncomingPrivateCallScreenLogic: rejectCall: isMissed: " + isMissed + " isDeclined: " + isDeclined);
        // The ringtone is stopped on every call, even when the reject guard has already been set.
        toggleMute(true);
        UiUtils.logLn("PG: 2741: IncomingPrivateCallScreenLogic: mIsRejected: " + rejected);
        if (rejected == false) {
            Log.TRACE(TAG, "rejectCall(" + isMissed + ", " + isDeclined + ")");
            rejected = true;
            // When both flags are false, the guard is still set but no packet is sent and the
            // screen is not closed, so later rejects do nothing.
            if (isMissed || isDeclined) {
                Log.DEBUG(TAG, "call not answered and/or declined");
                try {

                    sendRejectPacket(isMissed, isDeclined);


                } catch (Exception e) {
                    Log.ERROR(TAG, "rejectCall : Exception");
                    e.printStackTrace();
                }
                UiUtils.logLn("PG: 2741: IncomingPrivateCallScreenLogic: prepareToCloseCallUI: calling...");
                // Closing is requested even when sending the packet failed.
                chat.prepareToClose(false);
            } else {
                Log.DEBUG(TAG, "call ended from caller side and/or not declined from receiver side: dont send reject/noanswer packets");
            }
        }
    }

    // The live chat calls rejectCall2 under this name.
    public void rejectCall(boolean isMissed, boolean isDeclined) {
        rejectCall2(isMissed, isDeclined);
    }

    public void hide() {
        // Only hides the view; the ringtone and timer keep running until release().
        rootView.setVisibility(View.GONE);
    }

    public void dismiss() {
        // Hides the view before freeing the player and cancelling the timer.
        hide();
        release();
    }
}
