package com.ixlavio.global.video.v5;

/**
 * Empty type. The manager uses com.ixlavio.global.util.VideoTile, a different class.
 */
public class VideoTile {
}
