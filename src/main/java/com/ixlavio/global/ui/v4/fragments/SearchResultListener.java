/*
 * Generic contract for components that start searches, take typed result arrays and reset their
 * state.
 */
package com.ixlavio.global.ui.v4.fragments;

import com.ixlavio.global.model.HTTPObject;

public interface SearchResultListener<T extends HTTPObject> {
	boolean search(boolean loaded, boolean cancelIfLoading, String term);
	boolean onResults(boolean loaded, boolean clear, String term, T[] results);
	void reset();
}
