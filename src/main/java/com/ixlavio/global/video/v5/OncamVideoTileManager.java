/*
 * Keeps one tile view per call participant in a synchronized map keyed by user id, adds each tile
 * to and removes it from the base layout, and asks the layout handler to reposition all tiles
 * after every change. Each tile takes a random colour from a pool loaded from a resource array,
 * and the colour goes back into the pool when the tile is removed. The local user's tile is built
 * first, from the constructor through init. YouTube mode shrinks the tile area to half or a third
 * of the screen height and pushes that height to the pager and to touch handling. Every put and
 * remove on the map re-runs checkShadow.
 */
package com.ixlavio.global.video.v5;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.v5.YoutubeManager;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive2;
import com.ixlavio.global.ui.v5.components.CyclicViewPager;
import com.ixlavio.global.ui.v5.updater.OncamTilesUpdater;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.VideoTile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class OncamVideoTileManager {
    /**
     * The same map instance is handed to the layout handler, so the handler always sees the
     * current set of tiles.
     */
    private Map<Integer, VideoTileBase> videoTileMap = null;
    private VideoTileBaseGenerator videoTileBaseGenerator;
    private OncamTileLayoutHandler layoutHandler;
    private RelativeLayout baseView;
    private Context context;
    private int orientation = 0;
    /**
     * Holds the unused colours: a colour is taken out when a tile gets it and added back when that
     * tile is removed.
     */
    private List<TileColor> colors = new ArrayList<TileColor>();
    private Random random = new Random();
    private boolean isYouTube = false;

    /**
     * Holds the most recently constructed manager and is returned by getCurrentInstance.
     */
    private static OncamVideoTileManager instance;
    public OncamVideoTileManager(Context context, RelativeLayout base) {
	baseView = base;
	this.context = context;
	// every change of the tile map re-evaluates the local tile's shadow
	videoTileMap = Collections.synchronizedMap(new HashMap<Integer, VideoTileBase>() {
	    @Override
	    public VideoTileBase put(Integer key, VideoTileBase value) {
		VideoTileBase v = super.put(key, value);
		checkShadow();
		return v;
	    }
	    @Override
	    public VideoTileBase remove(Object key) {
		VideoTileBase v = super.remove(key);
		checkShadow();
		return v;
	    }
	});

	layoutHandler = new OncamTileLayoutHandler(this.context, base, videoTileMap);

	int[] tileColours = this.context.getResources().getIntArray(R.array.tileColours);
	for (int i = 0; i < tileColours.length; i++) {
	    colors.add(new TileColor(tileColours[i]));
	}

	instance = this;
	
	// Builds the local user's tile, so the map is never empty after construction.
	init();
    }

    public void addVideoTileBaseGenerator(VideoTileBaseGenerator generator) {
	videoTileBaseGenerator = generator;
    }

    public void addTileLayoutHandler(VideoTilePositioner positioner) {
	if(layoutHandler != null) {
	    layoutHandler.addVideoTilePositioner(positioner);
	}
    }

    public static OncamVideoTileManager getCurrentInstance() {
	return instance;
    }

    /**
     * Calling it again while already in YouTube mode does nothing; otherwise it moves the pager
     * top first and then re-lays out the tiles.
     */
    public void publishYouTube() {
	if (isYouTube) return;
	isYouTube = true;
	updateYtHeightForTouch();
	layoutHandler.doTilesAdjustment(baseView, orientation, isYouTube);
    }

    public void adjustTile() {
	if (baseView != null) {
	    layoutHandler.doTilesAdjustment(baseView, orientation, isYouTube);
	}
    }

    private void updateYtHeightForTouch() {
	int h = getYouTubeHeight();
	if (OncamGoLive2.getInstance() != null && OncamGoLive2.getInstance().findViewById(R.id.cyclicViewPager) != null) {
	    CyclicViewPager pager = (CyclicViewPager) OncamGoLive2.getInstance().findViewById(R.id.cyclicViewPager);
	    pager.setCustomTop(h, isYouTube);
	}
    }

    /**
     * Returns 0 outside YouTube mode or without the activity. Example: on a 1920 px tall display,
     * 2 tiles give 960 and 3 tiles give 640.
     */
    public int getYouTubeHeight() {
	int h = 0;
	if (isYouTube && OncamGoLive2.getInstance() != null) {
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    OncamGoLive2.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

	    if (videoTileMap.size() < 3) {
		h = displayMetrics.heightPixels / 2;
	    } else {
		h =  displayMetrics.heightPixels / 3;
	    }
	}
	return h;
    }

    /**
     * Resets the pager top to 0 and re-lays out the tiles at full height.
     */
    public void closeYouTube() {
	if (!isYouTube) return; 

	isYouTube = false;
	if (OncamGoLive2.getInstance() != null) {
	    CyclicViewPager pager = (CyclicViewPager) OncamGoLive2.getInstance().findViewById(R.id.cyclicViewPager);
	    pager.setCustomTop(0, false);
	}	
	layoutHandler.doTilesAdjustment(baseView, orientation, isYouTube);
    }

    /**
     * Shadow is on only when the local user is alone: there is no CallManager, or its user count
     * is 1 or less. Because the map's put and remove call this, it also runs before a tile's inner
     * view exists, which is why the null view check is needed.
     */
    public void checkShadow() {
	VideoTileBase localTile = videoTileMap.get(CommonUtils.getCurrentUserIdInt());
	if (localTile == null || !localTile.isLocal()) return;
	if (localTile.getVideoTile() == null) return; // no view to apply
	if (CallManager.getInstance() != null && CallManager.getInstance().getUserCount() > 1) {
	    localTile.toggleShadow(false);
	} else {
	    localTile.toggleShadow(true);
	}
    }

    /**
     * With more than one user the shadow is forced off whatever the flag says; the flag decides
     * only in the solo case.
     */
    public void toggleShadow(boolean toggleShadow) {
	VideoTileBase localTile = videoTileMap.get(CommonUtils.getCurrentUserIdInt());
	if (localTile == null || !localTile.isLocal()) return;
	if (localTile.getVideoTile() == null) return; // no view to apply
	if (CallManager.getInstance() != null && CallManager.getInstance().getUserCount() > 1) { // means two or more user in call
	    localTile.toggleShadow(false);
	} else {
	    if (toggleShadow) {
		localTile.toggleShadow(true);
	    } else {
		localTile.toggleShadow(false);
	    }
	}
    }

    /**
     * Rebuilds the colour pool from resources, gives the local tile one random colour and removes
     * that colour from the pool. The put triggers checkShadow before the tile is attached to the
     * base view.
     */
    private void init() {
        colors.clear();
        int[] tileColours = context.getResources().getIntArray(R.array.tileColours);
        for (int i = 0; i < tileColours.length; i++) {
            colors.add(new TileColor(tileColours[i]));
        }
	int index = random.nextInt(colors.size());
	TileColor tileColor = colors.get(index);

	int id = OncamApplication.getInstance().getSession().getUserId();
	VideoTileBase tile = null;
	    tile = new OncamVideoTileBase(context, tileColor.getColor());
	    colors.remove(index);
	tile.setLocal(true);
	videoTileMap.put(id, tile);

	baseView.addView(tile);
    }

    /**
     * Creates at most one tile per user id; a second call for the same id is only logged. Remote
     * tiles come from generateTile, start the tiles updater and are rotated. The session user gets
     * a plain local tile.
     */
    public void createVideoTile(UserInfo user) {
	int id = user.getUserId();

	UiUtils.logLn("PG: NEW_SCHEME: OncamVideoTileManager: createVideoTile: userId: " + id);

	VideoTileBase tile = videoTileMap.get(user.getUserId());
	if (tile == null) {
	    OncamGoLive2 obj = OncamGoLive2.getInstance();
	    if (obj != null && obj.isChatter()) {
		if (id != CommonUtils.getCurrentUserIdInt()) {
		    obj.getTileState().addUser(Integer.toString(id));
		}
	    }
	    // Needs a non-empty colour pool: Random.nextInt throws IllegalArgumentException when the
	    // bound is 0.
	    int index = random.nextInt(colors.size());
	    TileColor tileColor = colors.get(index);
	    colors.remove(index);

	    if (OncamApplication.getInstance().getSession().getUserId() != id) {
		tile = generateTile(user, tileColor.getColor());
		// The put must come before updateYtHeightForTouch, because getYouTubeHeight counts the
		// map's entries.
		videoTileMap.put(id, tile);
		OncamTilesUpdater.getInstance().start();
		tile.setLocal(false);

		tile.rotateTile();
	    } else {
		tile = new OncamVideoTileBase(context, tileColor.getColor());
		videoTileMap.put(id, tile);
		tile.setLocal(true);
	    }
	    UiUtils.logLn("PG: NEW_SCHEME: OncamVideoTileManager: createVideoTile: created");
	    baseView.addView(tile);
	    updateYtHeightForTouch();
	    layoutHandler.doTilesAdjustment(baseView, orientation, isYouTube);
	    // Rendering is enabled only after the tile is attached and laid out.
	    tile.enableRender(true);
	} else {
	    UiUtils.logLn("PG: NEW_SCHEME: OncamVideoTileManager: createVideoTile: tile already exist");
	}
    }

    /**
     * Uses the registered generator first. It falls back to OncamVideoTileBase when no generator
     * is set or the generator returns null, and only that fallback uses the given colour.
     */
    public VideoTileBase generateTile(UserInfo user, int color) {
	VideoTileBase tile = null;
	if (videoTileBaseGenerator != null) {
	    tile = videoTileBaseGenerator.createVideoTileBase();
	    if (tile != null) tile.createVideoTile(user.getUserId());
	}

	if (tile == null) {
	    tile = new OncamVideoTileBase(context, user, color);
	}
	return tile;
    }


    /**
     * When the leaving user is the current YouTube publisher, their video is closed first. The
     * tile's colour returns to the pool, rendering stops, the native side is detached, and the
     * remaining tiles are resized and re-laid out.
     */
    public void removeVideoTiles(int userId) {

	UiUtils.logLn("PG: NEW_SCHEME: OncamVideoTileManager: removeVideoTiles: userId: " + userId);

	VideoTileBase remove = videoTileMap.get(userId);
	if (remove != null) {
	    UiUtils.logLn("PG: NEW_SCHEME: OncamVideoTileManager: removeVideoTiles: tiles removed");
	    if (isYouTube && OncamGoLive2.getInstance() != null && OncamGoLive2.getInstance().getYoutubeManager() != null) {
		YoutubeManager manager = OncamGoLive2.getInstance().getYoutubeManager();
		if (String.valueOf(userId).equals(manager.getPublisher())) {
		    manager.closeVideoForPublisher(String.valueOf(userId));
		}
	    }

	    remove = videoTileMap.remove(userId);
	    colors.add(new TileColor(remove.getTileColour()));
	    remove.enableRender(false);
	    baseView.removeView(remove);
	    if (remove.getVideoTile() instanceof OncamVideoTile) {
	    	((OncamVideoTile)remove.getVideoTile()).detachNative();
	    }

	    updateYtHeightForTouch();
	    layoutHandler.doTilesAdjustment(baseView, orientation, isYouTube);
	    // The tiles updater is stopped once no remaining tile holds an OncamVideoTile.
	    boolean hasVideoTile = false;
	    if (!videoTileMap.isEmpty()) {
		for (VideoTileBase v : videoTileMap.values()) {
		    if (v.getVideoTile() instanceof OncamVideoTile) {
			hasVideoTile = true;
			break;
		    }
		}
	    }
	    if (!hasVideoTile) {
		OncamTilesUpdater.getInstance().stop();
	    }
	} else {
	    UiUtils.logLn("PG: NEW_SCHEME: OncamVideoTileManager: removeVideoTiles: tile does not exist");
	}

    }

    private static class TileColor {

	public int color;

	TileColor(int color) {
	    this.color = color;
	}

	public int getColor() {
	    return color;
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o)
		return true;

	    if (o == null || getClass() != o.getClass())
		return false;

	    final TileColor tileColor = (TileColor) o;

	    return color == tileColor.color;

	}

	@Override
	public int hashCode() {
	    return color;
	}
    }

    /**
     * Clears the remote tiles now and, 500 ms later on the looper of the calling thread, creates
     * tiles for every list entry that has user info.
     */
    public void doExtraAdjustment(final List<VideoTile> newTileList) {
	reInit(false);
	new Handler().postDelayed(new Runnable() {
	    @Override
	    public void run() {
		for (VideoTile tile : newTileList) {
		    if (tile.getUserInfo() != null) {
			UserInfo tu = tile.getUserInfo();
			UiUtils.getLocalizedFullName(tu.getRealname());
			createVideoTile(tu);
		    }

		}
	    }
	}, 500);
    }

    /**
     * Stops the updater and removes every non-local tile, returning its colour to the pool. When
     * no local tile is found, including when the map is empty, it clears the map and base view and
     * rebuilds the local tile through init. It always ends with a re-layout.
     */
    public void reInit(boolean resetYoutube) {
	OncamTilesUpdater.getInstance().stop();
	boolean reinit = true;
	if(!videoTileMap.isEmpty()) {
	    Collection<VideoTileBase> c = videoTileMap.values();
	    List<Integer> tobeRemove = new ArrayList<Integer>();
	    // The ids are collected first and removed in a second loop, so the map is not changed
	    // while its values are being iterated.
	    for(VideoTileBase next : c) {
		if (next.isLocal()) {
	            reinit = false;
	            continue;
		}
		tobeRemove.add(next.getUserId());
	    }

	    for (int id : tobeRemove) {
		VideoTileBase vt = videoTileMap.remove(id);
		colors.add(new TileColor(vt.getTileColour()));
		vt.enableRender(false);
		baseView.removeView(vt);
		((OncamVideoTile) vt.getVideoTile()).detachNative();
	    }
	}

	if (reinit) {
		UiUtils.logLn("PG: BLACK_SCREEN_ISSUE: This code might be failed to initialise camera and view");
          if (!videoTileMap.isEmpty()) {
              for (Iterator<Integer> iter = videoTileMap.keySet().iterator(); iter.hasNext(); ) {
                  VideoTileBase vt = videoTileMap.remove(iter.next());
                  if (vt != null) {
                      baseView.removeView(vt);
                  }
              }
              videoTileMap.clear();
          }
	    init();
	}

	// isYouTube is cleared before updateYtHeightForTouch, so the pager top becomes 0.
	if (resetYoutube) {
	    isYouTube = false;
	    updateYtHeightForTouch();
	    if (OncamGoLive2.getInstance() != null && OncamGoLive2.getInstance().getYoutubeManager() != null) {
		OncamGoLive2.getInstance().getYoutubeManager().closeCurrentVideo();
	    }
	    RelativeLayout ytLayout = (RelativeLayout) baseView.findViewById(R.id.youtube_layout);
	    if (ytLayout != null) ytLayout.removeAllViews();
	}

	layoutHandler.doTilesAdjustment(baseView, orientation, isYouTube);
    }

    /**
     * Returns null when the map has no entry for the current user id; otherwise the inner view is
     * cast to OncamLocalVideoTile.
     */
    public OncamLocalVideoTile getLocalVideoTile() {
	OncamLocalVideoTile v = null;
	VideoTileBase tile = videoTileMap.get(CommonUtils.getCurrentUserIdInt());
	if (tile != null) {
	    v = (OncamLocalVideoTile) tile.getVideoTile();
	} else {
	    UiUtils.logLn(" ***** THIS SHOULD NOT HAPPEN ***** ");
	}
	return v;   
    }

    public void setTileSize(int width, int height, int tileWidth) {

    }

    /**
     * Passes the event to every tile together with the current YouTube height, so each tile can
     * account for the area taken by the video.
     */
    public void onTouchEvent(MotionEvent motionEvent) {
	if (!videoTileMap.isEmpty()) {
	    for (Iterator<Integer> iter = videoTileMap.keySet().iterator(); iter.hasNext(); ) {
		VideoTileBase vt = videoTileMap.get(iter.next());
		if (vt != null) {
		    vt.onCTouchEvent(getYouTubeHeight(), motionEvent);
		}
	    }
	}
    }
}
