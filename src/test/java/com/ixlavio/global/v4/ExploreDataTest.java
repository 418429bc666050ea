/*
 * Sets up a signed-in Ann and a stub backend with twelve live "Jam" events by Bob, one upcoming
 * and one replay by Ann, then checks what ContactDataSet's loaders return and what the search
 * content provider's URIs answer. Every loader reports through a callback built by callback(),
 * which puts its outcome on the shared answers queue. answer() then takes that outcome off the
 * queue, so each test calls one loader and reads its answer before calling the next. The checks
 * cover paging, filtering by kind and tag, ordering by views, and the provider's cursors.
 */
package com.ixlavio.global.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.EventInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet;
import com.ixlavio.global.ui.v4.dataset.OncamSearchProvider;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;

/** The explore data sets' paging and filter rules, and the search provider's queries. */
public class ExploreDataTest extends AppTest {

	/**
	 * Holds outcomes that the callbacks have put but answer() has not yet taken; the tests drain
	 * it after every loader call, so no more than one is waiting at a time.
	 */
	private final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<Object[]>(4);
	private ContactDataSet data;

	@Before
	public void signedInWithEvents() throws Exception {
		// Ann owns the upcoming and replay events, and Bob owns all twelve live ones.
		Backend.Account ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", hash("pw"), "Bob", "Roe");
		for (int i = 1; i <= 12; i++) {
			// i % 3 == 0 tags Jam 3, 6, 9 and 12 as "music" and the rest as "talk"; views equal i,
			// so Jam 12 has the most views of the live events.
			Explore.get().addEvent(bob.id, "Jam " + i, i % 3 == 0 ? "music" : "talk", Explore.LIVE).views = i;
		}
		Explore.get().addEvent(ann.id, "Gig tomorrow", "music", Explore.UPCOMING);
		// "musicals" also begins with "mus", which gives the suggestion test its second row; its
		// 100 views put it first among the top events.
		Explore.get().addEvent(ann.id, "Old show", "musicals", Explore.REPLAY).views = 100;
		device.opens = i -> false;
		device.launch();
		// Created from the running application instance after launch.
		data = ContactDataSet.create(OncamApplication.getInstance());
	}

	/**
	 * A result becomes a two-element array of results and args, and an error becomes a one-element
	 * array holding the exception, so answer() can tell them apart by the first element's type.
	 */
	private <V extends HTTPObject> ContactDataSet.SimpleDataCallback<V> callback() {
		return new ContactDataSet.SimpleDataCallback<V>() {
			@Override
			public void onResult(int requestID, V[] results, Object... args) {
				answers.add(new Object[] { results, args });
			}

			@Override
			public void onError(Exception ex) {
				answers.add(new Object[] { ex });
			}
		};
	}

	/**
	 * Waits up to five seconds; if nothing arrives, poll returns null and the test fails when it
	 * reads the first element.
	 */
	private Object[] answer() throws InterruptedException {
		Object[] a = answers.poll(5, TimeUnit.SECONDS);
		// An error outcome fails the test with the loader's exception as the cause.
		if (a[0] instanceof Exception) {
			throw new AssertionError((Exception) a[0]);
		}
		return a;
	}

	/**
	 * Joins the names of TopPeopleInfo or EventInfo results, each followed by ';'; an empty array
	 * gives "".
	 */
	private static String names(Object results) {
		StringBuilder sb = new StringBuilder();
		for (Object o : (Object[]) results) {
			sb.append(o instanceof TopPeopleInfo ? ((TopPeopleInfo) o).name : ((EventInfo) o).name).append(';');
		}
		return sb.toString();
	}

