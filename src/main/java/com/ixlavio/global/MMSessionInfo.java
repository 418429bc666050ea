package com.ixlavio.global;

/**
 * Values the device's media session is set up with; defaultCounter is the GL maximum texture
 * size, read once from the splash screen's GL context.
 */
public class MMSessionInfo {
	public static volatile int defaultCounter;
}
