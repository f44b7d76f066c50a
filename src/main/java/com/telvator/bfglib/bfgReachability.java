/*
 * Each call to currentReachabilityStatus asks the ConnectivityManager, through the library's base
 * context, for the active network; nothing is cached. The base context must already be set by
 * initializeWithActivity.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's internet connection: 0 none, 1 Wi-Fi, 2 mobile.
 */
public class bfgReachability
{
	public static final int NOT_REACHABLE = 0;
	public static final int REACHABLE_VIA_WIFI = 1;
	public static final int REACHABLE_VIA_WWAN = 2;

	public static bfgReachability reachabilityForInternetConnection()
	{
		return new bfgReachability();
	}

	public int currentReachabilityStatus()
	{
		ConnectivityManager cm = (ConnectivityManager)bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected())
			return NOT_REACHABLE;
		// Any connected network other than Wi-Fi, such as ethernet, counts as mobile.
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
	}
}
