/*
 * Game's main activity: it shows a plain text board, starts the library, starts an ads controller,
 * and logs a level start, that level's finish and an achievement through game reporting. On
 * destroy the ads controller is released before the activity goes.
 */
package com.telvator.bfglib.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgads.bfgAdManager;
import com.telvator.bfglib.bfgads.bfgAdsController;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

/**
 * A game's main activity: it starts the library, shows ads at the bottom and reports a level.
 */
public class ExampleGame extends Activity
{
	private bfgAdsController mAds;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView board = new TextView(this);
		board.setText("Example game");
		setContentView(board);

		// Stores this activity as the parent the library's screens start from, then opens the
		// branding screen over it.
		bfgManager.initializeWithActivity(this);

		mAds = new bfgAdsController();
		mAds.initWithActivity(this, 0, 0);
		mAds.start();

		bfgGameReporting.sharedInstance().logLevelStart("level_1");
		bfgGameReporting.sharedInstance().logLevelFinished("level_1");
		bfgGameReporting.sharedInstance().logAchievementEarned("first_win");
	}

	@Override
	protected void onDestroy()
	{
		mAds.destroy();
		super.onDestroy();
	}
}
