/*
 * Contract for objects that supply a MobileClientAPI client through one getter.
 */
package com.ixlavio.global.base;

import com.ixlavio.global.service.MobileClientAPI;

public interface ApiClientProvider {
	public MobileClientAPI getApiClient();
}
