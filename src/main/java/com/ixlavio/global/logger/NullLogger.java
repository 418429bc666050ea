/*
 * Discards every line; the factory returns it for verbosity zero or below.
 */
package com.ixlavio.global.logger;

public class NullLogger implements Logger {
	@Override
	public void write(final int level, final CharSequence className, final CharSequence message) {
		// do nothing
	}
}
