package com.telvator.bfglib;

/**
 * A named message with an optional object, delivered by NSNotificationCenter.
 */
public class NSNotification
{
	private String name;
	private Object object;

	public static NSNotification notificationWithName(String name, Object object)
	{
		NSNotification notification = new NSNotification();
		notification.name = name;
		notification.object = object;
		return notification;
	}

	public String getName()
	{
		return name;
	}

	public Object getObject()
	{
		return object;
	}
}
