/*
 * Drives a video player that runs inside a WebView page and relays the page's callbacks back to
 * Java. loadVideo picks a Youku or YouTube HTML template from assets, loads it, and exposes this
 * object to the page as jsInterface. Commands such as play, pause, seekTo and stop are sent as
 * javascript: URLs. Page callbacks arrive off the UI thread, are posted to the activity's UI
 * thread, update the shared PlaybackState and go out to three optional listeners. playerState
 * holds the last raw state from the page and changes how play, pause and seekTo act on a Youku
 * page that has not reported a state yet.
 */
package com.ixlavio.global.Youtube.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Lint checks on enabling JavaScript and on bridge objects are silenced; the class registers
 * itself with addJavascriptInterface in loadVideo and loadVideoPage.
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class YTPlayerController {
	private Activity activity;
	private WebView webView; 
	
    // Read by the public getters and written by the UI-thread runnables that bridge callbacks
    // post; PlaybackState synchronizes each access.
    PlaybackState playbackState;
	
	private PlayerStateListener stateListener; // instant updates about player state changes
	private PlaybackProgressListener progressListener; // current playback progress
	private PlayerEventListener playerListener; // one time events, i.e. loaded, started, stopped 
	// Last raw state reported by the page, and -1 until the page reports one. It is written on the
	// JavaScript bridge thread and read by play, pause and seekTo.
	public volatile int playerState = -1;
	private String videoId = null;
		
    public YTPlayerController(Activity activity, WebView webView) {
    	
        this.webView = webView;
        this.activity = activity;
        this.playbackState = new PlaybackState();
    }
    
    ///////////////////////PUBLIC INTERFACE////////////////////////////////

    public void setPlayerListener(PlayerEventListener listener) {
        this.playerListener = listener;
    }
    
    public void setStateListener(PlayerStateListener stateListener) {
        this.stateListener = stateListener;
    }
    
    public void setProgressListener(PlaybackProgressListener progressListener) {
        this.progressListener = progressListener;
    }
    
    // Commands run asynchronously in the page and return nothing; with a null WebView every
    // command is a no-op.
    public void stop() {
    	UiUtils.logLn("PG: YT: YTPlayerController: stop()");
        if(webView != null) {
        	webView.loadUrl("javascript:stopVideo()");
        }
    }
    
    public void play() {
    	UiUtils.logLn("PG: YT: YTPlayerController: play()");
    	if(webView != null) {
            // A Youku page that has reported no state yet (-1) is started through playYoukuVideo,
            // which also notifies the progress listener.
            if (playerState == -1 && CommonUtils.isYouku(videoId) ) {
                playYoukuVideo();
            } else {
                webView.loadUrl("javascript:playVideo()");
            }
    	}
    }
    
    public void pause() {
    	UiUtils.logLn("PG: YT: YTPlayerController: pause()");
    	if(webView != null) {
            // For a Youku page with no reported state, pause sends nothing at all.
            if (!(playerState == -1 && CommonUtils.isYouku(videoId ))){
                webView.loadUrl("javascript:pauseVideo()");
            }
    	}
    }

    // Does nothing unless both the WebView and a progress listener are set; onPlayRequested fires
    // before the play command is sent.
    public void playYoukuVideo() {
    	UiUtils.logLn("PG: YT: YTPlayerController: playVideoYK()");
    	if (webView != null && progressListener != null) {
            progressListener.onPlayRequested();
            webView.loadUrl("javascript:playVideo()");
        }
    }
    
    public void seekTo(int seconds) {
    	UiUtils.logLn("PG: YT: YTPlayerController: seek(" + seconds + ")");
    	if(webView != null) {
            // While a Youku page has reported no state, a seek starts playback instead and the
            // requested seconds are not used.
            if (playerState == -1 && CommonUtils.isYouku(videoId ) ) {
                playYoukuVideo();
            } else {
                webView.loadUrl("javascript:seekTo(" + seconds + ")");
            }
    	}
    }
    
    // Local progress is reset to not playing at 0 first, so the previous video's position and
    // playing flag do not carry over.
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        this.playbackState.setPlayingAt(false, 0);

        if(webView != null) {
            // CommonUtils.isYouku picks the template; the Youku template's placeholders are filled
            // by plain string replacement before loading.
            if (CommonUtils.isYouku(videoId)) {
                String html = readAssetText(activity, "yk_player.html");
                // The hashed string includes the current time in milliseconds, so the substituted
                // value differs on each load.
                html = html.replace("VERSION_TIMESTAMP_SIGNATURE",CommonUtils.md5("1_" + new Date().getTime() +  "_YOUKU_APP_SECRET"));
                html = html.replace("CLIENT_ID","YOUKU_CLIENT_ID");
                // The video id reaches the page only as a query parameter of the base URL.
                webView.loadDataWithBaseURL("http://example.com?yk_id=" + videoId,html, "text/html", "UTF-8", null);
                // Exposes this object to page script as jsInterface; the @JavascriptInterface
                // methods below are the callbacks the page can reach.
                webView.addJavascriptInterface(this, "jsInterface" );
            } else {
                String html = readAssetText(activity, "yt_player.html");
                webView.loadDataWithBaseURL("https://www.youtube.com?yt_id=" + videoId, html, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(this, "jsInterface" );
            }
        }
    }

    // Performs exactly the same steps as loadVideo.
    public void loadVideoPage(String videoId) {
        this.videoId = videoId;
        this.playbackState.setPlayingAt(false, 0);
        if(webView != null) {
            if (CommonUtils.isYouku(videoId)) {
                String html = readAssetText(activity, "yk_player.html");
                html = html.replace("VERSION_TIMESTAMP_SIGNATURE",CommonUtils.md5("1_" + new Date().getTime() + "_YOUKU_APP_SECRET"));
                html = html.replace("CLIENT_ID","YOUKU_CLIENT_ID");
                webView.loadDataWithBaseURL("http://example.com?yk_id=" + videoId,html, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(this, "jsInterface" );
            } else {
                String html = readAssetText(activity, "yt_player.html");
                webView.loadDataWithBaseURL("https://www.youtube.com?yt_id=" + videoId, html, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(this, "jsInterface" );
            }
        }
    }

    // Reads the asset line by line and joins the lines with no separators; on any failure it
    // returns what was read so far, possibly an empty string.
    public String readAssetText(Context context, String name) {
        StringBuilder buf = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String str;
        try {
            is = context.getResources().getAssets().open(name, Context.MODE_PRIVATE);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            while ((str = br.readLine()) != null) {
                buf.append(str);
            }
        } catch (Exception e){
            e.getMessage();
        } finally {
            try {
                if (isr != null) isr.close();
                if (is != null) is.close();
                if (br != null) br.close();
            } catch (Exception e){
                e.getMessage();
            }

        }
        return buf.toString();
    }
    
    // pauseTimers pauses timers for every WebView in the process, not only this one, until
    // resumeTimers is called.
    public void releaseWebView() {
    	if(webView != null) {
    		webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.freeMemory();
            webView.pauseTimers();
    	}
    }

    // The time comes back asynchronously through the getCurrentTime(float) bridge callback, not as
    // a return value.
    public void requestCurrentTime() {
        if (webView != null) {
            webView.loadUrl("javascript:getCurrentTime()");
        }
    }

    // Sends the same getCurrentTime command as requestCurrentTime.
    public void requestCurrentTimeRetry() {
        if (webView != null) {
            webView.loadUrl("javascript:getCurrentTime()");
        }
    }
    
    // True only if the last state was playing and was updated less than 500 ms (300 + 200
    // tolerance) ago.
    public boolean isPlayingRecently() {
        return playbackState.isRecentlyPlaying();
    }

    public int getSeconds() {
        return playbackState.getSeconds();
    }

    // Derived from whole seconds, so resolution is one second; 12 seconds gives 12000.
    public int getMillis() {
        return playbackState.getMillis();
    }

    public void setSeconds(int seconds) {
        playbackState.setSeconds(seconds);
    }
    
    ///////////////////////JS interface ////////////////////////////////        
    
    @JavascriptInterface
    public void setVideoDuration(final float duration) {
    	// Bridge methods are called on a WebView background thread, so each one posts its work to
    	// the UI thread before touching listeners or state.
    	activity.runOnUiThread(new Runnable() {

            public void run() {
                // Fractional seconds are truncated: 215.7 becomes 215. The progress listener gets
                // the duration before onDurationReady fires.
                final int seconds = (int) duration;
                if(progressListener != null) {
                    progressListener.onDurationChanged(seconds);
                }
                if (playerListener != null) {
                    playerListener.onDurationReady();
                }
            }

        });
    }
    
    @JavascriptInterface 
    public void onPlayerStateChange(final int state) {
    	
    	// Stored before the finishing check, so play, pause and seekTo see the new state even when
    	// no listener is notified.
    	this.playerState = state;
    	
        // If the activity is null or finishing, the change is recorded but no listener hears of
        // it.
        if(activity != null && !activity.isFinishing()) {
    	activity.runOnUiThread(new Runnable() {

            public void run() {
                // Only states -1, 0, 1, 2 and 3 act; 5 and any other value change nothing. -1
                // reaches the event listener as the error text "unstarted (-1)".
                if(state == -1) {
                    // unstarted
                    if (playerListener != null) {
                        playerListener.onVideoError("unstarted (" + state + ")");
                    }
                } else if(state == 0){
                    // ended
                    playbackState.setPlaying(false);
                    if (playerListener != null) {
                        playerListener.onVideoEnded();
                    }
                }
                else if(state == 1) {
                    // playing
                    playbackState.setPlaying(true);
                    if (stateListener != null) {
                        stateListener.onPlaying();
                    }
                } else if(state == 2) {
                    // paused
                    playbackState.setPlaying(false);
                    if(stateListener != null) {
                        stateListener.onPaused();
                    }
                } 
                else if(state == 3) {
                    // buffering
                    playbackState.setPlaying(false);
                    // Buffering counts as not playing, so isPlayingRecently returns false until a
                    // playing state arrives.
                    if(stateListener != null) {
                        stateListener.onBufferingChanged(true);
                    }
                } 
                else if(state == 5) {
                    // cued: nothing to do
                }
            }

    	});
    	}
    	
    }
    
    // Page errors are accepted but ignored; neither playbackState nor any listener is updated.
    @JavascriptInterface
    public void onPlayerError(final int errorCode){
    	// no need here
    }
    
    //Seconds
    @JavascriptInterface 
    public void getCurrentTime(final float time) {
        // Answers requestCurrentTime: the truncated time (42.8 gives 42) is stored through
        // setSeconds, which also refreshes the update timestamp and so keeps isPlayingRecently
        // true while polls arrive during playback, and is then passed to the progress listener.
        activity.runOnUiThread(new Runnable() {

            public void run() {
                final int seconds = (int) time;
                playbackState.setSeconds(seconds);
                if (progressListener != null) {
                    progressListener.onCurrentTimeChanged(seconds);
                }
                
            }
            
        });   	
    }


    @JavascriptInterface
    public void onLoading() {
        // Both onLoading and onLoaded mark playback as not playing before notifying the event
        // listener.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                playbackState.setPlaying(false);
                if (playerListener != null) {
                    playerListener.onLoadingStarted();
                }
            }
        });
    }

    @JavascriptInterface
    public void onLoaded(final String loadedId) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                playbackState.setPlaying(false);
                if (playerListener != null) {
                    playerListener.onVideoLoaded(loadedId);
                }
            }
        });
    }

    //Seconds
    @JavascriptInterface
    public void playerStateUpdate(final int state, final float time) {
        // State 1 records playing at the given time, and states 2 and 0 record stopped at it; (1,
        // 30.6) stores playing at 30 seconds. Other states leave playbackState untouched, but the
        // progress listener gets every update with the raw state and the untruncated time.
        activity.runOnUiThread(new Runnable() {

            public void run() {
                if (state == 1){
                    playbackState.setPlayingAt(true, (int) time);
                } else if (state == 2 || state == 0){
                    playbackState.setPlayingAt(false, (int) time);
                }

                if (progressListener != null) {
                    progressListener.onPlayerStateUpdate(state, time);
                }
            }

        });
    }
}
