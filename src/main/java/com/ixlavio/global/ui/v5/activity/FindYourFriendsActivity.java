/*
 * Shows a signup-style screen listing the signed-in user's cached friends and their phone
 * contacts, so the user can invite contacts and then continue to going live. onCreate registers a
 * receiver for the contacts_retrieved broadcast and builds the adapter, then calls loadFavorites.
 * loadFavorites fills the friends list from the local cache and calls syncContacts, which either
 * starts a contact sync or loads the phone contacts at once. The adapter lays out one flat list: a
 * friends header, the friend rows, an invite header, then the phone contact rows, with positions
 * computed by sectionEnd. Tapping a contact opens an invite popup, and its result marks that
 * contact as invited.
 */
package com.ixlavio.global.ui.v5.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.WindowedActivity;
import com.ixlavio.global.ui.v4.components.PublicCallPopupView;
import com.ixlavio.global.ui.v5.fragments.InviteContactDialogFragment;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * A windowed activity that owns all list data as fields; the inner adapter reads and rewrites
 * these same lists instead of keeping its own copies.
 */
public class FindYourFriendsActivity extends WindowedActivity {
	/**
	 * The tag is taken from PublicCallPopupView, so log lines written by this screen appear under
	 * that class's name.
	 */
	private static final String logTag = PublicCallPopupView.class.getSimpleName();
	/**
	 * Holds the application context rather than the activity, and is used for cache and
	 * contact-loading calls.
	 */
	private Context context;
	/**
	 * Section numbers for the three list parts; the adapter passes the literals 0, 1 and 2 to
	 * sectionEnd in the same order.
	 */
	private final int favoritesSection = 0;
	private final int listSection = 1;
	private final int contactsSection = 2;
	/**
	 * Rows of the friends section, read by position in getCount, getItem and getView.
	 */
	private ArrayList<PeopleInfo> favoritePeople = new ArrayList<>();
	/**
	 * Filled by filterAllFriends with de-duplicated, sorted friends; nothing in this screen's list
	 * reads it.
	 */
	private ArrayList<PeopleInfo> allFriends = new ArrayList<>();
	/**
	 * The phone contacts shown in the invite section; a filtered subset of phoneContacts, or all
	 * of it when no filter is set.
	 */
	private ArrayList<ContactInfo> visibleContacts = new ArrayList<>();
	/**
	 * The complete loaded contact list that filterPhoneContacts filters from, so filtering never
	 * loses contacts.
	 */
	private ArrayList<ContactInfo> phoneContacts = new ArrayList<>();
	private DisplayImageOptions avatarOptions;
	private ListView contactListView;
	private ContactListAdapter adapter;
	private ArrayList<String> sectionTitles = new ArrayList<>();
	/**
	 * Expand flags for collapsible groups; getView hides a row's content when its flag is false,
	 * but the row itself still counts toward getCount.
	 */
	private boolean recentExpanded = true;
	private boolean friendsExpanded = true;
	private boolean favoritesExpanded = true;
	private boolean liveExpanded = true;
	private boolean allExpanded = true;
	private boolean inviteExpanded = true;
	private String filterText = "";
	/**
	 * The permission prompt and the main list container are shown one at a time; their
	 * visibilities are always set as an opposite pair.
	 */
	private RelativeLayout askPermissionView;
	private Button askPermissionButton;
	private RelativeLayout mainContainer;
	private Button nextButton;
	
