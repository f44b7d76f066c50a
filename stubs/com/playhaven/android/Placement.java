// Stand-in for PlayHaven's SDK: a placement's content "loads" on the main thread once PlayHaven
// is configured, and fails before.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Placement
{
	private final String placementTag;
	private PlacementListener listener;

	public Placement(String placementTag)
	{
		this.placementTag = placementTag;
	}

	public String getPlacementTag()
	{
		return placementTag;
	}

	public void setListener(PlacementListener listener)
	{
		this.listener = listener;
	}

	public void preload(Context context)
	{
		Log.i(PlayHaven.TAG, "preload " + placementTag);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (PlayHaven.configured)
					listener.contentLoaded(Placement.this);
				else
					listener.contentFailed(Placement.this, new PlayHavenException("PlayHaven is not configured"));
			}
		});
	}
}
