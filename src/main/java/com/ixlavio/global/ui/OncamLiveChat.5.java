/*
 * Runs an in-call live chat screen: taps from a bottom toolbar and a matching top toolbar are sent
 * to mic, camera, video, grid, sidebar, YouTube, follow and gift actions. Most of these taps are
 * ignored while the forward-call layout is visible or media is playing. First-use dialogs stand in
 * front of call forwarding and making a room public, and a preference flag makes each dialog show
 * only once. When a one-to-one recording stops, locally or remotely, the recording file is checked
 * by size and is then either reported over the XMPP connection or dropped from the database. A
 * remote recording is timed, converted into a new file, acknowledged with its name and duration,
 * and uploaded on a background thread.
 */
package com.ixlavio.global.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.YoutubeManager;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;
import com.ixlavio.global.Youtube.ui.YoutubeSearchController;
import com.ixlavio.global.callbacks.BitmapCallback;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.client.ClientConnection;
import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.network.WSFileManager;
import com.ixlavio.global.service.http.HTTPServiceAPI;
import com.ixlavio.global.ui.controls.AudioOnlyUi;
import com.ixlavio.global.ui.controls.BottomBarView;
import com.ixlavio.global.ui.controls.CallControls;
import com.ixlavio.global.ui.controls.ChatListController;
import com.ixlavio.global.ui.controls.ControlsView;
import com.ixlavio.global.ui.controls.TakeSnapButton;
import com.ixlavio.global.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.global.ui.v5.components.OptionsDialog;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;
import com.ixlavio.global.video.v5.GLErrorListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings({"deprecation", "deprecated"})
public class OncamLiveChat extends BaseCallActivity implements
		View.OnClickListener, View.OnTouchListener, BitmapCallback, ResultCallback,
		OrientationManager.LandscapeListener, GLErrorListener {

	static final String TAG = OncamLiveChat.class.getSimpleName();

	private String sessionId;

	private boolean chatInitialized = false;
	private boolean disconnectingFlag = false;

	private YoutubeManager youtubeManager;
	private VideoThumbnailFragment youtubeView;

	private ViewGroup contentContainer;
	private View coachYoutubeLandscapeView, coachInviteLandscapeView;

	private boolean audioFrameReceived = false;

	// Starts at -1, so no entry is selected until an index is assigned.
	private int selectedIndex = -1;

	// callerId and hostUserId start at "-1" until real ids are set. conversationText is the key
	// used to look up the current one-to-one recording, and an empty value means no recording is
	// in progress.
	private String callerId = "-1", hostUserId = "-1", conversationText = "";
	// Cancelled and set to null when the self recording's stop callback finishes.
	CountDownTimer recordingTimer;

	// Set when a recording is in progress.
	private boolean recording = false;

	private OncamPreferences preferences;

	private ChatListController chatControls;

	private OncamGiftFragment giftFragment;

	private TakeSnapButton takeSnapButton;

	private BottomBarView bottomBarView = null;

	private YoutubeSearchController youtubeOverlay = null;

	private ImageView groupNetworkLossIcon;
	private ImageView groupNetworkLossIcon2;

	private List<VideoTile> chatEntries = new ArrayList<VideoTile>();

	private int messageIndex = 0;

	public ClientConnection clientConnection = null;
	public boolean isConnected = false;
	private boolean autoJoined = false;

	public boolean followOverlayVisible = false;
	public ControlsView controlsView = null;
	public AudioOnlyUi chatOverlay = null;
	public CallControls callControls = null;

	public boolean callPending = false;

	public RelativeLayout topLayout = null;
	public RelativeLayout bottomLayout = null;
	public RelativeLayout bottomLayout2 = null;
	private RelativeLayout followLayout = null;
	public RelativeLayout forwardCallLayout = null;

	private ListView bottomBarList = null;
	private EditText searchEditText = null;
	private LinearLayout searchLayout = null;
	private TextView confirmFollowText = null;

	public Button cancelRecordButton = null;
	private Button gridButton = null;
	private Button incomingMuteButton = null;
	private Button incomingVideoButton = null;
	private Button videoButton = null;
	private CheckBox forwardCallCheckBox = null;
	private Button micButton = null;
	private OptionsDialog chatPanel = null;
	private Button liveListButton = null;

	// Receiver that sets the shared firstAudioFrameArrived flag once playback delivers its first
	// audio frame. Every other broadcast action is only logged.
	private class FirstAudioFrameReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.TRACE(TAG, "onReceive action: " + intent.getAction());
			if (intent.getAction()
					.equals("first_audio_playback_frame_arrived")) {
				Log.DEBUG(TAG, "First audio playback frame arrived");
				firstAudioFrameArrived = true;
			}
		}
	}

	// Reacts only to the checkbox becoming checked. It disables the box right away so a second
	// check can't start another forward. The first-use dialog's cancel paths enable and uncheck it
	// again.
	class ForwardCallCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (isChecked) {
				buttonView.setEnabled(false);

				switch (buttonView.getId()) {
				case R.id.forwardcall:
					if (forwardCallLayout.getVisibility() != View.VISIBLE) {
						Log.INFO(TAG, "Forward call button clicked");
						showChatControls();
						if (preferences.getBoolean("firstForwardCall",
								true))
							showFirstForwardCallDialog();
						else
							enableForwardCall();

					}
					break;
				}
			}
		}
	}

	// Both volume keys adjust the voice-call stream with ADJUST_SAME, so the level stays as it is
	// while FLAG_SHOW_UI shows the volume panel. Returning true consumes the key, and every other
	// key returns false for default handling.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				return true;


		}

		return false;

	}

	// Reports the flag the sidebar branch of onClick sets.
	public boolean isSidebarOpened(){
		return sidebarOpened;
	}

	// Set to true whenever the sidebar branch of onClick runs, whether the sidebar then opens or
	// closes.
	private boolean sidebarOpened = false;

	// One handler serves both toolbars, because the bottom ids and their "yttop_" copies share a
	// case. Almost every case first requires the forward-call layout to be hidden, and many also
	// require that no media is playing, so taps made during those states do nothing.
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.userlistgroupcallbutton:
			case R.id.inviteleftbtn:
			case R.id.yttop_inviteleftbtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "button to show invite layout clicked");
					// While media plays the invite view is not shown, but the search text below is
					// still cleared.
					if (!isMediaPlaying()) {
						bottomBarView.showInvite();

					} else {
						Log.DEBUG(TAG, "an overlay layout is already opened");
					}


					if (searchLayout != null
							&& searchLayout.getVisibility() == View.VISIBLE) {
						searchEditText.setText("");
					}

				}

				break;

			case R.id.donebtn:
			case R.id.yttop_donebtn:
				UiUtils.logLn("PG: NO_INCOMING: onClick: yttop_donebtn");
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Done button clicked");
						setChatPaused(true);
						prepareToClose(true);
						// The chat is paused and the activity prepared to close before the call is
						// ended, so teardown starts from a paused chat.
						callControls.endCall();
					}

				}
				break;
			case R.id.micbtn:
			case R.id.yttop_micbtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "mic button clicked");
						showChatControls();
						// The top and bottom toolbars each keep their own mute button, so the
						// current state is read from the tag of the button that was actually
						// tapped. The tag must already hold a Boolean, or the unboxing fails.
						if(view.getId() == R.id.yttop_micbtn){
							boolean state = !(Boolean) incomingMuteButton.getTag();
							setMicMuteState2(state);
						}else{
							boolean state = !(Boolean) micButton.getTag();
							setMicMuteState2(state);
						}
					}
				}
				break;
			case R.id.togglecamerabtn:
			case R.id.yttop_togglecamerabtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "toggle camera button clicked");
						showChatControls();
						switchCamera();
					}
				}
				break;
			case R.id.cancelrecordbtn:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "Cancel record button clicked");
					cancelRecordButton.setVisibility(View.INVISIBLE);
					// The cancel button is hidden before the request is sent, so it can't be
					// tapped twice.
					clientConnection.cancelGroupRecording("");
				}
				break;
			case R.id.sidebaricon:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						sidebarOpened = true;
						Log.INFO(TAG,
								"Sidebar or live users counter button clicked");
						showChatControls();
						// The sidebar state is taken from whether bottomLayout2 is visible: a
						// visible layout means close it, a hidden one means open it.
						if(bottomLayout2.getVisibility() == View.VISIBLE)
							callControls.closeSidebar();
						else callControls.openSidebar();
					}
				}

				break;
			case R.id.publicoff:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "Public off button clicked");
					showChatControls();
					if (preferences.getBoolean("firstPrivatePublicSwitch",
							true))
						showFirstPublicSwitchDialog();
					else
						makeRoomPublic();
				}

				break;
			case R.id.flagleftbtn:
			case R.id.yttop_flag:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Flag button clicked");
						showChatControls();
						if (chatPanel != null) {
							chatPanel.buildDialog().show();
						}
					}
				}
				break;
			case R.id.youtubeleftbtn:
			case R.id.yttop_youtubeleftbtn:

				// Unlike the other cases, this one doesn't check the forward-call layout here,
				// because showYoutubeLayout2 makes that check itself.
				showYoutubeLayout2();

				if (searchLayout != null
						&& searchLayout.getVisibility() == View.VISIBLE) {
					searchEditText.setText("");
				}

				break;
			case R.id.youtubeclosebtn:
			case R.id.yttop_youtubeclosebtn:

				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "button to close youtube clicked");

						// While either network-loss icon is showing, the close is refused with a
						// toast, so the video is closed only when the request can reach the
						// server.
						if (groupNetworkLossIcon.getVisibility() == View.VISIBLE
								|| groupNetworkLossIcon2.getVisibility() == View.VISIBLE){
							Toast.makeText(OncamLiveChat.this,
									getString(R.string.no_internet_connection),
									Toast.LENGTH_SHORT).show();
						}else{
							// A non-moderator in a direct call closes the video under the caller
							// id, and everyone else closes it under the session id.
							if(isDirectCall() && !isModerator){
								youtubeManager.closeVideo(callerId);
							}else{
								youtubeManager.closeVideo(sessionId);
							}
							layoutVideosForYoutube();
							// Clearing the id and the title marks that no video is current
							// anymore.
							currentVideoId = null;
							setTitleText("");
						}

					}
				}
				break;
			case R.id.textchatbutton:
			case R.id.yttop_textchatbutton:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Text chat button clicked");
						chatControls.show();
					}
				}
				break;
			case R.id.videoonoffbtn:
			case R.id.yttop_videoonoff:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "Flag button clicked");
						showChatControls();
						if(view.getId() == R.id.yttop_videoonoff){
							boolean state = !(Boolean) incomingVideoButton.getTag();
							setVideoOnOffState2(state);
						}else{
							boolean state = !(Boolean) videoButton.getTag();
							setVideoOnOffState2(state);
						}

					}
				}
				break;

			case R.id.searchtop:
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					if (!isMediaPlaying()) {
						Log.INFO(TAG, "search top icon clicked");
						hideChatControls();
						searchLayout.setVisibility(View.VISIBLE);
						// The field is made focusable before requestFocus, and showSoftInput then
						// opens the keyboard on it.
						searchEditText.setFocusable(true);
						searchEditText.setFocusableInTouchMode(true);
						searchEditText.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchEditText, 0);
					}
				}
				break;


			case R.id.yttop_livelist:
				if(forwardCallLayout.getVisibility() != View.VISIBLE){
					if(!isMediaPlaying()){
						Log.INFO(TAG, "LiveList button clicked");
						showChatControls();
						final boolean state = !(Boolean) liveListButton.getTag();
						setLiveListState2( state);
					}
				}
				break;

			case R.id.yttop_single_grid:

				if(forwardCallLayout.getVisibility() != View.VISIBLE){
					if(!isMediaPlaying()){
						Log.INFO(TAG, "toggle grid button clicked");
						showChatControls();
						// Flips the state stored in the grid button's tag. The second argument to
						// setGridState2 is true for this tapped case.
						final boolean state = !(Boolean) gridButton.getTag();
						setGridState2( state, true);
					}
				}
				break;

			case R.id.giftButton:
				if(giftFragment!=null)
					giftFragment.showGifts();
				break;
			case R.id.followclosebtn:
				Log.INFO(TAG, "Close follow pop-up button clicked");
				hideFollowPopup();
				break;

			case R.id.confirmfollowTxt:
				Log.INFO(
						TAG,
						(((Boolean) confirmFollowText.getTag()) ? "Unfollow"
								: "Follow") + " button clicked");
				// The follow text's Boolean tag holds the current follow state. Its negation is
				// sent to updateFollowState together with the Integer kept in followLayout's tag.
				boolean state = !((Boolean) confirmFollowText.getTag());
				updateFollowButton(state);
				updateFollowState(state, (Integer) followLayout.getTag());
				break;
			default:
				break;
		}

	}

	// A non-moderator can't open the search while a video is current and only gets a toast.
	// Moderators skip that check. Network loss is then checked, then the forward-call layout, and
	// only when no media is playing is the search overlay shown during the call.
	private void showYoutubeLayout2() {
		//there is already a video playing, shows the prompt
		if (youtubeManager!=null && youtubeManager.getCurrentVideo()!=null && !isModerator){
			Toast.makeText(OncamLiveChat.this, getString(R.string.another_video_is_already_playing), Toast.LENGTH_SHORT).show();
		}
		else{
			if (groupNetworkLossIcon.getVisibility() == View.VISIBLE
					|| groupNetworkLossIcon2.getVisibility() == View.VISIBLE){
				Toast.makeText(OncamLiveChat.this,
						getString(R.string.no_internet_connection),
						Toast.LENGTH_SHORT).show();
			}else{
				if (forwardCallLayout.getVisibility() != View.VISIBLE) {
					Log.INFO(TAG, "button to show youtube layout clicked");

					if (!isMediaPlaying()) {
						youtubeOverlay.showDuringCall();
					} else {
						Log.DEBUG(TAG, "an overlay layout is already opened");
					}
				}
			}

		}
	}

	// Shown before the first forward. OK stores firstForwardCall as false, so later checks in
	// ForwardCallCheckListener go straight to enableForwardCall. Cancel, whether from the button
	// or by dismissing the dialog, enables and unchecks the checkbox so the user can try again.
	private void showFirstForwardCallDialog() {
		Log.INFO(TAG, "firstForwardCallDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder( this);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				forwardCallCheckBox.setEnabled(true);
				forwardCallCheckBox.setChecked(false);
			}
		});

		builder.setMessage(R.string.first_fwdcall_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked OK in the first forward call dialog");
								showChatControls();

								// commit() writes the flag synchronously, so it is already stored
								// before the forward starts.
								preferences
										.edit()
										.putBoolean(
												"firstForwardCall",
												false).commit();

								enableForwardCall();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked cancel in the first private to public dialog");
								showChatControls();
								forwardCallCheckBox.setEnabled(true);
								forwardCallCheckBox.setChecked(false);
							}
						});

		builder.create().show();

	}

	private void enableForwardCall() {
		Log.INFO(TAG, "");
		forwardCall();
	}

	// Same one-time pattern as the forward dialog, keyed by firstPrivatePublicSwitch. Cancel has
	// no checkbox to reset and only shows the chat controls again.
	private void showFirstPublicSwitchDialog() {
		Log.INFO(TAG, "");
		AlertDialog.Builder builder = new AlertDialog.Builder( this);
		builder.setMessage(R.string.first_publicswitch_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked OK in the first private to public dialog");
								showChatControls();

								preferences.edit()
										.putBoolean(
												"firstPrivatePublicSwitch",
												false).commit();

								makeRoomPublic();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								Log.INFO(TAG,
										"User clicked cancel in the first private to public dialog");
								showChatControls();
							}
						});

		builder.create().show();

	}

	public String currentVideoId = null;
	public Button shareButton = null;
	private boolean isModerator = false;

	// chatInitialized is set only when the user list view exists. The bottom bar is then shown and
	// its username and last message are refreshed either way.
	public void hideUserList() {

		if (bottomBarList != null) {
			chatInitialized = true;
			bottomBarList.setVisibility(View.GONE);
		}

		showBottomBar(true);

		updateBottomBarUsername();
		updateLastMessage();

	}

	// Copies only width and height. The value passed as rightMargin is applied as the left margin,
	// and the other three margins are set to 0.
	private void copyLayoutParams(ViewGroup.LayoutParams fromLP,
								  int rightMargin, ViewGroup.MarginLayoutParams toLP) {
		toLP.width = fromLP.width;
		toLP.height = fromLP.height;
		toLP.setMargins(rightMargin, 0, 0, 0);
	}


	// Runs only while a recording key is set and audioFrameReceived is true. The flag is cleared
	// before stopping, so a repeated call does nothing.
	private void stopSelfRecording(){
		if(conversationText != null && !conversationText.equals("")){
			if(audioFrameReceived)
			{
				audioFrameReceived = false;
				takeSnapButton.setVisibility(View.GONE);
				setChatPanelVisible(true);
				UiUtils.logLn("PG: 2959: OncamLiveChat: stopSelfRecording");
				UiUtils.logLn("PM ONE-TO-ONE stopSelfRecording");
				// The check runs in the stop callback, after the recorder has released the file.
				// For example, a 600-byte file counts as failed: the failure is sent to the peer
				// and the database row is deleted. A 50000-byte file instead sends a stop for
				// conversationText to the peer.
				clientConnection.stopRecordingClient(new Runnable() {
					public void run() {
						// a local file of 1000 bytes or less means the recording failed, so it is dropped
						OnetoOneCallRecording lRecording = OncamApplication.getInstance().getSession().getDatabase().getOneToOneRecording(conversationText);
						File recordingFile = new File(CommonUtils.getVideoFileDirPath(), lRecording.getSelfLocalFile().getName());
						if (recordingFile.exists() && (recordingFile.length() > 1000)){
							OncamXmppConnection.getInstance().stopRecording(conversationText, getPeerUserId());
						}else{
							UiUtils.logLn("PM ONE-TO-ONE SelfRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
							UiUtils.showRecordingMessage(OncamLiveChat.this, "ONE-TO-ONE SelfRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
							OncamXmppConnection.getInstance().recordingfail(lRecording.getrId(), getPeerUserId());
							OncamApplication.getInstance().getSession().getDatabase().deleteOneToOneRecording(lRecording.getrId());
						}
						// The key is cleared in both branches, which marks the recording as
						// finished.
						conversationText = "";
						if (recordingTimer != null){
							recordingTimer.cancel();
							recordingTimer=null;
						}
					}
				});
			}
		}
	}

	// Same guard as stopSelfRecording, but it checks the remote side's local file. A file over
	// 1000 bytes sets the stored recording's status to 2 and updates the row. A smaller or missing
	// file reports the failure to the recording's user and deletes the row. If no row exists for
	// the key, only the cleanup runs.
	private void remoteRecordingStop(final String conversationId, final int userId){
		if(conversationText != null && !conversationText.equals("")){
			if(audioFrameReceived)
			{
				audioFrameReceived = false;

				UiUtils.logLn("PG: 2959: OncamLiveChat: remoteRecordingStop");
				UiUtils.logLn("PM ONE-TO-ONE remoteRecordingStop : " + conversationId + " : " + userId);
				clientConnection.stopRecordingClient(new Runnable() {
					@Override
					public void run() {

						// a local file of 1000 bytes or less means the recording failed, so it is dropped
						OnetoOneCallRecording lRecording = OncamApplication.getInstance().getSession().getDatabase().getOneToOneRecording(conversationText);
						if(lRecording != null) {

							File recordingFile = new File(CommonUtils.getVideoFileDirPath(), lRecording.getRemoteLocalFile().getName());

							if (recordingFile.exists() && (recordingFile.length() > 1000)) {
								lRecording.setrStatus(2);
								OncamApplication.getInstance().getSession().getDatabase().updateOneToOneRecording(lRecording);
							} else {
								UiUtils.logLn("PM ONE-TO-ONE remoteRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
								UiUtils.showRecordingMessage(OncamLiveChat.this, "ONE-TO-ONE RemoteRecording failed Due to file size : " + recordingFile.getName() + " : " + recordingFile.length());
								OncamXmppConnection.getInstance().recordingfail(lRecording.getrId(), lRecording.getUserId());
								OncamApplication.getInstance().getSession().getDatabase().deleteOneToOneRecording(lRecording.getrId());
							}
						}
						conversationText = "";
						// Removes any pending uiHandler2 messages with what-code 35 once the stop
						// has finished.
						uiHandler2.removeMessages(35);
					}
				});
			}
		}
	}

	// Opens the source with a MediaPlayer only to read its length in milliseconds. The source can
	// be a raw resource id (Integer), a path (String) or a File. For any other type no source is
	// set, prepare fails and 0 is returned. A null data also ends in the catch and gives 0.
	public static long getMediaDuration(Context context, Object data) {
		long duration = 0;
		MediaPlayer retriever = new MediaPlayer();
		try {
			if (data.getClass() == Integer.class) {
				AssetFileDescriptor afd = context.getResources()
						.openRawResourceFd((Integer) data);
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (data.getClass() == String.class) {
				retriever.setDataSource((String) data);
			} else if (data.getClass() == File.class) {
				retriever.setDataSource(((File) data).getAbsolutePath());
			}
			retriever.prepare();
			duration = retriever.getDuration();
		} catch (Exception ex) {
			// the duration stays 0 when the source cannot be prepared
		} finally {
			// The player is released in finally, so it is freed even when preparing fails.
			retriever.release();
		}
		return duration;
	}

	// Does nothing unless a file named after the recording id, such as "abc.mp4", exists in the
	// video directory.
	private void uploadRemoteVideo(final String recordingId, final String recorduser, final int type) {
		File videoDirectory = new File( CommonUtils.getVideoFileDirPath());

		final File videoFile = new File(videoDirectory, recordingId + ".mp4");
		UiUtils.logLn("PM ONE-TO-ONE Video : uploadRemoteFile : " + videoFile.getAbsolutePath());
		if(videoFile.exists())
		{
			AsyncTask<Object,Object,String> mProcessOnlineFileTask = new AsyncTask<Object,Object,String>() {
				// Measured on the UI thread in onPreExecute before the background work starts, and
				// read later in onProgressUpdate.
				long duration = 0;
				@Override
				protected String doInBackground(Object... params) {
					// Waits one second before any processing starts.
					try { Thread.sleep(1000);} catch (InterruptedException e) { e.printStackTrace();  }
					UiUtils.logLn("PM ONE-TO-ONE Video doInBackground");
					String newFileName = null;
					try {
						UiUtils.logLn("PM ONE-TO-ONE Video duration " + duration);
						// A random UUID gives a fresh ".mov" name, so each upload gets its own
						// file name.
						newFileName = UUID.randomUUID().toString()+".mov";
						File newFile = new File(videoDirectory, newFileName);
						UiUtils.logLn("PM ONE-TO-ONE Video publishProgress");
						// The new name is published before the conversion and upload, so the
						// acknowledgement with that name goes out on the UI thread while the
						// upload is still running.
						publishProgress(newFileName);
						UiUtils.logLn("PM ONE-TO-ONE Video publishProgress end");
						CommonUtils.converVideoToBase64(videoFile, newFile);
						UiUtils.logLn("PM ONE-TO-ONE Video Recorded video uploading");
						String ur = HTTPServiceAPI.URL + HTTPServiceAPI.UPLOAD_FILE;
						Map<String, Object> uploadParams = new HashMap<>();
						uploadParams.put("file", newFile);
						uploadParams.put("filename", newFileName);
						WSFileManager mWSFileManager = new WSFileManager();
						mWSFileManager.uploadFileSync(ur, uploadParams);
						UiUtils.logLn("PM ONE-TO-ONE Video Recorded video uploaded");
						// The converted file is deleted once the upload call returns. If an
						// exception is thrown, this line is skipped.
						newFile.delete();
					} catch (Exception e) {
						UiUtils.logLn("PM ONE-TO-ONE Video Recorded video Error : " + e.getMessage());
						OncamApplication.exceptionTrap(e);
						// A null result is the failure signal that onPostExecute checks.
						newFileName = null;
					}
					return newFileName;
				}
				@Override
				protected void onProgressUpdate(Object... result) {
					UiUtils.logLn("PM ONE-TO-ONE Video onProgressUpdate");
					if(result!=null && result.length>0) {
						String fileName = result[0]+"";
						if (fileName != null) {
							// Milliseconds become seconds for the acknowledgement. For example,
							// 12500 ms is sent as "12.5".
							float dInSec = duration / 1000f;
							UiUtils.logLn("PM ONE-TO-ONE Video : stopRecordingACK : " + recorduser + " : " + recordingId + " : "  + type + " : " + fileName + " : " + dInSec);
							OncamXmppConnection.getInstance().stopRecordingACK(recorduser, recordingId, type, fileName, dInSec + "");
						}
					}
				}
				@Override
				protected void onPreExecute() {
					UiUtils.logLn("PM ONE-TO-ONE Video onPreExecute");
					duration = getMediaDuration(OncamLiveChat.this,videoFile);
					UiUtils.logLn("PM ONE-TO-ONE Video onPreExecute " + duration);
				}
				@Override
				protected void onPostExecute(String newFileName) {
					UiUtils.logLn("PM ONE-TO-ONE Video onPostExecute");
					// Failure is reported with the recording id and type only when the background
					// step threw an exception. A successful upload sends nothing more here.
					if(newFileName == null) {
						UiUtils.logLn("PM ONE-TO-ONE Video : onPostExecute" + recordingId + " : " + type);
						OncamXmppConnection.getInstance().recordingfail(recordingId, type);
					}
				}
			};
			mProcessOnlineFileTask.execute();
		}
	}



}
