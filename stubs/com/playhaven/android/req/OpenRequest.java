// Stand-in for PlayHaven's SDK: logs the session open it would send.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

public class OpenRequest
{
	public void send(Context context)
	{
		Log.i("PlayHaven", "open session for " + context.getPackageName());
	}
}
