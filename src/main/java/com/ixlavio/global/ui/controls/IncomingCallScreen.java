/*
 * Drives the incoming-call screen for ordinary calls and pay-per-view calls, and the constructor
 * picks one of two button layouts. The constructor works out the caller and host display names,
 * wires the buttons or the PPV panel, and starts a looping ringtone and a 60-second answer
 * timeout. Answering and declining each send one XMPP command IQ, guarded by a flag; declining
 * also asks the live chat to close. For a PPV call whose permission is inactive, a buy button
 * starts a billing flow. A verified purchase sends a payment IQ and registers a broadcast
 * receiver, whose result either accepts the call or shows a failure dialog.
 */
package com.ixlavio.global.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Switch;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.billing.BillingCallback;
import com.ixlavio.global.billing.BillingFlow;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.usercache.CallHistoryDto;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.DbExecutor;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * liveChat, callInfo, callNumber, userJid, currentCallId, loadingView and rootView are not
 * declared here and are inherited from BaseCallScreen; the screen's state lasts from construction
 * until dismiss.
 */
public class IncomingCallScreen extends BaseCallScreen {

	private static final String TAG = IncomingCallScreen.class.getSimpleName();
	private TextView callerNameView;
	private TextView callerMessageView;
	private TextView callStartLabel;
	private Switch permissionSwitch;
	private ImageView answerButton;
	private ImageView declineButton;
	private ImageView muteButton;
	private LinearLayout notificationPart;
	private MediaPlayer ringtonePlayer;
	private CountDownTimer timeoutTimer;
	private CountDownTimer previewTimer;
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
	/**
	 * Limits each touch gesture to one panel toggle; it is reset on every ACTION_DOWN and cleared
	 * once a vertical swipe fires.
	 */
	private boolean swipeAllowed = true;
	/**
	 * Start point of the current gesture; it stays null until the first ACTION_DOWN, and moves
	 * before that are ignored.
	 */
	private Point touchStartPoint = null;
	private boolean notificationPanelOpen = false;
	/**
	 * Public guard so acceptCall does its work only once, whether the answer button, the paid
	 * answer button or a payment broadcast triggers it.
	 */
	public boolean acceptClicked = false;
	/**
	 * Set by the first declineCall so the decline IQ and the close request happen only once;
	 * isDeclined reports it.
	 */
	private boolean declineSent = false;

	//PPV
	private RelativeLayout ppvInfoLayout;
	private TextView callDescriptionView;
	private RelativeLayout countdownLayout;
	private RelativeLayout footerLayout;
	private RelativeLayout callButtonsLayout;
	private String callTopic;
	/**
	 * Set when a buy button starts a purchase and cleared when the purchase is verified.
	 */
	public boolean purchaseInProgress;
	private BillingFlow billingHelper;
	private int callTimeMinutes;
	private String permission;
	private ImageView staticImageView;
	/**
	 * True only while paymentReceiver is registered, so releaseResources unregisters it at most
	 * once.
	 */
	private boolean receiverRegistered;
	private boolean isPpvCall = false;

