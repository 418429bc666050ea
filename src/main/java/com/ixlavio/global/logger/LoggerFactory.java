/*
 * Returns a no-op logger for verbosity zero or below, else a NativeLogger.
 */
package com.ixlavio.global.logger;

public class LoggerFactory {
	public static Logger create(final int verbosity) {
		if (verbosity <= 0)
			return new NullLogger();
		else
			return new NativeLogger(verbosity);
	}
}
