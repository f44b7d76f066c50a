package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Vector;

/**
 * Entry point of the library. A game starts it once with initializeWithActivity from its main
 * Activity; the library's screens and threads reach the game through the static accessors.
 */
public abstract class bfgManager
{
	private static final String TAG = "bfgManager";

	protected static bfgManager z_sharedInstance = null;
	protected static Context z_baseContext = null;
	protected static Activity z_parentViewController = null;

	private static Handler z_mainHandler = null;
	/** The library's open screens, oldest first. */
	private static final Vector<Activity> z_activities = new Vector<Activity>();

	public static bfgManager sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgManagerInternal();
		return z_sharedInstance;
	}

	/**
	 * Starts the library for the game's main activity.
	 */
	public static void initializeWithActivity(Activity activity)
	{
		((bfgManagerInternal)sharedInstance()).startWithActivity(activity);
	}

	public static Context getBaseContext()
	{
		return z_baseContext;
	}

	public static Activity getParentViewController()
	{
		return z_parentViewController;
	}

	private static synchronized Handler mainHandler()
	{
		if (z_mainHandler == null)
			z_mainHandler = new Handler(Looper.getMainLooper());
		return z_mainHandler;
	}

	public static void post(Runnable runnable)
	{
		mainHandler().post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delayMillis)
	{
		mainHandler().postDelayed(runnable, delayMillis);
	}

	/**
	 * Screens that are not the library's own, such as PlayHaven's, are only named.
	 */
	public static void activityStarted(String name)
	{
		Log.d(TAG, "activity started: " + name);
	}

	public static void activityFinished(String name)
	{
		Log.d(TAG, "activity finished: " + name);
	}

	public static void activityStarted(Activity activity)
	{
		z_activities.add(activity);
	}

	public static void activityFinished(Activity activity)
	{
		z_activities.remove(activity);
	}

	/**
	 * The newest library screen still open, else the game's activity.
	 */
	public Activity getTopMostViewController()
	{
		synchronized (z_activities)
		{
			for (int i = z_activities.size() - 1; i >= 0; i--)
			{
				if (!z_activities.get(i).isFinishing())
					return z_activities.get(i);
			}
		}
		return z_parentViewController;
	}

	public abstract void showWebBrowser(String url);

	public abstract void showView(Class<? extends Activity> activityClass);

	public abstract void navigateToURL(String url);

	/**
	 * The reason is logged as the event "session_end" when the session next ends.
	 */
	public abstract void setSessionEndEvent(String reason);
}
