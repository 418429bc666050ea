/*
 * Keeps one process-wide list of notifications. Each addition is posted to the UI thread, so a
 * notification appears in the list only after that queued runnable has run.
 */
package com.ixlavio.global.util;

import com.ixlavio.global.model.OncamNotification;

import java.util.ArrayList;

public class NotificationStore 
{
	private static ArrayList<OncamNotification> notifications = new ArrayList<OncamNotification>();
	
	public static ArrayList<OncamNotification> getNotifications()
	{
		return notifications;
	}
	
	public static void addNotification(final OncamNotification notification)
	{
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				notifications.add(notification);
			}
		});
	}
}
