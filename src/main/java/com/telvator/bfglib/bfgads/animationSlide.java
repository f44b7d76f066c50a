package com.telvator.bfglib.bfgads;

import android.view.View;

/**
 * Slides the ad in from, or out to, the edge that origin names.
 */
public class animationSlide extends bfgadsAnimation
{
	@Override
	protected void animate(boolean on, int origin, long durationMillis)
	{
		// The window's height: a new ad and its container are not laid out yet.
		float distance = mView.getRootView().getHeight();
		float offset = (origin == 1) ? -distance : distance;
		mView.setTranslationY(on ? offset : 0.0f);
		mView.animate().translationY(on ? 0.0f : offset).setDuration(durationMillis);
	}
}
