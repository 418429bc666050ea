/*
 * Declares two notifications a player host sends: player ready and player destroyed.
 */
package com.ixlavio.global.Youtube.player;

public interface PlayerCallback {
    abstract public void onPlayerReady();
    abstract public void onPlayerDestroyed();
}
