/*
 * Being a bfgActivity, the screen is on bfgManager's list of open screens while shown. Its timer
 * runs on bfgManager's main-thread handler, so the completion notification is posted on the main
 * thread.
 */
package com.telvator.bfglib;

import android.os.Bundle;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The branding screen shown at start: the logo on blue for two seconds, then it posts
 * BFGBRANDING_NOTIFICATION_COMPLETED and closes.
 */
public class bfgBrandingViewController extends bfgActivity
{
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
	private static final int kBrandingTime = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ImageView logo = new ImageView(this);
		logo.setImageResource(bfgUtils.getResourceId(this, "drawable", "bfg_logo"));
		logo.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
		logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setContentView(logo);

		bfgManager.postDelayed(new Runnable()
		{
			public void run()
			{
				// finish() comes before the post, so observers already see this screen as
				// finishing. getTopMostViewController then skips it, and anything they open lands
				// over the game or an older library screen.
				finish();
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0);
			}
		}, kBrandingTime);
	}
}
