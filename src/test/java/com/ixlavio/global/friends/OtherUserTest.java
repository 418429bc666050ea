/*
 * Opens Bob's profile from Ann's "added me" list and uses its actions. Ann befriends him after a
 * confirmation, pokes him with "Hi", blocks him and finds him gone from her notifications and
 * search, then reports him with a chosen reason. bobsProfile is the shared setup, and its steps
 * run in order before each test.
 */
package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.ui.v5.fragments.OtherUserProfileFragment2;
import com.ixlavio.global.util.OncamXmppConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;
import stubs.liboncam.Social;

/** Another user's profile: befriend, poke ("Hi"), block and unblock, report. */
public class OtherUserTest extends FriendSteps {

	/** Ann opens Bob's profile from the people who added her. */
	private void bobsProfile() throws Exception {
		onTheHub();
		Social.get().follow(bob.id, ann.id, true);
		// The poke is later read from this connection's conversation list, so the test waits for
		// it to be connected and authenticated.
		await(() -> OncamXmppConnection.getInstance().isConnectedAndAuthenticated());
		openMenu(R.id.addedMeTextView);
		tap(row("Bob Ray").findViewById(R.id.userAvatarImageView));
		assertTrue(shown() instanceof OtherUserProfileFragment2);
	}

	@Test
	public void befriendsAndPokesAnotherUser() throws Exception {
		bobsProfile();
		tap(R.id.v5_iv_other_user_friends_icon);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(Backend.get().rooms.follows(ann.id, bob.id));
		tap(R.id.v5_iv_other_user_hi_icon);
		// The poke is the newest entry of the conversation list, addressed to Bob's id.
		List<ConversationMessage> sent = OncamXmppConnection.getInstance().getConversationList();
		assertEquals("Hi", sent.get(sent.size() - 1).getMessage());
		assertEquals(bob.id, sent.get(sent.size() - 1).getToUserId());
		assertEquals("Hi sent to Bob Ray", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blocksAUserWhoThenDropsOutOfSearchAndNotifications() throws Exception {
		bobsProfile();
		tap(R.id.v5_tv_other_user_settings);
		// The block option is looked up in the hub's view once settings are open; its label starts
		// as Block.
		TextView block = (TextView) hub().findViewById(R.id.v5_block_user);
		assertEquals("Block", block.getText().toString());
		tap(block);
		await(() -> Explore.get().blocked(ann.id).contains(bob.id));
		// After blocking Bob, Ann's follow notifications and a people search for "bob" both come
		// back empty.
		assertEquals(0, Social.get().aggregated(ann.id, "pn_follow", 1, 25).userList.size());
		assertEquals(0, Social.get().people(ann.id, "bob", 1).peopleinfolist.size());

		openMenu(R.id.addedMeTextView);
		tap(row("Bob Ray").findViewById(R.id.userAvatarImageView));
		tap(R.id.v5_tv_other_user_settings);
		// Reopened from the list, the option now reads Unblock.
		assertEquals("Unblock", ((TextView) hub().findViewById(R.id.v5_block_user)).getText().toString());
		tap(R.id.v5_report_user);
		// The third reason ("Spam") is sent as 3.
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		// Each report is recorded as reporter id, colon, reason number.
		await(() -> !Social.get().reports.isEmpty());
		assertEquals(Arrays.asList(ann.id + ":3"), Social.get().reports);
		// Reporting does not make Bob block Ann.
		assertFalse(Explore.get().blocked(bob.id).contains(ann.id));
	}
}
