/*
 * Shows a one-to-one chat and sends its outgoing traffic over XMPP. Rows are drawn straight from
 * the conversation list held by the shared connection object, so anything added to that list shows
 * up on the next adapter refresh. Text, audio, chat-state and delete packets are built on the UI
 * thread and handed to a single XMPP network-thread queue. The connection is checked there only at
 * send time. onCreate must run before onCreateView and before any sending, because the recipient
 * JID and contact name are read from the host activity that onCreate caches. A refresh broadcast
 * receiver is registered in onResume and unregistered in onPause and onDestroyView. Long-pressing
 * starts a message selection, which can then be deleted through the top bar or copied to the
 * clipboard.
 */
package com.ixlavio.global.ui.v4.fragments.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.ui.v4.OncamConversationActivity;
import com.ixlavio.global.ui.v4.components.RoundedBitmapDrawable;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserDaoUtils;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.ChatAudioController;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.TimeUtils;
import com.ixlavio.global.util.UiUtils;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.json.JSONObject;

public class OncamConversationFragment extends AudioChatBaseFragment {
    private static final String TAG = OncamConversationFragment.class.getSimpleName();

    /**
     * Stored by setRecipient. The JID that packets are addressed to is read from the host activity
     * in getRecipientId, not from this field.
     */
    private String recipient;
    // Outgoing packets are queued on the XMPP network thread.
    private final AsyncNetworkThread taskExecutor = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Cached in onCreate. It supplies recipientJid and contactName, so any call that depends on
     * these throws before onCreate has run.
     */
    private OncamConversationActivity activity;
    /**
     * Set to true when the contact reports the active chat state and to false on inactive, in
     * onChatStateReceived.
     */
    private boolean remoteActive = false;
    /**
     * Set once the first non-empty text message is sent, and never reset within this class.
     */
    public boolean hasSentMessage = false;

    /**
     * Built in onCreate for the avatar loads in getView. The same avatar drawable is used while
     * loading, for an empty URI and on failure, with both memory and disc caching on.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Filled by loadContactInfo from the local contact database. It keeps its previous value when
     * the contact is not found.
     */
    private String contactOnlineStatus = "";
    /**
     * The contact's last online time as loadContactInfo reads it from the database record. It
     * starts at 0 until a contact is found.
     */
    private Long lastOnlineTime = 0L;

    /**
     * Registered for the "RefreshRecentList" action in onResume and unregistered in onPause and
     * onDestroyView.
     */
    private ConversationReceiver refreshReceiver = new ConversationReceiver();

