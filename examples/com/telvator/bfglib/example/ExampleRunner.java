package com.telvator.bfglib.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgads.bfgadsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs ExampleGame under Robolectric, as a device would, and prints what the library did:
 * mvn -q test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner
{
	public void heard(NSNotification notification)
	{
		System.out.println("notification: " + notification.getName() + " " + notification.getObject());
	}

	private static View findAd(View view)
	{
		if (view instanceof bfgadsView)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = findAd(((ViewGroup)view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void run() throws Exception
	{
		// Settings as a game's earlier run would have written them.
		FileOutputStream settings = new FileOutputStream(new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "bfg_settings.json"));
		settings.write(("{\"playhaven\": {\"token\": \"example-token\", \"secret\": \"example-secret\"},"
				+ " \"kontagent\": {\"api_key1\": \"example-key\"}, \"kochava\": {\"app_id\": \"example-app\"}}").getBytes("UTF-8"));
		settings.close();

		for (String name : new String[] { "BFUDID_NOTIFICATION_UPDATED", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", "bfg_app_resume",
				"bfg_app_pause", "BFGBRANDING_NOTIFICATION_COMPLETED", "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED" })
			NSNotificationCenter.defaultCenter().addObserver(this, "heard", name, null);

		ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).setup();
		// Robolectric only records the screens that the library starts: open each, as a device would.
		for (Intent started; (started = shadowOf(game.get()).getNextStartedActivity()) != null; )
		{
			System.out.println("screen started: " + started.getComponent().getShortClassName());
			Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup();
		}
		// The ads rotate on a real-time timer: run for 18 s and say which ad comes on, by the link it opens.
		View shown = null;
		for (long end = System.currentTimeMillis() + 18000; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			View ad = findAd(game.get().getWindow().getDecorView());
			if (ad != null && ad != shown)
			{
				ad.performClick();
				System.out.println("ad shown: " + shadowOf(game.get()).getNextStartedActivity().getDataString());
			}
			shown = ad;
		}
		game.pause().stop().destroy();

		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.tag.matches("PlayHaven|Kochava|Kontagent|MobileAppTracker|bfg.*"))
				System.out.println("log " + item.tag + ": " + item.msg);
		}
	}
}
