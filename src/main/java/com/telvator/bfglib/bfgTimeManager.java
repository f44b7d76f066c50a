package com.telvator.bfglib;

import java.util.Date;

/**
 * The clock of the reporting records: now, and the play time since the session began.
 */
public class bfgTimeManager
{
	private static bfgTimeManager z_sharedInstance = null;

	private long mSessionStart = System.currentTimeMillis();

	public static synchronized bfgTimeManager sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgTimeManager();
		return z_sharedInstance;
	}

	public Date adjustedDate()
	{
		return new Date();
	}

	/**
	 * Called when a session begins.
	 */
	public void markSessionStart()
	{
		mSessionStart = System.currentTimeMillis();
	}

	/**
	 * Play time since the session began; a clock set back gives 0 rather than a negative time.
	 */
	public long getForgivingDeltaInMilliseconds()
	{
		return Math.max(0, System.currentTimeMillis() - mSessionStart);
	}
}
