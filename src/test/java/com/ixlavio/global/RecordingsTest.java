/*
 * Exercises the one-to-one call recording flow through OneToOneRecoringHandler, which is driven by
 * UPLOAD_ACTION and DOWNLOAD_ACTION broadcasts, against the files stub inherited from AppTest. A
 * recording saved in the session's store is uploaded from the video folder; on the peer's ack the
 * peer's side is downloaded and the pair is kept as recent call media. Downloads go through the
 * cache's download table, wait while a live call runs and resume partial files. Test video bytes
 * are random but seeded by the file name, so bytes gives the same content on every call and a test
 * can know the peer's file without having it on disk.
 */
package com.ixlavio.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixlavio.global.model.OnetoOneCallRecording;
import com.ixlavio.global.model.UnreadConversation;
import com.ixlavio.global.service.MobileClientAPI;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.DownloadDto;
import com.ixlavio.global.usercache.VideoRecordingDao;
import com.ixlavio.global.usercache.VideoRecordingDto;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ImageUploadTask;
import com.ixlavio.global.util.OneToOneRecoringHandler;
import com.ixlavio.global.util.UploadManager;
import com.ixlavio.global.video.player.OncamVideoFilePlayerActivity;

import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.ShadowOncamVideoFilePlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Recordings of one-to-one calls: upload, download by the peer, the store that lists them, playback. */
public class RecordingsTest extends AppTest {

	/** Signs in a stored user from the launcher; the hub is held back (it is not part of these jobs). */
	private Backend.Account signedIn(String email, String first) throws Exception {
		Backend.Account a = storedUser(email, "secret1", first, "Lee");
		// The predicate reads each intent's component class name, so every intent it sees must
		// name a component.
		device.opens = i -> !i.getComponent().getClassName().equals(OncamGoLive.class.getName());
		device.launch();
		return a;
	}

	private static MobileClientAPI store() {
		// The store belongs to the signed-in session, so use it only after signedIn.
		return OncamApplication.getInstance().getSession().getDbHelper();
	}

	/** Video bytes of the given seconds, as the engine's recorder leaves them. */
	private static byte[] bytes(String name, int seconds) {
		// A video's length is its seconds times the player shadow's BYTES_PER_SECOND, e.g. two
		// seconds is twice that constant.
		byte[] data = new byte[seconds * ShadowOncamVideoFilePlayer.BYTES_PER_SECOND];
		// Seeding with the name's hash makes the same name always give the same bytes.
		new Random(name.hashCode()).nextBytes(data);
		return data;
	}

	/** A recorded video of the given seconds in the app's video folder. */
	private static byte[] video(String name, int seconds) throws Exception {
		byte[] data = bytes(name, seconds);
		// Overwrites any file of that name in the app's video folder.
		try (FileOutputStream out = new FileOutputStream(new File(CommonUtils.getVideoFileDirPath(), name))) {
			out.write(data);
		}
		return data;
	}

	@Test
	public void peerUploadsItsSideOfTheRecording() throws Exception {
		Backend.Account ann = Backend.get().createAccount("ann@mail.test", hash("x"), "Ann", "Lee");
		signedIn("bob@mail.test", "Bob");
		OnetoOneCallRecording rec = new OnetoOneCallRecording(ann.id, 2, "rec1");
		rec.callId = "77";
		store().saveOneToOneRecording(rec);
		// The file name is the recording id plus "_remote.mp4", the name the upload is checked
		// under below.
		byte[] data = video("rec1_remote.mp4", 2);
		device.app.sendBroadcast(new Intent(OneToOneRecoringHandler.UPLOAD_ACTION));
		// The upload runs in the background, so the test waits until the files stub holds the name
		// before comparing bytes.
		assertTrue(device.runUntil(() -> files.get("rec1_remote.mp4") != null, 20000));
		assertArrayEquals(data, files.get("rec1_remote.mp4"));
	}

	/** Bob's ack over XMPP names his uploaded file; OncamXmppConnection hands it on as this broadcast. */
	private void ackFromPeer(String uploadId, String fileName) {
		// Sent explicitly to the handler class; the length extra is a string, "2.0".
		device.app.sendBroadcast(new Intent(OneToOneRecoringHandler.DOWNLOAD_ACTION).setClass(device.app,
				OneToOneRecoringHandler.class).putExtra("recordingEventUploadid", uploadId)
				.putExtra("recordingEventFilename", fileName).putExtra("recordingEventLen", "2.0"));
	}

