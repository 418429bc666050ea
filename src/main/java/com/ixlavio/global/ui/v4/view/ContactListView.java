/*
 * Lists the signed-in user's contacts from the local contact cache and lets the user search them,
 * open a profile, start a call or drop in. The adapter's filterContacts queries cached rows in
 * section "1" owned by the session user whose full name contains the search text. It keeps one
 * entry per user id, sorts the entries and refills the outer peopleInfos list in place. That same
 * list backs the adapter's count and items and is handed to the section helper, so it must only
 * change through filterContacts. onLoad must run before bindListeners, which wires the search bar,
 * footer and row clicks and then loads the first list.
 */
package com.ixlavio.global.ui.v4.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.ui.OncamLiveChat;
import com.ixlavio.global.ui.controls.ContactSectionHelper;
import com.ixlavio.global.ui.v4.OncamContactsChatActivity;
import com.ixlavio.global.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.global.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.global.ui.v4.OncamProfileActivity;
import com.ixlavio.global.ui.v4.base.BaseView;
import com.ixlavio.global.ui.v4.fragments.SearchCompleteListener;
import com.ixlavio.global.ui.v4.fragments.SearchHandler;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the search bar's query listener and as a SearchHandler; both routes end in search, which
 * filters or only hides the keyboard.
 */
