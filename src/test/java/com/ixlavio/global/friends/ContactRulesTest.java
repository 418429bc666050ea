package com.ixlavio.global.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.util.ContactSyncManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;
import stubs.liboncam.Social;

/** Reading the phone's contacts (grouping, number clean-up, order) and matching them to accounts. */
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
		assertEquals(Arrays.asList("Amy", "bob", "zed"), names);
		ContactInfo amy = loaded.get().get(0);
		assertEquals(Arrays.asList("5551234567", "5550001111", "amy@mail.test"), Arrays.asList(amy.mobilePhone1, amy.homePhone1, amy.email));
		assertEquals("+447700900123", loaded.get().get(2).mobilePhone1);
	}

	@Test
	public void contactsMatchRegisteredNumbersAndEmailsButNotTheBlocked() throws Exception {
		Backend.Account ann = account("ann", null);
		Backend.Account bob = account("bob", "15551112222");
		Backend.Account uk = account("uk", "447700900123");
		Backend.Account eve = account("eve", "15559998888");
		eve.phoneRegistered = false;
		Backend.Account dan = account("dan", "15553334444");
		Explore.get().block(dan.id, ann.id, true);
		String phones = "[{\"mobilePhones\":[\"5551112222\"]},{\"homePhones\":[\"07700900123\"]},"
				+ "{\"mobilePhones\":[\"5559998888\",\"+1 555 333 4444\"]},{\"emails\":[\" ANN@mail.test\"]}]";
		// without a calling code only full numbers match; Dan blocked Ann, Eve's number is not verified
		assertEquals(Arrays.asList(uk), Social.get().upload(ann.id, null, phones.replace("07700900123", "+447700900123")));
		assertEquals(Arrays.asList(bob, dan, ann), Social.get().upload(account("cat", null).id, "1", phones));
		assertEquals(Arrays.asList(uk, dan, ann), Social.get().upload(account("ian", null).id, "44", phones));
		assertTrue(Backend.get().rooms.follows(ann.id, uk.id));
	}

	private Backend.Account account(String name, String phone) throws Exception {
		Backend.Account a = Backend.get().createAccount(name + "@mail.test", hash("pw"), name, "X");
		a.phone = phone;
		a.phoneRegistered = phone != null;
		return a;
	}
}
