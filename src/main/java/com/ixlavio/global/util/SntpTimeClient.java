package com.ixlavio.global.util;

/**
 * The camera's SNTP clock: sync(host, timeoutMs) fetches the network time once (see SntpClient).
 */
public class SntpTimeClient extends SntpClient {
	public boolean sync(String host, int timeoutMs) {
		return requestTime(host, timeoutMs);
	}
}
