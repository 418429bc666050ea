/*
 * Sends pictures and voice notes from Ann's app over a real XMPP server and reads them back on
 * Bob's phone. snapSelfie plays the camera by writing a JPEG where the capture intent asks and
 * answering it. share ticks a recipient in the popup that follows, and bobsPhone.next waits for
 * the matching packet. The bytes stored in files, looked up by the last path segment of the
 * message body, are then compared with what was snapped. The group test also joins Bob's private
 * group by pass code and checks that audio travels in both directions.
 */
package com.ixlavio.global.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.ui.v4.OncamMainActivity;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Pictures and voice notes: a selfie shared with Bob; a voice note and a selfie in Bob's group. */
public class ChatMediaTest extends ChatSteps {

	/** Ann snaps a selfie from the plus menu; the camera answers with this picture. */
	private byte[] snapSelfie() throws Exception {
		tap(R.id.plusMenuImageView);
		ListView items = (ListView) view(R.id.plusMenuItemListView);
		// Position 6, the seventh plus-menu item, is clicked; getView builds that row so the click
		// has a view to pass.
		items.performItemClick(items.getAdapter().getView(6, null, items), 6, 6);
		device.settle();
		Intent capture = device.started.get(device.started.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// An 80 by 60 green bitmap at JPEG quality 90; the same bytes are written to the camera's
		// output file and returned, so the test can compare the upload byte for byte.
		Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The output path comes from the EXTRA_OUTPUT uri of the capture intent. Its parent
		// folders are made first because nothing else creates them, and the write would fail
		// without them.
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			f.write(jpeg.toByteArray());
		}
		// The answer carries RESULT_OK but no data intent, so the picture can only reach the app
		// through the output file.
		device.answer(capture, Activity.RESULT_OK, null);
		return jpeg.toByteArray();
	}

	/** Checks the recipient in the share popup the picture brought up, and sends. */
	private void share(String name) {
		// The recipient list is sought in the whole window of the current screen, since the share
		// popup is not reached by id.
		ListView recipients = popupList(device.current().getWindow().getDecorView());
		for (int i = 0; i < recipients.getCount(); i++) {
			// Names are matched on each item's toString, and every matching row is clicked.
			if (name.equals(recipients.getItemAtPosition(i).toString())) {
				recipients.performItemClick(null, i, i);
			}
		}
		tap(withText("Send"));
	}

	/**
	 * Depth-first search for the first ListView in multiple-choice mode; it returns null when
	 * there is none, and the loop ends at once for views that are not groups.
	 */
	private static ListView popupList(View v) {
		if (v instanceof ListView && ((ListView) v).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = popupList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void annSendsBobASelfie() throws Exception {
		withBob();
		byte[] picture = snapSelfie();
		share("Bob Ray");
		Message image = (Message) bobsPhone.next(p -> p instanceof Message && "image".equals(((Message) p).getProperty("subtype")));
		assertEquals(ann.id + "@xmpp.service.example", image.getFrom().replaceAll("/.*", ""));
		assertArrayEquals(picture, files.get(image.getBody().replaceAll(".*/", "")));
	}
	@Test
	public void annSendsHikersAVoiceNoteAndASelfie() throws Exception {
		OncamMainActivity main = withBob();
		joinByPassCode(main, bobsPrivateGroup("Hikers"), "Hikers");
		holdMic();
		Message voice = (Message) bobsPhone.next(p -> p instanceof Message && "audio".equals(((Message) p).getProperty("subtype")));
		assertEquals(Message.Type.groupchat, voice.getType());
		// The voice note body is JSON whose url names the uploaded file, and that file must hold
		// 2000 bytes after the three-second hold.
		assertEquals(2000, files.get(new JSONObject(voice.getBody()).getString("url").replaceAll(".*/", "")).length);

		// Bob's voice note comes and is fetched
		Message bobsNote = new Message(voice.getFrom().replaceAll("/.*", ""), Message.Type.groupchat);
		// Bob's note is 3000 bytes put in files; the value files.put returns becomes the url, and
		// the test waits until the second row is downloaded.
		bobsNote.setBody(new JSONObject().put("url", files.put("bob.m4a", new byte[3000])).put("duration", "4").toString());
		bobsNote.setProperty("subtype", "audio");
		bobsPhone.connection.sendPacket(bobsNote);
		ListView list = (ListView) view(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2 && ((ConversationMessage) list.getAdapter().getItem(1)).isDownloaded());

		// back on the main screen, a selfie to the group is said in its room
		device.current().finish();
		// The current screen is finished, then each screen after it, until the main screen is on
		// top again.
		device.settle();
		while (!(device.current() instanceof OncamMainActivity)) {
			device.current().finish();
			device.settle();
		}
		// The calls page is selected before the selfie, so sharing starts from there; the image
		// must go out as a groupchat message.
		main.viewPager.setCurrentItem(OncamMainActivity.PAGE_CALLS);
		device.settle();
		byte[] picture = snapSelfie();
		share("Hikers");
		Message image = (Message) bobsPhone.next(p -> p instanceof Message && "image".equals(((Message) p).getProperty("subtype")));
		assertEquals(Message.Type.groupchat, image.getType());
		assertArrayEquals(picture, files.get(image.getBody().replaceAll(".*/", "")));
	}
}
