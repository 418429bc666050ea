package com.ixlavio.global.livechat;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.util.xmpp.CommandQueueManager;
import com.ixlavio.global.util.xmpp.RosterPaginationManager;
import com.ixlavio.global.v4.MainScreenSteps;
import com.ixlavio.global.ui.OncamLiveChat;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import stubs.liboncam.Backend;

public class ExploreTest extends MainScreenSteps {
	@Test
	public void explore() throws Exception {
		mainScreen();
		CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(4002);
		device.runUntil(() -> XmppManager.getInstance().isLoggedIn() && RosterPaginationManager.getInstance().isRosterReady(), 20000);
		System.out.println("XMPP " + XmppManager.getInstance().isLoggedIn());
		ViewGroup root = (ViewGroup) view(com.ixlavio.global.R.id.popupLayout);
		View fab = root.getChildAt(root.getChildCount() - 1);
		ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("target/explore.log"));
		fab.performClick();
		device.settle();
		System.out.println("CURRENT " + device.describe());
		withText("Go live").performClick();
		device.run(3000, false);
		System.out.println("ROOM " + Backend.get().rooms.roomOf(ann.id));
		System.out.println("CURRENT2 " + device.describe());
		device.run(15000, false);
		System.out.println("CURRENT3 " + device.describe());
		device.screenshot("livechat");
	}
}
