/*
 * Lays out video tiles inside a RelativeLayout by giving each one a size and a left/top margin.
 * There are fixed grids for one to six tiles, either filling the whole area or sharing it with a
 * YouTube panel across the top. doTilesAdjustment does not lay out at once. It registers a
 * one-shot pre-draw listener that reads the measured size of the given view and then either hands
 * the tiles to an external VideoTilePositioner or runs one of the two built-in grids. The tile map
 * is shared with the caller and read only when the listener fires. Both grids order tiles by their
 * natural order and then move the first local tile to the last slot.
 */
package com.ixlavio.global.video.v5;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OncamTileLayoutHandler
{

    /**
     * Kept as the caller's own map, not copied. Tiles added or removed before the pre-draw pass
     * are part of the layout.
     */
    private Map<Integer, VideoTileBase> videoTileMap = null;
    private RelativeLayout tileBaseView;
    private Context context;
    /**
     * The dimen_1dp resource converted to pixels and truncated to an int.
     */
    private int padding;
    // default video resolution, 16:9 ratio
    private Point defaultVideoResolution = new Point(1024, 576);

    /**
     * When non-null, this is used instead of both built-in grids.
     */
    private VideoTilePositioner tilePositioner;

    public OncamTileLayoutHandler(Context context, RelativeLayout tileBaseView, Map<Integer, VideoTileBase> videoTileMap)
    {
        this.context = context;
        this.tileBaseView = tileBaseView;
        this.videoTileMap = videoTileMap;
        Resources r = context.getResources();
        this.padding = (int) r.getDimension(R.dimen.dimen_1dp);
    }

    /**
     * Only one positioner is kept. A later call replaces it, and passing null brings back the
     * built-in grids.
     */
    public void addVideoTilePositioner(VideoTilePositioner videoTilePositioner)
    {
        this.tilePositioner = videoTilePositioner;
    }

    /**
     * Fills the whole area with tiles: one tile full size, two stacked halves, three and four in a
     * 2x2 grid, five and six in a 2x3 grid. For three and five tiles, the last tile takes a whole
     * bottom row.
     */
    private void doLayoutTask(Point realSize)
    {

        // The YouTube panel is hidden here because this grid uses the whole area.
        View mYouTubePlayerView = tileBaseView.findViewById(R.id.youtube_layout);
        if (mYouTubePlayerView != null)
        {
            mYouTubePlayerView.setVisibility(View.GONE);
        }
        int noOfTiles = videoTileMap.size();
        int width = realSize.x;
        int height = realSize.y;

        UiUtils.logLn("PG: NEW_SCHEME: OncamTileLayoutHandler: doLayoutTask: noOfTiles: " + noOfTiles);
        // The local tile is looked up before sorting, and only the first local tile found is
        // moved.
        List<VideoTileBase> tiles = new ArrayList<VideoTileBase>(videoTileMap.values());
        VideoTileBase localTile = null;
        for (VideoTileBase tile : tiles)
        {
            if (tile.isLocal())
            {
                localTile = tile;
                break;
            }
        }
        // Sorting uses VideoTileBase's natural order, so the tiles must be mutually comparable.
        Collections.sort(tiles);
        //remove existing localTile and put it in the last
        if (localTile != null)
        {
            // remove drops the first equal element and add appends it, so the local tile lands in
            // the last slot. That is the bottom half for two tiles, the full-width bottom row for
            // three and five, and the bottom-right cell for four and six.
            tiles.remove(localTile);
            tiles.add(localTile);
        }
        // A count of 0 or above 6 matches no branch. Those tiles keep their previous parameters
        // but still get requestLayout below.
        if (videoTileMap.size() == 1)
        {
            VideoTileBase tile = tiles.get(0);
            tile.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        }
        else if (videoTileMap.size() == 2)
        {
            VideoTileBase tile1 = tiles.get(0);
            tile1.setLayoutParams(new RelativeLayout.LayoutParams(width, height / 2));
            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height / 2);
            // Each tile has no alignment rules, so it sits at the top-left corner and its left and
            // top margins act as its x and y position.
            params2.setMargins(0, height / 2, 0, 0);
            tile2.setLayoutParams(params2);
        }
        else if (videoTileMap.size() == 3)
        {
            VideoTileBase tile1 = tiles.get(0);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 2, height / 2);
            params1.setMargins(0, 0, 0, 0);
            tile1.setLayoutParams(params1);

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, height / 2);
            params2.setMargins(width / 2, 0, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, height / 2);
            params3.setMargins(0, height / 2, 0, 0);
            tile3.setLayoutParams(params3);
        }
        else if (videoTileMap.size() == 4)
        {
            VideoTileBase tile1 = tiles.get(0);
            tile1.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height / 2));

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, height / 2);
            params2.setMargins(width / 2, 0, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, height / 2);
            params3.setMargins(0, height / 2, 0, 0);
            tile3.setLayoutParams(params3);

            VideoTileBase tile4 = tiles.get(3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width / 2, height / 2);
            params4.setMargins(width / 2, height / 2, 0, 0);
            tile4.setLayoutParams(params4);

        }
        else if (videoTileMap.size() == 5)
        {

            // Example: with 1080x1920, each cell is 540x640 and the rows start at 0, 640 and 1280.
            // The fifth tile is 1080 wide at 1280. With an odd height such as 1001, the rows are
            // 333 high and the last one ends at 999.
            VideoTileBase tile1 = tiles.get(0);
            tile1.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height / 3));

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params2.setMargins(width / 2, 0, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params3.setMargins(0, height / 3, 0, 0);
            tile3.setLayoutParams(params3);

            VideoTileBase tile4 = tiles.get(3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params4.setMargins(width / 2, height / 3, 0, 0);
            tile4.setLayoutParams(params4);

            VideoTileBase tile5 = tiles.get(4);
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width, height / 3);
            params5.setMargins(0, (height / 3) * 2, 0, 0);
            tile5.setLayoutParams(params5);
        }
        else if (videoTileMap.size() == 6)
        {

            VideoTileBase tile1 = tiles.get(0);
            tile1.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height / 3));

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params2.setMargins(width / 2, 0, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params3.setMargins(0, height / 3, 0, 0);
            tile3.setLayoutParams(params3);

            VideoTileBase tile4 = tiles.get(3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params4.setMargins(width / 2, height / 3, 0, 0);
            tile4.setLayoutParams(params4);

            VideoTileBase tile5 = tiles.get(4);
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params5.setMargins(0, (height / 3) * 2, 0, 0);
            tile5.setLayoutParams(params5);

            VideoTileBase tile6 = tiles.get(5);
            RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params6.setMargins(width / 2, (height / 3) * 2, 0, 0);
            tile6.setLayoutParams(params6);
        }

        // New layout parameters are applied on the next layout pass, so every tile asks for one.
        for (VideoTileBase tile : tiles)
        {
            tile.requestLayout();
        }
    }

    /**
     * The same ordering as doLayoutTask, but the YouTube panel is shown and takes the top of the
     * area while the tiles fill the rest. The panel takes half the height for one or two tiles and
     * a third for three to six.
     */
    private void doLayoutTaskForYt(Point realSize)
    {

        RelativeLayout mYouTubePlayerView = (RelativeLayout) tileBaseView.findViewById(R.id.youtube_layout);
        if (mYouTubePlayerView != null)
        {
            mYouTubePlayerView.setVisibility(View.VISIBLE);
        }

        int noOfTiles = videoTileMap.size();
        int width = realSize.x;
        int height = realSize.y;

        UiUtils.logLn("PG: NEW_SCHEME: OncamTileLayoutHandler: doLayoutTaskForYt: noOfTiles: " + noOfTiles);
        List<VideoTileBase> tiles = new ArrayList<VideoTileBase>(videoTileMap.values());
        VideoTileBase localTile = null;
        for (VideoTileBase tile : tiles)
        {
            if (tile.isLocal())
            {
                localTile = tile;
                break;
            }
        }
        Collections.sort(tiles);
        //remove existing localTile and put it in the last
        if (localTile != null)
        {
            tiles.remove(localTile);
            tiles.add(localTile);
        }
        // Panel in the top half, one tile in the bottom half.
        if (videoTileMap.size() == 1)
        {

            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(width, height / 2);
            panelParams.setMargins(0, 0, 0, 0);
            mYouTubePlayerView.setLayoutParams(panelParams);

            VideoTileBase tile1 = tiles.get(0);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height / 2);
            params1.setMargins(0, height / 2, 0, 0);
            tile1.setLayoutParams(params1);
        }
        else if (videoTileMap.size() == 2)
        {

            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(width, height / 2);
            panelParams.setMargins(0, 0, 0, 0);
            mYouTubePlayerView.setLayoutParams(panelParams);

            VideoTileBase tile1 = tiles.get(0);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 2, height / 2);
            params1.setMargins(0, height / 2, 0, 0);
            tile1.setLayoutParams(params1);

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, height / 2);
            params2.setMargins(width / 2, height / 2, 0, 0);
            tile2.setLayoutParams(params2);
        }
        else if (videoTileMap.size() == 3)
        {

            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(width, height / 3);
            panelParams.setMargins(0, 0, 0, 0);
            mYouTubePlayerView.setLayoutParams(panelParams);

            VideoTileBase tile1 = tiles.get(0);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params1.setMargins(0, height / 3, 0, 0);
            tile1.setLayoutParams(params1);

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params2.setMargins(width / 2, height / 3, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, height / 3);
            params3.setMargins(0, (height / 3) * 2, 0, 0);
            tile3.setLayoutParams(params3);
        }
        else if (videoTileMap.size() == 4)
        {

            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(width, height / 3);
            panelParams.setMargins(0, 0, 0, 0);
            mYouTubePlayerView.setLayoutParams(panelParams);

            VideoTileBase tile1 = tiles.get(0);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params1.setMargins(0, height / 3, 0, 0);
            tile1.setLayoutParams(params1);

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params2.setMargins(width / 2, height / 3, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params3.setMargins(0, (height / 3) * 2, 0, 0);
            tile3.setLayoutParams(params3);

            VideoTileBase tile4 = tiles.get(3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width / 2, height / 3);
            params4.setMargins(width / 2, (height / 3) * 2, 0, 0);
            tile4.setLayoutParams(params4);

        }
        else if (videoTileMap.size() == 5)
        {

            // The two thirds below the panel are split into three rows. Example: height 1920 gives
            // a panel of 640, dHeight = 1280/3 = 426, and rows starting at 640, 1066 and 1492. The
            // last row ends at 1918.
            int elseValue = height / 3;
            int dHeight = (height - elseValue) / 3;
            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(width, height / 3);
            panelParams.setMargins(0, 0, 0, 0);
            mYouTubePlayerView.setLayoutParams(panelParams);

            VideoTileBase tile1 = tiles.get(0);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params1.setMargins(0, height / 3, 0, 0);
            tile1.setLayoutParams(params1);

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params2.setMargins(width / 2, height / 3, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params3.setMargins(0, (height / 3) + dHeight, 0, 0);
            tile3.setLayoutParams(params3);

            VideoTileBase tile4 = tiles.get(3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params4.setMargins(width / 2, (height / 3) + dHeight, 0, 0);
            tile4.setLayoutParams(params4);

            VideoTileBase tile5 = tiles.get(4);
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width, dHeight);
            params5.setMargins(0, (height / 3) + (dHeight * 2), 0, 0);
            tile5.setLayoutParams(params5);
        }
        else if (videoTileMap.size() == 6)
        {

            // Same row split as for five tiles, with the last row divided into two half-width
            // cells.
            int elseValue = height / 3;
            int dHeight = (height - elseValue) / 3;
            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(width, height / 3);
            panelParams.setMargins(0, 0, 0, 0);
            mYouTubePlayerView.setLayoutParams(panelParams);

            VideoTileBase tile1 = tiles.get(0);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params1.setMargins(0, height / 3, 0, 0);
            tile1.setLayoutParams(params1);

            VideoTileBase tile2 = tiles.get(1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params2.setMargins(width / 2, height / 3, 0, 0);
            tile2.setLayoutParams(params2);

            VideoTileBase tile3 = tiles.get(2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params3.setMargins(0, (height / 3) + dHeight, 0, 0);
            tile3.setLayoutParams(params3);

            VideoTileBase tile4 = tiles.get(3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params4.setMargins(width / 2, (height / 3) + dHeight, 0, 0);
            tile4.setLayoutParams(params4);

            VideoTileBase tile5 = tiles.get(4);
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params5.setMargins(0, (height / 3) + (dHeight * 2), 0, 0);
            tile5.setLayoutParams(params5);

            VideoTileBase tile6 = tiles.get(5);
            RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(width / 2, dHeight);
            params6.setMargins(width / 2, (height / 3) + (dHeight * 2), 0, 0);
            tile6.setLayoutParams(params6);

        }
        // The panel's parameters changed as well, so it also asks for a new layout.
        mYouTubePlayerView.requestLayout();
        for (VideoTileBase tile : tiles)
        {
            tile.requestLayout();
        }
    }

    /**
     * Each call adds its own listener. Two calls before one draw pass therefore lay out twice, the
     * second run overriding the first.
     */
    public void doTilesAdjustment(View view, int _key, boolean isYouTube)
    {
        view.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(view, isYouTube));
    }

    /**
     * Runs a single layout once the view has been measured and laid out, when getWidth and
     * getHeight hold real sizes.
     */
    class PreDrawListener implements ViewTreeObserver.OnPreDrawListener
    {

        private View view;
        private boolean isYouTube;

        public PreDrawListener(View view, boolean isYouTube)
        {
            this.isYouTube = isYouTube;
            this.view = view;
        }

        @Override
        public boolean onPreDraw()
        {
            // Removed before doing any work, so the layout runs on the first draw only and not on
            // every frame.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            Point realSize = new Point();
            realSize.x = view.getWidth();
            realSize.y = view.getHeight();
            if (tilePositioner != null)
            {
                // The positioner gets a copy of the map's values taken now. It receives neither
                // the view size nor the YouTube flag.
                CopyOnWriteArrayList<VideoTileBase> tiles = new CopyOnWriteArrayList<VideoTileBase>(videoTileMap.values());
                tilePositioner.doTileLayouting(tiles);
            }
            else
            {
                if (isYouTube)
                {
                    doLayoutTaskForYt(realSize);
                }
                else
                {
                    doLayoutTask(realSize);
                }
            }
            // Returning true lets the current draw go ahead with the new parameters requested.
            return true;
        }

    }
}
