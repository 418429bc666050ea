/*
 * Runs the chat overlay inside the OncamGoLive activity: the constructor finds the views under
 * chat_overlay_layout, wires the click, editor and text listeners, binds the chat list adapter,
 * and then builds the emoji popup. show and hide switch the overlay's visibility and tell the
 * activity to update its bottom bar or refresh chat. Typing sets a tag on the bottom button, and
 * that tag decides whether a tap sends or only closes the keyboard and popup. A layout watcher
 * tracks whether the keyboard is up and keeps the input bar just above it. Emoji taps are written
 * into the input at the cursor.
 */
package com.ixlavio.global.ui.v5.components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.fragments.OncamLiveChatDialogFragment;
import com.ixlavio.global.ui.v5.signin.KeyboardVisibilityListener;
import com.ixlavio.global.util.UiUtils;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class ChatOverlay {
	protected EmojiconsPopup emojiPopup;
	private RelativeLayout bottomBar;
	private EmojiconEditText messageInput;
	private ListView chatList;
	private TextView cancelButton;
	private ImageView closeButton;
	private ImageView suggestionView;
	private View overlayLayout;
	private ImageView smileButton;
	private BaseAdapter adapter;
	private OncamGoLive activity;
	/**
	 * Set by KeyboardLayoutWatcher's shown and hidden callbacks and read by ToggleClickListener,
	 * so it is only as current as the last keyboard notification.
	 */
	private boolean keyboardVisible;
	/**
	 * Used only to delay the focus request after the keyboard appears.
	 */
	Handler handler = new Handler();

	class CloseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (emojiPopup != null)
			{
				if (emojiPopup.isShowing())
				{
					emojiPopup.dismiss();
				}
			}

			// The emoji popup is dismissed first, so it does not stay on screen over a hidden
			// overlay.
			hide();
		}
	}

	/**
	 * Actual show of the overlay
	 */
	public void show()
	{
		if (overlayLayout != null)
		{
			overlayLayout.setVisibility(View.VISIBLE);
			onShown();
		}
		
		// These activity calls run even when overlayLayout is null.
		activity.updateBottomBar(true);
		activity.hideBottomList();
	}
	
	public void clearInput() {
		if (messageInput != null) {
			messageInput.setText("");
		}
	}

	/**
	 * Actual hide of the overlay
	 */
	public void hide()
	{
		// The keyboard is hidden while the input still exists and has focus; then the view goes
		// GONE, focus is cleared, and the activity refreshes its chat.
		if (messageInput != null)
		{
			UiUtils.hideSoftKeyboard(activity, messageInput);
		}

		if (overlayLayout != null)
		{
			overlayLayout.setVisibility(View.GONE);
		}

		if (messageInput != null)
		{
			messageInput.clearFocus();
		}

		activity.onChatRefresh();
	}

	/**
	 * Whether currently the overlay is shown
	 */
	public boolean isShowing()
	{
		return overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE;
	}
	
	
	class EditorActionHandler implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME actions may pass a null event, so a hardware Enter is checked only when an event
			// exists; returning true consumes the action.
			if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				sendMessage();
				return true;
			}
			return false;
		}
	}
	
	private void sendMessage() {
		// The activity gets the EditText itself, not its text, then the list is refreshed and
		// scrolled so the new message is in view.
		activity.sendChat(messageInput);
		activity.onChatRefresh();
		activity.updateBottomBar(true);
		scrollToBottom();
	}	

	class SendCancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Object tag = cancelButton.getTag();
			// Tag 1 is set by InputTextWatcher when the input has text; a null or 0 tag means the
			// button acts as Cancel.
			if(tag != null && tag instanceof Integer && ((Integer)tag).intValue() == 1) {
				// Send the message
				sendMessage();
			} else {
				// Hide the keyboard
				if (messageInput != null) {
					UiUtils.hideSoftKeyboard(activity, messageInput);
				}

				// hide the emoji popup.
				if (emojiPopup != null) {
					if (emojiPopup.isShowing()) {
						emojiPopup.dismiss();
					}
				}

			}
		}
	}

	class ToggleClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!keyboardVisible)
			{
				if (messageInput.isEnabled())
				{
					onShown();
				}
			}
		}
	}
	class InputTextWatcher implements TextWatcher
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (s.length() > 0)
			{
				// The Integer tag pairs with the label: 1 with Send, 0 with Cancel, and
				// SendCancelClickListener reads it on each click.
				cancelButton.setTag(new Integer(1));
				cancelButton.setText(R.string.send);
			}
			else
			{
				cancelButton.setText(R.string.cancel);
				cancelButton.setTag(new Integer(0));
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
	}

	public View getOverlayLayout()
	{
		return overlayLayout;
	}

	public void onShown()
	{

	}

	/**
	 * initViews must run first, because attachEmojiPopup uses messageInput and smileButton, which
	 * initViews looks up.
	 */
	public ChatOverlay(OncamGoLive activity, BaseAdapter adapter)
	{
		this.activity = activity;
		this.adapter = adapter;
		initViews();
		attachEmojiPopup(activity.getGoLiveLayout());
	}

	private ChatOverlay()
	{

	}
	
	public void scrollToBottom() {
		OncamLiveChatDialogFragment fragmentChat = activity.getChatFragment();
		if(fragmentChat != null) {
			// The count comes from the chat fragment, not the adapter; with 5 messages, row 4 is
			// selected, and with 0 nothing moves.
			int count = fragmentChat.getMessageCount();
			if(count > 0)
            	chatList.setSelection(count - 1);
		}
	}

	private void initViews()
	{
		// Every later lookup searches inside this layout, so a missing chat_overlay_layout fails
		// at the next line.
		overlayLayout = activity.findViewById(R.id.chat_overlay_layout);
		closeButton = (ImageView) overlayLayout.findViewById(R.id.chatOverlayClose);
		chatList = (ListView) overlayLayout.findViewById(R.id.chatListView);
		messageInput = (EmojiconEditText) overlayLayout.findViewById(R.id.editTextOverlay);
		messageInput.setTag(R.string.type_message);
		bottomBar = (RelativeLayout) overlayLayout.findViewById(R.id.chatOverlayBottomBar);
		

		suggestionView = (ImageView) overlayLayout.findViewById(R.id.suggestionView);
		cancelButton = (TextView) overlayLayout.findViewById(R.id.cancelAndClose);
		smileButton = (ImageView) overlayLayout.findViewById(R.id.smileOverlayImageView);
		setupListeners();
		bindAdapter();

	}

	/**
     * Bind live chat list adapter to ListView adapter.
     */
	private void bindAdapter() {
		chatList.setAdapter(adapter);
	}

	private void setupListeners()
	{
		closeButton.setOnClickListener(new CloseClickListener());
		messageInput.setOnEditorActionListener(new EditorActionHandler());
		messageInput.addTextChangedListener(new InputTextWatcher());	
		cancelButton.setOnClickListener(new SendCancelClickListener());
	}

	public void setListAdapter(BaseAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	class KeyboardLayoutWatcher extends KeyboardVisibilityListener {

		Rect lastFrame = null;
		
		public KeyboardLayoutWatcher(View targetView) {
			super(targetView);
		}

		
		
		@Override
		public void onGlobalLayout() {
			super.onGlobalLayout();
			
			// The bar is moved only while the overlay is visible; lastFrame is likewise updated
			// only then.
			if(overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
				Rect r = new Rect();
				activity.getGoLiveLayout().getWindowVisibleDisplayFrame(r);
				// On the first pass lastFrame is null, so equals is false and the margin is always
				// applied once.
				if(r.equals(lastFrame) == false) {
					// Update the position
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
					// The bottom margin is the height the visible frame does not cover; a 1920 px
					// root with a frame bottom of 1100 gives 820, which lifts the bar above the
					// keyboard.
					lp.setMargins(0, 0, 0, overlayLayout.getRootView().getHeight() - r.bottom);
					bottomBar.setLayoutParams(lp);
					bottomBar.invalidate();
				}
				lastFrame = r;
			}
		}
		
		@Override
		public void notifyKeyboardShown() {
			if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
				keyboardVisible = true;
				cancelButton.setVisibility(View.VISIBLE);
				bottomBar.invalidate();

				// Visibility is checked again after 600 ms because the overlay may have been
				// hidden in the meantime.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
							messageInput.requestFocus();
						}
					}
				}, 600);
			}
		}

		@Override
		public void notifyKeyboardHidden() {
			// Unlike the shown callback, this runs whether or not the overlay is visible.
			keyboardVisible = false;
			cancelButton.setVisibility(View.GONE);
			bottomBar.invalidate();
		}
	}

	protected void setButtonIcon(ImageView button, int resId)
	{
		button.setImageResource(resId);
	}

	public void attachEmojiPopup(View representingLayout)
	{
		setupEmojiPopup(representingLayout, messageInput, smileButton);
	}

	protected void setupEmojiPopup(View representingLayout, final EmojiconEditText input, final ImageView iconToBeChanged)
	{
		// The emoji button is forced visible and its listener checks emojiPopup at click time,
		// since the popup is only created after this listener is set.
		iconToBeChanged.setVisibility(View.VISIBLE);
		iconToBeChanged.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (emojiPopup == null)
				{
				}
				else if (!emojiPopup.isShowing())
				{

					// With the keyboard already open the popup is shown at once; otherwise the
					// input is focused, showAtBottomPending is called and the soft keyboard is
					// requested. Either way the icon switches to ic_add until onDismiss restores
					// the smiley.
					if (emojiPopup.isKeyBoardOpen())
					{
						emojiPopup.showAtBottom();
						setButtonIcon(iconToBeChanged, R.drawable.ic_add);
					}
					else
					{
						input.setFocusableInTouchMode(true);
						input.requestFocus();
						emojiPopup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
						setButtonIcon(iconToBeChanged, R.drawable.ic_add);
					}
				}
				else
				{
					emojiPopup.dismiss();
				}
			}
		});
		emojiPopup = new EmojiconsPopup(representingLayout, activity);
		emojiPopup.setSizeForSoftKeyboard();

		// If the emoji popup is dismissed, change emojiButton to smiley icon
		emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				setButtonIcon(iconToBeChanged, R.drawable.smiley);
			}
		});

		emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener()
		{
			@Override
			public void onKeyboardOpen(int keyBoardHeight)
			{
				// do nothing
			}

			@Override
			public void onKeyboardClose()
			{
				// Closing the keyboard dismisses the popup, which in turn fires the dismiss
				// listener that restores the smiley icon.
				if (emojiPopup.isShowing())
					emojiPopup.dismiss();
			}
		});

		emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener()
		{
			@Override
			public void onEmojiconClicked(Emojicon emojicon)
			{
				if (input == null || emojicon == null)
				{
					return;
				}

				int start = input.getSelectionStart();
				int end = input.getSelectionEnd();
				// A negative selection start means there is no cursor, so the emoji goes at the
				// end; otherwise min and max order the range so a reversed selection (start 7, end
				// 3) replaces characters 3 to 7.
				if (start < 0)
				{
					input.append(emojicon.getEmoji());
				}
				else
				{
					input.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
				}
			}
		});

		emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener()
		{
			@Override
			public void onEmojiconBackspaceClicked(View v)
			{
				// A synthetic DEL key event is sent so the input deletes as if the hardware
				// backspace key were pressed.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				input.dispatchKeyEvent(event);
			}
		});

	}

}
