package com.ixlavio.global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app in Robolectric the way a device would and prints the screen
 * that is showing, with a screenshot under target/. Not a test (surefire's patterns skip it);
 * run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		stubs.servers.FileServer.fresh();
		Device device = new Device().launch();
		System.out.println(device.describe());
		System.out.println("screenshot: " + device.screenshot("start").getPath());
	}
}
