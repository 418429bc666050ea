package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.IncomingCallScreen;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;

import org.junit.Test;

import java.util.Arrays;

import stubs.liboncam.Backend;

/** Live calls between users: invites, share links, the incoming call screen, leaving a call. */
public class LiveCallTest extends LiveTest {

	private long annsCall;

	/** Ann's device is live in her own room on the server; Bob is the app's signed-in user. */
	private void annIsLiveAndBobIsStored() throws Exception {
		ann = Backend.get().createAccount("ann@mail.test", hash("secret1"), "Ann", "Lee");
		annsCall = Long.parseLong(ann.id + "" + System.currentTimeMillis());
		Backend.get().rooms.host(ann.toUserInfo(), annsCall, null, false);
		bob = storedUser("bob@mail.test", "secret2", "Bob", "Ray");
	}

	private boolean bobIsInAnnsCall() {
		return Backend.get().rooms.roomOf(bob.id) == Backend.get().rooms.room(annsCall)
				&& CallManager.getInstance() != null && CallManager.getInstance().isCallConnected();
	}

	@Test
	public void sharesACallInvite() throws Exception {
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new ActivityInfo();
		messenger.activityInfo.packageName = "com.android.mms";
		messenger.activityInfo.name = "com.android.mms.Compose";
		messenger.nonLocalizedLabel = "Messages";
		shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
		landAsAnn();
		back();
		tap(R.id.invite_to_join_call_imageView);
		Intent chooser = device.started.get(device.started.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.mms", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"http://www.share-host.example/invite?params=" + ann.id + "_" + annsRoom().id + "_ann"));
	}

	@Test
	public void aShareLinkJoinsTheCallAndLeavingGoesBackToOnesOwnRoom() throws Exception {
		annIsLiveAndBobIsStored();
		device.open(new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://www.share-host.example/invite?params=" + ann.id + "_" + annsCall + "_ann")));
		device.settle();
		await(this::bobIsInAnnsCall);
		assertTrue(device.current() instanceof OncamGoLive);
		assertFalse(CallManager.getInstance().isHostMode());
		assertEquals(Arrays.asList(ann.id), Backend.get().rooms.room(annsCall).publishers);
		tap(R.id.disconnect_call_image_view);
		await(() -> Backend.get().rooms.roomOf(bob.id) != null && Backend.get().rooms.roomOf(bob.id).hostId == bob.id);
		assertEquals(1, Backend.get().rooms.room(annsCall).members.size());
	}

	@Test
	public void anInvitedUserAnswersTheIncomingCallScreen() throws Exception {
		annIsLiveAndBobIsStored();
		device.launch();
		// Ann invites Bob: the push service brings him her invitation.
		device.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixlavio.global")
				.putExtra("type", "publiccallinvite").putExtra("callid", "" + annsCall)
				.putExtra("callerid", "" + ann.id).putExtra("username", "ann").putExtra("msg", "Ann Lee is live"));
		await(() -> device.current() instanceof IncomingCallScreen);
		assertTrue(device.describe().contains("Ann Lee"));
		tap(R.id.answer_button);
		await(this::bobIsInAnnsCall);
		assertTrue(device.current() instanceof OncamGoLive);
	}
}
