package com.ixlavio.global;

import android.widget.ListView;

import com.ixlavio.global.v4.MainScreenSteps;

import org.junit.Test;

import stubs.liboncam.Backend;
import stubs.liboncam.Explore;

public class ProbeTest extends MainScreenSteps {
	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		mainScreen();
		Backend.Account bob = Backend.get().createAccount("bob@mail.test", "x", "Bob", "Roe");
		Backend.Account cy = Backend.get().createAccount("cy@mail.test", "x", "Cy", "Poe");
		Explore.get().block(ann.id, bob.id, true);
		Explore.get().block(ann.id, cy.id, true);
		Explore.get().set(ann.id, "notify_when_people_follow_me", false);
		tap(R.id.settingsProfileOption);
		System.out.println(device.describe());
		tap(R.id.v4_oncam_settings_notification_when_people_i_follow_go_on_checkbox);
		System.out.println("SETTING " + Explore.get().setting(ann.id, "notify_when_people_follow_go_on"));
		tap(R.id.v4_oncam_settings_block_unblock_layout);
		System.out.println(device.describe());
		ListView l = (ListView) view(R.id.v4m_blocked_list);
		tap(l.getChildAt(0).findViewById(R.id.v4m_unblock_button));
		System.out.println(device.describe());
	}
}
