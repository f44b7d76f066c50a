package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.TestSupport.Recorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	@Test
	public void startPostsNotificationsShowsBrandingAndFollowsTheGameLifecycle() throws Exception
	{
		Recorder recorder = new Recorder().listen("BFUDID_NOTIFICATION_UPDATED", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", "bfg_app_resume", "bfg_app_pause");

		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();
		assertEquals(Arrays.asList("BFUDID_NOTIFICATION_UPDATED", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"), recorder.names());
		assertEquals(Boolean.FALSE, recorder.heard.get(0).getObject());
		assertEquals(40, bfgUtils_udid().length());
		Intent branding = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(bfgBrandingViewController.class.getName(), branding.getComponent().getClassName());

		game.start().resume();
		assertEquals("bfg_app_resume", recorder.names().lastElement());
		String session = bfgSettings.getString("session_id", null);
		assertTrue(session != null && session.length() > 0);

		game.pause();
		assertEquals("bfg_app_pause", recorder.names().lastElement());
		assertTrue(bfgSettings.getDouble("game_playtime", -1) >= 0);
		assertTrue(new File(game.get().getFilesDir(), "bfg_settings.json").exists());
	}

	private static String bfgUtils_udid()
	{
		return com.telvator.bfglib.bfgutils.bfgUtils.bfgUDID();
	}
}
