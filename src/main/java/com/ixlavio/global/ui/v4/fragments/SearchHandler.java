/*
 * Contract for starting a search; HashtagSearchFragment returns false when it drops the request.
 */
package com.ixlavio.global.ui.v4.fragments;

public interface SearchHandler {
	boolean search(boolean loaded, boolean cancelIfLoading, String term, SearchCompleteListener callback);
}
