// Stand-in for the Kochava tracker SDK (an attribution service, not rebuilt): logs each event and
// identity link it would send.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Feature
{
	private static final String TAG = "Kochava";

	public Feature(Context context, String appId)
	{
		Log.i(TAG, "tracker for app " + appId);
	}

	public void event(String name, String value)
	{
		Log.i(TAG, "event " + name + " " + value);
	}

	public void linkIdentity(Map<String, String> identities)
	{
		Log.i(TAG, "identity " + identities);
	}
}
