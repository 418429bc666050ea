package com.ixlavio.global.hub;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;

import stubs.liboncam.Backend;
import stubs.liboncam.Rooms;

/** Base of the live hub's tests: a signed-in user on the hub, and the steps a user takes there. */
abstract class LiveTest extends AppTest {

	protected Backend.Account ann;
	protected Backend.Account bob;

	/** Ann, signed in, lands on the hub; Bob (another device) joins her room when asked. */
	protected OncamGoLive landAsAnn() throws Exception {
		ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		device.launch();
		await(() -> annsRoom() != null && CallManager.getInstance().isCallConnected());
		return (OncamGoLive) device.current();
	}

	protected Rooms.Room annsRoom() {
		return Backend.get().rooms.roomOf(ann.id);
	}

	protected Backend.Account bobJoins() throws Exception {
		bob = Backend.get().createAccount("bob@mail.test", hash("secret2"), "Bob", "Ray");
		Backend.get().rooms.join(bob.toUserInfo(), annsRoom().id, ann.id, false);
		device.settle();
		return bob;
	}

	protected void tap(int id) {
		tap(device.current().findViewById(id));
	}

	protected void tap(View v) {
		assertTrue(v.isShown());
		v.performClick();
		idle();
	}

	/** Runs the device until the condition holds (the app's threads and the engine work meanwhile). */
	protected void await(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			device.run(100, false);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Lets a second and a half pass while the app's threads and the engine work. */
	protected void idle() {
		device.run(1500, false);
	}

	protected void back() {
		device.current().onBackPressed();
		idle();
	}

	/** The row of the shown list whose name is this. */
	protected View row(String name) {
		ListView list = (ListView) shown().getView().findViewById(R.id.listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.fullNameTextView);
			if (text != null && text.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	protected Fragment shown() {
		return ((OncamGoLive) device.current()).getSupportFragmentManager().findFragmentById(R.id.gotoliveFrameLayout);
	}

	protected OncamGoLive hub() {
		return (OncamGoLive) device.current();
	}
}
