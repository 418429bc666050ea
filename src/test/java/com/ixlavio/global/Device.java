package com.ixlavio.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavio.global.service.OncamBackgroundService;
import com.ixlavio.global.ui.OncamSplash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xmlpull.v1.XmlPullParser;

import stubs.liboncam.Rooms;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of a run, as a device would do it: launches the app's launcher activity, runs
 * the main looper while the app's threads work, opens each activity the app starts, creates the
 * services it starts or binds, and finishes what the app finishes. It is the host, not the app.
 */
public final class Device {

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	/** Every activity intent the app started, in order. */
	public final List<Intent> started = new ArrayList<>();
	/** Which started activities the device opens; a test may hold some back. */
	public java.util.function.Predicate<Intent> opens = i -> true;
	/** The intent each open screen was started for a result with. */
	private final Map<Activity, Intent> forResult = new HashMap<>();
	/** Screens started through an IntentSender for a result (another app's, e.g. the store's buy screen). */
	private final Map<Activity, ShadowActivity.IntentSenderRequest> forSenderResult = new HashMap<>();
	private final java.util.Set<ShadowActivity.IntentSenderRequest> senderRequests = new java.util.HashSet<>();
	/** Any activity: its shadow reads the instrumentation's list of starts with their request codes. */
	private Activity first;
	/** The phone's contacts. */
	public final stubs.device.PhoneContacts contacts = Robolectric.setupContentProvider(stubs.device.PhoneContacts.class,
			android.provider.ContactsContract.AUTHORITY);

	public Device() {
		exitStatus = null;
		// A back camera (0) and a front camera (1).
		for (int facing : new int[] { android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK,
				android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			info.facing = facing;
			org.robolectric.shadows.ShadowCamera.addCameraInfo(facing == info.CAMERA_FACING_BACK ? 0 : 1, info);
		}
		grantInstallTimePermissions();
		// The device's media player plays any sound the app hands it (each taken as 3 s long).
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		// The call screen's camera views (BaseVideoCapture) were written for Android 6 and older,
		// whose TextureView ignores a background colour; later ones throw for apps that target them.
		new View(app);
		org.robolectric.util.ReflectionHelpers.setStaticField(View.class, "sTextureViewIgnoresDrawableSetters", true);
		bindable(OncamBackgroundService.class,
				new Intent("com.ixlavio.global.service.OncamService.BIND").setPackage(app.getPackageName()));
		// The store app's billing service.
		bindable(stubs.billing.PlayBilling.class,
				new Intent(stubs.billing.PlayBilling.BIND).setPackage(stubs.billing.PlayBilling.PACKAGE));
	}

	/**
	 * Installed, the app holds the manifest's install-time permissions: the platform's normal ones
	 * (by the protection levels of the platform's manifest) and those the app defines itself; its
	 * dangerous ones are asked for at run time.
	 */
	private void grantInstallTimePermissions() {
		String ns = "http://schemas.android.com/apk/res/android";
		try (XmlResourceParser platform = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			java.util.Set<String> installTime = new java.util.HashSet<>();
			for (PermissionInfo own : info.permissions) {
				installTime.add(own.name);
			}
			for (int e = platform.next(); e != XmlPullParser.END_DOCUMENT; e = platform.next()) {
				if (e == XmlPullParser.START_TAG && "permission".equals(platform.getName())
						&& (platform.getAttributeIntValue(ns, "protectionLevel", 0) & PermissionInfo.PROTECTION_MASK_BASE)
								== PermissionInfo.PROTECTION_NORMAL) {
					installTime.add(platform.getAttributeValue(ns, "name"));
				}
			}
			for (String permission : info.requestedPermissions) {
				if (installTime.contains(permission)) {
					shadowApp.grantPermissions(permission);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the service and hands its binder to whoever binds it with this intent. */
	public Service bindable(Class<? extends Service> cls, Intent bindIntent) {
		bindIntents.add(bindIntent);
		Service service = service(cls, bindIntent);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, cls),
				service.onBind(bindIntent));
		return service;
	}

	private Service service(Class<? extends Service> cls, Intent intent) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls, intent).create().get();
			services.put(cls, service);
		}
		return service;
	}

