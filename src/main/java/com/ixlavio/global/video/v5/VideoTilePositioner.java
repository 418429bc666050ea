/*
 * Positions the given tiles; it is registered through the manager's addTileLayoutHandler.
 */
package com.ixlavio.global.video.v5;

import java.util.List;

public interface VideoTilePositioner {
    void doTileLayouting(List<VideoTileBase> videoTileList);
}
