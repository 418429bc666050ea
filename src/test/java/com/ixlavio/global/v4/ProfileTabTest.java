/*
 * Opens the profile page of a just-signed-up Ann and checks two things. The first test checks her
 * shown details and checks that each profile option starts its screen with the expected extras.
 * The second goes through the avatar photo flow: the capture intent, a JPEG written to that
 * intent's output path, the crop screen, and the upload. Ann's picture URL is then checked in the
 * backend account and in the app session.
 */
package com.ixlavio.global.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.OncamEditProfileActivity;
import com.ixlavio.global.ui.v4.OncamFollowActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.OncamNotificationsListActivity;
import com.ixlavio.global.ui.v4.OncamProfilePostListActivity;

import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import stubs.liboncam.Backend;

/** The profile tab: the signed-in user's profile and the screens its options open. */
public class ProfileTabTest extends MainScreenSteps {

	@Test
	public void profileTabShowsTheUserAndOpensItsScreens() throws Exception {
		OncamMainActivity main = mainScreen();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_PROFILE);
		device.settle();
		// With no bio given at sign-up, the bio view is gone.
		assertEquals("Ann Lee", text(R.id.realnameTextView));
		assertEquals("@ann", text(R.id.usernameTextView));
		assertEquals(View.GONE, view(R.id.shortBioTextView).getVisibility());
		device.opens = i -> false;

		tap(R.id.followersProfileOption);
		Intent followers = startedFor(OncamFollowActivity.class);
		// The followers screen gets followers=true and Ann's id as "userid"; the following option
		// sets "following" instead.
		assertTrue(followers.getBooleanExtra("followers", false));
		assertEquals(ann.id, followers.getIntExtra("userid", 0));
		tap(R.id.followingProfileOption);
		assertTrue(startedFor(OncamFollowActivity.class).getBooleanExtra("following", false));
		tap(R.id.myPostProfileOption);
		// The posts screen is keyed by the bare username, without the '@'.
		assertEquals("ann", startedFor(OncamProfilePostListActivity.class).getStringExtra("username"));
		tap(R.id.editProfileImageView);
		assertTrue(startedFor(OncamEditProfileActivity.class) != null);
		tap(R.id.noti_follower_container);
		assertTrue(startedFor(OncamNotificationsListActivity.class) != null);

		// Tapping the avatar shows the edit-image options, and a second tap hides them.
		tap(R.id.userAvatarRoundedImageView);
		assertEquals(View.VISIBLE, view(R.id.edit_image_options_container).getVisibility());
		tap(R.id.userAvatarRoundedImageView);
		assertFalse(view(R.id.edit_image_options_container).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aPhotoTakenFromTheProfileTabIsCroppedAndUploaded() throws Exception {
		OncamMainActivity main = mainScreen();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_PROFILE);
		device.settle();
		tap(R.id.userAvatarRoundedImageView);
		tap(R.id.tv_take_image);
		// The last started intent is the camera capture, and its EXTRA_OUTPUT path is where the
		// photo is read from. The test creates the parent directories and writes an 80×60 blue
		// JPEG there.
		Intent capture = device.started.get(device.started.size() - 1);
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream f = new FileOutputStream(out)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// Answering OK with no data intent opens the crop screen, and Done returns to the main
		// screen.
		device.answer(capture, Activity.RESULT_OK, null);
		assertTrue(device.current() instanceof CropImageActivity);
		tap(R.id.btn_done);
		assertTrue(device.current() instanceof OncamMainActivity);
		String url = Backend.get().account(ann.id).pictureUrl;
		// The backend stores the upload under a name ending profile_<id>_1.jpg, and the session's
		// user info holds the same URL.
		assertTrue(url, url.endsWith("/files/profile_" + ann.id + "_1.jpg"));
		assertEquals(url, OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl());
		// The loader is hidden once the upload has finished.
		assertEquals(View.GONE, view(R.id.loader_container).getVisibility());
	}
}
