package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.fragments.RecordedVideosFragment;
import com.ixlavio.global.ui.v5.view.AutoRecordingPlayerView;

import org.junit.Test;

import java.util.Random;

import stubs.liboncam.ShadowOncamVideoFilePlayer;
import stubs.liboncam.XmppServer;

/** Watching one's auto recordings from the hub: the server's list, their download, playback. */
public class WatchRecordingsTest extends LiveTest {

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

	@Test
	public void recentIconListsTheServersRecordingsAndPlaysOne() throws Exception {
		landAsAnn();
		String callId = "501" + System.currentTimeMillis();
		XmppServer.autoRecording(ann.id, callId, ann.id, files.put(callId + ".mp4", bytes(callId, 2)), 2);
		back();
		tap(R.id.recentImageView);
		assertTrue(shown() instanceof RecordedVideosFragment);
		await(() -> list().getChildCount() == 1);
		assertTrue(device.describe().contains("Ann Lee"));
		tap(list().getChildAt(0).findViewById(R.id.playImageView));
		await(() -> media().getChildCount() == 1);
		assertTrue(media().getChildAt(0) instanceof AutoRecordingPlayerView);
		await(() -> media().getChildCount() == 0);
	}
}
