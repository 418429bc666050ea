package stubs.device;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's WebView running the YouTube player page (assets/yt_player.html),
 * whose script Robolectric does not run: it makes the calls that page makes to the app's
 * "jsInterface" and answers the page functions the app calls through "javascript:" URLs. A
 * page loaded with a yt_id in its address reports loading, then the video's duration
 * ({@link #DURATION_SECONDS} for every video) and loaded; playVideo() and pauseVideo() report
 * the player states playing (1) and paused (2) with the position, seekTo(s) moves the position,
 * getCurrentTime() answers it, and a video played to its end reports ended (0). The position runs
 * on the device's clock while playing. A test acts as the user touching the page's controls with
 * {@link #userPlays}, {@link #userPauses} and {@link #userSeeks}. Other pages behave as
 * Robolectric's WebView does.
 */
@Implements(WebView.class)
public class ShadowPlayerWebView extends ShadowWebView {

	public static final int DURATION_SECONDS = 600;
	private static final Pattern CALL = Pattern.compile("javascript:(\\w+)\\((.*)\\)");

	private final Handler main = new Handler(Looper.getMainLooper());
	private String videoId;
	private boolean playing;
	private double position;
	private long positionAt;
	private final Runnable end = () -> {
		if (playing) {
			position = DURATION_SECONDS;
			playing = false;
			state(0);
		}
	};

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		close();
		String id = baseUrl == null ? null : Uri.parse(baseUrl).getQueryParameter("yt_id");
		if (id == null || data == null || !data.contains("jsInterface")) {
			return;
		}
		videoId = id;
		// The page runs once loaded, after the app's current step (it adds jsInterface after loading).
		main.post(() -> {
			if (id.equals(videoId)) {
				call("onLoading");
				call("setVideoDuration", (float) DURATION_SECONDS);
				call("onLoaded", id);
			}
		});
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		Matcher m = CALL.matcher(url);
		if (!url.startsWith("javascript:")) {
			close();
		}
		if (videoId == null || !m.matches()) {
			return;
		}
		String arg = m.group(2).trim();
		switch (m.group(1)) {
			case "playVideo":
				main.post(this::userPlays);
				break;
			case "pauseVideo":
				main.post(this::userPauses);
				break;
			case "stopVideo":
				main.post(() -> {
					halt();
					position = 0;
				});
				break;
			case "seekTo":
				main.post(() -> userSeeks(Double.parseDouble(arg)));
				break;
			case "getCurrentTime":
				main.post(() -> call("getCurrentTime", (float) position()));
				break;
			default:
		}
	}

	/** The page's player starts (or goes on) playing, as when the user taps its play button. */
	public void userPlays() {
		if (videoId != null && !playing) {
			positionAt = SystemClock.uptimeMillis();
			playing = true;
			main.postDelayed(end, (long) ((DURATION_SECONDS - position) * 1000));
			state(1);
		}
	}

	/** The page's player pauses, as when the user taps its pause button. */
	public void userPauses() {
		if (videoId != null && playing) {
			halt();
			state(2);
		}
	}

	/** The player's position moves to seconds, as when the user drags its progress bar. */
	public void userSeeks(double seconds) {
		boolean was = playing;
		halt();
		position = Math.max(0, Math.min(seconds, DURATION_SECONDS));
		if (was) {
			userPlays();
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	/** The video the page shows, or null. */
	public String getVideoId() {
		return videoId;
	}

	/** Seconds into the video. */
	public double position() {
		return playing ? position + (SystemClock.uptimeMillis() - positionAt) / 1000.0 : position;
	}

	private void halt() {
		position = position();
		playing = false;
		main.removeCallbacks(end);
	}

	private void close() {
		halt();
		videoId = null;
		position = 0;
	}

	private void state(int state) {
		call("onPlayerStateChange", state);
		call("playerStateUpdate", state, (float) position());
	}

	/** The page calls jsInterface.name(args), as its script does. */
	private void call(String name, Object... args) {
		Object js = getJavascriptInterface("jsInterface");
		if (js == null) {
			return;
		}
		for (Method method : js.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.invoke(js, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
		}
	}
}
