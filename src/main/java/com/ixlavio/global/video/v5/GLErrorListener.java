/*
 * A single callback through which a swap step reports an integer error code.
 */
package com.ixlavio.global.video.v5;

public interface GLErrorListener
{

    public void onSwapError(final int err);
}
