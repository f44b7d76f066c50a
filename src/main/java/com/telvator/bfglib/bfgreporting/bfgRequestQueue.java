package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Session records waiting for the reporting server. The queue keeps each table itself, so fields
 * added after queueing go out with it.
 */
public class bfgRequestQueue
{
	private final Vector<Hashtable<String, Object>> mRecords = new Vector<Hashtable<String, Object>>();

	public void addToQueue(Hashtable<String, Object> record)
	{
		mRecords.add(record);
	}

	public Vector<Hashtable<String, Object>> getRecords()
	{
		return new Vector<Hashtable<String, Object>>(mRecords);
	}

	public void removeFromQueue(Hashtable<String, Object> record)
	{
		for (int i = mRecords.size() - 1; i >= 0; i--)
		{
			if (mRecords.get(i) == record)
				mRecords.remove(i);
		}
	}
}
