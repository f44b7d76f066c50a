/*
 * Exercises the prompt dialog driven by bfgNotificationUI under Robolectric. Tests build prompt
 * tables with the prompt helper, install them as the "prompts" setting, and then trigger selection
 * in one of three ways: a game start followed by the branding screen, a settings-updated
 * notification, or a direct dataUpdated call. Answered prompts live in the SHOWN pasteboard table,
 * keyed by message id and then by the package name or "showOncePerUser", with the modified time
 * that was answered. setUp empties that table before every test, and record seeds it. Each test
 * then checks which prompt m_alertData holds, what the dialog shows, what its buttons start and
 * what gets recorded.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgNotificationUITest
{
	/**
	 * Pasteboard key of the shown-prompts table; each value maps a message id string to a table
	 * from key to the recorded modified time.
	 */
	private static final String SHOWN = "notificationsshown.pb";

	@Before
	public void setUp() throws Exception
	{
		// TestSupport.reset runs before the base context is set. The empty SHOWN table keeps
		// records written by earlier tests from suppressing a prompt.
		TestSupport.reset();
		bfgManager.z_baseContext = RuntimeEnvironment.getApplication();
		bfgUtils.setPasteboardItem(SHOWN, new Hashtable<String, Object>());
	}

	/**
	 * Builds one prompt in the shape the selector reads. The title and message are derived from
	 * the id, so id 2 gives "Title 2" and "Message 2". There is a "Later" cancel title and a
	 * single "Open" button whose value is a link table holding a URL that ends in the id and the
	 * given linkType.
	 */
	private static Hashtable<String, Object> prompt(int id, String modified, boolean showOnce, String linkType)
	{
		Hashtable<String, Object> prompt = new Hashtable<String, Object>();
		prompt.put("messageId", id);
		prompt.put("modifiedDateTime", modified);
		prompt.put("showOncePerUser", showOnce);
		prompt.put("title", "Title " + id);
		prompt.put("message", "Message " + id);
		prompt.put("cancelButtonTitle", "Later");
		Hashtable<String, Object> link = new Hashtable<String, Object>();
		link.put("link", "https://example.com/" + id);
		link.put("linkType", linkType);
		Hashtable<String, Object> button = new Hashtable<String, Object>();
		button.put("Open", link);
		prompt.put("otherButtonTitle", button);
		return prompt;
	}

	private static void record(int id, String key, String time)
	{
		// Reads, amends and writes back the whole table. Any earlier entry for the id is replaced,
		// so each id keeps only the one key given here.
		Hashtable<String, Object> shown = bfgUtils.getPasteboardItem(SHOWN);
		Hashtable<String, Object> entry = new Hashtable<String, Object>();
		entry.put(key, time);
		shown.put(Integer.toString(id), entry);
		bfgUtils.setPasteboardItem(SHOWN, shown);
	}

	private static void prompts(Hashtable<String, Object>... prompts)
	{
		// Order is kept because selection takes the first prompt that passes.
		Vector<Hashtable<String, Object>> list = new Vector<Hashtable<String, Object>>();
		for (Hashtable<String, Object> p : prompts)
			list.add(p);
		bfgSettings.set("prompts", list);
	}

	private static Intent nextStarted(Activity activity)
	{
		// Pops one started intent, or null when none is left, so each call consumes a start.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void promptWaitsForBrandingThenOpensItsInternalLinkAndIsRecorded() throws Exception
	{
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// Prompt 1 is marked answered at its current modified time, so selection must pass over it
		// and show prompt 2.
		record(1, app, "2026-01-01 10:00:00");
		prompts(prompt(1, "2026-01-01 10:00:00", false, "internal"), prompt(2, "2026-01-01 10:00:00", false, "internal"));

		// As on a device: the start's posted work runs before the branding screen is created.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		TestSupport.idle(100);
		// No dialog yet, because the prompt waits for the branding screen.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The game's first started intent serves as the branding screen's launch intent.
		Robolectric.buildActivity(bfgBrandingViewController.class, nextStarted(game.get())).setup();
		TestSupport.idle(2300);
		// Still no dialog 2300 ms into branding; it appears after another 300 ms, which brackets
		// when the prompt shows.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		TestSupport.idle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title 2", shadowOf(dialog).getTitle());
		assertEquals("Message 2", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		// The positive button is the "Open" entry. Its internal link starts bfgWebBrowser from the
		// game instead of leaving the app, and the answer is stored under the package name with
		// the prompt's modified time.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		Intent browser = nextStarted(game.get());
		assertEquals(bfgWebBrowser.class.getName(), browser.getComponent().getClassName());
		assertEquals("2026-01-01 10:00:00", ((Hashtable)bfgUtils.getPasteboardItem(SHOWN).get("2")).get(app));

		// Answered at this modified time: nothing more; a later modified time shows it again.
		bfgNotificationUI.sharedInstance().dataUpdated(null);
		assertNull(bfgNotificationUI.sharedInstance().m_alertData);
		prompts(prompt(2, "2026-01-02 10:00:00", false, "internal"));
		bfgNotificationUI.sharedInstance().dataUpdated(null);
		// m_alertData is the selected prompt table itself, so messageId is read straight from it.
		assertEquals(2, bfgNotificationUI.sharedInstance().m_alertData.get("messageId"));
	}

	@Test
	public void browserShowsPageAndCoverAndBackClosesIt() throws Exception
	{
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// Discards whatever the game started during setup, so the next pop sees only browser
		// starts.
		nextStarted(game.get());
		bfgManager.sharedInstance().showWebBrowser("https://example.com/help");
		bfgManager.sharedInstance().showWebBrowser("https://example.com/again");
		Intent intent = nextStarted(game.get());
		// Two calls in a row start a single intent, yet the page loaded is the second URL, so the
		// later call replaces the pending URL rather than opening another browser.
		assertNull(nextStarted(game.get()));

		// Created only: Robolectric's WebView never reports a finished load, so the cover's blink
		// would keep the main looper busy forever.
		bfgWebBrowser browser = Robolectric.buildActivity(bfgWebBrowser.class, intent).create().get();
		// The content root holds the Back button, the WebView and the cover image, in that order;
		// the child indices below rely on that order.
		ViewGroup root = (ViewGroup)((ViewGroup)browser.findViewById(android.R.id.content)).getChildAt(0);
		Button back = (Button)root.getChildAt(0);
		assertEquals("Back", back.getText().toString());
		assertEquals("https://example.com/again", shadowOf((WebView)root.getChildAt(1)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, ((ImageView)root.getChildAt(2)).getVisibility());

		// Back finishes the browser and returns the game as top-most controller, after which
		// showWebBrowser starts a fresh intent.
		back.performClick();
		assertTrue(browser.isFinishing());
		assertSame(game.get(), bfgManager.sharedInstance().getTopMostViewController());
		bfgManager.sharedInstance().showWebBrowser("https://example.com/later");
		Intent again = nextStarted(game.get());
		assertNotNull(again);

		bfgWebBrowser second = Robolectric.buildActivity(bfgWebBrowser.class, again).create().get();
		// The system back key closes a second browser the same way and again allows another start.
		second.onBackPressed();
		assertTrue(second.isFinishing());
		bfgManager.sharedInstance().showWebBrowser("https://example.com/last");
		assertNotNull(nextStarted(game.get()));
	}

	@Test
	public void externalLinkLeavesTheAppAndDismissIsRecordedAsCancel() throws Exception
	{
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// Prompt 3 has an external link and a modified time that can't be parsed.
		prompts(prompt(3, "bad date", false, "external"));
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		nextStarted(game.get());
		// A later settings update, with no branding screen, shows the prompt at once.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
		TestSupport.idle(100);
		// An external link starts an ACTION_VIEW intent with the link as its data, not the app's
		// browser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		Intent out = nextStarted(game.get());
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://example.com/3", out.getDataString());

		// Unparseable dates count as unseen; a dismiss without a button records the prompt too.
		bfgNotificationUI.sharedInstance().dataUpdated(null);
		TestSupport.idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		prompts(prompt(4, "2026-01-01 10:00:00", false, "internal"));
		// While prompt 3 is showing, a new list holding only prompt 4 does not replace the
		// selection.
		bfgNotificationUI.sharedInstance().dataUpdated(null);
		assertEquals(3, bfgNotificationUI.sharedInstance().m_alertData.get("messageId"));
		dialog.dismiss();
		// The recorded value is the raw modified string, even though it can't be parsed.
		assertEquals("bad date", ((Hashtable)bfgUtils.getPasteboardItem(SHOWN).get("3")).get(app));

		// A link without a linkType leaves the app too; a prompt without a modified time is recorded.
		Hashtable<String, Object> bare = prompt(5, "", false, "");
		bare.remove("modifiedDateTime");
		((Hashtable)((Hashtable)bare.get("otherButtonTitle")).get("Open")).remove("linkType");
		TestSupport.idle(100);
		prompts(bare);
		bfgNotificationUI.sharedInstance().dataUpdated(null);
		TestSupport.idle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		assertEquals("https://example.com/5", nextStarted(game.get()).getDataString());
		assertNotNull(bfgUtils.getPasteboardItem(SHOWN).get("5"));
	}

	@Test
	public void selectionComparesTimesUnderTheRightKeyAndTakesTheFirstPassing() throws Exception
	{
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// initialize is called directly with no game started, so only dataUpdated drives selection
		// here.
		bfgNotificationUI.initialize();
		bfgNotificationUI ui = bfgNotificationUI.sharedInstance();

		// Prompt 1's record is older than its modified time, prompt 2 is recorded under the
		// show-once key, and prompt 3 has a record only under another package's key.
		record(1, app, "2026-01-01 09:00:00");
		record(2, "showOncePerUser", "2026-01-01 10:00:00");
		record(3, "other.app", "2026-01-01 10:00:00");
		prompts(prompt(1, "2026-01-01 10:00:00", false, "internal"), prompt(3, "2026-01-01 10:00:00", false, "internal"));
		ui.dataUpdated(null);
		// Prompt 1 wins because a record older than the modified time counts as unanswered, and it
		// comes first in the list.
		assertEquals(1, ui.m_alertData.get("messageId"));

		prompts(prompt(2, "2026-01-01 10:00:00", true, "internal"), prompt(3, "2026-01-01 10:00:00", false, "internal"));
		ui.dataUpdated(null);
		// Prompt 2 is show-once and already recorded, so it is skipped. Prompt 3 passes because
		// its record belongs to another package.
		assertEquals(3, ui.m_alertData.get("messageId"));

		prompts(prompt(2, "2026-01-01 10:00:00", true, "internal"));
		ui.dataUpdated(null);
		// With only prompt 2 listed nothing passes, m_alertData becomes null, and the records are
		// left in place.
		assertNull(ui.m_alertData);
		assertFalse(bfgUtils.getPasteboardItem(SHOWN).isEmpty());
	}
}
