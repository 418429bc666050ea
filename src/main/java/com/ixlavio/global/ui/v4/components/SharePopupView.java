/*
 * Builds a multiple-choice list of share recipients in code and reports the user's choice to
 * shareActionListener. initialize creates the list and buttons and fills the list from the contact
 * cache; bindListeners, resetSelection and getCheckedRecipients all use those views. The
 * recipients field is the adapter's own backing list, so loadRecipients refills it in place and
 * then only notifies the adapter. A checked row is matched to its recipient by position alone.
 */
package com.ixlavio.global.ui.v4.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup for sharing a snap taken in a call: the user's groups and contacts from the contact
 * cache, each with a check box. Send reports ACTION_SHARE with the checked recipients to
 * shareActionListener, cancel reports ACTION_CLOSE with none.
 */
public class SharePopupView extends LinearLayout {

	private static final String TAG = SharePopupView.class.getSimpleName();

	public static final int ACTION_SHARE = 10001;
	public static final int ACTION_CLOSE = 10005;

	public enum RecipientType {
		User, Group
	}

	/** A contact (id = user id, recipientId = its JID) or a group (both the room id). */
	public static class ShareRecipient {
		public final String id;
		public final RecipientType type;
		public final String recipientId;
		public final RecipientType recipientType;
		public final String name;

		public ShareRecipient(String id, RecipientType type, String name) {
			this.id = id;
			this.type = type;
			this.recipientId = type == RecipientType.User ? id + "@chatweb.example" : id;
			this.recipientType = type;
			this.name = name;
		}

		@Override
		public String toString() {
			// The ArrayAdapter shows each row through toString, so the row text is the recipient's
			// name.
			return name;
		}
	}

	public interface ShareActionListener {
		void onShareAction(int action, List<ShareRecipient> recipients);
	}

	public ShareActionListener shareActionListener;

	/**
	 * Backing list of the adapter; its order is the row order that getCheckedRecipients depends
	 * on.
	 */
	private final List<ShareRecipient> recipients = new ArrayList<ShareRecipient>();
	private ListView listView;
	private Button sendButton;
	private Button cancelButton;
	private ArrayAdapter<ShareRecipient> adapter;

	public SharePopupView(Context context) {
		super(context);
	}

	public SharePopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Builds the popup's views; call once before bindListeners. */
	public void initialize() {
		// A second call returns at once, so the views and the first load happen only once.
		if (listView != null) return;
		Context context = getContext();
		setOrientation(VERTICAL);
		TextView title = new TextView(context);
		title.setText(R.string.v4x_share_to);
		addView(title);
		listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<ShareRecipient>(context, android.R.layout.simple_list_item_multiple_choice, recipients);
		listView.setAdapter(adapter);
		// Height 0 with weight 1 makes the list take all the height left over by the title and the
		// buttons.
		addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		sendButton = new Button(context);
		sendButton.setText(R.string.v4x_share_send);
		cancelButton = new Button(context);
		cancelButton.setText(R.string.cancel);
		buttons.addView(sendButton);
		buttons.addView(cancelButton);
		addView(buttons);
		// The first load reads the cache synchronously on the thread that called initialize.
		loadRecipients();
	}

	public void bindListeners() {
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<ShareRecipient> checked = getCheckedRecipients();
				Log.DEBUG(TAG, "share to " + checked.size() + " recipients");
				// With nothing checked the tap is ignored, so ACTION_SHARE never reaches the
				// listener with an empty list.
				if (!checked.isEmpty() && shareActionListener != null) shareActionListener.onShareAction(ACTION_SHARE, checked);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close passes null, not an empty list, as its recipients.
				if (shareActionListener != null) shareActionListener.onShareAction(ACTION_CLOSE, null);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Send is enabled exactly while at least one row is checked after this click.
				sendButton.setEnabled(!getCheckedRecipients().isEmpty());
			}
		});
	}

	/** Unchecks everything and reloads the recipients from the cache. */
	public void resetSelection() {
		if (listView == null) return;
		// Check marks are dropped before the reload, so no position stays checked against a
		// recipient that now sits at that position.
		listView.clearChoices();
		loadRecipients();
		sendButton.setEnabled(false);
	}

	public void dismiss() {
		setVisibility(View.INVISIBLE);
	}

	private List<ShareRecipient> getCheckedRecipients() {
		List<ShareRecipient> checked = new ArrayList<ShareRecipient>();
		// Walks recipients and list positions together; position i is recipient i.
		for (int i = 0; i < recipients.size(); i++) {
			if (listView.isItemChecked(i)) checked.add(recipients.get(i));
		}
		return checked;
	}

	/** Groups (cache section "2") first, then contacts (section "1"), of the session user. */
	private void loadRecipients() {
		// Cleared first; if a query fails partway, only the rows added before the failure remain
		// and nothing from an earlier load.
		recipients.clear();
		try {
			// Cache rows are filtered by owner, the session user's id written as a string.
			String owner = String.valueOf(OncamApplication.getInstance().getSession().getUserId());
			UserContactDao dao = CacheHelper.getInstance(getContext()).getUserContactDao();
			List<UserContact> rooms = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("2"),
					UserContactDao.Properties.ContactOwner.eq(owner)).list();
			for (UserContact c : rooms) {
				PrivateRoomInfo room = new PrivateRoomInfo(c);
				recipients.add(new ShareRecipient(room.roomId, RecipientType.Group, room.name));
			}
			List<UserContact> contacts = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"),
					UserContactDao.Properties.ContactOwner.eq(owner)).list();
			for (UserContact c : contacts) {
				PeopleInfo p = new PeopleInfo(c);
				// A missing name part becomes empty and the result is trimmed, so a contact with
				// only a first name gets that name with no trailing space.
				String name = ((p.getFirstName() == null ? "" : p.getFirstName()) + " " + (p.getLastName() == null ? "" : p.getLastName())).trim();
				recipients.add(new ShareRecipient(String.valueOf(p.getId()), RecipientType.User, name));
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "loading recipients failed", e);
		}
		// Reached after a failure too, so the list view always matches whatever the list now
		// holds.
		adapter.notifyDataSetChanged();
	}
}
