package com.ixlavio.global.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Follows the device's physical orientation from the sensor (while enabled). Reports changes as
 * ActivityInfo.SCREEN_ORIENTATION_* values to its OrientationChangeListener (and to a
 * LandscapeListener that is a RotationListener) and tells its LandscapeListener when the device
 * is turned to landscape.
 */
public class OrientationManager extends OrientationEventListener {

	public interface OrientationChangeListener {
		void onOrientationChanged(int screenOrientation);
	}

	public interface LandscapeListener {
		void onLandscape();
	}

	private final Context context;
	private volatile int degrees = ORIENTATION_UNKNOWN;
	private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private OrientationChangeListener orientationListener;
	private LandscapeListener landscapeListener;

	public OrientationManager(Context context) {
		super(context);
		this.context = context;
	}

	public void setOrientationListener(OrientationChangeListener listener) {
		orientationListener = listener;
	}

	public void setLandscapeListener(LandscapeListener listener) {
		landscapeListener = listener;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation == ORIENTATION_UNKNOWN) {
			return;
		}
		degrees = orientation;
		int newOrientation = toScreenOrientation(orientation);
		if (newOrientation == screenOrientation) {
			return;
		}
		screenOrientation = newOrientation;
		if (orientationListener != null) {
			orientationListener.onOrientationChanged(newOrientation);
		}
		if (landscapeListener instanceof RotationListener) {
			((RotationListener) landscapeListener).onRotation(newOrientation);
		}
		if (isLandscape(newOrientation) && landscapeListener != null) {
			landscapeListener.onLandscape();
		}
	}

	/** True unless the device is held in landscape (the screen configuration before any reading). */
	public boolean isDeviceNotInLandscape() {
		if (degrees == ORIENTATION_UNKNOWN) {
			return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		}
		return !isLandscape(toScreenOrientation(degrees));
	}

	/** Degrees (clockwise) to turn a view so it stands upright for the device's current position. */
	public float getRotationAngle() {
		if (degrees == ORIENTATION_UNKNOWN) {
			return 0f;
		}
		int snapped = ((degrees + 45) / 90 * 90) % 360;
		return (360 - snapped) % 360;
	}

	private static boolean isLandscape(int screenOrientation) {
		return screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	}

	private static int toScreenOrientation(int degrees) {
		if (degrees >= 315 || degrees < 45) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (degrees < 135) {
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else if (degrees < 225) {
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}
}