	@Test
	public void recordingUploadedByThePeerIsDownloadedAndKeptWithBothSides() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("x"), "Bob", "Lee");
		signedIn("ann@mail.test", "Ann");
		OnetoOneCallRecording rec = new OnetoOneCallRecording(bob.id, 1, "rec2");
		rec.callId = "88";
		store().saveOneToOneRecording(rec);
		byte[] self = video("rec2_self.mp4", 3);
		// Made by name, so these are the same bytes peerUploadsItsSideOfTheRecording would upload;
		// they exist only on the server, not on disk.
		byte[] peer = bytes("rec2_remote.mp4", 2);
		files.put("rec2_remote.mp4", peer); // Bob's side, uploaded as in peerUploadsItsSideOfTheRecording

		device.app.sendBroadcast(new Intent(OneToOneRecoringHandler.UPLOAD_ACTION));
		// The ack is sent only after Ann's own side has an upload URL, so the download follows a
		// finished upload.
		assertTrue(device.runUntil(() -> store().getOneToOneRecording("rec2").getSelfLocalFile().getUrl() != null, 20000));
		assertArrayEquals(self, files.get("rec2_self.mp4"));
		ackFromPeer("rec2", "rec2_remote.mp4");
		assertTrue(device.runUntil(() -> store().getLastUnreadRecentCallMedia("88") != null, 20000));

		UnreadConversation kept = store().getLastUnreadRecentCallMedia("88");
		// Ann's own side stays at its path in the video folder, while the peer's downloaded copy
		// is checked byte for byte.
		assertEquals(new File(CommonUtils.getVideoFileDirPath(), "rec2_self.mp4").getPath(), kept.sdCardMediaPath);
		assertArrayEquals(peer, Files.readAllBytes(new File(kept.sdCardMediaPath1).toPath()));
		assertTrue(CommonUtils.isMediaExists(kept.sdCardThumbnailPath, "thumbnail"));
		// Once the pair is kept as call media, the pending recording is gone from the store.
		assertNull(store().getOneToOneRecording("rec2"));
	}

	private static List<DownloadDto> downloads() {
		return CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao().queryBuilder().list();
	}

	private static VideoRecordingDto recordingRow(String id) {
		return CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao().queryBuilder()
				.where(VideoRecordingDao.Properties.id.eq(id)).unique();
	}

	@Test
	public void aRecordingMissingOnTheServerLeavesNoDownloadBehind() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("x"), "Bob", "Lee");
		Backend.Account ann = signedIn("ann@mail.test", "Ann");
		OnetoOneCallRecording rec = new OnetoOneCallRecording(bob.id, 1, "rec3");
		rec.callId = "99";
		store().saveOneToOneRecording(rec);
		ackFromPeer("rec3", "rec3_remote.mp4");
		// The local recording row is keyed by the upload id and the signed-in user's id, e.g.
		// "rec3_" followed by Ann's id.
		String id = "rec3_" + ann.id;
		// The server never had rec3_remote.mp4, so the row stays "downloading" with no entry in
		// the download table and no file.
		assertTrue(device.runUntil(() -> recordingRow(id) != null && "downloading".equals(recordingRow(id).getStatus())
				&& downloads().stream().noneMatch(d -> id.equals(d.getDownloadId())), 5000));
		assertFalse(new File(recordingRow(id).getFilesLocal()).exists());
		assertNull(store().getLastUnreadRecentCallMedia("99"));
	}

	@Test
	public void downloadsWaitWhileALiveCallRunsAndFinishAfterIt() throws Exception {
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("x"), "Bob", "Lee");
		Backend.Account ann = signedIn("ann@mail.test", "Ann");
		OnetoOneCallRecording rec = new OnetoOneCallRecording(bob.id, 1, "rec4");
		store().saveOneToOneRecording(rec);
		byte[] peer = bytes("rec4_remote.mp4", 2);
		files.put("rec4_remote.mp4", peer);
		// Set before the ack so the download is queued while the call runs.
		OncamApplication.getInstance().setIsInOncamLiveCall(true);
		ackFromPeer("rec4", "rec4_remote.mp4");
		String id = "rec4_" + ann.id;
		assertTrue(device.runUntil(() -> downloads().stream().anyMatch(d -> id.equals(d.getDownloadId())), 20000));
		// Even after this further run the queued file is not written, because the live-call flag
		// holds the queue back.
		device.run(1000, false);
		File local = new File(recordingRow(id).getFilesLocal());
		assertFalse(local.exists());

		// a download cut off halfway in an earlier run continues from where it stopped
		File cut = new File(CommonUtils.getVideoFileDirPath(), "cut.mp4");
		// Half a file from an earlier run: the first 12000 bytes, the same 12000 given to its
		// paused download row below.
		Files.write(cut.toPath(), Arrays.copyOf(peer, 12000));
		CacheHelper.getInstance(device.app).getDownloadDao().insert(new DownloadDto(null, "cut", String.valueOf(ann.id),
				files.put("cut.mp4", peer), cut.getPath(), 12000L, 32000L, "pause", 1L));

		// Ending the call lets both the queued rec4 download and the paused cut.mp4 finish.
		OncamApplication.getInstance().setIsInOncamLiveCall(false);
		assertTrue(device.runUntil(() -> "downloaded".equals(recordingRow(id).getStatus()), 20000));
		assertArrayEquals(peer, Files.readAllBytes(local.toPath()));
		// The cut file grows to the full length, so it continued past its first 12000 bytes.
		assertTrue(device.runUntil(() -> cut.length() == peer.length, 20000));
		assertArrayEquals(peer, Files.readAllBytes(cut.toPath()));
	}

	@Test
	public void fullScreenPlayerPlaysTheVideoToItsEndAndClosesOnAMissingFile() throws Exception {
		signedIn("ann@mail.test", "Ann");
		video("oo.mkv", 2);
		// The intent names no file, yet deleting oo.mkv below makes the next player close, so the
		// player finds this file by itself.
		Activity player = device.open(new Intent(device.app, OncamVideoFilePlayerActivity.class));
		// After this run the two-second video is still playing; it must finish only at its end.
		device.run(1200, false);
		assertFalse(player.isFinishing());
		assertTrue(device.runUntil(player::isFinishing, 20000));

		new File(CommonUtils.getVideoFileDirPath(), "oo.mkv").delete();
		Activity broken = device.open(new Intent(device.app, OncamVideoFilePlayerActivity.class));
		assertTrue(device.runUntil(broken::isFinishing, 20000));
	}

	@Test
	public void sharedImageUploadCountsOnlyWhenServedBackAndFailsOnceAfterItsRetries() throws Exception {
		signedIn("ann@mail.test", "Ann");
		File image = new File(CommonUtils.getVideoFileDirPath(), "snap.png");
		// Random bytes written under an image name; only their round trip through the files stub
		// is checked.
		byte[] data = video("snap.png", 1);
		List<Object> results = new CopyOnWriteArrayList<Object>();
		// Each callback adds two entries, the event and then its result.
		UploadManager.getInstance().enqueue(ImageUploadTask.create("1", image, (key, event, result) -> {
			results.add(event);
			results.add(result);
		}));
		assertTrue(device.runUntil(() -> results.size() == 2, 20000));
		assertEquals(ImageUploadTask.STATUS_COMPLETED, results.get(0));
		assertEquals(files.url("snap.png"), "http://" + results.get(1));
		assertArrayEquals(data, files.get("snap.png"));

		results.clear();
		ImageUploadTask lost = ImageUploadTask.create("1", image, (key, event, result) -> results.add(event));
		// An endpoint that doesn't exist, so every try fails.
		lost.setEndpoint("no-such-endpoint");
		UploadManager.getInstance().enqueue(lost);
		assertTrue(device.runUntil(() -> results.size() == 1, 20000));
		// The extra run gives any further retry time to report, so exactly one STATUS_FAILED
		// proves the failure is reported once.
		device.run(500, false);
		assertEquals(Arrays.asList((Object) ImageUploadTask.STATUS_FAILED), results);
	}
}
