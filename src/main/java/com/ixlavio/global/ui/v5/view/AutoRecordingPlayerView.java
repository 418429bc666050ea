/*
 * Plays a list of recorded conversation clips one after another in a single view, with one seek
 * bar and countdown spanning the whole list. The constructor stores the list and starts the first
 * clip; playConversation builds an OncamVideoFilePlayer for the clip at index. When that player
 * stops or fails, it posts to playbackHandler, which bumps index and calls playNextConversation
 * again. elapsedTime carries the length of the clips already played, so clip-local times are
 * shifted onto the playlist's time line for the seek bar and countdown. finishPlayback tears the
 * player down and tells the listener either which conversations are left or that playback
 * finished. Nulling playbackHandler before finishing breaks the advance chain.
 */
package com.ixlavio.global.ui.v5.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.model.UnreadConversation;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OrientationManager;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.player.OncamTnumbnailImage;
import com.ixlavio.global.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoRecordingPlayerView extends BaseView implements View.OnClickListener, OrientationManager.OrientationChangeListener {

	private final String tag = AutoRecordingPlayerView.class.getSimpleName();
	/**
	 * Holds the most recently constructed player until finishPlayback clears it; closeCurrent acts
	 * on it.
	 */
	private static AutoRecordingPlayerView instance = null; 

	private FrameLayout playerContainer;
	private SeekBar seekBar;
	private TextView progressText;
	private View seekIntroLayout;
	private CountingDownStateView countingDownView;
	private View helperView1, helperView2;
	private ImageView closeButton, playPauseButton;
	private PlaybackListener playBackListener;
	private ImageView thumbImageView;
	private View touchView;
	
	private List<UnreadConversation> conversations;
	private int durationSeconds;
	/**
	 * Position in conversations of the clip now playing; finishPlayback sets it to the list size,
	 * so the player counts as done after any finish.
	 */
	private int index = 0;
	/**
	 * Sum, in milliseconds, of the rounded lengths of the clips before index; added to player
	 * progress and subtracted from seek positions.
	 */
	private long elapsedTime = 0;

	// video player
	private OncamVideoFilePlayer videoPlayer = null;
	
	Display display = null;
	/**
	 * Starts true, so by default an early finish reports the unplayed conversations rather than a
	 * plain finish.
	 */
	private boolean callBackPending = true;
	
	OrientationManager orientationListener = null;

	boolean showProgress = false;
	
	/**
	 * Playback starts from the first conversation as soon as the view is built.
	 */
	public AutoRecordingPlayerView(Context context, List<UnreadConversation> conversations, int durationSeconds) {
		super(context);
		instance = this;
		this.conversations = conversations;
		this.durationSeconds = durationSeconds;
		
		start();
		playNextConversation();
	}
	
	public void setCallBackPandingList(boolean flag) {
		callBackPending = flag;
	}
	
	@Override
	public void onClick(View view) {
		UiUtils.logLn("PM : 3177 : onClick" + view.getClass().getName());
		int i = view.getId();
		if (i == R.id.playBackCloseImageView) {
			// The handler is dropped before finishing so that a stop or error callback from the
			// player being released cannot post the advance message and start another clip.
			playbackHandler = null;
			finishPlayback();
			return;
		}

		if (i == R.id.playPauseImageView) {
			togglePlayPause((ImageView) view);
			return;
		}
	}

	/**
	 * The button's tag holds the state: 1 means playing (tapping pauses), 2 means paused (tapping
	 * resumes and hides the button again). With no tag yet, which is the case until
	 * onPlayerStarted sets it, a tap does nothing.
	 */
	private void togglePlayPause(ImageView pauseImageView) {
		if (pauseImageView.getTag() != null) {
			if (((Integer) pauseImageView.getTag()) == 1) {
				// pause video
				UiUtils.logLn("PM : 3177 : playPauseClick pause");
				videoPlayer.pause();
				pauseImageView.setImageResource(R.drawable.ic_play_auto_recording);
				pauseImageView.setTag(2);
			} else if (((Integer) pauseImageView.getTag()) == 2) {
				// play video
				UiUtils.logLn("PM : 3177 : playPauseClick play");
				videoPlayer.resume();
				pauseImageView.setImageResource(R.drawable.ic_pause_auto_recording);
				pauseImageView.setTag(1);
				pauseImageView.setVisibility(View.GONE);
			}
		}
	}
	
	public void setPlayBackListener(PlaybackListener listener) {
		playBackListener = listener;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.INFO(tag, "");

		setContentView(R.layout.v4_oncam_autorecording_player);
		playerContainer = (FrameLayout) findViewById(R.id.videoPlaybackFramLayout);
		progressText = (TextView) findViewById(R.id.progressTextView);
		seekIntroLayout = findViewById(R.id.seekIntroLinearLayout);
		countingDownView = (CountingDownStateView) findViewById(R.id.countingDownAutoRecording);
		helperView1 = findViewById(R.id.domyView1);
		helperView2 = findViewById(R.id.domyView2);
		seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
		closeButton = (ImageView) findViewById(R.id.playBackCloseImageView);
		playPauseButton = (ImageView) findViewById(R.id.playPauseImageView);
		thumbImageView = (ImageView) findViewById(R.id.progressVideoThumbImageView);
		touchView = findViewById(R.id.touchView);
		thumbImageView.setVisibility(View.GONE);
		playPauseButton.setClickable(true);
		
		UiUtils.logLn("PM : 3177 : initUI");
		touchView.setOnTouchListener(new PlayerTouchListener());
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		Log.INFO(tag, "");
		UiUtils.logLn("PM : 3177 : OncamAutoRecordingPlayerView" +  seekBar + " : "+ durationSeconds);	
		// The seek bar works in playlist milliseconds; a 90 second playlist gives a maximum of
		// 90000.
		seekBar.setMax(durationSeconds * 1000);
		countingDownView.setPlayingAutoRecordingVideo(true);
		countingDownView.setCountValue(durationSeconds);

		closeButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);

		UiUtils.logLn("PM : 3177 : initData");	
	}

	/**
	 * A null list does nothing; once index passes the last conversation the playlist is finished
	 * and reported through finishPlayback.
	 */
	private void playNextConversation() {
		if (conversations == null) {
			return;
		}

		if (index >= conversations.size()) {
			UiUtils.logLn("PM : CountDownTimer : onFinish");
			// finish playlist
			finishPlayback();
			return;
		}

		UnreadConversation conversation = conversations.get(index);
		// The helper views collapse to zero height before each clip.
		setupHelperView(0);
		playConversation(conversation);
		// Each step forward adds the clip just finished, so elapsedTime stays the total of all
		// clips before index; the first clip adds nothing.
		if(index > 0){
			UnreadConversation prevConversation = conversations.get(index- 1);
			// Rounded as the callers round the playlist total: "4.2" gives 4, so 4000 ms is added. A
			// mediaDuration that isn't numeric throws NumberFormatException.
			int duration = Math.round(Float.valueOf(prevConversation.mediaDuration));
			elapsedTime += (duration * 1000L);
		}
		// Adding 0.5 before rounding pushes lengths up: "4.2" becomes round(4.7), which is 5.
		int duration = Math.round(Float.valueOf(conversation.mediaDuration) + 0.5f);
		
		long seekTime = duration * 1000L;
	}
	
	/**
	 * Any message advances exactly one clip, so every stop, fatal error or setup failure moves the
	 * playlist on by one.
	 */
	Handler playbackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			index++;
			UiUtils.logLn("PM : CountDownTimer : onFinish : " + index);
			playNextConversation();
		}
		
	};
	
	public void setupHelperView(UnreadConversation conversation) {
		try {
			if (conversation.sdCardThumbnailPath != null) {
				File file = new File(CommonUtils.getVideoThumbnailFileDirPath(), conversation.sdCardThumbnailPath);
				if (!file.exists()) {
					return;
				}

				// The thumbnail is decoded only for its size and recycled at once; a file that
				// fails to decode throws inside the try and is printed rather than propagated.
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				float height = bitmap.getHeight();
				float width = bitmap.getWidth();
				bitmap.recycle();
				if (height <= 0 || width <= 0) {
					return;
				}

				float displayWidth = display.getWidth();
				if (displayWidth > 0) {
					// The helper height is half the gap between the thumbnail scaled to the
					// display width and that width plus 20, plus 10. A 720x1280 thumbnail on a
					// 1080 pixel display gives 1920, so abs(1920 - 1100) / 2 + 10 = 420.
					setupHelperView((int) (Math.abs(height / width * displayWidth - (displayWidth + 20)) / 2) + 10);
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	private void setupHelperView(int height) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) helperView1.getLayoutParams();
		params.height = height;
		helperView1.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) helperView2.getLayoutParams();
		params.height = height;
		helperView2.setLayoutParams(params);
	}
	
	private void playConversation(UnreadConversation conversation) {
		// The previous clip's player is stopped and its view removed before a new one is built, so
		// only one player lives in the container.
		releasePlayer(videoPlayer);
		videoPlayer = null;
		clearContainer(playerContainer);

		// Only conversations whose messageType is exactly "video" get a player.
		if (conversation.messageType != null && conversation.messageType.equals("video")) {
			OncamVideoFilePlayer.OncamPlayerMode mode;
			File media1, media2;
			media1 = new File(conversation.sdCardMediaPath);
			media2 = null;

			if (conversation.sdCardMediaPath1 != null) {
				media2 = new File(conversation.sdCardMediaPath1);
			}
			try {
				// A second media path selects the two-file one-on-one mode; otherwise the single
				// camera mode is used.
				if (media1 != null && media2 != null) {
					mode = OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording;
				} else {
					mode = OncamVideoFilePlayer.OncamPlayerMode.CameraRecording;
				}

				boolean isIOS = false;
				// A mediaUrl containing "/ios::" in any letter case marks the clip as recorded on
				// iOS, which switches single-camera clips to the iOS camera mode but leaves
				// one-on-one clips alone.
				if (conversation.mediaUrl != null && conversation.mediaUrl.toLowerCase().indexOf("/ios::") != -1) {
					isIOS = true;
				}
				if (isIOS && mode != OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording) {
					mode = OncamVideoFilePlayer.OncamPlayerMode.IOSCameraRecording;
				}
				videoPlayer = new OncamVideoFilePlayer(getContext(), media1.getAbsolutePath(), false, mode);
				videoPlayer.setRecorderTypeIOS(isIOS);
				videoPlayer.enableUserOrientation(true);

				videoPlayer.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {

					public void onSeekVideoFrame(OncamTnumbnailImage image) {
						UiUtils.logLn("PM : 3177 : onSeekVideoFrame " + image.getSeekTime());
						thumbImageView.setImageBitmap(image.toBitmap());
					}

					public void onProgress(long time) {
						// The clip's time counts on from the clips already played, so the seek bar and
						// countdown span the playlist.
						time += elapsedTime;
						if (showProgress) {
							UiUtils.logLn("PM : 3177 : onProgress " + time);
						}
						progressText.setText(UiUtils.convertSecondsToDdHMmSs(time / 1000));
						// While the user drags, the seek bar is not moved, so the thumb stays
						// under the finger; the text and countdown still update. With elapsedTime
						// 4000 and clip time 1500, the bar goes to 5500 and the text shows 5
						// seconds.
						if (!seeking) {
							seekBar.setProgress((int) time);
						}
						updateCountdown(time);
					}

					public void onPlayerInitialized(OncamVideoFilePlayer player) {
						UiUtils.logLn("PM : 3177 : onPlayerInitialized");
					}

					// A fatal error advances the playlist exactly as a normal stop does.
					public void onPlayerFatalError(OncamVideoFilePlayer player, Exception exc) {
						UiUtils.logLn("PM : 3177 : onPlayerFatalError");
						if (playbackHandler != null) {
							playbackHandler.sendEmptyMessage(1);
						}
					}

					public void onPlayerStarted(OncamVideoFilePlayer player) {
						UiUtils.logLn("PM : 3177 : onPlayerStarted");
						playPauseButton.setTag(1);
						playPauseButton.setClickable(true);
						playPauseButton.setVisibility(View.GONE);
					}

					public void onPlayerStopped(OncamVideoFilePlayer player) {
						UiUtils.logLn("PM : 3177 : onPlayerStopped");
						if (playbackHandler != null) {
							playbackHandler.sendEmptyMessage(1);
						}
					}

					public void onInitialSeekVideoFrame(OncamTnumbnailImage image) {
					}
				});
				playerContainer.addView(videoPlayer.getPlayerView());
			} catch (Exception exc) {
				exc.printStackTrace();
				// If building the player throws, the clip is skipped by posting the same advance
				// message.
				if (playbackHandler != null) {
					playbackHandler.sendEmptyMessage(1);
				}
			}
		}
	}

	private void updateCountdown(long time) {
		// The countdown receives the remaining milliseconds, seek bar maximum minus playlist time.
		countingDownView.elapsedMillis = (float) seekBar.getMax() - time;
		// The division is on longs, so it truncates before ceil: max 90000 and time 5500 give
		// 84500 / 1000 = 84, not 85. A negative remainder shows as 0.
		int val = (int) Math.ceil((seekBar.getMax() - time) / 1000);
		countingDownView.countValue = val < 0 ? 0 : val;
		countingDownView.invalidate();
	}

	private void finishPlayback() {
		Log.TRACE(tag, "");
		// Clearing the static reference stops closeCurrent from finishing this view a second time.
		instance = null;
		setVisibility(View.GONE);
		releasePlayer(videoPlayer);
		videoPlayer = null;
		clearContainer(playerContainer);
		if (playBackListener != null) {
			// Closing during clip 2 of 5 hands the listener a copy of conversations 2, 3 and 4,
			// the interrupted clip included. Reaching the end, or having the flag off, reports a
			// plain finish instead.
			if (callBackPending && conversations != null && index < conversations.size()) {
				List<UnreadConversation> list = new ArrayList<UnreadConversation>(conversations.subList(index, conversations.size()));
				playBackListener.onPendingConversations(list);
			} else {
				playBackListener.onPlaybackFinished();
			}
		}
		// Moving index to the end makes a later finish report a plain finish and keeps
		// playNextConversation from starting another clip.
		index = conversations == null ? 0 : conversations.size();
	}
	
	private void releasePlayer(OncamVideoFilePlayer player) {
		if (player == null) {
			return;
		}
		// Errors from stopping or releasing are swallowed so teardown always goes on to clear the
		// container and notify the listener.
		try {
			player.stopPlayer();
			player.releasePlayer();
		} catch (Exception e) {
		}
	}
	
	private void clearContainer(FrameLayout layout) {
		if (layout == null) {
			return;
		}
		layout.removeAllViews();
		layout.invalidate();
		// The container is emptied but left visible, ready for the next clip's player view.
		layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Closes whichever player is current from outside; forcing the flag true means any
	 * conversations not yet played reach the listener as pending.
	 */
	public static void closeCurrent() {
		try {
			if (instance != null) {
				instance.playbackHandler = null;
				instance.setCallBackPandingList(true);
				instance.finishPlayback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public boolean hasPendingWork() {
		finishPlayback();
		return true;
	}

	public void pausePlayer() {
		if (videoPlayer == null) {
			return;
		}
		try {
			videoPlayer.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Pauses the clip and shows the play button (tag 2), as a tap on pause would. */
	public void pausePlayback() {
		// When a clip is playing, the button is shown and toggled, so its tag and icon record the
		// pause; otherwise the player is just paused without touching the button.
		if (videoPlayer != null && !videoPlayer.isPaused() && playPauseButton != null) {
			playPauseButton.setVisibility(View.VISIBLE);
			togglePlayPause(playPauseButton);
		} else {
			pausePlayer();
		}
	}

	/** Ends the playlist now; the listener hears the end as from the close button. */
	public void stopPlayback() {
		playbackHandler = null;
		finishPlayback();
	}

	/** Back closes the player; always handled. */
	public boolean handleBackPressed() {
		stopPlayback();
		return true;
	}

	class PlayerTouchListener implements View.OnTouchListener {
		private long downTime = 0;
		private boolean touchFlag = false;
		private final float threshold = 5.0f;
		SeekState seekState = SeekState.SeekNotDefined;
		float offset = 0.0f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (videoPlayer == null) {
				return true;
			}

			// Any touch-down on the overlay shows the play/pause button and pauses a playing clip;
			// resuming is left to the button.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				playPauseButton.setVisibility(View.VISIBLE);
				if (!videoPlayer.isPaused()) {
					togglePlayPause(playPauseButton);
				}
				break;
				
			default:
				break;
			}

			// Every event is consumed, so touches never reach views below the overlay.
			return true;
		}
	}

	boolean seeking = false;
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		int lastProgress = -1;
		boolean seekBackward = false;
		int skipCount = 0;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Changes are ignored unless a drag is in progress, which also drops the setProgress
			// calls made from onProgress.
			if (videoPlayer == null || !seeking) {
				return;
			}
			// While seekBackward is true, rising progress seeks directly and falling progress
			// counts as a reversal; while false, the opposite. A reversal is absorbed for five
			// events without seeking; the sixth flips the flag, resets the player's current seek
			// and seeks. skipCount is cleared only by a flip or a new drag, and lastProgress stays
			// at the last position actually sought.
			if (lastProgress != -1) {
				if (lastProgress < progress && !seekBackward) {
					if (skipCount < 5) {
						skipCount++;
						return;
					}
					skipCount = 0;
					seekBackward = true;
					videoPlayer.resetCurrentSeek();
				} else if (lastProgress > progress && seekBackward) {
					if (skipCount < 5) {
						skipCount++;
						return;
					}
					skipCount = 0;
					seekBackward = false;
					videoPlayer.resetCurrentSeek();
				}
			}
			// Playlist time is turned back into time within the current clip: progress 5500 with
			// elapsedTime 4000 seeks to 1500.
			videoPlayer.seek(progress - (int) elapsedTime);
			lastProgress = seekBar.getProgress();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// Each drag starts with fresh direction state; seeking is set only when a player
			// exists, so the other callbacks stay inert without one.
			lastProgress = -1;
			seekBackward = true;
			skipCount = 0;
			if (videoPlayer != null) {
				seeking = true;
				videoPlayer.beginSeek();
			}
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (videoPlayer != null) {
				seeking = false;
				videoPlayer.endSeek();
			}

		}
	}

	/** The state of time control **/
	private enum SeekState {
		SeekNotDefined, SeekForward, SeekBackward
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Orientation tracking runs only while the view is attached to a window.
		if (orientationListener != null) {
			orientationListener.enable();
			UiUtils.logLn("PM : Player Orientaion : enable");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (orientationListener != null) {
			orientationListener.disable();
			try {
				((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception ex) {
				
			}
			UiUtils.logLn("PM : Player Orientaion : disable");
		}
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		try {
			((Activity) getContext()).setRequestedOrientation(orientation);
		} catch (Exception ex) {
		}
		
		// The helper views are hidden in both landscape orientations and shown in every other.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			helperView1.setVisibility(View.GONE);
			helperView2.setVisibility(View.GONE);
		} else {
			helperView1.setVisibility(View.VISIBLE);
			helperView2.setVisibility(View.VISIBLE);
		}
	}
	
}
