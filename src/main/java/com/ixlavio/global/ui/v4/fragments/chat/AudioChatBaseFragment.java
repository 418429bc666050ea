package com.ixlavio.global.ui.v4.fragments.chat;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.ui.v4.fragments.MeasuredListFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.TimeUtils;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.UploadManager;
import com.ixlavio.global.util.UploadRequest;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment for a chat screen that records, uploads and plays audio messages and keeps a
 * multi-selection of messages. Subclasses supply the message list, the adapter and the sending.
 */
public abstract class AudioChatBaseFragment extends MeasuredListFragment {
	protected ImageView sendButton, attachButton, micButton;
	/** EditText for displaying & editing text messages. */
	protected EmojiconEditText messageInput;

	protected View recordArea;
	protected Chronometer recordTimer;
	protected TextView timerText;
	protected RelativeLayout recordLayout;
	protected ImageView micOverlay;
	protected View overlay;
	protected ImageView bucketLid;
	protected ImageView micAppIcon;
	protected TextView statusText;
	protected String pendingPath;
	protected float touchStartX;
	protected float touchStartY;

	/** Whether the current touch gesture may still close the keyboard. */
	protected boolean touchAllowed = true;
	/** Starting point of the current touch gesture. */
	protected Point touchStart = null;
	/** {@link MediaRecorder} object for recording audio messages. */
	protected MediaRecorder recorder = null;
	/** {@link MediaPlayer} object for playing audio messages. */
	protected MediaPlayer player = null;
	/**
	 * Created at field initialisation, so its posts run on the looper of the thread that builds
	 * the fragment.
	 */
	protected final Handler handler = new Handler();

	protected String lastMessageId = "0";

	protected SeekBar currentSeekBar;
	protected ImageView currentPlayIcon;

	protected TextView currentDurationText;
	protected RelativeLayout selectionBar;

	protected String currentAudioUrl;

	protected ConversationMessage currentMessage;

	protected View overlayView = null;

	/**
	 * Upper bound on seek bar steps. Clips longer than this many seconds get longer tick intervals
	 * instead.
	 */
	private static final int MAX_SEEK_STEPS = 99;

	protected AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");


	protected boolean isLoadingHistory = false;
	protected int loadState = 0;
	protected boolean vibrated = false;
	/**
	 * Keyed by message id or, failing that, timestamp. A message with neither lands under a null
	 * or blank key.
	 */
	protected Map<String, ConversationMessage> selectedMessages = Collections.synchronizedMap(new HashMap<String, ConversationMessage>());
	private int maxSeekProgress;
	private int progressIntervalMs;
	private long durationMs;
	protected EmojiconsPopup emojiconsPopup;
	protected MessageAdapter adapter = null;
	static final String TAG = AudioChatBaseFragment.class.getSimpleName();
	private ProgressUpdater progressUpdater;
	

	/**
	 * Returns the {@link EditText} that lets the user input text/smileys.
	 * 
	 * @return {@link EditText}
	 */
	public EditText getMessageInput() {
		return messageInput;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		if (args == null) {
			getActivity().getIntent().getExtras();
		}

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setOnScrollListener(new ScrollListener());

		adapter = createAdapter();

		setAdapter(adapter);
		
		attachTouchListener(getListView());
		

	}


	/**
	 * Starts recording the audio message.
	 * 
	 * @param fileName
	 *            Name of file to save audio message.
	 */
	protected void startRecording(String fileName) {
		// Releases any previous recorder first, so at most one MediaRecorder is held.
		stopRecording();
		try {
			recorder = new MediaRecorder();
			// MediaRecorder requires this order: source, then output format, then encoder settings
			// and output file, then prepare before start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// AAC at 192 kbps and 44.1 kHz in an MPEG-4 container.
			recorder.setAudioEncodingBitRate(192000);
			recorder.setAudioSamplingRate(44100);

			recorder.setOutputFile(fileName);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.ERROR("giftlist", "io problems while preparing [" + fileName + "]: " + e.getMessage());
			e.printStackTrace();
			recordTimer.stop();
			hideRecordPanel(false);
		}

	}

	/**
	 * Stops the audio recording.
	 */
	protected void stopRecording() {
		if (recorder != null) {
			// stop() can throw, for instance when called right after start with no data recorded.
			// Exceptions are swallowed here.
			try {
				recorder.stop();
			} catch (Exception e) {
				// ignore
			} finally {
				recorder.release();
				recorder = null;
			}
		}
	}

