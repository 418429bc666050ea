/*
 * Lazily created singleton that rejects a fixed list of device model names, matched
 * case-insensitively by lowercasing both the stored names and the argument; isAllowed therefore
 * needs a non-null model.
 */
package com.ixlavio.global.util;

import java.util.ArrayList;

public final class DeviceFilter
{
	private static DeviceFilter instance = null;
	
	public static synchronized DeviceFilter getInstance()
	{
		if(instance == null)
			instance = new DeviceFilter();
		
		return instance;
	}
	
	private ArrayList<String> blockedModels = new ArrayList<String>();  
	
	private DeviceFilter()
	{
		blockedModels.add("CP8676_I02".toLowerCase());
		blockedModels.add("YU4711".toLowerCase());
		blockedModels.add("Micromax D320".toLowerCase());
	}
	
	public boolean isAllowed(String deviceModel)
	{
		return !blockedModels.contains(deviceModel.toLowerCase());
	}
}
