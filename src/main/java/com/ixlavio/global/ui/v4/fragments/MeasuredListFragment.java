/*
 * Buffers a header view, footer view and adapter the same way as ListWithTopViewFragment,
 * attaching them in onViewCreated and passing later adapters straight through once a view exists
 * or an adapter was set. Its layout depends on how it was created: the measured-list layout when
 * the measuredList argument is true, else a layout id saved under "list", else the default list
 * fragment view. onDestroyView clears the held adapter.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.ixlavio.global.R;

public class MeasuredListFragment extends BaseListFragment {
	
	private static String MEASURED_LIST_ARG = "measuredList";
	
	View headerView = null;
	View footerView = null;
	BaseAdapter listAdapter; 
	
	private boolean userVisible = false;

	public MeasuredListFragment() {
		super();
	}
	
	public static MeasuredListFragment newInstance(boolean useMeasuredList) {
		MeasuredListFragment fragment = new MeasuredListFragment();
        Bundle args = new Bundle();
        args.putBoolean(MEASURED_LIST_ARG, useMeasuredList);
        fragment.setArguments(args);
        return fragment;	
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(this.getArguments() != null && this.getArguments().getBoolean(MEASURED_LIST_ARG, false)) {
			return inflater.inflate(R.layout.v4_oncam_measured_list_fragment, null);	
		} else if(savedInstanceState != null && savedInstanceState.containsKey("list")) {
			// Here the inflater is given the container as root, unlike the measured-list branch,
			// which inflates without a parent.
			return inflater.inflate(savedInstanceState.getInt("list"), container);
		} else {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(headerView != null)
			getListView().addHeaderView(headerView);
		if(footerView != null)
			getListView().addFooterView(footerView);
		synchronized (this) {
			super.setListAdapter(listAdapter);
		}
		
		getListView().setFastScrollEnabled(true);
		getListView().setScrollingCacheEnabled(true);
	}
	
	public void setHeaderView(View view) {
		headerView = view;
		synchronized (this) {
			if(getListAdapter() != null)
				getListView().addHeaderView(headerView);
		}
	}
	
	public void setFooterView(View view) {
		footerView = view;
		synchronized (this) {
			if(getListAdapter() != null)
				getListView().addFooterView(footerView);
		}
	}
	

	@Override
	public void setListAdapter(ListAdapter adapter) {
		// Any ListAdapter that is not a BaseAdapter makes this cast throw ClassCastException.
		setAdapter((BaseAdapter) adapter);
	}
	
	public void setAdapter(BaseAdapter adapter) {
		synchronized (this) {
			// Before the view exists and with no adapter held, the adapter is only stored and
			// attached later by onViewCreated.
			boolean updateList = listAdapter != null || getView() != null;
			listAdapter = adapter;
			if(updateList) {
				super.setListAdapter(listAdapter);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this, a recreated view gets no adapter until setAdapter is called again.
		setAdapter(null);
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		this.userVisible  = isVisibleToUser;
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	public boolean isUserVisible(){
		return userVisible;
	}
	
	
}
