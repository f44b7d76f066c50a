// Stand-in for Google Play services' advertising id: answers as a device without Google Play
// services does, by throwing, so callers take their fallbacks.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient
{
	public static class Info
	{
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		throw new IOException("Google Play services is not available");
	}
}
