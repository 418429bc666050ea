/*
 * Checks how ContactSyncManager reads the phone's contacts. Several numbers and an e-mail of one
 * person merge into one ContactInfo, formatting is stripped from numbers with a leading plus kept,
 * and entries are ordered by first name. loadContacts reports through a callback, so the result is
 * caught in an AtomicReference and awaited.
 */
package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.util.ContactSyncManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Reading the phone's contacts (grouping, number clean-up, order). */
public class ContactRulesTest extends AppTest {

	@Test
	public void contactsAreGroupedCleanedAndSortedByName() {
		device.contacts.add("zed", "+44 7700 900123").add("Amy", "(555) 123-4567", "home 555 000 1111", "amy@mail.test")
				.add("bob", "bob@mail.test");
		AtomicReference<List<ContactInfo>> loaded = new AtomicReference<>();
		ContactSyncManager.INSTANCE.loadContacts(loaded::set, device.app);
		device.runUntil(() -> loaded.get() != null, 5000);
		List<String> names = new ArrayList<>();
		for (ContactInfo c : loaded.get()) {
			names.add(c.firstname);
		}
		// Expected first names in order: "Amy", "bob", "zed".
		assertEquals(Arrays.asList("Amy", "bob", "zed"), names);
		ContactInfo amy = loaded.get().get(0);
		// Amy's entries split by kind: "(555) 123-4567" becomes mobile 5551234567, "home 555 000
		// 1111" becomes home 5550001111, and the e-mail is kept as is.
		assertEquals(Arrays.asList("5551234567", "5550001111", "amy@mail.test"), Arrays.asList(amy.mobilePhone1, amy.homePhone1, amy.email));
		// "+44 7700 900123" keeps its plus and loses its spaces: "+447700900123".
		assertEquals("+447700900123", loaded.get().get(2).mobilePhone1);
	}
}
