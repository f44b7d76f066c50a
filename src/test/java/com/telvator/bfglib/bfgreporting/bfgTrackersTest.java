/*
 * Robolectric tests of the tracker wrappers for Kontagent, Kochava and HasOffers, run against stub
 * SDKs that log each call under their own tag. A test configures a tracker by writing its settings
 * table and starts the game activity, sometimes posting a settings or UDID notification
 * afterwards. It then reads the log lines back through ShadowLog and checks their text and order.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.TestSupport;
import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.bfgSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgTrackersTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		TestSupport.setBaseContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Arguments alternate between key and value. For example, ("hasoffers", "start_datetime",
	 * "2000-01-01 00:00:00", "end_datetime", "2999-01-01 00:00:00") stores two entries. An odd
	 * count throws on the last key.
	 */
	private static void table(String name, String... keysAndValues)
	{
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			settings.put(keysAndValues[i], keysAndValues[i + 1]);
		bfgSettings.set(name, settings);
	}

	private static Vector<String> log(String tag)
	{
		// Messages for the tag in the order they were logged. The result is empty when nothing was
		// logged.
		Vector<String> lines = new Vector<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	@Test
	public void kontagentSessionsCustomEventRulesAndStopOnPause() throws Exception
	{
		table("kontagent", "api_key1", "k1");
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// The stub's start logs the custom id it holds at that moment, so this line proves the
		// UDID was set before the session started.
		assertTrue(log("Kontagent").contains("k1 start id=" + com.telvator.bfglib.bfgutils.bfgUtils.bfgUDID()));
		assertTrue(log("Kontagent").lastElement().startsWith("k1 device {"));

		String long40 = "0123456789012345678901234567890123456789";
		bfgGameReporting.sharedInstance().logCustomEvent("evt", 5, 300, "level", null, null, long40, null);
		String sent = log("Kontagent").lastElement();
		assertTrue(sent, sent.startsWith("k1 event evt {"));
		Hashtable<String, String> fields = new Hashtable<String, String>();
		// Removes the "k1 event evt {" prefix and the closing brace from the logged map, then
		// splits its entries. This assumes no value contains ", ".
		for (String field : sent.substring("k1 event evt {".length(), sent.length() - 1).split(", "))
			fields.put(field.split("=", 2)[0], field.split("=", 2)[1]);
		assertEquals("0", fields.get("l"));
		assertEquals("5", fields.get("v"));
		assertEquals("", fields.get("st1"));
		assertEquals("", fields.get("st2"));
		// The 40-character string is expected to arrive cut to its first 32 characters.
		assertEquals(long40.substring(0, 32), fields.get("st3"));
		assertTrue(fields.get("data").contains("\"platform\":\"android\""));

		int lines = log("Kontagent").size();
		Hashtable<String, Object> big = new Hashtable<String, Object>();
		// A 2100-character value. The event is expected to be dropped, so the line count must stay
		// the same.
		big.put("blob", new String(new char[2100]).replace('\0', 'x'));
		bfgKontagent.logCustomEvent("big", null, null, null, null, null, big);
		assertEquals(lines, log("Kontagent").size());

		// Pausing the game is expected to stop the Kontagent session.
		game.pause();
		assertEquals("k1 stop", log("Kontagent").lastElement());
	}

	@Test
	public void kochavaQueuesInstallUntilItsTrackerAndLinksTheUdid() throws Exception
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		table("kochava", "app_id", "kapp");
		Robolectric.buildActivity(GameActivity.class).setup();
		Vector<String> sent = log("Kochava");
		// Expected order: tracker created, install event, identity link starting with BFGUDID, and
		// finally the open event.
		assertEquals("tracker for app kapp", sent.get(0));
		assertEquals("event bfginstall bfginstall", sent.get(1));
		assertTrue(sent.get(2).startsWith("identity {BFGUDID="));
		assertEquals("event open open", sent.lastElement());

		// Calling initialize a second time must log nothing new.
		bfgKochava.initialize();
		assertEquals(sent.size(), log("Kochava").size());
	}

	@Test
	public void kochavaWaitsForAnAppIdAndQueuesAgainAfterDestroy() throws Exception
	{
		// The table has no app_id, so no tracker is created and nothing is logged.
		table("kochava", "end_datetime", "2999-01-01 00:00:00");
		Robolectric.buildActivity(GameActivity.class).setup();
		assertTrue(log("Kochava").isEmpty());

		table("kochava", "app_id", "kapp");
		// Once app_id is present, the startup-settings notification creates the tracker and sends
		// the install event.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
		assertEquals("tracker for app kapp", log("Kochava").get(0));
		assertEquals("event bfginstall bfginstall", log("Kochava").get(1));

		bfgKochava.destroy();
		// An event sent after destroy is expected to wait, and to go out when the next settings
		// notification creates the tracker again.
		bfgKochava.sharedInstance().sendEvent("level", "1");
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
		assertEquals("event level 1", log("Kochava").lastElement());
	}

	@Test
	public void kontagentRevenueBeforeItsSessionsSendsNothing() throws Exception
	{
		Robolectric.buildActivity(GameActivity.class).setup();
		// Kontagent settings arrive only after the activity has started. A verified purchase with
		// a price override must then log nothing, because no session was started.
		table("kontagent", "api_key1", "k1");
		bfgSettings.set("reporting_price_override", "0.99");
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku"), 0);
		assertTrue(log("Kontagent").isEmpty());
	}

	@Test
	public void hasOffersMeasuresOnlyInsideItsDateWindow() throws Exception
	{
		// The window ended in 2000, so no tracker is initialized and the event is not logged.
		table("hasoffers", "end_datetime", "2000-01-01 00:00:00");
		Robolectric.buildActivity(GameActivity.class).setup();
		bfgHasOffers.sharedInstance().sendEvent("level_up");
		assertTrue(log("MobileAppTracker").isEmpty());

		table("hasoffers", "start_datetime", "2000-01-01 00:00:00", "end_datetime", "2999-01-01 00:00:00");
		// Once the window covers the present, the UDID notification initializes the tracker and
		// measures a session before the action is sent.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFUDID_NOTIFICATION_UPDATED", false), 0);
		bfgHasOffers.sharedInstance().sendEvent("level_up");
		Vector<String> sent = log("MobileAppTracker");
		assertTrue(sent.get(0).startsWith("init advertiser"));
		assertTrue(sent.get(sent.size() - 2).startsWith("session"));
		assertEquals("action level_up", sent.lastElement());
	}
}
