/*
 * Shared abstract base for the app's content providers; it adds nothing to ContentProvider.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.content.ContentProvider;

public abstract class OncamContentProvider extends ContentProvider {
}
