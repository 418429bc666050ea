package com.ixlavio.global.friends;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.ixlavio.global.R;
import com.ixlavio.global.hub.LiveTest;

import org.robolectric.shadows.ShadowDialog;

import stubs.liboncam.Backend;
import stubs.liboncam.Social;

/** Steps of the friend menu's screens: Ann on the hub, with Bob and Carl on the server. */
public abstract class FriendSteps extends LiveTest {

	protected Backend.Account carl;

	/** Bob and Carl have accounts; Ann lands on the hub and closes the go-live list. */
	protected void onTheHub() throws Exception {
		bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		carl = Backend.get().createAccount("carl@mail.test", hash("secret3"), "Carl", "Poe");
		landAsAnn();
		// once connected, the hub sends the phone's contacts and says so
		await(() -> Social.get().contacts.containsKey(ann.id) && ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().dismiss();
		back();
	}

	/** Opens the hub's menu and one of its entries. */
	protected void openMenu(int entry) {
		tap(R.id.menuImageView);
		tap(entry);
	}

	/** Ann and the friend follow each other; the app's roster brings the friend into Ann's contact cache. */
	protected void friendInCache(Backend.Account friend) {
		Social.get().follow(ann.id, friend.id, true);
		Social.get().follow(friend.id, ann.id, true);
		await(() -> inContactCache(ann, friend));
	}

	/** A messaging app that takes shared text is installed. */
	protected void messengerInstalled() {
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new ActivityInfo();
		messenger.activityInfo.packageName = "com.android.mms";
		messenger.activityInfo.name = "com.android.mms.Compose";
		messenger.nonLocalizedLabel = "Messages";
		shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
	}
}
