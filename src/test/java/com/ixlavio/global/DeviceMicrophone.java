package com.ixlavio.global;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's microphone behind Robolectric's MediaRecorder: a recording that is stopped leaves
 * its file at the output path, as a recorder would (silence, 2,000 bytes).
 */
@Implements(MediaRecorder.class)
public class DeviceMicrophone extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(new byte[2000]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
