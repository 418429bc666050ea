/*
 * Forwards lines to Log.DEBUG when their level passes the verbosity threshold.
 */
package com.ixlavio.global.logger;

public class NativeLogger implements Logger {
	final int verbosity;

	protected NativeLogger(final int verbosity) {
		this.verbosity = verbosity;
	}

	@Override
	public void write(final int level, final CharSequence className, final CharSequence message) {
		// The bound is strict, so verbosity 3 passes levels 0 to 2; null arguments throw on
		// toString.
		if (level < verbosity) {
			com.ixlavio.global.util.Log.DEBUG(className.toString(), message.toString());
		}
	}
}
