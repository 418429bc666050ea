/*
 * Tests, under a simulated device, how auto recordings of Ann's calls are listed from the server,
 * downloaded and played on the hub. annOpensRecordingsWith must run first: it signs Ann in,
 * registers one recording with the stub server and opens the recordings fragment. The first test
 * then waits for the list row, checks the local copy, plays it, and expects the file and the
 * server entry to be gone afterwards. The second test uses a URL with no file behind it and
 * expects the server entry to disappear and no row to show. onTheServer checks the server's state
 * through a second connection for Ann, which is opened once and reused by both tests.
 */
package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.RecordedVideosFragment;
import com.ixlavio.global.ui.v5.view.AutoRecordingPlayerView;
import com.ixlavio.global.xmpp.XmppTest;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.AutoRecordingItems;
import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import stubs.liboncam.ShadowOncamVideoFilePlayer;
import stubs.liboncam.XmppServer;

/** Watching one's auto recordings from the hub: the server's list, their download, playback. */
public class WatchRecordingsTest extends LiveTest {

	/**
	 * Seeding Random with the name's hash gives the same bytes for the same name. The length is
	 * seconds × BYTES_PER_SECOND, so "auto1" with 2 gives the shadow player two seconds of media.
	 */
	private static byte[] bytes(String name, int seconds) {
		byte[] data = new byte[seconds * ShadowOncamVideoFilePlayer.BYTES_PER_SECOND];
		new Random(name.hashCode()).nextBytes(data);
		return data;
	}

	private ListView list() {
		return (ListView) shown().getView().findViewById(R.id.recordingListView);
	}

	private ViewGroup media() {
		return (ViewGroup) shown().getView().findViewById(R.id.view_media_part);
	}

	private XmppTest.Phone annsPhone;

	/** The auto recordings the server keeps for Ann, as her other device asks for them. */
	private List<AutoRecordingItems.Item> onTheServer() {
		IQ ask = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='" + AutoRecordingItems.NAMESPACE + "'/>";
			}
		};
		ask.setTo("xmpp.service.example");
		try {
			// Opened lazily and then reused. The exception is wrapped as an AssertionError because
			// this helper declares no checked exceptions.
			annsPhone = annsPhone != null ? annsPhone : phone(ann);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		annsPhone.connection.sendPacket(ask);
		// Blocks until the reply with this request's packet ID arrives, and casts it to the
		// recordings list.
		return ((AutoRecordingItems) annsPhone.next(new PacketIDFilter(ask.getPacketID()))).getItems();
	}

	/** Ann on the hub opens her recordings while the server holds this recording of a call of hers. */
	private String annOpensRecordingsWith(String fileUrl) throws Exception {
		landAsAnn();
		// The timestamp suffix makes each run's call id distinct.
		String callId = "501" + System.currentTimeMillis();
		XmppServer.autoRecording(ann.id, callId, ann.id, fileUrl, 2);
		back();
		tap(R.id.recentImageView);
		assertTrue(shown() instanceof RecordedVideosFragment);
		return callId;
	}

	@Test
	public void recentIconListsTheServersRecordingsAndPlaysOneOnce() throws Exception {
		annOpensRecordingsWith(files.put("auto1.mp4", bytes("auto1", 2)));
		await(() -> list().getChildCount() == 1);
		assertTrue(device.describe().contains("Ann Lee"));
		// made today
		String shown = ((TextView) list().getChildAt(0).findViewById(R.id.viewersTextView)).getText().toString();
		assertTrue(shown, shown.startsWith(new SimpleDateFormat("dd MMM").format(new Date())));
		File local = new File(device.app.getExternalFilesDir(null), "recordings/auto1.mp4");
		assertTrue(local.exists());
		tap(list().getChildAt(0).findViewById(R.id.playImageView));
		await(() -> media().getChildCount() == 1);
		assertTrue(media().getChildAt(0) instanceof AutoRecordingPlayerView);
		// After 1 s of the 2 s file, the player must still be shown.
		device.run(1000, false);
		assertEquals(1, media().getChildCount());
		await(() -> media().getChildCount() == 0);
		// played once: the file is gone here and the recording on the server
		assertFalse(local.exists());
		assertTrue(onTheServer().isEmpty());
	}

	@Test
	public void aRecordingWhoseFileIsMissingIsDroppedFromTheServerAndNotListed() throws Exception {
		annOpensRecordingsWith(files.url("lost.mp4"));
		assertEquals(1, onTheServer().size());
		// The server drops the entry asynchronously, so this polls until the list is empty. idle()
		// then lets the list finish updating before the rows are counted.
		await(() -> onTheServer().isEmpty());
		idle();
		assertEquals(0, list().getChildCount());
	}
}
