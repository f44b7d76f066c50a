// Stand-in for PlayHaven's SDK (an ad and content service, not rebuilt here): remembers that it
// is configured.
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

public class PlayHaven
{
	static final String TAG = "PlayHaven";

	static boolean configured = false;

	public static void configure(Context context, String token, String secret) throws PlayHavenException
	{
		if (token == null || token.length() == 0 || secret == null || secret.length() == 0)
			throw new PlayHavenException("token and secret are required");
		configured = true;
		Log.i(TAG, "configured with token " + token);
	}

	public static void configure(Context context, String token, String secret, String projectNumber) throws PlayHavenException
	{
		configure(context, token, secret);
		Log.i(TAG, "push project " + projectNumber);
	}
}
