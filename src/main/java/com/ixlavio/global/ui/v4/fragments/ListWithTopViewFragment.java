/*
 * Holds a header view, footer view and adapter in fields so they can be set before the list view
 * exists; onViewCreated then attaches them and enables fast and cached scrolling. Once an adapter
 * is set or a view exists, setAdapter passes later adapters straight to the list, and
 * setHeaderView and setFooterView add their views immediately. onDestroyView clears the held
 * adapter, so a recreated view stays without one until setAdapter is called again.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.ixlavio.global.R;

public class ListWithTopViewFragment extends BaseListFragment {

    private static String MEASURED_LIST_ARG = "measuredList";
    View headerView = null;
    View footerView = null;
    BaseAdapter listAdapter;
    private boolean userVisible = false;

    public ListWithTopViewFragment() {
        super();
    }

    public static ListWithTopViewFragment newInstance(boolean useMeasuredList) {
        ListWithTopViewFragment fragment = new ListWithTopViewFragment();
        Bundle args = new Bundle();
        args.putBoolean(MEASURED_LIST_ARG, useMeasuredList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_oncam_listwithtopview_fragment, null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (headerView != null) {
            getListView().addHeaderView(headerView);
        }
        if (footerView != null) {
            getListView().addFooterView(footerView);
        }
        // Locked on the fragment, like setAdapter and the header and footer setters, so the
        // adapter cannot change while it is being attached.
        synchronized (this) {
            super.setListAdapter(listAdapter);
        }

        getListView().setFastScrollEnabled(true);
        getListView().setScrollingCacheEnabled(true);
    }

    public void setHeaderView(View view) {
        headerView = view;
        synchronized (this) {
            if (getListAdapter() != null) {
                getListView().addHeaderView(headerView);
            }
        }
    }

    public void setFooterView(View view) {
        footerView = view;
        synchronized (this) {
            if (getListAdapter() != null) {
                getListView().addFooterView(footerView);
            }
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        setAdapter((BaseAdapter) adapter);
    }

    public void setAdapter(BaseAdapter adapter) {
        synchronized (this) {
            // A first call made before the view exists only stores the adapter, and onViewCreated
            // attaches it later.
            boolean updateList = listAdapter != null || getView() != null;
            listAdapter = adapter;
            if (updateList) {
                super.setListAdapter(listAdapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setAdapter(null);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Stored so isUserVisible can report the last hint given.
        this.userVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    public boolean isUserVisible() {
        return userVisible;
    }
}