    /**
     * On each broadcast it reloads the contact's database info and redraws the list two seconds
     * later. The isAdded check keeps a detached fragment from touching its resources.
     */
    private class ConversationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isAdded()) {
                loadContactInfo();
                // A Handler made with no arguments uses the current thread's looper. For a
                // receiver registered without a handler, that is the main thread, so the delayed
                // redraw runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
       }
    }

    /**
     * This only stores the value. It does not change the recipient that getRecipientId returns.
     */
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    /**
     * Returns the live list owned by the connection singleton rather than a copy. The adapter
     * reads the same list, so adds and removes made elsewhere appear on the next
     * notifyDataSetChanged.
     */
    @Override
    protected ArrayList<ConversationMessage> getMessages() {
        return OncamXmppConnection.getInstance().getConversationList();
    }


    @Override
    protected MessageAdapter createAdapter() {
        return new ConversationAdapter();
    }


    @Override
    protected void initOutgoingMessage(ConversationMessage msg) {
    }

    /**
     * Returns the full JID the host activity holds, for example "123@host". It requires onCreate
     * to have set activity.
     */
    @Override
    protected String getRecipientId() {
        return activity.recipientJid;
    }


    /**
     * Builds a chat message with the "audio" subtype and the JSON as its body. When the local
     * message has a non-empty id, that id becomes the packet id, so the packet and the list entry
     * share it; otherwise the packet keeps its default id.
     */
    @Override
    protected void sendAudioMessageJson(ConversationMessage cm, JSONObject json) {
        final Message packet = new Message(getRecipientId(), Message.Type.chat);
        OncamPacketUtils.setSubtype(packet, "audio");
        packet.setBody(json.toString());
        if (!"".equals(cm.getMsgId())){
            packet.setPacketID(cm.getMsgId());
        }
        Log.INFO(TAG, packet.toXML());
        // Sending happens on the XMPP queue. If no connection exists when the task runs, the
        // packet is dropped without error, and a send failure is only logged.
        taskExecutor.post(new AsyncNetworkThread.NetworkTask() {
            public Void sendPacket() throws Exception {
                if(OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                return null;
            }

            public Object call() throws Exception {
                return sendPacket();
            }

            public void onException(Exception ee) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ee.printStackTrace();
            }
        });
    }


    /**
     * Hides the typing indicator. It does nothing if the view has not been created yet.
     */
    public void animateBucket() {
        if (statusText != null)
            statusText.setVisibility(View.GONE);
    }

    /**
     * Same audio packet as sendAudioMessageJson, except that no message id is copied, so the
     * packet keeps its default id.
     */
    @Override
    protected void sendToXmpp(JSONObject json) {
        final Message packet = new Message(getRecipientId(), Message.Type.chat);
        OncamPacketUtils.setSubtype(packet, "audio");
        packet.setBody(json.toString());

        Log.INFO(TAG, packet.toXML());
        // Queued like the other sends. The connection is read again on the network thread, so a
        // disconnect between building and sending simply skips the send.
        taskExecutor.post(new AsyncNetworkThread.NetworkTask() {
            public Void sendPacket() throws Exception {
                if(OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                return null;
            }

            public Object call() throws Exception {
                return sendPacket();
            }

            public void onException(Exception ee) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ee.printStackTrace();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fixes the host type: this fragment can only be attached to the conversation
        // activity.
        activity = (OncamConversationActivity) getActivity();

        int padding = (int) getResources().getDimension(R.dimen.dimen_8dp);

        // Every avatar state that has no image (loading, empty URI, failure) falls back to the
        // same avatar resource. Loaded images are cached in memory and on disc, so recycled rows
        // reuse them.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        ChatAudioController.getInstance().setActive(false);
    }

    /**
     * messageInput and attachButton are bound in onCreateView, so this must be called after it.
     * The root view is used to measure the keyboard height.
     */
    public void attachTouchListener(View rootView) {
        // Give the topmost view of your activity layout hierarchy. This will be used to measure soft keyboard height
        setupEmojiPopup(rootView, messageInput, attachButton);
    }


    @Override
    public View onCreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root layout's own layout params are dropped and the fragment
        // manager attaches the view.
        View rootView = inflater.inflate(R.layout.v4_oncam_conversation_fragment, null);

        messageInput = (EmojiconEditText) rootView.findViewById(R.id.v4_oncam_conversation_input_text);
        messageInput.setTag(R.string.type_message);

        sendButton = (ImageView) rootView.findViewById(R.id.v4_oncam_conversation_input_send);
        sendButton.setTag(R.drawable.ic_action_send);

        attachButton = (ImageView) rootView.findViewById(R.id.v4_oncam_conversation_input_smiley);
        micButton = (ImageView) rootView.findViewById(R.id.v4_oncam_conversation_input_recording);
        micButton.setTag(R.drawable.ic_voice);
        recordArea = rootView.findViewById(R.id.v4_oncam_conversation_input_record_rel);
        recordLayout = (RelativeLayout) rootView.findViewById(R.id.relative_audio_recording);
        recordTimer = (Chronometer) rootView.findViewById(R.id.chronometer_txt);
        timerText = (TextView) rootView.findViewById(R.id.recording_cancel);
        overlay = rootView.findViewById(R.id.view_bucket_part);
        micOverlay = (ImageView) rootView.findViewById(R.id.v4_oncam_conversation_input_record_anim);
        bucketLid = (ImageView) rootView.findViewById(R.id.img_bucket_lid);
        micAppIcon = (ImageView) rootView.findViewById(R.id.img_bucket_body);
        statusText = (TextView) rootView.findViewById(R.id.txt_chat_state);
        selectionBar = (RelativeLayout) rootView.findViewById(R.id.selected_top_bar);

        //Setting delete button on selected bar
        selectionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to delete message of timestamp " + lastMessageId);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(R.string.v4_ask_delete_chat_own_message);
                alertDialogBuilder.setPositiveButton(R.string.v4_confirm_delete_chat_message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.TRACE(TAG,"User clicked Delete in the popup");
                                String msgDeleteXml = "";
                                int size = 0;

                                //passing only current User messages for deletion
                                for (String mkey : selectedMessages.keySet()) {
                                    ConversationMessage message = selectedMessages.get(mkey);
                                    if (message.getFromUserId() == OncamApplication.getInstance().getSession().getUserId()) {
                                        size++;
                                        // Each own message adds a messageid field and/or a
                                        // timestamp field, depending on which is non-blank. A
                                        // message with both adds two fields; one with neither adds
                                        // nothing to the request but is still removed locally.
                                        if (message.getMsgId() != null && !message.getMsgId().trim().isEmpty())
                                            msgDeleteXml += "<field var='messageid'><value>" + message.getMsgId() + "</value></field>";
                                        if (message.getTimestamp() != null && !message.getTimestamp().trim().isEmpty())
                                            msgDeleteXml += "<field var='timestamp'><value>" + message.getTimestamp() + "</value></field>";

                                        // The row is removed locally right away, keyed by the
                                        // selection map key, without waiting for any reply from
                                        // the server.
                                        adapter.removeMessageByTimestampOrId(mkey);
                                    }
                                }
                                // No request is sent when no selected own message had an id or a
                                // timestamp.
                                if (!msgDeleteXml.trim().isEmpty())
                                    sendDeleteRequest(msgDeleteXml);

                                // The selection is cleared and the bar hidden whether or not a
                                // request was sent. This ends selection mode.
                                selectedMessages.clear();
                                adapter.notifyDataSetChanged();
                                selectionBar.setVisibility(View.GONE);
                                dialog.cancel();
                            }
                        });
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.TRACE(TAG, "User clicked Cancel in the popup");
                        dialog.cancel();
                        selectedMessages.clear();
                        adapter.notifyDataSetChanged();
                        selectionBar.setVisibility(View.GONE);
                    }
                });

                Log.DEBUG(TAG,"Creating AlertDialog");
                AlertDialog alertDialog = alertDialogBuilder.create();
                // Together with the next line, this forces the user to pick Delete or Cancel, so
                // the selection is always cleared by one of the two buttons.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                Log.DEBUG(TAG, "displaying delete message dialog");
                // Any exception from show is swallowed. The dialog then does not appear and the
                // selection stays active.
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        });


        attachButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the popup is showing dismisses it. Nothing happens until
                // setupEmojiPopup has created the popup.
                if (emojiconsPopup != null) {
                    if (!emojiconsPopup.isShowing()) {
                        //If keyboard is visiable, simply show the emoji popup
                        if (emojiconsPopup.isKeyBoardOpen()) {
                            emojiconsPopup.showAtBottom();
                            setIconResource(attachButton, R.drawable.ic_add);
                        }
                        //else, open the text keyboard first and immediately after that show the emoji popup
                        else {
                            messageInput.setFocusableInTouchMode(true);
                            messageInput.requestFocus();
                            emojiconsPopup.showAtBottomPending();
                            // The soft keyboard is opened for the input so that the pending popup
                            // has a keyboard height to sit over.
                            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                            setIconResource(attachButton, R.drawable.ic_add);
                        }
                    } else {
                        emojiconsPopup.dismiss();
                    }
                }
            }
        });

        // Enter or D-pad center sends the typed message
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one key press sends once. Returning true
                // consumes Enter, so no newline reaches the text.
                if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            sendTextMessage();
                            return true;
                    }
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After sending, the input is empty, so the buttons go back to the mic-visible
                // state.
                sendTextMessage();
                micButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
            }
        });


        // A measure spec of 0 is UNSPECIFIED, so the record area reports its natural width before
        // layout. That width in pixels is the horizontal slide distance that cancels a recording.
        recordArea.measure(0,0);
        timerText.measure(0, 0);
        final int outside = recordArea.getMeasuredWidth();

        // Hold to record; sliding at least the record area's width cancels the recording
        micButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                boolean consumed = true;
                float x = e.getX();
                float y = e.getY();
                switch (e.getAction()) {
                    // Pressing starts a new recording at a fresh file path and resets the
                    // chronometer to now. The path is kept in pendingPath for the send on release.
                    case MotionEvent.ACTION_DOWN: {
                        timerText.setTranslationX(0);
                        touchStartX = e.getX();
                        touchStartY = e.getY();
                        pendingPath = getVoiceFilePath();
                        showPlaybackPanel();
                        vibrated = false;
                        vibrate();
                        startRecording(pendingPath);
                        recordTimer.setBase(SystemClock.elapsedRealtime());
                        recordTimer.start();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // The value is positive when sliding left. For example, a start at x=300
                        // and a finger at 250 give diffX 50 and move the timer text by -50. Moves
                        // within one pixel are ignored.
                        int diffX = (int) (touchStartX - x);
                        if (diffX > 1 || diffX < -1) {
                            timerText.setTranslationX(-diffX);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        timerText.setTranslationX(0);
                        // Only horizontal distance decides. With outside=200, a release 220 px
                        // from the start cancels and discards the recording, while 150 px stops it
                        // and may send it. diffY is computed but not used in the decision.
                        int diffX = Math.abs((int) (touchStartX - x));
                        int diffY = Math.abs((int) (touchStartY - y));
                        if (diffX >= outside) {
                            stopRecording();
                            recordTimer.stop();
                            hideRecordPanel(true);
                        } else {
                            vibrated = false;
                            vibrate();
                            resetRecordUi();
                            stopRecording();
                            // Whole seconds, truncated. A 1.9 s hold gives 1 and is not sent,
                            // while 2.3 s gives 2 and is sent with the duration "2". So a
                            // recording needs at least two full seconds.
                            int elapsed = (int) ((SystemClock.elapsedRealtime() - recordTimer.getBase()) / 1000);
                            recordTimer.stop();
                            if (elapsed > 1) {
                                sendAudioMessage(pendingPath, elapsed + "");
                            }
                        }
                        break;
                    }
                    // Any other action, ACTION_CANCEL included, is reported as not consumed.
                    default: {

                        consumed = false;
                        break;
                    }
                }
                return consumed;
            }
        });
        // If the text is not empty, the mic button is hidden and the send button shown; otherwise the opposite
        messageInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Whitespace-only text counts as empty and keeps the mic button. Every change that
                // leaves non-blank text also notifies the audio controller.
                if (messageInput.getText() == null || messageInput.getText().toString().trim().equalsIgnoreCase("")) {
                    micButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                } else {
                    micButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    ChatAudioController.getInstance().onTextEntered();
                }
            }
        });

        return rootView;
    }

    /**
     * Order matters here. The input is cleared, a local message is appended to the shared list and
     * shown, and only then is the packet queued. The row therefore appears at once, before any
     * network result.
     */
    private void sendTextMessage() {
        final String to = getRecipientId();
        String msg = messageInput.getEditableText().toString().trim();
        // The input is cleared before the empty check, so whitespace-only text is wiped and
        // nothing is sent.
        messageInput.setText("");
        if (msg == null || msg.length() == 0)
            return;
        hasSentMessage = true;
        ConversationMessage message = new ConversationMessage();
        message.setFromUserId(OncamApplication.getInstance().getSession().getUserId());
        // The recipient's user id is the JID's local part converted to an int. For example,
        // "123@host/res" gives "123", which gives 123.
        message.setToUserId(CommonUtils.toInt(StringUtils.parseName(to)));
        message.setMessage(msg);
        message.setDate(new Date());
        // The generated id also becomes the packet id below, so the list entry and the sent packet
        // share it.
        message.setMsgId(CommonUtils.generateUniqueMsgId());

        // Add to the conversation list to display it right away
        OncamXmppConnection.getInstance().getConversationList().add(message);
        adapter.notifyDataSetChanged();
        // Scrolls to the list size, one past the last index, to bring the newest row into view.
        getListView().smoothScrollToPosition(OncamXmppConnection.getInstance().getConversationList().size());

        Log.INFO(TAG, "Sending text " + msg + " to " + to);
        final Message packet = new Message(to, Message.Type.chat);
        packet.setBody(msg);
        // The from field is set only if a connection exists when the packet is built. The send
        // itself re-checks the connection on the network thread.
        if (OncamXmppConnection.getInstance().getConnection() != null)
            packet.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
        packet.setPacketID(message.getMsgId());

        taskExecutor.post(new AsyncNetworkThread.NetworkTask() {
            public Void sendPacket() throws Exception {
                if(OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                return null;
            }

            public Object call() throws Exception {
                return sendPacket();
            }

            public void onException(Exception ee) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ee.printStackTrace();
            }
        });

        ChatAudioController.getInstance().onMessageSent();
    }



    /**
     * Safe to call from a background thread because the work is posted to the UI thread. The list
     * is redrawn and the inherited isLoadingHistory flag is cleared afterwards.
     */
    public void refreshMessages() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                isLoadingHistory = false;
            }
        });
    }

    @Override
    protected void loadOlderMessages(String timestamp) {
        // Ask the activity to load the messages
        ((OncamConversationActivity)getActivity()).loadMessageHistory(timestamp);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops and the controller is marked as backgrounded before the receiver is
        // dropped.
        ChatAudioController.getInstance().stopPlayback();
        ChatAudioController.getInstance().setInForeground(false);
        // Unregistering a receiver that is not registered throws IllegalArgumentException. onPause
        // and onDestroyView both unregister, so the second call is expected to fail and is
        // ignored.
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception ee) {
            ;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume to pair with the unregister in onPause.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("RefreshRecentList"));
        if(isAdded()) {
            // The list is redrawn two seconds after resuming, on the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 2000);
        }
        ChatAudioController.getInstance().setInForeground(true);
    }

    // Load info about the contact from the database
    private void loadContactInfo() {
        // The user id is the JID text before the first '@'. A JID without '@' makes substring
        // throw, because indexOf returns -1.
        String jid = getRecipientId();
        String uid = jid.substring(0, jid.indexOf("@"));
        UserDaoUtils ud = UserDaoUtils.getInstance(getActivity());
        UserContact uc = ud.getUserContactById(uid);
        // An unknown contact leaves contactOnlineStatus and lastOnlineTime as they were.
        if (uc != null) {
            UiUtils.logLn("Last Online Time : Name = " + uc.getFullName() + " : LastContact = " + TimeUtils.formatTime(uc.getLastContacted(), "MMM d, hh:mm aa") + " : Last Online = " + TimeUtils.formatTime(uc.getLastOnlineTime(), "MMM d, hh:mm aa"));
            contactOnlineStatus = uc.getIsOnline();
            lastOnlineTime = uc.getLastOnlineTime();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // A second unregister after onPause throws, and that exception is ignored here.
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception ee) {
        }
        super.onDestroyView();
    }


    /**
     * Reads count and items straight from the connection's shared list on every call, so positions
     * always match that list's current order.
     */
    class ConversationAdapter extends MessageAdapter {

        /**
         * Loading contact info here needs the host activity and its recipient JID, so the adapter
         * must be created after onCreate.
         */
        public ConversationAdapter() {
            super();
            loadContactInfo();
        }

        @Override
        public int getCount() {
            return OncamXmppConnection.getInstance().getConversationList().size();
        }

        @Override
        public Object getItem(int arg0) {
            return OncamXmppConnection.getInstance().getConversationList().get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Item ids are just positions, so an id does not stay with a message when the list
            // shifts.
            return arg0;
        }

        @Override
        public View getView(final int position, View arg1, ViewGroup arg2) {
            // Stores the last position drawn in the inherited loadState field.
            loadState = position;
            View v = arg1;
            // Rows are recycled, so every visibility, background, listener and tag below is set on
            // each call. Otherwise state from another message would remain.
            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.v4_basic_chat_message_container, null);
            }

            TextView txtMessage = ((TextView) v.findViewById(R.id.v4_chat_message_text));
            TextView txtDate = ((TextView) v.findViewById(R.id.v4_chat_message_timestamp));
            TextView txtUserName = ((TextView) v.findViewById(R.id.v4_chat_user_txt));
            final ImageView imgAvtarLeft = (ImageView) v.findViewById(R.id.v4_basic_chat_message_avatar_left);
            final ImageView imgAvtarRight = (ImageView) v.findViewById(R.id.v4_basic_chat_message_avatar_right);
            LinearLayout llContent = (LinearLayout) v.findViewById(R.id.layout_text);

            ImageView imgAck = (ImageView) v.findViewById(R.id.img_ack);

            LinearLayout llAudioContent = (LinearLayout) v.findViewById(R.id.layout_audio);
            final ImageView imageButton = (ImageView) v.findViewById(R.id.button_play);
            final TextView txtSeek = (TextView) v.findViewById(R.id.txt_seek);
            final SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekbar_audio);

            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            ImageButton imageButtonResend = (ImageButton) v.findViewById(R.id.imageButtonResend);
            ProgressBar progressBarSending = (ProgressBar) v.findViewById(R.id.progressBarSending);
            // These three views start hidden on every bind. The ack branch below shows the sending
            // spinner or the resend button only for the user's own messages.
            progressBarSending.setVisibility(View.GONE);
            imageButtonResend.setVisibility(View.GONE);
            txtUserName.setVisibility(View.GONE);

            final ConversationMessage message = (ConversationMessage) getItem(position);

            // unSelectedTheMessage is true when this message is in the selection. It is only
            // checked while a selection exists.
            boolean unSelectedTheMessage = false;
            boolean sTheMessage = true;
            if (selectedMessages.isEmpty()) {
                sTheMessage = false;
            }

            if (sTheMessage) {
                unSelectedTheMessage = isMessageSelected(message);
            }

            // Only the user's own selected messages get the highlight color, which matches the
            // delete action handling only own messages.
            if ((OncamApplication.getInstance().getSession().getUserId() == message.getFromUserId()) && unSelectedTheMessage) {
                v.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }

            // A tap toggles selection only while selection mode is active, meaning the selection
            // is non-empty.
            View.OnClickListener msgSelectTap = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectedMessages.isEmpty())
                        toggleMessageSelection(v, message);
                }
            };
            v.setOnClickListener(msgSelectTap);

            //Long press starts message selection
            View.OnLongClickListener msgSelect = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View viewInFocus) {
                    Log.DEBUG(TAG, "User long-touched message of timestamp " + message.getTimestamp());
                    // A long press starts selection only when nothing is selected yet. Returning
                    // true consumes the press, so the tap listener does not also fire.
                    if (selectedMessages.isEmpty()) {
                        toggleMessageSelection(viewInFocus, message);
                    }
                    return true;
                }
            };

            //Long press listener
            v.setOnLongClickListener(msgSelect);


            // sets audio message UI
            if (message.getSubtype() != null && message.getSubtype().equalsIgnoreCase("audio")) {
                llContent.setVisibility(View.GONE);
                llAudioContent.setVisibility(View.VISIBLE);
                // A downloaded message shows the player controls. Otherwise a spinner shows and
                // the controls stay hidden, but still take up their space.
                if (message.isDownloaded()) {
                    progressBar.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    txtSeek.setVisibility(View.VISIBLE);
                    imageButton.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                    txtSeek.setVisibility(View.INVISIBLE);
                    imageButton.setVisibility(View.INVISIBLE);

                    // The download starts only when the URL is non-null and the file is not
                    // already in the audio directory. It runs again each time the row is drawn
                    // while those conditions hold.
                    final String url = message.mMediaMessage.url;
                    final String fileName = CommonUtils.getFileNameFromUrl(url);
                    final String dir = CommonUtils.getAudioFileDirPath();
                    if (url != null && !CommonUtils.isDownloadedMediaFile(dir, fileName)) {
                        final AsyncTask<Object, Object, Object> xt =
                                new AsyncTask<Object, Object, Object>() {
                                    @Override
                                    protected Object doInBackground(Object... arg0) {
                                        CommonUtils.downloadFileByUrl(url, dir);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object result) {
                                        // This runs on the UI thread after the background call
                                        // returns. The flag is set only when the file is present.
                                        if (CommonUtils.isDownloadedMediaFile(dir, fileName)) {
                                            message.setDownloaded(true);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                };

                        xt.execute();
                    }
                }

                imageButton.setTag(message.mMediaMessage.url);
                seekBar.setTag(message.mMediaMessage.url);
                txtSeek.setTag(message.mMediaMessage.url);
                updateSeekUi(message, seekBar, txtSeek);

                // Bind the currently playing message to this row's views
                if (currentMessage != null && message.mMediaMessage.url != null && message.mMediaMessage.url.equals(currentMessage.mMediaMessage.url)){
                    currentPlayIcon = imageButton;
                    currentSeekBar = seekBar;
                    currentDurationText = txtSeek;
                } else if (currentPlayIcon != null && currentPlayIcon.equals(imageButton)) {
                    //reset current play icon because its not a current playing message
                    currentPlayIcon = null;
                    currentSeekBar = null;
                    currentDurationText = null;
                }

                // updates play/pause icon
                if (player == null || !player.isPlaying()) {
                    imageButton.setImageResource(R.drawable.ic_play);
                } else if (currentPlayIcon != null && currentPlayIcon.equals(imageButton)) {
                    imageButton.setImageResource(R.drawable.ic_pause);
                } else {
                    imageButton.setImageResource(R.drawable.ic_play);

                }


                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The message is looked up again by the position captured when the row was
                        // drawn. If the list changes between draw and tap, a different message can
                        // be picked.
                        ConversationMessage newMsg = (ConversationMessage) OncamXmppConnection.getInstance().getConversationList().get(position);
                        togglePlayback(newMsg, imageButton, seekBar, txtSeek);
                    }
                });

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are handled. On the playing row, the player seeks
                        // while playing or the spot is saved while paused. Any other row just
                        // stores the position.
                        if (fromUser && player != null) {
                            if (currentPlayIcon != null && currentPlayIcon.equals(imageButton)) {
                                if (player.isPlaying()) {
                                    // The inherited helper maps bar progress to a player position
                                    // for this message.
                                    int aidx = computeSeekPositionAt(message, progress, seekBar);
                                    player.seekTo(aidx);
                                } else {
                                    message.setAudioPlayPosition(player.getCurrentPosition());
                                    message.setSeekBarPosition(progress);
                                }
                            } else {
                                // This row's bar counts the declared duration in seconds.
                                message.setAudioPlayPosition(progress * 1000);
                                message.setSeekBarPosition(progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else if (message.getSubtype() != null && message.getSubtype().equals("calllog")) {
                llContent.setVisibility(View.VISIBLE);
                llAudioContent.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                llContent.setVisibility(View.VISIBLE);
                llAudioContent.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }


            // Messages from anyone but the current user are shown on the left, with the left
            // avatar.
            boolean isLeft = (OncamApplication.getInstance().getSession().getUserId() != message.getFromUserId());

            //Load Right Avatar
            imgAvtarRight.setVisibility(isLeft ? View.GONE : View.VISIBLE);
            // The avatar is loaded into the right view for every row, even when that view is
            // hidden.
            UiUtils.loadRoundedImage(message.getFromUserId(), getActivity(), imgAvtarRight, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) { }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // w is the longer side of the image. l is half the gap between half the
                        // diagonal and half the side: for w=100, (70.71-50)/2 gives 10.35,
                        // truncated to 10. Note that w/2 uses integer division.
                        int w = loadedImage.getWidth()>loadedImage.getHeight() ? loadedImage.getWidth() : loadedImage.getHeight();
                        int l = (int)((double)(((Math.sqrt(2)*w)/2)-(w/2))/2.0d);

                        RoundedBitmapDrawable roundDrawable = new RoundedBitmapDrawable(loadedImage, w, w, l, 0, null);
                        imgAvtarRight.setImageDrawable(roundDrawable);
                    } else {
                        Drawable drawable = getResources().getDrawable(R.drawable.avatar);
                        // Fallback for a null bitmap. w is the larger of the avatar resource's
                        // intrinsic width and its minimum height, run through the same formula.
                        int w = drawable.getIntrinsicWidth()>drawable.getMinimumHeight() ? drawable.getIntrinsicWidth() : drawable.getMinimumHeight();
                        int l = (int)((double)(((Math.sqrt(2)*w)/2)-(w/2))/2.0d);
                        // The cast requires the avatar resource to be a bitmap drawable.
                        RoundedBitmapDrawable roundDrawable = new RoundedBitmapDrawable(((BitmapDrawable)drawable).getBitmap(), w, w, l, 0, null);
                        imgAvtarRight.setImageDrawable(roundDrawable);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) { }
            });

                //Load Left Avatar
            imgAvtarLeft.setVisibility(isLeft ? View.VISIBLE : View.GONE);
            // The left avatar loads the same way as the right one, so both are fetched for every
            // row.
            UiUtils.loadRoundedImage(message.getFromUserId(), getActivity(), imgAvtarLeft, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        int w = loadedImage.getWidth() > loadedImage.getHeight() ? loadedImage.getWidth() : loadedImage.getHeight();
                        // Same size and offset formula as for the right avatar: for w=100, l comes
                        // out as 10.
                        int l = (int)((double)(((Math.sqrt(2)*w)/2)-(w/2))/2.0d);
                        RoundedBitmapDrawable roundDrawable = new RoundedBitmapDrawable(loadedImage, w, w, l, 0, null);
                        imgAvtarLeft.setImageDrawable(roundDrawable);
                    } else {
                        // Same fallback to the avatar resource when no bitmap is delivered. The
                        // cast below again needs that resource to be a bitmap.
                        Drawable drawable = getResources().getDrawable(R.drawable.avatar);
                        int w = drawable.getIntrinsicWidth()>drawable.getMinimumHeight() ? drawable.getIntrinsicWidth() : drawable.getMinimumHeight();
                        int l = (int)((double)(((Math.sqrt(2)*w)/2)-(w/2))/2.0d);

                        RoundedBitmapDrawable roundDrawable = new RoundedBitmapDrawable(((BitmapDrawable)drawable).getBitmap(), w, w, l, 0, null);
                        imgAvtarLeft.setImageDrawable(roundDrawable);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

            int nGravity = (isLeft ? Gravity.LEFT : Gravity.RIGHT);

            RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.content_view);
            // The row's content is aligned left or right to match the sender side picked above.
            rl.setGravity(nGravity);

            // The ack icon shows only for the user's own messages. Incoming rows keep its space
            // but hide it.
            imgAck.setVisibility(isLeft ? View.INVISIBLE : View.VISIBLE);

            // ack null shows the sending spinner for own messages. "2", "1" and "0" pick the read,
            // sent and grey-sent icons. Any other value hides the icon and offers resend for own
            // messages.
            if (message.getAck() == null) {
                if ((OncamApplication.getInstance().getSession().getUserId() == message.getFromUserId())) {
                    progressBarSending.setVisibility(View.VISIBLE);
                }
                imgAck.setVisibility(View.INVISIBLE);
            } else if (message.getAck().equals("2")) {
                imgAck.setImageResource(R.drawable.ic_read);
            } else if (message.getAck().equals("1")) {
                imgAck.setImageResource(R.drawable.ic_sent);
            } else if (message.getAck().equals("0")) {
                imgAck.setImageResource(R.drawable.ic_sent_grey);
            } else {
                imgAck.setVisibility(View.INVISIBLE);
                if ((OncamApplication.getInstance().getSession().getUserId() == message.getFromUserId())) {
                    imageButtonResend.setVisibility(View.VISIBLE);
                }
            }

            txtMessage.setText(message.getMessageText());
            // For call-log rows, the text is replaced by a formatted string built from the call
            // type and status.
            if (message.getSubtype() != null && message.getSubtype().equals("calllog")) {
                txtMessage.setText(getString(R.string.calllog_msg, message.mCallLogMessage.calltype, message.mCallLogMessage.status));
                if (message.mCallLogMessage.calltype.equals("call")) {
                }
            }

            // The time is formatted from the message's date, so a message must have a non-null
            // date.
            txtDate.setText(TimeUtils.formatTime(message.getDate().getTime(), "MMM d, hh:mm aa"));

            LinearLayout lastDayLayout = (LinearLayout) v.findViewById(R.id.v4_oncam_conversation_top_layout);
            TextView lastDayTxt = (TextView) lastDayLayout.findViewById(R.id.chat_lastday_txt);
            // A day header shows on the first row, or when this message's yyyyMMdd string differs
            // from the previous row's. Two messages on the same calendar day give equal strings,
            // so no header appears between them.
            boolean isNewDay = true;
            if (position > 0) {
                ConversationMessage prevMessage = (ConversationMessage)getItem(position -1);
                isNewDay = !TimeUtils.formatTime(message.getDate().getTime(), "yyyyMMdd").equals(TimeUtils.formatTime(prevMessage.getDate().getTime(), "yyyyMMdd"));
            }

            if (isNewDay) {
                String targetDay = TimeUtils.formatTime(message.getDate().getTime(), "MMM d, yyyy");
                lastDayLayout.setVisibility(View.VISIBLE);
                lastDayTxt.setText(targetDay);
            } else
                lastDayLayout.setVisibility(View.GONE);


            return v;
        }
    }

    // Shows the typing indicator for incoming chat state updates
    public void onChatStateReceived(Intent intent) {
        // The typing text is set before the checks, so it is ready whenever a later composing
        // state makes the view visible.
        statusText.setText(getString(R.string.chat_is_typing, activity.contactName));
        if (intent == null || !intent.hasExtra("from") || !intent.hasExtra("ChatState")) {
            statusText.setVisibility(View.GONE);
        } else {
            String from = intent.getStringExtra("from");
            // valueOf throws IllegalArgumentException for a name that is not a ChatState constant.
            // Nothing catches it here.
            ChatState cs = ChatState.valueOf(intent.getStringExtra("ChatState"));
            // The sender matches when its id is contained in the recipient JID. Only composing
            // shows the indicator. Active hides it and sets remoteActive; inactive only sets
            // remoteActive and leaves visibility as it is. Any other state, or any other sender,
            // hides it.
            if (getRecipientId().contains(from) && cs == ChatState.composing) {
                statusText.setVisibility(View.VISIBLE);
            } else if (getRecipientId().contains(from) && cs == ChatState.active) {
                statusText.setVisibility(View.GONE);
                remoteActive = true;
            } else if (getRecipientId().contains(from) && cs == ChatState.inactive) {
                remoteActive = false;
            } else {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    public void removeMessages(ArrayList<String> messageIds, int fromUserId) {
        // This is a no-op for a null or empty list or a non-positive user id.
        if (messageIds == null || messageIds.isEmpty() || fromUserId <= 0) {
            return;
        }
        // Any exception from the adapter is printed and ignored. A non-empty selection is cleared
        // and redrawn, since it may refer to messages that were just removed.
        try {
            adapter.removeMessagesFromUser(messageIds, fromUserId);
            if (!selectedMessages.isEmpty()) {
                selectedMessages.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void removeMessage(String lastMessageId, int fromUserId) {
        // A null id or a non-positive user id returns without changes. Adapter exceptions are
        // printed and ignored.
        if (lastMessageId == null || fromUserId <= 0) {
            return;
        }

        try {
            adapter.removeMessageFromUser(lastMessageId, fromUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void sendChatState(ChatState state) {
        Log.INFO(TAG, "");
        // create the new state extension with the given state
        final ChatStateExtension extension = new ChatStateExtension(state);
        final String to = getRecipientId();

        // create the message and add the state extension
        final Message msg = new Message(to, Message.Type.chat);
        msg.addExtension(extension);

        // send the message
        Log.INFO(TAG, "Message is : " + msg.toXML());
        // Queued like the other sends. Without a connection the state update is skipped.
        taskExecutor.post(new AsyncNetworkThread.NetworkTask() {
            public Void sendPacket() throws Exception {
                if(OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(msg);
                }
                return null;
            }

            public Object call() throws Exception {
                return sendPacket();
            }

            public void onException(Exception ee) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ee.printStackTrace();
            }
        });
    }

    /**
     *
     * @param msgDeleteXml to construct xmpp message
     * */
    private void sendDeleteRequest(final String msgDeleteXml) {
        Log.INFO(TAG, "sendXmppMessageForDeleteMessage("+ msgDeleteXml + ")");
        // The request is an ad-hoc command with action delete, wrapping a submitted data form
        // whose fields are the messageid and timestamp entries built by the caller.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='11storage' action='delete'>" +
                        "<x xmlns='jabber:x:data' type='submit'>" +
                        msgDeleteXml +
                        "</x>" +
                        "</command>";
            }
        };
        IQ.setDefaultXmlns("jabber:client");
        try {
            // The address is the recipient JID's local part at a fixed storage host. split never
            // fails on a missing '@' and takes the whole string, so the catch covers failures such
            // as a null JID, and the method returns without sending.
            iq.setTo(getRecipientId().split("@")[0]+ "@storage.chatweb.example");
        } catch (Exception ee) {
            Log.ERROR(TAG, "Error setting 'to' field");
            ee.printStackTrace();
            return;
        }
        // The IQ is typed SET because it asks the server to change stored data.
        iq.setType(IQ.Type.SET);

        final IQ toSend = iq;
        Log.INFO(TAG, "iq message is : " + iq.toXML());

        taskExecutor.post(new AsyncNetworkThread.NetworkTask() {
            public Void sendPacket() throws Exception {
                if(OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(toSend);
                return null;
            }

            public Object call() throws Exception {
                return sendPacket();
            }

            // The result of the send is passed on and ignored. Only exceptions are logged.
            public void onResult(final Object result) {
                handleResult((Void)result);
            }

            public void handleResult(final Void result) {
                return;
            }

            public void onException(Exception ee) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ee.printStackTrace();
            }
        });
    }


    @Override
    protected void onSelectionCleared() {
        if (selectedMessages.isEmpty()) {
            Log.ERROR(TAG, "Chat: copyToClipboard : no messages selected");
        } else {
            //concat all the text into formatted string
            ArrayList<ConversationMessage> selected = new ArrayList<ConversationMessage>();
            selected.addAll(selectedMessages.values());
                String buffer = "";
                int copied = 0;
                if (selected != null && !selected.isEmpty()) {
                    // Sorting puts the copied lines in the order ListSorter defines rather than
                    // the order messages were selected.
                    ListSorter.sortMessages(selected);
                    for (ConversationMessage message : selected) {
                    if (message.getSubtype() != null)
                        continue;
                    copied++;
                    // A newline goes only between entries, never before the first one.
                    if (!buffer.trim().isEmpty())
                        buffer +="\n";

                    // The user's own first name labels their lines; the contact's name from the
                    // activity labels the other person's lines.
                    String firstName = OncamApplication.getInstance().getSession().getUser().getFirstName();
                    if (message.getFromUserId() != OncamApplication.getInstance().getSession().getUserId()) {
                        firstName = activity.contactName;
                    }

                    // A single selected message is copied as "name:text", while several each get a
                    // "[MMM dd hh:mm aa] " prefix. The count here covers every selected message,
                    // skipped ones included; the toast counts only the copied ones.
                    if (selected.size() == 1) {
                        buffer += firstName + ":" +
                                message.getMessageText();
                    } else {
                        buffer +=
                                "[" + TimeUtils.formatTime(message.getDate().getTime(), "MMM dd hh:mm aa") + "] " +
                                        firstName + ":" +
                                        message.getMessageText();
                    }
                }
            }
                //Add to Clipboard
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard label is fixed. The toast shows the number of messages actually
                // copied, so it can be 0 when every selected message had a subtype.
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("ExampleChat", buffer);
                    clipboard.setPrimaryClip(clip);
                    UiUtils.showToast(getActivity(), copied + " ", R.string.chat_number_message_copied);
                }
        }
    }
}
