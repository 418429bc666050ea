/*
 * Writes lines below its verbosity straight to android.util.Log at debug level.
 */
package com.ixlavio.global.logger;

import com.ixlavio.global.OncamApplication;

public class SyncLogger implements Logger {
	final int verbosity;

	protected SyncLogger(final int verbosity) {
		this.verbosity = verbosity;
	}

	@Override
	public void write(final int level, final CharSequence className, final CharSequence message) {
		if (level < verbosity) {
			// Class "Foo" gives the tag TAG/Foo; a null class gives TAG alone, and a null message
			// logs "(null)".
			android.util.Log.d(OncamApplication.TAG + (className != null ? "/" + className.toString() : ""), (message != null ? message.toString() : "(null)"));
		}
	}
}
