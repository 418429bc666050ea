/*
 * Tests Ann's own profile from the friend menu: its counts, the about page, editing her name,
 * taking a new photo that is cropped and uploaded, and logging out. Log-out ends the process,
 * which the test watches for.
 */
package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.Device;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.fragments.AboutOncamFragment;

import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.liboncam.Backend;
import stubs.liboncam.Social;

/** My profile from the friend menu: its counts, about, editing it with a new photo, logging out. */
public class ProfileTest extends FriendSteps {

	@Test
	public void myProfileShowsMeAndMyCountsAndOpensAbout() throws Exception {
		onTheHub();
		Social.get().follow(bob.id, ann.id, true);
		Social.get().follow(carl.id, ann.id, true);
		openMenu(R.id.profileTextView);
		// The profile text reads in order: name, @handle, 2 followers (Bob and Carl), then 0
		// following.
		assertTrue(device.describe().contains("[text] Ann Lee\n  [text] @ann\n  [text] 2\n  [text] Followers\n  [text] 0\n"));
		tap(R.id.aboutTextView);
		assertTrue(shown() instanceof AboutOncamFragment);
		// The about page shows the app version with a "V" prefix.
		assertEquals("V1.0.0.2.62", text(R.id.version_text_view));
	}

	/**
	 * Native graphics mode makes JPEG encoding and bitmap pixels real, which the red-centre check
	 * on the loaded avatar needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editsMyNamesAndTakesANewPhoto() throws Exception {
		onTheHub();
		openMenu(R.id.profileTextView);
		tap(R.id.editProfileImageView);
		((EditText) view(R.id.v4_oncam_profile_editor_firstname)).setText("Anna");
		tap(R.id.tvSaveProfile);
		// The new first name reaches both the server account and the app session.
		assertEquals("Anna", Backend.get().account(ann.id).firstName);
		assertEquals("Anna", OncamApplication.getInstance().getSession().getUserInfo().getFirstName());

		tap(R.id.v4_oncam_profile_camera);
		tap(R.id.tv_take_image);
		// The camera intent is the last one started; its EXTRA_OUTPUT uri is where the test writes
		// the photo.
		Intent capture = device.started.get(device.started.size() - 1);
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The photo's directory may not exist yet.
		out.getParentFile().mkdirs();
		// An 80 by 60 solid red bitmap, saved as JPEG at quality 90, stands as the captured photo.
		Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream f = new FileOutputStream(out)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// Answering the capture with RESULT_OK leads on to the crop screen.
		device.answer(capture, Activity.RESULT_OK, null);
		assertTrue(device.current() instanceof CropImageActivity);
		device.current().findViewById(R.id.btn_done).performClick();
		// The upload is done once the account's picture url is non-empty.
		await(() -> device.current() instanceof OncamGoLive && Backend.get().account(ann.id).pictureUrl.length() > 0);
		// The uploaded file is named profile_, Ann's id, then _1.jpg.
		assertTrue(Backend.get().account(ann.id).pictureUrl.endsWith("/files/profile_" + ann.id + "_1.jpg"));
		// my profile's avatar is the new photo, loaded from its address
		openMenu(R.id.profileTextView);
		await(() -> {
			Drawable avatar = ((ImageView) view(R.id.userAvatarImageView)).getDrawable();
			// The avatar must be a bitmap loaded from the new url with red in its centre.
			return avatar instanceof BitmapDrawable && redInTheMiddle(((BitmapDrawable) avatar).getBitmap());
		});
	}

	@Test
	public void logsOutFromMyProfile() throws Exception {
		onTheHub();
		openMenu(R.id.profileTextView);
		// The exit is watched before logout so the process's status can be read.
		device.watchExit();
		tap(R.id.logoutTextView);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The second option in the log-out list, at index 1, signs out.
		options.getListView().performItemClick(null, 1, 1);
		await(() -> Device.exitStatus != null);
		assertEquals(Integer.valueOf(0), Device.exitStatus);
		// The sign-out record begins with Ann's id followed by a space.
		assertTrue(Backend.get().logins.signOuts.get(0).startsWith(ann.id + " "));
	}

	/**
	 * Ids are looked up in the fragment now shown on the hub.
	 */
	private android.view.View view(int id) {
		return shown().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
