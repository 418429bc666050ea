/*
 * Drives the settings screen through taps on real views, with the Explore and Backend stubs
 * answering for the server. Each test starts with mainScreen() from MainScreenSteps and acts for
 * the account held in ann. A test seeds server state, taps, and then reads the result back through
 * Explore.get() or Backend.get() as well as from the views. Intents the app starts are read from
 * device.started, newest last. Results for them are fed back with device.answer.
 */
package com.ixlavio.global.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.OncamImageSelect;
import com.ixlavio.global.ui.v4.OncamBlockUnBlockUserActivity;
import com.ixlavio.global.ui.v4.OncamSettingsActivity;
import com.ixlavio.global.util.CommonUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;

/** v4 settings from the profile tab: the server's settings, their toggles, blocked users. */
public class SettingsTest extends MainScreenSteps {

	/**
	 * Casts whatever view(id) finds, so an id that is not a CheckBox fails here with a
	 * ClassCastException.
	 */
	private CheckBox box(int id) {
		return (CheckBox) view(id);
	}

	@Test
	public void settingsShowTheServersValuesAndTogglesChangeThem() throws Exception {
		mainScreen();
		// Values are seeded before the screen opens, so the boxes must show the server's values;
		// the contacts-call setting is left unseeded and is expected to show checked.
		Explore.get().set(ann.id, "notify_when_people_follow_me", false);
		Explore.get().set(ann.id, "videoRecordingYTPost", true);
		tap(R.id.settingsProfileOption);
		assertTrue(device.current() instanceof OncamSettingsActivity);
		assertFalse(box(R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox).isChecked());
		assertTrue(box(R.id.v4_oncam_settings_notification_when_my_contacts_call_me_checkbox).isChecked());
		// This box reads inverted: tapping it below sets blockOtherUserTorecordInMyProfile to
		// true, so checked stands for that key being false.
		assertTrue(box(R.id.v4_oncam_settings_allow_viewers_to_record_live_events_checkbox).isChecked());
		// The oncam button is selected because videoRecordingYTPost was seeded true, while the
		// twitter button stays unselected.
		assertTrue(view(R.id.button_oncam).isSelected());
		assertFalse(view(R.id.button_twitter).isSelected());

		// Each tap must write the new value to the server at once, and the box must still be
		// enabled after the write.
		tap(R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox);
		assertTrue(Explore.get().setting(ann.id, "notify_when_people_follow_me"));
		assertTrue(view(R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox).isEnabled());
		tap(R.id.v4_oncam_settings_notification_when_my_contacts_call_me_checkbox);
		assertFalse(Explore.get().setting(ann.id, "notify_when_my_contacts_call_me"));
		tap(R.id.v4_oncam_settings_allow_viewers_to_record_live_events_checkbox);
		assertTrue(Explore.get().setting(ann.id, "blockOtherUserTorecordInMyProfile"));
		// Tapping the already selected oncam button clears videoRecordingYTPost and deselects the
		// button.
		tap(R.id.button_oncam);
		assertFalse(Explore.get().setting(ann.id, "videoRecordingYTPost"));
		assertFalse(view(R.id.button_oncam).isSelected());
	}

