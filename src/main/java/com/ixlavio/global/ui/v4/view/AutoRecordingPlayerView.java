package com.ixlavio.global.ui.v4.view;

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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.model.UnreadConversation;
import com.ixlavio.global.ui.controls.CountingDownStateView;
import com.ixlavio.global.ui.v5.view.BaseView;
import com.ixlavio.global.ui.v5.view.PlaybackListener;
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
	private final String logTag = AutoRecordingPlayerView.class.getSimpleName();
	private List<UnreadConversation> conversations;
	private int durationSeconds;
	private FrameLayout playbackLayout;
	private SeekBar seekBar; 
	private ImageView closeImageView;
	private ImageView playPauseImageView;
	private ImageView thumbImageView;
	private TextView progressTextView;
	private View touchView;
	private View seekIntroLayout; 
	private View domyView1;
	private View domyView2;
	
	private CountingDownStateView countingDownView;
	private PlaybackListener playBackListener;
	private int currentIndex = 0;
	private long elapsedMillis = 0;
	
	private OncamVideoFilePlayer player = null;
	
	Display display = null;
	private boolean pendingListEnabled = true;
	private static AutoRecordingPlayerView instance = null;
	
	OrientationManager orientationHelper = null;
	
	public AutoRecordingPlayerView(Context ctx, List<UnreadConversation> conversations, int durationSeconds) {
		super(ctx);
		
		// Only the most recently built view is reachable from resumePendingList. closePlayer
		// clears it.
		instance = this;
		this.conversations = conversations;
		this.durationSeconds = durationSeconds;
		// playNextConversation resizes the helper views and fills playbackLayout, so it runs after
		// start().
		start();
		playNextConversation();
	}
	
	public void setCallBackPandingList(boolean pendingListEnabled)
	{
		this.pendingListEnabled = pendingListEnabled;
	}

	@Override
	public void onClick(View v) {
		UiUtils.logLn("PM : 3177 : onClick" + v.getClass().getName()) ;
		switch (v.getId()) {
		case R.id.playBackCloseImageView:
			// Cleared before closing so that a later onPlayerStopped no longer posts the message
			// that advances to the next conversation.
			progressHandler = null;
			closePlayer();
			break;
		case R.id.playPauseImageView:
			togglePlayPause((ImageView)v);
			break;
		}
	}
	
	private void togglePlayPause(ImageView playPauseImageView)
	{
		// Tag 1 means playing and tag 2 means paused. A null tag is set only by onPlayerStarted,
		// so clicks before playback starts do nothing.
		if (playPauseImageView.getTag() != null ) {
			if ((Integer) playPauseImageView.getTag() == 1) {
				UiUtils.logLn("PM : 3177 : playPauseClick pause") ;
				
				player.pause();
				playPauseImageView.setImageResource(R.drawable.ic_play_auto_recording);
				playPauseImageView.setTag(2);
			} else if ((Integer) playPauseImageView.getTag() == 2) {
				UiUtils.logLn("PM : 3177 : playPauseClick play") ;
				
				player.resume();
				playPauseImageView.setImageResource(R.drawable.ic_pause_auto_recording);
				playPauseImageView.setTag(1);
				// After resuming, the button is hidden again until the next touch.
				playPauseImageView.setVisibility(View.GONE);
			}
		}
	}	

	public void setPlayBackListener(PlaybackListener playBackListener) {
		this.playBackListener = playBackListener;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.INFO(logTag, "");
		setContentView(R.layout.v4_oncam_autorecording_player);
		
		playbackLayout = (FrameLayout)findViewById(R.id.videoPlaybackFramLayout);
		progressTextView = (TextView)findViewById(R.id.progressTextView);
		
		seekIntroLayout = findViewById(R.id.seekIntroLinearLayout);
		countingDownView = (CountingDownStateView)findViewById(R.id.countingDownAutoRecording);
		domyView1 = findViewById(R.id.domyView1);
		domyView2 = findViewById(R.id.domyView2);
		
		seekBar = (SeekBar)findViewById(R.id.playerSeekBar);
		closeImageView = (ImageView)findViewById(R.id.playBackCloseImageView);
		playPauseImageView =(ImageView)findViewById(R.id.playPauseImageView);
		thumbImageView = (ImageView)findViewById(R.id.progressVideoThumbImageView);
		thumbImageView.setVisibility(View.GONE);
		touchView = findViewById(R.id.touchView);
		playPauseImageView.setClickable(true);
		
		UiUtils.logLn("PM : 3177 : initUI") ;
		touchView.setOnTouchListener(new PlayerTouchListener());
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		Log.INFO(logTag, "");
		
		UiUtils.logLn("PM : 3177 : OncamAutoRecordingPlayerView" + seekBar  + " : " + durationSeconds) ;
		// The seek bar works in milliseconds, e.g. 30 s gives a max of 30000. Player progress is
		// read in the same unit by onProgress and updateSeekProgress.
		seekBar.setMax(durationSeconds * 1000);
		countingDownView.setPlayingAutoRecordingVideo(true);
		countingDownView.setCountValue(durationSeconds);
		closeImageView.setOnClickListener(this);
		playPauseImageView.setOnClickListener(this);
		UiUtils.logLn("PM : 3177 : initData") ;
		
	}
	
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A stop message still queued when the player was closed is dropped.
			if (progressHandler != this) return;
			// Each stop message from the player moves playback on by one conversation. Past the
			// last one, playNextConversation closes the view.
			currentIndex++;
			UiUtils.logLn("PM : CountDownTimer : onFinish : " + currentIndex);
			playNextConversation();
		}
		
	};
	
	private void playNextConversation() {
		if (this.conversations != null) {
			if (currentIndex >= this.conversations.size()) {
				UiUtils.logLn("PM : CountDownTimer : onFinish");
				closePlayer();
			} else {
				UnreadConversation conversation = conversations.get(currentIndex);
				// The helper views are reset to zero height before each conversation.
				setupHelperView(0);
				setupPlayer(conversation);
				if (currentIndex > 0) {
					UnreadConversation prevConversation = conversations.get(currentIndex-1);
					// Each step adds the previous clip's length rounded up to whole seconds. A
					// mediaDuration of "3.2" gives round(3.7) = 4, so 4000 ms is added.
					elapsedMillis += Math.round(Float.valueOf(prevConversation.mediaDuration) + 0.5f ) * 1000L; 
				}
				long currentDuration = Math.round(Float.valueOf(conversation.mediaDuration) + 0.5f ) * 1000L;
			}
		}
	}
	
	public void setupHelperView(UnreadConversation conversation) {
		try {
			if (conversation.sdCardThumbnailPath != null) {
				File thumbFile = new File(CommonUtils.getVideoThumbnailFileDirPath(), conversation.sdCardThumbnailPath);
				if (thumbFile.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
					float videoHeight = bitmap.getHeight();
					float videoWidth = bitmap.getWidth();
					// Only the dimensions are needed, so the bitmap is recycled right away. Any
					// failure here leaves the helper view heights unchanged.
					bitmap.recycle();
					
					if ((videoHeight > 0) && (videoWidth > 0) ) {
						// Worked example: a 480x640 thumbnail on a 1080-wide display gives |1440 -
						// 1100| / 2 + 10 = 180 for each helper view.
						if (display == null) display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						float realDisplayWidth = display.getWidth();
						// Size the helper views from the video's aspect ratio scaled to the display width
						if (realDisplayWidth > 0 )
							setupHelperView((int)(Math.abs(videoHeight / videoWidth * realDisplayWidth - (realDisplayWidth + 20F)) / 2) + 10);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupHelperView(int size) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)domyView1.getLayoutParams();
		layoutParams.height = size;
		domyView1.setLayoutParams(layoutParams);

		layoutParams = (RelativeLayout.LayoutParams)domyView2.getLayoutParams();
		layoutParams.height = size; 
		domyView2.setLayoutParams(layoutParams);		
	}
	
	private void setupPlayer(UnreadConversation conversation) {
		releasePlayer(player);
		player = null;
		clearLayout(playbackLayout);

		// Non-video conversations leave the player null. The touch and seek handlers then ignore
		// input.
		if ((conversation.messageType == null) || !conversation.messageType.equals("video")) return;
		
		File media = new File(conversation.sdCardMediaPath);
		File media1 = conversation.sdCardMediaPath1 != null ? new File(conversation.sdCardMediaPath1) : null;
		
		try {
			OncamVideoFilePlayer.OncamPlayerMode playerMode;
			// A second media path selects the one-on-one mode. Otherwise a single camera recording
			// is assumed.
			if ((media == null) || (media1 == null)) {
				playerMode = OncamVideoFilePlayer.OncamPlayerMode.CameraRecording;
			} else {
				playerMode = OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording;
			}
			
			// A mediaUrl containing "/ios::" in any case marks an iOS recording. It overrides only
			// the camera mode, never the one-on-one mode.
			boolean isIOSRecorder = (conversation.mediaUrl != null) && (conversation.mediaUrl.toLowerCase().indexOf("/ios::") != -1);
			if (isIOSRecorder && playerMode != OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording){
				playerMode = OncamVideoFilePlayer.OncamPlayerMode.IOSCameraRecording;
			}
			player = new OncamVideoFilePlayer(getContext(), media.getAbsolutePath(), false, playerMode);
			player.setRecorderTypeIOS(isIOSRecorder);
			player.enableUserOrientation(true);
			
			player.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {
				
				@Override
				public void onPlayerInitialized(OncamVideoFilePlayer player) {
					UiUtils.logLn("PM : 3177 : onPlayerInitialized") ;
					
				}
				
				@Override
				public void onPlayerStarted(OncamVideoFilePlayer player) {
					UiUtils.logLn("PM : 3177 : onPlayerStarted") ;
					playPauseImageView.setTag(1);
					playPauseImageView.setClickable(true);
					playPauseImageView.setVisibility(View.GONE);
				}
				
				@Override
				public void onPlayerStopped(OncamVideoFilePlayer player) {
					UiUtils.logLn("PM : 3177 : onPlayerStopped") ;
					if (progressHandler != null) progressHandler.sendEmptyMessage(1);									
				}
				
				@Override
				public void onPlayerFatalError(OncamVideoFilePlayer player,
						Exception exception) {
					UiUtils.logLn("PM : 3177 : onPlayerFatalError") ;
					if (progressHandler != null) progressHandler.sendEmptyMessage(1);
				}
				
				@Override
				public void onInitialSeekVideoFrame(OncamTnumbnailImage seekImage) {
				}

				
				@Override
				public void onSeekVideoFrame(OncamTnumbnailImage seekImage) {
					UiUtils.logLn("PM : 3177 : onSeekVideoFrame " + seekImage.getSeekTime()) ;
					thumbImageView.setImageBitmap(seekImage.toBitmap());		
				}
				
				boolean debugProgress = false;
				
				@Override
				public void onProgress(long progress) {
					if (debugProgress) UiUtils.logLn("PM : 3177 : onProgress " +  progress) ;
					progressTextView.setText(UiUtils.convertSecondsToDdHMmSs(progress / 1000));
					// While the user drags, player progress must not move the thumb under the
					// finger.
					if (!seeking) seekBar.setProgress((int)progress);
					
					
					updateSeekProgress(progress);
				}
			});
			
			playbackLayout.addView(player.getPlayerView());
			
		} catch (Exception e) {
			e.printStackTrace();
			if (progressHandler != null) progressHandler.sendEmptyMessage(1);
		}		
	}
	
	private void updateSeekProgress(long progress)
	{
		countingDownView.elapsedMillis = seekBar.getMax() - progress;
		// The division is on longs, so the count is truncated. With 2500 ms left it shows 2, and
		// negative remainders clamp to 0.
		int countValue = (int)Math.ceil((seekBar.getMax() - progress) / 1000l);
		countingDownView.countValue = countValue < 0? 0 : countValue;
		countingDownView.invalidate();		
	}
	
	private void closePlayer() {
		Log.TRACE(logTag, "");
		
		instance = null;
		progressHandler = null;
		setVisibility(View.GONE);
		releasePlayer(player);
		player = null;
		clearLayout(playbackLayout);
		if (playBackListener != null) {
			// The conversations from currentIndex onward are copied into a new list, so the
			// listener does not hold a view onto the original list.
			if (pendingListEnabled && (currentIndex < conversations.size())) {
				playBackListener.onPendingConversations(
						new ArrayList(conversations.subList(currentIndex, conversations.size())));
			} else 
				playBackListener.onPlaybackFinished();
		}		
		// Marks every conversation as consumed. Any later call to closePlayer then reports no
		// pending items and falls through to onPlaybackFinished.
		currentIndex = conversations.size();
		
	}
	
	private void releasePlayer(OncamVideoFilePlayer player) {
		if (player != null)
			try {
				player.stopPlayer();
				player.releasePlayer();
			} catch (Exception e) {
			}
		
	}
	
	private void clearLayout(FrameLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
			layout.invalidate();
			layout.setVisibility(View.VISIBLE);
		}		
	}	
	
	private enum SeekState {
		SeekNotDefined,
		SeekForward,
		SeekBackward
	}
	
	boolean seeking = false;
	class PlayerTouchListener implements View.OnTouchListener {
		private long touchStartTime = 0;
		private boolean touchHandled = false;
		SeekState seekState = SeekState.SeekNotDefined;
		private final float seekThreshold = 5.0F;
		float seekAccumulator = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (player != null) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: 
						playPauseImageView.setVisibility(View.VISIBLE);
						// A touch shows the button and pauses if playing. Returning true consumes
						// every touch event.
						if (!player.isPaused()) togglePlayPause(playPauseImageView);
						break;
				}
			}
			return true;			
		}
	}
	
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		int stepCount = 0;
		int lastProgress = -1;
		boolean reversing = false; 
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Movement against the current `reversing` direction is debounced. Five such steps are
			// dropped, and the sixth resets the player's current seek and flips the flag.
			if (player != null  && seeking) {
				if (lastProgress != -1) {
					if (lastProgress < progress && !reversing) {
						if (stepCount < 5) {
							stepCount++;
							return;
						} else {
							stepCount = 0;
							player.resetCurrentSeek();
							reversing = true;
						}
					} else if (lastProgress > progress && reversing) {
						if (stepCount < 5) {
							stepCount++;
							return;
						} else {
							player.resetCurrentSeek();
							stepCount = 0;
							reversing = false;
						}
					}
				}
							
				player.seek(progress);
				lastProgress = seekBar.getProgress();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Each drag starts fresh. With reversing set to true, forward movement seeks at once
			// and backward movement is counted first.
			lastProgress = -1;
			reversing = true;
			stepCount = 0;
			if (player != null) {
				seeking = true;
				player.beginSeek();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			if (player != null) {
				seeking = false;
				player.endSeek();
			}
		}
		
	}
	
	/**
	 * Closes the live view with pending delivery forced on, so the remaining conversations go to
	 * onPendingConversations.
	 */
	public static void resumePendingList()
	{
		try
		{
			if (instance != null) {
				instance.pendingListEnabled = true;
				instance.closePlayer();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always closes playback before reporting pending work.
	 */
	@Override
	public boolean hasPendingWork() {
		
		closePlayer();
		return true;
	}
	
	/** Ends playback now; the listener hears the end as from the close button. */
	public void stopPlayback() {
		progressHandler = null;
		closePlayer();
	}

	/** Back closes the player; always handled. */
	public boolean handleBackPressed() {
		stopPlayback();
		return true;
	}

	public void pausePlayer()
	{
		if (player != null) {
			try { player.pause(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (orientationHelper != null) {
			orientationHelper.enable();
			UiUtils.logLn("PM : Player Orientaion : enable");
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (orientationHelper != null) {
			orientationHelper.disable();
			// Detaching returns the screen to portrait. A context that is not an Activity is
			// ignored.
			try { ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch (Exception e) {}
			UiUtils.logLn("PM : Player Orientaion : disable");
		}		
	}
	
	@Override
	public void onOrientationChanged(int newOrientation) {
		try { ((Activity)getContext()).setRequestedOrientation(newOrientation); } catch (Exception e) {}
		
		// In landscape the helper views are hidden. Any other orientation shows them again.
		if (newOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE 
				|| newOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			domyView1.setVisibility(View.GONE);
			domyView2.setVisibility(View.GONE);			
		} else {
			domyView1.setVisibility(View.VISIBLE);
			domyView2.setVisibility(View.VISIBLE);						
		}
	}	
}
