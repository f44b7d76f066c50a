// Stand-in for the Kontagent SDK (an analytics service, not rebuilt): its sessions log what they
// would send.
package com.kontagent;

import android.content.Context;
import android.util.Log;

import com.kontagent.session.ISession;

import java.util.Map;

public class Kontagent
{
	private static final String TAG = "Kontagent";

	private static class Session implements ISession
	{
		private final String apiKey;
		private String customId;
		private boolean started;

		Session(String apiKey)
		{
			this.apiKey = apiKey;
		}

		public boolean start()
		{
			started = true;
			Log.i(TAG, apiKey + " start id=" + customId);
			return true;
		}

		public void stop()
		{
			started = false;
			Log.i(TAG, apiKey + " stop");
		}

		public boolean isStarted()
		{
			return started;
		}

		public void setCustomId(String customId)
		{
			this.customId = customId;
		}

		public void sendDeviceInformation(Map<String, String> deviceInfo)
		{
			Log.i(TAG, apiKey + " device " + deviceInfo);
		}

		public void customEvent(String name, Map<String, String> params)
		{
			Log.i(TAG, apiKey + " event " + name + " " + params);
		}

		/**
		 * Only the cents reach the log here and params are ignored, whereas the Kontagent SDK
		 * sends them with the revenue event.
		 */
		public void revenueTracking(int valueInCents, Map<String, String> params)
		{
			Log.i(TAG, apiKey + " revenue " + valueInCents);
		}
	}

	public static ISession createSession(Context context, String apiKey, String senderId, String mode, String sendDeviceInfo)
	{
		Log.i(TAG, "session " + apiKey + " mode=" + mode);
		return new Session(apiKey);
	}
}
