package com.ixlavio.global.hub;

import com.ixlavio.global.AppTest;
import com.ixlavio.global.R;

import org.junit.Test;

public class ScratchTest extends AppTest {

	private void tap(int id) {
		device.current().findViewById(id).performClick();
		device.settle();
		System.out.println("=== after tap " + device.current().getResources().getResourceEntryName(id));
		System.out.println(device.describe());
	}

	@Test
	public void explore() throws Exception {
		stubs.liboncam.Backend.Account ann = storedUser("ann@mail.test", "secret1", "Ann", "Lee");
		stubs.liboncam.Backend.Account bob = stubs.liboncam.Backend.get().createAccount("bob@mail.test", hash("x"), "Bob", "Ray");
		device.launch();
		stubs.liboncam.Backend.get().rooms.join(bob.toUserInfo(), stubs.liboncam.Backend.get().rooms.roomOf(ann.id).id, ann.id, false);
		device.settle();
		System.out.println("stage " + stubs.liboncam.Backend.get().rooms.roomOf(ann.id).publishers);
		device.current().onBackPressed();
		device.settle();
		System.out.println(device.describe());
		tap(R.id.menuImageView);
		device.current().onBackPressed(); device.settle();
		tap(R.id.viewersImageView);
		device.current().onBackPressed(); device.settle();
		tap(R.id.settingImageView);
		device.current().onBackPressed(); device.settle();
		tap(R.id.chatImageView);
		((android.widget.EditText) device.current().findViewById(R.id.editTextOverlay)).setText("hello all");
		tap(R.id.cancelAndClose);
		tap(R.id.invite_to_join_call_imageView);
	}
}
