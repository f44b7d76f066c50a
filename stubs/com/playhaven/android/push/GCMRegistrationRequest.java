// Stand-in for PlayHaven's SDK: logs the push registration it would make.
package com.playhaven.android.push;

import android.content.Context;
import android.util.Log;

public class GCMRegistrationRequest
{
	public void register(Context context)
	{
		Log.i("PlayHaven", "push registration for " + context.getPackageName());
	}
}
