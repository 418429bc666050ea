/*
 * Supplies custom tile views; the manager falls back when it returns null.
 */
package com.ixlavio.global.video.v5;

public interface VideoTileBaseGenerator {
    VideoTileBase createVideoTileBase();
}
