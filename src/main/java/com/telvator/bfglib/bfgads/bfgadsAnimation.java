package com.telvator.bfglib.bfgads;

import android.view.View;

import com.telvator.bfglib.bfgManager;

/**
 * Puts an ad's view on ("on") or takes it off ("off") over the ad's transition time, then calls
 * the target's public method callbackName(bfgadsAnimation) on the main thread.
 */
public abstract class bfgadsAnimation
{
	protected View mView;
	protected bfgad mAd;
	private boolean mDestroyed;

	public void initWithView(View view, bfgad ad)
	{
		mView = view;
		mAd = ad;
	}

	/**
	 * Starts the view's motion; origin 1 is the top edge, anything else the bottom.
	 */
	protected abstract void animate(boolean on, int origin, long durationMillis);

	public void startAnimation(final Object target, final String callbackName, String state, int origin)
	{
		final boolean on = "on".equals(state);
		long duration = mAd.gettransitionTime() * 1000L;
		mView.setVisibility(View.VISIBLE);
		animate(on, origin, duration);

		bfgManager.postDelayed(new Runnable()
		{
			public void run()
			{
				if (mDestroyed)
					return;
				mView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
				try
				{
					target.getClass().getMethod(callbackName, bfgadsAnimation.class).invoke(target, bfgadsAnimation.this);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}, duration);
	}

	/**
	 * Stops the motion; no callback follows.
	 */
	public void destroy()
	{
		mDestroyed = true;
		mView.animate().cancel();
	}
}
