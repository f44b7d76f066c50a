/*
 * Concrete bfgManager: startWithActivity wires the library together once the game's activity
 * exists. The Application lifecycle callbacks turn the game activity's resume and pause into
 * reporting sessions. Only the parent activity drives sessions; the library's own screens resuming
 * or pausing are ignored. Three pieces of state persist between calls: whether the web browser
 * screen is up, a pending session-end reason, and whether a log session is open.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.telvator.bfglib.bfgads.bfgAdManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.UUID;

public class bfgManagerInternal extends bfgManager implements Application.ActivityLifecycleCallbacks
{
	private boolean mWebBrowserShown = false;
	private String mSessionEndEvent = null;
	private boolean mLogSessionOpen = false;

	void startWithActivity(Activity activity)
	{
		// The base context must be set before any settings call: bfgSettings reads its file from
		// this context's files folder.
		z_parentViewController = activity;
		z_baseContext = activity.getApplicationContext();

		// Defaults only fill keys that the saved settings file lacks.
		bfgSettings.loadDefaultFile("bfg_default_settings");
		// udidMade is sent below as the object of BFUDID_NOTIFICATION_UPDATED.
		boolean udidMade = !bfgUtils.bfgUDID().equals(bfgUtils.NO_UDID);

		bfgPlacementsInternal.initialize();
		bfgAdManager.initialize();
		bfgHasOffers.initialize();
		bfgKochava.initialize();
		bfgKontagent.initialize();
		bfgPurchase.sharedInstance();
		beginSession();

		Hashtable flurry = (Hashtable)bfgSettings.get("flurry");
		if (flurry != null && flurry.get("api_key") != null)
			new FlurryAgent.Builder().build(z_baseContext, flurry.get("api_key").toString());

		// Unregistering first keeps a second start from adding the callbacks twice, which would
		// post each resume and pause notification twice.
		activity.getApplication().unregisterActivityLifecycleCallbacks(this);
		activity.getApplication().registerActivityLifecycleCallbacks(this);

		showView(bfgBrandingViewController.class);

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFUDID_NOTIFICATION_UPDATED", udidMade), 0);
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
		// The first prompt waits for the branding screen: it is chosen 500 ms after branding completes.
		bfgNotificationUI.initialize();
		// The branding screen finishes 2000 ms later on the main-thread handler, so this observer
		// is in place before its notification fires.
		NSNotificationCenter.defaultCenter().addObserver(bfgNotificationUI.sharedInstance(), "_handleBrandingSequenceComplete", bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED, null);
	}

	private void beginSession()
	{
		// Each session gets a fresh id. markSessionStart resets the clock that pause uses for play
		// time.
		bfgSettings.set("session_id", UUID.randomUUID().toString());
		bfgTimeManager.sharedInstance().markSessionStart();
		((bfgReportingInternal)bfgReporting.sharedInstance()).beginLogSession();
		mLogSessionOpen = true;
	}

	public void removeWebBrowser()
	{
		mWebBrowserShown = false;
		bfgWebBrowser.destroyStartPage();
	}

	@Override
	public void showWebBrowser(String url)
	{
		bfgWebBrowser.initWithStartPage(url);
		// Once the browser is up, later calls only change its start page. removeWebBrowser clears
		// the flag so the next call opens the screen again.
		if (!mWebBrowserShown)
		{
			mWebBrowserShown = true;
			showView(bfgWebBrowser.class);
		}
	}

	@Override
	public void showView(Class<? extends Activity> activityClass)
	{
		// Starting from the top-most screen stacks the new screen above any library screen that is
		// still open.
		Activity top = getTopMostViewController();
		top.startActivity(new Intent(top, activityClass));
	}

	@Override
	public void navigateToURL(String url)
	{
		getTopMostViewController().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void setSessionEndEvent(String reason)
	{
		mSessionEndEvent = reason;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		if (activity != z_parentViewController)
			return;
		// The first resume after startWithActivity finds the session already open, so it does not
		// begin a second one.
		if (!mLogSessionOpen)
			beginSession();
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (activity != z_parentViewController)
			return;
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0);
		((bfgReportingInternal)bfgReporting.sharedInstance()).endLogSession();
		// Cleared so the next resume of the game activity begins a new session.
		mLogSessionOpen = false;
		if (mSessionEndEvent != null)
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("reason", mSessionEndEvent);
			bfgReporting.sharedInstance().logEvent("session_end", params);
			// The reason is logged once, then cleared, so later pauses log no session_end until a
			// new reason is set.
			mSessionEndEvent = null;
		}
		// Adds this session's time to the stored total, in seconds. For example, a stored 120.0
		// plus 45000 ms since markSessionStart gives 165.0, which write() saves to disk.
		double playtime = bfgSettings.getDouble("game_playtime", 0.0) + bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds() / 1000.0;
		bfgSettings.set("game_playtime", playtime);
		bfgSettings.write();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
