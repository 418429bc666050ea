package com.ixlavio.global.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.OncamEditProfileActivity;
import com.ixlavio.global.ui.v4.OncamFollowActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.ui.v4.OncamNotificationsListActivity;
import com.ixlavio.global.ui.v4.OncamProfilePostListActivity;

import org.junit.Test;

/** The profile tab: the signed-in user's profile and the screens its options open. */
public class ProfileTabTest extends MainScreenSteps {

	@Test
	public void profileTabShowsTheUserAndOpensItsScreens() throws Exception {
		OncamMainActivity main = mainScreen();
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_PROFILE);
		device.settle();
		assertEquals("Ann Lee", text(R.id.realnameTextView));
		assertEquals("@ann", text(R.id.usernameTextView));
		assertEquals(View.GONE, view(R.id.shortBioTextView).getVisibility());
		device.opens = i -> false;

		tap(R.id.followersProfileOption);
		Intent followers = startedFor(OncamFollowActivity.class);
		assertTrue(followers.getBooleanExtra("followers", false));
		assertEquals(ann.id, followers.getIntExtra("userid", 0));
		tap(R.id.followingProfileOption);
		assertTrue(startedFor(OncamFollowActivity.class).getBooleanExtra("following", false));
		tap(R.id.myPostProfileOption);
		assertEquals("ann", startedFor(OncamProfilePostListActivity.class).getStringExtra("username"));
		tap(R.id.editProfileImageView);
		assertTrue(startedFor(OncamEditProfileActivity.class) != null);
		tap(R.id.noti_follower_container);
		assertTrue(startedFor(OncamNotificationsListActivity.class) != null);

		tap(R.id.userAvatarRoundedImageView);
		assertEquals(View.VISIBLE, view(R.id.edit_image_options_container).getVisibility());
		tap(R.id.userAvatarRoundedImageView);
		assertFalse(view(R.id.edit_image_options_container).getVisibility() == View.VISIBLE);
	}
}