public class ContactListView extends BaseView implements SearchView.OnQueryTextListener
														, SearchHandler
{
	// Members
	private final String logTag = ContactListView.class.getSimpleName();
	
	/**
	 * Created in onLoad; any method that reaches it before then would fail, which is why
	 * clearSearchQuery checks for null.
	 */
	private PeopleListAdapter adapter;
	/**
	 * Created in bindListeners, before the first refresh, because every filterContacts call hands
	 * it the new list.
	 */
	private ContactSectionHelper sectionHelper;
	private SearchView searchView;
	/**
	 * Footer row under the contacts that opens the search across all users; it is visible only
	 * while the search bar is open.
	 */
	private RelativeLayout searchResultsFooter;
	private ImageView searchIcon;
	private ImageView cancelSearchIcon;
	private View searchPart;
	private View actionPart;
	private TextView chatsText;
	private ImageView callsIcon;
	private ListView contactList;
	private ListView sectionList;
	private DisplayImageOptions avatarOptions;
	
	// Data
	private ArrayList<PeopleInfo> peopleInfos = new ArrayList<PeopleInfo> ();

	/**
	 * The constructor ends by calling the base onStart; nothing here touches views or the adapter
	 * before that call.
	 */
	public ContactListView (Context context)
	{
		super (context);
		Log.INFO (logTag, "");
		
		onStart ();
	}

	@Override
	protected void onLoad ()
	{
		super.onLoad ();
		Log.INFO (logTag, "");
		
		// The layout has to be set first; every findViewById below searches it.
		setContentView (R.layout.v4_oncam_contacts_view);
		contactList = (ListView)findViewById (R.id.list);
		contactList = (ListView) findViewById (android.R.id.list);
		sectionList = (ListView)findViewById (R.id.contactlist_view_section);
		contactList.setDivider (null);
		contactList.setDividerHeight (0);
		
		adapter = new PeopleListAdapter ();
		// Inflated without a parent so it can be attached as a list footer.
		searchResultsFooter = (RelativeLayout)View.inflate (host, R.layout.v4_search_oncam_users, null);
		RoundedImageView footerAvatar = (RoundedImageView)searchResultsFooter.findViewById (R.id.list_item_avatar);
		ViewGroup.LayoutParams  layoutParams = footerAvatar.getLayoutParams ();
		// The footer avatar is set to the image_submedium size in both width and height.
		layoutParams.height = (int)getResources ().getDimension (R.dimen.image_submedium);
		layoutParams.width = (int)getResources ().getDimension (R.dimen.image_submedium);
		footerAvatar.setLayoutParams (layoutParams);
		contactList.setDividerHeight (0);
		// The footer is added before setAdapter because older platform versions reject a footer
		// added after an adapter is set.
		contactList.addFooterView (searchResultsFooter);
		contactList.setAdapter (adapter);
		searchResultsFooter.setVisibility (View.GONE);
		cancelSearchIcon = (ImageView)findViewById (R.id.img_search_cancel);
		searchIcon = (ImageView)findViewById (R.id.img_search);
		searchPart = findViewById (R.id.view_search_part);
		actionPart = findViewById (R.id.view_action_part);
		chatsText = (TextView)findViewById (R.id.text_chats);
		searchView = (SearchView)findViewById (R.id.view_search);		
		callsIcon = (ImageView)findViewById (R.id.img_calls);
	}

	@Override
	protected void bindListeners ()
	{
		super.bindListeners ();
		Log.INFO (logTag, "");

		// Loading, empty-URL and failed loads all show the same default avatar; images are cached
		// in memory and on disk. getView reads these options, so rows drawn before this point get
		// null options.
		avatarOptions = new DisplayImageOptions.Builder ()
													.showImageOnLoading (R.drawable.avatar)
													.showImageForEmptyUri (R.drawable.avatar)
													.showImageOnFail (R.drawable.avatar)
													.cacheInMemory (true)
													.cacheOnDisc (true)
													.build ();
		// Typing goes to onQueryTextChange and the keyboard search key goes to onQueryTextSubmit.
		searchView.setOnQueryTextListener (this);
		
		// Open the search bar and show the footer for searching all Oncam users
		searchIcon.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View view)
			{
				Log.DEBUG (logTag, "User clicked search icon");
				searchResultsFooter.setVisibility (View.VISIBLE);
				actionPart.setVisibility (View.GONE);
				chatsText.setVisibility (View.GONE);
				searchView.onActionViewExpanded ();
				searchPart.setVisibility (View.VISIBLE);
				adapter.searchActive = true;
				// Opening the bar starts from the full, unfiltered contact list.
				applyEmptyFilter ();
			}
		});
		
		// Cancel the search and restore the icons in the action bar
		cancelSearchIcon.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View view)
			{
				Log.DEBUG (logTag, "User clicked cancel search icon");
				chatsText.setVisibility (View.VISIBLE);
				searchResultsFooter.setVisibility (View.GONE);
				actionPart.setVisibility (View.VISIBLE);
				searchPart.setVisibility (View.GONE);
				// Passing false clears the text without submitting it.
				searchView.setQuery ("", false);
				searchView.clearFocus ();
				adapter.searchActive = false;
				// Reloads every contact, which also makes the section index visible again.
				adapter.filterContacts ("");
			}
		});

		// The footer below the contact list starts the Oncam user search with the current search text
		searchResultsFooter.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				Log.DEBUG (logTag, "User clicked the Search Oncam Users text after searching for " + adapter.searchText);
				// The current filter text is passed on under "search_string".
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing search screen forward and closes the
				// activities above it.
				host.startActivity (new Intent (host, OncamContactsSearchActivity.class)
														.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP)
														.putExtra ("search_string", adapter.searchText));
			}        				
		});    

		contactList.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				// The list position indexes peopleInfos directly, in the order filterContacts
				// sorted it.
				PeopleInfo peopleInfo = (PeopleInfo)adapter.getItem (position);
				if (peopleInfo != null)
				{
					if (peopleInfo.getId () != null)
					{
						searchView.clearFocus ();
						// The cached id is a numeric string and is sent to the profile screen as
						// the int extra "userid"; a non-numeric id would make parseInt throw.
						final int profileId = Integer.parseInt (peopleInfo.getId ());
						Intent intent = new Intent (host, OncamProfileActivity.class);
						intent.putExtra ("userid", profileId);
						intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
						host.startActivity (intent);
					}
				}				
			}
		});

		callsIcon.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				openFavourites ();
			}
		});

		// The chats title starts a new chat: the contact and group picker
		chatsText.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				host.startActivity (new Intent (host, OncamContactsChatActivity.class));
			}
		});
		
		// Set up here, before refresh, because filterContacts calls setPeople on it.
		sectionHelper = new ContactSectionHelper (host, sectionList, adapter, contactList);
		sectionHelper.setPeople (peopleInfos);
		
		refresh ();		
	}

	/**
	 * Safe to call before onLoad: without an adapter there is nothing to clear.
	 */
	public void clearSearchQuery ()
	{
		if (adapter != null)
			adapter.filterContacts ("");
	}	

	/**
	 * Marks search as active and reloads all contacts.
	 */
	private void showSearchMode ()
	{
		adapter.searchActive = true;
		if (adapter.filterContacts (""))
			adapter.notifyDataSetChanged ();
	}

	private void applyEmptyFilter ()
	{
		if (adapter.filterContacts (""))
		{
		}
	}
	
	/**
	 * Reloads using whatever filter text is currently stored in the adapter.
	 */
	public void refresh ()
	{
		refreshPeopleList ();
	}	
	
	@Override
	public boolean onQueryTextChange (String newText)
	{
		Log.DEBUG (logTag, "onQueryTextChange(" + newText + ")");		
		search (true, false, newText, null);		
		// Returning false leaves the SearchView's own handling of text changes in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit (String query)
	{
		Log.DEBUG (logTag, "onQueryTextSubmit(" + query + ")");
		// Submitting only hides the keyboard; the list already reflects the typed text. The true
		// result marks the submit as handled.
		return search (false, false, query, null);
	}

	@Override
	public boolean search (boolean startSearch, boolean applySearch, String text, SearchCompleteListener searchCompleteListener)
	{
		// With startSearch the list is refiltered by text. Without it the current list stays and
		// only the keyboard and focus are dropped.
		if (startSearch)
		{
			adapter.searchActive = true;
			if (adapter.filterContacts (text))
			{
			}
		} else
		{
			if (searchView != null)
			{
				final InputMethodManager imm = (InputMethodManager)host.getSystemService (Context.INPUT_METHOD_SERVICE);
				// HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly.
				final int hideFlags = InputMethodManager.HIDE_NOT_ALWAYS;
				imm.hideSoftInputFromWindow (searchView.getWindowToken (), hideFlags);
				searchView.clearFocus ();
			}
		}

		return true;
	}	
	
	public void refreshPeopleList ()
	{
		Log.DEBUG (logTag, "refreshPeopleList (search: " + adapter.searchText + ")");
		// Reusing the stored text keeps an active search applied; an empty string reloads every
		// contact.
		adapter.filterContacts (adapter.searchText);
	}	

	// Open 'Oncam Favourites' from the calls navigation icon
	private void openFavourites ()
	{
		Intent intent = new Intent (host, OncamContactsFavouritesActivity.class);
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		host.startActivity (intent);
	}
	
	/**
	 * Hides the keyboard and clears the query text without submitting it. The list contents are
	 * not refiltered here.
	 */
	public void hideSearch ()
	{
		if (searchView != null)
		{
			UiUtils.hideSoftKeyboard (host, searchView);
			searchView.setQuery ("", false);
			searchView.clearFocus ();
		}
	}
	
	// List adapter class
	class PeopleListAdapter extends BaseAdapter implements SectionIndexer
	{
		/**
		 * Last text passed to filterContacts, with "" meaning no filter; the footer and
		 * refreshPeopleList read it.
		 */
		private String searchText = "";
		private boolean showTitle = true;
		private boolean showStatus = true;
		private boolean showSections = true;
		private boolean showDividers = true;
		private boolean showContacts = true;
		private boolean searchActive = false;

		public int getCount ()
		{
			// The footer is not counted; the ListView adds it after these rows.
			return peopleInfos.size ();
		}

		public Object getItem (int position)
		{
			return peopleInfos.get (position);
		}

		public long getItemId (int position)
		{
			// Ids are plain positions, so they change whenever the list is refiltered.
			return position;
		}

		public View getView (int position, View reuseView, ViewGroup parent)
		{
			ContactViewHolder holder = null;
			// A new row is inflated and its child views are looked up once; recycled rows reuse
			// the holder stored in their tag.
			if (reuseView == null)
			{
				reuseView = host.getLayoutInflater ().inflate (R.layout.v4_basic_recent_contact_list_element, null);
				holder = new ContactViewHolder ();
				holder.titleView = (TextView)reuseView.findViewById (R.id.list_item_title);
				holder.parentLayout = (LinearLayout)reuseView.findViewById (R.id.list_contact_parent);
				holder.titleLayout = (RelativeLayout)reuseView.findViewById (R.id.rel_item_title);
				holder.avatarView = (RoundedImageView)reuseView.findViewById (R.id.list_item_avatar);
				holder.popupMsg = (TextView)reuseView.findViewById (R.id.txt_popup_msg);
				holder.textView = (TextView)reuseView.findViewById (R.id.list_item_text);
				holder.activityMark = (ImageView)reuseView.findViewById (R.id.list_item_activity_mark);
				holder.videoButton = (ImageView)reuseView.findViewById (R.id.button_vedio);
				holder.dropinButton = (ImageView)reuseView.findViewById (R.id.button_dropin);
				holder.titleIcon = (ImageView)reuseView.findViewById (R.id.title_icon);
				holder.adminTitle = (TextView)reuseView.findViewById (R.id.txt_admin_title);
				holder.notificationCount = (TextView)reuseView.findViewById (R.id.notificationCountTextView);
				holder.durationText = (TextView)reuseView.findViewById (R.id.txt_duration);
				holder.loadingBar = (ProgressBar)reuseView.findViewById (R.id.progress_loading);
				// The time and notification count are hidden once per inflated row, and nothing
				// below shows them again.
				reuseView.findViewById (R.id.timeTextView).setVisibility (View.GONE);
				reuseView.findViewById (R.id.notificationCountTextView).setVisibility (View.GONE);
				holder.msgNotiLayout = reuseView.findViewById (R.id.msgNotiLayout);

				// Listeners are attached only once per row. They find their person through the
				// view tag, which is refreshed on every bind.
				holder.videoButton.setOnClickListener (tagClickListener);
				holder.dropinButton.setOnClickListener (callClickListener);
				
				View divider = reuseView.findViewById (R.id.item_divider);
				// A fully transparent divider, so rows show no line between them.
				divider.setBackgroundColor (0x00000000);

				reuseView.setTag (holder);
			} else
			{
				holder = (ContactViewHolder)reuseView.getTag ();
			}

			// Recycled rows keep the state of the person they showed before, so shared parts are
			// reset on every bind.
			holder.msgNotiLayout.setVisibility (View.VISIBLE);
			holder.notificationCount.setText ("");
			holder.adminTitle.setVisibility (View.GONE);
			holder.durationText.setVisibility (View.GONE);
			holder.loadingBar.setVisibility (View.GONE);
			holder.durationText.setOnClickListener (null);

			PeopleInfo peopleInfo = (PeopleInfo)getItem (position);
			if (peopleInfo != null)
			{
				holder.parentLayout.setVisibility (View.VISIBLE);
				holder.titleView.setVisibility (View.GONE);
				holder.titleLayout.setVisibility (View.GONE);

				if (showContacts)
				{
					holder.parentLayout.setVisibility (View.VISIBLE);

					// A person whose isVisible is false keeps a position in the list but shows no
					// row.
					if (peopleInfo.isVisible ())
						holder.parentLayout.setVisibility (View.VISIBLE);
					else
						holder.parentLayout.setVisibility (View.GONE);

					// When fromMe is "1" the drop-in button is INVISIBLE rather than GONE, so the
					// row layout keeps its space.
					if (peopleInfo.getFromMe () != null && peopleInfo.getFromMe ().equals ("1"))
						holder.dropinButton.setVisibility (View.INVISIBLE);
					else
						holder.dropinButton.setVisibility (View.VISIBLE);

					UiUtils.setFullName (holder.textView, peopleInfo.firstName, peopleInfo.lastName);

					String imageUrl = peopleInfo.getUrl1 ();

					// Falls back to the second URL when the first is null or empty. For example,
					// url1 "" and url2 "b.jpg" load "b.jpg".
					if (imageUrl == null || imageUrl.isEmpty () || imageUrl.equals (""))
						imageUrl = peopleInfo.getUrl2 ();

					// A null or empty URL shows the default avatar from avatarOptions.
					ImageLoader.getInstance ().displayImage (imageUrl, holder.avatarView, avatarOptions);
					holder.videoButton.setVisibility (View.VISIBLE);
					// Both buttons get the current person here, so a recycled row never acts for
					// the person it showed earlier.
					holder.videoButton.setTag (peopleInfo);
					holder.dropinButton.setTag (peopleInfo);

				} else
				{
					holder.parentLayout.setVisibility (View.GONE);
				}
			}

			return reuseView;
		}

		/**
		 * Video button handler that picks the call type from the tag: a PeopleInfo starts a
		 * one-to-one call and a PrivateRoomInfo starts a group call in that room.
		 */
		private final View.OnClickListener tagClickListener = new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				Log.TRACE (logTag, "onClick");
				if (v.getTag () == null)
				{
					Log.ERROR (logTag, "null");
					return;
				}

				if (v.getTag () instanceof PeopleInfo)
				{
					Log.DEBUG (logTag, "User clicked to start private 1:1 call from chats screen");					
					PeopleInfo peopleInfo = (PeopleInfo)v.getTag ();
					if (peopleInfo != null)
					{
						Log.TRACE (logTag, "valid");
						OncamLiveChat.startIncomingCall (host, peopleInfo.onlineOfflinestatus,
								peopleInfo.userid, peopleInfo.username, peopleInfo.firstName,
								peopleInfo.lastName, peopleInfo.getUrl1 (), peopleInfo.getUrl2 (),
								null, null);
					} else
					{
						Log.ERROR (logTag, "null");
					}
				} else if (v.getTag () instanceof PrivateRoomInfo)
				{
					Log.DEBUG (logTag, "User clicked to start private group call from chats screen");
					PrivateRoomInfo privateRoomInfo = (PrivateRoomInfo)v.getTag ();
					if (privateRoomInfo != null)
					{
						Log.DEBUG (logTag, "roomId: " + privateRoomInfo.roomId);
						OncamLiveChat.startGuestCall (host, privateRoomInfo.roomId, 
								null, 2002, null, null);
					} else
					{
						Log.ERROR (logTag, "null");
					}
				} else
				{
					Log.ERROR (logTag, "unexpected type");
				}
			}
		};

		/**
		 * Drop-in button handler; the person's onlineOfflinestatus becomes a boolean, true only
		 * when it equals 1.
		 */
		private final View.OnClickListener callClickListener = new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				Log.TRACE (logTag, "onClick");				
				PeopleInfo peopleInfo = (PeopleInfo)v.getTag ();
				if (peopleInfo != null)
				{
					Log.TRACE (logTag, "valid");					
					OncamLiveChat.startPeerDropin (host, peopleInfo.onlineOfflinestatus == 1,
											peopleInfo.userid, peopleInfo.username, peopleInfo.firstName,peopleInfo.lastName,
											peopleInfo.getUrl1 (), peopleInfo.getUrl2 (), false);
				} else
				{
					Log.TRACE (logTag, "null");					
				}				
			}
		};

		/**
		 * Rebuilds peopleInfos from the cache for the given text, updates the section helper and
		 * the index bar, and redraws the list. For example, rows for users 7, 7 and 9 give two
		 * entries. It returns true in every case.
		 */
		public boolean filterContacts (String searchText)
		{
			Log.TRACE (logTag, "performFilter(" + searchText + ")");
			// The list is cleared in place because the adapter and the section helper hold this
			// same object.
			peopleInfos.clear ();
			
			Set<Object> employeeIds = new HashSet<Object> ();
			
			// SQLite LIKE with "%text%" matches the text anywhere in the name, ignoring ASCII
			// case. An empty text matches every row.
			List<UserContact> sortedList = CacheHelper.getInstance (host).getUserContactDao ().queryBuilder ().where (
							UserContactDao.Properties.Section.eq ("1"),
							UserContactDao.Properties.ContactOwner.eq(String.valueOf (OncamApplication.getInstance ().getSession ()
																						.getUser ().getUserId ())),
							UserContactDao.Properties.FullName.like ("%" + searchText + "%")).list ();
			
			if (sortedList!=null)
			{
				for (UserContact userContact : sortedList)
				{
					// Only the first cached row for each user id is kept.
					if (!employeeIds.contains (userContact.getUserId ()))
					{
						employeeIds.add (userContact.getUserId ());
						peopleInfos.add (new PeopleInfo (userContact));
					}
				}
			} else
			{
				Log.DEBUG (logTag, "null peopleInfos");
			}

			this.searchText = searchText;

			// Sorted before the section helper sees it, so section positions follow the displayed
			// order.
			ListSorter.sort (peopleInfos);

			sectionHelper.setPeople (peopleInfos);

			if (sectionList != null)
			{
				// The alphabet index is shown only when there is no filter text.
				if (searchText == null || searchText.length () == 0)
					sectionList.setVisibility (View.VISIBLE);
				else
					sectionList.setVisibility (View.GONE);
			}

			adapter.notifyDataSetChanged ();
			
			return true;
		}

		@Override
		public Object[] getSections ()
		{
			return sectionHelper.getSections ();
		}

		@Override
		public int getPositionForSection (int section)
		{
			// The helper works out the section's first position from the current list.
			return sectionHelper.getPositionForSection (section, peopleInfos);
		}

		@Override
		public int getSectionForPosition (int position)
		{
			return sectionHelper.getSectionForPosition (position);
		}
	}

	/**
	 * Holds a row's child views so they are looked up once per inflated view rather than on every
	 * bind.
	 */
	@SuppressWarnings ("unused")
	private class ContactViewHolder
	{
		TextView titleView;
		RelativeLayout titleLayout;
		RoundedImageView avatarView;
		TextView popupMsg;
		TextView textView;
		TextView spareText;
		ImageView activityMark;
		ImageView videoButton;
		ImageView dropinButton;
		ImageView titleIcon;
		TextView adminTitle;
		TextView notificationCount;
		TextView durationText;
		ProgressBar loadingBar;
		LinearLayout parentLayout;
		View msgNotiLayout;
	}	
}
