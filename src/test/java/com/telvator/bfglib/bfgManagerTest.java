/*
 * Runs a whole game start under Robolectric against a local report server. LevelGame starts the
 * library and logs a level. The test then checks the startup notifications, the UDID, the branding
 * screen and the session id, and drives resume, pause and a second resume. The pause is where
 * settings reach disk and the session record goes to the server; the second resume starts a new
 * session.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.TestSupport.Recorder;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerTest
{
	/** A game that logs a level right after the start, as the README's example does. */
	public static class LevelGame extends GameActivity
	{
		@Override
		protected void onCreate(android.os.Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			bfgGameReporting.sharedInstance().logLevelStart("level_1");
		}
	}

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	@Test
	public void startPostsNotificationsShowsBrandingAndFollowsTheGameLifecycle() throws Exception
	{
		Vector<String> sent = new Vector<String>();
		com.sun.net.httpserver.HttpServer server = TestSupport.serve(exchange -> {
			// Bodies are URL-decoded so the checks below compare plain field text; each request
			// gets an empty 200, which takes its record off the queue.
			sent.add(java.net.URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			TestSupport.answer(exchange, 200, new byte[0]);
		});
		// The context is set early so reporting_url can be stored before the activity starts the
		// library.
		TestSupport.setBaseContext(org.robolectric.RuntimeEnvironment.getApplication());
		bfgSettings.set("reporting_url", TestSupport.url(server, "/report"));
		Recorder recorder = new Recorder().listen("BFUDID_NOTIFICATION_UPDATED", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", "bfg_app_resume", "bfg_app_pause");

		ActivityController<LevelGame> game = Robolectric.buildActivity(LevelGame.class).create();
		assertEquals(Arrays.asList("BFUDID_NOTIFICATION_UPDATED", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"), recorder.names());
		assertEquals(Boolean.FALSE, recorder.heard.get(0).getObject());
		assertEquals(40, bfgUtils_udid().length());
		Intent branding = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(bfgBrandingViewController.class.getName(), branding.getComponent().getClassName());
		String session = bfgSettings.getString("session_id", null);
		assertTrue(session != null && session.length() > 0);

		// The first resume continues the start's session; the level logged in onCreate is kept.
		game.start().resume();
		assertEquals("bfg_app_resume", recorder.names().lastElement());
		assertEquals(session, bfgSettings.getString("session_id", null));

		game.pause();
		assertEquals("bfg_app_pause", recorder.names().lastElement());
		assertTrue(bfgSettings.getDouble("game_playtime", -1) >= 0);
		assertTrue(new File(game.get().getFilesDir(), "bfg_settings.json").exists());
		// The report arrives asynchronously, so the looper runs until the server holds one body.
		TestSupport.waitFor(() -> sent.size() == 1, 10);
		// The trailing '&' ends each match at the value, so "47=12" would not pass for "47=1".
		assertTrue(sent.get(0).contains("46=level_1&") && sent.get(0).contains("47=1&"));
		assertTrue(sent.get(0).contains("13=" + session + "&"));

		game.resume();
		assertEquals("bfg_app_resume", recorder.names().lastElement());
		// This resume follows a pause, so it begins a new session id.
		assertTrue(!session.equals(bfgSettings.getString("session_id", null)));
		server.stop(0);
	}

	private static String bfgUtils_udid()
	{
		return com.telvator.bfglib.bfgutils.bfgUtils.bfgUDID();
	}
}
