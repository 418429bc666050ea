/*
 * Lets the user find people to follow: it searches the people service page by page into a shared
 * list shown by an adapter, toggles follow state from each row, opens the profile behind a scanned
 * QR code and shares an invite link. Submitting a search resets paging and asks for page 1, and
 * the scroll listener asks for the next page near the list's end; both results reach
 * SearchListener.appendPeople, which merges them into peopleList on the main thread. The static
 * network helpers keep the fragment or listener only through a weak reference, so a late callback
 * does not hold the fragment alive. Views are bound in onActivityCreated, so the listeners assume
 * that has run.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.model.PeopleCategory;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.QRScanActivity;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.video.v5.OncamCameraManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class AddFriendFragment extends BaseFragment {

	private static final String TAG = AddFriendFragment.class.getSimpleName();

	private View closeImageView;
	private View scanQrCodeTextView;
	private View addFromContactsTextView;
	private View shareMyProfileTextView;
	private View backTextView;
	private SearchView searchView;
	private ProgressBar progressBar;
	private ListView listView;
	private ScrollView scrollView;
	private TextView searchTextView;

	private ActionClickListener actionClickListener;
	private SearchListener searchListener;
	private DisplayImageOptions imageOptions;
	private PeopleAdapter adapter;
	private EndlessScrollListener scrollListener;

	/**
	 * Rows shown by PeopleAdapter. Every read and write goes through this list's own monitor,
	 * because appendPeople changes it inside a posted runnable while the adapter reads it.
	 */
	private final ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();

	/**
	 * Asks for the next page when the user scrolls near the end. A new request is sent only after
	 * the list grows past the size it had at the last load.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 15; // The minimum amount of items to have below your current scroll position before loading more.
		private int previousTotal = 0; // The total number of items in the dataset after the last load
		private boolean loading = true; // True if we are still waiting for the last set of data to load.

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Starts with loading true and previousTotal 0, so no request is sent while the list
			// is empty; the first time rows appear (say 20), loading drops to false and
			// previousTotal becomes 20.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
			    }
			}
			// Example: 20 rows, 10 visible, first visible 0 gives 20 - 10 = 10 <= 0 + 15, so page
			// 2 is requested at once; with 40 rows, 10 visible and first 14, 30 <= 29 is false and
			// nothing loads.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				//load list data
				Log.INFO(TAG, "");
				// pageNumber is the fragment's field, also read by appendPeople, so bumping it
				// here moves the page out of the "clear list" case.
				pageNumber++;
				showProgress();
				loadPeopleList(false, searchView.getQuery().toString(), pageNumber, searchListener);
				// Blocks further requests until totalItemCount exceeds previousTotal again; if a
				// page adds no new rows, paging stops for this search.
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Passed to startActivityForResult for the QR scanner and matched in onActivityResult.
	 */
	private int qrRequestCode = 2017;

	/**
	 * Last page asked for: 0 until a search is submitted, set to 1 by onQueryTextSubmit and raised
	 * by the scroll listener.
	 */
	int pageNumber = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.TRACE(TAG, "");
		// Keeps any view the base class supplies and inflates the layout only when it returns
		// null.
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		if (view == null) {
			view = (ViewGroup) inflater.inflate(R.layout.v5_fragment_add_friend, null);
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");

		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar)
		.showImageForEmptyUri(R.drawable.avatar)
		.showImageOnFail(R.drawable.avatar)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

		actionClickListener = new ActionClickListener();
		searchListener = new SearchListener();
		// The adapter's inflater comes from the application context, not the activity.
		adapter = new PeopleAdapter(getActivity().getApplicationContext());
		scrollListener = new EndlessScrollListener();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.TRACE(TAG, "");

		// Binding happens here, after the view exists; every click, search and scroll handler
		// below uses these fields.
		closeImageView = getView().findViewById(R.id.closeImageView);
		scanQrCodeTextView = getView().findViewById(R.id.scanQrCodeTextView);
		addFromContactsTextView = getView().findViewById(R.id.addFromContactsTextView);
		shareMyProfileTextView = getView().findViewById(R.id.shareMyProfileTextView);
		backTextView = getView().findViewById(R.id.backTextView);
		searchView = (SearchView) getView().findViewById(R.id.searchView);
		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		listView = (ListView) getView().findViewById(R.id.listView);
		// Rows are drawn without separators.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
		searchTextView = (TextView) getView().findViewById(R.id.searchTextView);

		closeImageView.setOnClickListener(actionClickListener);
		scanQrCodeTextView.setOnClickListener(actionClickListener);
		addFromContactsTextView.setOnClickListener(actionClickListener);
		shareMyProfileTextView.setOnClickListener(actionClickListener);
		backTextView.setOnClickListener(actionClickListener);
		searchView.setOnQueryTextListener(searchListener);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		searchTextView.setOnClickListener(searchListener);
		searchView.setOnSearchClickListener(searchListener);
		searchView.setOnCloseListener(searchListener);
	}

	@Override
	public void onResume() {
		Log.TRACE(TAG, "");
		super.onResume();
		// Redraws rows from peopleList so follow flags changed in place while the fragment was
		// hidden are shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		Log.TRACE(TAG, "");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.TRACE(TAG, "");
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == qrRequestCode) {
			// A missing "uid" extra reads as -1, so only a scan that returned a user id starts the
			// profile lookup.
			if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("uid", -1) != -1) {
				progressBar.setVisibility(View.VISIBLE);
				loadProfile(data.getIntExtra("uid", -1), this);
			} else if (data != null) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
			}
		}
	}

	//this method is to remove yourself from the list
	private void removeSelf(List<PeopleInfo> source) {
		// Drops the first entry whose id equals the session user id as a string; the break is
		// needed because removing inside a for-each and then continuing would fail on the next
		// iteration.
		for(PeopleInfo info : source) {
			if (String.valueOf(OncamApplication.getInstance().getSession().getUserId()).equals(info.getId())) {
				source.remove(info);
				break;
			}
		}
	}

	//this method checks whether a person with the same id is already in the list
	private boolean containsPerson(PeopleInfo person) {
		// Linear scan by numeric id, used to skip people a later page repeats.
		for (PeopleInfo peopleInfo : peopleList) {
			if (peopleInfo.id == person.id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Static so the binder callback holds only a weak reference to the listener; results go to
	 * appendPeople, while failures only hide the progress bar.
	 */
	private static void loadPeopleList(final boolean isNewSearch, String keyword, int requestedPage, final SearchListener listener) {
		final WeakReference<SearchListener> listenerRef = new WeakReference<SearchListener>(listener);
		Log.INFO(TAG,"");
		try {
			
			OncamApplication.getInstance().getService()
				.v4_findPeopleToList(isNewSearch, OncamApplication.getInstance().getSession(), keyword, requestedPage, new IOncamHTTPResponse.Stub() {
				
				@Override
				public void onResult(boolean hasSuccess, HTTPObject data,
						Bundle extra) throws RemoteException {
					Log.INFO(TAG, "loadListData : onResult");
					// A null result still yields an empty list, so a new search with no matches
					// clears the old rows.
					List<PeopleInfo> peopleInfoList = new ArrayList<PeopleInfo>();
					if(data!=null){
				        PeopleCategory peopleCategory = (PeopleCategory)data;
						if(peopleCategory.peopleinfolist != null){
							peopleInfoList.addAll(peopleCategory.peopleinfolist);
						}
					}

					SearchListener l = listenerRef.get();
					if (l != null) {
						l.appendPeople(peopleInfoList, isNewSearch);
					}
				}

				@Override
				public void onError(ParcelableException ee)
						throws RemoteException {
					Log.ERROR(TAG, "loadListData : onError");
					SearchListener l = listenerRef.get();
					if (l != null) {
						l.hideLoading();
					}
				}

				@Override
				public void onBulkResult(boolean hasSuccess, HTTPObject[] datas,
						Bundle extra) throws RemoteException {
					listenerRef.get().hideLoading();
				}
			});

		} catch (RemoteException e) {
			e.printStackTrace();
			listenerRef.get().hideLoading();
		}
	}

	private void hideProgress() {
		if(isAdded()) {
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
		}
	}

	private void showProgress() {
		if(isAdded()) {
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		}
	}

	/**
	 * Fetches the scanned user's profile; both outcomes are posted to the main thread and dropped
	 * if the fragment is gone or detached.
	 */
	private static void loadProfile(final int userId, AddFriendFragment fragment) {
		final WeakReference<AddFriendFragment> fragmentRef = new WeakReference<>(fragment);
		Log.INFO(TAG, "");
		try {

			OncamApplication.getInstance().getService().v4_getOtherUserProfile(userId, CommonUtils.getCurrentUserIdInt(), new IOncamHTTPResponse.Stub() {
				@Override
				public void onResult(boolean hasSuccess, HTTPObject httpData, Bundle arg2) throws RemoteException {
					Log.DEBUG(TAG, "webservice for profile page returned success");
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadType.MAIN).post(new Runnable() {
						@Override
						public void run() {
							if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
								OtherUserProfileInfo profile = (OtherUserProfileInfo) httpData;
								fragmentRef.get().showProfile(userId, profile);
							}
						}
					});
				}

				@Override
				public void onError(ParcelableException arg0) throws RemoteException {
					Log.ERROR(TAG, "webservice for profile page returned error");
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadType.MAIN).post(new Runnable() {
						@Override
						public void run() {
							if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
								fragmentRef.get().showProfileError();
							}
						}
					});
				}

				@Override
				public void onBulkResult(boolean hasSuccess, HTTPObject[] httpData, Bundle arg2) throws RemoteException {
				}
			});
		} catch (RemoteException e) {
			Log.ERROR(TAG, "Exception: " + e.getMessage());
			if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
				fragmentRef.get().showProfileError();
			}
		}
	}

	/**
	 * Runs on the main thread from loadProfile and either shows the profile screen or the
	 * invalid-code toast.
	 */
	private void showProfile(int userId, OtherUserProfileInfo profile) {
		progressBar.setVisibility(View.GONE);

		// A profile with a null or blank user name, for example "  ", counts as an unknown code.
		if (profile == null || profile.userName == null || profile.userName.trim().isEmpty()) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
		} else {
			OtherUserProfileFragment2 profileFragment = OtherUserProfileFragment2.newInstance(userId, profile.firstName, profile.lastName,
					null, profile.userName, profile.profilePicture, profile.isFollow);
			
			// Hands this fragment to the profile screen as its pending fragment before the
			// replace.
			profileFragment.setPendingFragment(AddFriendFragment.this);
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
			fragmentTransaction.replace(R.id.gotoliveFrameLayout, profileFragment);
			fragmentTransaction.commit();
		}
	}

	private void showProfileError() {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the follow flag the row has already flipped; revert flips it back and refreshes the
	 * rows when the call fails, reports no success or cannot be made.
	 */
	private static void setFollowState(final PeopleInfo person, AddFriendFragment fragment) {
		final WeakReference<AddFriendFragment> fragmentRef = new WeakReference<>(fragment);
		final Runnable revert = new Runnable() {

			@Override
			public void run() {
				person.isFollow = !person.isFollow;
				if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
					fragmentRef.get().adapter.notifyDataSetChanged();
				}
			}
		};
		Log.INFO(TAG, "");
		try {
			// A false flag means the user has just unfollowed, so the contact is taken out of the
			// chat roster first; revert does not put it back.
			if (!person.isFollow) {
				OncamXmppConnection.getInstance().removeUserFromRoster(person.id + "@chat.app.example");
				OncamXmppConnection.getInstance().refreshPeopleInfos();
			}

			// Sends the new flag for this person on behalf of the session user.
			OncamApplication.getInstance().getService().setFollowState(
					OncamApplication.getInstance().getSession().getUserId(), person.id, person.isFollow,
					new IOncamHTTPResponse.Stub() {

				@Override
				public void onBulkResult(boolean hasSuccess,
						HTTPObject[] httpData, Bundle arg2)
								throws RemoteException {
				}

				@Override
				public void onResult(boolean hasSuccess, HTTPObject httpData,
						Bundle arg2) throws RemoteException {
					if (!hasSuccess) {
						// revert the optimistic follow toggle
						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadType.MAIN).post(revert);
						return;
					}
					// Runs only when hasSuccess is true.
					sendPermissionQuery(person.id);
					Log.INFO(TAG, "sendWebServiceForSetFollowState : onResult");
				}

				@Override
				public void onError(ParcelableException arg0)
						throws RemoteException {
					Log.ERROR(TAG,
							"sendWebServiceForSetFollowState : onError");
					// revert the optimistic follow toggle
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadType.MAIN).post(revert);
				}
			});
		} catch (RemoteException e) {
			Log.ERROR(TAG, "");
			e.printStackTrace();
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadType.MAIN).post(revert);
		}

	}
	/**
	 * Builds a chat IQ of type GET carrying a data-form command with perm_type set to forward,
	 * addressed to the user on the permission host, then sends it with a roster request on the
	 * "_xmpp" thread.
	 */
	private static void sendPermissionQuery(final int userId) {
		Log.INFO(TAG, "");
		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='get'><x xmlns='jabber:x:data' type='submit'><field var='perm_type'><value>forward</value></field></x></command>";
			}
		};
		// This sets the default namespace on the IQ class itself, so it holds for IQs built after
		// this call as well.
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userId + "@perm.chat.app.example");
		iq.setType(IQ.Type.GET);
		Log.INFO(TAG, "IQ xml : " + iq.toXML());

		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception{
				// With no connection, nothing is sent and no error is reported.
				if(OncamXmppConnection.getInstance().getConnection() != null){
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
					OncamXmppConnection.getInstance().sendXmppToGetUserRoster(userId + "");
				}
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Handles the menu buttons; every click first hides the keyboard, and only the contacts and
	 * back buttons lead to a fragment replace below.
	 */
	private class ActionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			UiUtils.hideSoftKeyboard(getActivity(), searchView);
			BaseFragment frag = null;
			if (v.getId() == R.id.closeImageView) {
				getActivity().onBackPressed();
			} else if (v.getId() == R.id.scanQrCodeTextView) {
				Intent intent = new Intent(getActivity().getApplicationContext(), QRScanActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isFromPartyHouse",true);
				// When a camera manager is active, its camera is stopped and it opens the scanner
				// for this fragment; otherwise the scanner is started here and its result comes
				// back to onActivityResult.
				if(OncamCameraManager.getCurrentInstance()!=null){
					OncamCameraManager.getCurrentInstance().stopCamera();
					OncamCameraManager.getCurrentInstance().openQRScreen(AddFriendFragment.this, intent);
				}else{
					startActivityForResult(intent, qrRequestCode);
				}
			} else if (v.getId() == R.id.addFromContactsTextView) {
				frag = new ContactsFragment();
			} else if (v.getId() == R.id.shareMyProfileTextView) {
				shareProfile();
			} else if (v.getId() == R.id.backTextView) {
				frag = new FriendMenuFragment();
			}

			if (frag != null) {
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				// Going back to the friend menu uses the reverse pair of animations from moving
				// forward.
				if (frag instanceof FriendMenuFragment) {
					fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
				} else {
					fragmentTransaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
				}
				fragmentTransaction.replace(R.id.gotoliveFrameLayout, frag);
				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * Drives the search UI: opening search swaps the menu scroll view for the result list,
	 * submitting loads page 1 and closing swaps them back.
	 */
	private class SearchListener implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
		public void hideLoading() {
			hideProgress();
		}

		@Override
		public boolean onQueryTextChange(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			if (searchView != null) {
				InputMethodManager imm = (InputMethodManager)OncamApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				searchView.clearFocus();
				listView.requestFocus();
			}
			// A new query resets paging and the scroll listener, so the first scroll after the
			// results arrive compares against an empty previous total.
			pageNumber = 1;
			scrollListener.visibleThreshold = 15;
			scrollListener.previousTotal = 0;
			showProgress();
			loadPeopleList(true, query, pageNumber, this);
			return false;
		}

		/**
		 * Called from the network callback; removeSelf runs on the caller's thread before the
		 * merge is posted to the main thread.
		 */
		private void appendPeople(final List<PeopleInfo> people, final boolean isNewSearchData) {
			removeSelf(people);

			hideProgress();
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadType.MAIN).post(new Runnable() {

				@Override
				public void run() {

					synchronized (peopleList) {
						// A new search or page 1 replaces the rows; for page 2 and later, people
						// are appended, skipping ids already shown.
						if (isNewSearchData || pageNumber == 1) {
							peopleList.clear();
						}

						if (people != null) {
							for (PeopleInfo person : people) {
								if (!containsPerson(person)) {
									peopleList.add(person);
								}
							}
						}
					}
					if(isAdded()) {
					adapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onClick(View v) {
			// R.id.searchView arrives through setOnSearchClickListener when the search icon opens.
			if (v.getId() == R.id.searchView) {
				listView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
				searchTextView.setVisibility(View.GONE);
			} else if (v.getId() == R.id.searchTextView) {
				// Expands the search field and moves focus to it, so tapping the hint text acts
				// like tapping the search icon.
				searchView.setIconifiedByDefault(true);
				searchView.setFocusable(true);
				searchView.setIconified(false);
				searchView.requestFocusFromTouch();
				searchTextView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean onClose() {
			searchView.clearFocus();
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			searchTextView.setVisibility(View.VISIBLE);
			return false;
		}
	}

	/**
	 * Reads peopleList under its monitor and binds each row, wiring the follow toggle and avatar
	 * tap per position.
	 */
	private class PeopleAdapter extends BaseAdapter {
		LayoutInflater inflater;

		PeopleAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			synchronized (peopleList) {
				return peopleList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized (peopleList) {
				return peopleList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.v5_item_add_friends, null);
				holder = new ViewHolder();
				holder.avatarView = (ImageView) convertView.findViewById(R.id.userAvatarImageView);
				holder.fullNameView = (TextView) convertView.findViewById(R.id.fullNameTextView);
				holder.usernameView = (TextView) convertView.findViewById(R.id.usernameTextView);
				holder.radioView = (ImageView) convertView.findViewById(R.id.radioImageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows are reused, so click listeners are set again on every bind to point at the
			// current person.
			final PeopleInfo person = (PeopleInfo) getItem(position);

			if (person != null) {
				UiUtils.setFullName(holder.fullNameView, person.name);
				holder.usernameView.setText('@' + person.username);
				holder.radioView.setSelected(person.isFollow);

				// Shows the default avatar while loading, when the image address is empty and when
				// loading fails.
				ImageLoader.getInstance().displayImage(person.image, holder.avatarView, imageOptions);

				holder.radioView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The row updates at once. setFollowState flips the flag back if the
						// server call fails or cannot be made.
						person.isFollow = !person.isFollow;
						notifyDataSetChanged();
						setFollowState(person, AddFriendFragment.this);
					}
				});

				holder.avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Passes the stored full name with null first and last names, whereas the
						// QR path passes first and last names and a null full name.
						OtherUserProfileFragment2 profileFragment = OtherUserProfileFragment2.newInstance(person.id, null, null, person.name, person.username, person.image, person.isFollow);
						
						profileFragment.setPendingFragment(AddFriendFragment.this);
						FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
						fragmentTransaction.setCustomAnimations(profileFragment.getEnterAnimation(), profileFragment.getExitAnimation());
						fragmentTransaction.replace(R.id.gotoliveFrameLayout, profileFragment);
						fragmentTransaction.commit();
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			ImageView avatarView;
			TextView fullNameView;
			TextView usernameView;
			ImageView radioView;
		}
	}

	/**
	 * Builds one send intent per installed share target whose package name matches a fixed list,
	 * sorts them by app label and shows them in a chooser.
	 */
	void shareProfile() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// The invite link carries the session user id as its parameter.
		final String url = "http://www.app.example/invite?params=" + OncamApplication.getInstance().getSession().getUserId();
		String inviteMessage;
		inviteMessage = getActivity().getResources().getString(R.string.v5_sms_invitation_to_join_oncam,
				OncamApplication.getInstance().getSession().getUserInfo().getUserName() + ' '+url);

        UiUtils.logLn("PG: SMS_INVITE: URL: "+url);

		String chooserTitle = getString(R.string.share_my_profile);

		// Custom sharing dialog

		final String fName = OncamApplication.getInstance().getSession().getUserInfo().getFirstName();
		final String lName = OncamApplication.getInstance().getSession().getUserInfo().getLastName();
		String subject = getActivity().getResources().getString(R.string.oncam_request_from, UiUtils.getLocalizedFullName(fName,lName));

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		final PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
		// When no app handles a plain-text send, the method returns without the no-app toast.
		if(!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				Intent targetedShareIntent = new Intent();
				String packageName = info.activityInfo.packageName;
				
				// Matching is by substring, so any package whose name contains one of these
				// strings is accepted.
				if (packageName.contains("com.twitter.android")
						|| packageName.contains("com.facebook.katana")
						|| packageName.contains("com.whatsapp")
						|| packageName.contains("com.google.android.apps.plus")
						|| packageName.contains("com.google.android.talk")
						|| packageName.contains("com.slack")
						|| packageName.contains("com.google.android.gm")
						|| packageName.contains("com.facebook.orca")
						|| packageName.contains("com.yahoo.mobile")
						|| packageName.contains("com.skype.raider")
						|| packageName.contains("com.android.mms")
						|| packageName.contains("com.linkedin.android")
						|| packageName.contains("com.google.android.apps.messaging")
						) {


					targetedShareIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
					// The "AppName" extra holds the app label and is read only by the sort below.
					targetedShareIntent.putExtra("AppName", info.loadLabel(pm).toString());
					targetedShareIntent.setAction(android.content.Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");

					targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, inviteMessage);
					targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}
		} else { return; }

		if(!targetedShareIntents.isEmpty()) {
			Collections.sort(targetedShareIntents, new Comparator<Object>() {

				@Override
				public int compare(Object intent1, Object intent2) {
					return compareIntents((Intent) intent1, (Intent) intent2);
				}

				public int compareIntents(Intent intent1, Intent intent2) {
					return intent1.getStringExtra("AppName").compareTo(intent2.getStringExtra("AppName"));
				}
			});

			// After sorting, the first intent becomes the chooser's main target and the rest
			// become its initial intents; with labels A, B and C, A is the target and B and C are
			// the extras.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), chooserTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			startActivity(chooserIntent);
		} else {
			// Shown when apps handle plain text but none matches the list.
			Toast.makeText(OncamApplication.getContext(), 
				getString(R.string.no_app_to_send_invitation), Toast.LENGTH_LONG).show();
		}
	}
}
