/*
 * Exercises the hub's friend menu: who added me, my friends, followers and following, adding a
 * friend by search or from contacts, and sharing a profile link. Each test reaches the hub through
 * onTheHub, sets follows or blocks directly in the stub Social, Explore or Backend, opens a menu
 * entry and checks the shown fragment against the server's state. Friendship here is mutual
 * following. "My friends" reads Ann's contact cache, so tests wait for a friendship to reach the
 * cache first.
 */
package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.FollowerListFragment;
import com.ixlavio.global.ui.v5.fragments.OtherUserProfileFragment2;

import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;
import stubs.liboncam.Social;

/** The friend menu: who added me, my friends, followers and following, adding a friend, sharing my profile. */
public class FriendsTest extends FriendSteps {

	@Test
	public void whoAddedMeListsAFollowerWhomIFollowBack() throws Exception {
		onTheHub();
		Social.get().follow(bob.id, ann.id, true);
		openMenu(R.id.addedMeTextView);
		View radio = row("Bob Ray").findViewById(R.id.radioImageView);
		// The radio shows whether Ann follows the row's user; tapping it follows back.
		assertFalse(radio.isSelected());
		tap(radio);
		assertTrue(radio.isSelected());
		assertTrue(Backend.get().rooms.follows(ann.id, bob.id));
		// Bob gets one follow notification from Ann.
		assertEquals(1, Social.get().aggregated(bob.id, "pn_follow", 1, 25).userList.size());
		// now friends: "My friends" lists Bob
		await(() -> inContactCache(ann, bob));
		back();
		tap(R.id.myFriendsTextView);
		row("Bob Ray");
	}

	@Test
	public void myFriendsComeFromTheContactCacheAndOpenTheirProfiles() throws Exception {
		onTheHub();
		friendInCache(bob);
		friendInCache(carl);
		openMenu(R.id.myFriendsTextView);
		// The device runs for a while so the list can load before it is counted.
		device.run(1500, false);
		assertEquals(2, list().getCount());
		((SearchView) shown().getView().findViewById(R.id.searchView)).setQuery("car", false);
		// "car" matches Carl Poe only, leaving one of the two friends.
		idle();
		assertEquals(1, list().getCount());
		tap(row("Carl Poe").findViewById(R.id.userAvatarImageView));
		assertTrue(shown() instanceof OtherUserProfileFragment2);
		// The profile shown is Carl's.
		assertTrue(device.describe().contains("[text] Carl Poe\n"));
	}

	@Test
	public void followersAndFollowingFromMyProfileAndUnfollow() throws Exception {
		onTheHub();
		Social.get().follow(bob.id, ann.id, true);
		friendInCache(carl);
		openMenu(R.id.profileTextView);
		// Bob and Carl both follow Ann, giving 2 followers; Ann follows only Carl, giving 1
		// following.
		assertEquals("2", text(R.id.followersTextView));
		assertEquals("1", text(R.id.followingTextView));
		tap(R.id.followers_base_view);
		assertEquals("Followers", text(R.id.titleTextView));
		row("Bob Ray");
		tap(R.id.backTextView);
		tap(R.id.following_base_view);
		assertTrue(shown() instanceof FollowerListFragment);
		View radio = row("Carl Poe").findViewById(R.id.radioImageView);
		// Ann follows Carl, so his radio starts selected and tapping it unfollows him.
		assertTrue(radio.isSelected());
		tap(radio);
		assertFalse(Backend.get().rooms.follows(ann.id, carl.id));
		// Carl, her last friend, leaves "My friends"
		await(() -> !inContactCache(ann, carl));
		tap(R.id.backTextView);
		back();
		tap(R.id.myFriendsTextView);
		assertEquals(0, list().getCount());
	}

	@Test
	public void addsAFriendFoundBySearchButNotABlockedOne() throws Exception {
		onTheHub();
		Backend.Account dan = Backend.get().createAccount("dan@mail.test", hash("pw"), "Dan", "Ray");
		// Dan has blocked Ann, so searching "ray" returns Bob alone though both are named Ray.
		Explore.get().block(dan.id, ann.id, true);
		openMenu(R.id.addFriendsTextView);
		tap(R.id.searchTextView);
		((SearchView) shown().getView().findViewById(R.id.searchView)).setQuery("ray", true);
		idle();
		assertEquals(1, list().getCount());
		tap(row("Bob Ray").findViewById(R.id.radioImageView));
		assertTrue(Backend.get().rooms.follows(ann.id, bob.id));
	}

	@Test
	public void sharesMyProfileLink() throws Exception {
		// The messenger must be installed before the hub opens so the share chooser can offer it.
		messengerInstalled();
		onTheHub();
		openMenu(R.id.addFriendsTextView);
		tap(R.id.shareMyProfileTextView);
		Intent chooser = device.started.get(device.started.size() - 1);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.mms", share.getPackage());
		// The shared text holds Ann's name and an invite link carrying her id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ann http://www.app.example/invite?params=" + ann.id));
	}

	@Test
	public void invitesAContactByEmailFromAddFriends() throws Exception {
		device.contacts.add("Eve Moss", "eve@mail.test");
		onTheHub();
		openMenu(R.id.addFriendsTextView);
		tap(R.id.addFromContactsTextView);
		await(() -> list().getCount() == 3);
		// Eve's row is child 1 of the three listed rows.
		list().performItemClick(list().getChildAt(1), 1, 1);
		idle();
		android.app.AlertDialog invite = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("eve@mail.test", invite.getListView().getAdapter().getItem(0));
		invite.getListView().performItemClick(null, 0, 0);
		idle();
		// The last started intent is a chooser; the e-mail intent itself sits in its EXTRA_INTENT.
		Intent mail = device.started.get(device.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("eve@mail.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Invited", ((TextView) list().getChildAt(1).findViewById(R.id.inviteTextView)).getText().toString());
	}

	@Test
	public void addFromContactsListsMyFriendsOnOncam() throws Exception {
		onTheHub();
		friendInCache(bob);
		openMenu(R.id.addFriendsTextView);
		tap(R.id.addFromContactsTextView);
		await(() -> list().getCount() == 3);
		// As Ann's friend, Bob is listed with his radio selected.
		assertTrue(row("Bob Ray").findViewById(R.id.radioImageView).isSelected());
	}

	/**
	 * Both helpers look ids up in the fragment now shown on the hub.
	 */
	private ListView list() {
		return (ListView) shown().getView().findViewById(R.id.listView);
	}

	private String text(int id) {
		return ((TextView) shown().getView().findViewById(id)).getText().toString();
	}
}