	/**
	 * Hides the recording indicator and shows the text input again.
	 * 
	 * @param needToAnimate
	 *            {@code true} to play the bucket animation while hiding.
	 */
	protected void hideRecordPanel(boolean needToAnimate) {
		// Vibrates only while vibrated is false. This method sets it and nothing in this class
		// clears it.
		if (!vibrated) {
			vibrated = true;
			vibrate();
		}
		((AnimationDrawable) micOverlay.getBackground()).stop();
		messageInput.setVisibility(View.VISIBLE);
		attachButton.setVisibility(View.VISIBLE);

		micButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		recordTimer.setVisibility(View.GONE);
		timerText.setVisibility(View.GONE);
		CommonUtils.animationHideToRight(recordTimer, 5);
		CommonUtils.animationHideToRight(timerText, 1);
		if (needToAnimate) {
			// Load animations
			Animation animationBucketLid = AnimationUtils.loadAnimation(getActivity(), R.anim.bucket_lid);
			Animation animationBucketData = AnimationUtils.loadAnimation(getActivity(), R.anim.bucket_data);
			Animation animationBucketBody = AnimationUtils.loadAnimation(getActivity(), R.anim.bucket_body);
			bucketLid.setVisibility(View.VISIBLE);
			micAppIcon.setVisibility(View.VISIBLE);
			animationBucketLid.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Do nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do nothing
				}

				// With animation, the overlays are hidden only when the lid animation ends so the
				// bucket stays visible meanwhile.
				@Override
				public void onAnimationEnd(Animation animation) {
					micOverlay.setVisibility(View.GONE);
					overlay.setVisibility(View.GONE);
				}
			});

			micOverlay.startAnimation(animationBucketData);
			bucketLid.startAnimation(animationBucketLid);
			micAppIcon.startAnimation(animationBucketBody);
		} else {
			micOverlay.setVisibility(View.GONE);
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * Plays/pauses the audio message.
	 * 
	 * @param message
	 *            {@link ConversationMessage}
	 * @param playIcon
	 *            To update image of play/pause button.
	 * @param seekBar
	 *            Display progress bar & support scrolling to the playback point
	 *            while playing.
	 * @param durationText
	 *            Display running time of audio.
	 */
	protected void togglePlayback(final ConversationMessage message, final ImageView playIcon,
			final SeekBar seekBar, final TextView durationText) {

		final String fileUrl = message.mMediaMessage.url;
		Log.INFO(TAG, "fileUrl : " + fileUrl);

		if (fileUrl == null) {
			Toast.makeText(getActivity(), R.string.null_audio_file_path, Toast.LENGTH_SHORT).show();
		} else {
			boolean startNew = true;

			/**
			 * All playback verification goes below.
			 */
			if (player != null && currentPlayIcon != null) {
				// Same row and same URL means pause or resume the existing player. Anything else
				// tears it down and builds a new one.
				if (currentPlayIcon.equals(playIcon)) {
					if (currentAudioUrl != null && currentAudioUrl.equals(fileUrl)) {
						startNew = false;
						if (!player.isPlaying()) {
							player.seekTo(computeSeekPosition(message, seekBar));
							player.start();
							playIcon.setImageResource(R.drawable.ic_pause);
						} else {
							player.pause();
							playIcon.setImageResource(R.drawable.ic_play);
						}
					}
				}
			}
			/**
			 * If the flag of startNew is true, that means a new
			 * MediaPlayer object should be created.
			 */
			if (startNew) {

				// Set previous play button image to play.
				if (currentPlayIcon != null) {
					currentPlayIcon.setImageResource(R.drawable.ic_play);
				}
				currentAudioUrl = fileUrl;
				currentPlayIcon = playIcon;
				currentDurationText = durationText;

				/**
				 * Storing the playbackTime of the previously playing audio
				 */
				if (currentMessage != null && player != null) {
					// Must run before releasePlayer, which nulls player, or the previous message's
					// position would be lost.
					currentMessage.setAudioPlayPosition(player.getCurrentPosition());
				}
				/*
				 * Restoring the stored progress of the previous seekbar
				 */
				if (currentSeekBar != null) {
					// currentSeekBar and currentMessage are always assigned together below, so
					// currentMessage is non-null here.
					currentSeekBar.setProgress(currentMessage.getSeekBarPosition());
				}
				currentMessage = message;
				currentSeekBar = seekBar;

				releasePlayer();

				player = new MediaPlayer();
				player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
					}
				});

				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Clears every pending post on the handler, including the scheduled
						// ProgressUpdater, so the bar stops at the end.
						handler.removeCallbacksAndMessages(null);
						if(progressUpdater!=null){
							handler.removeCallbacks(progressUpdater);
						}
						playIcon.setImageResource(R.drawable.ic_play);
						// Resetting both positions makes the next play start from the beginning.
						message.setAudioPlayPosition(0);
						message.setSeekBarPosition(0);
						seekBar.setProgress(0);
						durationText.setText(TimeUtils.formatDuration(message.mMediaMessage.duration));
					}
				});
				try {
					final String fileName = CommonUtils.getFileNameFromUrl(fileUrl);
					final String dirPath = CommonUtils.getAudioFileDirPath();
					// When the file is not cached yet, this starts a background download and
					// returns without playing or scheduling progress. Playback only starts on a
					// later call.
					if (!CommonUtils.isDownloadedMediaFile(dirPath, fileName)) {
						message.setDownloaded(false);
						new AsyncTask<Object, Object, Object>() {
							@Override
							protected Object doInBackground(Object... params) {
								CommonUtils.downloadFileByUrl(fileUrl, dirPath);
								return null;
							}

							@Override
							protected void onPostExecute(Object result) {
								message.setDownloaded(CommonUtils.isDownloadedMediaFile(dirPath, fileName));
							}
						}.execute();
						releasePlayer();
						return;
					}
					// Same directory and name the download above writes to, so a downloaded file
					// is found here next time.
					player.setDataSource(dirPath + "/" + fileName);
					player.prepare();
					player.seekTo(computeSeekPosition(message, seekBar));
					player.start();

					initDuration(message, seekBar);
					playIcon.setImageResource(R.drawable.ic_pause);
				} catch (Exception e) {
					Log.ERROR(TAG, "start() failed");
					e.printStackTrace();
				}
			}
			updatePlayProgress(message, playIcon, seekBar, durationText);
		}
	}

	/**
	 * Runs once per tick on the handler. It is synchronized because it is also called directly
	 * from togglePlayback.
	 */
	protected synchronized void updatePlayProgress(ConversationMessage message, ImageView playIcon, SeekBar seekBar, TextView durationText) {
		Log.INFO(TAG, "");
		if (player != null) {
			/*
			 * Only update the seekBar if it still shows the message being
			 * played.
			 */
			if (seekBar != null && seekBar.getTag() != null) {
				Object seekBarTag = seekBar.getTag();
				if (seekBarTag.equals(message.mMediaMessage.url)) {
					updateSeekUi(message, seekBar, durationText);
				}
			}
			/**
			 * Advance the seek position by one step and store the current
			 * play position.
			 */
			message.setSeekBarPosition(message.getSeekBarPosition() + 1 > maxSeekProgress ? maxSeekProgress : message.getSeekBarPosition() + 1);
			message.setAudioPlayPosition(player.getCurrentPosition());
		}

		// Reschedules only while audio is playing. Pausing or completion stops the tick chain.
		if (player != null && player.isPlaying()) {
			// Schedule the next update, replacing any pending one.
			if(progressUpdater!=null){
				handler.removeCallbacks(progressUpdater);
			}
			 // The next tick carries the current* views rather than the ones passed in, so later
			 // ticks follow whichever row is current.
			 progressUpdater = new ProgressUpdater(message, currentPlayIcon, currentSeekBar, currentDurationText);
			 handler.postDelayed(progressUpdater, progressIntervalMs);
		}
	}

	protected void releasePlayer() {
		// Release MediaPlayer
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
			// Zeroing durationMs makes the next computeSeekPosition or updateSeekUi call
			// initDuration again for the new clip.
			durationMs = 0;
			maxSeekProgress = 0;
			progressIntervalMs = 0;
		}
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.TRACE(TAG, "");

		// Stop handler callbacks.
		handler.removeCallbacksAndMessages(null);
		if(progressUpdater!=null){
			handler.removeCallbacks(progressUpdater);
		}
		// Stop recording.
		stopRecording();
		// Release player
		releasePlayer();
	}

	/**
	 * Shows the recording indicator in place of the text input.
	 */
	protected void showPlaybackPanel() {
		((AnimationDrawable) micOverlay.getBackground()).start();
		messageInput.setVisibility(View.GONE);
		attachButton.setVisibility(View.GONE);

		overlay.setVisibility(View.VISIBLE);
		micOverlay.setVisibility(View.VISIBLE);
		bucketLid.setVisibility(View.GONE);
		micAppIcon.setVisibility(View.GONE);
		recordTimer.setVisibility(View.VISIBLE);
		timerText.setVisibility(View.VISIBLE);
		
		CommonUtils.animationShowFromRight(micOverlay, 10);
		CommonUtils.animationShowFromRight(recordTimer, 5);
		CommonUtils.animationShowFromRight(timerText, 1);
	}

	/**
	 * Resets the input area to its state without recording.
	 */
	protected void resetRecordUi() {
		((AnimationDrawable) micOverlay.getBackground()).stop();
		messageInput.setVisibility(View.VISIBLE);
		attachButton.setVisibility(View.VISIBLE);

		micButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		recordTimer.setVisibility(View.GONE);
		timerText.setVisibility(View.GONE);
		overlay.setVisibility(View.GONE);
		micOverlay.setVisibility(View.GONE);
		bucketLid.setVisibility(View.GONE);
		micAppIcon.setVisibility(View.GONE);
	}

	/**
	 * Gives short haptic feedback.
	 */
	protected void vibrate() {
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 100 milliseconds
		v.vibrate(100L);
	}

	/**
	 * Attaches a touch listener to the given view. That way, when the user
	 * swipes down on it, we can close the on-screen keyboard.
	 * 
	 * @param view
	 *            {@link View}
	 */
	private void attachTouchListener(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchAllowed = true;
					// Each new gesture re-arms the keyboard check and records where it began.
					touchStart = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchStart != null) {
						// The decision is made once per gesture. It takes more than 10 px of
						// vertical travel that exceeds the horizontal travel.
						if (touchAllowed && Math.abs(touchStart.y - (int) motionEvent.getY()) > 10) {
							if (Math.abs(touchStart.y - (int) motionEvent.getY()) > Math.abs(touchStart.x - (int) motionEvent.getX())) {
								touchAllowed = false;
								// A start y at or above the current y means the finger moved down,
								// which closes the keyboard.
								if (touchStart.y - (int) motionEvent.getY() <= 0) {
									InputMethodManager imm = (InputMethodManager) AudioChatBaseFragment.this.getActivity()
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
								}
							}
						}
					}
					break;
				default:
					break;
				}
				// Returning false leaves scrolling and item clicks to the list.
				return false;
			}
		});
	}

	/**
	 * Uploads the recorded audio file and sends the message once the upload
	 * succeeded.
	 * 
	 * @param fileUrl
	 *            Local path of the audio file to be sent.
	 * @param duration
	 *            Duration of the audio message.
	 * @param message
	 *            {@link ConversationMessage} shown for the audio.
	 */
	private void uploadAudio(final String fileUrl, final String duration, final ConversationMessage message) throws RemoteException {
		final String filePath = fileUrl;
		if (filePath == null || filePath.isEmpty()) {
			return;
		}

		try {
			File file = new File(filePath);
			if (file.exists()) {

				// create an async upload request
				UploadRequest r = UploadRequest.create(file, new UploadRequest.UploadCallback() {
					@Override
					public void onUploadEvent(final String file_name, final int status, final Object result) {
						// we need to change UI if uploading failed
						if (status == UploadRequest.STATUS_FAILED) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(),
											getActivity().getString(R.string.failed_uploading_audio_to_webserver),
											Toast.LENGTH_LONG).show();
									// On failure the placeholder message added by sendAudioMessage
									// is taken out of the list.
									getMessages().remove(message);
									adapter.notifyDataSetChanged();
								}
							});
						}
						else if (status == UploadRequest.STATUS_SUCCESS && result != null) {
							result.toString();
							final String uploadedMediaFileUrl = "http://" + result.toString();
							AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
								@Override
								public void run() {
									// Move the audio file after a successful upload
									String fileNameFromUrl = CommonUtils.getFileNameFromUrl(uploadedMediaFileUrl);
									String newFileName = CommonUtils.getAudioFileDirPath() + "/" + fileNameFromUrl;
									// Renames the local recording to the name derived from the
									// uploaded URL. playback then finds it cached and skips the
									// download.
									new File(filePath).renameTo(new File(newFileName));
									message.mMediaMessage.url = uploadedMediaFileUrl;
									message.setDownloaded(true);
									adapter.notifyDataSetChanged();
									
								}
							});

							JSONObject msgInJson = new JSONObject();
							try {
								msgInJson.put("url", uploadedMediaFileUrl);
								msgInJson.put("duration", duration);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Called straight from the callback thread. The posted runnable that
							// sets the message URL may not have run yet.
							sendAudioMessageJson(message, msgInJson);
						}
					}
				});

				// queue the request for upload
				UploadManager uploader = UploadManager.getInstance();

				// post request to queue
				uploader.enqueue(r);

			} else {
				dropFailedAudio(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dropFailedAudio(message);
		}
	}

	private void dropFailedAudio(ConversationMessage message) {
		Toast.makeText(getActivity(), getActivity().getString(R.string.failed_uploading_audio_to_webserver),
				Toast.LENGTH_LONG).show();
		getMessages().remove(message);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds an audio message to the conversation and uploads the audio file.
	 * 
	 * @param fileUrl
	 * @param duration
	 */
	protected void sendAudioMessage(String fileUrl, String duration) {
		String msisdn = getRecipientId();
		Log.INFO(TAG, "Sending audio to " + msisdn);

		try {
			// add the message to history
			ConversationMessage msg = new ConversationMessage();

			msg.setFromUserId(OncamApplication
					.getInstance()
					.getSession()
					.getUserId());
			
			initOutgoingMessage(msg);
			
			msg.setMessage("");
			msg.setSubtype("audio");
			// The URL stays null until the upload succeeds. togglePlayback refuses to play while
			// it is null.
			msg.mMediaMessage.url = null;
			msg.mMediaMessage.duration = duration;
			msg.setDate(new Date());
			msg.setDownloaded(false);
			msg.setAudioPlayPosition(0);
			msg.setTimestamp(null);

			msg.setUserFullName(UiUtils.abbreviateFullName(
					OncamApplication
							.getInstance()
							.getSession()
							.getUser()
							.getFirstName(),
					OncamApplication
							.getInstance()
							.getSession()
							.getUser()
							.getLastName()));
			
			// set the Message id
			msg.setMsgId(CommonUtils.generateUniqueMsgId());

			// The message is shown immediately as a placeholder and removed again if the upload
			// fails.
			getMessages().add(msg);
			adapter.notifyDataSetChanged();

			// upload to server (must at least be created)
			uploadAudio(fileUrl, duration, msg);

		} catch (RemoteException e) {
			Log.ERROR(TAG, "v4_uploadAudioMessageToXmppServer : RemoteException");
			e.printStackTrace();
		}catch(Exception e){
			Log.ERROR(TAG, "v4_uploadAudioMessageToXmppServer : Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Modifies icon depending upon user selection.
	 * 
	 * @param iconView
	 *            Icon to be modifies : Normal or Keyboard icon.
	 * @param drawableResId
	 *            Icon type : To be used for opening or closing icon.
	 */
	protected void setIconResource(ImageView iconView, int drawableResId) {
		iconView.setImageResource(drawableResId);
	}

	/**
	 * Sets up the emoji popup for the given input field.
	 * 
	 * @param rootView
	 * @param emojicon
	 * @param imgSmilyIcon
	 */
	protected void setupEmojiPopup(View rootView, final EmojiconEditText emojicon, final ImageView imgSmilyIcon) {
		emojiconsPopup = new EmojiconsPopup(rootView, getActivity());
		emojiconsPopup.setSizeForSoftKeyboard();

		// If the emoji popup is dismissed, change emojiButton to smiley icon
		emojiconsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setIconResource(imgSmilyIcon, R.drawable.smiley);
			}
		});

		// If the text keyboard closes, also dismiss the emoji popup
		emojiconsPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				if (emojiconsPopup.isShowing())
					emojiconsPopup.dismiss();
			}
		});

		// On emoji clicked, add it to editText
		emojiconsPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon1) {
				if (emojicon == null || emojicon1 == null) {
					return;
				}

				int start = emojicon.getSelectionStart();
				int end = emojicon.getSelectionEnd();
				// A negative start means there is no cursor, so the emoji is appended.
				if (start < 0) {
					emojicon.append(emojicon1.getEmoji());
				} else {
					// Selection ends can be reversed, so min and max give a valid range for
					// replace.
					emojicon.getText().replace(Math.min(start, end), Math.max(start, end), emojicon1.getEmoji(), 0, emojicon1.getEmoji().length());
				}
			}
		});

		// On backspace clicked, emulate the KEYCODE_DEL key event
		emojiconsPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// A synthetic delete key event makes the field remove the character before the
				// cursor as the keyboard would.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				emojicon.dispatchKeyEvent(event);
			}
		});
	}

	private void initDuration(ConversationMessage message, SeekBar seekBar) {
		// The declared duration is in seconds and is converted to milliseconds.
		durationMs = CommonUtils.toInt(message.mMediaMessage.duration) * 1000;
		if (player != null) {
			// Uses whichever is longer, the declared duration or the player's own, so the bar
			// never ends before playback does.
			durationMs = durationMs > player.getDuration() ? durationMs : player.getDuration();
		}
		// One step per second, capped at MAX_SEEK_STEPS so long clips tick less often instead of
		// getting more steps.
		maxSeekProgress = (int) durationMs / 1000;
		if (maxSeekProgress > MAX_SEEK_STEPS) {
			maxSeekProgress = MAX_SEEK_STEPS;
		}
		if (maxSeekProgress < 1) {
			maxSeekProgress = 1;
		}
		// This is the tick period that fills the bar over the whole clip. For example, 30 s gives
		// 30 steps of 1000 ms, and 250 s gives 99 steps of 250000 / 99 = 2525 ms.
		progressIntervalMs = (int) (durationMs / maxSeekProgress);

		// set the max and initial progress of the SeekBar
		seekBar.setMax(maxSeekProgress);
		seekBar.setProgress(message.getSeekBarPosition());
	}

	protected void updateSeekUi(ConversationMessage message, SeekBar seekBar, TextView durationTextView) {

		// Durations are computed lazily the first time a player exists. Otherwise the current clip
		// keeps its step count and other clips use the declared duration in seconds.
		if (player != null && durationMs <= 0) {
			initDuration(message, seekBar);
		} else if (player != null && message == currentMessage) {
			seekBar.setMax(maxSeekProgress);
		} else {
			seekBar.setMax(CommonUtils.toInt(message.mMediaMessage.duration));
		}

		seekBar.setProgress(message.getSeekBarPosition());
		seekBar.setSecondaryProgress(0);

		if (message.getSeekBarPosition() == 0) {
			durationTextView.setText(TimeUtils.formatDuration(message.mMediaMessage.duration));
		} else {
			// Once playback has moved, the text shows the stored play position instead of the
			// total length.
			durationTextView.setText(TimeUtils.formatDuration("" + message.getAudioPlayPosition() / 1000));
		}
	}

	protected int computeSeekPosition(ConversationMessage message, SeekBar seekBar) {
		return computeSeekPositionAt(message, message.getSeekBarPosition(), seekBar);
	}

	protected int computeSeekPositionAt(ConversationMessage message, int pos, SeekBar seekBar) {
		int playTime = 0;
		if (message != null && player != null) {
			if (durationMs <= 0) {
				initDuration(message, seekBar);
			}

			playTime = message.getAudioPlayPosition();

			// initDuration stores the larger of the declared and player durations, so once it has
			// run this holds unless the player reports more. Otherwise the stored play position is
			// used unchanged.
			if (durationMs >= player.getDuration() && maxSeekProgress > 0) {
				// Computed as player duration * pos / maxSeekProgress. For example, a player
				// duration of 30000, pos 10 and 30 steps give 10000 ms.
				playTime = (int) ((long) player.getDuration() * pos / maxSeekProgress);
			}

			// The seek position is stored as a step and the play position in milliseconds,
			// so both stay consistent for the next resume.
			message.setSeekBarPosition(pos);
			message.setAudioPlayPosition(playTime);
		}
		return playTime;
	}

	protected String getVoiceFilePath() {
		String dirPath = CommonUtils.getAudioFileDirPath();
		String fileName = CommonUtils.getAudioFileNameWithTime();
		UiUtils.logLn(TAG + " [SP][ANDROIDIV-3342] getVoiceMediaFilePath(1) -:- fileName ==> " + fileName + " -:- dirPath ==> " + dirPath);
		File file = new File(dirPath);
		// Creates the audio directory on demand so the recorder can write into it.
		if (!file.exists()) {
			file.mkdirs();
		}
		return dirPath + "/" + fileName;
	}
	
	/**
	 * Checks whether a {@link ConversationMessage} has been selected or not.
	 * 
	 * @param message
	 *            The {@link ConversationMessage} being checked.
	 * @return {@code true} if the message is selected, {@code false} otherwise.
	 */
	protected boolean isMessageSelected(ConversationMessage message) {
		boolean isMessageSelected = false;
		UiUtils.logLn("PG:Chat isSelectedMessage Entry msg: " + (message != null) + " selectedMsg size:" + selectedMessages.size());
		// The selection key is the message id when it is non-blank, otherwise the timestamp.
		// addSelectedMessage and removeSelectedMessage use the same rule.
		if (message != null && !selectedMessages.isEmpty()) {
			String currentItemId = "";

			if (message.getMsgId() != null && !message.getMsgId().trim().isEmpty()) {
				currentItemId = message.getMsgId();
				UiUtils.logLn("PG:Chat isSelectedMessage seleted MsgID:" + currentItemId);
			} else {
				currentItemId = message.getTimestamp();
				UiUtils.logLn("PG:Chat isSelectedMessage seleted TimeStamp:" + currentItemId);
			}

			isMessageSelected = containsSelectedId(currentItemId);

		} else {
			UiUtils.logLn("PG:Chat isSelectedMessage Exit msg: " + (message == null ? false : true) + " selectedMsg size:" + selectedMessages.size());
		}
		return isMessageSelected;
	}
	
	protected boolean containsSelectedId(String id) {
		// Blank or null ids never match a selection.
		if (id == null || id.trim().isEmpty() || selectedMessages.isEmpty()) {
			return false;
		}

		return selectedMessages.containsKey(id);
	}

	/**
	 * Adds a {@link ConversationMessage} to the list of selected messages.
	 * 
	 * @param message
	 *            The {@link ConversationMessage} to add.
	 */
	protected void addSelectedMessage(ConversationMessage message) {
		UiUtils.logLn("PG:Chat addSelectedMessage Entry msg: " + (message != null) + " selectedMsg size:" + selectedMessages.size());

		if (message != null) {

			String currentItemId = "";
			if (message.getMsgId() != null && !message.getMsgId().trim().isEmpty()) {
				currentItemId = message.getMsgId();
				UiUtils.logLn("PG:Chat addSelectedMessage seleted MsgID:" + currentItemId);
			} else {
				currentItemId = message.getTimestamp();
				UiUtils.logLn("PG:Chat addSelectedMessage seleted TimeStamp:" + currentItemId);
			}
			selectedMessages.put(currentItemId, message);
		}
		UiUtils.logLn("PG:Chat addSelectedMessage Exit msg: " + (message == null ? false : true) + " selectedMsg size:" + selectedMessages.size());
	}

	/**
	 * Removes a {@link ConversationMessage} from the list of selected messages.
	 * 
	 * @param message
	 *            The {@link ConversationMessage} to remove.
	 */
	protected void removeSelectedMessage(ConversationMessage message) {
		UiUtils.logLn("PG:Chat removeSelectedMessage Entry msg: " + (message != null) + " selectedMsg size:" + selectedMessages.size());
		if (message != null) {
			String currentItemId = "";
			if (message.getMsgId() != null && !message.getMsgId().trim().isEmpty()) {
				currentItemId = message.getMsgId();
				UiUtils.logLn("PG:Chat removeSelectedMessage seleted MsgID:" + currentItemId);
			} else {
				currentItemId = message.getTimestamp();
				UiUtils.logLn("PG:Chat removeSelectedMessage seleted TimeStamp:" + currentItemId);
			}
			selectedMessages.remove(currentItemId);
		}
		UiUtils.logLn("PG:Chat removeSelectedMessage Exit msg: " + (message == null ? false : true) + " selectedMsg size:" + selectedMessages.size());
	}

	protected void removeSelectedId(String id) {
		if (id == null || id.trim().isEmpty() || selectedMessages.isEmpty()) {
			return;
		}

		selectedMessages.remove(id);

	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onSelectionCleared() {
	}

	/**
	 * Called when user taps on the message. Toggles the selection of the
	 * message and shows the selection bar while any message is selected.
	 * 
	 * @param view
	 *            Touched view.
	 * @param message
	 *            {@link ConversationMessage} corresponding to the view.
	 * @return always {@code true}.
	 */
	protected boolean toggleMessageSelection(View view, ConversationMessage message) {
		// Only messages with a valid timestamp can be selected
		long timestamp = 0;
		try {
			timestamp = Long.parseLong(message.getTimestamp());
		} catch (Exception e) {
			e.printStackTrace();
			timestamp = 0;
		}
		// Messages whose timestamp is missing, unparseable or not positive are ignored, yet the
		// tap still counts as handled.
		if (timestamp <= 0) {
			Log.DEBUG(TAG, "invalid timestamp");
			return true;
		}

		boolean isChecked = isMessageSelected(message);
		// mark the message as selected/not-selected
		if (view != null && isChecked) {
			view.setBackgroundColor(0);
			removeSelectedMessage(message);
		} else {
			addSelectedMessage(message);
			view.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
		}
		// The selection bar is visible exactly while at least one message is selected.
		if (!selectedMessages.isEmpty())
			selectionBar.setVisibility(View.VISIBLE);
		else {
			selectionBar.setVisibility(View.GONE);
		}

		return true;

	}
	
	/**
	 * Sends the given JSON message.
	 * 
	 * @param msgInJson
	 *            JSON object to be sent.
	 */
	protected abstract void sendToXmpp(JSONObject msgInJson);

	protected abstract void loadOlderMessages(String timstamp);

	protected abstract ArrayList<ConversationMessage> getMessages();

	protected abstract String getRecipientId();

	protected abstract MessageAdapter createAdapter();

	/**
	 * Called before sending a message to the user. It is to be implemented by
	 * all the subclasses.
	 * 
	 * @param msg
	 *            {@link ConversationMessage} to be sent.
	 */
	protected abstract void initOutgoingMessage(ConversationMessage msg);
	
	/**
	 * Sends an audio message to the user once its file has been uploaded.
	 * 
	 * @param message
	 *            {@link ConversationMessage} of the audio.
	 * @param msgInJson
	 *            JSON object with the url and duration of the audio.
	 */
	protected abstract void sendAudioMessageJson(ConversationMessage message, JSONObject msgInJson);
	
	public class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads history when scrolling settles at the top, only if no load is running and loadState is 0.
			// isLoadingHistory is set here and is not cleared anywhere in this class.
			if (!isLoadingHistory && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && loadState == 0
					&& view.getFirstVisiblePosition() == 0) {
				isLoadingHistory = true;
				ConversationMessage msg = (ConversationMessage) adapter.getItem(0);
				// Older messages are requested relative to the date of the first adapter item.
				String timeStamp = String.valueOf(msg.getDate().getTime());
				loadOlderMessages(timeStamp);
			}
		}

	}
	

	protected abstract class MessageAdapter extends BaseAdapter {

		/**
		 * Removes a {@link ConversationMessage} from the list of messages.
		 * 
		 * @param timestamp
		 */
		protected void removeMessageByTimestampOrId(String timestamp) {
			Log.TRACE(TAG, "removeMessage(" + timestamp + ")");
			boolean modified = false;
			// Scans from the end and removes only the first match found, matching either timestamp
			// or message id.
			for (int i = getMessages().size() - 1; i >= 0; i--) {
				ConversationMessage msg = getMessages().get(i);
				if ((msg.getTimestamp() != null && msg.getTimestamp().equals(timestamp))
						|| (msg.getMsgId() != null && msg.getMsgId().equals(timestamp))) {
					Log.DEBUG(TAG, "removed message at index " + i);
					modified = true;
					getMessages().remove(msg);
					break;
				}
			}

			if (modified) {
				MessageAdapter.this.notifyDataSetChanged();
			}
		}

		protected void removeMessageFromUser(String timestampOrId, int fromUserId) {
			Log.TRACE(TAG, "removeMessage(" + timestampOrId + ")");
			boolean modified = false;
			for (int i = getMessages().size() - 1; i >= 0; i--) {
				ConversationMessage msg = getMessages().get(i);
				if (((msg.getTimestamp() != null && msg.getTimestamp().equals(timestampOrId))
						|| (msg.getMsgId() != null && msg.getMsgId().equals(timestampOrId))) && (msg.getFromUserId() == fromUserId)) {
					Log.DEBUG(TAG, "removed message at index " + i);
					modified = true;
					getMessages().remove(msg);
					break;
				}
			}

			if (modified) {
				MessageAdapter.this.notifyDataSetChanged();
			}
		}
		
		protected void removeMessagesFromUser(ArrayList<String> messageIds, int fromUserId) {
			Log.TRACE(TAG, "removeMessage(" + messageIds + ")");
			boolean modified = false;
			for (String id : messageIds) {
				// Iterates backwards so removing an item does not shift the ones still to be
				// checked. All matches are removed.
				for (int i = getMessages().size() - 1; i >= 0; i--) {
					ConversationMessage msg = getMessages().get(i);
					// Only the stored id is trimmed before comparing.
					if (msg.getMsgId() != null && msg.getMsgId().trim().equals(id)
							&& (msg.getFromUserId() == fromUserId)) {
						Log.DEBUG(TAG, "removed message at index " + i);
						modified = true;
						getMessages().remove(msg);
					}
				}
			}
			if (modified) {
				MessageAdapter.this.notifyDataSetChanged();
			}
		}
	}

	
	class ProgressUpdater implements Runnable {
		private ConversationMessage message;
		private ImageView playIcon;
		private SeekBar seekBar;
		private TextView durationTextView;

		public ProgressUpdater(final ConversationMessage message, final ImageView playIcon, final SeekBar seekBar,
				final TextView durationTextView) {
			this.message = message;
			this.playIcon = playIcon;
			this.seekBar = seekBar;
			this.durationTextView = durationTextView;
		}

		@Override
		public void run() {
			updatePlayProgress(message, playIcon, seekBar, durationTextView);
		}

	}
}
