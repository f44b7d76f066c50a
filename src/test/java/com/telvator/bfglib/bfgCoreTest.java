/*
 * Checks pieces that run without an activity: notification dispatch by name and sender, settings
 * defaults and persistence across a reset, and the date window of bfgUtils.isDateEnabled. setUp
 * clears static state and points bfgManager at the Robolectric application, so settings and
 * resources resolve against it.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.TestSupport.Recorder;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgCoreTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		bfgManager.z_baseContext = RuntimeEnvironment.getApplication();
	}

	public static class Remover
	{
		public Recorder victim;

		public void removeVictim(NSNotification notification)
		{
			// Removes victim from inside a dispatch that is still running.
			NSNotificationCenter.defaultCenter().removeObserver(victim);
		}
	}

	@Test
	public void notificationCenterDispatchesByNameAndObjectAndHonoursRemoval()
	{
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		Object sender = new Object();
		Recorder all = new Recorder().listen("A");
		Recorder fromSender = new Recorder();
		center.addObserver(fromSender, "record", "A", sender);

		center.postNotification(NSNotification.notificationWithName("A", "other"), 0);
		center.postNotification(NSNotification.notificationWithName("A", sender), 0);
		center.postNotification(NSNotification.notificationWithName("B", sender), 0);
		// all hears both A posts whatever their object, fromSender hears only the one from sender,
		// and nobody hears B.
		assertEquals(2, all.heard.size());
		assertEquals(1, fromSender.heard.size());
		assertEquals(sender, fromSender.heard.get(0).getObject());

		// A handler that removes a later observer keeps that observer from hearing the same post.
		Remover remover = new Remover();
		// Registered before the victim, so its handler runs first when C is posted.
		center.addObserver(remover, "removeVictim", "C", null);
		remover.victim = new Recorder().listen("C", "D");
		center.postNotification(NSNotification.notificationWithName("C", null), 0);
		assertTrue(remover.victim.heard.isEmpty());

		Recorder two = new Recorder().listen("C", "D");
		// Removes only two's C registration; D still reaches it, so names() is just ["D"].
		center.removeObserver(two, "C", null);
		center.postNotification(NSNotification.notificationWithName("C", null), 0);
		center.postNotification(NSNotification.notificationWithName("D", null), 0);
		assertEquals(Arrays.asList("D"), two.names());
	}

	@Test
	public void settingsTakeDefaultsOnlyForUnsetKeysAndPersist() throws Exception
	{
		// Set before the defaults load, so the default file's value for this key must not win.
		bfgSettings.set("ads_deactivated", true);
		bfgSettings.loadDefaultFile("bfg_default_settings");
		assertTrue(bfgSettings.getBoolean("ads_deactivated", false));
		// The 7 is ignored because the default file gives dashboard_active as 0; "missing" takes
		// the 5 passed in.
		assertEquals(0, bfgSettings.getInteger("dashboard_active", 7));
		assertEquals(5, bfgSettings.getInteger("missing", 5));

		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("list", new Vector<Object>(Arrays.asList("a", 2)));
		table.put("price", "1.5");
		bfgSettings.set("table", table);
		bfgSettings.write();

		// Wiping static state and taking a fresh context forces the values back from the file
		// written by write().
		TestSupport.reset();
		bfgManager.z_baseContext = RuntimeEnvironment.getApplication();
		assertEquals(table, bfgSettings.get("table"));
		// A table is not a number, so getDouble returns the 1.5 passed in.
		assertEquals(1.5, bfgSettings.getDouble("table", 1.5), 0);
		assertTrue(bfgSettings.getBoolean("ads_deactivated", false));

		assertEquals("fallback", bfgSettings.readFromJSON("{not json", "fallback"));
		assertNull(bfgSettings.readFromJSON(null, null));
	}

	@Test
	public void dateWindowIgnoresMissingOrBrokenBounds()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// One hour either side of now, in the same pattern and default zone that isDateEnabled
		// parses.
		String past = df.format(new Date(System.currentTimeMillis() - 3600000));
		String future = df.format(new Date(System.currentTimeMillis() + 3600000));

		assertTrue(bfgUtils.isDateEnabled(null, null));
		assertTrue(bfgUtils.isDateEnabled(past, future));
		// The unparseable start counts as no start, which leaves the future end to pass.
		assertTrue(bfgUtils.isDateEnabled("not a date", future));
		assertFalse(bfgUtils.isDateEnabled(future, null));
		assertFalse(bfgUtils.isDateEnabled(null, past));
	}
}
