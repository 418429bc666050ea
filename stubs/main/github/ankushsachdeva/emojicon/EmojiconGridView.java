// Stand-in for github.ankushsachdeva.emojicon.EmojiconGridView (the emojicon library is not
// served): a grid of emoji buttons that reports the tapped one.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private final Emojicon[] emojicons;
	private OnEmojiconClickedListener listener;

	public EmojiconGridView(Context context, final Emojicon[] emojicons) {
		super(context);
		this.emojicons = emojicons;
		setNumColumns(GridView.AUTO_FIT);
		setColumnWidth(dp(44));
		setGravity(Gravity.CENTER);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return emojicons.length;
			}

			@Override
			public Object getItem(int position) {
				return emojicons[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
				v.setGravity(Gravity.CENTER);
				v.setTextSize(24);
				v.setMinHeight(dp(44));
				v.setText(emojicons[position].getEmoji());
				return v;
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) listener.onEmojiconClicked(emojicons[position]);
			}
		});
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		this.listener = listener;
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}
}
