/*
 * Drives the v4 main screen's plus menu into the older YouTube search screens and checks what they
 * list and which call a picked video starts. The helpers openSearch, titles, pick and lastCall are
 * the shared steps. Each tap or click is followed by device.settle so the next assertion sees its
 * result. Opening OncamLiveChat is refused through device.opens, so a pick only records the
 * started intent and the test stays on the search screens.
 */
package com.ixlavio.global.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.VideoItem;
import com.ixlavio.global.Youtube.ui.YoutubeSearchActivity;
import com.ixlavio.global.Youtube.ui.YoutubeVideoList;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.v4.MainScreenSteps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The v4 main screen's "Watch videos with friends": the older search screens and their recent videos. */
public class OlderSearchTest extends MainScreenSteps {

	private void openSearch() {
		tap(R.id.plusMenuImageView);
		ListView items = (ListView) view(R.id.plusMenuItemListView);
		// Position 4 is the plus-menu row that opens YoutubeSearchActivity, as the assertion below
		// checks; performItemClick needs a row view, so one is built from the adapter.
		items.performItemClick(items.getAdapter().getView(4, null, items), 4, 4);
		device.settle();
		assertTrue(device.current() instanceof YoutubeSearchActivity);
	}

	private List<String> titles(int list) {
		ListView l = (ListView) view(list);
		List<String> titles = new ArrayList<>();
		// A list with no adapter yet yields an empty list instead of throwing.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			titles.add(((VideoItem) l.getAdapter().getItem(i)).Title);
		}
		return titles;
	}

	private void pick(int list, int position) {
		ListView l = (ListView) view(list);
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
		device.settle();
	}

	private Intent lastCall() {
		Intent call = startedFor(OncamLiveChat.class);
		// Clearing the recorded starts means the next lastCall sees only the call started by the
		// next pick, not this one.
		device.started.clear();
		return call;
	}

	@Test
	public void picksAVideoFromTheSearchThenFromTheRecentOnes() throws Exception {
		mainScreen();
		device.opens = i -> !i.getComponent().getClassName().equals(OncamLiveChat.class.getName());
		openSearch();
		((EditText) view(R.id.youtubesearch)).setText("guitar");
		device.settle();
		assertEquals(Arrays.asList("Morning guitar lesson"), titles(R.id.youtubevideolist));
		pick(R.id.youtubevideolist, 0);
		assertTrue(device.current() instanceof YoutubeVideoList);
		assertEquals("Morning guitar lesson", ((android.widget.TextView) view(R.id.youtubevideotitle)).getText().toString());
		// The detail screen's rendered text must show the video's view count.
		assertTrue(device.describe().contains("40210 views"));
		pick(R.id.youtubevideoslist, 0);
		Intent call = lastCall();
		assertEquals("Zr5nHw7eBd3", call.getStringExtra("youtube_video_id"));
		assertEquals("Morning guitar lesson", call.getStringExtra("youtube_video_title"));

		openSearch();
		// On reopening, the video just played is the only recent one.
		assertEquals(Arrays.asList("Morning guitar lesson"), titles(R.id.recentvideolistview));
		pick(R.id.recentvideolistview, 0);
		assertEquals("Zr5nHw7eBd3", lastCall().getStringExtra("youtube_video_id"));

		// A typed search does not change which video a recent row plays.
		openSearch();
		((EditText) view(R.id.youtubesearch)).setText("piano");
		device.settle();
		assertEquals(Arrays.asList("Cat plays the piano", "Piano sonata, live"), titles(R.id.youtubevideolist));
		// Row 0 of the recent list still plays the first video, not the first "piano" result now
		// shown above it.
		pick(R.id.recentvideolistview, 0);
		assertEquals("Zr5nHw7eBd3", lastCall().getStringExtra("youtube_video_id"));
	}

	@Test
	public void searchesYoukuWithAChineseSim() throws Exception {
		// This is set before mainScreen launches the app. With a "cn" SIM country, the search
		// field's hint below names youku.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("cn");
		mainScreen();
		device.opens = i -> !i.getComponent().getClassName().equals(OncamLiveChat.class.getName());
		openSearch();
		EditText search = (EditText) view(R.id.youtubesearch);
		assertEquals("Search youku videos", search.getHint().toString());
		search.setText("piano");
		device.settle();
		assertEquals(Arrays.asList("Cat plays the piano", "Piano sonata, live"), titles(R.id.youtubevideolist));
		// Position 1 is "Piano sonata, live", whose detail shows 230900 views.
		pick(R.id.youtubevideolist, 1);
		assertTrue(device.current() instanceof YoutubeVideoList);
		assertTrue(device.describe().contains("230900 views"));
		pick(R.id.youtubevideoslist, 0);
		assertEquals("Piano sonata, live", lastCall().getStringExtra("youtube_video_title"));
	}
}
