package stubs.liboncam;

import android.view.Surface;

import com.ixlavio.global.video.player.OncamTnumbnailImage;
import com.ixlavio.global.video.player.OncamVideoFilePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for liboncam's video file decoder (OncamVideoFilePlayer's natives). It decodes no real
 * codec: it reads a file as a stream of BYTES_PER_SECOND bytes a second, so it reports the file's
 * duration, the frame due at a position (a small frame coloured by the file's bytes at that point)
 * and the end of the stream, and the app's own player logic (clock, progress, end, seek) runs.
 */
@Implements(OncamVideoFilePlayer.class)
public class ShadowOncamVideoFilePlayer extends ShadowSurfaceView {

	/** The stream rate the stand-in reads files at (a 128 kbit/s recording). */
	public static final int BYTES_PER_SECOND = 16000;
	private static final int FRAME_WIDTH = 8;
	private static final int FRAME_HEIGHT = 6;

	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Long, File> open = new ConcurrentHashMap<Long, File>();

	private static long durationMillis(File file) {
		return file.length() * 1000L / BYTES_PER_SECOND;
	}

	/** The frame at positionMillis, or null past the end or when the file can't be read. */
	private static OncamTnumbnailImage frame(File file, long positionMillis) {
		long offset = positionMillis * BYTES_PER_SECOND / 1000L;
		if (offset + 3 > file.length()) {
			return null;
		}
		byte[] rgb = new byte[3];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(offset);
			in.readFully(rgb);
		} catch (IOException e) {
			return null;
		}
		int[] pixels = new int[FRAME_WIDTH * FRAME_HEIGHT];
		java.util.Arrays.fill(pixels, 0xff000000 | (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) << 8 | (rgb[2] & 0xff));
		return new OncamTnumbnailImage(FRAME_WIDTH, FRAME_HEIGHT, pixels, positionMillis);
	}

	@Implementation
	protected static float nativeGetPlaybackDuration(String path) {
		File file = new File(path);
		return file.canRead() ? durationMillis(file) / 1000f : -1;
	}

	@Implementation
	protected static OncamTnumbnailImage nativeGetThumbnailImage(String path) {
		return frame(new File(path), 0);
	}

	@Implementation
	protected long nativeOpen(String path, int mode, boolean recorderTypeIOS) {
		File file = new File(path);
		if (!file.canRead() || durationMillis(file) <= 0) {
			return 0;
		}
		long handle = nextHandle.getAndIncrement();
		open.put(handle, file);
		return handle;
	}

	@Implementation
	protected long nativeGetDuration(long handle) {
		File file = open.get(handle);
		return file == null ? 0 : durationMillis(file);
	}

	@Implementation
	protected void nativeSetSurface(long handle, Surface surface) {
	}

	@Implementation
	protected boolean nativeRenderFrame(long handle, long positionMillis, int rotation) {
		File file = open.get(handle);
		return file != null && positionMillis < durationMillis(file);
	}

	@Implementation
	protected OncamTnumbnailImage nativeDecodeFrame(long handle, long positionMillis) {
		File file = open.get(handle);
		return file == null ? null : frame(file, positionMillis);
	}

	@Implementation
	protected void nativeResetSeek(long handle) {
	}

	@Implementation
	protected void nativeClose(long handle) {
		open.remove(handle);
	}
}
