/*
 * Covers Ann's QR code, shown and shared, and scanning Bob's code to open his profile. The scanner
 * helpers are public and static so other tests can drive the scanner too. scannerCamera takes the
 * running Camera from the scanner view by reflection. cameraSees draws a user's code with the
 * app's own generator, and frame places it in the middle of a white NV21 preview frame that is fed
 * to the camera's preview callback. decode reads a QR bitmap back with ZXing.
 */
package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixlavio.global.Device;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.activity.QRScanActivity;
import com.ixlavio.global.ui.v5.fragments.OtherUserProfileFragment2;
import com.ixlavio.global.util.UiUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** My QR code, shown and shared, and scanning another user's code to open the user's profile. */
public class QrTest extends FriendSteps {

	@Test
	public void showsAndSharesMyQrCode() throws Exception {
		// A mail app is registered for JPEG sends so the share step has a target.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.google.android.gm";
		mail.activityInfo.name = "com.google.android.gm.Compose";
		mail.nonLocalizedLabel = "Mail";
		shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);
		onTheHub();
		openMenu(R.id.profileTextView);
		tap(R.id.myQrCodeTextView);
		await(() -> ((ImageView) shown().getView().findViewById(R.id.qrImageView)).getDrawable() instanceof BitmapDrawable);
		Bitmap qr = ((BitmapDrawable) ((ImageView) shown().getView().findViewById(R.id.qrImageView)).getDrawable()).getBitmap();
		// The code Ann's profile shows decodes to her id.
		assertEquals(String.valueOf(ann.id), decode(qr));
		assertTrue(device.describe().contains("[text] Ann Lee\n"));
		tap(R.id.shareTextView);
		Intent share = device.started.get(device.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.google.android.gm", share.getPackage());
		// The image is shared from this file uri.
		assertEquals(Uri.parse("file:///sdcard/temporary_file.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void scansAUsersCodeAndOpensTheProfile() throws Exception {
		onTheHub();
		openMenu(R.id.addFriendsTextView);
		tap(R.id.scanQrCodeTextView);
		// cameraSees reads the camera's preview size, so the camera must be open first.
		await(() -> device.current() instanceof QRScanActivity && scannerCamera(device) != null);
		cameraSees(device, bob.id);
		await(() -> device.current() instanceof OncamGoLive && shown() instanceof OtherUserProfileFragment2);
		assertTrue(device.describe().contains("[text] Bob Ray\n"));
	}

	/** The open scanner's camera, once it runs. */
	public static Camera scannerCamera(Device device) {
		// The camera is read from the scanner view's mCameraWrapper and its mCamera fields; with
		// no wrapper yet this returns null.
		Object wrapper = ReflectionHelpers.getField(device.current().findViewById(R.id.v5ui_qr_scanner), "mCameraWrapper");
		return wrapper == null ? null : (Camera) ReflectionHelpers.getField(wrapper, "mCamera");
	}

	/** The scanner's camera sees the user's code, as the app draws it. */
	public static void cameraSees(Device device, int userId) {
		device.showSurfaces();
		Camera camera = scannerCamera(device);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square three quarters of the preview height; for a 480-high preview it is
		// 360 by 360, leaving a white margin.
		Bitmap code = UiUtils.generateQRBitmapFromString(size.height * 3 / 4, size.height * 3 / 4, String.valueOf(userId),
				new int[] { Color.BLACK, Color.WHITE });
		// The frame is delivered as if the camera had captured it.
		shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
	}

	/** A camera preview frame (NV21) of a white scene with the picture in its middle. */
	private static byte[] frame(Bitmap picture, int width, int height) {
		// NV21 holds width*height luma bytes, then half as many interleaved chroma bytes; 640 by
		// 480 gives 307200 + 153600 = 460800.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Luma 0xff makes the whole scene white.
		java.util.Arrays.fill(nv21, (byte) 0xff);
		// Chroma 128 carries no colour, leaving a grey-scale image.
		java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		// Offsets centre the picture; a 360 square in 640 by 480 starts at x 140, y 60. A picture
		// larger than the frame would give negative offsets.
		int x0 = (width - picture.getWidth()) / 2, y0 = (height - picture.getHeight()) / 2;
		for (int y = 0; y < picture.getHeight(); y++) {
			for (int x = 0; x < picture.getWidth(); x++) {
				// Only luma is written, taking the red channel as brightness since the code is
				// pure black and white.
				nv21[(y0 + y) * width + x0 + x] = (byte) Color.red(picture.getPixel(x, y));
			}
		}
		return nv21;
	}

	private static String decode(Bitmap qr) throws Exception {
		// The ARGB pixels are read row by row, with stride equal to the width, for ZXing's
		// luminance source.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}
}
