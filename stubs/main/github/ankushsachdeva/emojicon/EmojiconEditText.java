// Stand-in for github.ankushsachdeva.emojicon.EmojiconEditText (the emojicon library is not
// served): the chat input field. Emoji are plain Unicode text here, so a plain EditText does the
// work the callers need (text, selection, key events, listeners).
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

	public EmojiconEditText(Context context) {
		super(context);
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
