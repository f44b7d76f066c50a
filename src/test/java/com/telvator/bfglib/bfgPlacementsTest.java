/*
 * Checks bfgPlacements, which asks PlayHaven for placement content and turns the results into
 * NSNotificationCenter notifications. Each test sets the "playhaven" settings table and starts a
 * GameActivity. It then reads PlayHaven's log lines through ShadowLog, and placement notifications
 * through a TestSupport Recorder. The launch test follows one placement from preload, through
 * bfgPlacementActivity and the FullScreen result, to the reward, purchase and close notifications.
 * The others cover when placements count as enabled and which price purchase tracking reports.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;
import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.TestSupport.Recorder;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseAmazon;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgPlacementsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		bfgManager.z_baseContext = RuntimeEnvironment.getApplication();
	}

	/**
	 * Arguments come in key, value pairs, so ("token", "t", "secret", "s") gives token=t and
	 * secret=s. The whole setting is replaced on each call.
	 */
	private static void playhaven(String... keysAndValues)
	{
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			settings.put(keysAndValues[i], keysAndValues[i + 1]);
		bfgSettings.set("playhaven", settings);
	}

	private static Vector<String> playhavenLog()
	{
		// Returns the messages of lines tagged "PlayHaven" in logged order, so lastElement is the
		// most recent.
		Vector<String> lines = new Vector<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayHaven"))
			lines.add(item.msg);
		return lines;
	}

	@Test
	public void launchPreloadsShowsContentAndTurnsItsResultIntoNotifications() throws Exception
	{
		// Token and secret are both set and no date window is given, so placements are enabled.
		playhaven("token", "t", "secret", "s");
		Recorder recorder = new Recorder().listen(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD,
				bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE, bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED);
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// Starting the game configures the library, opens a session for the package and preloads
		// game_launched. That preload yields exactly one content-loaded notification, which names
		// the placement.
		assertTrue(playhavenLog().containsAll(Arrays.asList("configured with token t", "open session for com.telvator.bfglib", "preload game_launched")));
		assertEquals(Arrays.asList(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED), recorder.names());
		assertEquals("game_launched", ((Hashtable)recorder.heard.get(0).getObject()).get(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY));

		// Loaded content makes the game start bfgPlacementActivity, which in turn starts
		// FullScreen for a result, passing the placement tag.
		Intent started = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(bfgPlacementActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<bfgPlacementActivity> screen = Robolectric.buildActivity(bfgPlacementActivity.class, started).setup();
		ShadowActivity.IntentForResult content = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(FullScreen.class.getName(), content.intent.getComponent().getClassName());
		assertEquals("game_launched", content.intent.getStringExtra("placementTag"));

		Purchase purchase = new Purchase();
		purchase.setSKU("gems");
		purchase.setQuantity(2);
		Bundle data = new Bundle();
		// Two rewards and one purchase of quantity 2 are packed as lists in the "data" bundle. The
		// second reward's null second value is expected to leave out the receipt key.
		data.putParcelableArrayList("data.reward", new ArrayList<Reward>(Arrays.asList(new Reward(1.0, 5.0), new Reward(3.0, null))));
		data.putParcelableArrayList("data.purchase", new ArrayList<Purchase>(Arrays.asList(purchase)));
		Intent result = new Intent().putExtra("placementTag", "game_launched").putExtra("dismissType", PlayHavenView.DismissType.Close).putExtra("data", data);
		shadowOf(screen.get()).receiveResult(content.intent, Activity.RESULT_OK, result);

		// Each reward gives its own unlock notification, then each purchase a start-purchase one,
		// and finally a single closed notification carrying the dismiss type.
		assertEquals(Arrays.asList(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD,
				bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD, bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE,
				bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED), recorder.names());
		// Index 2 is the second reward because index 0 is the content-loaded notification; its
		// quantity 3.0 is the Reward's first value.
		Hashtable second = (Hashtable)recorder.heard.get(2).getObject();
		assertEquals(3.0, second.get(bfgPlacements.BFG_PLACEMENT_REWARD_QUANTITY_KEY));
		assertFalse(second.containsKey(bfgPlacements.BFG_PLACEMENT_REWARD_RECEIPT_KEY));
		assertEquals("gems", ((Hashtable)recorder.heard.get(3).getObject()).get(bfgPlacements.BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY));
		// The purchase quantity is reported as the string "2", not a number.
		assertEquals("2", ((Hashtable)recorder.heard.get(3).getObject()).get(bfgPlacements.BFG_PLACEMENT_PURCHASE_QUANTITY_KEY));
		assertEquals(PlayHavenView.DismissType.Close, ((Hashtable)recorder.heard.get(4).getObject()).get(bfgPlacements.BFG_PLACEMENT_CONTENT_TRIGGER_KEY));
		assertTrue(screen.get().isFinishing());

		// Later settings updates count as resumes; the game's own calls log their placements.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
		bfgGameReporting.sharedInstance().logLevelStart("L1");
		assertTrue(playhavenLog().containsAll(Arrays.asList("preload game_resumed", "preload level_started")));

		bfgPlacements.sharedInstance().trackPurchaseDebug("gems");
		// trackPurchaseDebug logs quantity 1 at price 1.0, with null store and result.
		assertEquals("track purchase sku=gems price=1.0 store=null quantity=1 result=null", playhavenLog().lastElement());
	}

	@Test
	public void enabledOnlyWithTokenSecretAndOpenDateWindow() throws Exception
	{
		// Formatted the same way as start_datetime, one hour ahead of now.
		String future = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
		playhaven("token", "t");
		Robolectric.buildActivity(GameActivity.class).setup();
		assertFalse(bfgPlacements.sharedInstance().isEnabled());
		bfgGameReporting.sharedInstance().logLevelStart("L1");
		// With a token but no secret, placements stay off and game events log nothing at all.
		assertTrue(playhavenLog().isEmpty());

		playhaven("token", "t", "secret", "s", "start_datetime", "2000-01-01 00:00:00");
		// isEnabled re-reads the setting on each call: a start time in the past enables
		// placements, and one an hour ahead disables them again.
		assertTrue(bfgPlacements.sharedInstance().isEnabled());
		playhaven("token", "t", "secret", "s", "start_datetime", future);
		assertFalse(bfgPlacements.sharedInstance().isEnabled());
	}

	@Test
	public void purchaseTrackingTakesOverrideThenMicrosThenPrice() throws Exception
	{
		playhaven("token", "t", "secret", "s");
		Robolectric.buildActivity(GameActivity.class).setup();
		// The shared purchase instance is a bfgPurchaseAmazon here. Product info for sku1 at
		// "$0.99" supplies the price the tracker falls back to.
		bfgPurchaseAmazon store = (bfgPurchaseAmazon)bfgPurchase.sharedInstance();
		store.onProductInfoRetrieved(TestSupport.product("sku1", "$0.99"));
		NSNotification bought = NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1");

		NSNotificationCenter.defaultCenter().postNotification(bought, 0);
		// Verification success is tracked as Bought at the parsed price 0.99.
		assertEquals("track purchase sku=sku1 price=0.99 store=null quantity=1 result=Bought", playhavenLog().lastElement());

		// Once priceMicros is present it wins over the price string: 1990000 micros gives 1.99,
		// and a restore failure is tracked as Error.
		bfgPurchase.sharedInstance().productInformation("sku1").put("priceMicros", "1990000");
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", "sku1"), 0);
		assertEquals("track purchase sku=sku1 price=1.99 store=null quantity=1 result=Error", playhavenLog().lastElement());

		// The reporting_price_override setting wins over both price sources: "5" gives 5.0, and a
		// restore success is tracked as Owned.
		bfgSettings.set("reporting_price_override", "5");
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", "sku1"), 0);
		assertEquals("track purchase sku=sku1 price=5.0 store=null quantity=1 result=Owned", playhavenLog().lastElement());

	}
}