	/**
	 * NATIVE graphics mode makes Bitmap compress and decode work on real pixels, which
	 * redInTheMiddle needs in order to check the image served back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoFromTheCameraBecomesTheProfilePhoto() throws Exception {
		mainScreen();
		tap(R.id.settingsProfileOption);
		tap(R.id.v4_oncam_settings_set_profile_photo);
		assertTrue(device.current() instanceof OncamImageSelect);
		tap(R.id.btnCamera);
		// The camera intent is the most recently started one.
		Intent capture = device.started.get(device.started.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The app names the output file through EXTRA_OUTPUT. The test writes the photo there
		// itself, so the parent directories are created first.
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		// A solid red 64x48 image, saved as JPEG at quality 90, is the photo the camera returns.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream f = new FileOutputStream(out)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The answer carries RESULT_OK but no data intent, so the app must read the photo from the
		// EXTRA_OUTPUT file.
		device.answer(capture, Activity.RESULT_OK, null);
		tap(R.id.btn_add);
		assertTrue(device.current() instanceof OncamSettingsActivity);
		String url = Backend.get().account(ann.id).pictureUrl;
		// For an account id of 12, the stored URL must end with /files/profile_12_1.jpg.
		assertTrue(url, url.endsWith("/files/profile_" + ann.id + "_1.jpg"));
		// its address serves the photo the app sent
		assertTrue(redInTheMiddle(BitmapFactory.decodeStream(new URL(url).openStream())));
		// The session's cached user info must carry the same URL as the backend account.
		assertEquals(url, OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl());
		assertTrue(view(R.id.v4_oncam_settings_set_profile_photo).isEnabled());
	}

	@Test
	public void aboutSheetOpensTheWebPagesAndStorageDeletesStoredMedia() throws Exception {
		mainScreen();
		tap(R.id.settingsProfileOption);
		tap(R.id.about_text_base);
		// The about sheet is the dialog shown most recently.
		Dialog sheet = ShadowDialog.getLatestDialog();
		tap(sheet.findViewById(R.id.terms_of_service));
		// The sheet is dismissed before the terms page is opened with an ACTION_VIEW intent.
		assertFalse(sheet.isShowing());
		Intent terms = device.started.get(device.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://www.app.example/terms", terms.getDataString());

		// A 2048-byte file placed in the app's video directory counts as stored media.
		File video = new File(CommonUtils.getVideoFileDirPath(), "call.mp4");
		video.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(video)) {
			f.write(new byte[2048]);
		}
		tap(R.id.storage_settings_text);
		// The size uses decimal units: 2048 / 1000 = 2.048, which shows as 2.05 kB.
		// device.describe() is passed as the failure message so the whole screen is printed.
		assertTrue(device.describe(), device.describe().contains("Media stored on this device: 2.05 kB"));
		// Deleting must remove the file and reset the shown size to 0 B.
		tap(withText("Delete stored media"));
		assertFalse(video.exists());
		assertTrue(device.describe().contains("Media stored on this device: 0 B"));
	}

	@Test
	public void blockedUsersAreListedAndUnblockedOneByOne() throws Exception {
		mainScreen();
		// Two more accounts are created and blocked by ann before the screen opens, so the list
		// loads both at once.
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw1"), "Bob", "Roe");
		Backend.Account cy = Backend.get().createAccount("cy@mail.test", hash("pw2"), "Cy", "Poe");
		Explore.get().block(ann.id, bob.id, true);
		Explore.get().block(ann.id, cy.id, true);
		tap(R.id.settingsProfileOption);
		tap(R.id.v4_oncam_settings_block_unblock_layout);
		assertTrue(device.current() instanceof OncamBlockUnBlockUserActivity);
		ListView list = (ListView) view(R.id.v4m_blocked_list);
		// getChildCount counts the rows that have been laid out, one per blocked user.
		assertEquals(2, list.getChildCount());
		// A row's title is the user's first and last name.
		assertEquals("Bob Roe", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());
		assertEquals(View.GONE, view(R.id.v4m_blocked_empty).getVisibility());

		// Unblocking removes the row from the list right away and also removes the id from
		// Explore's blocked set.
		tap(list.getChildAt(0).findViewById(R.id.v4m_unblock_button));
		assertEquals(1, list.getChildCount());
		assertEquals("@cy", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_text)).getText().toString());
		assertFalse(Explore.get().blocked(ann.id).contains(bob.id));

		tap(list.getChildAt(0).findViewById(R.id.v4m_unblock_button));
		assertTrue(Explore.get().blocked(ann.id).isEmpty());
		// The empty view shows only once the last blocked user is gone.
		assertEquals(View.VISIBLE, view(R.id.v4m_blocked_empty).getVisibility());
	}
}
