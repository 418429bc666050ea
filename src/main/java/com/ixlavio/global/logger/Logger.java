/*
 * Log sink taking a numeric level, a class name and a message.
 */
package com.ixlavio.global.logger;

public interface Logger {
	public void write(final int level, final CharSequence className,
			final CharSequence message);
}
