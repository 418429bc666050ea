package stubs.liboncam;

import android.os.Handler;
import android.os.Looper;

import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.ui.v5.updater.OncamTilesUpdater;
import com.ixlavio.global.video.v5.OncamVideoTileBase;
import com.ixlavio.global.video.v5.OncamVideoTileManager;
import com.ixlavio.global.video.v5.VideoTileBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for liboncam's tile updater (OncamTilesUpdater.updateTiles, run every 66 ms while
 * remote tiles exist): it draws no video, but tells each remote tile what the renderer would
 * tell it, from the tile layout of the app's call: its first frame came (the joining overlay
 * goes), or its user's video is off (the paused overlay shows).
 */
@Implements(OncamTilesUpdater.class)
public class ShadowOncamTilesUpdater {

	private static final Handler main = new Handler(Looper.getMainLooper());

	@Implementation
	protected void updateTiles() {
		OncamVideoTileManager manager = OncamVideoTileManager.getCurrentInstance();
		if (manager == null) {
			return;
		}
		ArrayList<LMMD> layout = Backend.get().rooms.appLayout();
		Map<Integer, VideoTileBase> tiles = ReflectionHelpers.getField(manager, "videoTileMap");
		synchronized (tiles) {
			for (VideoTileBase tile : tiles.values()) {
				if (!(tile instanceof OncamVideoTileBase) || tile.getUserId() == null) {
					continue;
				}
				for (LMMD t : layout) {
					if (t.uid == tile.getUserId()) {
						show((OncamVideoTileBase) tile, t.nv == 1);
					}
				}
			}
		}
	}

	/** Tells a tile whether its video flows, once per change (a local tile ignores it). */
	private static void show(final OncamVideoTileBase tile, final boolean video) {
		boolean shown = ReflectionHelpers.getField(tile, "firstVideoFrameReceived");
		if (shown != video) {
			ReflectionHelpers.setField(tile, "firstVideoFrameReceived", video);
			main.post(() -> tile.toggleVideoPauseView(video));
		}
	}
}