	/**
	 * Field initializers such as purchaseListener and paymentReceiver run after super() returns
	 * and before this body, so purchaseListener is already set when the BillingFlow is built. The
	 * isPpvCall argument picks the layout, but the caller message further down reads
	 * liveChat.isPpvCall instead.
	 */
	public IncomingCallScreen(OncamLiveChat activity, View baseView, boolean isPpvCall) {
		super(activity, baseView);
		Log.TRACE(TAG, "");
		this.isPpvCall = isPpvCall;
		// Only PPV screens get a BillingFlow, so on every other screen onActivityResult returns
		// false.
		if (this.isPpvCall && billingHelper == null) {
			billingHelper = new BillingFlow(liveChat, purchaseListener);
		}

		String callerName = null;
		String hostName = null;
		callerNameView = (TextView) baseView.findViewById(R.id.text_caller_name);
		callerMessageView = (TextView) baseView.findViewById(R.id.text_caller_message);

		if (!isPpvCall) {
			declineButton = (ImageView) baseView.findViewById(R.id.decline_button);
			answerButton = (ImageView) baseView.findViewById(R.id.answer_button);
			setupIncomingButtons();

			muteButton = (ImageView) baseView.findViewById(R.id.img_mute);
			muteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.DEBUG(TAG, "User clicked to mute volume");
					// Passing false makes setRingtoneMuted toggle: a playing ringtone pauses and
					// the icon shows volume off, and a paused one resumes.
					setRingtoneMuted(false);
				}
			});
		} else {
			staticImageView = (ImageView) baseView.findViewById(R.id.static_image);
		}

		// The caller name is the first plus last name when both keys exist, otherwise the
		// username; the host name is built the same way from the value_host keys. A JSON error is
		// printed and leaves the names null, so the fallbacks below apply.
		if (callInfo != null) {
			try {
				if (callInfo.has("firstname") && callInfo.has("lastname")) {
					callerName = callInfo.getString("firstname") + " " + callInfo.getString("lastname"); 
				}
				else if (callInfo.has("username")) {
					callerName = callInfo.getString("username");
				}
				
				if (callInfo.has("value_hostFirstname") && callInfo.has("value_hostLastname")) {
					hostName = callInfo.getString("value_hostFirstname") + " " + callInfo.getString("value_hostLastname"); 
				}
				else if (callInfo.has("value_hostUsername")) {
					hostName = callInfo.getString("value_hostUsername");
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// The host falls back to the host_userName extra and then to an empty string, so the
		// forwarding message never shows null.
		if (hostName == null && liveChat.getIntent().hasExtra("host_userName")) {
			hostName = liveChat.getIntent().getExtras().getString("host_userName");
		}
		
		hostName = (hostName != null) ? hostName : "";
		Log.DEBUG(TAG, "host display name: " + hostName);
		

		// Caller name fallbacks run in order: the fullname extra, then for non-forwarded calls a
		// lookup by host_userId, then host_userName, then empty. Example: with no names in
		// callInfo, no fullname extra and a blank lookup result, host_userName is used.
		if (callerName == null && liveChat.getIntent().hasExtra("fullname")) {
			callerName = liveChat.getIntent().getStringExtra("fullname");
		}
		if (callerName == null && !liveChat.isForwardCall && liveChat.getIntent().hasExtra("host_userId")) {
			try {
				int userId = liveChat.getIntent().getExtras().getInt("host_userId");
				if (new Scanner(userId + "").hasNextInt()) {
					String name = UiUtils.getUserInfoFullName(Integer.parseInt(userId + ""), liveChat);
					if (name != null && !name.trim().equals("")) {
						callerName = name;
					}
				}
			} catch (Exception ex) {
			}
		}

		if (callerName == null && !liveChat.isForwardCall && liveChat.getIntent().hasExtra("host_userName")) {
			callerName = liveChat.getIntent().getExtras().getString("host_userName");
		}
		
		callerName = (callerName != null) ? callerName : "";

		Log.DEBUG(TAG, "inviter display name: " + callerName);

		callerNameView.setText(callerName);

		// The checks run in the order PPV, invite, forward, plain, so a call flagged as both
		// invite and forward shows the invite text.
		if (liveChat.isPpvCall) {
			callerMessageView.setText(liveChat.getResources().getString(R.string.ppv_is_calling));
		} else if (liveChat.isInviteCall) {
			callerMessageView.setText(liveChat.getResources().getString(R.string.is_invitingyouto_followescall));
		} else if(liveChat.isForwardCall){
			callerMessageView.setText(liveChat.getResources().getString(R.string.is_forwarding_you_a_call_by) + " " + hostName + "...");
		} else {
			callerMessageView.setText(liveChat.getResources().getString(R.string.is_calling_followers));
		}

		if (!isPpvCall) {
			// The switch is checked before its listener is attached, so the initial state sends no
			// IQ; each later change sends the p_pub_call permission IQ with 1 or 0.
			permissionSwitch = (Switch) baseView.findViewById(R.id.chk);
			permissionSwitch.setChecked(true);
			notificationPart = (LinearLayout) baseView.findViewById(R.id.view_notification_part);
			String callStartString = liveChat.getString(R.string.allow_public_calls_from) + " " + callerName;
			callStartLabel = (TextView) baseView.findViewById(R.id.txt_call_start_label);
			callStartLabel.setText(callStartString);
			permissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.DEBUG(TAG, "Checkbox state changed to " + isChecked);
					sendPermissionIq(isChecked);
				}
			});
		} else {
			// PPV calls read the topic, the duration in minutes and the permission string from the
			// intent extras.
			callTopic = liveChat.getIntent().getExtras().getString("host_topic");
			callTimeMinutes = liveChat.getIntent().getExtras().getInt("host_time");
			permission = liveChat.getIntent().getExtras().getString("permission");

			ppvInfoLayout = (RelativeLayout) baseView.findViewById(R.id.ppv_info_layout);
			setupPpvLayout(baseView);
			// Inactive permission means the unpaid layout, and a 60-second free preview countdown
			// runs until it ends in the preview-ended view.
			if (permission.equalsIgnoreCase("inactive")) {
				startCountdown(baseView);
			}
		}

		ringtonePlayer = MediaPlayer.create(liveChat, R.raw.ring4d);
		ringtonePlayer.setLooping(true);
		// The timeout runs 60000 ms with a tick every 50 ms, and each tick calls
		// liveChat.handlePrematureEnd. When it finishes, an ordinary call is declined as timed
		// out, which sends a noanswer IQ; a PPV call is left to its preview timer and buttons.
		timeoutTimer = new CountDownTimer(60000, 50) {

			@Override
			public void onTick(long millisUntilFinished) {
				liveChat.handlePrematureEnd();
			}

			@Override
			public void onFinish() {
				Log.DEBUG(TAG, "Timeout reached");
				if (!isPpvCall) {
					declineCall(true, true);
				}
			}
		};
		// The timer starts before the ringtone does; releaseResources cancels it.
		timeoutTimer.start();
		ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		ringtonePlayer.start();
	}

	/**
	 * Hands activity results to the billing flow; false means they are not handled here.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper == null) {
			return false;
		}
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Toggles the PPV panel on a vertical swipe longer than 10 px that is steeper than it is wide.
	 * Example: down at (100,300) and a move to (105,280) give dy 20, which is over 10 and over dx
	 * 5, and 300-280 > 0, so the panel opens. Returning true consumes the whole gesture.
	 */
	private void setSwipeListener(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					swipeAllowed = true;
					touchStartPoint = new Point((int) event.getX(), (int) event.getY());
					break;

				case MotionEvent.ACTION_MOVE:
					if (touchStartPoint == null) {
						return false;
					}
					if (swipeAllowed && Math.abs(touchStartPoint.y - (int) event.getY()) > 10 && Math.abs(touchStartPoint.y - (int) event.getY()) > Math.abs(touchStartPoint.x - (int) event.getX())) {
						// Only the first qualifying move in a gesture acts; later moves wait for a
						// new ACTION_DOWN.
						swipeAllowed = false;
						if (touchStartPoint.y - (int) event.getY() > 0) {
							Log.DEBUG(TAG, "user slided up");
							showNotificationPanel();
						} else {
							Log.DEBUG(TAG, "user slided down");
							hideNotificationPanel();
						}
					}
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Slides the info, countdown and button layouts up, sets the footer's bottom margin back to
	 * zero and lets the description wrap over several lines.
	 */
	private void showNotificationPanel() {
		Log.DEBUG(TAG, "showing notification panel");
		ppvInfoLayout.setVisibility(View.VISIBLE);
		CommonUtils.animationShowFromBottom(ppvInfoLayout);
		CommonUtils.animationShowFromBottom(countdownLayout);
		CommonUtils.animationShowFromBottom(callButtonsLayout);
		LayoutParams paramsFooter = (LayoutParams) footerLayout.getLayoutParams();
		paramsFooter.bottomMargin = 0;
		footerLayout.setLayoutParams(paramsFooter);
		notificationPanelOpen = true;
		callDescriptionView.setSingleLine(false);
		callDescriptionView.setEllipsize(null);
	}

	private void hideNotificationPanel() {
		Log.DEBUG(TAG, "hiding notification panel");
		CommonUtils.animationHideToBottom(ppvInfoLayout);
		CommonUtils.animationHideToBottom(countdownLayout);
		CommonUtils.animationHideToBottom(callButtonsLayout);
		LayoutParams paramsFooter = (LayoutParams) footerLayout.getLayoutParams();
		// Pulls the footer 117 dp below the bottom edge, converted to pixels as densityDpi/160
		// with integer division. At 480 dpi: -117*480/160 = -351 px. At 240 dpi, -28080/160
		// truncates toward zero to -175.
		paramsFooter.bottomMargin = Math.round((-117 * liveChat.getResources().getDisplayMetrics().densityDpi) / 160);
		footerLayout.setLayoutParams(paramsFooter);
		notificationPanelOpen = false;
		// The collapsed panel shows the description on one line with a trailing ellipsis.
		callDescriptionView.setSingleLine(true);
		callDescriptionView.setEllipsize(TruncateAt.END);
	}

	public void hideLoadingIndicator() {
		Log.INFO(TAG, "");
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Shown both when billing fails and when the payment broadcast reports failure; OK only closes
	 * the dialog.
	 */
	public void showPurchaseFailedDialog() {
		UiUtils.showInfoDialog(liveChat.getString(R.string.ppv_purchase_unsuccessful), null, liveChat, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.INFO(TAG, "User clicked OK in the purchase unsuccesfull dialog");
				dialog.cancel();
			}
		});
	}

	private void startCountdown(final View view) {
		final TextView countDownTimeTxt = (TextView) view.findViewById(R.id.countdown);

		// The preview runs 60 s with a 500 ms tick and shows the join_now text followed by mm:ss.
		previewTimer = new CountDownTimer(60000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
				long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
				// Whole minutes are removed before converting to seconds. Example: 45,300 ms left
				// gives 0 minutes and 45 seconds, shown as "00:45"; 59,990 ms gives "00:59".
				long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished - 60000 * minutes);
				String timeLeft = String.format("%02d:%02d", minutes, seconds);
				countDownTimeTxt.setText(liveChat.getString(R.string.join_now) + timeLeft);
			}

			@Override
			public void onFinish() {
				// When the preview runs out the call is not declined here; the screen only
				// switches to its ended state.
				showFreePreviewEnded(view);
			}
		};
		previewTimer.start();
	}

	/**
	 * Shows the static image in place of the loading view, shows the ended label and dims the
	 * footer. It hides the info panel and removes its touch listener so swipes stop toggling it,
	 * then hides the countdown and the caller texts.
	 */
	private void showFreePreviewEnded(View view) {
		staticImageView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		TextView ended = (TextView) view.findViewById(R.id.free_preview_ended);
		ended.setVisibility(View.VISIBLE);
		View footer = view.findViewById(R.id.footer);
		footer.setBackgroundColor(liveChat.getResources().getColor(R.color.ppv_half_transparent));
		ppvInfoLayout.setVisibility(View.INVISIBLE);
		ppvInfoLayout.setOnTouchListener(null);
		view.findViewById(R.id.ppv_countdown_layout).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.text_caller_message)).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.text_caller_name)).setVisibility(View.GONE);
	}

	/**
	 * The call_time label is white and the minutes part is gray; for 15 minutes the second part
	 * reads " | 15min".
	 */
	private CharSequence buildCallTimeText() {
		SpannableString callTimeStr = new SpannableString(liveChat.getString(R.string.call_time));
		SpannableString callTimeNum = new SpannableString(" | " + callTimeMinutes + "min");
		callTimeStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, callTimeStr.length(), 0);
		callTimeNum.setSpan(new ForegroundColorSpan(liveChat.getResources().getColor(R.color.ppv_gray)), 0, callTimeNum.length(), 0);
		return TextUtils.concat(callTimeStr, callTimeNum);
	}

	/**
	 * Fills in the description and duration, keeps the layouts that the panel animations use,
	 * attaches the swipe listener and picks the button set from permission.
	 */
	private void setupPpvLayout(View view) {
		RelativeLayout unpaidCallButtons = (RelativeLayout) view.findViewById(R.id.unpaid_call_buttons);
		RelativeLayout paidCallButtons = (RelativeLayout) view.findViewById(R.id.paid_call_buttons);
		TextView callTimeText = (TextView) view.findViewById(R.id.call_duration);

		callDescriptionView = (TextView) view.findViewById(R.id.call_description);
		callDescriptionView.setText(callTopic);

		callTimeText.setText(buildCallTimeText());

		countdownLayout = (RelativeLayout) view.findViewById(R.id.ppv_countdown_layout);

		footerLayout = (RelativeLayout) view.findViewById(R.id.footer);

		setSwipeListener(ppvInfoLayout);

		if (permission.equalsIgnoreCase("inactive")) {
			Log.INFO(TAG, "in inactive");

			unpaidCallButtons.setVisibility(View.VISIBLE);
			paidCallButtons.setVisibility(View.GONE);
			// callButtonsLayout has to be set in both branches because showNotificationPanel and
			// hideNotificationPanel animate it.
			callButtonsLayout = unpaidCallButtons;

			view.findViewById(R.id.unpaid_call_cancel).setOnClickListener(cancelClickListener);
			view.findViewById(R.id.call_buy_single).setOnClickListener(buyClickListener);
			view.findViewById(R.id.call_buy_unlimited).setOnClickListener(buyClickListener);
		} else {
			Log.INFO(TAG, "not in inactive");
			unpaidCallButtons.setVisibility(View.GONE);
			paidCallButtons.setVisibility(View.VISIBLE);
			callButtonsLayout = paidCallButtons;
			// Paid callers get no preview, so the countdown layout is hidden, and the constructor
			// starts no countdown for them.
			countdownLayout.setVisibility(View.GONE);
			view.findViewById(R.id.paid_call_cancel).setOnClickListener(cancelClickListener);
			view.findViewById(R.id.paid_call_answer).setOnClickListener(answerClickListener);
		}
	}

	/**
	 * Ordinary-call buttons: answer runs acceptCall, and decline sends the rejectcall IQ as
	 * declined, not timed out, then records this callId in the call history as incoming on the
	 * DbExecutor thread.
	 */
	private void setupIncomingButtons() {
		Log.INFO(TAG, "");

		answerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "User clicked to accept incoming call");
				acceptCall();
			}
		});

		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "User clicked to reject incoming call");
				declineCall(false, true);

				DbExecutor.getInstance().execute(new Runnable() {

					public void run() {
						CallHistoryDto.CallHistoryConverter.record(liveChat.callId, "incoming"); // Create DB record on a separated thread;
					}
				});

			}
		});
	}

	/**
	 * Billing callbacks. A failure shows the dialog; a verified purchase sends the payment IQ with
	 * the billing id, time and type, then waits for the payment_response broadcast to finish the
	 * flow.
	 */
	private BillingCallback purchaseListener = new BillingCallback() {

		@Override
		public void onFailed() {
			showPurchaseFailedDialog();
		}

		@Override
		public void onPurchaseVerified(String payId, long paymentTime, String paymentType) {
			Log.TRACE(TAG, "");
			purchaseInProgress = false;
			sendPaymentPacket(payId, paymentTime, paymentType);
			// The receiver is registered only after the payment IQ is sent, and receiverRegistered
			// lets releaseResources undo it.
			liveChat.registerReceiver(paymentReceiver, new IntentFilter("payment_response"));
			receiverRegistered = true;
		}
	};

	/**
	 * PPV cancel buttons send the same declined, not-timed-out IQ as the ordinary decline button,
	 * but add no call history record.
	 */
	private OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			declineCall(false, true);
		}
	};

	private OnClickListener buyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleBuyClick(v.getId());
		}
	};

	private OnClickListener answerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			acceptCall();
		}
	};

	/**
	 * Maps the buy buttons to purchase kinds, with the unlimited button buying "monthly"; any
	 * other id starts no purchase but still sets purchaseInProgress.
	 */
	private void handleBuyClick(int id) {
		purchaseInProgress = true;
		switch (id) {
		case R.id.call_buy_single:
			this.billingHelper.startPurchase("single");
			break;
		case R.id.call_buy_unlimited:
			this.billingHelper.startPurchase("monthly");
			break;
		}
	}

	/**
	 * Runs once per screen. It cancels the preview so the preview cannot switch to its ended view,
	 * lets the live chat take over the call, then sends the accept IQ. A send failure is only
	 * logged, and the call stays marked as accepted.
	 */
	public void acceptCall() {
		Log.INFO(TAG, "");

		if (!acceptClicked) {
			acceptClicked = true;
			if (previewTimer != null) {
				previewTimer.cancel();
			}
			liveChat.onIncomingCallAccepted();
			try {
				sendAcceptCallPacket();
			} catch (Exception ex) {
				Log.ERROR(TAG, "onAccept : Exception");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Handles payment_response broadcasts; a missing success flag counts as failure.
	 */
	private class PaymentResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("is_ppv_payment_successful", false)) {
				acceptCall();
			} else {
				showPurchaseFailedDialog();
			}
		}
	}

	private PaymentResultReceiver paymentReceiver = new PaymentResultReceiver();

	/**
	 * With isForceMute false, toggles pause and resume along with the icon; with true, stops
	 * playback. Once releaseResources has nulled the player, both branches do nothing.
	 */
	private void setRingtoneMuted(boolean isForceMute) {
		Log.TRACE(TAG, "");
		AudioManager audioManager = (AudioManager) liveChat.getSystemService(Context.AUDIO_SERVICE);
		if (ringtonePlayer != null && !isForceMute) {
			if (ringtonePlayer.isPlaying()) {
				ringtonePlayer.pause();
				muteButton.setImageResource(R.drawable.ic_volume_off);
			} else {
				ringtonePlayer.start();
				muteButton.setImageResource(R.drawable.ic_volume_up);
			}
		} else if (ringtonePlayer != null && isForceMute) {
			ringtonePlayer.stop();
		}
	}

	/**
	 * Builds the accept IQ from callNumber and userJid and sends it only when an XMPP connection
	 * exists; with no connection nothing is sent and nothing is reported. Send exceptions are
	 * logged.
	 */
	private void sendAcceptCallPacket() {
		Log.INFO(TAG, "");

		IQ iq = buildAcceptCallIq(String.valueOf(callNumber), userJid);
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

	/**
	 * The payment command carries the pay id, time and type as attributes of the content field,
	 * the call id, the local part of hostId (the text before the first @, so "42@x" becomes "42")
	 * and an empty applereceipt value. It goes to a fixed service address as a SET.
	 */
	public static IQ buildPaymentIq(final String payId, final long paymentTime, final String paymentType, final String callId, final String hostId) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='callpayment' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='content' calltype='ppvpubliccall' payid='" + payId + "'  payment_time='" + paymentTime + "' payment_type='" + paymentType + "'/>"
						+ "<field var='callid'><value>" + callId + "</value></field>" + "<field var='hostid'><value>" + hostId.split("@")[0]
						+ "</value></field>" + "<field var='applereceipt'><value></value></field>" + "</x>" + "</command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo("forward.service.example");
		iq.setType(Type.SET);

		Log.DEBUG("iq", iq.toXML());
		return iq;
	}

	private void sendPaymentPacket(final String payId, final long paymentTime, final String paymentType) {

		IQ iq = buildPaymentIq(payId, paymentTime, paymentType, String.valueOf(callNumber), userJid);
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

	/**
	 * The JSON payload has token acceptcall, callType private and the callId, and it sits inside
	 * the content field's value. The IQ goes to the local part of userJid at the forwarding
	 * service. A JSONException is only printed and leaves a partial payload.
	 */
	public static IQ buildAcceptCallIq(final String callId, String userJid) {
		Log.INFO(TAG, "");

		final JSONObject json = new JSONObject();
		try {
			json.put("token", "acceptcall");
			json.put("callType", "private");
			json.put("callId", callId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				String jsonData = json.toString();

				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='acceptcall' callid='"
						+ callId + "'>" + "<value>" + jsonData + "</value></field>" + "</x>" + "</command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userJid.split("@")[0] + "@forward.service.example");
		iq.setType(Type.SET);
		return iq;
	}

	/**
	 * callType is private when timedOut is true or isCall is false, and call otherwise.
	 * endcall_mode is added only when the call did not time out: decline if declined, busy if not.
	 * The field type is noanswer or rejectcall. Example: timedOut false, declined true, isCall
	 * false gives private, endcall_decline, rejectcall.
	 */
	public static IQ buildDeclineCallIq(final String callId, String userJid, final boolean timedOut, final boolean declined, final boolean isCall) {


		Log.INFO(TAG, "");

		final JSONObject json = new JSONObject();
		try {
			json.put("token", "onCallDecline");
			json.put("callType", (timedOut || !isCall) ? "private" : "call");
			json.put("callId", callId);

			if (!timedOut) {
				if (declined) {
					json.put("endcall_mode", "endcall_decline");
				} else {
					json.put("endcall_mode", "endcall_busy");

				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				String jsonData = json.toString();

				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='"
						+ ((timedOut) ? "noanswer" : "rejectcall") + "' callid='" + callId + "'>" + "<value>" + jsonData + "</value></field>" + "</x>" + "</command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userJid.split("@")[0] + "@forward.service.example");
		iq.setType(Type.SET);
		return iq;
	}

	private void sendDeclineCall(final boolean timedOut, final boolean declined) {
		Log.INFO(TAG, "");

		// This screen always passes isCall false, so its decline payload always has callType
		// private.
		IQ iq = buildDeclineCallIq(String.valueOf(callNumber), userJid, timedOut, declined, false);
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

	/**
	 * Sets the p_pub_call permission to 1 or 0. Forwarded calls address currentCallId at the
	 * permission service, and other calls address the local part of userJid there.
	 */
	private void sendPermissionIq(final boolean enablePermission) {
		Log.DEBUG(TAG, "sendXmppMessageForPermission(" + enablePermission + ")");

		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='perm'><value>p_pub_call</value></field>" + "<field var='value'><value>" + (enablePermission ? "1" : "0") + "</value></field>"
						+ "</x>" + "</command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		if (liveChat.isForwardCall) {
			iq.setTo(currentCallId + "@perm.service.example");
		} else {
			iq.setTo(userJid.split("@")[0] + "@perm.service.example");
		}
		iq.setType(Type.SET);
		Log.INFO(TAG, "IQ xml : " + iq.toXML());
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

	/**
	 * Every step checks its own state first, so repeated calls are harmless. Nulling the player
	 * turns later setRingtoneMuted calls into no-ops. The receiver is unregistered only when
	 * registered, because Android throws IllegalArgumentException for a receiver that is not
	 * registered.
	 */
	public void releaseResources() {
		Log.TRACE(TAG, "");
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		if (previewTimer != null) {
			previewTimer.cancel();
		}
		if (ringtonePlayer != null) {
			if (ringtonePlayer.isPlaying()) {
				ringtonePlayer.stop();
			}
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
		if (receiverRegistered) {
			liveChat.unregisterReceiver(paymentReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * The ringtone is stopped on every call, but the preview cancel, the IQ and the close request
	 * happen only once. prepareToClose(false) runs on both the normal path and the exception path,
	 * so the screen closes even if sending throws.
	 */
	public void declineCall(boolean timedOut, boolean declined) {

		setRingtoneMuted(true);

		if (!declineSent) { // Make sure decline iq sent just once.
			Log.TRACE(TAG, "");
			declineSent = true;
			if (previewTimer != null) {
				previewTimer.cancel();
			}
			try {
				sendDeclineCall(timedOut, declined);
				liveChat.prepareToClose(false); // DB record created in the place of user click (inside onClick method).
			} catch (Exception e) {
				e.printStackTrace();
				liveChat.prepareToClose(false); // DB record created in the place of user click (inside onClick method).
			}
		}
	}

	/**
	 * True after the first declineCall, even if the IQ could not be sent.
	 */
	public boolean isDeclined() {
		return declineSent;
	}

	// The live chat dismisses the screen under this name: resources released, view hidden.
	public void dismiss() {
		releaseResources();
		rootView.setVisibility(View.GONE);
	}
}
