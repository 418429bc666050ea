/*
 * Receives a search's outcome: loaded flag, term actually used, and extras.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;

public interface SearchCompleteListener {
	void onSearchComplete(boolean loaded, String term, Bundle extras);
}
