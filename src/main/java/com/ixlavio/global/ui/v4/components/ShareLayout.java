/*
 * Builds the pre-live panel in code: a title, the description field, a hidden row of three network
 * toggles, and three buttons, each bound to one option constant. A button hides the panel and then
 * reports its option to optionListener. Checking a toggle starts an authorisation check with that
 * network's helper, passing a ToggleAuthCallback that unchecks the toggle on a non-zero result.
 * setPublicMode must run before enablePublicSharing, because enablePublicSharing reads the flag
 * only at the moment it is called and does nothing otherwise.
 */
package com.ixlavio.global.ui.v4.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlavio.global.R;
import com.ixlavio.global.model.Settings;
import com.ixlavio.global.ui.v4.FacebookHelper;
import com.ixlavio.global.ui.v4.TwitterHelper;
import com.ixlavio.global.ui.v4.YoutubeHelper;
import com.ixlavio.global.util.AuthHelper;
import com.ixlavio.global.util.Log;

/**
 * Panel the host of a live call sees before going live: a description of the call (EditText
 * R.id.call_description), the outside networks to share it to, and three choices reported to
 * optionListener: 0 go live with the description, 1 skip the description, 2 close the call.
 * Sharing toggles are offered only in public mode and once enablePublicSharing is called; a
 * network that is not authorised switches its toggle back off.
 */
public class ShareLayout extends LinearLayout {

	private static final String TAG = ShareLayout.class.getSimpleName();

	public static final int OPTION_GO_LIVE = 0;
	public static final int OPTION_SKIP = 1;
	public static final int OPTION_CLOSE = 2;

	public interface OptionListener {
		void onOptionSelected(int option);
	}

	public OptionListener optionListener;
	public FacebookHelper facebookHandler;

	private EditText descriptionInput;
	private ToggleButton facebookToggle;
	private ToggleButton twitterToggle;
	private ToggleButton youtubeToggle;
	private View sharingRow;
	private boolean publicMode = false;
	private int hostUserId = 0;

	public ShareLayout(Context context) {
		super(context);
		init(context);
	}

	public ShareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Twelve density-independent pixels converted with the screen density, e.g. 24 px at
		// density 2.0; the int cast truncates any fraction.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		TextView title = new TextView(context);
		title.setText(R.string.v4x_share_title);
		addView(title);

		descriptionInput = new EditText(context);
		descriptionInput.setId(R.id.call_description);
		descriptionInput.setHint(R.string.v4x_share_description_hint);
		descriptionInput.setSingleLine(true);
		addView(descriptionInput, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout toggles = new LinearLayout(context);
		toggles.setOrientation(HORIZONTAL);
		facebookToggle = toggle(context, toggles, "Facebook");
		twitterToggle = toggle(context, toggles, "Twitter");
		youtubeToggle = toggle(context, toggles, "YouTube");
		sharingRow = toggles;
		// GONE, not INVISIBLE, so the hidden row takes no space between the field and the buttons.
		sharingRow.setVisibility(View.GONE);
		addView(toggles);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		button(context, buttons, R.string.v4x_share_go, OPTION_GO_LIVE);
		button(context, buttons, R.string.v4x_share_skip, OPTION_SKIP);
		button(context, buttons, R.string.cancel, OPTION_CLOSE);
		addView(buttons);

		// Only a change to checked starts a check. The Facebook helper is created on first use and
		// then kept in the public facebookHandler field, so a caller may set its own beforehand;
		// Twitter and YouTube get a new helper on every check.
		facebookToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				if (!isChecked) return;
				if (facebookHandler == null) facebookHandler = new FacebookHelper();
				// activity() gives null when the view's context is not an Activity, and that value
				// is handed to the helper as it is.
				facebookHandler.checkAuthorisation(activity(), false, new ToggleAuthCallback(b));
			}
		});
		twitterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				if (isChecked) new TwitterHelper().checkAuthorisation(activity(), false, new ToggleAuthCallback(b));
			}
		});
		youtubeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				if (isChecked) new YoutubeHelper().checkAuthorisation(activity(), false, new ToggleAuthCallback(b));
			}
		});
	}

	private Activity activity() {
		return getContext() instanceof Activity ? (Activity) getContext() : null;
	}

	private ToggleButton toggle(Context context, ViewGroup parent, String name) {
		ToggleButton t = new ToggleButton(context);
		t.setTextOn(name);
		// The same label in both states, so on or off shows only through the toggle's own checked
		// look.
		t.setTextOff(name);
		t.setChecked(false);
		parent.addView(t);
		return t;
	}

	private void button(Context context, ViewGroup parent, int label, final int option) {
		Button b = new Button(context);
		b.setText(label);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "option " + option);
				// The panel hides itself before the listener runs, so a listener that wants it
				// back can call show().
				setVisibility(View.INVISIBLE);
				if (optionListener != null) optionListener.onOptionSelected(option);
			}
		});
		parent.addView(b);
	}

	/** Switches the toggle back off when its network did not authorise. */
	private static class ToggleAuthCallback implements AuthHelper.AuthCallback {
		private final CompoundButton toggle;

		ToggleAuthCallback(CompoundButton toggle) {
			this.toggle = toggle;
		}

		@Override
		public void onAuthResult(int type, int result) {
			// Any non-zero result counts as not authorised; 0 leaves the toggle checked.
			// Unchecking fires the toggle's change listener with false, which returns without a
			// new check.
			if (result != 0) toggle.setChecked(false);
		}
	}

	public String getCallDescription() {
		// Trimmed, so a description of spaces only comes back as an empty string.
		return descriptionInput.getText().toString().trim();
	}

	public void setCallDescription(String description) {
		descriptionInput.setText(description);
		// Moves the cursor after the new text.
		descriptionInput.setSelection(descriptionInput.getText().length());
	}

	/** 0 when the local user hosts the call, else the host's user id. */
	public void setHostUserId(int hostUserId) {
		this.hostUserId = hostUserId;
	}

	public void setPublicMode() {
		publicMode = true;
	}

	/** Shows the sharing toggles (public calls only). */
	public void enablePublicSharing() {
		if (publicMode) sharingRow.setVisibility(View.VISIBLE);
	}

	/** Presets the sharing toggles from the user's recording share settings. */
	public void setLocalUserSettings(Settings settings) {
		if (settings == null) return;
		// Setting a toggle to true here fires its change listener, so each preset network starts
		// an authorisation check just as a tap would.
		facebookToggle.setChecked(settings.videoRecordingFBPost);
		twitterToggle.setChecked(settings.videoRecordingTWTPost);
		youtubeToggle.setChecked(settings.videoRecordingYTPost);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		// bringToFront places the panel above its siblings in the parent, so it is not hidden
		// behind the call views.
		bringToFront();
	}
}