	/**
	 * Sends a broadcast as the system or another app would (a push service delivering a push),
	 * holding senderPermission (or none), to the receivers the app declares or registers; then
	 * runs until the app settles.
	 */
	public Device broadcast(Intent intent, String senderPermission) {
		// Robolectric registers the manifest's receivers without their filters' categories, so
		// the manifest is asked here, as the system would, and the categories are left off.
		boolean allowed = false;
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			String needed = ri.activityInfo.permission;
			allowed |= needed == null || needed.equals(senderPermission);
		}
		Intent sent = new Intent(intent);
		if (intent.getCategories() != null) {
			for (String category : intent.getCategories()) {
				sent.removeCategory(category);
			}
		}
		if (allowed) {
			app.sendBroadcast(sent);
		}
		return settle();
	}

	/** Launches the app from its launcher icon and runs until the app settles. */
	public Device launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			launch = new Intent(Intent.ACTION_MAIN).setClass(app, OncamSplash.class);
		}
		open(launch);
		return settle();
	}

	/** Opens the activity an intent names, as the system would on startActivity. */
	public Activity open(Intent intent) {
		Class<? extends Activity> cls = activityClass(intent);
		for (ActivityController<? extends Activity> c : screens) {
			Activity a = c.get();
			if (a.getClass() == cls && !a.isFinishing() && singleTop(a)
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				// The screens above it close, and it gets the intent.
				for (int j = screens.indexOf(c) + 1; j < screens.size(); j++) {
					screens.get(j).get().finish();
				}
				c.newIntent(intent);
				return a;
			}
		}
		// The screen that was on top pauses before the new one shows, as on a device.
		ActivityController<? extends Activity> below = top();
		if (below != null && paused.add(below.get())) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		screens.add(c);
		if (first == null) {
			first = c.get();
		}
		c.setup();
		return c.get();
	}

	/** SurfaceViews whose surface the display has made. */
	private final java.util.Set<View> shownSurfaces = new java.util.HashSet<>();

	/** Activities that are paused under another one. */
	private final java.util.Set<Activity> paused = new java.util.HashSet<>();

	private ActivityController<? extends Activity> top() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).get().isFinishing()) {
				return screens.get(i);
			}
		}
		return null;
	}

	private boolean singleTop(Activity a) {
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(a.getComponentName(), 0);
			return info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the intent opens one of the app's own activities (other apps are not installed here). */
	private boolean isOurs(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			return ri != null && app.getPackageName().equals(ri.activityInfo.packageName);
		}
		return app.getPackageName().equals(cn.getPackageName());
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		try {
			return (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the looper and the app's threads for up to 8 s of quiet, opening what the app starts. */
	public Device settle() {
		return run(8000, true);
	}

	/** Lets about ms of time pass (clock and threads), opening what the app starts meanwhile. */
	public Device run(long ms, boolean stopWhenQuiet) {
		long quiet = 0;
		for (long t = 0; t < ms; t += 20) {
			boolean busy = step();
			quiet = busy ? 0 : quiet + 20;
			if (stopWhenQuiet && quiet >= 1500) {
				break;
			}
		}
		return this;
	}

	/**
	 * Lets ms of the main looper's clock pass at once (timers, timeouts), then settles; what the
	 * engine has to tell the app so far reaches it first.
	 */
	public Device clock(long ms) {
		if (exitStatus == null) {
			Rooms.drain();
			idleFor(ms);
		}
		return settle();
	}

	/** Runs the main looper for ms; a System.exit the app reaches meanwhile ends only the app. */
	private void idleFor(long ms) {
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		} catch (RuntimeException e) {
			if (exitStatus == null) {
				throw e;
			}
		}
	}

	/** The status the app ended its process with (System.exit), once it has. */
	public static volatile Integer exitStatus;

	/** Thrown into the app's thread that calls System.exit: the host ends the app, not itself. */
	private static final class ProcessEnded extends SecurityException {
		ProcessEnded(int status) {
			super("process ended with " + status);
		}
	}

	/**
	 * From now until {@link #endExitWatch()}, a System.exit by the app's code ends only the app, as
	 * the system would end its process: the host records the status and the test goes on.
	 */
	@SuppressWarnings("removal")
	public Device watchExit() {
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith("com.ixlavio.global.")
							&& !e.getClassName().startsWith(Device.class.getName())) {
						exitStatus = status;
						throw new ProcessEnded(status);
					}
				}
			}
		});
		return this;
	}

	@SuppressWarnings("removal")
	public static void endExitWatch() {
		if (System.getSecurityManager() != null) {
			System.setSecurityManager(null);
		}
	}

	/** Runs as settle does until done holds (true) or about ms pass (false). */
	public boolean runUntil(java.util.function.BooleanSupplier done, long ms) {
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
			step();
		}
		return done.getAsBoolean();
	}

	private boolean step() {
		boolean busy = false;
		if (exitStatus != null) {
			return false;
		}
		idleFor(20);
		Intent next;
		while (exitStatus == null && (next = shadowApp.getNextStartedService()) != null) {
			busy = true;
			try {
				ComponentName cn = next.getComponent();
				if (cn == null) {
					ResolveInfo ri = app.getPackageManager().resolveService(next, 0);
					if (ri == null && bindIntents.stream().anyMatch(next::filterEquals)) {
						continue; // another app's service, bound: the host made it in bindable()
					}
					cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
				}
				Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
				service(cls, next).onStartCommand(next, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// A screen started through an IntentSender for a result (another app's, e.g. the store's buy screen).
		ActivityController<? extends Activity> asking = top();
		ShadowActivity.IntentSenderRequest senderRequest = asking == null ? null : shadowOf(asking.get()).getLastIntentSenderRequest();
		Intent senderIntent = senderRequest != null && senderRequests.add(senderRequest) && senderRequest.intentSender instanceof RoboIntentSender
				? shadowOf(((RoboIntentSender) senderRequest.intentSender).getPendingIntent()).getSavedIntent() : null;
		while ((next = shadowApp.getNextStartedActivity()) != null) {
			busy = true;
			started.add(next);
			ShadowActivity.IntentForResult request = first == null ? null : shadowOf(first).getNextStartedActivityForResult();
			if (exitStatus == null && opens.test(next) && isOurs(next)) {
				Activity a = open(next);
				if (request != null && request.requestCode >= 0) {
					forResult.put(a, next);
				} else if (senderIntent != null && senderIntent.filterEquals(next)) {
					forSenderResult.put(a, senderRequest);
				}
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
			if (c.get().isFinishing()) {
				busy = true;
				Activity a = c.get();
				if (!paused.remove(a)) {
					c.pause();
				}
				screens.remove(c);
				ActivityController<? extends Activity> top = top();
				Intent request = forResult.remove(a);
				if (request != null && top != null) {
					shadowOf(top.get()).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				ShadowActivity.IntentSenderRequest asked = forSenderResult.remove(a);
				if (asked != null && top != null) {
					shadowOf(top.get()).callOnActivityResult(asked.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				c.stop().destroy();
				// The screen that comes back on top resumes.
				if (top != null && paused.remove(top.get())) {
					top.resume();
				}
			}
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return busy;
	}

	/** Answers a request for a result to an activity of another app (e.g. the camera), as that app would. */
	public Device answer(Intent request, int resultCode, Intent data) {
		shadowOf(current()).receiveResult(request, resultCode, data);
		return settle();
	}

	/** The activity on top, the one the user sees. */
	public Activity current() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i).get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Gives each shown TextureView and SurfaceView of the screen that has none its surface, as the display does
	 * when it first draws one (Robolectric draws no hardware layers).
	 */
	public Device showSurfaces() {
		showSurfaces(current().getWindow().getDecorView());
		return this;
	}

	private void showSurfaces(View v) {
		if (v instanceof android.view.SurfaceView && v.isShown() && shownSurfaces.add(v)) {
			// a SurfaceView's holder tells its callbacks the display made its surface
			final android.view.SurfaceHolder fake = shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
			final android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
			android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[] { android.view.SurfaceHolder.class },
					(proxy, m, args) -> m.getName().equals("getSurface") ? surface : m.invoke(fake, args));
			for (android.view.SurfaceHolder.Callback c : new ArrayList<>(((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) fake).getCallbacks())) {
				c.surfaceCreated(holder);
				c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
			}
		}
		if (v instanceof android.view.TextureView && v.isShown()) {
			android.view.TextureView t = (android.view.TextureView) v;
			if (t.getSurfaceTexture() == null && t.getSurfaceTextureListener() != null) {
				android.graphics.SurfaceTexture st = new android.graphics.SurfaceTexture(0);
				t.setSurfaceTexture(st);
				t.getSurfaceTextureListener().onSurfaceTextureAvailable(st, Math.max(1, t.getWidth()), Math.max(1, t.getHeight()));
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				showSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** The screen's name, then each shown text, button and field, one a line. */
	public String describe() {
		Activity a = current();
		StringBuilder sb = new StringBuilder("screen: ").append(a == null ? "none" : a.getClass().getName()).append('\n');
		if (a != null) {
			describe(a.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString().trim();
			String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? "toggle"
					: v instanceof Button || v.isClickable() ? "button" : "text";
			if (text.length() > 0 || v instanceof EditText) {
				sb.append("  [").append(kind).append("] ").append(text).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), sb);
			}
		}
	}

	/** Draws the screen into a PNG file. */
	public File screenshot(String name) throws Exception {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
