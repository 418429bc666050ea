/*
 * Shows either hashtags or people in one list, and switches between them by installing a new
 * adapter whenever results arrive. onActivityCreated starts the first request using a "search"
 * value from saved state, arguments or the launching intent; search() and hashtag taps start later
 * ones. fetchEvents marks loading and calls the remote service. A null search string asks for top
 * hashtags through HashtagCallback; any other string asks for events by that hashtag through
 * PeopleCallback. The callbacks pass lists to postHashtagResult or postPeopleResult, which clear
 * loading, then merge the items and dismiss the progress dialog on the UI thread.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.HashtagData;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.ParcelableException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class HashtagSearchFragment extends MeasuredListFragment implements SearchHandler {

	/**
	 * Created in onActivityCreated before the first request is sent; fetchEvents and search check
	 * it for null.
	 */
	private ProgressDialog progressDialog;
	
	private HashtagCallback hashtagCallback = new HashtagCallback();
	private List<HashtagData> hashtags = Collections.synchronizedList(new ArrayList<HashtagData>());
	/**
	 * Adapters and apply methods reach the list through this reference. It holds the hashtags list
	 * above and nothing here replaces it, so locking on hashtags guards the same list.
	 */
	private AtomicReference<List<HashtagData>> hashtagsRef = new AtomicReference<List<HashtagData>>(hashtags);
	/**
	 * Set when a request starts and cleared when a result is posted; search() reads it to
	 * drop a repeat request while one is pending.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * Last term accepted by search(). It is null after a too-short term, so the next search
	 * fetches unless it is dropped as a repeat.
	 */
	private String searchTerm = null;
	
	
	private PeopleCallback peopleCallback = new PeopleCallback();
	private List<TopPeopleInfo> people = Collections.synchronizedList(new ArrayList<TopPeopleInfo>());
	/**
	 * Same pattern as hashtagsRef, holding the people list.
	 */
	private AtomicReference<List<TopPeopleInfo>> peopleRef = new AtomicReference<List<TopPeopleInfo>>(people);
	
	/**
	 * The callbacks call this with their moreEntries flag as clear. loading is cleared before the
	 * activity check, so a result that arrives after detach still ends the pending state, while
	 * its items are dropped.
	 */
	public void postHashtagResult( final boolean clear, final List<HashtagData> hashtags ) {
		loading.set(false);
		
		Activity activity = getActivity();
		if( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyHashtags(clear, hashtags);
			}
		});
	}
	
	protected void applyHashtags( boolean clear, List<HashtagData> hashtags) {
		
		// Collections.synchronizedList makes only single calls atomic, so clear and addAll need
		// this block to act as one step.
		synchronized (this.hashtags) {
			if(clear) {
				hashtagsRef.get().clear();
			}
			
			// Null comes from onError or from a bulk result with no array; the list is then only
			// cleared or left as it is.
			if(hashtags!=null ) {
				hashtagsRef.get().addAll( hashtags );
			}
		}
		
		// A fresh adapter switches the screen back to hashtags if people were shown; notifying
		// afterwards redraws the rows.
		setAdapter( new HashtagAdapter() );
		
		((BaseAdapter)this.getListAdapter()).notifyDataSetChanged();
		
		// Dismissed even when no dialog was shown.
		progressDialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void postPeopleResult( final boolean clear, final List<TopPeopleInfo> people ) {
		loading.set(false);
		
		Activity activity = getActivity();
		if( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyPeople(clear, people);
			}
		});
	}
	
	/**
	 * Mirror of applyHashtags for people results; installing PeopleAdapter replaces the hashtag
	 * list on screen.
	 */
	protected void applyPeople( boolean clear, List<TopPeopleInfo> people) {
		
		synchronized (this.people) {
			if(clear) {
				peopleRef.get().clear();
			}
			
			if(people!=null) {
				peopleRef.get().addAll(people);
			}
		}
		
		setAdapter( new PeopleAdapter() );
		((BaseAdapter)this.getListAdapter()).notifyDataSetChanged();
		
		progressDialog.dismiss();
	}
	
	/**
	 * Searches events for the tapped hashtag, so the result comes through PeopleCallback and the
	 * list switches to people.
	 */
	protected void onHashtagClicked( final HashtagData hashtagdata ) {
		fetchEvents(1, hashtagdata.value, this.isUserVisible());
	}
	
	/**
	 * Sets loading before the call so search() sees a pending request. Callers here always pass
	 * page 1, which makes the service's first argument true. The dialog is shown only after the
	 * request is issued and only if the fragment is still visible then. A RemoteException is
	 * reported and no dialog is shown.
	 */
	private void fetchEvents(int pageIndex, String searchString, boolean showDialog) {
		
		if( showDialog && progressDialog != null ) {
			progressDialog.setIndeterminate(true);
	  		progressDialog.setTitle(R.string.loading);
		}
    	
		try {
			loading.set(true);
			
			if( searchString == null ) {
				OncamApplication.getInstance().getService().v4_getTopHashtag(true, OncamApplication.getInstance().getSession(), hashtagCallback);
			} else {
				OncamApplication.getInstance().getService().v4_getUpcomingEventsListByHashtag(pageIndex>1?false:true, OncamApplication.getInstance().getSession().getUserId(), pageIndex, searchString, peopleCallback);
			}

		
		if( showDialog && progressDialog != null && isUserVisible() ) {
			progressDialog.show();
		}
		} catch ( RemoteException ex ) {
			OncamApplication.exceptionTrap(ex);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progressDialog = new ProgressDialog(getActivity());
		// Saved state wins over fragment arguments and the activity's intent extras are the last
		// fallback. With none of them, the first request asks for top hashtags.
		Bundle source = (savedInstanceState == null)?getArguments():savedInstanceState;
		if( source == null ) {
			source = this.getActivity().getIntent().getExtras();	
		}
		
		// Installs an adapter over the still-empty hashtag list so the list has one before any
		// result.
		setAdapter(new HashtagAdapter());
		
		fetchEvents(1, (source != null && source.containsKey("search")) ? source.getString("search") : null, isUserVisible() );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_oncam_search_hash_tag_fragment, null);
	}
	
	/**
	 * Returns false only when the request is dropped: the second argument is set, a request is
	 * pending, and the term matches the stored one ignoring case, or no term is stored yet. In
	 * every other case the callback fires with the term actually used, even if a runtime exception
	 * escapes. Example: "ab" is shorter than 3, so a toast appears, term becomes null, top
	 * hashtags are requested and the callback receives null.
	 */
	@Override
	public boolean search(boolean loaded, boolean multiList, String term, SearchCompleteListener callback) {
		boolean cancel = false;
		
		// Only a pending request causes a repeat to be dropped; fetchEvents marks a new request as loading.
		if( multiList && loading.get() && ( searchTerm == null || searchTerm.equalsIgnoreCase(term) ) ) {
			cancel = true;
		} else {
			try {
				if( (term == null) || !term.equalsIgnoreCase(searchTerm) ) {
					// search terms need at least 3 characters
					if( term == null || 3 > term.length() ) {
						OncamApplication.debugToast(getString(R.string.searchable_data_must_contain_minimum_symbols));
						term = null;
					}
					fetchEvents(1, term, isUserVisible() );
				} else if( loading.get() && progressDialog != null ) {
					// Same term as before with its request still pending: the dialog is shown
					// again and no new request is sent.
					progressDialog.setIndeterminate(true);
			  		progressDialog.setTitle(R.string.loading);
			  		progressDialog.show();
				}
				// Stored after the length check, so a short term is stored as null.
				searchTerm = term;
			} finally {
				callback.onSearchComplete(loaded, term, null);
			}
		}
		return !cancel;
	}
	
	/**
	 * Reads the hashtag list live through hashtagsRef on every call; item ids are positions.
	 */
	class HashtagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return hashtagsRef.get().size();
		}

		@Override
		public Object getItem(int position) {
			return hashtagsRef.get().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if( view == null ) {
				// A row is inflated only when no recycled view is given.
				view = getActivity().getLayoutInflater().inflate(R.layout.v4_basic_search_list_element, null);
			}
			final HashtagData data = (HashtagData) getItem(position);
			
			TextView titleText = (TextView) view.findViewById(R.id.list_item_text);
			titleText.setText(getString(R.string.hash)+data.value);
			
			// The listener is replaced on every bind, so a recycled row opens its current hashtag.
			view.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onHashtagClicked(data);
				}
			});

			return view;
		}
		
	}
	
	/**
	 * Same shape as HashtagAdapter, but rows show the name and have no click handler.
	 */
	class PeopleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return peopleRef.get().size();
		}

		@Override
		public Object getItem(int position) {
			return peopleRef.get().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if( view == null ) {
					view = getActivity().getLayoutInflater().inflate(R.layout.v4_basic_search_list_element, null);
			}
			
			TopPeopleInfo data = (TopPeopleInfo) getItem(position);
			TextView titleText = (TextView)view.findViewById(R.id.list_item_text);
			titleText.setText(data.name);
			
			return view;
		}
		
	}
	
	/**
	 * Receives top-hashtag results from the service; each path ends in postHashtagResult, which
	 * moves the work to the UI thread.
	 */
	private class HashtagCallback extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean moreEntries, HTTPObject hashtagInfo, Bundle extras) throws RemoteException {
			HashtagData data = (HashtagData)hashtagInfo;
			List<HashtagData> hashtagList = new ArrayList<HashtagData>(1);
			hashtagList.add(data);
			// A single result is wrapped in a one-item list, and moreEntries is passed on as the
			// clear flag.
			postHashtagResult(moreEntries, hashtagList);
		}

		@Override
		public void onBulkResult(boolean moreEntries,
				HTTPObject[] hashtagInfoArray, Bundle extras)
				throws RemoteException {
			
			// Stays null when the service sends no array, so the apply step only acts on the clear
			// flag.
			List<HashtagData> hashtagList = null;
			
			if (hashtagInfoArray != null) {
				hashtagList = new ArrayList<HashtagData>(hashtagInfoArray.length);
			}
			
			if (hashtagInfoArray != null) {
				for( HTTPObject hashtagData : hashtagInfoArray ) {
					hashtagList.add((HashtagData)hashtagData);
				}
			}
			
			postHashtagResult(moreEntries, hashtagList );
		}

		@Override
		public void onError(ParcelableException ex) throws RemoteException {
			OncamApplication.exceptionTrap(ex.getException());
			// Reports the error, then posts an empty result so loading is cleared and the dialog
			// is dismissed.
			this.onBulkResult(false, null, null);
		}
		
	}
	
	/**
	 * Receives events-by-hashtag results as TopPeopleInfo items and forwards them the same way
	 * HashtagCallback does.
	 */
	private class PeopleCallback extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean moreEntries, HTTPObject topPeopleInfo, Bundle extras) throws RemoteException {
			TopPeopleInfo data = (TopPeopleInfo)topPeopleInfo;
			List<TopPeopleInfo> topPeopleList = new ArrayList<TopPeopleInfo>(1);
			topPeopleList.add(data);
			postPeopleResult(moreEntries, topPeopleList);
		}

		@Override
		public void onBulkResult(boolean moreEntries,
				HTTPObject[] topPeopleInfoArray, Bundle extras)
				throws RemoteException {
			
			List<TopPeopleInfo> topPeopleInfoList = null;
			
			if (topPeopleInfoArray != null) {
				topPeopleInfoList = new ArrayList<TopPeopleInfo> (topPeopleInfoArray.length);
			}
			
			if (topPeopleInfoArray != null) {
				for( HTTPObject data : topPeopleInfoArray ) {
					topPeopleInfoList.add((TopPeopleInfo)data);
				}
			}
			
			postPeopleResult(moreEntries, topPeopleInfoList);
		}

		@Override
		public void onError(ParcelableException ex) throws RemoteException {
			OncamApplication.exceptionTrap(ex.getException());
			this.onBulkResult(false, null, null);
		}

		
	}

}
