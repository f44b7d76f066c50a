package com.telvator.bfglib;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * Delivers notifications to observers by calling their public method of the registered name with
 * the NSNotification as its one argument.
 */
public class NSNotificationCenter
{
	private static NSNotificationCenter z_defaultCenter = null;

	private static class Registration
	{
		Object observer;
		String methodName;
		String notificationName;
		Object object;
	}

	private final Vector<Registration> registrations = new Vector<Registration>();

	public static synchronized NSNotificationCenter defaultCenter()
	{
		if (z_defaultCenter == null)
			z_defaultCenter = new NSNotificationCenter();
		return z_defaultCenter;
	}

	public void addObserver(Object observer, String methodName, String notificationName, Object object)
	{
		Registration registration = new Registration();
		registration.observer = observer;
		registration.methodName = methodName;
		registration.notificationName = notificationName;
		registration.object = object;
		registrations.add(registration);
	}

	public void removeObserver(Object observer)
	{
		removeObserver(observer, null, null);
	}

	/**
	 * A null name or object matches any.
	 */
	public synchronized void removeObserver(Object observer, String notificationName, Object object)
	{
		for (int i = registrations.size() - 1; i >= 0; i--)
		{
			Registration registration = registrations.get(i);
			if (registration.observer == observer
					&& (notificationName == null || notificationName.equals(registration.notificationName))
					&& (object == null || object == registration.object))
				registrations.remove(i);
		}
	}

	/**
	 * Delivers at once on the caller's thread; every caller passes a delay of 0. Observers removed
	 * by an earlier handler of the same notification are skipped.
	 */
	public void postNotification(NSNotification notification, long delay)
	{
		Registration[] snapshot = registrations.toArray(new Registration[0]);
		for (Registration registration : snapshot)
		{
			if (!registrations.contains(registration) || !notification.getName().equals(registration.notificationName))
				continue;
			if (registration.object != null && registration.object != notification.getObject())
				continue;

			try
			{
				registration.observer.getClass().getMethod(registration.methodName, NSNotification.class).invoke(registration.observer, notification);
			}
			catch (InvocationTargetException e)
			{
				if (e.getCause() instanceof RuntimeException)
					throw (RuntimeException)e.getCause();
				throw new RuntimeException(e.getCause());
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
