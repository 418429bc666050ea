package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.BuyPointsFragment;
import com.ixlavio.global.xmpp.XmppTest;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubs.liboncam.Gifts;

/** Gifts in a call: the picker, the points they cost, and the gifts the room sees. */
public class GiftTest extends LiveTest {

	private XmppTest.Phone bobsPhone;
	private MultiUserChat bobsRoom;
	/** The gifts the hub has shown over the call. */
	private final List<View> giftsShown = new ArrayList<>();

	@After
	public void hangUp() {
		if (bobsPhone != null) {
			bobsPhone.connection.disconnect();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendsAGiftThatTheRoomSees() throws Exception {
		annHasPointsAndBobIsInHerCall(10);
		tap(R.id.virtual_gift_imageView);
		assertTrue(device.describe().contains("[text] Balance : 10 Stream pts"));
		tap(tile("5pts"));
		assertEquals(5, Gifts.get().balance(ann.id));
		assertTrue(device.describe().contains("[text] Balance : 5 Stream pts"));
		Message gift = (Message) bobsPhone.next(p -> p instanceof Message && "gift".equals(OncamPacketUtils.getSubtype(p)));
		assertEquals(files.url("gift_heart.zip"), new JSONObject(gift.getBody()).getString("giftURL"));
		// Ann sees her gift float over the call too, played from its pack.
		await(() -> !giftsShown.isEmpty());
		ImageView image = (ImageView) giftsShown.get(0).findViewById(R.id.giftImageView);
		await(() -> image.getBackground() instanceof AnimationDrawable);
		assertEquals(2, ((AnimationDrawable) image.getBackground()).getNumberOfFrames());
	}

	@Test
	public void showsAGiftFromAnotherUserOverTheCall() throws Exception {
		annHasPointsAndBobIsInHerCall(0);
		// Bob's phone sends a gift to the room, as the app does.
		Message gift = bobsRoom.createMessage();
		gift.setBody(new JSONObject().put("giftURL", files.url("gift_cake.zip")).put("callId", hub().getCallId()).toString());
		OncamPacketUtils.setSubtype(gift, "gift");
		bobsRoom.sendMessage(gift);
		// The hub fetches the gift's pack, then shows who sent it with the gift playing.
		await(() -> !giftsShown.isEmpty());
		assertEquals("Bob Ray", ((TextView) giftsShown.get(0).findViewById(R.id.giftUsernameTextView)).getText().toString());
		ImageView image = (ImageView) giftsShown.get(0).findViewById(R.id.giftImageView);
		await(() -> image.getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void aGiftTheBalanceDoesNotCoverIsNotSentAndPointsAreOnSale() throws Exception {
		annHasPointsAndBobIsInHerCall(5);
		tap(R.id.virtual_gift_imageView);
		tap(tile("20pts"));
		assertEquals("Low gift balance", ShadowToast.getTextOfLatestToast());
		assertFalse(tile("20pts").findViewById(R.id.progressBar).isShown());
		assertEquals(5, Gifts.get().balance(ann.id));
		assertTrue(Gifts.get().sent.isEmpty());
		// A balance that just covers the gift sends it.
		tap(tile("5pts"));
		assertEquals(0, Gifts.get().balance(ann.id));
		tap(hub().findViewById(R.id.buyPointsButton));
		assertTrue(shown() instanceof BuyPointsFragment);
		assertTrue(device.describe().contains("[text] Stream pts\n  [text] 0\n  [text] 7 points\n  [button] $0.99"));
	}

	/** Ann, on the hub with this many points, has Bob in her call; his phone is in the call's chat room. */
	private void annHasPointsAndBobIsInHerCall(int points) throws Exception {
		landAsAnn();
		back();
		bobJoins();
		Gifts.get().placePacks(files);
		Gifts.get().setBalance(ann.id, points);
		bobsPhone = new XmppTest.Phone(bob);
		bobsRoom = new MultiUserChat(bobsPhone.connection, "live_call_" + ann.id + "_publiccall@conference.chat.example");
		DiscussionHistory none = new DiscussionHistory();
		none.setMaxStanzas(0);
		bobsRoom.join(String.valueOf(bob.id), null, none, 5000);
		((ViewGroup) hub().findViewById(R.id.giftViewLayout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				giftsShown.add(child);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	/** The gift tile of the picker showing this price. */
	private View tile(String price) {
		ViewGroup pager = (ViewGroup) shown().getView().findViewById(R.id.gift_pager);
		for (int p = 0; p < pager.getChildCount(); p++) {
			GridView grid = (GridView) pager.getChildAt(p).findViewById(R.id.grid_view);
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (((TextView) grid.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals(price)) {
					return grid.getChildAt(i);
				}
			}
		}
		throw new AssertionError(price + " not shown");
	}
}
