package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the library's screens: tells bfgManager when each is created and destroyed.
 */
public class bfgActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bfgManager.activityStarted(this);
	}

	@Override
	protected void onDestroy()
	{
		bfgManager.activityFinished(this);
		super.onDestroy();
	}
}
