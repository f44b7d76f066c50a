// Stand-in for the HasOffers MobileAppTracker SDK (an attribution service, not rebuilt): logs each
// measurement it would send.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker
{
	private static final String TAG = "MobileAppTracker";
	private static MobileAppTracker instance = null;

	private String userId;
	private String androidId;
	private String googleAdvertisingId;

	public static void init(Context context, String advertiserId, String conversionKey)
	{
		instance = new MobileAppTracker();
		Log.i(TAG, "init advertiser " + advertiserId + " for " + context.getPackageName());
	}

	public static MobileAppTracker getInstance()
	{
		return instance;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setAndroidId(String androidId)
	{
		this.androidId = androidId;
	}

	/**
	 * limitAdTracking is dropped in this stub, whereas the MobileAppTracker SDK records it along
	 * with the advertising id.
	 */
	public void setGoogleAdvertisingId(String id, boolean limitAdTracking)
	{
		googleAdvertisingId = id;
	}

	public void setReferralSources(Activity activity)
	{
		Log.i(TAG, "referral source " + ((activity != null) ? activity.getCallingPackage() : null));
	}

	public void measureSession()
	{
		Log.i(TAG, "session user=" + userId + " androidId=" + androidId + " gaid=" + googleAdvertisingId);
	}

	public void measureAction(String event)
	{
		Log.i(TAG, "action " + event);
	}

	public void measureAction(String event, double revenue, String currency, String referenceId)
	{
		Log.i(TAG, "action " + event + " revenue=" + revenue + " currency=" + currency + " ref=" + referenceId);
	}
}