	@Test
	public void liveEventsComeInPagesOfTenThenPointAtTheUpcomingOnes() throws Exception {
		// Page 1 of the twelve live events holds ten.
		data.getLiveEvents(this.<TopPeopleInfo>callback(), 7, 1, "UTC", 1);
		Object[] page1 = answer();
		TopPeopleInfo[] first = (TopPeopleInfo[]) page1[0];
		assertEquals(10, first.length);
		assertEquals(1, first[9].type);
		assertArrayEquals(new Object[] { "live", 10 }, (Object[]) page1[1]);

		// Page 2 holds the remaining 12 − 10 = 2 events, and its args switch from "live" to
		// "upcoming", 0.
		data.getLiveEvents(this.<TopPeopleInfo>callback(), 7, 1, "UTC", 2);
		Object[] page2 = answer();
		assertEquals("Jam 11;Jam 12;", names(page2[0]));
		assertArrayEquals(new Object[] { "upcoming", 0 }, (Object[]) page2[1]);

		// A page past the end comes back empty, with the args still pointing at the upcoming
		// events.
		data.getLiveEvents(this.<TopPeopleInfo>callback(), 7, 1, "UTC", 3);
		Object[] page3 = answer();
		assertEquals(0, ((Object[]) page3[0]).length);
		assertArrayEquals(new Object[] { "upcoming", 0 }, (Object[]) page3[1]);
	}

	@Test
	public void topEventsLeaveOutUpcomingOnesAndComeMostViewedFirst() throws Exception {
		data.getTopEvents(this.<TopPeopleInfo>callback(), 3, "UTC", 1);
		Object[] top = answer();
		TopPeopleInfo[] events = (TopPeopleInfo[]) top[0];
		// 13 is 12 live plus 1 replay, with the upcoming "Gig tomorrow" left out; "Old show" (100
		// views) comes before Jam 12 (12 views).
		assertEquals(13, events.length);
		assertEquals("Old show", events[0].name);
		assertEquals("Jam 12", events[1].name);
		assertEquals("", ((Object[]) top[1])[1]);
	}

	@Test
	public void hashtagAndSearchLoadersKeepTheirKindOnly() throws Exception {
		// The tag "music" matches only the exact tag, not the "musicals" replay; the leading '#'
		// in "#music" is accepted too.
		data.getLiveHashtagEvents(this.<TopPeopleInfo>callback(), 4, "music");
		assertEquals("Jam 3;Jam 6;Jam 9;Jam 12;", names(answer()[0]));
		data.getUpcomingHashtagEvents(this.<TopPeopleInfo>callback(), 4, "#music");
		assertEquals("Gig tomorrow;", names(answer()[0]));
		// Case aside, "jam 1" picks out the four names that begin with "Jam 1".
		data.searchLiveEvents(this.<EventInfo>callback(), "jam 1");
		assertEquals("Jam 1;Jam 10;Jam 11;Jam 12;", names(answer()[0]));
		data.searchUpcomingEvents(this.<EventInfo>callback(), "nothing like it");
		assertEquals("", names(answer()[0]));
	}

	@Test
	public void searchSuggestionsAreTheHashtagsBegunOnceThreeLettersAreTyped() {
		// "search_suggest_query" is the path segment Android's search framework appends for
		// suggestion queries.
		Uri suggest = Uri.withAppendedPath(OncamSearchProvider.LOOKUP_URI, "search_suggest_query");
		// The typed text goes in as the only selection argument.
		Cursor c = device.app.getContentResolver().query(suggest, null, " ?", new String[] { "#mus" }, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// Column 1 holds the hashtag, column 2 the VIEW action, and column 3 the hashtag again.
		assertEquals("music", c.getString(1));
		assertEquals("android.intent.action.VIEW", c.getString(2));
		assertEquals("music", c.getString(3));
		c.moveToNext();
		assertEquals("musicals", c.getString(1));

		// Fewer than three letters, or letters that begin no tag, give a null cursor rather than
		// an empty one.
		assertNull(device.app.getContentResolver().query(suggest, null, " ?", new String[] { "mu" }, null));
		assertNull(device.app.getContentResolver().query(suggest, null, " ?", new String[] { "zzz" }, null));
		Cursor people = device.app.getContentResolver().query(OncamSearchProvider.PEOPLE_URI, null, null, null, null);
		assertEquals(0, people.getCount());
		assertArrayEquals(new String[] { "_id" }, people.getColumnNames());
		// The live URI with an id segment appended answers with four columns.
		Cursor live = device.app.getContentResolver().query(Uri.withAppendedPath(OncamSearchProvider.LIVE_URI, "5"), null, null, null, null);
		assertEquals(4, live.getColumnCount());
	}
}
