package com.telvator.bfglib.bfgads;

/**
 * Fades the ad in or out.
 */
public class animationAlpha extends bfgadsAnimation
{
	@Override
	protected void animate(boolean on, int origin, long durationMillis)
	{
		mView.setAlpha(on ? 0.0f : 1.0f);
		mView.animate().alpha(on ? 1.0f : 0.0f).setDuration(durationMillis);
	}
}
