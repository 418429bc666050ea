package com.ixlavio.global.video;

/**
 * Names the capture side of the video engine; BaseVideoCapture and its GLES2 subclasses log under
 * this class's simple name ("VideoCapture"), so every capture class shares one log tag.
 */
public final class VideoCapture {
	private VideoCapture() {
	}
}
