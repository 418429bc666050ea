// Stand-in for github.ankushsachdeva.emojicon.EmojiconsPopup (the emojicon library is not
// served): a popup window the size of the soft keyboard that shows a few emoji and a backspace
// key. setSizeForSoftKeyboard watches the root view to learn when the keyboard opens or closes
// and how tall it is; showAtBottomPending waits for the keyboard before showing.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	/**
	 * Only these sixteen code points are offered, all on one page. The library's popup pages
	 * through whole emoji categories and also keeps a tab of recently used emoji.
	 */
	private static final int[] CODE_POINTS = {
			0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F622,
			0x1F620, 0x1F62E, 0x1F44D, 0x1F44F, 0x1F64F, 0x2764, 0x1F525, 0x1F389};

	private final View rootView;
	private final Context context;
	private final EmojiconGridView grid;
	private OnSoftKeyboardOpenCloseListener keyboardListener;
	private OnEmojiconBackspaceClickedListener backspaceListener;
	private boolean keyBoardOpen = false;
	private boolean pendingOpen = false;
	private int keyBoardHeight = 0;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		this.context = context;
		Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
		for (int i = 0; i < CODE_POINTS.length; i++) emojicons[i] = Emojicon.fromCodePoint(CODE_POINTS[i]);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		grid = new EmojiconGridView(context, emojicons);
		content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		Button backspace = new Button(context);
		backspace.setText("\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backspaceListener != null) backspaceListener.onEmojiconBackspaceClicked(v);
			}
		});
		content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
	}

	/** Follows the root view's visible area: a shrink of more than 100 px is the keyboard. */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);
				int statusBar = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (statusBar > 0) heightDifference -= context.getResources().getDimensionPixelSize(statusBar);
				if (heightDifference > 100) {
					keyBoardHeight = heightDifference;
					setHeight(keyBoardHeight);
					if (!keyBoardOpen && keyboardListener != null) keyboardListener.onKeyboardOpen(keyBoardHeight);
					keyBoardOpen = true;
					if (pendingOpen) {
						showAtBottom();
						pendingOpen = false;
					}
				} else {
					if (keyBoardOpen && keyboardListener != null) keyboardListener.onKeyboardClose();
					keyBoardOpen = false;
				}
			}
		});
	}

	public boolean isKeyBoardOpen() {
		return keyBoardOpen;
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/** Shows now when the keyboard is open, else as soon as it opens. */
	public void showAtBottomPending() {
		if (isKeyBoardOpen()) showAtBottom();
		else pendingOpen = true;
	}

	@Override
	public void dismiss() {
		pendingOpen = false;
		super.dismiss();
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		this.keyboardListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		grid.setOnEmojiconClickedListener(listener);
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		this.backspaceListener = listener;
	}
}
