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
		View parent = (View)mView.getParent();
		float distance = (parent != null && parent.getHeight() > 0) ? parent.getHeight() : mView.getHeight();
		float offset = (origin == 1) ? -distance : distance;
		mView.setTranslationY(on ? offset : 0.0f);
		mView.animate().translationY(on ? 0.0f : offset).setDuration(durationMillis);
	}
}
