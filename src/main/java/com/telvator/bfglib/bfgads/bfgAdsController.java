/*
 * Runs the on-screen ad rotation for one activity as a state machine driven by a timer. start
 * schedules a java.util.Timer task that, after 5 seconds and then every second, posts
 * checkRunnable through bfgManager, and timerCheckNextState then advances myState. The state goes
 * from STARTED to WAITINGFORTIMEOUT, then to STARTDISPLAY, where an ad view is built and placed,
 * through an "on" animation to WAITING for the display length, and through an "off" animation back
 * to WAITINGFORTIMEOUT. The animation callbacks, skip and stop also change the state and remove
 * the view, while pause and resume stop and restart the timer around app pause notifications.
 * initWithActivity must run first, since it creates checkRunnable and the ad package that the
 * ticks use.
 */
package com.telvator.bfglib.bfgads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class bfgAdsController 
{
	private static final String TAG = "bfgAdsController";
	
	public static final int BFGADS_STATE_NONE			= 0;
	public static final int BFGADS_STATE_ANIMATING		= 1;
	public static final int BFGADS_STATE_ACTIVE			= 2;

	public static final int BFGADS_CONTROLLER_STATE_UNINITIALIZED	= 0;
	public static final int BFGADS_CONTROLLER_STATE_STARTED			= 1;
	public static final int BFGADS_CONTROLLER_STATE_WAITING			= 2;
	public static final int BFGADS_CONTROLLER_STATE_DISPLAYING		= 3;
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION	= 4;
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT	= 5;
	public static final int BFGADS_CONTROLLER_STATE_STARTANIMATION		= 6;
	public static final int BFGADS_CONTROLLER_STATE_STARTDISPLAY		= 7;
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION_OFF		= 9;
	public static final int BFGADS_CONTROLLER_STATE_START_APPLE_AD                  = 10;
        
        
        private RelativeLayout          adContainer;
	private bfgadPackage 		adPackage;
	private Activity 		adParent;
	private Vector<String> 		allowedTypes;
	private bfgadsAnimation 	currentAdAnimation;
	private bfgadsView 		currentAdView;
	private bfgad                   currentAd;              // The ad currently shown.
	
	private Timer 			fireTimer;
	/**
	 * Holds one of the BFGADS_CONTROLLER_STATE_ values; timerCheckNextState handles STARTED,
	 * STARTDISPLAY, WAITING, WAITINGFORANIMATION and WAITINGFORTIMEOUT.
	 */
	private int			myState;
	private int			orientation;
	private int			origin;
	/**
	 * A value of -1 means not paused; pause raises it and resume lowers it. The timer stops on the
	 * step up from -1 and restarts on the step down from 0.
	 */
	private int			pauseResumeCounter;
	/**
	 * Wall-clock milliseconds when the current state began, compared against the package's second
	 * counts multiplied by 1000.
	 */
	private long			stateStartTime;
	private TimerTask		timerTask;

        /**
         * While this is false, STARTDISPLAY shows no new ad and starts the full wait again
         * instead.
         */
        private boolean         adsVisible;
	
	private final static int	kTimerInitialDelay = 5000; // 5 seconds
	private final static int 	kTimerPeriodLength = 1000; // 1 second

	private void killTimer()
	{
		if (fireTimer != null)
		{
			fireTimer.cancel();
			fireTimer.purge();
			// A null fireTimer is also the signal for start and resume to build a new timer.
			fireTimer = null;
			timerTask = null;
		}
	}
	
        private Runnable checkRunnable;
	private void timerCheckNextState()
        {
		if (fireTimer == null)
			return;  // Timer already canceled but runnable already in queue
			
		switch (myState)
		{
		case BFGADS_CONTROLLER_STATE_STARTED:
			// Make the first ad due right away.
			stateStartTime = System.currentTimeMillis() - (adPackage.gettimeBetweenAds() * 1000);
			myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
			return;

		case BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION:
			break; // Wait till this finishes itself.
		
                case BFGADS_CONTROLLER_STATE_STARTDISPLAY:
                {
                    if (adsVisible == false) {
                        // Ads no longer visible. Abort this process.
                        stateStartTime = System.currentTimeMillis ();
                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                        return;
                    }
                    
                    // Make a view with a new ad.
                    currentAd = adPackage.chooseAd();
                    bfgadsView tmpView = bfgadsView.createFromAd (currentAd, this, orientation);
                    // A failed load is backdated the same way as STARTED, so the next tick moves
                    // back to STARTDISPLAY and the tick after that tries a newly chosen ad.
                    if (tmpView == null || !tmpView.isLoaded()) {
                        // The ad didn't load, so select another ad
                        // to put in its place.
                        stateStartTime = System.currentTimeMillis() - (adPackage.gettimeBetweenAds() * 1000);
                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                        return;
                    }

                    currentAdView = tmpView;

                    // If ads are invisible now,
                    // Hide bfgadsView.
                    if (adsVisible == false) {
                        currentAdView.setVisibility (View.INVISIBLE);
                    }

                    // Add the container to the activity if needed.
                    if (adContainer.getParent() == null) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        adParent.addContentView(adContainer, params);
                    }

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule (RelativeLayout.CENTER_HORIZONTAL);
                    // Origin 1 places the ad at the top, anything else at the bottom.
                    if (origin == 1) {
                        params.addRule (RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    else {
                        params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    tmpView.setLayoutParams (params);
                        
                    adContainer.addView(tmpView);

                    // Get the animation type.
                    String animation = null;
                    if (adsVisible == true) {
                        // getAnimationName returns "alpha" when the ad has no effect map, and
                        // returns null when the map lacks this key, which skips the animation.
                        animation = getAnimationName ("on");
                    }
                    if (animation == null) {
                        // We don't have an animation, so skip all that fuss.
                        stateStartTime = System.currentTimeMillis();
                        myState = BFGADS_CONTROLLER_STATE_WAITING;
                        return;
                    }

                    currentAdAnimation = loadAnimationByName(animation);
                    myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;

                    // The callback is passed by method name, so the string must match
                    // startAnimationCallback below. Until that callback runs, the state stays
                    // WAITINGFORANIMATION and ticks do nothing.
                    currentAdAnimation.startAnimation(this, "startAnimationCallback", "on", origin);
                    
                    return;
                }

		case BFGADS_CONTROLLER_STATE_WAITING:
			// For example, display_length 5 keeps the ad up for about 5000 ms; because the check
			// runs on one-second ticks, removal can come up to one tick later.
			if ((System.currentTimeMillis() - stateStartTime) >= 
					(adPackage.getdisplayLength() * 1000))
			{
				// Take the current ad off.
				String animation = getAnimationName("off");
				if (animation == null)
				{
					// We don't have an animation, so skip all that fuss.
					if (currentAdView != null)
					{
						// Removes the view from whatever parent holds it, normally adContainer.
						ViewManager vg = (ViewManager)currentAdView.getParent();
						vg.removeView(currentAdView);
						currentAdView = null;
                                                currentAd = null;
					}
					stateStartTime = System.currentTimeMillis();
					myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
					return;
				}

				currentAdAnimation = loadAnimationByName(animation);
				myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;

				// When this animation ends, stopAnimationCallback removes the view and moves to
				// WAITINGFORTIMEOUT.
				currentAdAnimation.startAnimation(this, "stopAnimationCallback", "off", origin);
			}
			break;
			
		case BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT:
			if ((System.currentTimeMillis() - stateStartTime) >= 
					(adPackage.gettimeBetweenAds() * 1000))
			{
				// The next tick, not this one, builds the ad.
				myState = BFGADS_CONTROLLER_STATE_STARTDISPLAY;
			}
			break;
		}
	}
        
	public void destroy()
	{
		// stop runs first so that the timer and observers are gone before the container is
		// detached.
		stop();
		
		if (allowedTypes != null)
		{
			allowedTypes = null;
		}

		// adParent is non-null only after initWithActivity got past the deactivation check, which
		// is also when adContainer was created.
		if (adParent != null)
		{
			if (adContainer.getParent() != null)
			{
				ViewGroup v = (ViewGroup)adContainer.getParent();
				v.removeView(adContainer);
			}
			adParent = null;
		}
	}

	public String getAnimationName(String state)
	{
		String desiredAnimation = "alpha";  // If nothing is determined, this is the default

		// The do-while(false) is a block to break out of at the first missing piece, which keeps
		// the "alpha" default.
		do
		{
			if (currentAd == null)
				break;
			
			Hashtable<String, Object> animations = currentAd.getanimations();
			
			if (animations == null)
				break;
			
			desiredAnimation = (String)animations.get(state);
		} while (false);
		
		return desiredAnimation;
	}
	
	public bfgadPackage getadPackage()
	{
		return adPackage;
	}

	public Activity getadParent()
	{
		return adParent;
	}

	public Vector<String> getallowedTypes()
	{
		return allowedTypes;
	}

	public bfgadsAnimation getcurrentAdAnimation()
	{
		return currentAdAnimation;
	}

	public Timer getfireTimer()
	{
		return fireTimer;
	}

	public int getorientation()
	{
		return orientation;
	}

	public int getorigin()
	{
		return origin;
	}
        
        public void hideAds ()
        {
            skip(); // Just skip to the next ad.
            adsVisible = false;
        }

	public void initWithActivity(Activity activity, int initialOrientation, int initialOrigin)
	{
		bfgSettings.loadDefaultFile("bfg_default_settings");
		// When ads are deactivated in settings, the method returns before any field is set, so
		// adParent, adContainer and adPackage stay null.
		if (bfgSettings.getBoolean("ads_deactivated", false))
		{
			return;
		}
		
		adParent = activity;
		adContainer = new RelativeLayout(adParent);
                origin = initialOrigin;
                orientation = initialOrientation;
                allowedTypes = (Vector<String>) bfgSettings.get("allowed_ad_types");
		
                pauseResumeCounter = -1;  // We want observers to start at 0 so just pull this back.
		
		// The package loads the rules JSON in its constructor, so bfgAdManager must be initialized
		// before this call.
		adPackage = new bfgadPackage();
                
                // The timer tasks post this runnable through bfgManager rather than calling
                // timerCheckNextState on the timer's own thread.
                checkRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timerCheckNextState();
                    }
                };
                
                adsVisible = true;
	}

	public bfgadsAnimation loadAnimationByName(String animationNamed)
	{
		bfgadsAnimation theAnims = null;
		// Any name other than "slide" or "alpha", such as an unknown effect, gets animationNone.
		if (animationNamed.compareTo("slide") == 0)
		{
			theAnims = new animationSlide();
		}
		else if (animationNamed.compareTo("alpha") == 0)
		{
			theAnims = new animationAlpha();
		}
		else
		{
			theAnims = new animationNone();
		}
		// Uses the current view and ad, so STARTDISPLAY sets both before this call.
		theAnims.initWithView(currentAdView, currentAd);

		return theAnims;
	}

	public void pause(Class<?> viewToUnpauseForClass)
	{
                boolean shouldUpdateCounter = false;
                Activity parentViewController = bfgManager.getParentViewController();
                
                if (parentViewController != null)
                {
                    Class<?> parentViewControllerClass = parentViewController.getClass();
                    // Only a pause for the class of the current parent activity counts; any other
                    // is ignored.
                    if (parentViewControllerClass == viewToUnpauseForClass)
                        shouldUpdateCounter = true;
                }
            
                if (shouldUpdateCounter)
                {
                    // For example, two pauses take the counter from -1 to 0, killing the timer,
                    // and then to 1. The first resume brings it back to 0, and the second restarts
                    // the timer and returns it to -1.
                    if (pauseResumeCounter == -1)
                        killTimer();
                    pauseResumeCounter++;
                }
	}

	public void resignNotification(NSNotification theNotification)
	{
            // Passes the current parent activity's class, so the class check in pause matches as
            // long as the parent has not changed.
            pause(bfgManager.getParentViewController().getClass());
	}

	public void resume(Class<?> viewToUnpauseForClass)
	{
                boolean shouldUpdateCounter = false;
                Activity parentViewController = bfgManager.getParentViewController();
                
                if (parentViewController != null)
                {
                    Class<?> parentViewControllerClass = parentViewController.getClass();
                    if (parentViewControllerClass == viewToUnpauseForClass)
                        shouldUpdateCounter = true;
                }
                else if (viewToUnpauseForClass != null)
                    return;

                if (shouldUpdateCounter)
                {
                    if (pauseResumeCounter == 0)
                    {
                        // Uses the same schedule as start: first run after 5 s, then every second.
                        if (fireTimer == null)
                        {
                                timerTask = new TimerTask() {
                                        @Override
                                        public void run()
                                        {
                                                bfgManager.post(checkRunnable);
                                        }};
                                fireTimer = new Timer("bfgAdsControllerTimer");
                                fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);
                        }

                        // Because fireTimer is now set, skip resets the state to STARTED and
                        // removes any ad left from before the pause.
                        skip();
                    }

                    if (pauseResumeCounter > -1)
                        pauseResumeCounter--;
                }
	}

	public void resumeNotification(NSNotification theNotification)
	{
		resume(bfgManager.getParentViewController().getClass());
	}
	
	public void setadPackage(bfgadPackage newAdsAdPackage)
	{
		adPackage = newAdsAdPackage;
	}

	public void setallowedTypes(Vector<String> newAdsAllowedTypes)
	{
		allowedTypes = newAdsAllowedTypes;
	}

	public void setcurrentAdAnimation(
			bfgadsAnimation newAdsCurrentAdAnimation)
	{
		currentAdAnimation = newAdsCurrentAdAnimation;
	}

	public void setfireTimer(Timer newAdsFireTimer)
	{
		fireTimer = newAdsFireTimer;
	}

	public void setorientation(int newAdsOrientation)
	{
		orientation = newAdsOrientation;
	}

	public void setorigin(int newAdsOrigin)
	{
                origin = newAdsOrigin;
	}

        public void showAds ()
        {
            adsVisible = true;
        }
        
	public void skip()
	{
		// Does nothing when the timer is not running, so a stopped controller stays stopped.
		if (fireTimer != null)
		{
			if (currentAdAnimation != null)
			{
				currentAdAnimation.destroy();
				currentAdAnimation = null;
			}

			if (currentAdView != null)
			{
				ViewManager vg = (ViewManager)currentAdView.getParent();
				vg.removeView(currentAdView);
				currentAdView = null;
                                currentAd = null;
			}
                
			stateStartTime = System.currentTimeMillis();
			// The next tick backdates the gap from STARTED, so a new ad follows within a few
			// ticks.
			myState = BFGADS_CONTROLLER_STATE_STARTED;
		}
	}

	public void start()
	{
		// Calling start twice keeps the first timer and the first observer registration.
		if (fireTimer != null)
			return;

		myState = BFGADS_CONTROLLER_STATE_STARTED;
		timerTask = new TimerTask() {
			@Override
			public void run()
			{
				bfgManager.post(checkRunnable);
			}};

		fireTimer = new Timer("bfgAdsControllerTimer");
		fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);

		// Observers are called by method name, so these strings must match the public methods
		// below; stop removes all three.
		NSNotificationCenter.defaultCenter().addObserver(this, "resignNotification", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
	}

	public void startAnimationCallback(bfgadsAnimation animation)
	{
		// The display length counts from when the "on" animation finished, not from when the view
		// was added.
		currentAdAnimation = null;
		stateStartTime = System.currentTimeMillis();
		myState = BFGADS_CONTROLLER_STATE_WAITING;
	}

	public void stop()
	{
		// Unlike skip, this leaves myState unchanged; start sets STARTED again.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		
		killTimer();
		if (currentAdAnimation != null)
		{
			currentAdAnimation.destroy();
			currentAdAnimation = null;
		}

		if (currentAdView != null)
		{
			ViewManager vg = (ViewManager)currentAdView.getParent();
			vg.removeView(currentAdView);
			currentAdView = null;
                        currentAd = null;
		}
	}

	public void stopAnimationCallback(bfgadsAnimation animation)
	{
		currentAdAnimation = null;
		if (currentAdView != null)
		{
			ViewManager vg = (ViewManager)currentAdView.getParent();
			vg.removeView(currentAdView);
			currentAdView = null;
                    
                        currentAd = null;
		}
		stateStartTime = System.currentTimeMillis();
		
		myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
	}

}
