package com.ixlavio.global;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.ContactCache;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.usercache.YoutubeVideoDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.NotificationBadgeStore;
import com.ixlavio.global.util.TaskExecutor;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.liboncam.Backend;
import stubs.servers.FileServer;
import stubs.servers.YoutubeServer;

/** Base of the app's tests: a fresh server stand-in and a device to run the app on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Device device;
	/** The file server the backend's configuration points at (uploads, downloads). */
	protected FileServer files;
	/** The YouTube Data API server the backend's configuration points at (searches). */
	protected YoutubeServer youtube;

	@Before
	public void freshDevice() throws Exception {
		Backend.reset();
		files = FileServer.fresh();
		youtube = YoutubeServer.fresh();
		// A new process: the app's databases and contact cache from an earlier test are not kept.
		ReflectionHelpers.setStaticField(CacheHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(ContactCache.class, "instance", null);
		ReflectionHelpers.setField(com.ixlavio.global.util.ContactSyncManager.INSTANCE, "contacts", null);
		ReflectionHelpers.setStaticField(YoutubeVideoDao.class, "instance", null);
		ReflectionHelpers.setStaticField(CommonUtils.class, "chinaLocaleToKeep", null);
		device = new Device();
	}

	/**
	 * The app's process ends with the test: a connect under way ends first (XmppManager's connects
	 * hold its lock; closed under one, its failed login would spill into the next test), then its
	 * XMPP connection closes without asking for a reconnect (which would run on into the next test),
	 * its ping timer stops, and its roster and friends go (the next login would merge that roster as
	 * the one it had before).
	 */
	@After
	public void endProcess() {
		Device.endExitWatch();
		XmppManager xmpp = ReflectionHelpers.getStaticField(XmppManager.class, "instance");
		if (xmpp == null) {
			return;
		}
		synchronized (xmpp) {
			XMPPConnection connection = ReflectionHelpers.getField(xmpp, "connection");
			if (connection != null) {
				ConnectionListener listener = ReflectionHelpers.getField(xmpp, "connectionListener");
				connection.removeConnectionListener(listener);
				connection.disconnect();
			}
			Timer ping = ReflectionHelpers.getField(xmpp, "pingTimer");
			if (ping != null) {
				ping.cancel();
			}
			ReflectionHelpers.setField(xmpp, "roster", null);
			xmpp.getPeopleList().clear();
		}
		// What its XMPP thread and task executor still hold runs now, not in the next test, where a
		// friends store would make the new contact cache with this app's context (its broadcasts
		// then reach no screen); what they post to the main thread goes with this test's looper.
		drain(AsyncNetworkThread.getInstance("_xmpp")::post);
		drain(TaskExecutor.getInstance()::execute);
	}

	private static void drain(java.util.function.Consumer<Runnable> worker) {
		CountDownLatch done = new CountDownLatch(1);
		worker.accept(done::countDown);
		try {
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The password hash the app sends for a password (SHA-256, hex). */
	protected static String hash(String password) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Whether the middle of a picture is red, as the tests' photos are taken (JPEG keeps it near 0xff0000). */
	protected static boolean redInTheMiddle(Bitmap picture) {
		int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}

	/** An account on the server that the app has stored as its signed-in user, as after a sign-in. */
	protected Backend.Account storedUser(String email, String password, String first, String last) throws Exception {
		Backend.Account a = Backend.get().createAccount(email, hash(password), first, last);
		new NotificationBadgeStore(RuntimeEnvironment.getApplication()).update(a.toUserInfo());
		return a;
	}

	/** Whether the owner's contact cache (which the friend lists read) holds the friend. */
	protected boolean inContactCache(Backend.Account owner, Backend.Account friend) {
		return !CacheHelper.getInstance(device.app).getUserContactDao().queryBuilder().where(
				UserContactDao.Properties.ContactOwner.eq(String.valueOf(owner.id)), UserContactDao.Properties.Section.eq("1"),
				UserContactDao.Properties.UserId.eq(String.valueOf(friend.id))).list().isEmpty();
	}
}