	/**
	 * Caches the child views of one inflated row, stored as the row's tag so a recycled row can be
	 * rebound without repeated findViewById calls.
	 */
	private static class ContactViewHolder {
		private TextView titleText;
		private RelativeLayout contactParent;
		private RelativeLayout titleLayout;
		private RoundedImageView avatar;
		private TextView nameText;
		private ImageButton videoButton;
		private ImageButton titleIcon;
		private ImageView collapseIcon;
		private ImageView redDot;
		private TextView liveText;
		private TextView ppvPriceText;
		private ImageView joinButton;
		private ImageView inviteFacebookButton;
		private ImageView syncContactsButton;
		private TextView inviteText;
		private TextView v5InviteText;
		private TextView adminText;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v5_find_your_friends);
		// Registered before any loading starts so a contacts_retrieved broadcast sent during the
		// sync started by loadFavorites is not missed.
		registerReceiver(contactsReceiver, new IntentFilter("contacts_retrieved"));
		context = OncamApplication.getContext();
		// Every case (loading, empty URL, failed load) falls back to the same avatar drawable, and
		// loaded images are cached in memory and on disk.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();
		askPermissionView = (RelativeLayout) findViewById(R.id.ask_permission_view);
		mainContainer = (RelativeLayout) findViewById(R.id.main_container);
		contactListView = (ListView) findViewById(R.id.contactlist_view);
		// Dividers are removed so header and contact rows sit flush against each other.
		contactListView.setDivider(null);
		contactListView.setDividerHeight(0);
		askPermissionButton = (Button) findViewById(R.id.ask_for_permission_button);
		askPermissionButton.setOnClickListener(new PermissionClickListener());
		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new GoLiveClickListener());
		// With hasContactPermission as written, the prompt view is what appears first, and the
		// list only shows after its button is tapped.
		if (hasContactPermission()) {
			askPermissionView.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
		} else {
			askPermissionView.setVisibility(View.VISIBLE);
			mainContainer.setVisibility(View.GONE);
		}
		// The adapter attaches itself to the list and its click listener in its constructor, so it
		// must exist before loadFavorites can trigger notifyDataSetChanged.
		adapter = new ContactListAdapter(contactListView);
		loadFavorites();
	}

	private boolean hasContactPermission() {
		return false;
		
	}
	
	/**
	 * Only swaps the prompt for the list; it does not request any runtime permission itself.
	 */
	private class PermissionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			askPermissionView.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private class GoLiveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			goLive();
		}
	}
	
	/**
	 * NEW_TASK with CLEAR_TASK starts the go-live screen as the root of a fresh task, so Back does
	 * not return here; finish() also ends this activity.
	 */
	private void goLive() {
		Intent intent = new Intent(this, OncamGoLive.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Reloads phone contacts whenever the contacts_retrieved broadcast arrives, which is how
	 * contacts appear after the asynchronous sync started in syncContacts.
	 */
	private class ContactsReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.TRACE(logTag, "");
			loadPhoneContacts();
		}
	}
	
	private ContactsReceiver contactsReceiver = new ContactsReceiver();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the failure is caught and printed instead of crashing on destroy.
		try {
            unregisterReceiver(contactsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	/**
	 * Reads favorites straight from the cache DAO, then moves on to phone contacts; the two steps
	 * run in this order on every call.
	 */
	public void loadFavorites() {
		CacheHelper ch = CacheHelper.getInstance(context);
		UserContactDao dao = ch.getUserContactDao();
		favoritePeople.clear();
		// Section "1" rows owned by the signed-in user make up the favorites. They are not sorted
		// here, unlike in filterFavorites.
		List<UserContact> peopleInfos = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"), 
				UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId()))).list();
		// A null query result leaves favoritePeople empty, which gives a friends section made of
		// just its header.
		if (peopleInfos != null) {
			for (UserContact userContact : peopleInfos) {
				PeopleInfo info = new PeopleInfo(userContact);
				favoritePeople.add(info);
			}
		} else {
			Log.DEBUG(logTag, "null peopleInfos");
		}
		syncContacts();
	}
	
	/**
	 * When contacts were never synced, a sync is started and phone contacts are left for the
	 * broadcast receiver to load; otherwise they load immediately.
	 */
	private void syncContacts() {
		if (!ContactSyncManager.hasSyncedContacts()) {
			// Any failure to start the sync is logged and swallowed, leaving the invite section
			// empty until another load happens.
			try {
				ContactSyncManager.syncContactsAsync(this);
			} catch (JSONException e) {
				Log.ERROR(logTag, "JSONException while syncing contacts");
			} catch (Exception e) {
				Log.ERROR(logTag, "Exception while syncing contacts");
			}
		} else {
			loadPhoneContacts();
		}
	}
	
	/**
	 * Clears both contact lists first so a reload never stacks new contacts on old ones.
	 */
	private void loadPhoneContacts() {
		visibleContacts.clear();
		phoneContacts.clear();
		if (ContactSyncManager.hasSyncedContacts()) {
			// Loading is callback based, so the lists stay empty until onContactsLoaded runs and
			// refreshes the adapter.
			ContactSyncManager.INSTANCE.loadContacts(new ContactSyncManager.ContactsCallback() {
				@Override
				public void onContactsLoaded(List<ContactInfo> contacts) {
					if (contacts != null) {
						// Cleared again inside the callback because the lists may have been
						// refilled between the request and the reply; only this result is kept.
						visibleContacts.clear();
						phoneContacts.clear();
						phoneContacts.addAll(contacts);
						visibleContacts.addAll(phoneContacts);
						adapter.notifyDataSetChanged();
					} else {
						Log.DEBUG(logTag, "null phone contacts");
					}
				}
			}, context);
		} else {
			// Before any sync the invite section holds one SyncContacts placeholder, which getView
			// draws as a sync button row instead of a contact.
			phoneContacts.add(new ContactInfo.SyncContacts());
			visibleContacts.addAll(phoneContacts);
		}
	}
	
	/**
	 * Maps flat list positions to headers, friends and contacts, supplies fast-scroll sections,
	 * and receives the invite popup's choice as its InviteListener.
	 */
	private class ContactListAdapter extends BaseAdapter implements SectionIndexer, InviteContactDialogFragment.InviteListener {
		/**
		 * The position of the last contact tapped; SyncResultCallback reads it later to know which
		 * contact to mark as invited.
		 */
		private int clickedPosition;
		
		public ContactListAdapter(ListView list) {
			if (list != null) {
				list.setAdapter(this);
				Log.DEBUG(logTag, "setting onItemClickListener");
				// The click branches follow the same position layout as getView, so a change to
				// one must be made in the other too.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Log.TRACE(logTag, "onItemClick");
						// Header taps only flip an expand flag and redraw; friend rows ignore
						// clicks.
						if (position == sectionEnd(0)) { // Friends section header
							friendsExpanded = !friendsExpanded;
							notifyDataSetChanged();
						} else if (position > sectionEnd(0) && favoritePeople.size() > 0 && position < sectionEnd(1)) {
							// friend rows do nothing on click
						} else if (position == sectionEnd(1)) { // Invite section header
							inviteExpanded = !inviteExpanded;
							notifyDataSetChanged();
						} else if (position > sectionEnd(1) && visibleContacts.size() > 0 && position < sectionEnd(2)) {
							Log.TRACE(logTag, "onItemClick invite contact dailog");
							ContactInfo info  = (ContactInfo) getItem(position);
							// Stored before the popup opens because the result arrives
							// asynchronously and has no position of its own.
							clickedPosition = position;
							ContactSyncManager.INSTANCE.showContactPopup(getSupportFragmentManager(), ContactListAdapter.this, info);
						}
					}
				});
			} else {
				Log.ERROR(logTag, "could not set onItemClickListener");
			}
		}
		
		@Override
		public Object[] getSections() {
			return getSectionTitles();
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The 2 counts the two header rows, which exist even when both lists are empty.
			// Example: 3 favorites and 4 contacts give 2 + 3 + 4 = 9 rows.
			int count = 2;
			if (!favoritePeople.isEmpty()) {
				count += favoritePeople.size();
			}
			if (!visibleContacts.isEmpty()) {
				count += visibleContacts.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// A favorite at position p is index p - 1 because the friends header sits at 0; a
			// contact is index p - (favorites + 2). Example with 3 favorites: position 5 is
			// contact index 0.
			if (position > sectionEnd(0) && favoritePeople.size() > 0 && position < sectionEnd(1)) {
				return favoritePeople.get(position - (sectionEnd(0) + 1));
			} else if (position > sectionEnd(1) && visibleContacts.size() > 0 && position < sectionEnd(2)) {
				return visibleContacts.get(position - (sectionEnd(1) + 1));
			}
			// Headers and out-of-range positions return null; callers cast the result, so they
			// must check for null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the position of a section's header: the section number plus the sizes of all
		 * earlier sections. Example with 3 favorites and 4 contacts: sectionEnd(0) = 0,
		 * sectionEnd(1) = 1 + 3 = 4, sectionEnd(2) = 2 + 3 + 4 = 9, which equals getCount.
		 */
		private int sectionEnd(int section) {
			int end = section;
			for (int i = 0; i < section; i++) {
				switch(i) {
				case 0: end += favoritePeople.size(); break;
				case 1: end += visibleContacts.size(); break;
				}
			}
			return end;
		}
		
		/**
		 * Routes a "privategroupcall" to group binding and a "ppvpubliccall" to live-room binding;
		 * any other call type leaves the holder unchanged.
		 */
		private void bindCallRow(ContactViewHolder holder, PeopleInfo info) {
			if (info.callType.equals("privategroupcall")) {
				bindGroupCall(holder, info);
			} else if (!info.callType.equals("privategroupcallfav") && !info.callType.equals("publiccall")
					&& info.callType.equals("ppvpubliccall")) {
				bindLiveRoom(holder, info);
			}
		}
		
		private boolean isPeopleSelected(PeopleInfo info) {
			return false;
		}

		/**
		 * Header styling: hides the contact part and shows the title bar with the collapse arrow
		 * instead of the title icon.
		 */
		private void styleFriendsHeader(ContactViewHolder holder) {
			holder.contactParent.setVisibility(View.GONE);
			holder.titleText.setVisibility(View.VISIBLE);
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.titleIcon.setVisibility(View.GONE);
			holder.collapseIcon.setVisibility(View.VISIBLE);
		}
		
		private void styleInviteHeader(ContactViewHolder holder) {
			holder.contactParent.setVisibility(View.GONE);
			holder.titleText.setVisibility(View.VISIBLE);
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.titleIcon.setVisibility(View.VISIBLE);
			holder.collapseIcon.setVisibility(View.GONE);
		}
		
		/**
		 * A live room shows the host's abbreviated name, live controls and the price text; a room
		 * that is not live falls back to the generic pay-per-call row.
		 */
		private void bindLiveRoom(ContactViewHolder holder, PeopleInfo info) {
			if (info.isLive) {
				String abbreviatedFullName = UiUtils.abbreviateFullName(info.getFirstName(), info.getLastName());
				UiUtils.setFullName(holder.nameText, abbreviatedFullName);
				showLiveControls(holder);
				holder.ppvPriceText.setVisibility(View.VISIBLE);
			} else {
				bindPpvRow(holder);
			}
		}
		
		private void bindPpvRow(ContactViewHolder holder) {
			holder.avatar.setImageResource(R.drawable.ic_ppv);
			holder.nameText.setText(getResources().getString(R.string.paypercall_title_lowercase));
			styleVideoButton(holder);
		}
		
		/**
		 * The plain name is set first; a live call then replaces it with an abbreviated "group
		 * call" label followed by the name.
		 */
		private void bindGroupCall(ContactViewHolder holder, PeopleInfo info) {
			UiUtils.setFullName(holder.nameText, info.name);
			if (info.isLive) {
				String fullName = UiUtils.getFullName(info.name);
				String abbreviatedFullName = UiUtils.abbreviateFullName(getResources().getString(R.string.group_call) + " " + fullName);
				holder.nameText.setText(abbreviatedFullName);
				showLiveControls(holder);
			} else {
				styleVideoButton(holder);
			}
		}
		
		/**
		 * Live controls replace the video button: live text, join button and red dot are shown
		 * together.
		 */
		private void showLiveControls(ContactViewHolder holder) {
			holder.liveText.setVisibility(View.VISIBLE);
			holder.joinButton.setVisibility(View.VISIBLE);
			holder.videoButton.setVisibility(View.GONE);
			holder.redDot.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Checks the cache for a row whose moderator and owner are both the current user and whose
		 * user id equals groupId; any match means the user moderates that group.
		 */
		private boolean isGroupModerator(String groupId) {
			List<UserContact> list = CacheHelper.getInstance(context).getUserContactDao().queryBuilder().where(UserContactDao.Properties.ModeratorId.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())), 
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())), UserContactDao.Properties.UserId.eq(""+groupId)).list();
			return list != null && !list.isEmpty();
		}
		
		/**
		 * Both branches set the abbreviated name; only the offline branch loads an avatar,
		 * preferring url1 and falling back to url2 when url1 is null or empty.
		 */
		private void bindFriend(ContactViewHolder holder, PeopleInfo info) {
			if (info.isLive) {
				UiUtils.setFullName(holder.nameText, UiUtils.abbreviateFullName(info.name));
				showLiveControls(holder);
				if (isGroupModerator(info.groupId)) {
					holder.adminText.setVisibility(View.VISIBLE);
				}
			} else {
				UiUtils.setFullName(holder.nameText, UiUtils.abbreviateFullName(info.name));
				String url1 = info.getUrl1();
				if (url1 == null || url1.isEmpty() || url1.equals("")) {
					url1 = info.getUrl2();
				}
				ImageLoader.getInstance().displayImage(url1, holder.avatar, avatarOptions);
				// The admin label shows when the host id string equals the current user's id;
				// getView resets it to GONE first, so recycled rows do not keep it.
				if (info.hostId != null && info.hostId.equals(""+OncamApplication.getInstance().getSession().getUserInfo().getUserId())) {
					holder.adminText.setVisibility(View.VISIBLE);
				}
				styleVideoButton(holder);
			}
		}

		/**
		 * The contact part is shown and then immediately overridden by liveExpanded, so its final
		 * visibility depends only on that flag.
		 */
		private void styleBlankRow(ContactViewHolder holder) {
			holder.contactParent.setVisibility(View.VISIBLE);
			holder.titleText.setVisibility(View.GONE);
			holder.titleLayout.setVisibility(View.GONE);
			if (liveExpanded) {
				holder.contactParent.setVisibility(View.VISIBLE);
			} else {
				holder.contactParent.setVisibility(View.GONE);
			}
		}
		
		/**
		 * A null object casts to null and leaves the row untouched; an object of another type
		 * would throw ClassCastException on the cast.
		 */
		private void bindPrivateRoom(ContactViewHolder holder, Object obj) {
			PrivateRoomInfo pr = (PrivateRoomInfo) obj;
			if (pr != null) {
				UiUtils.setFullName(holder.nameText, pr.name);
				ImageLoader.getInstance().displayImage(pr.url, holder.avatar, avatarOptions);
				if (pr.moderatorId != null && pr.moderatorId.equals(""+OncamApplication.getInstance().getSession().getUserInfo().getUserId())) {
					holder.adminText.setVisibility(View.VISIBLE);
				}
				styleVideoButton(holder);
			}
		}
		
		/**
		 * Resets a row to its plain state: every live and invite control hidden and an unselected
		 * video button with the video selector background.
		 */
		private void styleVideoButton(ContactViewHolder holder) {
			holder.redDot.setVisibility(View.GONE);
			holder.liveText.setVisibility(View.GONE);
			holder.joinButton.setVisibility(View.GONE);
			holder.inviteFacebookButton.setVisibility(View.GONE);
			holder.inviteText.setVisibility(View.GONE);
			holder.syncContactsButton.setVisibility(View.GONE);
			holder.videoButton.setVisibility(View.VISIBLE);
			holder.videoButton.setSelected(false);
			holder.videoButton.setBackgroundResource(R.drawable.ic_video_selector);
		}
		
		private void bindFriendName(ContactViewHolder holder, PeopleInfo info) {
			UiUtils.setFullName(holder.nameText, UiUtils.abbreviateFullName(info.firstName, info.lastName));
			// isPeopleSelected returns false, so this always leaves the video button unselected.
			holder.videoButton.setSelected(isPeopleSelected(info));
		}


		/**
		 * Group calls load url1 as is; other contacts load url1 when it is non-empty and url2
		 * otherwise. The row's final visibility follows recentExpanded.
		 */
		private void bindContactRow(ContactViewHolder holder, PeopleInfo info) {
			holder.contactParent.setVisibility(View.VISIBLE);
			holder.titleText.setVisibility(View.GONE);
			holder.titleLayout.setVisibility(View.GONE);
			holder.joinButton.setVisibility(View.GONE);
			holder.redDot.setVisibility(View.GONE);
			holder.liveText.setVisibility(View.GONE);
			holder.ppvPriceText.setVisibility(View.GONE);
			holder.videoButton.setVisibility(View.VISIBLE);
			holder.videoButton.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);
			holder.inviteFacebookButton.setVisibility(View.GONE);
			holder.syncContactsButton.setVisibility(View.GONE);
			if (info.callType != null && info.callType.equals("groupcall")) {
				ImageLoader.getInstance().displayImage(info.getUrl1(), holder.avatar, avatarOptions);
			} else {
				if (info.getUrl1() != null && !info.getUrl1().isEmpty()) {
					ImageLoader.getInstance().displayImage(info.getUrl1(), holder.avatar, avatarOptions);
				} else {
					ImageLoader.getInstance().displayImage(info.getUrl2(), holder.avatar, avatarOptions);
				}
			}
			if (recentExpanded) {
				holder.contactParent.setVisibility(View.VISIBLE);
			} else {
				holder.contactParent.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Selected contacts read "invited" in light gray; others read "invite" in the contacts'
		 * light blue.
		 */
		private void setInviteLabel(boolean selected, TextView label) {
			if (selected) {
				label.setText(R.string.invited);
				label.setTextColor(getResources().getColor(R.color.lightgray));
			} else {
				label.setText(R.string.invite);
				label.setTextColor(getResources().getColor(R.color.lightblue_phone_contacts));
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			// Only new rows are inflated and wired into a holder; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				// load view
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.v5_find_your_friends_item, null);
				holder = new ContactViewHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.list_item_title);
				holder.contactParent = (RelativeLayout) convertView.findViewById(R.id.list_contact_parent);
				holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.rel_item_title);
				holder.avatar = (RoundedImageView) convertView.findViewById(R.id.list_item_avatar);
				holder.nameText = (TextView) convertView.findViewById(R.id.list_item_text);
				holder.inviteFacebookButton = (ImageView) convertView.findViewById(R.id.invite_facebook_contacts);
				holder.syncContactsButton = (ImageView) convertView.findViewById(R.id.sync_contacts);
				holder.videoButton = (ImageButton) convertView.findViewById(R.id.button_vedio);
				holder.titleIcon = (ImageButton) convertView.findViewById(R.id.title_icon);
				holder.collapseIcon = (ImageView) convertView.findViewById(R.id.title_collapse);
				holder.joinButton = (ImageView) convertView.findViewById(R.id.btn_join);
				holder.liveText = (TextView) convertView.findViewById(R.id.live_text);
				holder.ppvPriceText = (TextView) convertView.findViewById(R.id.ppv_price_text);
				holder.redDot = (ImageView) convertView.findViewById(R.id.ic_red_dot);
				holder.inviteText = (TextView) convertView.findViewById(R.id.invite_txt);
				holder.adminText = (TextView) convertView.findViewById(R.id.adminTextView);
				holder.v5InviteText = (TextView) convertView.findViewById(R.id.v5_invite_txt);
				convertView.setTag(holder);
			} else {
				// use old view
				holder = (ContactViewHolder) convertView.getTag();
			}
			// Reset on every bind because a recycled row may still show the admin label from the
			// contact it showed before.
			holder.adminText.setVisibility(View.GONE);
			// Restores a row that was hidden, with full-width wrap-content list layout params, so
			// it can be shown again.
			if (convertView.getVisibility() == View.GONE) {
				convertView.setVisibility(View.VISIBLE);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			holder.avatar.setVisibility(View.VISIBLE);
			
			// The branch order mirrors getItem and the click listener: friends header, friend
			// rows, invite header, contact rows.
			if (position == sectionEnd(0)) {
				styleFriendsHeader(holder);
				holder.titleText.setText(R.string.friends_on_oncam);
				holder.titleText.setTextColor(Color.GRAY);
				holder.titleText.setTypeface(null, Typeface.NORMAL);
				if (friendsExpanded) {
					holder.collapseIcon.setBackgroundResource(R.drawable.ic_arrow_collapse);
				} else {
					holder.collapseIcon.setBackgroundResource(R.drawable.ic_arrow_expand);
				}
				// The arrow background is chosen from the flag but the arrow is then hidden, so
				// headers show no collapse icon.
				holder.collapseIcon.setVisibility(View.GONE);
			} else if (position > sectionEnd(0) && favoritePeople.size() > 0 && position < sectionEnd(1)) {
				PeopleInfo info = (PeopleInfo) getItem(position);
				if (info != null) {
					holder.contactParent.setVisibility(View.VISIBLE);
					holder.titleText.setVisibility(View.GONE);
					holder.titleLayout.setVisibility(View.GONE);
					holder.redDot.setVisibility(View.GONE);
					holder.inviteFacebookButton.setVisibility(View.GONE);
					holder.syncContactsButton.setVisibility(View.GONE);
					holder.liveText.setVisibility(View.GONE);
					holder.joinButton.setVisibility(View.GONE);
					holder.inviteText.setVisibility(View.GONE);
					holder.v5InviteText.setVisibility(View.GONE);
					holder.videoButton.setVisibility(View.VISIBLE);
					holder.videoButton.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);
					// Friend rows use the full first and last name, not the abbreviated form used
					// by the bind helpers.
					UiUtils.setFullName(holder.nameText, info.firstName, info.lastName);
					String url1 = info.getUrl1();
					if (url1 == null || url1.isEmpty() || url1.equals("")) {
						url1 = info.getUrl2();
					}
					ImageLoader.getInstance().displayImage(url1, holder.avatar, avatarOptions);
					holder.videoButton.setSelected(isPeopleSelected(info));
					if (friendsExpanded) {
						holder.contactParent.setVisibility(View.VISIBLE);
					} else {
						holder.contactParent.setVisibility(View.GONE);
					}
				}
			} else if (position == sectionEnd(1)) {
				// The invite header reuses the friends header styling, so it also shows the
				// collapse arrow area rather than the title icon.
				styleFriendsHeader(holder);
				holder.titleText.setText(R.string.invite_friends_on_oncam);
				holder.titleText.setTextColor(Color.GRAY);
				holder.titleText.setTypeface(null, Typeface.NORMAL);
				holder.redDot.setVisibility(View.GONE);
				holder.liveText.setVisibility(View.GONE);
				holder.joinButton.setVisibility(View.GONE);
				holder.inviteFacebookButton.setVisibility(View.GONE);
				holder.inviteText.setVisibility(View.GONE);
				holder.v5InviteText.setVisibility(View.GONE);
				holder.syncContactsButton.setVisibility(View.GONE);
				if (inviteExpanded) {
					holder.collapseIcon.setBackgroundResource(R.drawable.ic_arrow_collapse);
				} else {
					holder.collapseIcon.setBackgroundResource(R.drawable.ic_arrow_expand);
				}
				holder.collapseIcon.setVisibility(View.GONE);
			} else if (position > sectionEnd(1) && visibleContacts.size() > 0 && position < sectionEnd(2)) {
				ContactInfo info = (ContactInfo) getItem(position);
				if (info != null) {
					// Placeholder row asking to sync the phone contacts
					if (info instanceof ContactInfo.SyncContacts) {
						holder.titleText.setVisibility(View.GONE);
						holder.titleLayout.setVisibility(View.GONE);
						holder.redDot.setVisibility(View.GONE);
						holder.liveText.setVisibility(View.GONE);
						holder.joinButton.setVisibility(View.GONE);
						holder.videoButton.setVisibility(View.GONE);
						holder.inviteFacebookButton.setVisibility(View.GONE);
						holder.nameText.setText("");
						holder.syncContactsButton.setVisibility(View.VISIBLE);
						holder.avatar.setVisibility(View.GONE);
						if (inviteExpanded) {
							holder.contactParent.setVisibility(View.VISIBLE);
						} else {
							holder.contactParent.setVisibility(View.GONE);
						}
					} // A phone contact that can be invited
					else {
						holder.contactParent.setVisibility(View.VISIBLE);
						holder.titleText.setVisibility(View.GONE);
						holder.titleLayout.setVisibility(View.GONE);
						holder.redDot.setVisibility(View.GONE);
						holder.inviteFacebookButton.setVisibility(View.GONE);
						holder.syncContactsButton.setVisibility(View.GONE);
						holder.liveText.setVisibility(View.GONE);
						holder.joinButton.setVisibility(View.GONE);
						holder.videoButton.setVisibility(View.GONE);
						holder.inviteText.setVisibility(View.GONE);
						holder.v5InviteText.setVisibility(View.VISIBLE);
						// The selected state of the invite label copies the contact's invited
						// flag, and the text and color below are chosen from that state.
						if(info.isSelected()) {
							holder.v5InviteText.setSelected(true);
						} else {
							holder.v5InviteText.setSelected(false);
						}
						// load invite view
						if (holder.v5InviteText.isSelected()) {
							holder.v5InviteText.setTextColor(getResources().getColor(R.color.white));
							holder.v5InviteText.setText(R.string.invited);
						} else {
							holder.v5InviteText.setTextColor(getResources().getColor(R.color.dark_purple));
							holder.v5InviteText.setText(R.string.invite);
						}
						String phoneString = UiUtils.abbreviateFullName(info.firstname, info.lastname);
						UiUtils.setFullName(holder.nameText, phoneString);
						holder.avatar.setVisibility(View.GONE);
						holder.videoButton.setSelected(false);
						if (inviteExpanded) {
							holder.contactParent.setVisibility(View.VISIBLE);
						} else {
							holder.contactParent.setVisibility(View.GONE);
						}
					}
				}
			} else {
				// Positions outside every section return null instead of a row view.
				convertView = null;
			}
			
			return convertView;
		}

		/**
		 * Runs the four filters in order over the same DAO and always returns true. The phone
		 * filter works only on lists already in memory.
		 */
		public boolean applyFilter(String filterText) {
			Log.TRACE(logTag, "performFilter(" + filterText + ")");
			CacheHelper helper = CacheHelper.getInstance(context);
			UserContactDao dao = helper.getUserContactDao();
			filterRecentContacts(filterText, dao);
			filterFavorites(filterText, dao);
			filterAllFriends(dao);
			filterPhoneContacts(filterText);
			return true;
		}
		
		/**
		 * Matching is a case-insensitive substring test on the abbreviated name in the current
		 * locale. Example: filter "Jo" becomes "jo" and matches any name whose lowercased form
		 * contains "jo".
		 */
		private void filterPhoneContacts(String filterText) {
			if (phoneContacts != null) {
				visibleContacts.clear();
				// A null or empty filter restores the full list.
				if (filterText == null || filterText.isEmpty()) {
					visibleContacts.addAll(phoneContacts);
				} else {
					for (ContactInfo contact : phoneContacts) {
						String contactName = UiUtils.abbreviateFullName(contact.firstname, contact.lastname);
						String filter = filterText.toLowerCase(getResources().getConfiguration().locale);
						String value = contactName.toLowerCase(getResources().getConfiguration().locale);
						if (value.contains(filter)) {
							visibleContacts.add(contact);
						}
					}
				}
			}
		}
		
		/**
		 * Runs its queries only when the filter is empty, so any non-empty text skips this method;
		 * a null filter would throw here.
		 */
		private void filterRecentContacts(String filterText, UserContactDao dao) {
			Log.TRACE(logTag, "filterRecent(" + filterText + ")");
			if (filterText.isEmpty()) {
				Set<String> participantIds = new HashSet<String>();
				List<UserContact> allLive = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("0"), 
						UserContactDao.Properties.IsLive.eq(1), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())), 
						UserContactDao.Properties.FullName.like("%" + filterText + "%")).list();
				if (allLive != null) {
					ArrayList<PeopleInfo> recentLiveList = new ArrayList<PeopleInfo>();
					for (UserContact c : allLive) {
						// Live rows are de-duplicated by user id; the ids are kept in
						// participantIds so the non-live pass below skips anyone already listed.
						if (!participantIds.contains(""+c.getUserId())) {
							participantIds.add(""+c.getUserId());
							recentLiveList.add(new PeopleInfo(c));
						}
					}
					ListSorter.sort(recentLiveList);
				} else {
					Log.DEBUG(logTag, "null recentLiveList");
				}
				List<UserContact> all = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("0"), 
						UserContactDao.Properties.IsLive.eq(0), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())), 
						UserContactDao.Properties.FullName.like("%" + filterText + "%")).list();
				if (all != null) {
					ArrayList<PeopleInfo> recentNotLiveList = new ArrayList<PeopleInfo>();
					for (UserContact c : all) {
						// Non-live rows that belong to a live call in allLive, or have contact
						// type "media", are dropped.
						if (!isParticipantOf(c, allLive) && !c.getContactType().equals("media")) {
							// Public or favorite group calls moderated by the current user are
							// added here, and the general add below then skips them as duplicates.
							if (c.getCalltype() != null && c.getModeratorId() != null) {
								if ((c.getCalltype().equals("publiccall") || c.getCalltype().equals("privategroupcallfav")) 
										&& c.getModeratorId().equals(CommonUtils.getCurrentUserId())) {
									if (!participantIds.contains(""+c.getUserId())) {
										participantIds.add(""+c.getUserId());
										recentNotLiveList.add(new PeopleInfo(c));
									}
								}
							}
							// Private group calls are never added by the general path.
							if (c.getCalltype() != null && c.getCalltype().equals("privategroupcall")) {
								// skip
							} else if (!participantIds.contains(""+c.getUserId())) {
								participantIds.add(""+c.getUserId());
								recentNotLiveList.add(new PeopleInfo(c));
							}
						}
					}
					ListSorter.sort(recentNotLiveList);
				} else {
					Log.DEBUG(logTag, "null recentNotLiveList");
				}
			}
			
		}
		
		private void filterAllFriends(UserContactDao dao) {
			Log.TRACE(logTag, "filterAllFriends()");
			allFriends.clear();
			Set<String> participantIds = new HashSet<String>();
			// Section "1" holds friends, as in loadFavorites, but without a name filter.
			List<UserContact> peopleInfos = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"),
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId()))).list();
				if (peopleInfos != null) {
					for (UserContact userContact : peopleInfos) {
						PeopleInfo info = new PeopleInfo(userContact);
						// The support account is left out by a case-insensitive name match, and
						// the set keeps only the first row for each user id.
						if (!"OnSupport Team".equalsIgnoreCase(info.name) && !participantIds.contains(userContact.getUserId())) {
							participantIds.add(userContact.getUserId());
							allFriends.add(info);
						}
					}
				} else {
					Log.DEBUG(logTag, "null all friends");
				}
			sortPeople(allFriends);
		}

		private void filterFavorites(String filterText, UserContactDao dao) {
			Log.TRACE(logTag, "filterFavorites(" + filterText + ")");
			favoritePeople.clear();
			// FullName LIKE "%text%" makes an empty filter match every row with a non-null name;
			// unlike loadFavorites, results are then sorted.
			List<UserContact> peopleInfos = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())), 
					UserContactDao.Properties.FullName.like("%" + filterText + "%")).list();
			if (peopleInfos != null) {
				for (UserContact userContact : peopleInfos) {
					PeopleInfo info = new PeopleInfo(userContact);
					favoritePeople.add(info);
				}
			} else {
				Log.DEBUG(logTag, "null peopleInfos");
			}
			sortPeople(favoritePeople);
		}
		
		/**
		 * True when any row in the list links to this entry: a private group call listing its id
		 * among participants, a moderator id equal to it, or a groupcall of the same type whose
		 * group id equals it.
		 */
		private boolean isParticipantOf(UserContact group, List<UserContact> list) {
			for (UserContact c : list) {
				// The branches are exclusive, so a private group call row that does not list the
				// id is not checked against its moderator.
				if (c.getCalltype() != null && c.getCalltype().equals("privategroupcall")) {
					String[] ids = c.getGroupParticipantsIdsAsArray();
					for (String id : ids) {
						if (id.equals(group.getUserId())) {
							return true;
						}
					}
				} else if (c.getModeratorId() != null && c.getModeratorId().equals(group.getUserId())) {
					return true;
				} else if (c.getCalltype() != null && group.getCalltype() != null && c.getCalltype().equals("groupcall") && c.getCalltype().equals(group.getCalltype())) {
					if (c.getGroupId() != null && group.getUserId().equals(c.getGroupId())) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Copies the section titles into a new array each call, so callers cannot change
		 * sectionTitles through it.
		 */
		public String[] getSectionTitles() {
			String[] sectionsList = new String[sectionTitles.size()];
			for (int i = 0; i < sectionTitles.size(); i++) {
				sectionsList[i] = sectionTitles.get(i);
			}
			return sectionsList;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// The last title is never matched; it and any index out of range return position 0.
			if (sectionIndex < sectionTitles.size() - 1) {
				// Finds the first favorite whose trimmed name starts with the title letter,
				// ignoring case, and returns its row position. Example: favorites Bob, Anna and
				// title "A" match at index 1, giving position 0 + 1 + 1 = 2.
				for (int i = 0; i < favoritePeople.size(); i++) {
					if (favoritePeople.get(i) != null) {
						PeopleInfo info = favoritePeople.get(i);
						String name = "";
						if (info.getFirstName() != null) {
							name += info.getFirstName();
						}
						if (info.getLastName() != null) {
							name += " " + info.getLastName();
						}
						name = name.trim();
						if (name.length() > 0) {
							String l = name.substring(0, 1);
							l = l.toUpperCase();
							if (l.equalsIgnoreCase(sectionTitles.get(sectionIndex))) {
								return sectionEnd(0) + i + 1;
							}
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}
		
		@Override
		public void onInviteSelected(int index, Intent data) {
			ContactSyncManager.INSTANCE.handleInviteResult(FindYourFriendsActivity.this, new SyncResultCallback(), index, data);
		}
	
		/**
		 * A binder stub for the HTTP response interface; only onResult changes the list, and a
		 * bulk result is ignored.
		 */
		private class SyncResultCallback extends IOncamHTTPResponse.Stub {

			@Override
			public void onResult(boolean success, HTTPObject object, Bundle args)
					throws RemoteException {
				Log.TRACE(logTag, "onResult");
				Log.TRACE(logTag, "run");
				if (success) {
					// Uses the position stored at click time, so it marks whatever contact is at
					// that position when the reply arrives. The adapter refreshes whether or not
					// the call succeeded.
					ContactInfo info = (ContactInfo) getItem(clickedPosition);
					info.setSelected(true);
				}
				notifyDataSetChanged();
			}

			@Override
			public void onBulkResult(boolean success, HTTPObject[] objects,
					Bundle args) throws RemoteException {
			}

			@Override
			public void onError(ParcelableException error)
					throws RemoteException {
				Log.ERROR(logTag, "onError");
				// Errors are printed and handed to the application's exception trap; the list is
				// not refreshed.
				error.getException().printStackTrace();
				OncamApplication.exceptionTrap(error.getException());
			}
			
		}
		
		/**
		 * Sorts in place by "first last" ignoring case. Example: "Ann Lee" vs "anna" compares "ann
		 * lee" with "anna", and the space sorts before "a", so Ann Lee comes first.
		 */
		private void sortPeople(ArrayList<PeopleInfo> infos) {
			Collections.sort(infos, new Comparator() {
	            @Override
	            public int compare(Object o1, Object o2) {
	            	return comparePeople((PeopleInfo) o1, (PeopleInfo) o2);
	            }
				public int comparePeople(PeopleInfo first, PeopleInfo second) {
					// entries without a first name always sort as smaller
					int res = -1;
					// A null entry counts as having no first name.
					boolean hasFirst1 = first != null && first.getFirstName() != null;
					boolean hasFirst2 = second != null && second.getFirstName() != null;
					if (hasFirst1 && hasFirst2) {
						String name1 = first.getFirstName() + " " + first.getLastName();
						String name2 = second.getFirstName() + " " + second.getLastName();
						res = name1.trim().compareToIgnoreCase(name2.trim());
					} else if (hasFirst1) {
						res = 1;
					} else if (!hasFirst2) {
						res = 0;
					}
					return res;
				}
	        });
		}
	
	}

}
