/*
 * A list fragment base whose only override forwards onDestroy to its superclass.
 */
package com.ixlavio.global.ui.v4.fragments;

import com.actionbarsherlock.app.SherlockListFragment;

public class BaseListFragment extends SherlockListFragment {

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
