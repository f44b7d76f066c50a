package com.telvator.bfglib.bfgads;

/**
 * Shows or hides the ad without motion.
 */
public class animationNone extends bfgadsAnimation
{
	@Override
	protected void animate(boolean on, int origin, long durationMillis)
	{
	}
}
